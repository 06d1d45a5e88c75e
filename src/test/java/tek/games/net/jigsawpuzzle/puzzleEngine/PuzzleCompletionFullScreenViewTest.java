/*
 * Drives a whole game under Robolectric, from a saved, paused puzzle to the completion screen, and
 * checks what that screen's buttons do. solve() seeds the usage counter and resets the ad manager.
 * It then builds a fresh profile with sun saved in its history, starts the play activity with the
 * puzzle's extras, waits for the board and lets auto-play finish before returning the completion
 * view. Each test calls solve() once, taps one button and checks coins on the shared profile
 * field, the next-puzzle list, the saved image, a started intent or a dialog. AppPreferences and
 * AdManager outlive a test, so solve() and the @After method reset what the tests change.
 */
package tek.games.net.jigsawpuzzle.puzzleEngine;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import androidx.recyclerview.widget.RecyclerView;

import java.io.InputStream;
import java.util.ArrayList;
import java.time.Duration;

import ads.AdManager;
import app.puzzles.CatalogItem;
import app.puzzles.PlayerProfile;
import app.puzzles.PuzzleRecord;
import app.util.AppConfig;
import app.util.AppPreferences;
import menu.ExitAction;
import tek.games.net.jigsawpuzzle.R;
import tek.games.net.jigsawpuzzle.ui.activities.PuzzleListActivity;
import tek.games.net.jigsawpuzzle.ui.activities.PuzzlePlayActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The completion screen after a puzzle of 35 pieces worth 15 coins and 2 stars is solved. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w1280dp-h800dp-land-mdpi")
public class PuzzleCompletionFullScreenViewTest {
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Set by solve(); tests read coins and history from this instance after the game, while a
     * second PlayerProfile.create stands for a restart.
     */
    private PlayerProfile profile;
    private PuzzlePlayActivity activity;

    /**
     * Advances the main looper by 50 ms of virtual time per step and sleeps 20 ms of real time, so
     * work on other threads can keep up; ms rounds up to whole steps, so idle(120) runs three
     * steps (150 ms of looper time) and idle(0) runs none.
     */
    private static void idle(long ms) throws InterruptedException {
        for (long t = 0; t < ms; t += 50) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
    }

    /** Plays the saved puzzle with the config dialog's extras and lets auto-play solve it. */
    private PuzzleCompletionFullScreenView solve(int appUsage) throws InterruptedException {
        // Stored as a string; the bonus-video tests pass 5 and the others pass 0.
        AppPreferences.getInstance(context).putString("appUsageCounter", String.valueOf(appUsage));
        // The ad manager is a singleton, so without this reset a video state from an earlier test
        // would carry into this one.
        if (AdManager.hasInstance()) AdManager.getInstance().reset(false);
        profile = PlayerProfile.create(context, null);
        // every move saves the game: sun is a paused game of My Puzzles when it is completed
        String sun = profile.findItem("sun").toJsonString();
        profile.saveHistory(CatalogItem.fromGameState(sun, true, false, "assets/metaData/7x5.json", 10), false);
        profile.getEntries(false);
        Intent intent = new Intent(context, PuzzlePlayActivity.class);
        intent.putExtra("puzzleItem", sun);
        intent.putExtra("rotationEnabled", false);
        intent.putExtra("puzzleUUID", "sun");
        intent.putExtra("metaDataPath", "assets/metaData/7x5.json");
        intent.putExtra("puzzleImagePath", "assets/puzzles/sun.jpg");
        // These two awards are the 15 coins and 2 stars the first test reads back from the labels,
        // the profile and the stored record.
        intent.putExtra("puzzleCoinAward", 15);
        intent.putExtra("puzzleStarAward", 2);
        activity = Robolectric.buildActivity(PuzzlePlayActivity.class, intent).setup().get();
        View board = activity.findViewById(R.id.mainLayout);
        // Waits up to 400 steps, 20 s of looper time, for the board to show; if it never does, the
        // loop ends quietly and auto-play is still started.
        for (int i = 0; i < 400 && board.getVisibility() != View.VISIBLE; i++) idle(50);
        activity.onMenuAction(ExitAction.AUTO_PLAY);
        // An entry in the profile's history is taken as the sign that the solved game was
        // recorded; the wait is bounded at 600 steps, 30 s of looper time.
        for (int i = 0; i < 600 && profile.getHistory().isEmpty(); i++) idle(50);
        idle(2500);
        return activity.findViewById(R.id.completionViewAlt);
    }

    /**
     * AppPreferences keeps values between tests, so the spinner switches that only the spinner
     * test turns on are set back to false after every test.
     */
    @After
    public void spinnerOff() {
        AppPreferences.getInstance(context).putString("allowSpinnerView", "false");
        AppPreferences.getInstance(context).putString("isSpinnerViewEnabled", "false");
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    @Test
    public void showsTheAwardsCreditsThemAndKeepsTheRecordAfterARestart() throws Exception {
        PuzzleCompletionFullScreenView view = solve(0);
        assertTrue(((PuzzleBoardView) activity.findViewById(R.id.puzzleBoardView)).isComplete());
        assertEquals(View.VISIBLE, view.getVisibility());
        assertEquals("15", text(view, R.id.lblGameCoins));
        assertEquals("2", text(view, R.id.lblGameStars));
        // The duration must be three two-digit fields, such as 00:01:23; a field of one or three
        // digits fails the match.
        assertTrue(text(view, R.id.lblGameDuration).matches("\\d\\d:\\d\\d:\\d\\d"));
        assertEquals(15, profile.getCoins());
        assertEquals(2, profile.getStars());

        // A new profile built from the stored data stands for a restart; history entry 0 must be
        // the sun game just solved.
        PuzzleRecord record = PlayerProfile.create(context, null).getHistory().get(0);
        assertEquals("sun", record.getPuzzleId());
        assertEquals(15, record.getCoins());
        // 35 is the 7 by 5 grid of the metadata file passed to the play screen.
        assertEquals(35, record.getPieceCount());
    }

    @Test
    public void aWatchedBonusVideoCreditsTheBonus() throws Exception {
        PuzzleCompletionFullScreenView view = solve(5);
        view.findViewById(R.id.btnPlayVideoBonus).performClick();
        idle(3000);
        // The base award of 15 plus the bonus that AppConfig computes from that award.
        assertEquals(15 + AppConfig.getRewardAmount(15, false), profile.getCoins());
    }

    @Test
    public void theLuckySpinnersRewardIsCreditedAfterItsVideo() throws Exception {
        AppPreferences.getInstance(context).putString("allowSpinnerView", "true");
        AppPreferences.getInstance(context).putString("isSpinnerViewEnabled", "true");
        PuzzleCompletionFullScreenView view = solve(5);
        View footer = view.findViewById(R.id.btnPlayVideoFooterBonus);
        footer.performClick();
        idle(3000);
        // Non-digits are stripped from the footer's label, so a label such as "+40 coins" gives
        // 40; that number must be at least 20 and must equal exactly what was added on top of the
        // base 15.
        int spun = Integer.parseInt(text(footer, R.id.compositeButtonText).replaceAll("\\D", ""));
        assertTrue(spun >= 20);
        assertEquals(15 + spun, profile.getCoins());
    }

    @Test
    public void continueListsTheOtherPuzzlesOfThePack() throws Exception {
        PuzzleCompletionFullScreenView view = solve(0);
        view.findViewById(R.id.btnContinueFooter).performClick();
        idle(3000);
        NextPuzzleToPlayView next = activity.findViewById(R.id.nextPuzzleToPlayView);
        assertEquals(View.VISIBLE, next.getVisibility());
        RecyclerView list = next.findViewById(R.id.puzzlesToPlayList);
        ArrayList<String> expected = new ArrayList<>();
        // The expected list is read right after this call, so the check relies on the callback
        // having run by then.
        profile.loadNextPuzzles("sun", 25, data -> {
            for (Object item : (ArrayList<?>) data) expected.add(((CatalogItem) item).getUuid());
        });
        assertTrue(expected.size() > 0 && !expected.contains("sun"));
        assertEquals(expected.size(), list.getAdapter().getItemCount());
    }

    @Test
    public void saveWritesAJpegAndShareSendsTheScoreCard() throws Exception {
        PuzzleCompletionFullScreenView view = solve(0);
        view.findViewById(R.id.btnSave).performClick();
        idle(500);
        ShadowDialog.getLatestDialog().findViewById(R.id.btnPositiveResponse).performClick();
        idle(3000);
        byte[] head = new byte[3];
        // The view keeps the saved file's Uri; three bytes are read from it through the content
        // resolver, and reading fewer fails the test.
        try (InputStream in = context.getContentResolver().openInputStream(view.savedPuzzleUri)) {
            assertEquals(3, in.read(head));
        }
        // The bytes are joined big-endian after masking with 255, which undoes Java's sign
        // extension: 0xFF, 0xD8, 0xFF give (0xFF << 16) | (0xD8 << 8) | 0xFF = 0xFFD8FF, the JPEG
        // start-of-image marker followed by the next marker's prefix byte.
        assertEquals(0xFFD8FF, ((head[0] & 255) << 16) | ((head[1] & 255) << 8) | (head[2] & 255));

        view.findViewById(R.id.btnShareUs).performClick();
        idle(500);
        // The share dialog is answered with its negative button, after which a send intent must
        // still have been started.
        ShadowDialog.getLatestDialog().findViewById(R.id.btnNegativeResponse).performClick();
        idle(3000);
        Intent shared = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, shared.getAction());
        assertEquals("image/jpeg", shared.getType());
        assertTrue(shared.getParcelableExtra(Intent.EXTRA_STREAM) instanceof Uri);
        // The share text must end with the puzzle id as a pid query parameter.
        assertTrue(shared.getStringExtra(Intent.EXTRA_TEXT).endsWith("&pid=sun"));
    }

    @Test
    public void withoutAReadyVideoTheBonusIsStillCreditedWithTheNoVideoMessage() throws Exception {
        PuzzleCompletionFullScreenView view = solve(5);
        AdManager.getInstance().onRewardedVideoFailedToLoad(3, "No fill"); // the video is gone before the tap
        view.findViewById(R.id.btnPlayVideoBonus).performClick();
        idle(1000);
        // The bonus is computed as in the watched-video test, so the balance must match whether or
        // not a video played.
        int bonus = AppConfig.getRewardAmount(15, false);
        assertEquals(15 + bonus, profile.getCoins());
        assertEquals("No video right now, " + bonus + " coins are yours anyway!",
                ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.txtDialogQuestion)).getText().toString());
    }

    @Test
    public void homeReachesTheHostAndGoesToTheHomeScreen() throws Exception {
        PuzzleCompletionFullScreenView view = solve(0);
        view.findViewById(R.id.btnHome).performClick();
        idle(500);
        Intent home = shadowOf(activity).getNextStartedActivity();
        assertEquals(PuzzleListActivity.class.getName(), home.getComponent().getClassName());
        // The home intent must ask for an interstitial; the extra defaults to false here, so a
        // missing extra fails the test.
        assertTrue(home.getBooleanExtra("showInterstitialAd", false));
    }
}
