package app.menu.home;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.GraphResponse;

import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import dialogs.AdditionalMenuDialog;
import dialogs.ChoiceDialog;
import dialogs.LanguageSelectionDialog;
import dialogs.MusicSoundDialog;
import dialogs.UserLoginConfirmationDialog;

import com.facebook.AccessToken;
import com.facebook.FacebookException;
import com.facebook.GraphRequest;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

import menu.ExitAction;
import menu.MenuAdapter;
import menu.MenuCallback;
import menu.MenuItem;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.json.JSONObject;

import app.util.AppComponents;
import app.util.AppPreferences;
import app.util.DeviceInfo;
import app.util.UserProfile;
import app.util.Utility;

import tek.games.net.jigsawpuzzle.R;
import tek.games.net.jigsawpuzzle.ui.activities.PuzzleHistoryActivity_ND;
import tek.games.net.jigsawpuzzle.ui.activities.PuzzleListActivity;
import tek.games.net.jigsawpuzzle.ui.activities.PuzzlePlayActivity;
import tek.games.net.jigsawpuzzle.ui.components.CompositeButton;
import tek.games.net.jigsawpuzzle.ui.components.LanguageItem;
import tek.games.net.jigsawpuzzle.ui.components.ResultCallback;
import tek.games.net.jigsawpuzzle.ui.components.menuLayout.MenuLayout;
import tek.games.net.jigsawpuzzle.ui.components.puzzleList.CustomLinearLayoutManager;

import app.puzzles.PlayerProfile;

import app.game.GameActivity;

public class AppCommonSettingsMenuFragment extends Fragment
		implements MenuCallback {
	private MenuLayout menuLayout;
	private RecyclerView itemsList;
	private RelativeLayout itemsHolder;
	private MenuAdapter menuAdapter;
	private ChoiceDialog exitDialog;
	private ChoiceDialog rateDialog;
	private UserLoginConfirmationDialog loginDialog;
	private AdditionalMenuDialog additionalMenuDialog;
	private LanguageSelectionDialog localeDialog;
	private MusicSoundDialog musicSoundDialog;
	private final Handler handler = new Handler();
	private boolean darkTheme = false;
	private ChoiceDialog deleteDialog = null;
	int googleSignInRequestCode = 63421;
	private CallbackManager callbackManager = null;
	GoogleSignInOptions signInOptions;
	GoogleSignInClient signInClient;

	public static AppCommonSettingsMenuFragment newInstance(boolean darkTheme) {
		AppCommonSettingsMenuFragment fragment = new AppCommonSettingsMenuFragment();
		fragment.darkTheme = darkTheme;
		Bundle args = new Bundle();
		args.putBoolean("darkTheme", darkTheme);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (getArguments() != null) {
			darkTheme = getArguments().getBoolean("darkTheme", darkTheme);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflate the layout for this fragment
		View view = inflater.inflate(R.layout.fragment_app_common_settings_menu, container, false);
		initViews(view);
		return view;
	}

	public void showMenu(View refView)
	{
		if(menuLayout!=null){
			menuAdapter.updateItems(buildMenuItems());
			long itemDelay = 75L;
			menuLayout.showNear(refView, itemDelay, true, true);
		}
	}

	@Override
	public void onMenuItemClick(MenuItem menuItem) {
		switch (menuItem.getAction()) {
			case LOGIN:
				showLoginDialog();
				break;

			case SHARE:
				shareApp();
				break;

			case RATE:
				showRateDialog(true);
				break;

			case HISTORY:
				setMenuExpanded(true, false);
				openPuzzleHistory();
				break;

			case OTHER:
				setMenuExpanded(true, false);
				showAdditionalMenu();
				break;

			case EXIT:
				showExitDialog(false, true);
				break;

			default:
				break;
		}
	}

	public void showExitDialog(boolean homeOnly, boolean showDialog){

		if (exitDialog==null){
			exitDialog = new ChoiceDialog(getContext(), darkTheme, new ChoiceDialog.ChoiceDialogListener() {
				@Override
				public void onChoiceSelected(String choice) {
					if(exitDialog!=null) {
						if (choice.equalsIgnoreCase("Positive")) {
							ActivityCompat.finishAffinity(getActivity());
							exitDialog.dismissAnimated(false);
							AppPreferences.getInstance(getContext()).flush();
							handler.postDelayed(new Runnable() {
								@Override
								public void run() {
									System.exit(0);
								}
							}, 1750);
						} else if (choice.equalsIgnoreCase("Neutral")) {
							goHome();
							exitDialog.dismissAnimated(false);
						} else {
							exitDialog.dismiss();
						}
					}
				}

				@Override
				public void onDismissed() {

				}
			});
		}
		if(showDialog){
			if(homeOnly) {
				exitDialog.configure
						(R.string.please_confirm, R.drawable.ic_help_outline_white_48dp, R.string.agree_to_leave_game,
								R.string.exit, R.drawable.ic_exit_to_app_white_48dp,
								R.string.cancel, R.drawable.ic_clear_white_48dp,
								R.string.home, R.drawable.ic_home_gold_48dp
						);
				exitDialog.showNeutralButton();
				exitDialog.arrangeWithNeutral();
			} else{
				exitDialog.configure
						(R.string.exit_confirm, R.drawable.ic_exit_to_app_white_48dp, R.string.agree_to_exit_app,
								R.string.exit, R.drawable.ic_exit_to_app_gold_48dp,
								R.string.cancel, R.drawable.ic_clear_white_48dp,
							-1, -1
						);
				exitDialog.hideNeutralButton();
				exitDialog.arrangeWithoutNeutral();
			}
		} else if(homeOnly) {
			exitDialog.configure
					(R.string.please_confirm, R.drawable.ic_help_outline_white_48dp, R.string.agree_to_go_to_home_screen,
							-1, -1,
							R.string.cancel, R.drawable.ic_clear_white_48dp,
							R.string.home, R.drawable.ic_home_gold_48dp
							);
			exitDialog.showNeutralButton();
			exitDialog.arrangeWithNeutral();
		}

		exitDialog.show();
	}

	public void showRateDialog(boolean showOptions){

		if(showOptions) {
			if (rateDialog == null) {
				rateDialog = new ChoiceDialog(getContext(), darkTheme, new ChoiceDialog.ChoiceDialogListener() {
					@Override
					public void onChoiceSelected(String choice) {
						if (rateDialog != null) {
							if (choice.equalsIgnoreCase("Neutral")) {
								rateDialog.dismiss();
								rateApp();
							} else if (choice.equalsIgnoreCase("Positive")) {
								rateDialog.dismiss();
								sendFeedbackEmail(R.string.support_email_subject);
							} else if (choice.equalsIgnoreCase("Negative")) {
								rateDialog.dismiss();
								logEvent("common_menu", "ITEM_FAQ");
								openUrl(R.string.app_faq_link);
							} else {
								rateDialog.dismiss();
							}
						}
					}

					@Override
					public void onDismissed() {

					}
				});
			}

			rateDialog.configure
					(R.string.rate_us, R.drawable.ic_grade_white_48dp,
							R.string.rate_game_or_give_feedback,
							R.string.support, R.drawable.ic_communication_1_white_48dp,
							R.string.faq, R.drawable.ic_faq_icon_white_48dp,
							R.string.rate, R.drawable.ic_grade_gold_48dp
					);
			rateDialog.showNeutralButton();
			rateDialog.arrangeWithNeutral();
			rateDialog.setDismissOnTouch(true);
			rateDialog.show();
		} else{
			rateApp();
		}

		logEvent("common_menu", "rate_request");
	}

	public void showLoginDialog(){

		if (loginDialog==null){
			loginDialog = new UserLoginConfirmationDialog(getContext(), darkTheme, new UserLoginConfirmationDialog.ResponseListener() {
				@Override
				public void onResponse(String response) {
					if(loginDialog!=null) {
						if (response.equalsIgnoreCase("Positive") || response.equalsIgnoreCase("Negative")) {
							if(isUserLoggedIn()){
								if(response.equalsIgnoreCase("Positive")) {
									setMenuExpanded(true, false);
									loginDialog.dismiss();
									if (loginDialog.isFooterChecked()) {
										showDeleteAccountDialog();
									} else {
										signOutUser(false);
									}
								} else{
									loginDialog.dismiss();
								}
							} else {
								if (response.equalsIgnoreCase("Negative")) {
									loginWithFacebook();
								} else {
									loginWithGoogle();
								}
								handler.postDelayed(new Runnable() {
									@Override
									public void run() {
										setMenuExpanded(true, false);
										loginDialog.dismiss();
									}
								}, 150);
							}
						} else {
							loginDialog.dismiss();
						}
					}
				}

				@Override
				public void onDismissed() {

				}
			});
		}

		if(isUserLoggedIn()){
			int mainIcon = R.drawable.ic_account_circle_white_48dp;
			int mainBtnIcon = R.drawable.ic_person_outline_white_48dp;
			UserProfile profile = PlayerProfile.getInstance().getProfile();
			if(profile!=null) {
				if (profile.getProvider().equalsIgnoreCase("google")) {
					mainBtnIcon = R.drawable.ic_google_logo_48dp;
				} else if (profile.getProvider().equalsIgnoreCase("facebook")) {
					mainBtnIcon = R.drawable.ic_fb_logo_48dp;
				}
			}
			loginDialog.configure
					(R.string.log_out, mainIcon, R.string.agree_to_sign_out,
							R.string.log_out, mainBtnIcon,
							R.string.cancel, R.drawable.ic_clear_white_48dp
					);
			String title = "";
			String name = getUserName();
			if(name!=null && name.length()>0){
				title = getResources().getString(R.string.logout)+" '"+name+"'";
				loginDialog.setTitle(title);
			}
			String question = getResources().getString(R.string.agree_to_sign_out);
			if (profile != null) {
				question = question.replace("XX", "("+profile.getName()+")");
			} else{
				question = question.replace("XX", "");
			}
			loginDialog.setFooterWithCheck(R.string.delete_my_account, false, false);
			loginDialog.setQuestion(question);
			loginDialog.stylePositiveButton();
		} else {
			loginDialog.configure
					(R.string.login_request, R.drawable.ic_account_circle_white_48dp, R.string.agree_to_sign_in_multiple_providers,
							R.string.log_in_via_google, R.drawable.ic_google_logo_48dp,
							R.string.log_in_via_facebook, R.drawable.ic_fb_logo_48dp
					);
			loginDialog.stylePositiveButton();
			String footNote = getResources().getString(R.string.privacy_policy_foot_note);
			String privacy = getResources().getString(R.string.privacy_policy);
			String terms = getResources().getString(R.string.terms_of_use);
			String privacyUrl = getResources().getString(R.string.app_privacy_link);
			String termsUrl = getResources().getString(R.string.app_terms_link);
			privacy = "<a href=\""+privacyUrl+"\">"+privacy+"</a>";
			terms = "<a href=\""+termsUrl+"\">"+terms+"</a>";
			String strFooter = footNote.replace("XX", privacy);
			strFooter = strFooter.replace("YY", terms);
			loginDialog.setFooter(strFooter);
		}

		loginDialog.show();

		logEvent("common_menu", "login_request");
	}

	private void showLocaleDialog(){
		if (localeDialog==null){
			localeDialog = new LanguageSelectionDialog(getContext(), new LanguageSelectionDialog.LanguageSelectedListener() {
				@Override
				public void onLanguageSelected(LanguageItem languageItem) {
					if(languageItem!=null){
						localeDialog.dismiss();
						AppComponents.applyLocale(getActivity(), languageItem.getCode());
					}
				}
			});
		}
		localeDialog.show();
	}

	private void showAdditionalMenu(){
		if(additionalMenuDialog==null){
			additionalMenuDialog = new AdditionalMenuDialog(getContext(), darkTheme, new AdditionalMenuDialog.MenuListener() {
				@Override
				public void onMenuItemClicked(CompositeButton menuButton, int selectedIndex) {

					switch (selectedIndex) {
						case 0: //Tutorial
							logEvent("common_menu", "ITEM_TUTORIAL");
							showResourceMessage(R.string.tutorial_not_available_here, true);
							break;
						case 1: //Feedback Support
							logEvent("common_menu", "ITEM_CONTACT");
							sendFeedbackEmail(R.string.contact_email_subject);
							break;
						case 2:
							logEvent("common_menu", "ITEM_FAQ");
							openUrl(R.string.app_faq_link);
							break;
						case 3:
							logEvent("common_menu", "ITEM_PRIVACY");
							openUrl(R.string.app_privacy_link);
							break;
						case 4:
							logEvent("common_menu", "ITEM_SUPPORT");
							sendFeedbackEmail(R.string.support_email_subject);
							break;
						case 5:
							logEvent("common_menu", "ITEM_TERMS");
							openUrl(R.string.app_terms_link);
							break;
						case 7: //Language
							logEvent("common_menu", "ITEM_LOCALE");
							showLocaleDialog();
							break;
						case 8: //Music Sounds
							logEvent("common_menu", "ITEM_MUSIC_SOUND");
							showMusicSoundDialog();
							break;
						case 9:
							logEvent("common_menu", "ITEM_SORT");
							sortPuzzles();
							break;
						default:
							break;
					}
					if(additionalMenuDialog!=null){
						additionalMenuDialog.dismiss();
					}
				}

				@Override
				public void onDismissed() {

				}
			});
		}
		additionalMenuDialog.show();

		logEvent("common_menu", "additional_menu");
	}

	private void showMusicSoundDialog(){
		if (musicSoundDialog==null){
			musicSoundDialog = new MusicSoundDialog(getContext(), darkTheme, false, new MusicSoundDialog.MusicSelectionListener() {
				@Override
				public void onBackgroundTrackSelected(String trackName) {

				}

				@Override
				public void onBackgroundMusicToggled() {

				}
			});
		}
		musicSoundDialog.show();
	}

	private void sendFeedbackEmail(int subjectResId){

    	String emailTo = getResources().getString(R.string.support_email_to);
		String emailSubject = getResources().getString(subjectResId);

		String emailText = getResources().getString(R.string.support_email_body);

		emailText = buildDeviceInfo()+emailText + "\n\n";

		Uri attachment = null;
		if(Utility.isLoggingEnabled()) {
			attachment = createLogFileUri();
		}

		Intent emailIntent = new Intent(Intent.ACTION_SENDTO);
		emailIntent.setData(Uri.parse("mailto:"));

		emailIntent.putExtra(Intent.EXTRA_EMAIL  , new String[]{emailTo});

		emailIntent.putExtra(Intent.EXTRA_SUBJECT, emailSubject);
		emailIntent.putExtra(Intent.EXTRA_TEXT   , emailText);

		try {
			List<ResolveInfo> matches = getActivity().getPackageManager().queryIntentActivities(emailIntent, 0);
			if(matches.size()!=0) {
				// Prefer Gmail, otherwise the first app whose package name contains "mail"
				String className = "";
				String packageName = "";
				for (ResolveInfo info : matches) {
					if (info.activityInfo.packageName.equalsIgnoreCase("com.google.android.gm")) {
						packageName = info.activityInfo.packageName;
						className = info.activityInfo.name;
						break;
					}
				}

				if (packageName.length() == 0) {
					for (ResolveInfo info : matches) {
						if (info.activityInfo.packageName.toLowerCase().indexOf("mail")>-1) {
							packageName = info.activityInfo.packageName;
							className = info.activityInfo.name;
							break;
						}
					}
				}

				if (packageName.length() > 0) {
					ComponentName cn = new ComponentName(packageName, className);
					emailIntent.setComponent(cn);
					if(attachment!=null) {
						emailIntent.putExtra(Intent.EXTRA_STREAM, attachment);
					}
				}
			} else{
				showTextMessage("No Email app found!", false);
			}

			emailIntent.setAction(Intent.ACTION_SEND);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
				emailIntent.setType("message/rfc822");
			}

			if (emailIntent.resolveActivity(getActivity().getPackageManager()) != null) {
				startActivity(emailIntent);
			}
		} catch (Exception e) {
			Utility.reportException(e);
		}

		logEvent("common_menu", "feedback_open");
	}

	private String buildDeviceInfo(){
		String info = "";
		try {
			DeviceInfo deviceInfo = new DeviceInfo(getContext());
			//Device info
			info += "--------------------------------";
			info += "\nDo not edit or delete the following information,";
			info += "\n"+deviceInfo.getModel();
			info += ", "+deviceInfo.getOsVersion();
			info += ", "+deviceInfo.getScreenInfo();
			info += "\n"+deviceInfo.getAppVersion();
			info += "\n"+deviceInfo.getNetworkType();
			info += ", "+deviceInfo.getInstaller();
			info += ", "+deviceInfo.getLocale();
			info += "\n"+isUserLoggedIn()+" "+ getUserEmail();
			info += "\n"+getUserIdentifier();
			info += "\n--------------------------------\n";
		} catch (Exception e) {
			Utility.reportException(e);
		}
		return info;
	}

	private Uri createLogFileUri(){
		Uri attachment = null;
		try {
			String fileName = String.valueOf(new Date().getTime())+".log";
			String info = buildDeviceInfo();
			String fileText = Utility.encryptData("EXTRA_TEXT", info + "\n\n" +Utility.getDiagnostics());

			File logsDir = new File(getContext().getFilesDir() + "/logs");
			if (!logsDir.exists()) {
				logsDir.mkdir();
			}

			File fileWithinMyDir = new File(logsDir.getAbsolutePath(), fileName);
			try (OutputStream os = new FileOutputStream(fileWithinMyDir)) {
				os.write(fileText.getBytes());
			}
			attachment = FileProvider.getUriForFile(
					getContext(),
					"tek.games.net.jigsawpuzzle.provider", fileWithinMyDir);
		} catch(Exception e){
			Utility.reportException(e);
			attachment = null;
		}
		return attachment;
	}

	private ArrayList<MenuItem> buildMenuItems(){

		boolean isLoggedIn = false;
		if(PlayerProfile.isProfileLoaded()) {
			isLoggedIn = PlayerProfile.getInstance().isSignedIn();
		}

		ArrayList<MenuItem> menuItems = new ArrayList<>();
		menuItems.add(new MenuItem(ExitAction.LOGIN, R.string.log_in, R.drawable.ic_person_outline_white_48dp
				,R.string.log_out, R.drawable.ic_face_white_48dp
				, !isLoggedIn)
		);
		menuItems.add(new MenuItem(ExitAction.RATE, R.string.rate_us, R.drawable.ic_grade_white_48dp));
		menuItems.add(new MenuItem(ExitAction.SHARE, R.string.share_us, R.drawable.ic_share_white_48dp));
		menuItems.add(new MenuItem(ExitAction.OTHER, R.string.more_options, R.drawable.ic_apps_white_48dp));

		if(getActivity() instanceof PuzzleListActivity){
			menuItems.add(new MenuItem(ExitAction.HISTORY, R.string.puzzle_history, R.drawable.ic_history_white_48));
		}

		menuItems.add(new MenuItem(ExitAction.EXIT, R.string.exit, R.drawable.ic_exit_to_app_white_48dp));

		try {
			if (menuItems.size() == 6) {
				if (Utility.isTablet(getContext())) {
					ViewGroup.LayoutParams params = itemsHolder.getLayoutParams();
					params.height = (int) getContext().getResources().getDimension(R.dimen.settings_menu_six_items_height_dp_tablet);
					itemsHolder.setLayoutParams(params);
				} else{
					ViewGroup.LayoutParams params = itemsHolder.getLayoutParams();
					params.height = (int) getContext().getResources().getDimension(R.dimen.settings_menu_six_items_height_dp_phone);
					itemsHolder.setLayoutParams(params);
				}
			}
		} catch (Exception e){
			Utility.reportException(e);
		}
		return menuItems;
	}

	private void initViews(View rootView){
		menuLayout = rootView.findViewById(R.id.menuLayout);
		itemsList = rootView.findViewById(R.id.menuItemsList);
		itemsHolder = rootView.findViewById(R.id.menuItemsHolder);
		CustomLinearLayoutManager layoutManager = new CustomLinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false);
		itemsList.setLayoutManager(layoutManager);
		itemsList.setHasFixedSize(true);
		ArrayList<MenuItem> menuItems = buildMenuItems();
		menuAdapter = new MenuAdapter(menuItems, getContext(), this);
		itemsList.setAdapter(menuAdapter);
	}

	private void setMenuExpanded(boolean collapse, boolean cancelled){
		if(menuLayout!=null) {
			menuLayout.hide(collapse, cancelled);
		}
	}

    private void rateApp(){
		AppPreferences.getInstance(getContext()).putString("LastRateTime", String.valueOf(new Date().getTime()));
		Uri uri = Uri.parse("market://details?id=" + getActivity().getPackageName());
		Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
		int flags = Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_MULTIPLE_TASK | Intent.FLAG_ACTIVITY_NEW_DOCUMENT;
		goToMarket.addFlags(flags);
		try {
			startActivity(goToMarket);
		} catch (ActivityNotFoundException e) {
			startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + getActivity().getPackageName())));
		}
		logEvent("common_menu", "rate_open");
	}

	private void openUrl(int uriId){
		try {
			String link = getResources().getString(uriId);
			Uri uri = Uri.parse(link);
			startActivity(new Intent(Intent.ACTION_VIEW, uri));
		} catch (Exception e){
			Utility.reportException(e);
		}
	}

	public void shareApp(){
		AppPreferences.getInstance(getContext()).putString("LastSharedTime", String.valueOf(new Date().getTime()));
		Intent intent = new Intent();
		intent.setAction(Intent.ACTION_SEND);
		String share = getResources().getString(R.string.app_share_link);
		intent.putExtra(Intent.EXTRA_TEXT, share);
		int flags = Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_MULTIPLE_TASK | Intent.FLAG_ACTIVITY_NEW_DOCUMENT;
		intent.addFlags(flags);
		intent.setType("text/plain");
		try {
			startActivity(intent);
		} catch(Exception e){
			Utility.reportException(e);
		}

		logEvent("common_menu", "share_open");
	}

	private void setLoadingState(int messageId, boolean loading){
		if(getActivity() instanceof GameActivity){
			if(loading){
				((GameActivity)getActivity()).showLoadingIndicator(View.VISIBLE);
			} else{
				((GameActivity)getActivity()).hideLoadingIndicator(View.VISIBLE);
			}
		} else if(getActivity() instanceof PuzzlePlayActivity){

		}
	}

	private void deleteAccount(ResultCallback callback){
		if(isUserLoggedIn()) {
			PlayerProfile.getInstance().deleteUser(new ResultCallback() {
				@Override
				public void onResult(Object value) {
					if((Boolean) value){
						signOutGoogle();
						if(LoginManager.getInstance() != null) {
							LoginManager.getInstance().logOut();
						}
						PlayerProfile.getInstance().clearSession();
						PlayerProfile.getInstance().reset();
						refreshMainScreen();

						Utility.logInfo("AppCommonSettingsMenuFragment", "User is permanently deleted!");
						logEvent("user_auth", "logout_delete");
						Utility.setAnalyticsUserProperty(getContext(), "authenticatedUser", "false");
					} else {
						Utility.logInfo("AppCommonSettingsMenuFragment", "Unable permanently delete user account!");
						logEvent("user_auth", "unable_delete");
					}
					if(callback!=null){
						callback.onResult(value);
					}
				}
			});
		} else{
			if(callback!=null){
				callback.onResult(false);
			}
		}
	}

	private void logEvent(String category, String action){
		Bundle bundle = new Bundle();
		bundle.putString("action", action);
		Utility.logEvent(getContext(), category, bundle);
	}

	private void logOutAccount(ResultCallback callback){
		if(isUserLoggedIn()) {
			PlayerProfile.getInstance().syncAccount(new ResultCallback() {
				@Override
				public void onResult(Object value) {
					signOutGoogle();

					if(LoginManager.getInstance() != null) {
						LoginManager.getInstance().logOut();
					}
					PlayerProfile.getInstance().clearSession();
					PlayerProfile.getInstance().reset();
					refreshMainScreen();

					logEvent("user_auth", "logout");
					Utility.setAnalyticsUserProperty(getContext(), "authenticatedUser", "false");
					if(callback!=null){
						callback.onResult(value);
					}
				}
			});
		}
	}

	private void logInAccount(ResultCallback callback){
		if(isUserLoggedIn()) {
			PlayerProfile.getInstance().syncAccount(new ResultCallback() {
				@Override
				public void onResult(Object success) {
					if(callback!=null){
						callback.onResult(success);
					}
				}
			});

			logEvent("user_auth", "login");
			Utility.setAnalyticsUserProperty(getContext(), "authenticatedUser", "true");
		}
	}

	private String getUserIdentifier(){
		return PlayerProfile.isProfileLoaded() ? PlayerProfile.getInstance().getUserId() : "";
	}

	private String getUserName(){
		return isUserLoggedIn() ? PlayerProfile.getInstance().getDisplayName() : "";
	}

	private String getUserEmail(){
		String email = "";
		if(isUserLoggedIn()) {
			UserProfile user = PlayerProfile.getInstance().getProfile();
			if(user!=null){
				email = user.getEmail();
			}
		}
		return email;
	}

	private boolean isUserLoggedIn(){
		return PlayerProfile.isProfileLoaded() ? PlayerProfile.getInstance().isSignedIn() : false;
	}


	private void openPuzzleHistory(){
		if(!(getActivity() instanceof PuzzleHistoryActivity_ND)) {
			Intent intent = new Intent(getContext(), PuzzleHistoryActivity_ND.class);
			startActivity(intent);
			getActivity().overridePendingTransition(tek.games.net.jigsawpuzzle.R.anim.activity_slide_to_left, tek.games.net.jigsawpuzzle.R.anim.activity_leave_to_left);
		}
	}

	private void sortPuzzles(){
		if(getActivity() instanceof PuzzleListActivity){
			((PuzzleListActivity) getActivity()).sortPuzzles();
		}
	}

	private void goHome(){

		logEvent("common_menu", "home_request");

		Intent intent = new Intent(getActivity(), PuzzleListActivity.class);
		if(getActivity() instanceof PuzzlePlayActivity){
			intent.putExtra("showInterstitialAd", true);
		}
		startActivity(intent);
		getActivity().overridePendingTransition(tek.games.net.jigsawpuzzle.R.anim.activity_slide_to_right, tek.games.net.jigsawpuzzle.R.anim.activity_leave_to_right);
		ActivityCompat.finishAffinity(getActivity());
	}

	private boolean isMainThread(){
		return Looper.myLooper() == Looper.getMainLooper();
	}

	private void showResourceMessage(int messageId, boolean showLong){
		if(isMainThread()) {
			displayResourceToast(messageId, showLong);
		} else {
			getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					displayResourceToast(messageId, showLong);
				}
			});
		}
	}

	private void displayResourceToast(int messageId, boolean showLong){
		long duration = 4_000L;
		if (getActivity() instanceof GameActivity) {
			if(showLong){
				duration = 5_000L;
			}
			((GameActivity) getActivity()).showToastByIdFor(messageId, duration);
		} else if(getActivity() instanceof PuzzlePlayActivity){
			if(showLong){
				duration = 5_000L;
			}
			((PuzzlePlayActivity) getActivity()).showToastResDuration(messageId, duration);
		} else {
			Toast.makeText(getContext(), messageId, (showLong?Toast.LENGTH_LONG:Toast.LENGTH_SHORT)).show();
		}
	}

	private void showTextMessage(String message, boolean showLong){
		if(isMainThread()) {
			displayTextToast(message, showLong);
		} else {
			getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					displayTextToast(message, showLong);
				}
			});
		}
	}

	private void displayTextToast(String message, boolean showLong){
		if(message!=null && message.length()>0) {
			long duration = 4_000L;
			if (getActivity() instanceof GameActivity) {
				if (showLong) {
					duration = 5_000L;
				}
				((GameActivity) getActivity()).showToast(message, duration);
			} else if (getActivity() instanceof PuzzlePlayActivity) {
				if (showLong) {
					duration = 5_000L;
				}
				((PuzzlePlayActivity) getActivity()).showToast(message, duration);
			} else {
				Toast.makeText(getContext(), message, (showLong ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT)).show();
			}
		}
	}

	private void refreshMainScreen(){
		if(getActivity() instanceof GameActivity){
			((GameActivity) getActivity()).refreshStatus(true);
		}
	}

	private void signOutUser(boolean delete){
		try {
			setLoadingState(R.string.please_wait_dot_dot_dot, true);
			if (delete) {
				deleteAccount(new ResultCallback() {
					@Override
					public void onResult(Object success) {
						handler.postDelayed(new Runnable() {
							@Override
							public void run() {
								setLoadingState(R.string.please_wait_dot_dot_dot, false);
								if ((boolean) success) {
									showResourceMessage(R.string.you_are_logged_out, false);
								} else {
									showResourceMessage(R.string.unable_to_delete_account, true);
								}
							}
						}, 50);
					}
				});
			} else {
				logOutAccount(new ResultCallback() {
					@Override
					public void onResult(Object success) {
						handler.postDelayed(new Runnable() {
							@Override
							public void run() {
								setLoadingState(R.string.please_wait_dot_dot_dot, false);
								showResourceMessage(R.string.you_are_logged_out, false);
							}
						}, 50);
					}
				});
			}
		} catch (Exception e) {
			Utility.reportException(e);
		}
	}

	private void loginWithGoogle(){
		initSignInClient();
		Intent signInIntent = signInClient.getSignInIntent();
		startActivityForResult(signInIntent, googleSignInRequestCode);
		logEvent("common_menu", "login_open");
	}

	private void loginWithFacebook(){
		try {
			// Providing callbacks to login manager
			callbackManager = CallbackManager.Factory.create();
			LoginManager loginManager = LoginManager.getInstance();
			loginManager.unregisterCallback(callbackManager);
			loginManager.registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
				@Override
				public void onSuccess(LoginResult loginResult) {
					Utility.logInfo("AppCommonSettingsMenuFragment", "FB login onSuccess");

					AccessToken accessToken = loginResult.getAccessToken();

					if (accessToken != null && !accessToken.isExpired()) {
						GraphRequest request = GraphRequest.newMeRequest(
								accessToken,
								new GraphRequest.GraphJSONObjectCallback() {
									@Override
									public void onCompleted(JSONObject object, GraphResponse response) {
										if (object != null) {
											UserProfile user = UserProfile.fromJson(object);
											if(user!=null && user.isValid()) {
												PlayerProfile.getInstance(getContext()).setProfile(user);
												String name = getUserName();
												if(name!=null && name.length()>0){
													String welcome = getResources().getString(R.string.welcome);
													String toast = welcome+" '"+name+"'";
													showTextMessage(toast, true);
												} else{
													showResourceMessage(R.string.you_are_logged_in, false);
												}
												logInAccount(new ResultCallback() {
													@Override
													public void onResult(Object success) {
														refreshMainScreen();
													}
												});
											} else {
												Utility.logInfo("AppCommonSettingsMenuFragment", "invalid userInfo");
												showResourceMessage(R.string.unable_to_login_other_errors, false);
											}
										} else {
											Utility.logInfo("AppCommonSettingsMenuFragment", "null GraphRequest");
											showResourceMessage(R.string.unable_to_login_other_errors, false);
										}
									}
								});
						Bundle parameters = new Bundle();
						parameters.putString("fields", "id,email,name,first_name,last_name");
						request.setParameters(parameters);
						request.executeAsync();
					}else{
						Utility.logInfo("AppCommonSettingsMenuFragment", "null accessToken or isExpired");
						showResourceMessage(R.string.unable_to_login_other_errors, false);
					}
				}

				@Override
				public void onCancel() {
					Utility.logInfo("AppCommonSettingsMenuFragment", "FB login onCancel");
				}

				@Override
				public void onError(FacebookException error) {
					String desc = error.getLocalizedMessage();
					Utility.logInfo("AppCommonSettingsMenuFragment", "FB login onError "+(desc!=null?desc:""));
					String errorDesc = getResources().getString(R.string.unable_to_login_other_errors);
					if(desc!=null){
						desc = "\n"+desc;
						errorDesc = errorDesc+desc;
					}
					showTextMessage(errorDesc, true);
				}
			});
			loginManager.logInWithReadPermissions(this, Arrays.asList("public_profile", "email"));
			logEvent("common_menu", "login_open");
		} catch (Exception e){
			Utility.reportException(e);
		}
	}

	private void initSignInClient() {
		if(signInOptions==null){
			signInOptions = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
					.requestEmail()
					.build();
		}
		if(signInClient==null){
			signInClient = GoogleSignIn.getClient(getContext(), signInOptions);
		}
	}

	private void signOutGoogle(){
		initSignInClient();
		signInClient.signOut()
				.addOnCompleteListener(getActivity(), new OnCompleteListener<Void>() {
					@Override
					public void onComplete(Task<Void> task) {

					}
				});
	}

	private void showDeleteAccountDialog(){
		try {
			if (deleteDialog == null) {
				deleteDialog = new ChoiceDialog(getContext(), darkTheme, new ChoiceDialog.ChoiceDialogListener() {
					@Override
					public void onChoiceSelected(String choice) {
						if (deleteDialog != null) {
							deleteDialog.dismiss();
							if (choice.equalsIgnoreCase("Positive")) {
								//Logout Only
								signOutUser(false);
							} else if (choice.equalsIgnoreCase("Negative")) {
								//Logout & Delete their account
								signOutUser(true);
							}
						}
					}

					@Override
					public void onDismissed() {

					}
				});
			}

			if( isUserLoggedIn() ){
				int deleteBtnIcon = R.drawable.ic_person_outline_white_48dp;
				UserProfile profile = PlayerProfile.getInstance().getProfile();
				if(profile!=null) {
					if (profile.getProvider().equalsIgnoreCase("google")) {
						deleteBtnIcon = R.drawable.ic_google_logo_48dp;
					} else if (profile.getProvider().equalsIgnoreCase("facebook")) {
						deleteBtnIcon = R.drawable.ic_fb_logo_48dp;
					}
				}

				deleteDialog.configure
						(R.string.please_confirm, R.drawable.ic_delete_forever_white_48dp, R.string.agree_to_sign_out_and_delete_account,
								R.string.log_out, deleteBtnIcon,
								R.string.logout_and_delete, R.drawable.ic_delete_forever_white_48dp,
								-1, -1
						);
				deleteDialog.showNeutralButton();
				deleteDialog.show();
			}
		} catch (Exception e){
			Utility.reportException(e);
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		if(requestCode==googleSignInRequestCode) {
			GoogleSignInResult result = Auth.GoogleSignInApi.getSignInResultFromIntent(data);
			if (result != null && result.isSuccess()) {
				UserProfile user = UserProfile.fromGoogleAccount(result.getSignInAccount());
				if(user!=null && user.isValid()) {
					PlayerProfile.getInstance(getContext()).setProfile(user);
					String name = getUserName();
					if(name!=null && name.length()>0){
						String welcome = getResources().getString(R.string.welcome);
						String toast = welcome+" '"+name+"'";
						showTextMessage(toast, true);
					} else {
						showResourceMessage(R.string.you_are_logged_in, false);
					}
					logInAccount(new ResultCallback() {
						@Override
						public void onResult(Object success) {
							refreshMainScreen();
						}
					});
				} else{
					showResourceMessage(R.string.unable_to_login_other_errors, false);
				}
			} else{
				if(result!=null && result.getStatus()!=null && result.getStatus().getStatusCode()==CommonStatusCodes.NETWORK_ERROR){
					showResourceMessage(R.string.unable_to_login_no_internet_connection, false);
				} else {
					showResourceMessage(R.string.unable_to_login_other_errors, false);
				}
			}
		}else if(callbackManager!=null) {
			// Pass the activity result to the callback manager
			callbackManager.onActivityResult(requestCode, resultCode, data);
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		if(menuLayout!=null && isVisible()) {
			setMenuExpanded(false, false);
		}
	}

}
