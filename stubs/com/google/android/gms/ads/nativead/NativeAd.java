// Stand-in for the Google Mobile Ads SDK (not served by the registry): no network; ads load at once and show a plain placeholder.
package com.google.android.gms.ads.nativead;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import com.google.android.gms.ads.OnPaidEventListener;
import com.google.android.gms.ads.ResponseInfo;

/** A placeholder native ad: fixed plain texts and a one-colour icon. */
public class NativeAd {
    private final Image icon;
    private final ResponseInfo responseInfo = new ResponseInfo(NativeAd.class.getName());

    public NativeAd(Context context) {
        Bitmap bitmap = Bitmap.createBitmap(48, 48, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.rgb(0x3F, 0x51, 0xB5));
        BitmapDrawable drawable = new BitmapDrawable(context.getResources(), bitmap);
        icon = new Image() {
            @Override
            public Drawable getDrawable() {
                return drawable;
            }
        };
    }

    /**
     * Every asset is fixed here: the same texts, no price, store or star rating, and a flat
     * 48-pixel icon.
     */
    public String getHeadline() {
        return "Ad";
    }

    public String getBody() {
        return "Placeholder ad";
    }

    public String getCallToAction() {
        return "Open";
    }

    public String getPrice() {
        return null;
    }

    public String getStore() {
        return null;
    }

    public String getAdvertiser() {
        return "Stand-in";
    }

    public Double getStarRating() {
        return null;
    }

    public Image getIcon() {
        return icon;
    }

    public ResponseInfo getResponseInfo() {
        return responseInfo;
    }

    /**
     * Paid events are never reported and destroy does nothing in this stub.
     */
    public void setOnPaidEventListener(OnPaidEventListener listener) {
    }

    public void destroy() {
    }

    public interface OnNativeAdLoadedListener {
        void onNativeAdLoaded(NativeAd nativeAd);
    }

    public abstract static class Image {
        public abstract Drawable getDrawable();
    }
}
