/*
 * Robolectric tests for the completion-history screen. Each test records completions on a freshly
 * created PlayerProfile and then starts PuzzleHistoryActivity_ND. It pumps the main looper with
 * idle so the screen's loading can finish. Only then does it check the list, the paging controls,
 * the dialogs and the intents the screen started.
 */
package tek.games.net.jigsawpuzzle.ui.activities;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import app.puzzles.CatalogItem;
import app.puzzles.PlayerProfile;
import app.puzzles.PuzzleEntry;
import tek.games.net.jigsawpuzzle.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PuzzleHistoryActivity_NDTest {

    /**
     * Advances the main looper in 100 ms steps, so ms is rounded up to whole steps: idle(2000)
     * takes 20 steps and idle(50) takes one. idleFor only moves Robolectric's simulated clock, so
     * the short real sleep gives work on other threads time to post back before the next step.
     */
    private static void idle(long ms) throws InterruptedException {
        for (long t = 0; t < ms; t += 100) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(10);
        }
    }

    @Test
    public void listsCompletionsNewestFirstAndReplaysOne() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        PlayerProfile profile = PlayerProfile.create(context, null);
        List<String> uuids = new ArrayList<>();
        // Collects distinct uuids of catalog items that have a local file, so the replay below
        // opens a puzzle that exists on disk. The contains check drops an item listed in more than
        // one section. The test needs at least two, or uuids.get(1) throws.
        for (PuzzleEntry section : profile.getEntries(false)) {
            for (CatalogItem item : section.getItems()) {
                if (item.resolveLocalPath(context, true).length() > 0 && !uuids.contains(item.getUuid())) uuids.add(item.getUuid());
            }
        }
        // The two records differ in coins (10 vs 20) and in the last argument, 95 vs 300, which
        // the list shows as duration. The 35 matches the 7x5 grid, 7 × 5 = 35 pieces. The second
        // call is the newer one.
        profile.recordCompletion(uuids.get(0), 10, 1, "assets/metaData/7x5.json", 35, false, 95);
        profile.recordCompletion(uuids.get(1), 20, 2, "assets/metaData/7x5.json", 35, true, 300);

        PuzzleHistoryActivity_ND activity = Robolectric.buildActivity(PuzzleHistoryActivity_ND.class).setup().get();
        idle(2000);
        RecyclerView list = activity.findViewById(R.id.puzzleHistoryList);
        assertEquals(2, list.getAdapter().getItemCount());
        // findViewByPosition returns null until the list has been laid out, which the idle above
        // allows for. Position 0 must be the second record because the list shows the newest
        // first.
        View newest = list.getLayoutManager().findViewByPosition(0);
        assertEquals("20", ((TextView) newest.findViewById(R.id.lblGameCoins)).getText().toString());
        // 300 seconds is 5 minutes, shown as hours, minutes and seconds: "00:05:00".
        assertEquals("00:05:00", ((TextView) newest.findViewById(R.id.lblGameDuration)).getText().toString());

        // Tapping the thumbnail opens a start dialog, and its start button launches the play
        // screen for the tapped record's puzzle, uuids.get(1).
        newest.findViewById(R.id.pnlThumbnailHolder).performClick();
        idle(1000);
        Dialog config = ShadowDialog.getLatestDialog();
        config.findViewById(R.id.btnStartNow).performClick();
        idle(1500);
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(PuzzlePlayActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(uuids.get(1), started.getStringExtra("puzzleUUID"));
    }

    @Test
    public void moreCompletionsThanAPageArePaged() throws Exception {
        PlayerProfile profile = PlayerProfile.create(RuntimeEnvironment.getApplication(), null);
        // 21 records, one more than the 20 a page holds, so page one lists 20 and page two lists
        // 1.
        for (int i = 0; i < 21; i++) {
            profile.recordCompletion("sun", 1, 1, "assets/metaData/7x5.json", 35, false, 60);
        }
        PuzzleHistoryActivity_ND activity = Robolectric.buildActivity(PuzzleHistoryActivity_ND.class).setup().get();
        idle(600);
        RecyclerView list = activity.findViewById(R.id.puzzleHistoryList);
        assertEquals(20, list.getAdapter().getItemCount());
        // Show more replaces the adapter's contents with the next page rather than appending, so
        // the count drops from 20 to 1. The label then reads "21 - 21 of 21".
        activity.findViewById(R.id.btnShowMore).performClick();
        idle(600);
        assertEquals(1, list.getAdapter().getItemCount());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.btnPreviousPage).getVisibility());
        assertEquals("21 - 21 of 21 completed puzzles", ((TextView) activity.findViewById(R.id.txtHistoryItemsCount)).getText().toString());
    }

    @Test
    public void withoutCompletionsShowsTheEmptyLabel() throws Exception {
        // The profile is created with no completions, so the screen must show its empty label.
        PlayerProfile.create(RuntimeEnvironment.getApplication(), null);
        PuzzleHistoryActivity_ND activity = Robolectric.buildActivity(PuzzleHistoryActivity_ND.class).setup().get();
        idle(600);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.txtNoHistoryFound).getVisibility());
    }

    @Test
    public void shareSendsTheRecordsImage() throws Exception {
        // The record's puzzle id "sun" is expected back as the pid parameter at the end of the
        // share text.
        PlayerProfile.create(RuntimeEnvironment.getApplication(), null).recordCompletion("sun", 10, 1, "assets/metaData/7x5.json", 35, false, 95);
        PuzzleHistoryActivity_ND activity = Robolectric.buildActivity(PuzzleHistoryActivity_ND.class).setup().get();
        idle(2000);
        RecyclerView list = activity.findViewById(R.id.puzzleHistoryList);
        list.getLayoutManager().findViewByPosition(0).findViewById(R.id.btnItemShare).performClick();
        idle(500);
        // The share button first opens a dialog; the test answers it with the negative button and
        // then expects the share intent.
        ShadowDialog.getLatestDialog().findViewById(R.id.btnNegativeResponse).performClick();
        Intent shared = null;
        // The image is produced asynchronously, so this polls up to 60 times, about 6 s of looper
        // time. If nothing starts, shared stays null and the next line fails with a
        // NullPointerException.
        for (int i = 0; i < 60 && shared == null; i++) {
            idle(100);
            shared = shadowOf(activity).getNextStartedActivity();
        }
        assertEquals(Intent.ACTION_SEND, shared.getAction());
        assertEquals("image/jpeg", shared.getType());
        assertTrue(shared.getParcelableExtra(Intent.EXTRA_STREAM) instanceof Uri);
        assertTrue(shared.getStringExtra(Intent.EXTRA_TEXT).endsWith("&pid=sun"));
    }
}
