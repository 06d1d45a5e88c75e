/*
 * Classifies the current screen by combining Utility.isTablet with the configuration's
 * orientation.
 */
package app.util;

import android.content.Context;
import android.content.res.Configuration;

/** The kind of screen the app runs on: phone or tablet, portrait or landscape. */
public enum LayoutUtils {
    PHONE_PORTRAIT, PHONE_LANDSCAPE, TABLET_PORTRAIT, TABLET_LANDSCAPE, UNKNOWN;

    public static LayoutUtils getLayoutType(Context context) {
        if (context == null) return UNKNOWN;
        Configuration config = context.getResources().getConfiguration();
        boolean tablet = Utility.isTablet(context);
        if (config.orientation == Configuration.ORIENTATION_LANDSCAPE) return tablet ? TABLET_LANDSCAPE : PHONE_LANDSCAPE;
        if (config.orientation == Configuration.ORIENTATION_PORTRAIT) return tablet ? TABLET_PORTRAIT : PHONE_PORTRAIT;
        // Any other orientation value, such as ORIENTATION_UNDEFINED, gives UNKNOWN.
        return UNKNOWN;
    }
}
