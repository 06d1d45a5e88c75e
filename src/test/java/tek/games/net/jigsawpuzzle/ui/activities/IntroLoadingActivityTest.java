package tek.games.net.jigsawpuzzle.ui.activities;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

import app.util.AppPreferences;
import app.util.Utility;
import tek.games.net.jigsawpuzzle.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The start screen: loading steps to home, deep links and the install source. */
@RunWith(RobolectricTestRunner.class)
public class IntroLoadingActivityTest {

    private Context context;

    @Before
    @After
    public void releaseSettings() {
        // the settings store is a process-wide singleton: start each test from a fresh one
        if (AppPreferences.isInitialized()) AppPreferences.getInstance(null).release();
        context = RuntimeEnvironment.getApplication();
    }

    private AppPreferences prefs() {
        return AppPreferences.getInstance(context);
    }

    /**
     * Runs the splash until it starts the next screen; returns that screen's intent. The loading
     * steps run on their own thread, so the clock only keeps pace with real time: run faster, the
     * 8 s fallback would navigate before the steps are done.
     */
    static Intent runSplash(ActivityController<IntroLoadingActivity> controller) throws Exception {
        for (int i = 0; i < 400; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(50);
            Intent next = shadowOf(controller.get()).getNextStartedActivity();
            if (next != null) return next;
        }
        return null;
    }

    @Test
    public void laterStartLoadsToHundredPercentAndOpensHome() throws Exception {
        prefs().putString("appUsageCounter", "5");
        ActivityController<IntroLoadingActivity> controller =
            Robolectric.buildActivity(IntroLoadingActivity.class, new Intent(context, IntroLoadingActivity.class)).setup();

        Intent next = runSplash(controller);

        assertNotNull(next);
        assertEquals(PuzzleListActivity.class.getName(), next.getComponent().getClassName());
        TextView label = controller.get().findViewById(R.id.lblPleaseWait);
        assertTrue(label.getText().toString(), label.getText().toString().endsWith(" 100%"));
        assertTrue(controller.get().isFinishing());
        assertEquals(6, prefs().getInt("appUsageCounter", 0));
    }

    @Test
    public void deepLinkWithEventNameIsTracked() throws Exception {
        prefs().putString("appUsageCounter", "5");
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("https://links.jigsaw.example/open?eventname=spring_promo"))
            .addCategory(Intent.CATEGORY_BROWSABLE);
        // the manifest's filters send the link to the start screen
        link.setClassName(context, context.getPackageManager().resolveActivity(link, 0).activityInfo.name);
        assertEquals(IntroLoadingActivity.class.getName(), link.getComponent().getClassName());

        assertNotNull(runSplash(Robolectric.buildActivity(IntroLoadingActivity.class, link).setup()));

        String log = Utility.getDiagnostics();
        assertTrue(log, log.contains("deep_link") && log.contains("action=spring_promo"));
    }

    @Test
    public void shareTokenInMarketReferrerSetsInstallSource() throws Exception {
        prefs().putString("appUsageCounter", "1");
        Intent start = new Intent(context, IntroLoadingActivity.class);
        // the token of a score share link, as the app makes it
        start.putExtra("market_referrer", Utility.hashWithSalt("requestPostBodyHash", "puzzle-42"));

        assertNotNull(runSplash(Robolectric.buildActivity(IntroLoadingActivity.class, start).setup()));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));

        assertEquals("scoreShare", prefs().getString("appInstallSource", ""));
    }
}
