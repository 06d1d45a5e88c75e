/*
 * Keeps the consent answer as one string under a preferences key: empty while unanswered,
 * otherwise one of the two markers that saveConsent writes. A single instance is created from the
 * first non-null context, and it holds the application context when one exists. getInstance()
 * without an argument and isSupported only see that instance once it has been created.
 * requiresConsent combines a US-region check with a list of country codes, and every query
 * combines it with the stored marker.
 */
package ads;

import android.app.Activity;
import android.content.Context;

import java.util.Arrays;
import java.util.List;

import app.util.AppPreferences;
import app.util.Utility;
import dialogs.UserConsentDialog;

/**
 * Ad consent of the player, kept in the preferences. Players in the EEA, the UK, Switzerland and
 * the US are asked (UserConsentDialog is the form); their answer is personalized or
 * non-personalized ads. Everyone else counts as consenting.
 */
public class ConsentManager {

    private static final String CONSENT_KEY = "adConsentStatus";
    private static final String PERSONALIZED = "personalized";
    private static final String NON_PERSONALIZED = "non_personalized";
    /**
     * Codes are matched against the upper-cased country code, so entries must be upper case.
     */
    private static final List<String> CONSENT_REGIONS = Arrays.asList("AT", "BE", "BG", "HR", "CY", "CZ", "DK",
            "EE", "FI", "FR", "DE", "GR", "HU", "IE", "IT", "LV", "LT", "LU", "MT", "NL", "PL", "PT", "RO", "SK",
            "SI", "ES", "SE", "IS", "LI", "NO", "GB", "CH");

    private static ConsentManager instance;
    private final Context context;

    private ConsentManager(Context context) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    public static synchronized ConsentManager getInstance(Context context) {
        // Before an instance exists, a null context makes this return null.
        if (instance == null && context != null) {
            instance = new ConsentManager(context);
        }
        return instance;
    }

    public static ConsentManager get(Context context) {
        return getInstance(context);
    }

    public static ConsentManager getInstance() {
        return instance;
    }

    public static boolean isSupported() {
        return instance != null;
    }

    private String status() {
        return AppPreferences.get(context).getString(CONSENT_KEY, "");
    }

    public boolean requiresConsent(Context context) {
        return Utility.isUsRegion(context) || CONSENT_REGIONS.contains(Utility.getCountryCode(context).toUpperCase());
    }

    /** The stored state is read from the preferences, so it is always at hand. */
    public boolean isConsentInfoReady(Context context) {
        return AppPreferences.get(context) != null;
    }

    public boolean isConsentGiven() {
        // An empty answer outside the listed regions counts as consent, while a stored
        // non-personalized answer never does.
        return PERSONALIZED.equals(status()) || (status().length() == 0 && !requiresConsent(context));
    }

    public boolean isConsentGiven(Context context) {
        return isConsentGiven();
    }

    public boolean isOptedOut(Context context) {
        return NON_PERSONALIZED.equals(status());
    }

    public boolean needsConsentUpdate(Context context) {
        // In a consent region, anything other than personalized, including no answer yet, reports
        // that an update is needed.
        return requiresConsent(context) && !PERSONALIZED.equals(status());
    }

    public boolean hasConsentForm(Context context) {
        return requiresConsent(context);
    }

    public boolean isFormAvailable(Context context) {
        // The form is offered only on an activity that is not finishing.
        return context instanceof Activity && !((Activity) context).isFinishing();
    }

    public boolean isPrivacyOptionsRequired(Context context) {
        return requiresConsent(context);
    }

    public void showConsentForm(Activity activity, boolean fullscreen) {
        // Nothing is shown on a finishing activity or on a null one.
        if (isFormAvailable(activity)) {
            UserConsentDialog dialog = new UserConsentDialog(activity, fullscreen);
            dialog.setOwnerActivity(activity);
            dialog.show();
        }
    }

    public void saveConsent(Activity activity, boolean personalized) {
        // The answer is written through the instance's own context, whatever activity is passed.
        AppPreferences.get(context).putString(CONSENT_KEY, personalized ? PERSONALIZED : NON_PERSONALIZED);
    }

    public void reset() {
        // Back to empty, so isConsentGiven again depends only on the region.
        AppPreferences.get(context).putString(CONSENT_KEY, "");
    }
}
