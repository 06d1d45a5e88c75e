// Stand-in for the AdMob mediation adapter of the Google Mobile Ads SDK (not served): only its class is used, as the key of network extras.
package com.google.ads.mediation.admob;

public final class AdMobAdapter {
}
