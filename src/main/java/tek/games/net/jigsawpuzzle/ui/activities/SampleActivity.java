/*
 * Debug-only admin screen that loads a list of items through CdnConfig into a spinner and sends
 * the chosen name back with CdnConfig.setItem. isAdminUser is checked when the views are bound and
 * again on each button action, and a failed check closes the activity. onCreate posts bindViews 50
 * ms after setting the layout, so the buttons are wired only after that delay.
 */
package tek.games.net.jigsawpuzzle.ui.activities;

import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

import app.api.CdnConfig;

import app.util.Utility;
import app.util.UserProfile;

import tek.games.net.jigsawpuzzle.R;
import tek.games.net.jigsawpuzzle.ui.components.CompositeButton;

import app.puzzles.PlayerProfile;

import app.game.GameActivity;

public class SampleActivity extends GameActivity {

	private final Handler handler = new Handler();
	private CompositeButton getItemsButton;
	private CompositeButton setItemButton;
	private Spinner itemSpinner;

	/**
	 * Views are looked up and wired only for an admin; otherwise, or when wiring throws, the
	 * activity finishes.
	 */
	private void bindViews() {
		try{
			if(isAdminUser()){
				getItemsButton=findViewById(R.id.btnGetItems);
				setItemButton=findViewById(R.id.btnSetItem);
				itemSpinner= findViewById(R.id.drpItems);
				getItemsButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						fetchItems();
					}
				});
				setItemButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						setSelectedItem();
					}
				});
			}else{
				finish();
			}
		}catch (Exception ex){
			Utility.logDebug("SampleActivity",ex.getMessage());
			Utility.reportException(ex);
			finish();
		}
	}

	/**
	 * Returns an empty string when no one is signed in or the profile is null, and the admin check
	 * then fails.
	 */
	private String getLoggedInUserId(){
		String result="";
		if(isSignedIn()) {
			UserProfile profile = PlayerProfile.getInstance().getProfile();
			if (profile != null) {
				result = profile.getUserId();
			}
		}
		return result;
	}

	/**
	 * Results are bound 500 ms after the callback through the handler. Each spinner row is the
	 * object's "name" field; optString gives an empty string for a missing name. A null or empty
	 * array only shows a toast.
	 */
	private void fetchItems(){
		try{
			if(isAdminUser()){
				showToastText("please wait ..");
				CdnConfig.loadItems(new CdnConfig.ItemsCallback() {
					@Override
					public void onItems(final JSONArray items) {
						if(items!=null && items.length()>0) {
							handler.postDelayed(new Runnable() {
								@Override
								public void run() {
									try {
										ArrayList<String> dataSource=new ArrayList<>();
										for (int index=0;index<items.length();index++){
											JSONObject item=items.getJSONObject(index);
											dataSource.add(item.optString("name").toString());
										}
										ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(SampleActivity.this, android.R.layout.simple_list_item_1, dataSource);
										itemSpinner.setAdapter(dataAdapter);
									}catch (Exception ex){
										Utility.reportException(ex);
										showToastText("unable to bind all items");
									}
								}
							}, 500L);
						}else{
							showToastText("no item found");
						}
					}

					@Override
					public void onError(Exception error) {
						showToastText("onError getItems");
					}
				});
			}else{
				finish();
			}
		}catch (Exception ex){
			Utility.reportException(ex);
			showToastText("unexpected error getItems");
		}
	}
	/**
	 * Returns false without touching the singleton while the profile is not loaded.
	 */
	private boolean isSignedIn(){
		return PlayerProfile.isProfileLoaded()?PlayerProfile.getInstance().isSignedIn():false;
	}
	/**
	 * Sends the spinner's selected text as the item name; the success toast shows the raw JSON
	 * response for 6.5 seconds.
	 */
	private void setSelectedItem(){
		try{
			if(isAdminUser()){
				showToastText("please wait ..");
				if(itemSpinner!=null && itemSpinner.getSelectedItem()!=null) {
					CdnConfig.setItem(itemSpinner.getSelectedItem().toString(), new CdnConfig.ApiCallback() {
						@Override
						public void onError(Exception error) {
							showToastText("onError setItem");
						}

						@Override
						public void onSuccess(JSONObject response) {
							showToast(response.toString(), 6500L);
						}
					});
				}else{
					showToastText("no item selected");
				}
			}else{
				finish();
			}
		}catch (Exception ex){
			Utility.reportException(ex);
			showToastText("unexpected error setItem");
		}
	}
	// only a debug device signed in with the expected account may use this screen
	private boolean isAdminUser() {
		return Utility.isDebugDevice() && isSignedIn() && getLoggedInUserId().equalsIgnoreCase("google_000000000000000000000");
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if(!isReady()){
			return;
		}
		setContentView(R.layout.activity_sample);
		super.setTitleText(R.string.app_name);
		super.setTitleIcon(R.drawable.ic_all_out_white_48dp);
		super.setBackStackVisibility(View.VISIBLE);
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				bindViews();
			}
		},50L);
	}
}
