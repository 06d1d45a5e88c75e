// Stand-in for the Google Mobile Ads SDK (not served by the registry): no network; ads load at once and show a plain placeholder.
package com.google.android.gms.ads.interstitial;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.OnPaidEventListener;
import com.google.android.gms.ads.ResponseInfo;

/** Shown as a full-window placeholder that closes when tapped. */
public class InterstitialAd {
    private final String adUnitId;
    private final ResponseInfo responseInfo = new ResponseInfo(InterstitialAd.class.getName());
    private FullScreenContentCallback fullScreenContentCallback;
    private boolean shown;

    private InterstitialAd(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public static void load(Context context, String adUnitId, AdRequest adRequest, InterstitialAdLoadCallback callback) {
        // No request is made and onAdFailedToLoad is never called; a new ad arrives on the next
        // main-thread turn.
        new Handler(Looper.getMainLooper()).post(() -> callback.onAdLoaded(new InterstitialAd(adUnitId)));
    }

    public String getAdUnitId() {
        return adUnitId;
    }

    public ResponseInfo getResponseInfo() {
        return responseInfo;
    }

    public void setFullScreenContentCallback(FullScreenContentCallback callback) {
        this.fullScreenContentCallback = callback;
    }

    public void setOnPaidEventListener(OnPaidEventListener listener) {
    }

    public void show(Activity activity) {
        FullScreenContentCallback callback = fullScreenContentCallback;
        if (shown || activity == null) {
            if (callback != null) {
                callback.onAdFailedToShowFullScreenContent(new com.google.android.gms.ads.AdError(shown ? 1 : 0,
                        shown ? "The ad has already been shown." : "No activity.", "com.google.android.gms.ads"));
            }
            return;
        }
        shown = true;
        // Unlike the SDK, which shows the ad in an activity of its own, the placeholder is a view
        // laid over this activity's window that goes away only when tapped.
        ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
        TextView placeholder = new TextView(activity);
        placeholder.setText("Interstitial ad\n(tap to close)");
        placeholder.setGravity(Gravity.CENTER);
        placeholder.setTextSize(24);
        placeholder.setTextColor(Color.WHITE);
        placeholder.setBackgroundColor(Color.rgb(0x1A, 0x23, 0x7E));
        placeholder.setClickable(true);
        placeholder.setOnClickListener(v -> {
            decor.removeView(placeholder);
            if (fullScreenContentCallback != null) {
                fullScreenContentCallback.onAdDismissedFullScreenContent();
            }
        });
        decor.addView(placeholder, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        if (callback != null) {
            callback.onAdShowedFullScreenContent();
            callback.onAdImpression();
        }
    }
}
