// Stand-in for the Facebook Audience Network AdSettings (not served): keeps the debug/test settings in memory.
package com.facebook.ads;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

public class AdSettings {
    private static final Set<String> testDevices = new HashSet<>();
    private static boolean debugBuild;
    private static boolean testMode;

    public static void setDebugBuild(boolean isDebug) {
        debugBuild = isDebug;
    }

    public static void setTestMode(boolean isTestMode) {
        testMode = isTestMode;
    }

    public static void clearTestDevices() {
        testDevices.clear();
    }

    public static void addTestDevices(Collection<String> deviceIds) {
        testDevices.addAll(deviceIds);
    }
}
