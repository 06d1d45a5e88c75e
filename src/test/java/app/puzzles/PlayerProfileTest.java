/*
 * Checks that PlayerProfile keeps coins, stars, history, extras and saved games when a fresh
 * instance is created over the same context. It also runs a full account cycle against a local
 * GameServer: upload, local reset, restore, delete, and a restore that finds nothing. Server
 * answers come back through callbacks on the main looper, so await() polls a reference while
 * idling that looper. The server's base URL reaches the client through a system property, which
 * tearDown clears with the server.
 */
package app.puzzles;

import android.content.Context;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.atomic.AtomicReference;

import app.api.CdnConfig;
import app.util.AppPreferences;
import app.util.UserProfile;
import gameserver.GameServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The player's profile: kept across restarts, account sync with the server. */
@RunWith(RobolectricTestRunner.class)
public class PlayerProfileTest {
    private Context context;
    private GameServer server;

    @Before
    public void setUp() {
        // Releases the preferences singleton so a profile saved by another test is not read back.
        if (AppPreferences.isInitialized()) AppPreferences.getInstance(null).release();
        context = RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() {
        if (server != null) server.stop();
        System.clearProperty(CdnConfig.BASE_URL_SETTING);
    }

    /** Waits for a server answer, which arrives on the main looper. */
    static Object await(AtomicReference<Object> result) throws InterruptedException {
        // Polls at most 500 times with 10 ms sleeps, about 5 seconds, before failing with "no
        // answer".
        for (int i = 0; i < 500 && result.get() == null; i++) {
            Thread.sleep(10);
            // Runs the posted callbacks, which is how the answer gets stored.
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertNotNull("no answer", result.get());
        return result.get();
    }

    @Test
    public void progressIsKeptAcrossRestart() {
        PlayerProfile profile = PlayerProfile.create(context, null);
        profile.addCoins(120);
        CatalogItem moon = CatalogItem.fromGameState(profile.findItem("moon").toJsonString(), true, false, "7x5", 40);
        // Both games are saved unfinished, so each starts in the paused list.
        profile.saveHistory(moon, true);
        CatalogItem sun = CatalogItem.fromGameState(profile.findItem("sun").toJsonString(), true, false, "7x5", 60);
        profile.saveHistory(sun, true);
        profile.recordCompletion("sun", 30, 2, "7x5", 35, false, 90);
        profile.updateStats(30, 2, 35, 90);

        // A second create over the same context must rebuild everything from storage.
        PlayerProfile restarted = PlayerProfile.create(context, null);
        // 150 is the 120 added above plus the 30 passed with the completion.
        assertEquals(150, restarted.getCoins());
        assertEquals(2, restarted.getStars());
        // Only the completed game counts as history; the unfinished moon game does not.
        assertEquals(1, restarted.getHistory().size());
        assertEquals("sun", restarted.getHistory().get(0).getPuzzleId());
        assertEquals(90, restarted.getHistory().get(0).getDuration());
        assertEquals(35L, restarted.getExtras().getLong("pieceCount"));
        // the completed game left the paused list, the other one stays in the history section
        assertFalse(restarted.hasSavedGame("sun", "7x5", false));
        assertTrue(restarted.hasSavedGame("moon", "7x5", false));
        for (PuzzleEntry section : restarted.getEntries(false)) {
            if (section.getUuid().equals(PlayerProfile.HISTORY_SECTION_UUID)) {
                assertEquals(1, section.getItems().size());
                assertEquals("moon", section.getItems().get(0).getUuid());
            }
        }
        // The stars of the completion are also stored on the pack holding the puzzle.
        assertEquals(2, restarted.findItem("sun").getPack(true).getStars());
    }

    @Test
    public void accountProgressIsRestoredFromServer() throws Exception {
        // Port 0 lets the server choose a free port, read back through getBaseUrl.
        server = GameServer.start(0);
        System.setProperty(CdnConfig.BASE_URL_SETTING, server.getBaseUrl());
        PlayerProfile profile = PlayerProfile.create(context, null);
        profile.setProfile(new UserProfile("google", "player-1", "Player One", "p1@example.com", "token"));
        profile.addCoins(200);
        profile.addPurchased(profile.findItem("pack-stars"));
        AtomicReference<Object> synced = new AtomicReference<>();
        profile.syncAccount(synced::set);
        assertEquals(true, await(synced));

        // reset clears only local data, so the values checked next must come back from the server.
        profile.reset();
        assertEquals(0, profile.getCoins());
        assertFalse(profile.isBundleOwned("st-2"));
        AtomicReference<Object> restored = new AtomicReference<>();
        profile.syncProgress(restored::set);
        assertEquals(true, await(restored));
        assertEquals(200, profile.getCoins());
        // The purchase of pack-stars before the upload is what makes bundle st-2 owned after the
        // restore.
        assertTrue(profile.isBundleOwned("st-2"));

        AtomicReference<Object> deleted = new AtomicReference<>();
        profile.deleteUser(deleted::set);
        assertEquals(true, await(deleted));
        profile.reset();
        AtomicReference<Object> gone = new AtomicReference<>();
        profile.syncProgress(gone::set);
        // Once the user is deleted, the sync reports false instead of restoring data.
        assertEquals(false, await(gone));
    }
}
