/*
 * Tests the notification paths. A push handed to CustomFirebaseMessagingService while the app is
 * in the background posts a notification, and onNewToken stores the token.
 * NotificationLookUpAlarmReceiver posts an inactivity reminder when the last use is three days
 * back and re-arms its alarm; tapping the reminder opens IntroLoadingActivity, which forwards to
 * PuzzleListActivity with notificationSource "inactivity". A one-hour gap posts nothing, and
 * DeviceBootReceiver leaves a single alarm about four hours ahead. Every test reads and writes the
 * shared AppPreferences store, which is released around each one.
 */
package tek.games.net.jigsawpuzzle.modules;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.Process;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import app.util.AppPreferences;
import tek.games.net.jigsawpuzzle.ui.activities.IntroLoadingActivity;
import tek.games.net.jigsawpuzzle.ui.activities.PuzzleListActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Push messages and the inactivity reminder. */
@RunWith(RobolectricTestRunner.class)
public class NotificationsTest {

    /**
     * Set to the Robolectric application before each test.
     */
    private Context context;

    /**
     * Runs both before and after each test, so no state stays in the singleton past the test that
     * wrote it.
     */
    @Before
    @After
    public void releaseSettings() {
        // the settings store is a process-wide singleton: start each test from a fresh one
        if (AppPreferences.isInitialized()) AppPreferences.getInstance(null).release();
        context = RuntimeEnvironment.getApplication();
    }

    /**
     * Robolectric's shadow NotificationManager keeps every posted notification, so tests can count
     * and read them.
     */
    private List<Notification> notifications() {
        return shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    @Test
    public void pushMessageHandedToServicePostsNotificationAndTokenIsKept() {
        // the app is in the background, as when the system delivers a push
        ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo(
            context.getPackageName(), Process.myPid(), null);
        // IMPORTANCE_CACHED makes the process look backgrounded; the messaging library displays a
        // notification message itself only when the app is not in the foreground.
        process.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
        shadowOf((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(Collections.singletonList(process));
        CustomFirebaseMessagingService service = Robolectric.setupService(CustomFirebaseMessagingService.class);
        // Imitates a delivered push: sender, message id, a flag for a notification payload, and
        // its title and body as extras.
        Intent message = new Intent("com.google.android.c2dm.intent.RECEIVE");
        message.putExtra("from", "1234");
        message.putExtra("google.message_id", "m-1");
        message.putExtra("gcm.n.e", "1");
        message.putExtra("gcm.notification.title", "New puzzles");
        message.putExtra("gcm.notification.body", "Ten new puzzles are waiting");

        // handleIntent is the library's entry that parses the intent and posts the notification,
        // so the delivery path is skipped.
        service.handleIntent(message);
        service.onNewToken("token-1");

        assertEquals(1, notifications().size());
        assertEquals("Ten new puzzles are waiting",
            String.valueOf(notifications().get(0).extras.getCharSequence(Notification.EXTRA_TEXT)));
        // The token from onNewToken is expected under the "FCMInstanceID" key.
        assertEquals("token-1", AppPreferences.getInstance(context).getString("FCMInstanceID", ""));
    }

    @Test
    public void reminderAfterLongGapOpensAppAtHomeWithItsExtras() throws Exception {
        AppPreferences prefs = AppPreferences.getInstance(context);
        // Both values are stored as strings. 3 * 24 * 3600 * 1000 = 259,200,000 ms puts the last
        // use three days back.
        prefs.putString("appUsageCounter", "5");
        prefs.putString("appLastUsageTime", String.valueOf(new Date().getTime() - 3L * 24 * 3600 * 1000));

        new NotificationLookUpAlarmReceiver().onReceive(context, new Intent("tek.games.net.jigsawpuzzle.LOOK_UP"));

        // The receiver schedules its next look-up while it runs, so an alarm exists right after
        // onReceive.
        assertNotNull(shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm());
        assertEquals(1, notifications().size());
        // getSavedIntent recovers the intent inside the PendingIntent, showing which activity a
        // tap opens.
        Intent tap = shadowOf(notifications().get(0).contentIntent).getSavedIntent();
        assertEquals(IntroLoadingActivity.class.getName(), tap.getComponent().getClassName());

        ActivityController<IntroLoadingActivity> splash = Robolectric.buildActivity(IntroLoadingActivity.class, tap).setup();
        Intent home = null;
        // Up to 200 polls, each advancing the main looper by 100 ms of fake time (20 s in all),
        // plus 5 ms of real sleep so the splash's background threads can progress. The loop stops
        // at the first recorded activity start.
        for (int i = 0; i < 200 && home == null; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(5);
            home = shadowOf(splash.get()).getNextStartedActivity();
        }
        assertNotNull(home);
        assertEquals(PuzzleListActivity.class.getName(), home.getComponent().getClassName());
        // The reminder's extra must survive the splash screen and reach the home screen.
        assertEquals("inactivity", home.getStringExtra("notificationSource"));
    }

    @Test
    public void shortGapPostsNoReminderAndBootReArmsTheAlarm() {
        // 3600 * 1000 = 3,600,000 ms puts the last use one hour back, too recent for a reminder.
        AppPreferences.getInstance(context).putString("appLastUsageTime", String.valueOf(new Date().getTime() - 3600 * 1000));
        new NotificationLookUpAlarmReceiver().onReceive(context, new Intent("tek.games.net.jigsawpuzzle.LOOK_UP"));
        assertTrue(notifications().isEmpty());

        // the look-up re-armed itself at 15 h; a boot re-arms it at 4 h
        AlarmManager alarms = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // Read before the boot receiver runs, so trigger time minus now is at least the intended
        // delay; the upper bound below allows one extra minute for this.
        long now = new Date().getTime();
        new DeviceBootReceiver().onReceive(context, new Intent(Intent.ACTION_BOOT_COMPLETED));
        // One alarm after the boot, so the boot's alarm takes the place of the look-up's instead
        // of adding a second.
        assertEquals(1, shadowOf(alarms).getScheduledAlarms().size());
        long inMs = shadowOf(alarms).peekNextScheduledAlarm().getTriggerAtMs() - now;
        // Range: above 3 h (10,800,000 ms) and at most 4 h plus a minute (14,460,000 ms). The
        // value is printed if the check fails.
        assertTrue(String.valueOf(inMs), inMs > 3 * 3600 * 1000 && inMs <= 4 * 3600 * 1000 + 60000);
    }
}
