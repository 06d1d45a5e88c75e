/*
 * Shows a splash screen with a percentage label while a worker thread sets up preferences, the
 * player profile, analytics, ads, notifications and onboarding, then moves to the next screen
 * exactly once. Progress and navigation are posted to a handler created on the main thread, so the
 * worker never touches views directly. Navigation can be triggered by the loading callback or by
 * an eight-second timeout, and the navigated flag keeps the second trigger from doing anything.
 * Install-source tracking chains the Play install referrer lookup into the Firebase dynamic link
 * lookup, then classifies whatever referrer text was found.
 */
package tek.games.net.jigsawpuzzle.ui.activities;

import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.RelativeSizeSpan;
import android.widget.ImageView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.android.installreferrer.api.InstallReferrerClient;
import com.android.installreferrer.api.InstallReferrerStateListener;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.perf.metrics.Trace;

import java.security.SecureRandom;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

import ads.AdManager;

import app.game.BaseActivity;
import app.puzzles.CatalogItem;
import app.puzzles.PlayerProfile;
import app.puzzles.PuzzleEntry;
import app.util.AppComponents;
import app.util.AppConfig;
import app.util.AppPreferences;
import app.util.DeepLinkTracker;
import app.util.IntentHelper;
import app.util.OnboardingHelper;
import app.util.StartupPromo;
import app.util.Utility;

import analytics.Analytics;

import com.google.firebase.dynamiclinks.FirebaseDynamicLinks;
import com.google.firebase.dynamiclinks.PendingDynamicLinkData;

import com.google.firebase.perf.FirebasePerformance;

import tek.games.net.jigsawpuzzle.R;
import tek.games.net.jigsawpuzzle.ui.components.LabelView;
import tek.games.net.jigsawpuzzle.ui.components.ProgressCallback;
import tek.games.net.jigsawpuzzle.ui.components.ResultCallback;
import tek.games.net.jigsawpuzzle.ui.components.dialogs.AdHocRewardedVideoDialog;

/**
 * Entry activity that keeps the splash visible until the profile is ready or the wait limit
 * passes; every view update funnels through the shared handler.
 */
public class IntroLoadingActivity extends BaseActivity {

    /**
     * Completion callback built in initializeApp; it sets progress to 100 and posts navigation,
     * and releaseViews drops it so a late result cannot reach a destroyed screen.
     */
    private ResultCallback          loadCallback;
    /**
     * Created while the activity is constructed on the main thread, so every Runnable posted here
     * runs on the UI thread; this is what makes view updates from the worker thread possible.
     */
    private final Handler           handler         = new Handler();
    /**
     * Set once navigation has started; both the timeout and the load callback call
     * navigateToNextScreen, and this flag makes the second call a no-op.
     */
    private boolean                 navigated       = false;
    /**
     * Performance trace started in startBackgroundLoading and stopped only when navigation
     * happens, so it measures splash duration; it stays null if Firebase Performance threw during
     * creation.
     */
    private Trace                   startupTrace;
    private ImageView               backgroundImage;
    private ImageView               puzzlePieceImage;
    private LabelView               waitLabel;
    /**
     * Localized "loading" text; filled on the worker thread in initializeApp and lazily on the UI
     * thread in setLoadingProgress if still empty.
     */
    private String                  loadingText     = "";
    /**
     * Upper bound in milliseconds before the timeout forces a navigation attempt; the attempt
     * still requires the profile to be loaded.
     */
    private final long              maxWaitMillis   = 8000L;

    /**
     * Starts the startup trace, arms the timeout, then runs initializeApp on a new thread so the
     * slow setup does not block the UI thread.
     */
    private void startBackgroundLoading() {
        try { // initialize trace ...
            startupTrace = FirebasePerformance.getInstance().newTrace("introLoadingTrace");
            startupTrace.start();
        }
        catch (Exception ex) {
            Utility.reportException(ex);
        }

        // Posted before the worker starts so the deadline counts from here; releaseViews removes
        // it if the activity is destroyed first.
        handler.postDelayed(new Runnable() { // if navigation doesnt occur within MAX_WAIT_ALLOWED, navigate ...
            @Override
            public void run() {
                Utility.logInfo("IntroLoadingActivity", "MAX_WAIT_ALLOWED timed out");
                navigateToNextScreen();
            }
        }, maxWaitMillis);

        // Plain thread with no reference kept; any exception from initializeApp is only reported,
        // and then the timeout is the remaining way to navigate.
        new Thread(new Runnable() { // start background thread ...
            @Override
            public void run() {
                try {
                    initializeApp();

                    // logging firebaseToken during development ...
                    if (Utility.isDebugDevice()) {
                        // Only on debug devices: fetches the messaging token asynchronously and
                        // logs it when the task succeeds with a non-null result.
                        FirebaseMessaging.getInstance().getToken()
                            .addOnCompleteListener(new OnCompleteListener<String>() {
                                @Override
                                public void onComplete(Task<String> task) {
                                    if (task.isSuccessful() && task.getResult() != null) {
                                        String token = task.getResult();
                                        Utility.logInfo("IntroLoadingActivity", "FirebaseToken: " + token.toString());
                                    }
                                }
                            });
                    }
                }
                catch (Exception ex) {
                    Utility.reportException(ex);
                }
            }
        }).start();
    }

    /**
     * Logs an analytics event with the action name and a value cut to at most 80 characters, e.g.
     * a 120-character referrer keeps its first 80.
     */
    private void logReferrerEvent(String aEvtName, String aActionName, String aActionValue) {
        if (aActionValue.length() > 80) {
            aActionValue = aActionValue.substring(0, 80);
        }

        Bundle bundle = new Bundle();
        bundle.putString("actionValue", aActionValue);
        bundle.putString("action", aActionName);
        Utility.logEvent(getApplicationContext(), aEvtName, bundle);
    }

    /**
     * Runs on the worker thread and reports progress in fixed steps (0, 5, 10, then up to 50, 55,
     * 60, 65, 70, then up to 99 or straight to 100), so the order of the setup calls below is also
     * the order the user sees progress advance.
     */
    private void initializeApp() {
        // callback when loading completes ...
        loadCallback = new ResultCallback() {
            @Override
            public void onResult(Object aPuzzleModel) {
                setLoadingProgress(100);
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        navigateToNextScreen();
                    }
                });
            }
        };

        setLoadingProgress(0);

        // load game preferences ...
        AppPreferences.getInstance(this);
        AppPreferences.getInstance(this).setLoggingEnabled(true);

        setLoadingProgress(5);
        loadingText = AppComponents.getAppContext(this).getResources().getString(R.string.loading_dot_dot_dot);

        setLoadingProgress(10);
        // Profile creation reports sub-progress mapped into the 10 to 50 band; its result is kept
        // for the loadProfile call further down.
        PlayerProfile playerProfile = PlayerProfile.create(this, new ProgressCallback() {
            @Override
            public void onProgress(int aProgress) {
                // Each profile-creation step is worth 5 points above 10, e.g. step 3 gives 25;
                // step 9 would give 55 and is clamped to 50 so it never passes the next fixed
                // milestone.
                int delta = 10 + (aProgress * 5);
                if (delta > 50) delta = 50;
                setLoadingProgress(delta);
            }
        });

        setLoadingProgress(50);

        // initialize analytics ...
        Analytics.init(this);

        setLoadingProgress(55);

        // initialize adManager on the main thread ...
        handler.post(new Runnable() {
            @Override
            public void run() {
                AdManager.initialize(IntroLoadingActivity.this);
            }
        });

        // reset watchCount ...
        AdHocRewardedVideoDialog.resetWatchCountIfDone(IntroLoadingActivity.this);

        // setup notifications ...
        IntentHelper.setupNotifications(this);

        setLoadingProgress(60);

        // setup onboarding tutorial sequence ...
        OnboardingHelper.prepareOnboarding(this);

        setLoadingProgress(65);

        // track sources of app install, and user invitations ...
        trackInstallSource(getIntent());

        // handle inbound deep links ...
        handleDeepLink(getIntent());

        setLoadingProgress(70);

        // Counts completed starts; navigateToNextScreen increments it, so it is 0 on the very
        // first launch and 1 on the second.
        int usageCounter = AppPreferences.getInstance(this).getInt("appUsageCounter", 0);
        // Records the usage bucket as the action and the raw counter as the value, e.g. a counter
        // of 7 is sent as "7".
        logReferrerEvent("app_usage", Utility.getUsageBucket(usageCounter), "" + usageCounter);

        // if non first time, run startup promo and load the player profile ...
        if (usageCounter > 1) {
            if (usageCounter > 2) runUsagePrompts();

            setLoadingProgress(75);
            playerProfile.loadProfile(loadCallback, new ProgressCallback() {
                @Override
                public void onProgress(int aProgress) {
                    // Load progress maps into 75 to 99: step 2 gives 95, step 3 would give 105 and
                    // is clamped to 99 so only the completion callback shows 100.
                    int delta = 75 + (aProgress * 10);
                    if (delta > 99) delta = 99;
                    setLoadingProgress(delta);
                }
            });
        }
        else {
            // The first-run path completes synchronously. Navigation still waits for
            // PlayerProfile.isProfileLoaded() or is left to the timeout.
            if (loadCallback != null) loadCallback.onResult(true);
        }
    }

    /**
     * Inflates the splash layout and looks up the three views; also used after a configuration
     * change, when the old view references no longer belong to the content view.
     */
    private void bindViews() {
        setContentView(R.layout.activity_intro_loading);

        backgroundImage = findViewById(R.id.imgBackground);
        puzzlePieceImage = findViewById(R.id.imgPuzzlePiece);
        waitLabel = findViewById(R.id.lblPleaseWait);
    }

    /**
     * Removes every pending handler message, which cancels the timeout, queued progress updates
     * and queued navigation, then stops the shimmer and drops bitmaps and backgrounds from both
     * images.
     */
    private void releaseViews() {
        if (handler != null) handler.removeCallbacksAndMessages(null);
        if (loadCallback != null) loadCallback = null;

        if (waitLabel != null) waitLabel.stopShimmer();
        if (puzzlePieceImage != null) {
            puzzlePieceImage.clearAnimation();
            puzzlePieceImage.setImageBitmap(null);
            puzzlePieceImage.setBackgroundResource(0);
        }

        if (backgroundImage != null) {
            backgroundImage.clearAnimation();
            backgroundImage.setImageBitmap(null);
            backgroundImage.setBackgroundResource(0);
        }
   }

    /**
     * Chooses the extras for the next screen: a launch carrying a notificationSource extra
     * forwards all of its extras, and every other case, including a null intent or no extras, gets
     * the default extras instead.
     */
    private void copyIntentExtras(Intent aSrcIntent, Intent aDestIntent) {
        try {
            if (aSrcIntent != null) {
                Bundle bundle = aSrcIntent.getExtras();
                if (bundle != null) {
                    // copy extras from aSrcIntent to aDestIntent when it comes from a notification ...
                    if (bundle.get("notificationSource") != null) {
                        aDestIntent.putExtras(aSrcIntent);
                    }
                    else {
                        IntentHelper.addDefaultExtras(aDestIntent);
                    }
                }
                else {
                    IntentHelper.addDefaultExtras(aDestIntent);
                }
            }
            else {
                IntentHelper.addDefaultExtras(aDestIntent);
            }
        }
        catch (Exception ex) {
            Utility.reportException(ex);
        }
    }

    /**
     * Works out once where the install came from; it only runs while the usage counter is below 3
     * and no source has been saved yet, so a saved source stops further lookups.
     */
    private void trackInstallSource(Intent aTrackIntent) {
        try {
            int appUsgCounter    = AppPreferences.getInstance(this).getInt("appUsageCounter", 0);
            String appInstallSrc = AppPreferences.getInstance(this).getString("appInstallSource","");

            // if no source set, and this is 0, 1, 2 application run ...
            if (appUsgCounter < 3 && appInstallSrc.length() == 0) {
                // The Play referrer lookup runs first; whatever it returns, its callback starts
                // the dynamic link lookup, and only that second callback does the classification,
                // which reads the referrer back from preferences instead of using the callback
                // values.
                fetchInstallReferrer(new ResultCallback() {
                    @Override
                    public void onResult(Object aPuzzleUid) {
                        try {
                            receiveFirebaseInvitation(new ResultCallback() {
                                @Override
                                public void onResult(Object aPuzzleUid) {
                                    try {
                                        String apkResult = "inviteShare";
                                        // Either lookup may have stored a referrer in preferences;
                                        // it is logged and cleared so the same referrer is not
                                        // logged on a later start, while the local copy is still
                                        // used for classification.
                                        String install_referrer = AppPreferences.getInstance(IntroLoadingActivity.this)
                                            .getString("install_referrer", "");

                                        // check for install_referrer ...
                                        if (install_referrer.length() > 0) {
                                            logReferrerEvent("app_referrer", "install_referrer", install_referrer);
                                            AppPreferences.getInstance(IntroLoadingActivity.this)
                                                .putString("install_referrer", "");
                                        }

                                        if (aTrackIntent != null) {
                                            Bundle bundle = aTrackIntent.getExtras();
                                            if (bundle != null) {
                                                // check for market_referrer extra ...
                                                String market_referrer = bundle.getString("market_referrer");
                                                if (market_referrer != null && market_referrer.length() > 0) {
                                                    // The extra is decrypted with the same key as the
                                                    // other referrer sources; only the text before the
                                                    // first "|" is kept, e.g. "abc|xyz" yields "abc",
                                                    // and that replaces any referrer found so far.
                                                    market_referrer = Utility.decryptAes("share", market_referrer);
                                                    if (market_referrer != null && market_referrer.length() > 0) {
                                                        String[] marketTokens = market_referrer.split("\\|");
                                                        install_referrer      = marketTokens[0];
                                                        market_referrer       = install_referrer;
                                                        logReferrerEvent("app_referrer", "market_referrer", market_referrer);
                                                    }
                                                }
                                            }

                                            // check for open_channel data only if no referrer found yet ...
                                            Uri openUri = aTrackIntent.getData();
                                            // The open URL's referrer parameter is used only when
                                            // neither preferences nor the market extra produced a
                                            // referrer.
                                            if (openUri != null && install_referrer.length() == 0) {
                                                String open_url_referrer = openUri.getQueryParameter("referrer");
                                                if (open_url_referrer != null && open_url_referrer.length() > 0) {
                                                    open_url_referrer = Utility.decryptAes("share", open_url_referrer);
                                                    if (open_url_referrer != null && open_url_referrer.length() > 0) {
                                                        String[] openTokens = open_url_referrer.split("\\|");
                                                        install_referrer = openTokens[0];
                                                        open_url_referrer = install_referrer;
                                                        logReferrerEvent("app_referrer", "open_channel", open_url_referrer);
                                                    }
                                                }
                                            }
                                        }

                                        // log analytics if conditions right ...
                                        if (install_referrer.length() > 0) {
                                            apkResult = "unknown";
                                            if (install_referrer.indexOf("organic") > -1) apkResult = "playStoreOrganic";
                                            if (install_referrer.indexOf("campaign") > -1) apkResult = "googleAds";
                                            if (install_referrer.indexOf("orgShare") > -1) apkResult = "organicShare";
                                            if (install_referrer.indexOf("scoreShare") > -1) apkResult = "scoreShare";
                                            if (install_referrer.indexOf("inviteShare") > -1) apkResult = "inviteShare";
                                            Utility.setAnalyticsUserProperty(IntroLoadingActivity.this, "app_install_source", apkResult);
                                            AppPreferences.getInstance(IntroLoadingActivity.this).putString("appInstallSource", apkResult);
                                        }
                                    }
                                    catch (Exception ex) {
                                        Utility.reportException(ex);
                                    }
                                }
                            });
                        }
                        catch (Exception ex) {
                            Utility.reportException(ex);
                        }
                    }
                });
            }
        }
        catch (Exception ex) {
            Utility.reportException(ex);
        }
    }

    /**
     * Handles an inbound link only when scheme, host and path are all present; they are lowercased
     * first so the comparisons below ignore case.
     */
    private void handleDeepLink(Intent aDeepLinkIntent) {
        if (aDeepLinkIntent != null) {
            try {
                Uri aInboundUri = aDeepLinkIntent.getData();
                if (aInboundUri != null) {
                    String evtPath     = aInboundUri.getPath();
                    String evtHost     = aInboundUri.getHost();
                    String evtScheme   = aInboundUri.getScheme();

                    if (evtScheme != null && evtPath != null && evtHost != null) {
                        evtScheme = evtScheme.toLowerCase(Locale.ROOT);
                        evtHost = evtHost.toLowerCase(Locale.ROOT);
                        evtPath = evtPath.toLowerCase(Locale.ROOT);

                        // Accepts only http, https or the app's own scheme, combined with one of
                        // three hosts; links with any other scheme or host are ignored.
                        if ((evtScheme.equalsIgnoreCase("http") || evtScheme.equalsIgnoreCase("https") || evtScheme.equalsIgnoreCase("puzzlecrown")) &&
                            (evtHost.equalsIgnoreCase("open") || evtHost.equalsIgnoreCase("links.jigsaw.example") || evtHost.equalsIgnoreCase("share"))) {

                            String evtName = aInboundUri.getQueryParameter("eventname");
                            String pid     = aInboundUri.getQueryParameter("pid");

                            // An eventname query parameter takes priority and is tracked under
                            // that name; without it, a link whose path is "/share" or empty counts
                            // as a share only if it carries a non-empty pid.
                            if (evtName != null && evtName.length() > 0) { // explicit event specified ...
                                DeepLinkTracker.track(evtName, aInboundUri);
                            }
                            else {
                                if (evtPath.equalsIgnoreCase("/share") || evtPath.length() == 0) { // detect share event without evtName (from pid param) ...
                                    if (pid != null && pid.length() > 0) {
                                        DeepLinkTracker.track("share", aInboundUri);
                                    }
                                }
                            }
                        }
                    }
                }
            }
            catch (Exception ex) {
                Utility.reportException(ex);
            }
        }
    }

    // run startup promo sequence for returning users ...
    private void runUsagePrompts() {
        // Promo steps run in order attach, load, show; a failure in any step is reported and
        // startup continues.
        try {
            StartupPromo promo = new StartupPromo();
            promo.attach(this);
            promo.load();
            promo.show();
        }
        catch (Exception ex) {
            Utility.reportException(ex);
        }
    }

    // helper method for tracking user invitations ...
    private void receiveFirebaseInvitation(ResultCallback aCallback) {
        try {
            // check for dynamic link referral ...
            FirebaseDynamicLinks.getInstance().getDynamicLink(getIntent())
                .addOnSuccessListener(this, new OnSuccessListener<PendingDynamicLinkData>() {
                    @Override
                    public void onSuccess(PendingDynamicLinkData data) {
                        if (data == null) {
                            Utility.logInfo("IntroLoadingActivity", "receiveFireBaseInvitations -> no data");
                            if (aCallback != null) aCallback.onResult("");
                            return;
                        }

                        final Uri deepLink = data.getLink();
                        if (deepLink != null) {
                            // The referrer travels in the q parameter, encrypted; after decryption
                            // the part before the first "|" is stored in preferences so the
                            // install-source step can read it.
                            String param = deepLink.getQueryParameter("q");
                            if (param != null && param.length() > 0) {
                                param = Utility.decryptAes("share", param);
                                if (param != null && param.length() > 0) {
                                    String[] parts = param.split("\\|");

                                    // store install_referrer ...
                                    String install_referrer = parts[0];
                                    AppPreferences.getInstance(IntroLoadingActivity.this)
                                        .putString("install_referrer", install_referrer);

                                    if (aCallback != null) {
                                        aCallback.onResult(install_referrer);
                                    }
                                }
                            }
                        }
                    }
                })
                .addOnFailureListener(this, new OnFailureListener() {
                    @Override
                    public void onFailure(Exception e) {
                        if (aCallback != null) aCallback.onResult("");
                        Utility.logInfo("IntroLoadingActivity", "receiveFireBaseInvitations -> onFailure");
                    }
                });
        }
        catch (Exception ex) {
            // If the lookup itself throws, the callback still receives "" so the chain in
            // trackInstallSource can continue.
            if (aCallback != null) aCallback.onResult("");
            Utility.reportException(ex);
        }
    }

    // helper method for tracking app instal sources ...
    private void fetchInstallReferrer(ResultCallback aCallback) {
        try {
            String install_referrer = AppPreferences.getInstance(IntroLoadingActivity.this).getString("install_referrer", "");
            if (install_referrer.length() > 0) {
                if (aCallback != null) aCallback.onResult(install_referrer);
                return;
            }

            InstallReferrerClient referrerClient;
            referrerClient = InstallReferrerClient.newBuilder(this).build();
            // The response code arrives asynchronously on the listener; each branch below ends the
            // connection and calls back exactly once.
            referrerClient.startConnection(new InstallReferrerStateListener() {
                @Override
                public void onInstallReferrerSetupFinished(final int i) {
                    // Every response code other than OK ends the connection and calls back "", so
                    // the dynamic link step still runs.
                    switch (i) {
                        case InstallReferrerClient.InstallReferrerResponse.OK:
                            try {
                                // On OK the referrer string is read while the connection is still
                                // open, saved, and only then is the connection ended; if the read
                                // throws, "" is returned instead.
                                final String install_referrer = referrerClient.getInstallReferrer().getInstallReferrer();

                                AppPreferences.getInstance(IntroLoadingActivity.this)
                                    .putString("install_referrer", install_referrer);
                                // On the OK path the connection is ended after the referrer is
                                // read.
                                referrerClient.endConnection();

                                Utility.logInfo("IntroLoadingActivity", "onInstallReferrerSetupFinished OK -> " + install_referrer);
                                if (aCallback != null) aCallback.onResult(install_referrer);
                            }
                            catch (Exception ex) {
                                Utility.reportException(ex);
                                if (aCallback != null) aCallback.onResult("");
                                referrerClient.endConnection();
                            }
                            break;
                        case InstallReferrerClient.InstallReferrerResponse.FEATURE_NOT_SUPPORTED:
                            Utility.logInfo("IntroLoadingActivity", "onInstallReferrerSetupFinished: FEATURE_NOT_SUPPORTED");
                            referrerClient.endConnection();
                            if (aCallback != null) aCallback.onResult("");
                            break;
                        case InstallReferrerClient.InstallReferrerResponse.SERVICE_UNAVAILABLE:
                            Utility.logInfo("IntroLoadingActivity", "onInstallReferrerSetupFinished: SERVICE_UNAVAILABLE");
                            referrerClient.endConnection();
                            if (aCallback != null) aCallback.onResult("");
                            break;
                        default:
                            Utility.logInfo("IntroLoadingActivity", "onInstallReferrerSetupFinished: " + i);
                            referrerClient.endConnection();
                            if (aCallback != null) aCallback.onResult("");
                            break;
                    }
                }

                @Override
                public void onInstallReferrerServiceDisconnected() {
                    Utility.logInfo("IntroLoadingActivity", "onInstallReferrerServiceDisconnected");
                    // A dropped service connection also calls back with "", so the caller is not
                    // left waiting.
                    if (aCallback != null) aCallback.onResult("");
                }
            });
        }
        catch (Exception ex) {
            if (aCallback != null) aCallback.onResult("");
            Utility.reportException(ex);
        }
    }

    // update progress of loading app resources from background thread ...
    private void setLoadingProgress(final int aProgress) {
        try {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        if (loadingText.length() == 0) {
                            loadingText = getResources().getString(R.string.loading_dot_dot_dot);
                        }

                        // Removes the "..." from the loading text and appends the percentage, e.g.
                        // a text of "Loading..." at 42 becomes "Loading 42%".
                        String progressPct = loadingText.replace("...", "") + " " + String.valueOf(aProgress) + "%";
                        SpannableString spannableString = new SpannableString(progressPct);

                        // The span starts at the last space, so only the trailing percentage
                        // (space included) is drawn at 80% size; for "Loading 42%" that covers
                        // indexes 7 to 11.
                        int subScriptSize = progressPct.lastIndexOf(" ");
                        spannableString.setSpan(
                            new RelativeSizeSpan(0.8f),
                            subScriptSize,
                            progressPct.length(),
                            Spanned.SPAN_INCLUSIVE_INCLUSIVE);

                        waitLabel.setText(spannableString);

                        // The shimmer starts with the first update at 0 and stops when progress
                        // reaches 100; intermediate values only change the text.
                        if (aProgress == 0) {
                            waitLabel.startShimmer(50, 1500, 0,
                                ContextCompat.getColor(IntroLoadingActivity.this, R.color.colorShimmer));
                        }
                        else if (aProgress == 100) {
                            waitLabel.stopShimmer();
                        }
                    }
                    catch (Exception ex) {
                        Utility.reportException(ex);
                    }
                }
            });
        }
        catch (Exception ex) {
            Utility.reportException(ex);
        }
    }

    // show a random templated puzzle as the first tutorial ...
    private void openTemplatedPuzzle() {
        try {
            JSONObject obj = Utility.readJsonAsset(
                this,
                "assets/templatedData/templatedPuzzles.json",
                "");

            PuzzleEntry puzzleEntry = obj != null ? PuzzleEntry.fromJson(obj) : null;
            if (puzzleEntry != null) {
                List<CatalogItem> catalogItems = puzzleEntry.getItems();
                if (catalogItems != null && catalogItems.size() > 0) {
                    SecureRandom rand = new SecureRandom();
                    // Picks a uniform index in [0, size), e.g. with 4 items one of 0 to 3; the
                    // size check above guarantees the bound is positive.
                    int rndIndex = rand.nextInt(catalogItems.size());
                    CatalogItem ci = catalogItems.get(rndIndex);
                    if (ci != null) {
                        // Both awards come from the array returned for the "7x5" key, its first
                        // and second entries respectively.
                        final int puzzleCoinAward = AppConfig.getBoardSize("7x5")[0];
                        final int puzzleStarAward = AppConfig.getBoardSize("7x5")[1];

                        String puzzleUUID       = ci.getUuid();
                        String puzzleImagePath  = ci.resolveLocalPath(this, true);

                        // setup templated puzzle cache ...
                        String historyPath      = Utility.getHistoryPath(this);
                        // Path segments are flattened by replacing "/" and "." with "_", e.g.
                        // "assets/metaData/7x5.json" becomes "assets_metaData_7x5_json".
                        String puzzleUUIDPath   = puzzleUUID.replace("/", "_").replace(".", "_");
                        String metaDataPath     = "assets/metaData/7x5.json";
                        String templatedPath    = metaDataPath.replace("/", "_").replace(".", "_");

                        String boardFilePath    = historyPath + "/" + templatedPath + "/noneRotating/" + puzzleUUIDPath +"/puzzleBoard.tmp";
                        String inventoryPath    = historyPath + "/" + templatedPath + "/noneRotating/" + puzzleUUIDPath +"/puzzleInventory.tmp";

                        // Each file is deleted and recreated before copying, so any earlier
                        // progress on this templated puzzle is replaced by the fresh starting
                        // board and inventory.
                        Utility.deleteRecursive(boardFilePath);
                        Utility.ensureFile(boardFilePath);
                        Utility.deleteRecursive(inventoryPath);
                        Utility.ensureFile(inventoryPath);

                        // copy assets to cache ...
                        Utility.copyAssetToFile(this, "assets/templatedData/board7x5.json", boardFilePath);
                        Utility.copyAssetToFile(this, "assets/templatedData/inventory7x5.json", inventoryPath);

                        // The play screen receives the item, its image path, the rewards and flags
                        // marking it as a non-rotating templated puzzle loaded from history,
                        // matching the noneRotating cache folder written above.
                        Intent intent = new Intent(IntroLoadingActivity.this, PuzzlePlayActivity.class);
                        intent.putExtra("puzzleItem", ci.toJsonString());
                        intent.putExtra("fromHistory", true);
                        intent.putExtra("templatedPuzzle", true);
                        intent.putExtra("rotationEnabled", false);
                        intent.putExtra("puzzleUUID", puzzleUUID);
                        intent.putExtra("metaDataPath", metaDataPath);
                        intent.putExtra("puzzleImagePath", puzzleImagePath);
                        intent.putExtra("puzzleCoinAward", puzzleCoinAward);
                        intent.putExtra("puzzleStarAward", puzzleStarAward);
                        IntroLoadingActivity.this.startActivity(intent);
                        return;
                    }
                }
            }

            //  cannot find a payload to show ...
            Intent intent = new Intent(IntroLoadingActivity.this, PuzzleListActivity.class);
            copyIntentExtras(getIntent(), intent);
            IntroLoadingActivity.this.startActivity(intent);
        }
        catch (Exception ex) {
            Utility.reportException(ex);
            Intent intent = new Intent(IntroLoadingActivity.this, PuzzleListActivity.class);
            copyIntentExtras(getIntent(), intent);
            IntroLoadingActivity.this.startActivity(intent);
        }
    }

    // navigate to next screen ...
    private void navigateToNextScreen() {
        try {
            if (PlayerProfile.isProfileLoaded() && !navigated) {
                navigated = true;

                if (startupTrace != null) {
                    Utility.logInfo("IntroLoadingActivity", "startPuzzleListActivity");
                    startupTrace.stop();
                }

                // The counter is read before being increased, so the first start sees 0 in the
                // tutorial check below and stores 1.
                int     appUsageCounter             = AppPreferences.getInstance(this).getInt("appUsageCounter", 0);
                // this start is counted once it is done ...
                AppPreferences.getInstance(this).putString("appUsageCounter", String.valueOf(appUsageCounter + 1));
                boolean isGameTutorialSeen          = AppPreferences.getInstance(this).getBoolean("isGameTutorialSeen", false);
                boolean isFirstTutorialEnabled      = AppPreferences.getInstance(this).getBoolean("enableFirstTemplatedTutorial", false);
                boolean isFirstTutorialSeen         = AppPreferences.getInstance(this).getBoolean("firstTemplatedTutorialSeen", false);

                // The templated tutorial is shown only if it is enabled, not yet seen, the counter
                // read above is at most 3 and the game tutorial has not been seen; otherwise the
                // puzzle list opens.
                if (isFirstTutorialEnabled && !isFirstTutorialSeen && appUsageCounter <= 3 && !isGameTutorialSeen) {
                    openTemplatedPuzzle();
                }
                else {
                    Intent intent = new Intent(this, PuzzleListActivity.class);
                    copyIntentExtras(getIntent(), intent);
                    IntroLoadingActivity.this.startActivity(intent);
                }

                overridePendingTransition(R.anim.activity_slide_to_left, R.anim.activity_leave_to_left);
                // Finishes this activity and any below it in the same task, so back from the next
                // screen does not return to the splash.
                ActivityCompat.finishAffinity(IntroLoadingActivity.this);
            }
        } catch (Exception ex) {
            // Any failure here is only logged; the navigated flag may already be set, in which
            // case the timeout cannot retry.
            Utility.logInfo("IntroLoadingActivity","startPuzzleListActivity ERR");
        }
    }

    @Override
    public void onConfigurationChanged(Configuration aNewConfig) {
        super.onConfigurationChanged(aNewConfig);

        // rebind views on layout change, keeping the current progress text ...
        CharSequence spannedText = waitLabel.getText();
        bindViews();
        waitLabel.setText(spannedText);
    }

    @Override
    protected void onCreate(Bundle aSavedInstanceState) {
        super.onCreate(aSavedInstanceState);
        setContentView(R.layout.activity_intro_loading);
        bindViews();

        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                startBackgroundLoading();
            }
        }, 500);
    }

    @Override
    protected void onDestroy() {
        try {
            releaseViews();
        } catch (Exception ignored) {
        }
        super.onDestroy();
    }
}
