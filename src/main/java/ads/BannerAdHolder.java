/*
 * Puts a banner AdView into a caller's ViewGroup, trying the two unit ids from the preferences in
 * turn. load() resets the index to the first id, and loadUnit() builds a fresh view for the
 * current id, replacing whatever the parent held. When a load fails, the wrapping listener moves
 * to the next id while one remains; otherwise it forwards the error. destroy() also drops the
 * activity, so a later load returns at once and a pending failure ends the chain.
 */
package ads;

import android.app.Activity;
import android.view.ViewGroup;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.LoadAdError;

import app.util.AppPreferences;
import app.util.Utility;

/**
 * Side banner with its own small waterfall: the regular banner unit is tried first and, when it
 * fails to load, the simple banner unit. The caller's listener hears the loaded ad or the last
 * failure.
 */
public class BannerAdHolder {

    private Activity activity;
    private final boolean testMode;
    private AdView adView;
    private String[] unitIds;
    private int unitIndex;

    public BannerAdHolder(Activity activity, boolean testMode) {
        this.activity = activity;
        this.testMode = testMode;
    }

    public void load(ViewGroup parentView, AdListener listener) {
        // A null activity (as after destroy) or parent returns without any listener callback.
        if (activity == null || parentView == null) {
            return;
        }
        // The ids are read again on every load, so a changed preference applies from the next
        // load; their order sets which unit is tried first.
        unitIds = new String[]{
                AppPreferences.get(activity).getString("adMobBannerAdUnitId", "ca-app-pub-0000000000000000/0000000000"),
                AppPreferences.get(activity).getString("adMobSimpleBannerAdUnitId", "ca-app-pub-0000000000000000/0000000005")};
        unitIndex = 0;
        loadUnit(parentView, listener);
    }

    private void loadUnit(ViewGroup parentView, AdListener listener) {
        // The previous view is destroyed before a new one takes its place, so only the current
        // view is held and paused, resumed or destroyed.
        destroyView();
        parentView.removeAllViews();
        adView = new AdView(activity);
        adView.setAdSize(AdSize.BANNER);
        adView.setAdUnitId(unitIds[unitIndex]);
        adView.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                if (listener != null) {
                    listener.onAdLoaded();
                }
            }

            @Override
            public void onAdFailedToLoad(LoadAdError error) {
                if (testMode) {
                    // A missing error is logged with code -1.
                    Utility.logInfo("BannerAdHolder", "unit " + unitIndex + " failed " + (error != null ? error.getCode() : -1));
                }
                // With two ids, a failure at index 0 retries with index 1, and a failure at index
                // 1 (1 + 1 < 2 is false) reaches the caller's listener.
                if (unitIndex + 1 < unitIds.length && activity != null) {
                    unitIndex++;
                    loadUnit(parentView, listener);
                } else if (listener != null) {
                    listener.onAdFailedToLoad(error);
                }
            }

            @Override
            public void onAdOpened() {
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
        });
        // The view is attached before loadAd, so a loaded banner shows in the parent.
        parentView.addView(adView);
        adView.loadAd(new AdRequest.Builder().build());
    }

    private void destroyView() {
        if (adView != null) {
            adView.destroy();
            adView = null;
        }
    }

    public void pause() {
        if (adView != null) {
            adView.pause();
        }
    }

    public void resume() {
        if (adView != null) {
            adView.resume();
        }
    }

    public void destroy() {
        destroyView();
        activity = null;
    }
}
