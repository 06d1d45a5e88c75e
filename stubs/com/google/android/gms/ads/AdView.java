// Stand-in for the Google Mobile Ads SDK (not served by the registry): no network; ads load at once and show a plain placeholder.
package com.google.android.gms.ads;

import android.content.Context;

public final class AdView extends BaseAdView {
    public AdView(Context context) {
        super(context);
    }
}
