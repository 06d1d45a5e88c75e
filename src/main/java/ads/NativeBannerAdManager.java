/*
 * Loads Google Mobile Ads native ads into a caller-supplied container, shows each one with a slide
 * animation, and keeps replacing it on a timer while active. start stores the container, ad unit
 * and width, then calls loadAdUnit, which posts an AdLoader request to the handler; the loaded ad
 * is inflated into a left- or right-handed layout, filled by populateNativeAdView and swapped in
 * when the animation ends. The internal AdListener clears the loading flag, picks the next delay
 * (the refresh interval after success, a retry delay after failure) and forwards each event to the
 * caller's listener. Refreshes run through a java.util.Timer whose task posts back to the handler;
 * pause cancels it, resume reschedules it, and stop tears everything down and drops references.
 * Once the ad has been opened maxClicks times, no further refresh is scheduled and the container
 * is emptied.
 */
package ads;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.format.DateUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.ViewFlipper;

import androidx.core.content.ContextCompat;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdValue;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.OnPaidEventListener;
import com.google.android.gms.ads.nativead.NativeAd;
import com.google.android.gms.ads.nativead.NativeAdOptions;
import com.google.android.gms.ads.nativead.NativeAdView;

import java.util.Timer;
import java.util.TimerTask;

import app.util.AppPreferences;
import app.util.Utility;

import androidx.palette.graphics.Palette;

import tek.games.net.jigsawpuzzle.R;
import tek.games.net.jigsawpuzzle.ui.components.LabelView;

public class NativeBannerAdManager {
    private Activity activity;
    private Handler handler;
    /**
     * True from start until stop; the timer task, loadAdUnit and onAdLoaded all check it, so
     * clearing it lets pending work end without touching the views.
     */
    private boolean isActive;
    /**
     * Caller's listener, which may be null; internalListener receives the SDK events and forwards
     * them here after updating the refresh schedule.
     */
    private AdListener listener;
    private AdListener internalListener;
    /**
     * Set by start and used both as the ad unit's height and as the holder's width; a value of
     * zero or less makes loadAdUnit schedule a retry instead of requesting.
     */
    private int adWidth;
    private ViewGroup adContainer;
    private AdRequest adRequest;
    /**
     * Set by pause and cleared by resume or stop; while true, loadAdUnit reports failure without
     * requesting and onAdLoaded schedules no refresh.
     */
    private boolean isPaused;
    private String adUnitId;
    /**
     * True from the moment loadAdUnit accepts a request until an SDK callback or an early failure
     * clears it; a call to loadAdUnit while it is true does nothing.
     */
    private boolean isLoading;
    private boolean isLeftHanded;

    //configs
    private long resumeDelayMs;
    /**
     * Delay before retrying after the SDK reports error code 3, set to 25 s in the constructor.
     */
    private long noFillRetryDelayMs;
    /**
     * Delay before retrying after any other error code, or after an invalid width or ad unit id,
     * set to 45 s.
     */
    private long errorRetryDelayMs;
    /**
     * Gap between a successful load and the next refresh, one minute.
     */
    private long refreshIntervalMs;

    /**
     * Recreated on demand by scheduleRefresh because cancelRefresh cancels and drops it, and a
     * cancelled Timer cannot schedule again.
     */
    private Timer refreshTimer;
    /**
     * Cleared together with the timer so each schedule gets a new TimerTask; a TimerTask that has
     * already been scheduled cannot be scheduled a second time.
     */
    private TimerTask refreshTask;
    /**
     * Counts onAdOpened events since the last start; once it reaches maxClicks (4),
     * scheduleRefresh stops rescheduling and empties the container instead.
     */
    private int clickCount;
    private int maxClicks;
    /**
     * The ad currently on screen; it is destroyed when a different ad replaces it or when stop
     * runs.
     */
    private NativeAd currentNativeAd;

    /**
     * The constructor.
     *
     * @param activity The Activity running the ad.
     * @param adRequest The AdRequest to use.
     */
    public NativeBannerAdManager(Activity activity, boolean isLeftHanded, AdRequest adRequest) {
        // Handler bound to the looper of the constructing thread; timer callbacks and load
        // requests are posted through it, so view work runs on that thread.
        this.handler = new Handler();
        this.adRequest = adRequest;
        this.activity = activity;
        this.isActive = false;
        this.isPaused = false;
        this.isLoading = false;
        this.resumeDelayMs = 2500;
        this.noFillRetryDelayMs = DateUtils.SECOND_IN_MILLIS * 25;
        this.errorRetryDelayMs = DateUtils.SECOND_IN_MILLIS * 45;
        this.refreshIntervalMs = DateUtils.MINUTE_IN_MILLIS * 1;
        // Built once here and passed to every AdLoader the manager creates; stop sets it to null.
        this.internalListener = createInternalListener();
        this.clickCount = 0;
        this.maxClicks = 4;
        this.isLeftHanded = isLeftHanded;
    }

    /**
     * Registers the asset views with the NativeAdView, fills them, hides the ones whose asset is
     * missing, chooses which flipper panels animate, and tints the call-to-action from the icon;
     * any exception is reported and leaves the view partly filled.
     */
    private void populateNativeAdView(NativeAd nativeAd, NativeAdView adView) {
        try {
            // Set ad assets.
            adView.setHeadlineView(adView.findViewById(R.id.ad_headline));
            adView.setBodyView(adView.findViewById(R.id.ad_body));
            adView.setCallToActionView(adView.findViewById(R.id.ad_call_to_action));
            adView.setIconView(adView.findViewById(R.id.ad_app_icon));
            adView.setStarRatingView(adView.findViewById(R.id.ad_stars));
            adView.setAdvertiserView(adView.findViewById(R.id.ad_advertiser));

            ((LabelView) adView.getHeadlineView()).setText(nativeAd.getHeadline());
            ((LabelView) adView.getBodyView()).setText(nativeAd.getBody());
            ((Button) adView.getCallToActionView()).setText(nativeAd.getCallToAction());

            // A missing rating becomes 0, and 0 is treated below as no rating at all.
            float starRating = nativeAd.getStarRating() == null ? 0 : nativeAd.getStarRating().floatValue();
            // Despite its name, store holds the price; it is what ends up in the ad_price label.
            String store = nativeAd.getPrice();
            String advertiser = nativeAd.getAdvertiser();

            // Fallback when there is no advertiser: the store name moves into the advertiser slot
            // and the price stays, otherwise the price itself becomes the advertiser and the price
            // label is hidden. For example, advertiser null, store "Shop", price "1.99" shows
            // "Shop" and "1.99"; with store also null it shows only "1.99" as the advertiser.
            if (advertiser == null) {
                if (nativeAd.getStore() != null) {
                    advertiser = nativeAd.getStore();
                    store = nativeAd.getPrice();
                } else if (nativeAd.getPrice() != null) {
                    advertiser = nativeAd.getPrice();
                    store = null;
                }
            }
            // Blank or whitespace-only strings count as missing, so their views are hidden below.
            if (advertiser != null) {
                if (advertiser.trim().length() == 0) {
                    advertiser = null;
                }
            }
            if (store != null) {
                if (store.trim().length() == 0) {
                    store = null;
                }
            }
            if (nativeAd.getIcon() == null) {
                adView.getIconView().setVisibility(View.GONE);
            } else {
                ((ImageView) adView.getIconView())
                        .setImageDrawable(nativeAd.getIcon().getDrawable());
                adView.getIconView().setVisibility(View.VISIBLE);
            }

            if (starRating == 0) {
                adView.getStarRatingView().setVisibility(View.GONE);
            } else {
                ((RatingBar) adView.getStarRatingView()).setRating(starRating);
                adView.getStarRatingView().setVisibility(View.VISIBLE);
            }

            if (store == null) {
                ((LabelView) adView.findViewById(R.id.ad_price)).setVisibility(View.GONE);
            } else {
                TextView priceView = adView.findViewById(R.id.ad_price);
                priceView.setVisibility(View.VISIBLE);
                priceView.setText(store);
            }

            if (advertiser == null) {
                adView.getAdvertiserView().setVisibility(View.GONE);
            } else {
                ((TextView) adView.getAdvertiserView()).setText(advertiser);
                adView.getAdvertiserView().setVisibility(View.VISIBLE);
            }


            // Only a non-empty body makes the headline/body flipper alternate; otherwise it stays
            // on its initial child.
            if (nativeAd.getBody() != null) {
                if (nativeAd.getBody().length() > 0) {
                    ViewFlipper titleAndDescViewFlipper = adView.findViewById(R.id.pnlTitleAndBodyViewFlipper);
                    titleAndDescViewFlipper.startFlipping();
                }
            }
            // Second flipper: with rating or price plus an advertiser it alternates between them;
            // with rating or price only it is fixed on child 1; with none of the three it is
            // hidden; with only an advertiser it keeps its initial child.
            if ((starRating != 0 || store != null) && advertiser != null) {
                ViewFlipper ratingAndAdvertiserViewFlipper = adView.findViewById(R.id.pnlAdvertiserAndRatingViewFlipper);
                ratingAndAdvertiserViewFlipper.startFlipping();
            }
            if ((starRating != 0 || store != null) && advertiser == null) {
                ViewFlipper ratingAndAdvertiserViewFlipper = adView.findViewById(R.id.pnlAdvertiserAndRatingViewFlipper);
                ratingAndAdvertiserViewFlipper.setDisplayedChild(1);
            }
            if (starRating == 0 && store == null && advertiser == null) {
                ViewFlipper ratingAndAdvertiserViewFlipper = adView.findViewById(R.id.pnlAdvertiserAndRatingViewFlipper);
                ratingAndAdvertiserViewFlipper.setVisibility(View.GONE);
            }

            //set color theme
            if (nativeAd.getIcon() != null && nativeAd.getIcon().getDrawable() != null) {
                int colorPaletteDrawable = extractPaletteColor(adView.getContext(), nativeAd.getIcon().getDrawable(), R.color.defaultAdButtonColor);
                // -1 is extractPaletteColor's failure result; any other value colors both the
                // button and its holder.
                if (colorPaletteDrawable != -1) {
                    adView.findViewById(R.id.ad_call_to_action).setBackgroundColor(colorPaletteDrawable);
                    adView.findViewById(R.id.ad_call_to_action_holder).setBackgroundColor(colorPaletteDrawable);
                }
            }

            //start headline shimmer
            ((LabelView) adView.findViewById(R.id.ad_headline)).startShimmer(10, 2000, 500, ContextCompat.getColor(adView.getContext(), R.color.colorShimmer));

            // This method tells the Google Mobile Ads SDK that you have finished populating your
            // native ad view with this native ad.
            adView.setNativeAd(nativeAd);

        } catch (Exception e) {
            Utility.reportException(e);
        }
    }

    /**
     * For each paid event, logs value, currency, precision, ad unit and mediation adapter as
     * "paid_ad_impression", then adds the value in micros to the running total kept under
     * "currentPaidEventValue" in AppPreferences.
     */
    private void trackPaidEvents(Context context, NativeAd nativeAd, String adUnitId) {
        try {
            nativeAd.setOnPaidEventListener(new OnPaidEventListener() {
                @Override
                public void onPaidEvent(AdValue adValue) {
                    Bundle bundle = new Bundle();
                    bundle.putLong("valuemicros", adValue.getValueMicros());
                    bundle.putString("adType", "NativeAd");
                    bundle.putString("currency", adValue.getCurrencyCode());
                    bundle.putInt("precision", adValue.getPrecisionType());
                    bundle.putString("adunitid", adUnitId);
                    bundle.putString("network", nativeAd.getResponseInfo().getMediationAdapterClassName());
                    Utility.logEvent(context, "paid_ad_impression", bundle);
                    Utility.logInfo("NativeBannerAd", "paid_ad_impression: " + bundle.toString());

                    long currentPaidEventValue = AppPreferences.getInstance(context).getLong("currentPaidEventValue", 0L);
                    AppPreferences.getInstance(context).putString("currentPaidEventValue", String.valueOf(currentPaidEventValue + adValue.getValueMicros()));
                }
            });
        } catch (Exception e) {
            Utility.reportException(e);
        }
    }

    /**
     * Always cancels the current timer first, so at most one refresh is pending. Below maxClicks
     * it schedules a fresh task after delayMs; at or above it, it logs native_ad_max_click and
     * empties the container, which ends the refresh cycle until start resets the counter.
     */
    private void scheduleRefresh(long delayMs) {
        cancelRefresh();
        if (clickCount < maxClicks) {
            // cancelRefresh has just set the timer to null, so in practice a new Timer is created
            // on each call.
            if (refreshTimer == null) {
                refreshTimer = new Timer();
            }

            refreshTimer.schedule(getRefreshTimerTask(), delayMs);
            Utility.logInfo("NativeBannerAd", "Scheduling ad refresh in " + (delayMs / 1000) + " "
                    + "seconds");
        } else {
            if (activity != null) {
                try {
                    Bundle bundle = new Bundle();
                    bundle.putInt("counter", clickCount);
                    Utility.logEvent(activity, "native_ad_max_click", bundle);
                    Utility.logInfo("NativeBannerAd", "native_ad_max_click: " + bundle.toString());
                    if (adContainer != null) {
                        adContainer.removeAllViews();
                    }
                } catch (Exception ex) {
                    Utility.reportException(ex);
                }
            }
        }
    }

    /**
     * Cancels the whole Timer rather than only the task and clears both references so the next
     * schedule starts fresh; the catch clears them too, so a failed cancel leaves no stale timer
     * behind.
     */
    private void cancelRefresh() {
        try {
            if (refreshTimer != null) {
                refreshTimer.cancel();
                refreshTimer = null;
                refreshTask = null;
                Utility.logInfo("NativeBannerAd", "Scheduling ad stopped!");
            }
        } catch (Exception ex) {
            refreshTimer = null;
            refreshTask = null;
            Utility.reportException(ex);
        }
    }

    /**
     * Returns the dark vibrant color of the icon bitmap, or the default color when the palette has
     * none. A drawable that is not a BitmapDrawable fails the cast, which is caught and yields -1.
     */
    private int extractPaletteColor(Context context, Drawable adIconDrawable, int defaultColorResId) {
        int result = -1;
        try {
            int defaultColor = ContextCompat.getColor(context, defaultColorResId);
            if (adIconDrawable != null) {
                Bitmap adIcon = ((BitmapDrawable) adIconDrawable).getBitmap();
                Palette adIconPaletteColor = Palette.from(adIcon).generate();
                if (adIconPaletteColor != null) {
                    result = adIconPaletteColor.getDarkVibrantColor(defaultColor);
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return result;
    }

    // Gets the task that will load ads after a delay.
    private TimerTask getRefreshTimerTask() {
        // Created lazily and reused until cancelRefresh clears it.
        if (refreshTask == null) {
            refreshTask = new TimerTask() {
                @Override
                public void run() {
                    // This runs on the Timer's background thread, so loadAdUnit() is posted to
                    // the handler and runs on its thread.
                    final Handler refreshHandler = handler;
                    // isActive is checked here on the timer thread and again inside the posted
                    // runnable, since stop may run between the two.
                    if (activity != null && refreshHandler != null && isActive) {
                        Utility.logInfo("NativeBannerAd", "getRefreshTimerTask -> run");
                        refreshHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                if (isActive) {
                                    loadAdUnit();
                                }
                            }
                        });
                    }
                }
            };
        }

        return refreshTask;
    }

    /**
     * Requests one native ad if none is in flight. The synchronous check handles a missing
     * reference or an inactive or paused manager with a failure callback and no retry, so the
     * cycle ends there; a bad width or ad unit id schedules a 45 s retry instead. The request
     * itself is posted to the handler, which re-checks everything because state can change before
     * it runs.
     */
    private void loadAdUnit() {
        try {
            if (!isLoading) {
                isLoading = true;
                Utility.logInfo("NativeBannerAd", "loadAdUnit");

                // Check neccessary variables.
                if (activity == null || handler == null || adRequest == null || internalListener == null || adContainer == null || !isActive || isPaused) {
                    Utility.logInfo("NativeBannerAd", "loadAdUnit -> onAdFailedToLoad");
                    isLoading = false;
                    if (listener != null) {
                        listener.onAdFailedToLoad(new LoadAdError(-1, "NA", "NativeBannerAd", null, null));
                    }
                    return;
                }
                if (adWidth <= 0 || this.adUnitId == null || this.adUnitId.length() == 0) {
                    isLoading = false;
                    this.scheduleRefresh(errorRetryDelayMs);
                    if (listener != null) {
                        listener.onAdFailedToLoad(new LoadAdError(-1, "NA", "NativeBannerAd", null, null));
                    }
                    return;
                }

                // Posting defers the AdLoader work to the handler's thread, even when loadAdUnit
                // is called from start on that same thread.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            if (activity != null && handler != null && adRequest != null && internalListener != null && adContainer != null && isActive && !isPaused && adWidth > 0 && adUnitId != null && adUnitId.length() > 0) {
                                Utility.logInfo("NativeBannerAd", "loadAdUnit -> request: " + adUnitId);
                                AdLoader.Builder builder = new AdLoader.Builder(activity, adUnitId)
                                        .forNativeAd(new NativeAd.OnNativeAdLoadedListener() {

                                            //Display Native Ad
                                            @Override
                                            public void onNativeAdLoaded(NativeAd nativeAd) {
                                                try {
                                                    if (activity != null) {
                                                        Utility.logInfo("NativeBannerAd", "onUnifiedNativeAdLoaded ->  start");
                                                        trackPaidEvents(activity, nativeAd, adUnitId);
                                                        // Inflate the ad layout.
                                                        NativeAdView adView =
                                                                (NativeAdView) activity.getLayoutInflater().inflate(isLeftHanded ?
                                                                        R.layout.native_ad_layout_left_handed : R.layout.native_ad_layout, null);
                                                        //native ad size
                                                        LinearLayout nativeAdUnitLayout = adView.findViewById(R.id.native_ad_unit);
                                                        if (nativeAdUnitLayout != null) {
                                                            // Both dimensions take adWidth: a value of 300 gives
                                                            // a unit 300 tall inside a holder 300 wide.
                                                            nativeAdUnitLayout.getLayoutParams().height = adWidth;
                                                            nativeAdUnitLayout.requestLayout();
                                                        }
                                                        LinearLayout nativeAdHolderLayout = adView.findViewById(R.id.native_ad_holder);
                                                        if (nativeAdHolderLayout != null) {
                                                            nativeAdHolderLayout.getLayoutParams().width = adWidth;
                                                            nativeAdHolderLayout.requestLayout();
                                                        }

                                                        //initialize ad view
                                                        populateNativeAdView(nativeAd, adView);
                                                        //animate ad view
                                                        Animation animSlide = AnimationUtils.loadAnimation(activity, isLeftHanded ? R.anim.slide_out_left : R.anim.slide_out_right);
                                                        animSlide.setAnimationListener(new Animation.AnimationListener() {
                                                            @Override
                                                            public void onAnimationStart(Animation animation) {
                                                            }

                                                            @Override
                                                            public void onAnimationEnd(Animation animation) {
                                                                try {
                                                                    if (adView != null) {
                                                                        adContainer.removeAllViews();
                                                                        adContainer.addView(adView);
                                                                        // The previous ad is destroyed only after its view
                                                                        // is removed, and never when the same ad object
                                                                        // arrives again.
                                                                        if (currentNativeAd != null && currentNativeAd != nativeAd) {
                                                                            currentNativeAd.destroy();
                                                                        }
                                                                        currentNativeAd = nativeAd;
                                                                    }
                                                                } catch (Exception ex2) {
                                                                    Utility.reportException(ex2);
                                                                }
                                                            }

                                                            @Override
                                                            public void onAnimationRepeat(Animation animation) {
                                                            }
                                                        });
                                                        adContainer.startAnimation(animSlide);
                                                        Utility.logInfo("NativeBannerAd", "onUnifiedNativeAdLoaded -> done");
                                                    }
                                                } catch (Exception ex) {
                                                    Utility.reportException(ex);
                                                }
                                            }
                                        });

                                // set listeners and request a banner ad.
                                builder.withAdListener(internalListener)
                                        .withNativeAdOptions(new NativeAdOptions.Builder().setAdChoicesPlacement(isLeftHanded ? NativeAdOptions.ADCHOICES_BOTTOM_RIGHT : NativeAdOptions.ADCHOICES_TOP_LEFT).build())
                                        .build().loadAds(adRequest, 1);

                            } else {
                                // Posted-time check failed: handled like a load error with the 45
                                // s retry, unlike the early synchronous check, which schedules
                                // nothing.
                                isLoading = false;
                                scheduleRefresh(errorRetryDelayMs);
                                if (listener != null) {
                                    listener.onAdFailedToLoad(new LoadAdError(-1, "NA", "NativeBannerAd", null, null));
                                }

                            }
                        } catch (Exception ex) {
                            Utility.reportException(ex);
                        }
                    }
                });


            }
        } catch (Exception ex) {
            // Clears the flag so a later call can try again; no retry is scheduled from here.
            isLoading = false;
            Utility.reportException(ex);
        }
    }

    /**
     * Pauses the ad refresh cycle.
     */
    public void pause() {
        // Only an active manager pauses. Cancelling the timer stops pending refreshes, but a
        // request already in flight still completes, and onAdLoaded then reports a failure instead
        // of scheduling.
        try {
            if (isActive) {
                isPaused = true;
                cancelRefresh();
            }
        } catch (Exception ex) {
            Utility.reportException(ex);
        }
    }

    /**
     * Resumes the ad refresh cycle after a short delay.
     */
    public void resume() {
        // Does nothing unless the manager is active. Loads after 2.5 s rather than at once, and
        // calling it while not paused still replaces any pending refresh with the 2.5 s one.
        try {
            if (isActive) {
                isPaused = false;
                scheduleRefresh(resumeDelayMs);
            }
        } catch (Exception ex) {
            Utility.reportException(ex);
        }
    }

    /**
     * Starts loading banner ads.  Loads an ad immediately.  While active, the ad manager will
     * automatically refresh ads.
     *
     * @param container The ViewGroup used to house the banner ad.
     */
    public void start(ViewGroup container, String adUnitId, int adWidth, AdListener listener) {
        // Resets the click counter, stores the arguments and loads at once; if a load is already
        // in flight, isLoading makes the load call a no-op and only the fields change.
        try {
            isActive = true;
            this.listener = listener;
            this.adContainer = container;
            this.adUnitId = adUnitId;
            this.adWidth = adWidth;
            this.clickCount = 0;
            loadAdUnit();

        } catch (Exception ex) {
            Utility.reportException(ex);
        }
    }

    /**
     * Stops the ad from refreshing, removes the displayed ad and releases references.
     */
    public void stop() {
        // Flags go off and the timer is cancelled before the views and the ad are released, so a
        // timer task or posted load that runs afterwards finds isActive false or a null reference
        // and returns. The references are then dropped so the manager no longer holds the
        // activity.
        try {
            if (isActive) {
                isLoading = false;
                isActive = false;
                isPaused = false;
                cancelRefresh();
                if (adContainer != null) {
                    adContainer.removeAllViews();
                }
                if (currentNativeAd != null) {
                    currentNativeAd.destroy();
                    currentNativeAd = null;
                }

                this.internalListener = null;
                this.adRequest = null;
                this.handler = null;
                this.activity = null;
                this.adUnitId = null;
                this.adWidth = 0;
                this.clickCount = 0;
            }
        } catch (Exception ex) {
            Utility.reportException(ex);
        }
    }


    /**
     * Creates the internal listener to handle Google Play Services Ads events.
     */
    private AdListener createInternalListener() {
        // Load outcomes clear isLoading and choose the next delay before forwarding to the caller;
        // the other events only forward, with onAdOpened also counting clicks.
        return new AdListener() {
            @Override
            public void onAdFailedToLoad(LoadAdError errorCode) {
                // A null error is treated as code -1 and gets the general 45 s retry.
                int error = -1;
                if (errorCode != null){
                    error = errorCode.getCode();
                }

                try {
                    isLoading = false;
                    Utility.logInfo("NativeBannerAd", "onAdFailedToLoad -> errorCode:" + error);

                    // Code 3 retries after 25 s and any other code after 45 s; both forward the
                    // original error object.
                    if (error == 3) {
                        scheduleRefresh(noFillRetryDelayMs);
                        if (listener != null) {
                            listener.onAdFailedToLoad(errorCode);
                        }
                    } else {
                        scheduleRefresh(errorRetryDelayMs);
                        if (listener != null) {
                            listener.onAdFailedToLoad(errorCode);
                        }

                    }
                } catch (Exception ex) {
                    // If scheduling throws, the caller still hears about the failure.
                    Utility.reportException(ex);
                    if (listener != null) {
                        listener.onAdFailedToLoad(errorCode);
                    }
                }
            }

            @Override
            public void onAdLoaded() {
                try {
                    isLoading = false;
                    Utility.logInfo("NativeBannerAd", "onAdLoaded");
                    // Schedules the one-minute refresh only while active, unpaused and attached;
                    // otherwise the caller gets a -1 failure and the cycle stops until resume or
                    // start.
                    if (adContainer != null && isActive && !isPaused) {
                        scheduleRefresh(refreshIntervalMs);
                        if (listener != null) {
                            listener.onAdLoaded();
                        }
                    } else {
                        if (listener != null) {
                            listener.onAdFailedToLoad(new LoadAdError(-1, "NA", "NativeBannerAd", null, null));
                        }
                    }

                } catch (Exception ex) {
                    Utility.reportException(ex);
                    if (listener != null) {
                        listener.onAdFailedToLoad(new LoadAdError(-1, "NA", "NativeBannerAd", null, null));
                    }
                }
            }

            @Override
            public void onAdOpened() {
                // Each open counts toward maxClicks; the limit takes effect at the next
                // scheduleRefresh, so the displayed ad stays until then.
                clickCount++;
                if (listener != null) {
                    listener.onAdOpened();
                }
            }

            @Override
            public void onAdClosed() {
                if (listener != null) {
                    listener.onAdClosed();
                }
            }

            @Override
            public void onAdImpression() {
                if (listener != null) {
                    listener.onAdImpression();
                }
            }
        };
    }
}
