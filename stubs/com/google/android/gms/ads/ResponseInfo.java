// Stand-in for the Google Mobile Ads SDK (not served by the registry): no network; ads load at once and show a plain placeholder.
package com.google.android.gms.ads;

public class ResponseInfo {
    private final String mediationAdapterClassName;

    public ResponseInfo(String mediationAdapterClassName) {
        this.mediationAdapterClassName = mediationAdapterClassName;
    }

    /** The stand-in serves every ad itself, so it names its own class. */
    static ResponseInfo standIn() {
        return new ResponseInfo(MobileAds.class.getName());
    }

    public String getMediationAdapterClassName() {
        return mediationAdapterClassName;
    }
}
