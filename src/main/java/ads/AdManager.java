/*
 * Decides which ad formats (banner, native, interstitial, rewarded video) a single Activity may
 * show, and drives their loading, display and revenue logging through the Google Mobile Ads SDK.
 * initialize creates the one shared instance and runs applyConfigAndInit, which narrows the
 * enabled formats from stored preferences, player click-through stats, usage count, premium state,
 * consent and device type, then starts MobileAds. Only the asynchronous completion of MobileAds
 * sets adsInitialized, and every ready check and loader requires that flag. Every loader builds
 * its request through buildAdRequest, which picks test devices or consent-based extras. Rewarded
 * video runs as loadRewardedVideoAd, then onRewardedVideoLoaded, then showRewardedVideo; an earned
 * reward goes to the bound RewardedVideoCallback, or is kept as pending data for a
 * PendingRewardCallback when none is bound. reset clears the flags, loaded ads, listeners and
 * static instance so that restart can rebuild it.
 */
package ads;

import com.facebook.FacebookSdk;
import com.facebook.LoggingBehavior;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.facebook.ads.AdSettings;
import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdValue;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.BaseAdView;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.OnPaidEventListener;
import com.google.android.gms.ads.OnUserEarnedRewardListener;
import com.google.android.gms.ads.RequestConfiguration;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.google.android.gms.ads.rewarded.RewardItem;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback;
import com.unity3d.ads.metadata.MetaData;

import java.util.Arrays;
import java.util.Date;
import java.util.List;

import app.puzzles.PlayerProfile;

import styles.StyleAttrs;

import app.util.AppPreferences;
import app.util.Utility;

/**
 * A process-wide singleton: the constructor is private, and callers reach the shared object
 * through initialize, getInstance or hasInstance.
 */
public class AdManager {

    // Static reference
    private static AdManager instance;

    // The context
    private Activity activity;
    /**
     * Set to the same Activity as activity by the constructor; reset nulls both, so methods that
     * use context should not run on an instance after reset.
     */
    private Context context;

    // States
    private boolean adsInitialized = false;
    /**
     * The four enabled flags are decided in applyConfigAndInit and are afterwards only cleared, by
     * reset; every ready check and loader needs the matching flag together with adsInitialized.
     */
    private boolean rewardVideoEnabled = false;
    private boolean bannerEnabled = false;
    private boolean interstitialEnabled = false;
    private boolean nativeEnabled = false;
    /**
     * Set by onRewardedVideoLoaded and cleared on close, on failure to load or show, and by reset;
     * isRewardedReady needs it in addition to a non-null rewardedAd.
     */
    private boolean rewardedReady = false;
    /**
     * Copied from the isDebug argument only when consent info is ready; it makes buildAdRequest
     * register test devices and is handed to each BannerAdHolder.
     */
    private boolean testMode = false;
    /**
     * True from onAdShowedFullScreenContent until the interstitial is dismissed; a failure to show
     * does not set it.
     */
    private boolean interstitialShowing = false;

    // Ads
    private AdView bannerView = null;
    /**
     * Nulled whenever a rewarded ad is dismissed, fails to show, fails to load or is destroyed, so
     * each loaded ad object is shown at most once.
     */
    private RewardedAd rewardedAd = null;
    /**
     * Set only by a successful loadInterstitial and cleared as soon as the ad shows, fails to
     * show, is dismissed or is destroyed.
     */
    private InterstitialAd interstitialAd = null;
    /**
     * Stopped and replaced on every loadNativeAd call, so at most one native holder is live at a
     * time.
     */
    private NativeBannerAdManager nativeAdHolder = null;
    /**
     * Replaced by loadSideBanner and destroyed by releaseBanners and destroyAll; pause and resume
     * are forwarded to it.
     */
    private BannerAdHolder bannerAdHolder = null;

    // Listeners
    private AdStateListener videoAdListener = null;
    /**
     * Bound for one show by showRewardedVideo and dropped after the ad closes or fails to show;
     * while it is null, onUserRewarded stores the reward as pending data instead.
     */
    private RewardedVideoCallback rewardCallback = null;
    /**
     * Receives rewards that arrived with no rewardCallback bound; showRewardedVideo clears it, and
     * onUserRewarded clears it after a direct delivery.
     */
    private PendingRewardCallback pendingRewardCallback = null;

    // Pending Rewards
    private Object[] pendingRewardData = null;

    // Mess Stuff
    boolean loadingVideo = false;
    /**
     * Set by the earned-reward listener and passed as isReallyRewarded when the ad is dismissed,
     * so the close callback can tell a completed view from an early exit.
     */
    private boolean rewardEarned = false;
    private boolean paused = false;

    // Private constructor
    private AdManager(Activity activity) {
        this.activity = activity;
        this.context = activity;
    }

    /**
     * Builds the request used by every loader. In test mode it registers test devices globally
     * with MobileAds and with the Facebook audience SDK, then returns a plain request. Otherwise
     * it decides whether personalization must be limited and, if so, adds extras for the AdMob
     * adapter.
     */
    private AdRequest buildAdRequest() {
        AdRequest adRequest = null;

        if (testMode) {
            // Set Test Mode
            List<String> testDeviceIds = Arrays.asList("C993D492CB0EDFDAB6E56B2F054F1AA6",
                    "EBAC325E407C86E58B69EB1C4011A232", "D9712DCD60274C3289F31695635D618B",
                    "C993D492CB0EDFDAB6E56B2F054F1AA6");
            // The request configuration is global to MobileAds, so once set it applies to every
            // later request, not only the one built here.
            RequestConfiguration configuration =
                    new RequestConfiguration.Builder().setTestDeviceIds(testDeviceIds).build();
            MobileAds.setRequestConfiguration(configuration);
            FacebookSdk.setIsDebugEnabled(true);
            FacebookSdk.addLoggingBehavior(LoggingBehavior.APP_EVENTS);
            AdSettings.setDebugBuild(true);
            AdSettings.setTestMode(true);
            // Test devices are cleared before they are added, so building many requests does not
            // keep appending the same entries.
            AdSettings.clearTestDevices();
            AdSettings.addTestDevices(Arrays.asList("cca71588-40a0-454b-b732-8092256361e9", "2576e744-a9e7-43a6-b2ae-eceb7fc01b2f",
                    "9eaf00b6-ba84-4bc5-8359-b0e6d26766a0", "HASHED ID"));

            adRequest = new AdRequest.Builder().build();
        } else {

            Bundle extras = null;

            // Personalization is limited in two cases: consent is required, the device is in the
            // US region, and the user has neither opted out nor consented; or consent is not
            // required and was not given. Example: a US user who must consent, has not opted out
            // and has not consented gets limited requests, while the same user after opting out
            // gets plain ones.
            boolean limitPersonalization = false;
            if (ConsentManager.get(context).requiresConsent(context)) {
                if (Utility.isUsRegion(context) && !ConsentManager.get(context).isOptedOut(context)
                        && !ConsentManager.get(context).isConsentGiven()) {
                    limitPersonalization = true;
                }

            } else if (!ConsentManager.get(context).isConsentGiven()) {
                limitPersonalization = true;
            }

            if (!limitPersonalization) {
                adRequest = new AdRequest.Builder().build();
            } else {
                extras = new Bundle();

                if (context != null) {
                    // US-region devices get the integer rdp flag; every other region gets the
                    // string npa flag.
                    if (Utility.isUsRegion(context)) {
                        extras.putInt("rdp", 1);
                    } else {
                        extras.putString("npa", "1");
                    }
                } else {
                    // A null context also falls back to the npa flag.
                    extras.putString("npa", "1");
                }

                // The extras are attached for the AdMob adapter class, so they apply to requests
                // that network serves.
                adRequest = new AdRequest.Builder().addNetworkExtrasBundle(AdMobAdapter.class, extras).build();

            }

        }

        return adRequest;
    }

    /**
     * Creates the instance only on the first call with a non-null activity; later calls return the
     * existing instance and ignore their argument, so a new Activity needs reset or restart first.
     * The premium flag comes from the player profile, and debug mode is on for debug devices and
     * emulators.
     */
    public static AdManager initialize(Activity activity) {
        if (instance == null && activity != null) {
            instance = new AdManager(activity);
            instance.applyConfigAndInit(PlayerProfile.getInstance(activity).isAdFree(), Utility.isDebugDevice() || Utility.isEmulator());
        }
        return instance;
    }

    /**
     * Returns current unless the player has enough stats and the low threshold is positive; the
     * CTR is multiplied by 100 before it is compared with the stored thresholds (defaults 400 and
     * 600 on phones, 500 and 700 on tablets). Example on a tablet with CTR 6.0: 600 passes 500 but
     * not 700, so current 1000 and bigger 320 give (1000 + 320) / 2 = 660.
     */
    private int pickSizeByCtr(int current, int bigger) {
        int result = current;
        boolean isTablet = context != null && Utility.isTablet(context);
        int lowThreshold = AppPreferences.get(context).getInt("highSideAdsCTR", isTablet ? 500 : 400);
        int highThreshold = AppPreferences.get(context).getInt("higherSideAdsCTR", isTablet ? 700 : 600);
        if (PlayerProfile.hasEnoughStats() && lowThreshold > 0) {
            double playerCtr = PlayerProfile.getInstance().getCtr();
            // A threshold of zero or less switches its tier off; the high tier is checked first,
            // so a CTR above both thresholds always returns bigger.
            if (highThreshold > 0 && (playerCtr*100.0) > highThreshold) {
                result = bigger;
            } else if ((playerCtr*100.0) > lowThreshold) {
                // set to bigger on mobile, middle on tablets
                result = isTablet ? ((current + bigger) / 2) : bigger;
            }
        }
        return result;
    }

    /**
     * Pending data counts only as an array of exactly three entries; anything else is discarded
     * here, so this check clears malformed data as a side effect.
     */
    private boolean hasUnclaimedVideoRewards() {
        if (pendingRewardData != null && pendingRewardData.length == 3) {
            Utility.logDebug("AdManager", "hasUnClaimedVideoAdRewards YES");
            return true;
        } else {
            Utility.logDebug("AdManager", "hasUnClaimedVideoAdRewards NO");
            pendingRewardData = null;
            return false;
        }
    }

    /**
     * Later steps override earlier ones: stored flags first, then the banner and native rule, the
     * banner CTR cap, the usage and premium gate, and the ChromeOS rule. MobileAds is initialized
     * only when consent info is ready and at least one format is still enabled. Any exception
     * leaves adsInitialized false, and the exception is reported.
     */
    private void applyConfigAndInit(boolean isPremium, boolean isDebug) {

        // Instead of throwing a possible null pointer exception around
        try {

            // Get the current appUsage counter
            int appUsageCounter = AppPreferences.get(context).getInt("appUsageCounter", 0);

            // Apply settings one by one
            rewardVideoEnabled = AppPreferences.get(context).getBoolean("showRewardVideoAds", true);
            bannerEnabled = AppPreferences.get(context).getBoolean("showBannerAds", true);
            interstitialEnabled = AppPreferences.get(context).getBoolean("showInterstitialAds", false);
            nativeEnabled = AppPreferences.get(context).getBoolean("showNativeAds", true);

            // Only allow banners under specific conditions and no nativeAds if banners
            if (!AppPreferences.get(context).getBoolean("ignoreAdMobWebViewBug", false) && Utility.supportsNougat()) {
                bannerEnabled = false;
            } else {
                if (bannerEnabled) {
                    nativeEnabled = false;
                }
            }

            // A player whose CTR times 100 exceeds maxBannerAdsCTR (default 1500) loses the banner
            // and gets native ads instead, even if native was turned off above; a cap of zero or
            // less skips this step. Example: CTR 16.0 gives 1600, which is over 1500, so the
            // formats swap and an event records the CTR.
            if (PlayerProfile.hasEnoughStats() && bannerEnabled) {
                int maxBannerCtr = AppPreferences.get(context).getInt("maxBannerAdsCTR", 1500);
                if (maxBannerCtr > 0) {
                    double playerCtr = PlayerProfile.getInstance().getCtr();
                    if ((playerCtr*100.0) > maxBannerCtr) {
                        bannerEnabled = false;
                        nativeEnabled = true;
                        Bundle params = new Bundle();
                        params.putDouble("CTR", playerCtr);
                        Utility.logEvent(context, "MAX_BANNER_ADS_CTR", params);
                    }
                }
            }

            // Without ready consent info, the else branch disables every format and MobileAds is
            // never initialized.
            if (ConsentManager.get(context).isConsentInfoReady(context)) {
                // Disable it all if we should not be here.
                if (appUsageCounter < minUsageForAds() || isPremium) {
                    bannerEnabled = false;
                    nativeEnabled = false;
                    interstitialEnabled = false;
                    // premium users keep rewarded ads
                    if (!isPremium) {
                        rewardVideoEnabled = false;
                    }
                }

                // Special treatment for ChromeBooks
                if (Utility.isChromeOsDevice(activity) && (bannerEnabled || nativeEnabled || rewardVideoEnabled)) {

                    if (AppPreferences.get(context).getBoolean("disableSideAdsOnHighANRGroup", true)) {
                        bannerEnabled = false;
                        nativeEnabled = false;
                    }

                    if (AppPreferences.get(context).getBoolean("disableNoneSideAdsOnHighANRGroup", false)) {
                        interstitialEnabled = false;
                        rewardVideoEnabled = false;
                    }
                }

                testMode = isDebug;

                // MobileAds is started only if some format survived, so a fully disabled user
                // never pays the SDK start-up cost and adsInitialized stays false.
                if (rewardVideoEnabled || bannerEnabled || interstitialEnabled || nativeEnabled) {

                    // MobileAds Initialization
                    MobileAds.initialize(activity.getApplicationContext(), new OnInitializationCompleteListener() {
                        @Override
                        public void onInitializationComplete(InitializationStatus initializationStatus) {
                            if (initializationStatus != null) {

                                // Consent is passed to the partner SDKs when it is not required,
                                // or when it is required in the US region and the user has not
                                // opted out; in every other case setConsent is not called.
                                if (!ConsentManager.get(context).requiresConsent(activity)) {
                                    setConsent(context, ConsentManager.get(context).isConsentGiven());
                                } else if (Utility.isUsRegion(context) && !ConsentManager.get(context).isOptedOut(context)) {
                                    setConsent(context, ConsentManager.get(context).isConsentGiven());
                                }

                                // Seal the deal
                                adsInitialized = true;
                                // Reset and preload Rewarded
                                if (rewardVideoEnabled) {
                                    // destroyRewarded must run after adsInitialized is set because
                                    // it checks that flag before preloading the first rewarded ad.
                                    AdManager.this.destroyRewarded(activity);
                                }

                                // Reset Interstitial
                                if (interstitialEnabled) {
                                    // This only drops a stale interstitial; no new one is loaded
                                    // here, so loadInterstitial must be called separately.
                                    AdManager.this.destroyInterstitial(activity);
                                }
                            }
                        }
                    });

                }
            } else {
                adsInitialized = false;
                // Disable everything just in case
                bannerEnabled = false;
                nativeEnabled = false;
                rewardVideoEnabled = false;
                interstitialEnabled = false;
            }
        } catch (Exception ex) {
            // A failure anywhere in the setup leaves the format flags as they were but blocks
            // every ad through adsInitialized.
            adsInitialized = false;
            Utility.reportException(ex);
        }

    }

    /**
     * Attaches a listener that logs each paid banner impression with its value in micros,
     * currency, precision, ad unit and mediation adapter, and adds the value to the running
     * currentPaidEventValue preference.
     */
    private void trackBannerPaidEvent(Context context, AdView bannerAd, String adUnitId) {
        try {

            bannerAd.setOnPaidEventListener(new OnPaidEventListener() {
                @Override
                public void onPaidEvent(AdValue adValue) {
                    Bundle params = new Bundle();
                    params.putLong("valuemicros", adValue.getValueMicros());
                    params.putString("adType", "BannerAd");
                    params.putString("currency", adValue.getCurrencyCode());
                    params.putInt("precision", adValue.getPrecisionType());
                    params.putString("adunitid", adUnitId);
                    params.putString("network", bannerAd.getResponseInfo().getMediationAdapterClassName());
                    Utility.logEvent(context, "paid_ad_impression", params);
                    Utility.logInfo("AdManager", "paid_ad_impression: " + params.toString());

                    // The running total is read as a long and written back as the decimal text of
                    // the sum; example: a stored 1500 plus an event of 2500 micros stores "4000".
                    long currentValue = AppPreferences.get(context).getLong("currentPaidEventValue",0);
                    currentValue += adValue.getValueMicros();
                    AppPreferences.get(context).putString("currentPaidEventValue", String.valueOf(currentValue));
                }
            });

        } catch (Exception ex) {
            Utility.reportException(ex);
        }
    }

    /**
     * Same logging and running total as the banner version, with the adType tagged as
     * InterstitialAd.
     */
    private void trackInterstitialPaidEvent(Context context, InterstitialAd ad, String adUnitId) {
        try {

            ad.setOnPaidEventListener(new OnPaidEventListener() {
                @Override
                public void onPaidEvent(AdValue adValue) {
                    Bundle params = new Bundle();
                    params.putLong("valuemicros", adValue.getValueMicros());
                    params.putString("adType", "InterstitialAd");
                    params.putString("currency", adValue.getCurrencyCode());
                    params.putInt("precision", adValue.getPrecisionType());
                    params.putString("adunitid", adUnitId);
                    params.putString("network", ad.getResponseInfo().getMediationAdapterClassName());
                    Utility.logEvent(context, "paid_ad_impression", params);
                    Utility.logInfo("AdManager", "paid_ad_impression: " + params.toString());

                    long currentValue = AppPreferences.get(context).getLong("currentPaidEventValue",0);
                    currentValue += adValue.getValueMicros();
                    AppPreferences.get(context).putString("currentPaidEventValue", String.valueOf(currentValue));
                }
            });

        } catch (Exception ex) {
            Utility.reportException(ex);
        }
    }

    /**
     * Same logging and running total as the banner version, with the adType tagged as RewardedAd.
     */
    private void trackRewardedPaidEvent(Context context, RewardedAd rewardedAd, String adUnitId) {
        try {

            rewardedAd.setOnPaidEventListener(new OnPaidEventListener() {
                @Override
                public void onPaidEvent(AdValue adValue) {
                    Bundle params = new Bundle();
                    params.putLong("valuemicros", adValue.getValueMicros());
                    params.putString("adType", "RewardedAd");
                    params.putString("currency", adValue.getCurrencyCode());
                    params.putInt("precision", adValue.getPrecisionType());
                    params.putString("adunitid", adUnitId);
                    params.putString("network", rewardedAd.getResponseInfo().getMediationAdapterClassName());
                    Utility.logEvent(context, "paid_ad_impression", params);
                    Utility.logInfo("AdManager", "paid_ad_impression: " + params.toString());

                    long currentValue = AppPreferences.get(context).getLong("currentPaidEventValue",0);
                    currentValue += adValue.getValueMicros();
                    AppPreferences.get(context).putString("currentPaidEventValue", String.valueOf(currentValue));
                }
            });

        } catch (Exception ex) {
            Utility.reportException(ex);
        }
    }

    /**
     * Does nothing unless isBannerReady; otherwise it keeps the view in bannerView so that pause,
     * resume and destroy reach it, wires the listener and starts the load.
     */
    private void loadBanner(AdView ad) {
        if (isBannerReady()) {
            try {

                bannerView = ad;

                // Block Child Usage
                bannerView.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);

                bannerView.setAdListener(new AdListener() {
                    @Override
                    public void onAdFailedToLoad(LoadAdError error) {
                        Utility.logInfo("AdManager", "onBannerFailedToLoad " + String.valueOf(error != null ? error.getCode():-1));
                    }

                    @Override
                    public void onAdLoaded() {
                        Utility.logInfo("AdManager", "onBannerLoaded");
                        // Every onAdLoaded sets the paid listener again, replacing the earlier one
                        // on the same view, so refreshed loads keep a single listener.
                        trackBannerPaidEvent(ad.getContext(), ad, ad.getAdUnitId());
                        PlayerProfile.getInstance(context).onBannerLoaded();
                    }

                    @Override
                    public void onAdOpened() {
                        Utility.logInfo("AdManager", "onAdOpened");

                        Bundle params = new Bundle();
                        params.putString("type", "Banner");
                        Utility.logEvent(context, "AdUnitClicked", params);
                        Utility.logEvent(context, "BannerAdOpened", params);
                        // A click stamps lastAdInteractionTime with elapsedRealtime, and
                        // shouldShowInterstitialNow uses that stamp to hold interstitials back for
                        // three hours.
                        AppPreferences.get(context).putString("lastAdInteractionTime", String.valueOf(SystemClock.elapsedRealtime()));
                        PlayerProfile.getInstance(context).onBannerClicked();
                    }

                    @Override
                    public void onAdClosed() {
                        Utility.logInfo("AdManager", "onAdClosed");
                    }

                    @Override
                    public void onAdImpression() {
                        Utility.logInfo("AdManager", "onAdImpression");
                    }
                });

                bannerView.loadAd(buildAdRequest());
            } catch (Exception ex) {
                Utility.reportException(ex);
            }
        }
    }

    /**
     * Skipped on debug devices and when context is null; the event name is the type, with the
     * action and its value as parameters.
     */
    private void logGameEvent(String type, String gameEvent, String value) {

        if (Utility.isDebugDevice()) {
            return;
        }

        if (context != null) {
            Bundle params = new Bundle();
            params.putString("action", gameEvent);
            params.putString("actionValue", value);
            Utility.logEvent(context, type, params);
        }
    }

    /**
     * Passes one consent flag to two partner SDKs: advertiser ID collection in the Facebook SDK,
     * and a Unity Ads MetaData entry keyed privacy.consent in the US region and gdpr.consent
     * elsewhere. Each SDK sits in its own try block, so a failure in one does not stop the other.
     */
    private void setConsent(final Context context, final boolean hasConsent) {
        try {
            FacebookSdk.setAdvertiserIDCollectionEnabled(hasConsent);
        } catch (Exception ex) {
            Utility.reportException(ex);
        }

        try {

            try {
                MetaData consentMeta = new MetaData(context);

                if (Utility.isUsRegion(context)) {
                    consentMeta.set("privacy.consent", hasConsent);
                } else {
                    consentMeta.set("gdpr.consent", hasConsent);
                }

                // The values set on the MetaData object take effect only once it is committed.
                consentMeta.commit();
            } catch (Exception ex) {
                Utility.reportException(ex);
            }

        } catch (Exception ex) {
            Utility.reportException(ex);
        }
    }

    /**
     * Detaches the callback before dropping the reference, so a stale ad can no longer call back
     * into this manager; it does nothing unless ads are initialized and interstitials are enabled.
     */
    private void destroyInterstitial(Activity activity) {
        try {

            if (activity != null && adsInitialized && interstitialEnabled) {

                if (interstitialAd != null) {
                    interstitialAd.setFullScreenContentCallback(null);
                    interstitialAd = null;
                }

            }
        } catch (Exception ex) {
            Utility.reportException(ex);
        }
    }

    /**
     * Drops the current rewarded ad and all three listeners, then preloads a fresh rewarded ad
     * with no listener, even when no ad was held, provided the activity is non-null, ads are
     * initialized and rewarded video is enabled.
     */
    private void destroyRewarded(Activity activity) {
        try {

            if (activity != null && adsInitialized && rewardVideoEnabled) {
                if (rewardedAd != null) {
                    rewardedAd.setFullScreenContentCallback(null);
                    rewardedAd = null;
                    videoAdListener = null;
                    rewardCallback = null;
                    pendingRewardCallback = null;
                }

                // Preload a Video Reward Ad
                loadRewardedVideoAd(activity, null);
            }
        } catch (Exception ex) {
            Utility.reportException(ex);
        }
    }

    //--- Status Check Logic - BEGIN
    public boolean isBannerReady() {
        // Banner readiness does not depend on a loaded ad; it only decides whether a load may
        // start, and low memory blocks it.
        return adsInitialized && bannerEnabled && !Utility.isLowMemory();
    }

    public boolean isInterstitialReady() {
        // Unlike the banner check, this needs an interstitial that has finished loading and not
        // yet been shown.
        return adsInitialized && interstitialEnabled && interstitialAd != null && !Utility.isLowMemory();
    }

    /**
     * Returns true only when ads are initialized, the player has enough stats and is not ad-free,
     * and the consent manager reports that an update is needed and a form is available. On top of
     * that, the app must have been used more than five times, the dialog must still be allowed and
     * fewer than three hints shown. It never updates the hint count itself.
     */
    public boolean shouldShowReconsentDialog(Context context) {
        try {
            if (adsInitialized && PlayerProfile.hasEnoughStats() && !PlayerProfile.getInstance().isAdFree() && ConsentManager.isSupported() &&
            ConsentManager.getInstance().needsConsentUpdate(context) && ConsentManager.getInstance().hasConsentForm(context)
            && ConsentManager.getInstance().isFormAvailable(context)) {
                int usageCounter = AppPreferences.get(context).getInt("appUsageCounter", 0);
                boolean reconsentingDialogAllowed = AppPreferences.get(context).getBoolean("allowReconsentingDialog", true);
                int reconsentingDialogHintCount = AppPreferences.get(context).getInt("reconsentingDialogHintCount", 0);
                long lastReconsentingDialogTime = AppPreferences.get(context).getLong("lastReconsentingDialogTime", 0);
                if (usageCounter > 5 && reconsentingDialogAllowed && reconsentingDialogHintCount < 3) {
                    // The first qualifying call only stores the current time and returns false;
                    // later calls return true once more than three days have passed, or at once on
                    // a debug device. Example: stored at day 0, a call at day 2 gives false and
                    // one at day 3 plus one millisecond gives true.
                    if (lastReconsentingDialogTime > 0) {

                        long souvenirDelay = 1000L * 60 * 60 * 24 * 3; // 3 days
                        Date now = new Date();
                        if ((now.getTime() - lastReconsentingDialogTime) > souvenirDelay) {
                            Utility.logDebug("AdManager", "ItIsTimeForAnotherConsentAttempt");
                            return true;
                        } else if (Utility.isDebugDevice()) {
                            Utility.logInfo("AdManager", "ItIsTimeForAnotherConsentAttempt isItMe");
                            return true;
                        }
                    } else {
                        AppPreferences.get(context).putString("lastReconsentingDialogTime", String.valueOf(new Date().getTime()));
                    }
                } else if (usageCounter > 5 && reconsentingDialogAllowed && reconsentingDialogHintCount >= 3) {
                    AppPreferences.get(context).putString("forceVideosOnAllDailyPuzzles", "true");
                    AppPreferences.get(context).putString("forceVideosOnOlderDailyPuzzles", "true");
                    AppPreferences.get(context).putString("allowReconsentingDialog", "false");
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return false;
    }

    public boolean isNativeReady() {
        // Like the banner check, this gates whether a native load may start, not whether an ad is
        // loaded.
        return adsInitialized && nativeEnabled && !Utility.isLowMemory();
    }

    public boolean isRewardedReady() {
        // Needs both a held ad and the rewardedReady flag, which onRewardedVideoLoaded sets after
        // the ad is stored.
        return adsInitialized && rewardVideoEnabled && rewardedAd != null && !Utility.isLowMemory() && rewardedReady;
    }

    /**
     * Allows an interstitial only after more than four app uses and more than three hours since
     * the last ad interaction, measured on elapsedRealtime. It does not check for a loaded ad;
     * showInterstitial does that.
     */
    public boolean shouldShowInterstitialNow() {
        boolean shouldShowAd = false;
        try {
            if (adsInitialized && interstitialEnabled && !Utility.isLowMemory()) {
                int usageCounter = AppPreferences.get(context).getInt("appUsageCounter", 0);
                if (usageCounter > 4) {
                    long lastInteractionTime = AppPreferences.get(context).getLong("lastAdInteractionTime", 0);
                    // Example: a last click at 1,000,000 ms and now 11,900,000 ms give 10,900,000
                    // ms, just over the 10,800,000 ms limit, so the result is true. With no stored
                    // time, the difference is the time since boot.
                    long adFreeDur = SystemClock.elapsedRealtime() - lastInteractionTime;
                    // A negative difference, which occurs after a reboot because elapsedRealtime
                    // restarts from zero, restamps the time and returns false.
                    if (adFreeDur >= 0) {
                        long adFreeTime = 1000L * 60 * 60 * 3;
                        if (adFreeDur > adFreeTime) {
                            shouldShowAd = true;
                        }
                    } else {
                        // Just in case.
                        AppPreferences.get(context).putString("lastAdInteractionTime", String.valueOf(SystemClock.elapsedRealtime()));
                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return shouldShowAd;
    }
    //--- Status Check Logic - END

    //--- Loader Logic - BEGIN
    public void loadInterstitial(final Context context) {
        try {
            // Starts a load only when no interstitial is held; the unit id comes from preferences,
            // with a built-in fallback.
            if (adsInitialized && interstitialEnabled && !Utility.isLowMemory() && !isInterstitialReady()) {
                String unitAd = AppPreferences.get(context).getString("adMobInterstitialAdUnitId", "ca-app-pub-0000000000000000/0000000001");
                InterstitialAd.load(context, unitAd, buildAdRequest(), new InterstitialAdLoadCallback() {
                    @Override
                    public void onAdLoaded(InterstitialAd ad) {
                        super.onAdLoaded(ad);
                        Utility.logInfo("AdManager", "onInterstitialLoaded");
                        // The paid listener is attached before the ad is stored, so it is in place
                        // before the ad can be shown.
                        trackInterstitialPaidEvent(context, ad, ad.getAdUnitId());
                        interstitialAd = ad;
                    }

                    @Override
                    public void onAdFailedToLoad(LoadAdError error) {
                        super.onAdFailedToLoad(error);
                        if (error != null && error.getMessage() != null) {
                            Utility.logInfo("AdManager", "onInterstitialFailedToLoad " + error.getMessage());
                        } else {
                            Utility.logInfo("AdManager", "onInterstitialFailedToLoad NA");
                        }
                        // Clearing the field on failure keeps isInterstitialReady false until a
                        // later load succeeds.
                        interstitialAd = null;
                    }
                });
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Computes the ad width as the second value from getDisplaySizeRaw minus the theme padding on
     * both sides, narrows it with pickSizeByCtr and raises it to at least the theme's minimum
     * width. It then replaces any running native holder with a new one at that width. Nothing
     * happens unless isNativeReady.
     */
    public void loadNativeAd(final Activity activity, final ViewGroup parentView, boolean rightSplit, String unitId) {
        try {
            if (isNativeReady()) {
                int[] displayMetrics = Utility.getDisplaySizeRaw(activity, true);

                // styleable indexes: 24 = padding, 17 = min ad width, 20 = min ad height
                TypedArray themeAttrs = activity.getTheme().obtainStyledAttributes(StyleAttrs.puzzle_play);
                int safePadding = (int) themeAttrs
                        .getDimension(24, 0);
                int adPaddingHorizontal = safePadding;
                int availableAdWidth = displayMetrics[1] - adPaddingHorizontal * 2;
                int minValidAdWidth = (int) themeAttrs
                        .getDimension(17, 320);

                // Example on a phone above the low threshold: available 1000 and minimum 320 give
                // 320, which then caps the width; below the thresholds 1000 comes back unchanged
                // and the width stays 1000.
                int veryGoodWidth = pickSizeByCtr(availableAdWidth, minValidAdWidth);

                int adHeight = (int) themeAttrs
                        .getDimension(20, 50);
                // The TypedArray must be recycled once its values are read and not used
                // afterwards.
                themeAttrs.recycle();

                // It is possible that the banner won't have a big enough side for the 320
                // so we need to fix the padding once more

                if (availableAdWidth > veryGoodWidth) {
                    availableAdWidth = veryGoodWidth;
                }

                // Finally we make sure the width is at least the minimum ad width
                if (availableAdWidth < minValidAdWidth) {
                    availableAdWidth = minValidAdWidth;
                }

                // Fix parentView if it is a RelativeLayout
                if (parentView instanceof RelativeLayout) {
                    ((RelativeLayout.LayoutParams) parentView.getLayoutParams()).height = availableAdWidth;
                    parentView.requestLayout();
                }

                // The old holder is stopped first so that only one native ad cycle runs at a time.
                if (nativeAdHolder != null) {
                    nativeAdHolder.stop();
                    nativeAdHolder = null;
                }

                String native_unit_id = unitId;
                // ChromeOS devices use a separate unit id from preferences instead of the caller's
                // unitId.
                boolean ill_use_own_native = Utility.isChromeOsDevice(activity);
                if (ill_use_own_native) {
                    native_unit_id = AppPreferences.get(activity).getString("adMobSimpleNativeAdUnitId", "ca-app-pub-0000000000000000/0000000002");
                }

                nativeAdHolder = new NativeBannerAdManager(activity, rightSplit, buildAdRequest());
                nativeAdHolder.start(parentView, native_unit_id, availableAdWidth, new AdListener() {
                    @Override
                    public void onAdFailedToLoad(LoadAdError error) {
                        Utility.logInfo("AdManager", "onNativeFailedToLoad " + String.valueOf(error != null ? error.getCode():-1));
                    }

                    @Override
                    public void onAdLoaded() {
                        Utility.logInfo("AdManager", "onNativeLoaded");
                        PlayerProfile.getInstance(context).onNativeLoaded();
                    }

                    @Override
                    public void onAdOpened() {
                        Bundle params = new Bundle();
                        params.putString("type", "Native");
                        Utility.logEvent(context, "AdUnitOpened", params);
                        Utility.logEvent(context, "NativeAdOpened", params);
                        PlayerProfile.getInstance(context).onNativeClicked();
                        AppPreferences.get(context).putString("lastAdInteractionTime", String.valueOf(SystemClock.elapsedRealtime()));
                    }

                    @Override
                    public void onAdClosed() {
                        Utility.logInfo("AdManager", "onAdClosed");
                    }

                    @Override
                    public void onAdImpression() {
                        Utility.logInfo("AdManager", "onAdImpression");
                    }
                });
            }
        } catch (Exception e) {
            Utility.reportException(e);
        }
    }

    /**
     * Guarded by loadingVideo, so only one load runs at a time; a call made while busy is dropped,
     * and its listener is never notified. The listener is stored before anything else, so it
     * receives the result.
     */
    public void loadRewardedVideoAd(final Activity activity, AdStateListener listener) {
        // Ensure we are not already busy loading a video ad
        if (!loadingVideo) {
            // What to do next!
            videoAdListener = listener;

            // Tell the ad manager we are loading the video
            loadingVideo = true;

            // When an ad is already ready, the listener hears onAdLoaded at once and nothing new
            // is loaded.
            if (!isRewardedReady()) {

                // Load a new rewarded video ad if we can!
                if (adsInitialized && rewardVideoEnabled && activity != null) {

                    String rewardedUnitId = AppPreferences.get(activity).getString("adMobVideoAdUnitId", "ca-app-pub-0000000000000000/0000000003");
                    Utility.logDebug("AdManager", "loadRewardedVideoAd");

                    boolean ill_use_own_rewarded = Utility.isChromeOsDevice(activity);
                    if (ill_use_own_rewarded) {
                        rewardedUnitId = AppPreferences.get(activity).getString("adMobSimpleVideoAdUnitId", "ca-app-pub-0000000000000000/0000000004");
                    }

                    // loadingVideo stays true until onRewardedVideoLoaded or
                    // onRewardedVideoFailedToLoad clears it when the load finishes.
                    RewardedAd.load(activity, rewardedUnitId, buildAdRequest(), new RewardedAdLoadCallback() {
                        @Override
                        public void onAdLoaded(RewardedAd ad) {
                            // The paid listener and the field are set before
                            // onRewardedVideoLoaded, so isRewardedReady is true by the time the
                            // listener hears onAdLoaded.
                            trackRewardedPaidEvent(activity, ad, ad.getAdUnitId());
                            rewardedAd = ad;
                            AdManager.this.onRewardedVideoLoaded();
                        }

                        @Override
                        public void onAdFailedToLoad(LoadAdError error) {
                            rewardedAd = null;
                            AdManager.this.onRewardedVideoFailedToLoad(error != null ? error.getCode():-1, error != null ? error.getMessage():"NA");
                        }
                    });
                } else {
                    // Not loading anything!
                    loadingVideo = false;
                    // With ads off, not initialized or no activity, the listener is told the load
                    // failed right away.
                    if (videoAdListener != null) {
                        videoAdListener.onAdFailed();
                    }
                }
            } else {
                loadingVideo = false;
                if (videoAdListener != null) {
                    videoAdListener.onAdLoaded();
                }
            }
        } else {
            Utility.logInfo("AdManager", "Already busy loading the video ad!");
        }
    }
    //--- Loader Logic - END

    //--- Release Banners or kill innocents - BEGIN
    public void releaseBanners() {
        // Destroys the inline banner view and the side banner holder but leaves the native holder
        // running; destroyAll releases all three.
        try {
            destroyBanner();
            if (bannerAdHolder != null) {
                bannerAdHolder.destroy();
                bannerAdHolder = null;
            }
        } catch (Exception ex) {
            Utility.reportException(ex);
        }
    }

    private void destroyBanner() {
        try {
            if (bannerView != null) {
                bannerView.destroy();
                bannerView = null;
            }
        } catch (Exception ex) {
            Utility.reportException(ex);
        }
    }
    //--- Release Banners or kill innocents - END

    //--- onEvent Handlers - BEGIN
    public void onPause() {
        // Passes the Activity pause to every live ad view and holder; onResume undoes it, and the
        // two should be called in pairs.
        try {
            paused = true;

            if (bannerView != null) {
                bannerView.pause();
            }

            if (bannerAdHolder != null) {
                bannerAdHolder.pause();
            }

            if (nativeAdHolder != null) {
                nativeAdHolder.pause();
            }
        } catch (Exception ex) {
            Utility.reportException(ex);
        }
    }

    public void onResume() {
        try {
            paused = false;

            if (bannerView != null) {
                bannerView.resume();
            }

            if (bannerAdHolder != null) {
                bannerAdHolder.resume();
            }

            if (nativeAdHolder != null) {
                nativeAdHolder.resume();
            }
        } catch (Exception ex) {
            Utility.reportException(ex);
        }
    }

    /**
     * Called from the earned-reward listener. Records the reward as a click and stamps
     * lastAdInteractionTime. The reward then goes to rewardCallback if one is bound; otherwise it
     * is stored as pending data and, if a pending callback is registered, delivered at once
     * through setPendingRewardListener.
     */
    public void onUserRewarded(final RewardItem rewardItem, String rewardName, Intent data, int rewardCoins) {

        Utility.logDebug("AdManager", "onRewarded! currency: " + rewardItem.getType() + "  amount: " +
                rewardItem.getAmount() + " coins: " + rewardCoins);

        Bundle params = new Bundle();
        params.putString("type", "RewardedVideo");
        Utility.logEvent(context, "AdUnitClicked", params);
        Utility.logEvent(context, "RewardedAdOpened", params);
        AppPreferences.get(context).putString("lastAdInteractionTime", String.valueOf(SystemClock.elapsedRealtime()));
        PlayerProfile.getInstance(context).onRewardedClicked();

        if (rewardCallback != null) {
            Utility.logInfo("AdManager", "onWatched callback");
            rewardCallback.onRewarded(rewardName, data, rewardCoins);
            pendingRewardData = null;
            pendingRewardCallback = null;
        } else {
            logGameEvent("game_error", "NoVideoCallBack", "pending_reward " + rewardName);
            Utility.logError("AdManager", "onRewarded -> NoVideoAdCallBack", new Exception("onRewarded -> pending_reward " + rewardName));

            // The order is rewardName, Intent, coins, which matches the casts in
            // setPendingRewardListener.
            pendingRewardData = new Object[]{rewardName, data, rewardCoins};
            if (pendingRewardCallback != null) {
                Utility.logInfo("AdManager", "PendingRewardCallback found");
                setPendingRewardListener(pendingRewardCallback);
            } else {
                Utility.logInfo("AdManager", "PendingRewardCallback NOT found");
            }
        }

    }

    /**
     * Clears the ready and loading flags, passes the close on with the earned flag, then drops
     * rewardCallback; it does not start a new load.
     */
    public void onRewardedVideoClosed(String rewardName, Intent data, int rewardCoins, boolean isReallyRewarded) {
        Utility.logDebug("AdManager", "onRewardedVideoAdClosed");
        rewardedReady = false;
        loadingVideo = false;

        if (rewardCallback != null) {
            rewardCallback.onClosed(rewardName, data, rewardCoins, isReallyRewarded);
        }
        rewardCallback = null;
    }

    /**
     * Clears both flags so that a later loadRewardedVideoAd is not blocked, then tells the waiting
     * listener the load failed.
     */
    public void onRewardedVideoFailedToLoad(int errorCode, String errorDesc) {
        Utility.logDebug("AdManager", "onRewardedVideoAdFailedToLoad " + String.valueOf(errorCode) + " " + errorDesc);
        rewardedReady = false;
        loadingVideo = false;
        if (videoAdListener != null) {
            videoAdListener.onAdFailed();
        }
    }

    /**
     * Reports the failure to the bound callback as an exception and then unbinds it; the reward
     * data is passed through unchanged.
     */
    public void onRewardedVideoFailedToShow(int errorCode, String errorDesc, String rewardName, Intent data, int rewardCoins) {
        Utility.logDebug("AdManager", "onRewardedVideoAdFailedToShow " + String.valueOf(errorCode) + " " + errorDesc);
        rewardedReady = false;
        loadingVideo = false;
        if (rewardCallback != null) {
            rewardCallback.onFailedToShow(rewardName, data, rewardCoins, new Exception("VideoAdFailedToShow"));
        }
        rewardCallback = null;
    }

    /**
     * Marks the held ad ready, releases the loading guard and tells the waiting listener and the
     * player profile.
     */
    public void onRewardedVideoLoaded() {
        Utility.logDebug("AdManager", "onRewardedVideoAdLoaded");
        rewardedReady = true;
        loadingVideo = false;
        if (videoAdListener != null) {
            videoAdListener.onAdLoaded();
        }
        PlayerProfile.getInstance(context).onRewardedLoaded();
    }

    /**
     * Only notifies the load listener; reward delivery is handled separately through
     * onUserRewarded.
     */
    public void onRewardedVideoOpened() {
        Utility.logDebug("AdManager", "onRewardedVideoAdOpened");
        if (videoAdListener != null) {
            videoAdListener.onAdOpened();
        }
    }
    //--- onEvent Handlers - END

    //--- Utilities - BEGIN
    public void restart(Activity activity) {

        // Reset
        reset(false);

        // Reinit
        initialize(activity);
    }

    /**
     * Registers the listener and, if a three-part pending reward exists, delivers it once and
     * clears the stored data; the listener stays registered for later rewards. Passing null only
     * clears the listener and keeps the data for a later one.
     */
    public void setPendingRewardListener(final PendingRewardCallback listener) {
        Utility.logDebug("AdManager", "setPendingVideoAdRewardListener");
        pendingRewardCallback = listener;
        if (hasUnclaimedVideoRewards()) {
            Object[] data = collectUnclaimedVideoRewards();
            if (data != null && data.length == 3) {
                String rewardName = (String) data[0];
                Intent intent = (Intent) data[1];
                // Unboxes the Integer stored by onUserRewarded; a null rewardName leaves the data
                // in place.
                int rewardCoins = (int) data[2];
                if (rewardName != null && pendingRewardCallback != null) {
                    logGameEvent("pending_reward", rewardName, "rewardCoins " + rewardCoins);
                    pendingRewardCallback.onPendingReward(rewardName, intent, rewardCoins);
                    pendingRewardData = null;
                }
            }
        }
    }
    //--- Utilities - END

    //--- Interface Handlers - BEGIN
    public void showBanner(Activity activity, ViewGroup parentView, boolean rightSplit, String unitId) {
        // Clears the container and destroys the previous banner before building a new AdView, so
        // only one banner view is tracked. The adaptive path sizes the banner as in loadNativeAd
        // and sets a custom AdSize; otherwise the fixed BANNER size is used.
        parentView.removeAllViews();
        destroyBanner();
        AdView adView = new AdView(activity);

        boolean allowAdaptive = AppPreferences.get(activity).getBoolean("allowAdaptiveBanners", false);
        boolean ill_use_own_banner = Utility.isChromeOsDevice(activity);

        if (ill_use_own_banner) {
            // ChromeOS devices use their own banner unit id from preferences and always take the
            // fixed size.
            unitId = AppPreferences.get(activity).getString("adMobSimpleBannerAdUnitId", "ca-app-pub-0000000000000000/0000000005");
            allowAdaptive = false;
        }

        if (allowAdaptive) {
            int[] displayMetrics = Utility.getDisplaySizeRaw(activity, true);

            // styleable indexes: 24 = padding, 17 = min ad width, 20 = min ad height
            TypedArray themeAttrs = activity.getTheme().obtainStyledAttributes(StyleAttrs.puzzle_play);
            int safePadding = (int) themeAttrs
                    .getDimension(24, 0);
            int adPaddingHorizontal = safePadding;
            int availableAdWidth = displayMetrics[1] - adPaddingHorizontal * 2;
            int minValidAdWidth = (int) themeAttrs
                    .getDimension(17, 320);

            int veryGoodWidth = pickSizeByCtr(availableAdWidth, minValidAdWidth);

            int adHeight = (int) themeAttrs
                    .getDimension(20, 50);
            themeAttrs.recycle();

            // It is possible that the banner won't have a big enough side for the 320
            // so we need to fix the padding once more
            if (availableAdWidth > veryGoodWidth) {
                availableAdWidth = veryGoodWidth;
            }

            // Finally we make sure the width is at least the minimum ad width
            if (availableAdWidth < minValidAdWidth) {
                availableAdWidth = minValidAdWidth;
            }

            // AdSize takes dp, so the pixel width and the theme height are converted first.
            AdSize dynamicSize = new AdSize(Utility.pxToDp(activity, availableAdWidth),
                    Utility.pxToDp(activity, adHeight));

            // Fix parentView if it is a RelativeLayout
            if (parentView instanceof RelativeLayout) {
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) parentView.getLayoutParams();
                params.width = availableAdWidth;
                params.height = adHeight;
                // Shifts the container sideways by half the difference between width and height,
                // to the left when rightSplit is true. Example: width 728 and height 90 shift it
                // by 319 pixels.
                parentView.setTranslationX(((rightSplit ? -1:1) * (availableAdWidth - adHeight))/2);
                parentView.requestLayout();
            }

            adView.setAdSize(dynamicSize);
        } else {
            adView.setAdSize(AdSize.BANNER);
        }

        // The unit id is set before loadBanner, which may still skip the load when banners are not
        // ready; the view is added to the container either way.
        adView.setAdUnitId(unitId);
        loadBanner(adView);
        parentView.addView(adView);
    }

    /**
     * Replaces any existing side holder and gives it testMode and a listener that records loads
     * and clicks; no ready check is made here.
     */
    public void loadSideBanner(Activity activity, ViewGroup parentView) {
        try {
            if (bannerAdHolder != null) {
                bannerAdHolder.destroy();
                bannerAdHolder = null;
            }

            bannerAdHolder = new BannerAdHolder(activity, testMode);
            bannerAdHolder.load(parentView, new AdListener() {
                @Override
                public void onAdFailedToLoad(LoadAdError error) {
                    Utility.logInfo("AdManager", "onBannerFailedToLoad " + String.valueOf(error != null ? error.getCode():-1));
                }

                @Override
                public void onAdLoaded() {
                    Utility.logInfo("AdManager", "onBannerLoaded");
                    PlayerProfile.getInstance(context).onBannerLoaded();
                }

                @Override
                public void onAdOpened() {
                    Bundle params = new Bundle();
                    params.putString("type", "Banner");
                    Utility.logEvent(context, "AdUnitClicked", params);
                    Utility.logEvent(context, "BannerAdOpened", params);
                    AppPreferences.get(context).putString("lastAdInteractionTime", String.valueOf(SystemClock.elapsedRealtime()));
                    PlayerProfile.getInstance(context).onBannerClicked();
                }

                @Override
                public void onAdClosed() {
                    Utility.logInfo("AdManager", "onAdClosed");
                }
            });

        } catch (Exception ex) {
            Utility.reportException(ex);
        }
    }

    /**
     * Each interstitial can be shown once, so the reference is cleared when it shows, fails to
     * show or is dismissed, and loadInterstitial must run again before the next show.
     */
    public void showInterstitial(final Activity activity) {
        try {
            if (isInterstitialReady()) {

                // Clearing first removes any callback left over from an earlier attempt before the
                // new one is installed.
                interstitialAd.setFullScreenContentCallback(null);
                interstitialAd.setFullScreenContentCallback(new FullScreenContentCallback() {
                    @Override
                    public void onAdDismissedFullScreenContent() {
                        interstitialShowing = false;
                        interstitialAd = null;
                        Utility.logInfo("AdManager", "onAdClosed Interstitial");
                    }

                    @Override
                    public void onAdFailedToShowFullScreenContent(AdError adError) {
                        if (adError != null && adError.getMessage() != null) {
                            Utility.logInfo("AdManager", "onAdFailedToShowFullScreenContent " + adError.getMessage());
                        } else {
                            Utility.logInfo("AdManager", "onAdFailedToShowFullScreenContent NA");
                        }
                        interstitialAd = null;
                    }

                    @Override
                    public void onAdShowedFullScreenContent() {
                        // Showing the ad counts as an interaction for the three-hour interstitial
                        // gap and for the player profile.
                        interstitialShowing = true;
                        interstitialAd = null;
                        Bundle params = new Bundle();
                        params.putString("type", "Interstitial");
                        Utility.logEvent(context, "AdUnitOpened", params);
                        Utility.logEvent(context, "InterstitialAdOpened", params);
                        AppPreferences.get(context).putString("lastAdInteractionTime", String.valueOf(SystemClock.elapsedRealtime()));
                        PlayerProfile.getInstance(context).onInterstitialClicked();
                    }

                    @Override
                    public void onAdImpression() {
                        Utility.logInfo("AdManager", "onAdImpression Interstitial");
                    }
                });

                interstitialAd.show(activity);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Binds the caller's callback for this one show, clears the pending callback and the earned
     * flag, then shows the ad. When the ad is not ready, or showing throws, the callback gets
     * onFailedToShow with NOT_READY or INTERNAL_ERROR. The reward arrives through onUserRewarded,
     * and the dismissal passes rewardEarned on to onRewardedVideoClosed.
     */
    public void showRewardedVideo(final Activity activity, final String rewardName, final Intent data, final int rewardCoins, RewardedVideoCallback callback) {
        Utility.logInfo("AdManager", "showRewardedVideoAd");
        if (isRewardedReady() && activity != null) {
            try {

                this.rewardCallback = callback;
                this.pendingRewardCallback = null;
                this.rewardEarned = false;

                rewardedAd.setFullScreenContentCallback(null);
                rewardedAd.setFullScreenContentCallback(new FullScreenContentCallback() {
                    @Override
                    public void onAdDismissedFullScreenContent() {
                        super.onAdDismissedFullScreenContent();
                        // rewardEarned is read before it is reset, so onClosed learns whether a
                        // reward was granted.
                        onRewardedVideoClosed(rewardName, data, rewardCoins, rewardEarned);
                        rewardEarned = false;
                        rewardCallback = null;
                        rewardedAd = null;
                    }

                    @Override
                    public void onAdFailedToShowFullScreenContent(AdError adError) {
                        super.onAdFailedToShowFullScreenContent(adError);
                        AdManager.this.onRewardedVideoFailedToShow(adError != null ? adError.getCode():-1, adError != null ? adError.getMessage():"NA",
                                rewardName, data, rewardCoins);
                        rewardCallback = null;
                        // The failed ad is dropped, so isRewardedReady stays false until a new
                        // load.
                        rewardedAd = null;
                    }

                    @Override
                    public void onAdShowedFullScreenContent() {
                        super.onAdShowedFullScreenContent();
                        AdManager.this.onRewardedVideoOpened();
                    }
                });

                rewardedAd.show(activity, new OnUserEarnedRewardListener() {
                    @Override
                    public void onUserEarnedReward(RewardItem rewardItem) {
                        rewardEarned = true;
                        AdManager.this.onUserRewarded(rewardItem, rewardName, data, rewardCoins);
                    }
                });

            } catch (Exception e) {
                Utility.reportException(e);
                if (callback != null) {
                    callback.onFailedToShow(rewardName, data, rewardCoins, new Exception("INTERNAL_ERROR"));
                }
            }

        } else {
            if (callback != null) {
                callback.onFailedToShow(rewardName, data, rewardCoins, new Exception("NOT_READY"));
            }
        }
    }
    //--- Interface Handlers - END

    //--- Low Level Methods - BEGIN
    public void clearRewardedListeners() {
        // Unhooks every rewarded listener without touching the loaded ad or the pending reward
        // data.
        Utility.logDebug("AdManager", "clearRewardedVideoStateListeners");
        videoAdListener = null;
        rewardCallback = null;
        pendingRewardCallback = null;
    }

    /**
     * Releases the native holder, side banner holder and inline banner view, but keeps the flags,
     * loaded full-screen ads and the instance; reset clears those.
     */
    public void destroyAll() {
        try {
            if (nativeAdHolder != null) {
                nativeAdHolder.stop();
                nativeAdHolder = null;
            }
            if (bannerAdHolder != null) {
                bannerAdHolder.destroy();
                bannerAdHolder = null;
            }
            if (bannerView != null) {
                bannerView.destroy();
                bannerView = null;
            }
        } catch (Exception ex) {
            Utility.reportException(ex);
        }
    }

    /**
     * Turns every format flag off, drops the loaded full-screen ads after detaching their
     * callbacks, clears the listeners and nulls the static instance, so the next initialize builds
     * a fresh manager. Ad views and holders are not destroyed here, so destroyAll should run first
     * to release them. With resetConsent true, the consent manager is also reset when it is
     * supported.
     */
    public void reset(boolean resetConsent) {
        adsInitialized = false;
        rewardVideoEnabled = false;
        bannerEnabled = false;
        interstitialEnabled = false;
        rewardedReady = false;
        nativeEnabled = false;
        if (resetConsent && ConsentManager.isSupported()) {
            ConsentManager.getInstance().reset();
        }
        if (rewardedAd != null) {
            rewardedAd.setFullScreenContentCallback(null);
            rewardedAd = null;
        }
        if (interstitialAd != null) {
            interstitialAd.setFullScreenContentCallback(null);
            interstitialAd = null;
        }
        loadingVideo = false;
        videoAdListener = null;
        rewardCallback = null;
        pendingRewardCallback = null;
        activity = null;
        context = null;
        instance = null;
    }
    //--- Low Level Methods - END

    private Object[] collectUnclaimedVideoRewards() {
        // Returns a copy of the three pending values without clearing them, or null when none are
        // valid.
        Object[] args = null;
        if (hasUnclaimedVideoRewards()) {
            args = new Object[3];
            args[0] = pendingRewardData[0];
            args[1] = pendingRewardData[1];
            args[2] = pendingRewardData[2];
            Utility.logDebug("AdManager", "collectUnClaimedVideoAdRewards");
        }
        return args;
    }

    // Returns the possibly initialized instance
    public static AdManager getInstance() {
        // May return null before initialize succeeds or after reset.
        return instance;
    }

    public static boolean hasInstance() {
        return instance != null;
    }

    public static int minUsageForAds() {
        // appUsageCounter must reach this value before non-premium users see ads.
        return 2;
    }

    public boolean isInterstitialShowing() {
        // Reflects whether an interstitial is on screen, as tracked by the callbacks installed in
        // showInterstitial.
        return interstitialShowing;
    }

    // Helper Interfaces
    public interface AdStateListener {
        /**
         * Reports the outcome of a rewarded load started through loadRewardedVideoAd, and the
         * opening of the shown ad.
         */
        void onAdLoaded();

        void onAdOpened();

        void onAdFailed();
    }

    /**
     * Callback for a single rewarded show: onRewarded when the reward is earned, onClosed on
     * dismissal with whether it was earned, and onFailedToShow when the ad could not be shown.
     */
    public interface RewardedVideoCallback {
        void onRewarded(String rewardName, Intent data, int rewardCoins);

        void onClosed(String rewardName, Intent data, int rewardCoins, boolean isRewardedAd);

        void onFailedToShow(String rewardName, Intent data, int rewardCoins, Exception e);
    }

    public interface PendingRewardCallback {
        /**
         * Receives a reward that was earned while no RewardedVideoCallback was bound, along with
         * the same name, Intent and coins.
         */
        void onPendingReward(String rewardName, Intent data, int rewardCoins);
    }

}
