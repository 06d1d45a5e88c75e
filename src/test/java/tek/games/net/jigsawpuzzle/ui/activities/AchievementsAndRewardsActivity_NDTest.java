/*
 * Checks the challenge screen against a profile seeded with two completions, with the Beginner
 * group chosen in settings before the activity is built. page() finds the page that the ViewPager2
 * shows, and collect() taps its collect button and then confirms the dialog it opens. One test
 * collects twice and expects the coins to grow only once; the other opens the info dialog and
 * counts its rows.
 */
package tek.games.net.jigsawpuzzle.ui.activities;

import android.content.Context;
import android.os.Looper;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

import dialogs.CompletionHistoryDialog;

import app.puzzles.PlayerProfile;
import app.util.AppPreferences;
import tek.games.net.jigsawpuzzle.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AchievementsAndRewardsActivity_NDTest {

    /**
     * Steps the main looper by 100 ms per round with a 10 ms real sleep; ms rounds up to whole
     * rounds.
     */
    private static void idle(long ms) throws InterruptedException {
        for (long t = 0; t < ms; t += 100) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(10);
        }
    }

    /**
     * ViewPager2 holds its pages in a RecyclerView as its first child, so the shown page is the
     * layout manager's view at the current position; the result is null if that page is not laid
     * out.
     */
    private static View page(AchievementsAndRewardsActivity_ND activity) {
        ViewPager2 pager = activity.findViewById(R.id.challengesViewPager);
        RecyclerView pages = (RecyclerView) pager.getChildAt(0);
        return pages.getLayoutManager().findViewByPosition(pager.getCurrentItem());
    }

    private static void collect(AchievementsAndRewardsActivity_ND activity) throws InterruptedException {
        page(activity).findViewById(R.id.btnCollectReward).performClick();
        idle(500);
        // The latest dialog is the one the collect button opened; its positive button confirms the
        // collect.
        ShadowDialog.getLatestDialog().findViewById(R.id.btnPositiveResponse).performClick();
        idle(1500);
    }

    @Test
    public void completedChallengeCreditsItsCoinsOnceAndRefusesASecondCollect() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        PlayerProfile profile = PlayerProfile.create(context, null);
        // Beginner: 5 stars, 2 puzzles of 70 pieces or more, one of them within 10 minutes
        profile.recordCompletion("sun", 0, 3, "assets/metaData/10x7.json", 70, false, 540);
        // The stars 3 and 2 add up to the five stars the comment above names.
        profile.recordCompletion("moon", 0, 2, "assets/metaData/10x7.json", 70, false, 900);
        // Set before the activity is built, so the screen opens on the Beginner group.
        AppPreferences.getInstance(context).putString("ChallengeDifficultyGroupGroupSelectedItem", "Beginner");
        int coins = profile.getCoins();

        AchievementsAndRewardsActivity_ND activity = Robolectric.buildActivity(AchievementsAndRewardsActivity_ND.class).setup().get();
        idle(500);
        collect(activity);
        // The Beginner challenge pays 75 coins, and the loading indicator must be gone once the
        // reward is in.
        assertEquals(coins + 75, profile.getCoins());
        assertEquals(View.GONE, activity.findViewById(R.id.loadingIndicator).getVisibility());

        collect(activity);
        // A second collect leaves the balance unchanged.
        assertEquals(coins + 75, profile.getCoins());
    }

    @Test
    public void infoListsTheCountedCompletions() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        PlayerProfile profile = PlayerProfile.create(context, null);
        profile.recordCompletion("sun", 0, 3, "assets/metaData/10x7.json", 70, false, 540);
        profile.recordCompletion("moon", 0, 2, "assets/metaData/10x7.json", 70, false, 900);
        AppPreferences.getInstance(context).putString("ChallengeDifficultyGroupGroupSelectedItem", "Beginner");

        AchievementsAndRewardsActivity_ND activity = Robolectric.buildActivity(AchievementsAndRewardsActivity_ND.class).setup().get();
        idle(500);
        page(activity).findViewById(R.id.btnChallengeInfo).performClick();
        idle(500);
        assertTrue(ShadowDialog.getLatestDialog() instanceof CompletionHistoryDialog);
        RecyclerView list = ShadowDialog.getLatestDialog().findViewById(R.id.puzzleHistoryList);
        // Both completions recorded above must be listed.
        assertEquals(2, list.getAdapter().getItemCount());
    }
}
