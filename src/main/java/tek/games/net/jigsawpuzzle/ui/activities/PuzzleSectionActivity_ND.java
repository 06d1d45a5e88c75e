/*
 * Shows the player's puzzle sections as swipeable pages with a matching tab strip, and routes taps
 * on a page's items to a category screen, a start-configuration dialog or a delete confirmation.
 * onCreate waits 300 ms, then restoreSections loads the filtered section list from the
 * PlayerProfile singleton, picks the page to open by UUID (a saved UUID wins over the launch
 * extra) and builds the pager, tabs and config dialog in setupSections. The profile listener
 * callbacks reload the list with loadSections and push it into the shared adapter through the
 * handler. currentSection and selectedSectionUUID follow the selected tab for analytics and saved
 * state.
 */
package tek.games.net.jigsawpuzzle.ui.activities;

import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;

import androidx.core.app.ActivityCompat;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import dialogs.ChoiceDialog;
import dialogs.PuzzleConfigDialog;

import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;

import app.puzzle.listitem.PuzzleClickListener;
import app.puzzle.listitem.PuzzleSectionAdapter;
import app.puzzle.listitem.PuzzleSectionViewHolder;

import com.bumptech.glide.Glide;

import app.game.GameActivity;

import app.util.Utility;

import app.puzzles.CatalogItem;
import app.puzzles.PlayerProfile;
import app.puzzles.PuzzleEntry;

import ads.AdManager;

import tek.games.net.jigsawpuzzle.R;

import java.lang.reflect.Field;
import java.util.ArrayList;

public class PuzzleSectionActivity_ND
		extends GameActivity
		implements PuzzleClickListener,
					PuzzleSectionViewHolder.SectionScrollListener,
					PlayerProfile.PuzzleManagerListener,
					AdManager.PendingRewardCallback {
	/**
	 * Created with the looper of the thread that constructs the activity, so every posted runnable
	 * runs there; onDestroy drops all pending posts, including a delayed restore or play start.
	 */
	final Handler handler=new Handler();

	private ViewPager2 sectionViewPager;
	private TabLayout sectionTabLayout;

	private PuzzleSectionAdapter sectionAdapter;
	private ChoiceDialog deleteDialog;
	private PuzzleEntry currentSection;
	/**
	 * Stays null until PuzzleConfigDialog hands the dialog back through onConfigured; until then
	 * showConfigDialog and the dismiss in startPlayAfterDelay do nothing.
	 */
	private PuzzleConfigDialog configDialog;
	/**
	 * An empty value means no section is selected yet, and onSaveInstanceState then stores
	 * nothing.
	 */
	private String selectedSectionUUID="";
	/**
	 * The chosen item travels as JSON under the "PuzzleListSectionItem" extra, and Glide's memory
	 * cache is cleared before the next screen loads its own images.
	 */
	private void openCategory(CatalogItem currentItem){
		Intent intent=new Intent(PuzzleSectionActivity_ND.this,PuzzleCategoryActivity_ND.class);
		intent.putExtra("PuzzleListSectionItem",currentItem.toJsonString());
		Glide.get(this).clearMemory();
		startActivity(intent);
		overridePendingTransition(R.anim.activity_slide_to_left,R.anim.activity_leave_to_left);
	}
	private void showConfigDialog(CatalogItem selected){
		if(configDialog!=null){
			// Only owned or free items open the dialog; a tap on a paid item the player does not
			// own is ignored here.
			if(selected.isOwned(true)||selected.getPrice()==0){
				configDialog.setPuzzleItem(selected);
				configDialog.show();
			}
		}
	}
	/**
	 * After the delay this starts the play screen and then calls finishAffinity, which closes this
	 * activity and those below it in the same task affinity, so back from play does not return
	 * here.
	 */
	private void startPlayAfterDelay(Intent puzzlePlayIntent,long delay){
		if(puzzlePlayIntent!=null && handler!=null){
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					startActivity(puzzlePlayIntent);
					overridePendingTransition(R.anim.activity_slide_to_left,R.anim.activity_leave_to_left);
					ActivityCompat.finishAffinity(PuzzleSectionActivity_ND.this);
					if(configDialog!=null) configDialog.dismissAnimated(false);
				}
			}, delay);
		}
	}

	/**
	 * Logs nothing while no section is current, for example before setupSections has run.
	 */
	private void logSectionEvent(String eventName,String sectionAction){
		if(currentSection!=null){
			Bundle params=new Bundle();
			params.putString("section_name",currentSection.getTitle());
			params.putString("section_uuid",currentSection.getUuid());
			params.putString("action",sectionAction);
			Utility.logEvent(getApplicationContext(), eventName, params);
		}
	}
	private void logViewItem(){
		if(currentSection!=null){
			Bundle params=new Bundle();
			params.putString("item_name",currentSection.getTitle());
			params.putString("item_id",currentSection.getUuid());
			params.putString("item_category","puzzle_section");
			Utility.logEvent(getApplicationContext(), "view_item", params);
		}
	}
	/**
	 * Builds the dialog once per activity. Its start callback retargets the configured intent to
	 * PuzzlePlayActivity and launches it after 300 ms.
	 */
	private void showConfiguration(){
		if(configDialog==null){
			PuzzleConfigDialog.showConfigDialogDefault(PuzzleSectionActivity_ND.this, new PuzzleConfigDialog.PuzzleStartListener() {
				@Override
				public void onCancel() {

				}

				@Override
				public void onStart(Intent config) {
					Utility.logInfo("PuzzleSectionActivity_ND","onConfigurationSelected");
					config.setClass(PuzzleSectionActivity_ND.this, PuzzlePlayActivity.class);
					startPlayAfterDelay(config,300L);
				}
			}, new PuzzleConfigDialog.ConfigListener() {
				@Override
				public void onConfigured(PuzzleConfigDialog configDialog) {
					PuzzleSectionActivity_ND.this.configDialog=configDialog;
				}
			});
		}
	}
	/**
	 * Expects a non-empty itemsList, which restoreSections checks first. The adapter's page width
	 * is the pager's measured width, or a screen-size entry when the pager is not laid out yet and
	 * reports 0: entry 0 in landscape, entry 1 otherwise.
	 */
	private void setupSections(final ArrayList<PuzzleEntry> itemsList, int currentIndex){
		if(sectionViewPager==null){
			sectionViewPager=findViewById(R.id.puzzleSectionViewPager);
		}
		if(sectionTabLayout==null){
			sectionTabLayout=findViewById(R.id.puzzleSectionTabLayout);
		}

		boolean landscape = getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
		int[] result = Utility.getScreenSize(this);
		int[] sizeF = new int[]{sectionViewPager.getWidth(),sectionViewPager.getHeight()};
		int displayWidth = landscape?result[0]:result[1];
		int sectionWidth = sizeF[0]!=0?sizeF[0]:displayWidth;

		sectionAdapter=new PuzzleSectionAdapter(PuzzleSectionActivity_ND.this, itemsList, sectionWidth,PuzzleSectionActivity_ND.this,PuzzleSectionActivity_ND.this);
		sectionViewPager.setAdapter(sectionAdapter);

		// A -1 from indexOfSection, when the UUID is empty or not in the list, falls back to the
		// first page.
		if(currentIndex<0){currentIndex=0;}
		sectionViewPager.setCurrentItem(currentIndex, false);
		currentSection=itemsList.get(currentIndex);
		selectedSectionUUID=currentSection.getUuid();
		// Only the currently selected tab is gold at full alpha. Every other tab is white at
		// alpha 165, about 65% of 255, matching the selection listener below.
		new TabLayoutMediator(sectionTabLayout, sectionViewPager, false, true, new TabLayoutMediator.TabConfigurationStrategy() {
			@Override
			public void onConfigureTab(TabLayout.Tab tab, int position) {
				PuzzleEntry selectedSection=itemsList.get(position);
				// A section with an empty title gets empty text and no icon.
				if(selectedSection.getTitle().length()>0){
					// title/icon section
					int resId = Utility.getStringResourceId(PuzzleSectionActivity_ND.this, selectedSection.getTitle());
					if (resId > 0) {
						tab.setText(resId);
					} else {
						tab.setText(selectedSection.getTitle());
					}
					resId = Utility.getDrawableResourceId(PuzzleSectionActivity_ND.this, selectedSection.getIconName());
					if (resId > 0) {
						tab.setIcon(resId);
					} else {
						tab.setIcon((Drawable) null);
					}
				}else{
					tab.setText("");
					tab.setIcon((Drawable) null);
				}

				// attach() configures the tabs before the selection listener below is added, so
				// the starting colours for the current page come from here.
				if(tab.getIcon()!=null && position==sectionViewPager.getCurrentItem()){
					tab.getIcon().setColorFilter(getResources().getColor(R.color.colorGold), PorterDuff.Mode.SRC_IN);
					tab.getIcon().setAlpha(255);
				}else if(tab.getIcon()!=null){
					tab.getIcon().setColorFilter(getResources().getColor(R.color.colorWhite), PorterDuff.Mode.SRC_IN);
					tab.getIcon().setAlpha(165);
				}
			}
		}).attach();
		
		sectionViewPager.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback(){
			@Override
			public void onPageSelected(int position) {
				super.onPageSelected(position);
			}
		});
		// Selecting a tab restyles its icon and moves currentSection and selectedSectionUUID to
		// that tab's section.
		sectionTabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
			@Override
			public void onTabReselected(TabLayout.Tab tab) {
			}

			@Override
			public void onTabSelected(TabLayout.Tab tab) {
				if(tab.getIcon()!=null){
					tab.getIcon().setColorFilter(getResources().getColor(R.color.colorGold), PorterDuff.Mode.SRC_IN);
					tab.getIcon().setAlpha(255);
				}
				selectSection(tab.getPosition());
			}

			@Override
			public void onTabUnselected(TabLayout.Tab tab) {
				if(tab.getIcon()!=null){
					tab.getIcon().setColorFilter(getResources().getColor(R.color.colorWhite), PorterDuff.Mode.SRC_IN);
					tab.getIcon().setAlpha(165);
				}
			}
		});
		hideLoadingIndicator(View.VISIBLE);
		showConfiguration();
		// Runs after the adapter is attached, once per setupSections call.
		adjustViewPagerSensitivity();
	}
	/**
	 * Matches UUIDs without regard to case and returns the first hit; null entries, null UUIDs or
	 * a null target never match. For list [A, B, C] and target "b", indexed reaches 2 at B and 1
	 * is returned.
	 */
	private int indexOfSection(String selectedUUID,ArrayList<PuzzleEntry> itemsList){
		int result=-1;
		int indexed=0;
		for(PuzzleEntry item : itemsList){
			indexed++;
			if(item!=null && item.getUuid()!=null && selectedUUID!=null) {
				if(item.getUuid().equalsIgnoreCase(selectedUUID)){
					result=indexed-1;
					break;
				}
			}
		}
		return result;
	}
	/**
	 * Returns a new list on each call. It is empty when the profile is not loaded, the profile has
	 * no entries or the first section fails; sections with no items are never included.
	 */
	private ArrayList<PuzzleEntry> loadSections(){
		ArrayList<PuzzleEntry> itemList=new ArrayList<>();
		try {
			if(PlayerProfile.isProfileLoaded()){
				ArrayList<PuzzleEntry> sectionList=PlayerProfile.getInstance().getEntries(false);
				if(sectionList!=null){
					for(PuzzleEntry section: sectionList){
						// The catch sits outside the loop, so a failing section stops the scan and
						// the sections collected before it are still returned.
						int sectionItems = section.getItems().size();
						// two special sections are always left out, a third one only while it holds two items or fewer
						if(!section.getUuid().equalsIgnoreCase(PlayerProfile.HISTORY_SECTION_UUID) &&
								!section.getUuid().equalsIgnoreCase("6B2FBDD1-F331-44BC-8D49-5A797A86E0E1") &&
								!section.getUuid().equalsIgnoreCase("82CCB2D9-4828-4D33-AB2A-589EA39C2F4B") ||
								(section.getUuid().equalsIgnoreCase("82CCB2D9-4828-4D33-AB2A-589EA39C2F4B") && sectionItems>2)){
							if(sectionItems>0){
								itemList.add(section);
							}
						}
					}
				}
			}
		}catch (Exception e){
			Utility.reportException(e);
		}
		return itemList;
	}
	/**
	 * Every path that cannot show sections (no extras, profile not loaded, empty list, exception)
	 * leaves through onBackPressed. The activity registers as a profile listener before the list
	 * is loaded, and onDestroy removes it.
	 */
	private void restoreSections(Bundle extras,Bundle savedInstanceState){
		try{
			if(extras!=null){
				String selectedSectionUUID=extras.getString("SectionUUID","");
				if(savedInstanceState!=null){
					selectedSectionUUID= savedInstanceState.getString("selectedSectionUUID",selectedSectionUUID);
				}
				if(PlayerProfile.isProfileLoaded()){
					PlayerProfile.getInstance().addListener(PuzzleSectionActivity_ND.this);
					ArrayList<PuzzleEntry> itemList=loadSections();
					int sectionIndex=indexOfSection(selectedSectionUUID,itemList);
					if(itemList.size()>0){
						setupSections(itemList,sectionIndex);
						if(AdManager.hasInstance()){
							AdManager.getInstance().setPendingRewardListener(PuzzleSectionActivity_ND.this);
						}
						logSectionEvent("puzzle_section_view","open_section");
						logViewItem();
					}else{
						onBackPressed();
					}
				}else{
					onBackPressed();
				}
			}else{
				onBackPressed();
			}
		}catch (Exception e){
			Utility.reportException(e);
			onBackPressed();
		}
	}

	/**
	 * A coin reward adds coins only when the profile is loaded and the amount is positive. A
	 * puzzle reward starts play the same way as the config dialog. Any other type, or a null type,
	 * is ignored.
	 */
	private void processRewardedReward(String type , Intent puzzlePlayIntent, int coins){
		if(type!=null && type.equalsIgnoreCase("COIN_REWARD")){
			Utility.logDebug("PuzzleSectionActivity_ND","processRewardedVideoReward -> COIN_REWARD");
			if(PlayerProfile.isProfileLoaded() && coins>0) {
				PlayerProfile.getInstance().addCoins(coins);
			}
		}else if(type!=null && type.equalsIgnoreCase("PUZZLE_REWARD") && puzzlePlayIntent!=null){
			Utility.logDebug("PuzzleSectionActivity_ND","processRewardedVideoReward -> PUZZLE_REWARD");
			puzzlePlayIntent.setClass(PuzzleSectionActivity_ND.this,PuzzlePlayActivity.class);
			startPlayAfterDelay(puzzlePlayIntent,300L);
		}
	}

	// multiplies a private threshold of the pager's inner RecyclerView by four through reflection
	private void adjustViewPagerSensitivity(){
		// Both fields are read by name through reflection; if either cannot be found or read, the
		// exception is printed and the pager keeps its default. Worked example: a slop of 8 px
		// becomes 32 px, so a horizontal drag must travel four times as far before the pager takes
		// it.
		try {
			Field itemsField = ViewPager2.class.getDeclaredField("mRecyclerView");
			itemsField.setAccessible(true);
			RecyclerView viewPagerRecyclerView=(RecyclerView)itemsField.get(sectionViewPager);

			Field viewField = RecyclerView.class.getDeclaredField("mTouchSlop");
			viewField.setAccessible(true);
			int viewValue=(int)viewField.get(viewPagerRecyclerView);
			viewField.set(viewPagerRecyclerView,viewValue*4);

		} catch (NoSuchFieldException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		}
	}

	/**
	 * A negative position or a null section leaves the current selection unchanged; adapter errors
	 * are reported, not thrown.
	 */
	private void selectSection(int tabId){
		try{
			if(sectionAdapter!=null && tabId>-1) {
				PuzzleEntry section = sectionAdapter.getSection(tabId);
				if (section != null) {
					currentSection=section;
					selectedSectionUUID=currentSection.getUuid();
				}
			}
		}catch (Exception e){
			Utility.reportException(e);
		}
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// When the base activity is not ready, nothing else is set up, so later callbacks find the
		// pager and adapter null and skip their work.
		if(!isReady()){
			return;
		}
		super.setContentView(R.layout.activity_puzzle_section_nd);
		super.setTitleText(-1);
		super.setTitleIcon(-1);
		super.setBackStackVisibility(View.VISIBLE);
		super.setTitleBackground(R.drawable.title_bar_frame_no_border);
		super.showLoadingIndicator(View.INVISIBLE);
		// savedInstanceState is captured for the delayed restore, which runs 300 ms after
		// creation.
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				restoreSections(getIntent().getExtras(),savedInstanceState);
			}
		},300L);
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
		Glide.get(PuzzleSectionActivity_ND.this).clearMemory();
		// Drops a pending restore or play start so neither runs against a destroyed activity.
		handler.removeCallbacksAndMessages(null);
		if(PlayerProfile.isProfileLoaded()) {
			PlayerProfile.getInstance().removeListener(PuzzleSectionActivity_ND.this);
		}
	}
	/*
	Save UI state changes to the savedInstanceState.
	This bundle will be passed to onCreate if the process is
	killed and restarted.
	*/
	@Override
	protected void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		// With nothing stored, a recreated activity falls back to the "SectionUUID" launch extra.
		if(selectedSectionUUID!=null && selectedSectionUUID.length()>0){
			savedInstanceState.putString("selectedSectionUUID",selectedSectionUUID);
		}
	}

	@Override
	public void onAtTopChanged(boolean atTop) {
		if(atTop){
			super.showTitle();
		}else{
			super.hideTitle();
		}
	}

	@Override
	public void onPuzzleSelected(CatalogItem selected) {
		// Leaf items, with no sub-items, go to the config dialog; items with sub-items open their
		// own category screen.
		if(selected.getSubItems().size()==0){
			showConfigDialog(selected);
		}else{
			openCategory(selected);
		}
	}

	public void onPuzzleInfo(PuzzleEntry currentItem) {

	}

	@Override
	public void onPendingReward(String reason,Intent puzzlePlayIntent,int coins) {
		Utility.logInfo("PuzzleSectionActivity_ND","onRewardedVideoPendingReward");
		processRewardedReward(reason,puzzlePlayIntent,coins);
	}

	@Override
	public void onSectionChanged(String sectionId, int position,int difference) {
		try{
			if(sectionViewPager!=null  && sectionAdapter!=null){
				handler.post(new Runnable() {
					@Override
					public void run() {
						try {
							if(Utility.isDebugDevice()){
								showToastText("onSectionChanged");
							}
							ArrayList<PuzzleEntry> itemList=loadSections();
							if(itemList.size()>0){
								int scrollIndex=indexOfSection(sectionId,itemList);
								if(scrollIndex!=-1) {
									sectionAdapter.setSections(itemList);
									sectionAdapter.notifyDataSetChanged(); sectionViewPager.setCurrentItem(scrollIndex, false);
									Utility.logDebug("PuzzleSectionActivity_ND","onSectionChanged " + String.valueOf(scrollIndex));
								}
							}
						}catch (Exception e){
							Utility.reportException(e);
						}
					}
				});
			}
		}catch (Exception e){
			Utility.reportException(e);
		}
	}

	@Override
	public void onSectionAdded(String sectionId, int position, int difference) {
		try{
			if(sectionViewPager!=null && sectionAdapter!=null){
				handler.post(new Runnable() {
					@Override
					public void run() {
						try {
							if(Utility.isDebugDevice()){
								showToastText("onSectionAdded");
							}
							Utility.logDebug("PuzzleSectionActivity_ND","onSectionAdded " + String.valueOf(sectionId));
							ArrayList<PuzzleEntry> itemList=loadSections();
							sectionAdapter.setSections(itemList);
							sectionAdapter.notifyDataSetChanged();
						}catch (Exception e){
							Utility.reportException(e);
						}
					}
				});
			}
		}catch (Exception e){
			Utility.reportException(e);
		}
	}
	@Override
	public void onSectionRemoved(String sectionId, int position, int difference) {
		try{
			if(sectionViewPager!=null && sectionAdapter!=null){
				handler.post(new Runnable() {
					@Override
					public void run() {
						try {
							if(Utility.isDebugDevice()){
								showToastText("onSectionRemoved");
							}
							Utility.logDebug("PuzzleSectionActivity_ND","onSectionRemoved " + String.valueOf(sectionId));
							ArrayList<PuzzleEntry> itemList=loadSections();
							sectionAdapter.setSections(itemList);
							sectionAdapter.notifyDataSetChanged();
						}catch (Exception e){
							Utility.reportException(e);
						}
					}
				});
			}
		}catch (Exception e){
			Utility.reportException(e);
		}
	}
	@Override
	public void onMajorChange() {
		try{
			if(sectionViewPager!=null && sectionAdapter!=null){
				handler.post(new Runnable() {
					@Override
					public void run() {
						try {
							if(Utility.isDebugDevice()){
								showToastText("onMajorChange");
							}
							Utility.logDebug("PuzzleSectionActivity_ND","onMajorChange ");
							ArrayList<PuzzleEntry> itemList=loadSections();
							sectionAdapter.setSections(itemList);
							sectionAdapter.notifyDataSetChanged();
						}catch (Exception e){
							Utility.reportException(e);
						}
					}
				});
			}
		}catch (Exception e){
			Utility.reportException(e);
		}
	}

	@Override
	public void onPuzzleRetry(CatalogItem currentItem) {
		if(currentItem.isDeletable()){
			PlayerProfile profile=PlayerProfile.getInstance();
			if(profile!=null){
				if(deleteDialog==null){
					deleteDialog=new ChoiceDialog(PuzzleSectionActivity_ND.this, true, new ChoiceDialog.ChoiceDialogListener() {
						@Override
						public void onChoiceSelected(String option) {
							if(deleteDialog!=null){
								// Only the "Positive" choice deletes the item by UUID. Any choice
								// dismisses the dialog and clears the field so the next request
								// builds a new one.
								if(option.equalsIgnoreCase("Positive")){
									profile.deleteItem(currentItem.getUuid());
								}
								deleteDialog.dismiss();
								deleteDialog=null;
							}
						}

						@Override
						public void onDismissed() {
							deleteDialog=null;
						}
					});
				}
				deleteDialog.configure(R.string.please_confirm, R.drawable.ic_highlight_off_white_48dp,
						R.string.agree_to_delete_list_item, R.string.yes_sure,
						R.drawable.ic_check_gold_48dp,
						R.string.cancel, R.drawable.ic_clear_white_48dp, -1, -1);
				deleteDialog.show();
			}
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		try {
			super.onConfigurationChanged(newConfig);
			if(sectionAdapter!=null){
				boolean landscape = newConfig.orientation==Configuration.ORIENTATION_LANDSCAPE;
				int[] result = Utility.getScreenSize(this);
				int displayWidth = landscape?result[0]:result[1];
				sectionAdapter.onConfigurationChanged(PuzzleSectionActivity_ND.this, displayWidth);
				sectionAdapter.notifyDataSetChanged();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		finish();
		overridePendingTransition(R.anim.activity_slide_to_right, R.anim.activity_leave_to_right);
	}
	@Override
	protected void onRestart() {
		super.onRestart();
	}
}
