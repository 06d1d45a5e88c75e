// Stand-in for the Google Mobile Ads SDK (not served by the registry): no network; ads load at once and show a plain placeholder.
package com.google.android.gms.ads;

import android.content.Context;

import com.google.android.gms.ads.nativead.NativeAd;
import com.google.android.gms.ads.nativead.NativeAdOptions;

/** Loads stand-in native ads at once. */
public class AdLoader {
    private final Context context;
    private final NativeAd.OnNativeAdLoadedListener nativeAdLoadedListener;
    private final AdListener adListener;

    private AdLoader(Context context, NativeAd.OnNativeAdLoadedListener nativeAdLoadedListener, AdListener adListener) {
        this.context = context;
        this.nativeAdLoadedListener = nativeAdLoadedListener;
        this.adListener = adListener;
    }

    /**
     * Unlike the SDK, no request is sent and nothing can fail: after one main-thread post it hands
     * out maxNumberOfAds placeholder ads and reports an impression along with the load.
     */
    public void loadAds(AdRequest adRequest, int maxNumberOfAds) {
        MobileAds.post(() -> {
            for (int i = 0; i < maxNumberOfAds; i++) {
                if (nativeAdLoadedListener != null) {
                    nativeAdLoadedListener.onNativeAdLoaded(new NativeAd(context));
                }
            }
            if (adListener != null) {
                adListener.onAdLoaded();
                adListener.onAdImpression();
            }
        });
    }

    public static class Builder {
        private final Context context;
        private NativeAd.OnNativeAdLoadedListener nativeAdLoadedListener;
        private AdListener adListener;

        public Builder(Context context, String adUnitId) {
            this.context = context;
        }

        public Builder forNativeAd(NativeAd.OnNativeAdLoadedListener listener) {
            this.nativeAdLoadedListener = listener;
            return this;
        }

        public Builder withAdListener(AdListener listener) {
            this.adListener = listener;
            return this;
        }

        public Builder withNativeAdOptions(NativeAdOptions options) {
            return this;
        }

        public AdLoader build() {
            return new AdLoader(context, nativeAdLoadedListener, adListener);
        }
    }
}
