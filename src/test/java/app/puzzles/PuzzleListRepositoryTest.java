/*
 * Tests the catalog update: a PlayerProfile or a PuzzleListRepository fetches updates from the
 * base URL held in the CdnConfig.BASE_URL_SETTING system property, merges them into the section
 * whose uuid is RECENTLY_ADDED, and stores the result. The first test points that property at a
 * GameServer started on a free local port, then checks the added item, its resolved image URL and
 * that a second repository reads the saved list back. The second test points it at a port with
 * nothing listening and checks that the refresh reports no change and leaves the section as it
 * was.
 */
package app.puzzles;

import android.content.Context;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.atomic.AtomicReference;

import app.api.CdnConfig;
import app.util.AppPreferences;
import gameserver.GameServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The catalog update: PuzzleListRepository.refresh through CdnConfig.fetchUpdates. */
@RunWith(RobolectricTestRunner.class)
public class PuzzleListRepositoryTest {
    /**
     * Uuid of the section the server's update adds to; both tests measure that section's item
     * count before and after.
     */
    private static final String RECENTLY_ADDED = "38EF3D7D-15EB-469E-AC97-9529BB836538";
    private Context context;
    private GameServer server;

    @Before
    public void setUp() {
        // AppPreferences stays process-wide once created; releasing it first keeps a catalog saved
        // by an earlier test from being read here. The null argument is only reached when an
        // instance already exists.
        if (AppPreferences.isInitialized()) AppPreferences.getInstance(null).release();
        context = RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() {
        if (server != null) server.stop();
        // Cleared so a later test reading this property does not reach a stopped server or a
        // closed port.
        System.clearProperty(CdnConfig.BASE_URL_SETTING);
    }

    /**
     * Fails with the uuid in the message when the section is absent, so a missing section shows up
     * as an assertion failure rather than a null pointer.
     */
    private static PuzzleEntry section(PuzzleListRepository repository, String uuid) {
        for (PuzzleEntry section : repository.getSections()) {
            if (section.getUuid().equals(uuid)) return section;
        }
        throw new AssertionError("no section " + uuid);
    }

    @Test
    public void updateFromServerIsMergedIntoItsSectionAndSaved() throws Exception {
        // Port 0 lets the system pick a free port; getBaseUrl then gives the address the app must
        // call.
        server = GameServer.start(0);
        System.setProperty(CdnConfig.BASE_URL_SETTING, server.getBaseUrl());
        PlayerProfile profile = PlayerProfile.create(context, null);
        // before records the section size so the update can be checked as exactly one added item.
        assertTrue(profile.getEntries(false).size() >= 6);
        int before = section(profile.getRepository(), RECENTLY_ADDED).getItems().size();

        AtomicReference<Object> changed = new AtomicReference<>();
        // The callback stores what the refresh reports; the test expects true, meaning the catalog
        // changed.
        profile.refreshCatalog(changed::set);
        assertEquals(true, PlayerProfileTest.await(changed));

        PuzzleEntry recent = section(profile.getRepository(), RECENTLY_ADDED);
        assertEquals(before + 1, recent.getItems().size());
        // The new item is first in the section, and its image path is resolved against the same
        // base URL the update came from.
        assertEquals("comet", recent.getItems().get(0).getUuid());
        assertEquals(server.getBaseUrl() + "images/comet.jpg", recent.getItems().get(0).resolveImageUrl());
        // saved: a new repository reads it back from the stored list
        assertEquals("comet", section(new PuzzleListRepository(context), RECENTLY_ADDED).getItems().get(0).getUuid());
    }

    @Test
    public void unreachableServerLeavesTheCatalogAsItWas() throws Exception {
        // Binding port 0 on loopback and then closing the socket yields a port with nothing
        // listening, so the refresh fails at once on connect.
        java.net.ServerSocket closed = new java.net.ServerSocket(0, 1, java.net.InetAddress.getLoopbackAddress());
        String url = "http://127.0.0.1:" + closed.getLocalPort() + "/";
        closed.close();
        System.setProperty(CdnConfig.BASE_URL_SETTING, url);
        PuzzleListRepository repository = new PuzzleListRepository(context);
        int before = section(repository, RECENTLY_ADDED).getItems().size();
        AtomicReference<Object> time = new AtomicReference<>();
        // Stores null when a change is reported and otherwise the time value t; a failed fetch is
        // expected to report no change with t equal to -1.
        repository.refresh((hasChanged, t, map) -> time.set(hasChanged ? null : t));
        assertEquals(-1L, PlayerProfileTest.await(time));
        assertEquals(before, section(repository, RECENTLY_ADDED).getItems().size());
    }
}
