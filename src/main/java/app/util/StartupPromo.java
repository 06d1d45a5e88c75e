package app.util;

import android.app.Activity;

import java.util.Calendar;

/**
 * The promotion of the season for returning players: picks the seasonal animation of today's date
 * (and, on holidays, the coin sale) and hands it to the home screen through the settings
 * "currentSeasonalAnimation" and "isSaleTime".
 */
public class StartupPromo {

    private Activity activity;
    private String seasonalAnimation = "";
    private boolean saleTime = false;

    public void attach(Activity activity) {
        this.activity = activity;
    }

    /** Works out today's promotion. */
    public void load() {
        Calendar now = Calendar.getInstance();
        int month = now.get(Calendar.MONTH);
        int day = now.get(Calendar.DAY_OF_MONTH);
        saleTime = true;
        if (month == Calendar.JANUARY && day <= 7) seasonalAnimation = "newYear";
        else if (month == Calendar.FEBRUARY && day >= 7 && day <= 14) seasonalAnimation = "valentine";
        else if (month == Calendar.OCTOBER && day >= 24) seasonalAnimation = "halloween";
        else if (month == Calendar.NOVEMBER && day >= 20) seasonalAnimation = "thanksGiving";
        else if (month == Calendar.DECEMBER && day >= 15) seasonalAnimation = "xmass";
        else {
            saleTime = false;
            if (month == Calendar.DECEMBER || month <= Calendar.FEBRUARY) seasonalAnimation = "snowFall";
            else if (month <= Calendar.MAY) seasonalAnimation = "springTime";
            else if (month <= Calendar.AUGUST) seasonalAnimation = "summerTime";
            else seasonalAnimation = "leafFall";
        }
    }

    /** Hands the promotion to the home screen, which plays it at most once every two hours. */
    public void show() {
        if (activity == null) return;
        AppPreferences prefs = AppPreferences.getInstance(activity);
        prefs.putString("currentSeasonalAnimation", seasonalAnimation);
        prefs.putString("isSaleTime", String.valueOf(saleTime));
    }
}
