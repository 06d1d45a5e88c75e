/*
 * Handles the look-up alarm: records when it fired, schedules the next one with a longer delay
 * than the boot receiver uses, and checks the stored last-usage time.
 */
package tek.games.net.jigsawpuzzle.modules;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.util.Date;

import app.util.AppPreferences;
import app.util.IntentHelper;
import app.util.Utility;

public class NotificationLookUpAlarmReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent == null || context == null) return;
        try {
            // This instance supplies the appLastUsageTime read and is committed at the end, while
            // the alarm time is written through getInstance.
            AppPreferences prefs = AppPreferences.createInstance(context, false);
            AppPreferences.getInstance(context).putString("lastLookUpAlarmTime", String.valueOf(new Date().getTime()));
            IntentHelper.scheduleLookUpAlarm(context, 54000000L);
            long lastUsage = prefs.getLong("appLastUsageTime", 0L);
            if (lastUsage > 0) {
                // Example: last usage 1,000 and now 5,000 give 4,000, which goes to
                // notifyInactivity; a zero or negative difference instead stores now as the usage
                // time.
                long countDiff = new Date().getTime() - lastUsage;
                if (countDiff > 0)
                    IntentHelper.notifyInactivity(context, countDiff);
                else
                    AppPreferences.getInstance(context).putString("appLastUsageTime", String.valueOf(new Date().getTime()));
            }
            prefs.commit();
        } catch (Exception e) {
            Utility.reportException(e);
        }
    }
}
