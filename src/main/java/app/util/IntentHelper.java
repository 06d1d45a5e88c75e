/*
 * Drives the reminder cycle. setupNotifications creates the channel on Android 8 and later and
 * arms a one-shot alarm aimed at NotificationLookUpAlarmReceiver. notifyInactivity posts nothing
 * below a two-day gap; otherwise it posts a notification whose tap restarts the app at
 * IntroLoadingActivity, with extras naming the source and the whole days of inactivity.
 */
package app.util;

import android.app.AlarmManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import java.util.Date;

import tek.games.net.jigsawpuzzle.R;
import tek.games.net.jigsawpuzzle.modules.NotificationLookUpAlarmReceiver;
import tek.games.net.jigsawpuzzle.ui.activities.IntroLoadingActivity;

/** Reminder notifications: the look-up alarm, the inactivity notification and the start extras. */
public final class IntentHelper {

    public static final String CHANNEL_ID = "reminders";
    /** Days without use after which the look-up posts the reminder. */
    private static final long INACTIVITY_GAP_MS = 2L * 24L * 60L * 60L * 1000L;
    /**
     * 54,000,000 ms, so the first look-up comes 15 hours after setup.
     */
    private static final long FIRST_LOOK_UP_MS = 54000000L;
    /**
     * Serves both as the notification id and as the PendingIntent request code, so a new reminder
     * replaces one that is still showing.
     */
    private static final int INACTIVITY_NOTIFICATION_ID = 4001;

    private IntentHelper() {
    }

    /** Makes the reminder channel and arms the look-up alarm. */
    public static void setupNotifications(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            if (manager != null) {
                manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    context.getString(R.string.util_reminder_channel), NotificationManager.IMPORTANCE_DEFAULT));
            }
        }
        scheduleLookUpAlarm(context, FIRST_LOOK_UP_MS);
    }

    /** Arms NotificationLookUpAlarmReceiver to run after delayMs (replacing an earlier alarm). */
    public static void scheduleLookUpAlarm(Context context, long delayMs) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (alarmManager == null) return;
        Intent intent = new Intent(context, NotificationLookUpAlarmReceiver.class);
        intent.setAction("tek.games.net.jigsawpuzzle.LOOK_UP");
        // A fixed request code 0 and the same action make this PendingIntent match the earlier
        // one, and that match is how set() replaces its alarm; FLAG_IMMUTABLE is required for
        // PendingIntents on Android 12 and later.
        PendingIntent pending = PendingIntent.getBroadcast(context, 0, intent,
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        // RTC_WAKEUP fires at a wall-clock time and wakes the device; set() lets the system delay
        // delivery to batch alarms.
        alarmManager.set(AlarmManager.RTC_WAKEUP, new Date().getTime() + delayMs, pending);
    }

    /** After a long enough gap since the last use, posts the reminder that opens the app. */
    public static void notifyInactivity(Context context, long gapMs) {
        if (gapMs < INACTIVITY_GAP_MS) return;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            // Created here when missing, so the post below has a channel on Android 8 and later
            // even when setupNotifications has not run in this process.
            if (manager != null && manager.getNotificationChannel(CHANNEL_ID) == null) {
                manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    context.getString(R.string.util_reminder_channel), NotificationManager.IMPORTANCE_DEFAULT));
            }
        }
        Intent intent = new Intent(context, IntroLoadingActivity.class);
        // The tap opens IntroLoadingActivity as the only activity of a fresh task.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        intent.putExtra("notificationSource", "inactivity");
        // Whole days, rounded down: a gap of 3.5 days sends 3.
        intent.putExtra("inactiveDays", (int) (gapMs / (24L * 60L * 60L * 1000L)));
        PendingIntent pending = PendingIntent.getActivity(context, INACTIVITY_NOTIFICATION_ID, intent,
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_four_puzzle_pieces_alt_white_48dp)
            .setContentTitle(context.getString(R.string.util_reminder_title))
            .setContentText(context.getString(R.string.util_reminder_text))
            .setContentIntent(pending)
            .setAutoCancel(true);
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager != null) manager.notify(INACTIVITY_NOTIFICATION_ID, builder.build());
    }

    /** Extras of a start that did not come from a notification. */
    public static void addDefaultExtras(Intent intent) {
        intent.putExtra("showInterstitialAd", false);
    }
}
