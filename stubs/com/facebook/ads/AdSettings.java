// Stand-in for the Facebook Audience Network AdSettings (not served): takes the debug/test settings; no network reads them.
package com.facebook.ads;

import java.util.Collection;

public class AdSettings {

    public static void setDebugBuild(boolean isDebug) {
    }

    public static void setTestMode(boolean isTestMode) {
    }

    public static void clearTestDevices() {
    }

    public static void addTestDevices(Collection<String> deviceIds) {
    }
}
