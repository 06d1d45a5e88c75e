/*
 * Opens the home screen in Robolectric and checks the shared frame around it: the title bar, coin
 * and star labels, the settings fragment's view and the single body child. A second test checks
 * that two stacked info dialogs are closed separately. Each test advances the main looper by a
 * fixed time so that posted work runs before the assertions.
 */
package app.game;

import android.app.Dialog;
import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.List;

import app.puzzles.PlayerProfile;
import app.util.AppPreferences;
import tek.games.net.jigsawpuzzle.R;
import tek.games.net.jigsawpuzzle.ui.activities.PuzzleListActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The themed frame every screen opens in. */
@RunWith(RobolectricTestRunner.class)
public class GameActivityTest {

    @Before
    public void setUp() {
        // Drops the preferences singleton left by an earlier test so each test reads fresh state.
        if (AppPreferences.isInitialized()) AppPreferences.getInstance(null).release();
    }

    @Test
    public void homeOpensInFrameWithTitleBarCoinsAndStars() {
        Context context = RuntimeEnvironment.getApplication();
        // The coins are added before the activity is built, so the label should show them on first
        // display.
        PlayerProfile.create(context, null).addCoins(250);

        GameActivity home = Robolectric.buildActivity(PuzzleListActivity.class).setup().get();
        // Delayed main-looper work, such as filling the frame, only runs once the simulated clock
        // moves.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(700));

        assertEquals(View.VISIBLE, home.findViewById(R.id.titleContainer).getVisibility());
        int coins = PlayerProfile.getInstance().getCoins();
        // Compared with getCoins() instead of a fixed 250, since the profile may already hold
        // coins.
        assertEquals(String.valueOf(coins), ((TextView) home.findViewById(R.id.lblGameCoins)).getText().toString());
        assertEquals(String.valueOf(PlayerProfile.getInstance().getStars()),
                ((TextView) home.findViewById(R.id.lblGameStars)).getText().toString());
        assertNotNull(home.settingsMenuFragment.getView());
        assertEquals(1, ((android.view.ViewGroup) home.findViewById(R.id.bodyContainer)).getChildCount());
    }

    @Test
    public void eachInfoDialogsOkClosesThatDialog() {
        GameActivity home = Robolectric.buildActivity(PuzzleListActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(700));
        boolean[] firstClosed = {false};
        home.showInfoDialog("one", result -> firstClosed[0] = true);
        home.showInfoDialog("two", null);
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        // The two most recently shown dialogs are the ones opened just above, in order.
        Dialog one = shown.get(shown.size() - 2);
        Dialog two = shown.get(shown.size() - 1);

        one.findViewById(R.id.btnPositiveResponse).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));

        assertTrue(firstClosed[0]);
        assertFalse(one.isShowing());
        // Closing the first dialog must leave the second one open.
        assertTrue(two.isShowing());
    }
}
