package app.menu.home;

import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import analytics.Analytics;
import app.game.GameActivity;
import app.puzzles.PlayerProfile;
import app.util.AppPreferences;
import app.util.DeviceInfo;
import app.util.UserProfile;
import app.util.Utility;

import dialogs.ChoiceDialog;

import menu.ExitAction;
import menu.GameOptionsListener;
import menu.MenuAdapter;
import menu.MenuCallback;
import menu.MenuItem;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import tek.games.net.jigsawpuzzle.R;
import tek.games.net.jigsawpuzzle.ui.activities.PuzzleListActivity;
import tek.games.net.jigsawpuzzle.ui.activities.PuzzlePlayActivity;
import tek.games.net.jigsawpuzzle.ui.components.menuLayout.MenuLayout;

public class HomeMenuFragment extends Fragment implements MenuCallback {
    private final Handler handler = new Handler();
    private GameOptionsListener listener;
    private ChoiceDialog exitDialog;
    private ChoiceDialog rateDialog;
    private boolean isGamePlaying = false;
    private MenuLayout menuLayout;
    private RecyclerView menuItemsList;
    private MenuAdapter menuAdapter;

    // Display a brief message using different containers based on current activity
    private void showMessage(String message, boolean isLongTime) {
        if (message != null && message.length() > 0) {
            if (getActivity() instanceof GameActivity) {
                ((GameActivity) getActivity()).showToast(message, isLongTime ? 5000L : 4000L);
            } else if (getActivity() instanceof PuzzlePlayActivity) {
                ((PuzzlePlayActivity) getActivity()).showToast(message, isLongTime ? 5000L : 4000L);
            } else {
                Toast.makeText(getContext(), message, isLongTime ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT).show();
            }
        }
    }

    // Returns the current user's token or an
    // empty string if the user is not signed in
    private String getUserToken() {
        if (isUserSignedIn()) {
            UserProfile profile = PlayerProfile.getInstance().getProfile();
            return profile != null ? profile.getToken() : "";
        } else {
            return "";
        }
    }

    // Construct information text that may be
    // helpful to support team to identify users
    private String buildSupportInfo() {
        String info = "";

        try {
            DeviceInfo deviceInfo = new DeviceInfo(getContext());

            // Create a header section
            info += "";
            info += "--------------------------------";

            // Tell the user not to edit this part
            info += "\nDo not edit or delete the following information,";

            // Add device details
            info += "\n" + deviceInfo.getManufacturer();
            info += ", " + deviceInfo.getBrand();
            info += ", " + deviceInfo.getModel();

            info += "\n" + deviceInfo.getScreenInfo();

            info += "\n" + deviceInfo.getDeviceId();
            info += ", " + deviceInfo.getOsVersion();
            info += ", " + deviceInfo.getAppVersion();

            // Append sign in status and user token
            info += "\n" + isUserSignedIn() + " " + getUserToken();

            // Add device info data
            info += "\n" + getDeviceStatus();

            // Create a footer section
            info += "\n--------------------------------\n";
        } catch (Exception e) {
            Utility.reportException(e);
        }

        return info;
    }

    // Create log file in the app's files directory and return its URI
    private Uri createLogFileUri() {
        Uri logFileUri = null;
        try {
            String filename = String.valueOf(new Date().getTime()) + ".log";
            String logContent = buildSupportInfo() + "\n\n";
            logContent = Utility.encryptData("EXTRA_TEXT", logContent + Utility.getDiagnostics());
            // Create log file
            File appFolder = new File(getContext().getFilesDir() + "/logs");
            if (!appFolder.exists()) {
                appFolder.mkdir();
            }
            File attachedFile = new File(appFolder.getAbsolutePath(), filename);
            try (OutputStream os = new FileOutputStream(attachedFile)) {
                os.write(logContent.getBytes());
            }
            // Get URI for the newly created file
            logFileUri = FileProvider.getUriForFile(getContext(), "tek.games.net.jigsawpuzzle.provider", attachedFile);
        } catch (Exception e) {
            Utility.reportException(e);
        }

        return logFileUri;
    }

    // Prepare menu items
    private ArrayList<MenuItem> buildMenuItems() {
        ArrayList<MenuItem> items = new ArrayList();
        items.add(new MenuItem(ExitAction.HOME, R.string.home, R.drawable.ic_home_white_48dp));
        items.add(new MenuItem(ExitAction.SUPPORT, R.string.support_team, R.drawable.ic_communication_1_white_48dp));
        items.add(new MenuItem(ExitAction.BACKGROUND_IMAGE, R.string.select_puzzle_board_background, R.drawable.ic_style_white_48dp));
        items.add(new MenuItem(ExitAction.TUTORIAL, R.string.tutorial, R.drawable.ic_info_outline_white_48dp));
        items.add(new MenuItem(ExitAction.MUSIC_SOUND, R.string.music_and_sounds, R.drawable.ic_queue_music_white_48dp));
        items.add(new MenuItem(ExitAction.FAQ, R.string.faq, R.drawable.ic_faq_icon_white_48dp));
        items.add(new MenuItem(ExitAction.RATE, R.string.rate_us, R.drawable.ic_grade_white_48dp));
        items.add(new MenuItem(ExitAction.CONTACT, R.string.contact_us, R.drawable.ic_chat_bubble_outline_white_48dp));
        items.add(new MenuItem(ExitAction.SHARE, R.string.share_us, R.drawable.ic_share_white_48dp));
        items.add(new MenuItem(ExitAction.EXIT, R.string.exit, R.drawable.ic_exit_to_app_white_48dp));

        return items;
    }

    // Returns user's device info stored
    // in his profile for later reference
    private String getDeviceStatus() {
        return PlayerProfile.isProfileLoaded() ? PlayerProfile.getInstance().getDeviceStatus() : "";
    }

    // Check user's sign in status
    private boolean isUserSignedIn() {
        return PlayerProfile.isProfileLoaded() ? PlayerProfile.getInstance().isSignedIn() : false;
    }

    // Show or hide menu
    private void setMenuCollapsed(boolean collapse, boolean fast) {
        if (menuLayout != null) {
            menuLayout.hide(collapse, fast);
        }
    }

    // Create a new game home menu fragment
    public static HomeMenuFragment newInstance(boolean isPlaying) {
        HomeMenuFragment homeFragment = new HomeMenuFragment();
        homeFragment.isGamePlaying = isPlaying;
        Bundle args = new Bundle();
        args.putBoolean("isGamePlaying", isPlaying);
        homeFragment.setArguments(args);
        return homeFragment;
    }

    // Request the tutorial
    private void openTutorial() {
        logEvent("common_menu", "ITEM_TUTORIAL");
        handleMenuAction(ExitAction.TUTORIAL, false);
    }

    // Request background image selection
    private void openBackgroundImage() {
        logEvent("common_menu", "BACKGROUND_IMAGE");
        handleMenuAction(ExitAction.BACKGROUND_IMAGE, false);
    }

    // Pass the chosen action on to the attached listener
    private void handleMenuAction(ExitAction action, boolean isBackPressed) {
        if (listener != null) {
            if (!isBackPressed) {
                logDelayed(50L, "button_click");
            }
            listener.onMenuAction(action);
        }
    }

    // Send a contact email
    private void openContact() {
        logEvent("common_menu", "ITEM_CONTACT");
        sendSupportEmail(R.string.contact_email_subject);
    }

    // Open FAQ page
    private void openFaq() {
        logEvent("common_menu", "ITEM_FAQ");
        openUrl(R.string.app_faq_link);
    }

    // Send an app-specific email message to support team of the company
    private void sendSupportEmail(int subject) {
        String to = getResources().getString(R.string.support_email_to);
        String intentSubject = getResources().getString(subject);
        String emailText = getResources().getString(R.string.support_email_body);
        String detail = buildSupportInfo();
        emailText = detail + emailText + "\n\n";

        // Prepare log file
        Uri logFileUri = null;
        if (Utility.isLoggingEnabled()) {
            logFileUri = createLogFileUri();
        }

        Intent intent = new Intent(Intent.ACTION_SENDTO);
        intent.setData(Uri.parse("mailto:")); // Only email apps should handle this

        // Prepare intent extras
        intent.putExtra(Intent.EXTRA_EMAIL, new String[]{to});
        intent.putExtra(Intent.EXTRA_SUBJECT, intentSubject);
        intent.putExtra(Intent.EXTRA_TEXT, emailText);
        try {
            PackageManager packageManager = getActivity().getPackageManager();
            List<ResolveInfo> emailApps = packageManager.queryIntentActivities(intent, 0);
            if (emailApps.size() == 0) {
                showMessageOnUiThread("No Email app found!", false);
            } else {
                // Choose best e-mail app
                String preferredApp = "";
                String preferredAppClass = "";
                for (ResolveInfo info : emailApps) {
                    if (info.activityInfo.packageName.equalsIgnoreCase("com.google.android.gm")) {
                        preferredApp = info.activityInfo.packageName;
                        preferredAppClass = info.activityInfo.name;
                        break;
                    }
                }
                if (preferredApp.length() == 0) {
                    for (ResolveInfo info : emailApps) {
                        if (info.activityInfo.packageName.toLowerCase().indexOf("mail") > -1) {
                            preferredApp = info.activityInfo.packageName;
                            preferredAppClass = info.activityInfo.name;
                            break;
                        }
                    }
                }
                ComponentName preferredComponent;
                if (preferredApp.length() > 0) {
                    preferredComponent = new ComponentName(preferredApp, preferredAppClass);
                    intent.setComponent(preferredComponent);
                    // Attach file to e-mail body
                    if (logFileUri != null) {
                        intent.putExtra(Intent.EXTRA_STREAM, logFileUri);
                    }
                }
            }
            // Now start SEND intent
            intent.setAction(Intent.ACTION_SEND);
            if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                intent.setType("message/rfc822");
            }
            if (intent.resolveActivity(getActivity().getPackageManager()) != null) {
                startActivity(intent);
            }
        } catch (Exception e) {
            Utility.reportException(e);
        }
        // Log event
        logEvent("common_menu", "feedback_open");
    }

    // Request music and sound settings
    private void openMusicSettings() {
        logEvent("common_menu", "MUSIC_SOUND");
        handleMenuAction(ExitAction.MUSIC_SOUND, false);
    }

    // Send support email
    private void openSupport() {
        logEvent("common_menu", "ITEM_SUPPORT");
        sendSupportEmail(R.string.support_email_subject);
    }

    // Open specified URL
    private void openUrl(int urlID) {
        try {
            String url = getResources().getString(urlID);
            Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            startActivity(browserIntent);
        } catch (Exception e) {
            Utility.reportException(e);
        }
    }

    // Display a brief message on UI thread
    private void showMessageOnUiThread(String message, boolean isLong) {
        if (isMainThread()) {
            showMessage(message, isLong);
        } else {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    showMessage(message, isLong);
                }
            });
        }
    }

    // Report an app event
    private void logEvent(String eventCategory, String eventAction) {
        Bundle bundle = new Bundle();
        bundle.putString("action", eventAction);
        Utility.logEvent(getContext(), eventCategory, bundle);
    }

    // Init UI elements
    private void initViews(View root) {
        menuLayout = root.findViewById(R.id.menuLayout);
        // Menu list
        menuItemsList = root.findViewById(R.id.menuItemsList);
        GridLayoutManager layoutManager = new GridLayoutManager(getContext(), 2, RecyclerView.VERTICAL, false);
        menuItemsList.setLayoutManager(layoutManager);
        menuItemsList.setHasFixedSize(true);

        // Add all menu items
        ArrayList<MenuItem> items = buildMenuItems();

        // Prepare adapter for user view
        menuAdapter = new MenuAdapter(items, getContext(), this);

        menuItemsList.setAdapter(menuAdapter);
    }

    // Open app profile page in android store
    private void openRateApp() {
        // Save time
        AppPreferences settings = AppPreferences.getInstance(getContext());
        settings.putString("LastRateTime", String.valueOf(new Date().getTime()));

        // Open app profile page
        Uri uri = Uri.parse("market://details?id=" + getActivity().getPackageName());
        Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);

        goToMarket.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY |
                Intent.FLAG_ACTIVITY_MULTIPLE_TASK |
                Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
        try {
            startActivity(goToMarket);
        } catch (ActivityNotFoundException e) {
            startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("http://play.google.com/store/apps/details?id=" + getActivity().getPackageName())));
        }

        logEvent("common_menu", "rate_open");
    }

    // Show exit or go-home confirmation dialog
    public void showExitDialog(boolean includeHome, boolean includeExit) {
        if (exitDialog == null) {
            exitDialog = new ChoiceDialog(getContext(), isGamePlaying, new ChoiceDialog.ChoiceDialogListener() {
                // Return selected option
                @Override
                public void onChoiceSelected(String strButton) {
                    if (exitDialog != null) {
                        if (strButton.equalsIgnoreCase("Positive")) {
                            if (getActivity() instanceof PuzzlePlayActivity) {
                                ((PuzzlePlayActivity) getActivity()).notifyCompletionState("exit");
                            }
                            // User has agreed to exit
                            ActivityCompat.finishAffinity(getActivity());
                            exitDialog.dismissAnimated(false);
                            // Save data
                            AppPreferences.getInstance(getContext()).flush();
                            // Exit the process after 1.75 seconds
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    System.exit(0);
                                }
                            }, 1750L);
                        } else if (strButton.equalsIgnoreCase("Neutral")) {
                            // Go back to home screen
                            goHome();
                            exitDialog.dismissAnimated(false);
                        } else {
                            // User has disagreed to exit
                            exitDialog.dismiss();
                        }
                    }
                }

                // Call in case of cancelling
                @Override
                public void onDismissed() {
                }
            });
        }
        // Show proper message to the user
        if (includeExit) {
            if (includeHome) {
                // Display a choice dialog with HOME and EXIT
                exitDialog.configure(
                        R.string.please_confirm,
                        R.drawable.ic_help_outline_white_48dp,
                        R.string.agree_to_leave_game,
                        R.string.exit,
                        R.drawable.ic_exit_to_app_white_48dp,
                        R.string.cancel,
                        R.drawable.ic_clear_white_48dp,
                        R.string.home,
                        R.drawable.ic_home_gold_48dp);

                exitDialog.showNeutralButton();
                exitDialog.arrangeWithNeutral();
            } else {
                // Display a choice dialog with EXIT and CANCEL
                exitDialog.configure(
                        R.string.exit_confirm,
                        R.drawable.ic_exit_to_app_white_48dp,
                        R.string.agree_to_exit_app,
                        R.string.exit,
                        R.drawable.ic_exit_to_app_gold_48dp,
                        R.string.cancel,
                        R.drawable.ic_clear_white_48dp,
                        -1,
                        -1);

                exitDialog.hideNeutralButton();
                exitDialog.arrangeWithoutNeutral();
            }
        } else if (includeHome) {
            exitDialog.configure(
                    R.string.please_confirm,
                    R.drawable.ic_help_outline_white_48dp,
                    R.string.agree_to_go_to_home_screen,
                    -1,
                    -1,
                    R.string.cancel,
                    R.drawable.ic_clear_white_48dp,
                    R.string.home,
                    R.drawable.ic_home_gold_48dp);

            exitDialog.showNeutralButton();
            exitDialog.arrangeWithNeutral();
        }

        exitDialog.show();
    }

    // Enter home screen
    public void goHome() {
        logEvent("common_menu", "home_request");
        Intent intent = new Intent(getActivity(), PuzzleListActivity.class);

        if (getActivity() instanceof PuzzlePlayActivity) {
            // Request an interstitial ad to be shown next
            intent.putExtra("showInterstitialAd", true);
            ((PuzzlePlayActivity) getActivity()).notifyCompletionState("home");
        }

        startActivity(intent);
        getActivity().overridePendingTransition(R.anim.activity_slide_to_right, R.anim.activity_leave_to_right);
        // Prevent current activity from
        // being displayed to player
        ActivityCompat.finishAffinity(getActivity());
    }

    // Ask the user to rate the app or give feedback
    public void showRateDialog(boolean isForced) {
        if (isForced) {
            // Show choice dialog
            if (rateDialog == null) {
                rateDialog = new ChoiceDialog(getContext(), isGamePlaying, new ChoiceDialog.ChoiceDialogListener() {
                    // Return selected option
                    @Override
                    public void onChoiceSelected(String strButton) {
                        if (rateDialog != null) {
                            if (strButton.equalsIgnoreCase("Neutral")) {
                                // Close dialog
                                rateDialog.dismiss();
                                openRateApp();
                            } else if (strButton.equalsIgnoreCase("Positive")) {
                                // Close dialog
                                rateDialog.dismiss();
                                sendSupportEmail(R.string.support_email_subject);
                            } else if (strButton.equalsIgnoreCase("Negative")) {
                                rateDialog.dismiss();
                                logEvent("common_menu", "ITEM_FAQ");
                                openUrl(R.string.app_faq_link);
                            } else {
                                rateDialog.dismiss();
                            }
                        }
                    }

                    // Call in case of cancelling
                    @Override
                    public void onDismissed() {
                    }
                });
            }

            rateDialog.configure(
                    R.string.rate_us,
                    R.drawable.ic_grade_white_48dp,
                    R.string.rate_game_or_give_feedback,
                    R.string.support,
                    R.drawable.ic_communication_1_white_48dp,
                    R.string.faq,
                    R.drawable.ic_faq_icon_white_48dp,
                    R.string.rate,
                    R.drawable.ic_grade_gold_48dp);

            rateDialog.showNeutralButton();
            rateDialog.arrangeWithNeutral();
            rateDialog.setDismissOnTouch(true);

            // Display dialog
            rateDialog.show();
        } else {
            // Simply open rate app
            openRateApp();
        }
        logEvent("common_menu", "rate_request");
    }

    // Share our app with other people
    public void shareApp() {
        // Save time
        AppPreferences settings = AppPreferences.getInstance(getContext());
        settings.putString("LastSharedTime", String.valueOf(new Date().getTime()));

        String shareBody = getResources().getString(R.string.app_share_link);

        Intent shareIntent = new Intent();
        shareIntent.setAction(Intent.ACTION_SEND);
        shareIntent.putExtra(Intent.EXTRA_TEXT, shareBody);
        shareIntent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY |
                Intent.FLAG_ACTIVITY_MULTIPLE_TASK |
                Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
        shareIntent.setType("text/plain");
        try {
            startActivity(shareIntent);
        } catch (Exception e) {
            Utility.reportException(e);
        }
        logEvent("common_menu", "share_open");
    }

    public void showMenu(View view) {
        if (menuLayout != null) {
            // Update menu items
            menuAdapter.setItems(buildMenuItems());
            // Show menu
            menuLayout.showNear(view, 75L, true, true);
        }
    }

    @Override
    public void onMenuItemClick(MenuItem item) {
        // Hide menu
        setMenuCollapsed(true, false);
        switch (item.getAction()) {
            case HOME:
                showExitDialog(true, false);
                break;
            case TUTORIAL:
                openTutorial();
                break;
            case BACKGROUND_IMAGE:
                openBackgroundImage();
                break;
            case FAQ:
                openFaq();
                break;
            case MUSIC_SOUND:
                openMusicSettings();
                break;
            case SUPPORT:
                openSupport();
                break;
            case RATE:
                showRateDialog(true);
                break;
            case CONTACT:
                openContact();
                break;
            case SHARE:
                shareApp();
                break;
            case EXIT:
                // Display a choice dialog with EXIT button
                showExitDialog(false, true);
                break;
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof GameOptionsListener) {
            listener = (GameOptionsListener) context;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            isGamePlaying = getArguments().getBoolean("isGamePlaying", isGamePlaying);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_game_home_menu, container, false);

        // Prepare UI
        initViews(view);

        // Return prepared view
        return view;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    // Tells if we are running on app's main thread
    private boolean isMainThread() {
        return Looper.myLooper() == Looper.getMainLooper();
    }

    // Schedule the named event after the given delay
    private void logDelayed(long delay, String eventName) {
        Analytics.getInstance(getContext()).logEvent(eventName, delay);
    }
}
