package app.util;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;

import java.util.Locale;

/** The application context and the app's chosen language ("userSelectedAppLanguage"). */
public final class AppComponents {

    private static final String LANGUAGE_KEY = "userSelectedAppLanguage";

    private AppComponents() {
    }

    /** The application context, with the chosen language applied. */
    public static Context getAppContext(Context context) {
        Context app = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        return wrapLocale(app);
    }

    /** A context whose resources use the chosen language; the context itself when none is chosen. */
    public static Context wrapLocale(Context context) {
        String code = AppPreferences.getInstance(context).getString(LANGUAGE_KEY, "");
        if (code.length() == 0) return context;
        Locale locale = new Locale(code);
        Locale.setDefault(locale);
        Configuration config = new Configuration(context.getResources().getConfiguration());
        config.setLocale(locale);
        return context.createConfigurationContext(config);
    }

    /** Keeps the chosen language and re-creates the screen in it. */
    public static void applyLocale(Activity activity, String code) {
        if (activity == null || code == null || code.length() == 0) return;
        AppPreferences prefs = AppPreferences.getInstance(activity);
        if (code.equalsIgnoreCase(prefs.getString(LANGUAGE_KEY, ""))) return;
        prefs.putString(LANGUAGE_KEY, code.toLowerCase(Locale.ROOT));
        prefs.commit();
        activity.recreate();
    }
}
