// Stand-in for the Google Mobile Ads SDK (not served by the registry): no network; ads load at once and show a plain placeholder.
package com.google.android.gms.ads;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;

public abstract class BaseAdView extends FrameLayout {
    private AdSize adSize;
    private String adUnitId;
    private AdListener adListener;
    private ResponseInfo responseInfo;
    private boolean destroyed;

    protected BaseAdView(Context context) {
        super(context);
    }

    public void setAdSize(AdSize adSize) {
        this.adSize = adSize;
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public String getAdUnitId() {
        return adUnitId;
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    /**
     * The listener is dropped here, so no paid event is ever reported, unlike the SDK.
     */
    public void setOnPaidEventListener(OnPaidEventListener listener) {
    }

    public ResponseInfo getResponseInfo() {
        return responseInfo;
    }

    /** Fills the view with a plain placeholder of the ad size and reports it loaded. */
    public void loadAd(AdRequest adRequest) {
        if (adSize == null || adUnitId == null || adUnitId.length() == 0) {
            throw new IllegalStateException("The ad size and ad unit ID must be set before loadAd is called.");
        }
        destroyed = false;
        removeAllViews();
        TextView placeholder = new TextView(getContext());
        placeholder.setText("Ad");
        placeholder.setGravity(Gravity.CENTER);
        placeholder.setTextColor(Color.WHITE);
        placeholder.setBackgroundColor(Color.rgb(0x3F, 0x51, 0xB5));
        addView(placeholder, new LayoutParams(adSize.getWidthInPixels(getContext()),
                adSize.getHeightInPixels(getContext()), Gravity.CENTER));
        // Loading never fails here: the placeholder is reported as loaded and seen on the next
        // main-thread turn.
        responseInfo = ResponseInfo.standIn();
        MobileAds.post(() -> {
            if (!destroyed && adListener != null) {
                adListener.onAdLoaded();
                adListener.onAdImpression();
            }
        });
    }

    public void pause() {
    }

    public void resume() {
    }

    public void destroy() {
        destroyed = true;
        removeAllViews();
        adListener = null;
    }
}
