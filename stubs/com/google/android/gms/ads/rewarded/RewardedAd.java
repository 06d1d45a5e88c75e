// Stand-in for the Google Mobile Ads SDK (not served by the registry): no network; ads load at once and show a plain placeholder.
package com.google.android.gms.ads.rewarded;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.OnPaidEventListener;
import com.google.android.gms.ads.OnUserEarnedRewardListener;
import com.google.android.gms.ads.ResponseInfo;

/** Shown as a full-window placeholder "video" that plays to its end at once: the reward is earned, then it closes. */
public class RewardedAd {
    private final String adUnitId;
    private final ResponseInfo responseInfo = new ResponseInfo(RewardedAd.class.getName());
    private FullScreenContentCallback fullScreenContentCallback;
    private boolean shown;

    private RewardedAd(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public static void load(Context context, String adUnitId, AdRequest adRequest, RewardedAdLoadCallback callback) {
        // No request is made and loading never fails; a new ad arrives on the next main-thread
        // turn.
        new Handler(Looper.getMainLooper()).post(() -> callback.onAdLoaded(new RewardedAd(adUnitId)));
    }

    public String getAdUnitId() {
        return adUnitId;
    }

    public ResponseInfo getResponseInfo() {
        return responseInfo;
    }

    /**
     * The reward is always of type reward and amount 1, whatever the ad unit.
     */
    private RewardItem rewardItem() {
        return new RewardItem() {
            @Override
            public String getType() {
                return "reward";
            }

            @Override
            public int getAmount() {
                return 1;
            }
        };
    }

    public void setFullScreenContentCallback(FullScreenContentCallback callback) {
        this.fullScreenContentCallback = callback;
    }

    public void setOnPaidEventListener(OnPaidEventListener listener) {
    }

    public void show(Activity activity, OnUserEarnedRewardListener rewardListener) {
        if (shown || activity == null) {
            if (fullScreenContentCallback != null) {
                fullScreenContentCallback.onAdFailedToShowFullScreenContent(new AdError(shown ? 1 : 0,
                        shown ? "The ad has already been shown." : "No activity.", "com.google.android.gms.ads"));
            }
            return;
        }
        shown = true;
        ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
        TextView placeholder = new TextView(activity);
        placeholder.setText("Rewarded video ad");
        placeholder.setGravity(Gravity.CENTER);
        placeholder.setTextSize(24);
        placeholder.setTextColor(Color.WHITE);
        placeholder.setBackgroundColor(Color.rgb(0x1B, 0x5E, 0x20));
        decor.addView(placeholder, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        if (fullScreenContentCallback != null) {
            fullScreenContentCallback.onAdShowedFullScreenContent();
            fullScreenContentCallback.onAdImpression();
        }
        // No video plays: on the next main-thread turn the reward is granted and the ad closes,
        // with no way for the user to skip it.
        new Handler(Looper.getMainLooper()).post(() -> {
            if (rewardListener != null) {
                rewardListener.onUserEarnedReward(rewardItem());
            }
            decor.removeView(placeholder);
            if (fullScreenContentCallback != null) {
                fullScreenContentCallback.onAdDismissedFullScreenContent();
            }
        });
    }
}
