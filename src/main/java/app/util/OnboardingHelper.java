package app.util;

import android.content.Context;

/** Decides, once, whether a new player starts with the templated tutorial puzzle. */
public final class OnboardingHelper {

    private OnboardingHelper() {
    }

    /** A fresh install (no start counted yet) gets the first templated tutorial; others don't. */
    public static void prepareOnboarding(Context context) {
        AppPreferences prefs = AppPreferences.getInstance(context);
        if (prefs.getString("enableFirstTemplatedTutorial", "").length() == 0) {
            boolean firstRun = prefs.getInt("appUsageCounter", 0) == 0;
            prefs.putString("enableFirstTemplatedTutorial", String.valueOf(firstRun));
        }
    }
}
