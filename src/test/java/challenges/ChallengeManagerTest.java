/*
 * Checks that the "Beginner" challenge derives its goal progress from the completion records a
 * PlayerProfile stores. After two records, the first goal shows 4, the second 1 and the third 0. A
 * third record that is fast enough raises the third goal to 1 and completes the challenge.
 */
package challenges;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import app.puzzles.PlayerProfile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ChallengeManagerTest {

    @Test
    public void goalsCountTheRecordsAndATooSlowPuzzleMissesTheDurationGoal() {
        Context context = RuntimeEnvironment.getApplication();
        PlayerProfile profile = PlayerProfile.create(context, null);
        // The last argument is the duration: 11 * 60 = 660 for sun, which leaves the third goal at
        // 0 below, while ruby's 9 * 60 = 540 later counts for it.
        profile.recordCompletion("sun", 10, 3, "assets/metaData/10x7.json", 70, false, 11 * 60);
        profile.recordCompletion("moon", 10, 1, "assets/metaData/7x5.json", 35, false, 60);

        Challenge beginner = ChallengeManager.getInstance(context).getChallenge("Beginner", true);
        List<ChallengeGoal> goals = beginner.getGoals();
        assertEquals(4, goals.get(0).getProgress());
        assertEquals(1, goals.get(1).getProgress());
        assertEquals(0, goals.get(2).getProgress());
        assertFalse(beginner.isCompleted());

        profile.recordCompletion("ruby", 10, 1, "assets/metaData/10x7.json", 70, false, 9 * 60);
        // Fetched again after the new record, so progress is read from a fresh getChallenge call.
        beginner = ChallengeManager.getInstance(context).getChallenge("Beginner", true);
        assertEquals(1, beginner.getGoals().get(2).getProgress());
        assertTrue(beginner.isCompleted());
    }
}
