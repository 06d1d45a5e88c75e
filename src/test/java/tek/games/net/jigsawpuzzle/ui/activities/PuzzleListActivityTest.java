/*
 * Robolectric tests for the home screen, starting from a real run of the splash screen to obtain
 * the intent it opens home with. Tests change the profile or preferences between splash() and
 * startHome(), so home reads those changes when it builds its rows, hints, buttons and ads. setUp
 * replaces the AppPreferences and AdManager singletons and sets the usage counter. tearDown stops
 * any local GameServer and clears the CDN setting. Native graphics and a fixed device size let
 * save() draw real pixels into the screenshots written to /tmp.
 */
package tek.games.net.jigsawpuzzle.ui.activities;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.tabs.TabLayout;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import ads.AdManager;
import app.api.CdnConfig;
import app.puzzles.CatalogItem;
import app.puzzles.PlayerProfile;
import app.puzzles.PuzzleEntry;
import app.util.AppPreferences;
import gameserver.GameServer;
import tek.games.net.jigsawpuzzle.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The home screen from the app's start: section rows with thumbnails, sort, see all. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h720dp-port-xhdpi")
public class PuzzleListActivityTest {
    /**
     * Uuid of the section the app titles "Recently Added", which the home list shows in row 1.
     */
    private static final String RECENT = "38EF3D7D-15EB-469E-AC97-9529BB836538";
    /**
     * Uuid of the section whose pack order the sort test changes.
     */
    private static final String TRENDING = "463A187A-030A-461E-AC81-04654C980685";

    private Context context;
    private Intent homeIntent;
    /**
     * Only the thumbnail test starts a server; tearDown stops it when set.
     */
    private GameServer server;

    @Before
    public void setUp() {
        // Releases the singleton a previous test left behind, so each test's preferences are bound
        // to its own application.
        if (AppPreferences.isInitialized()) AppPreferences.getInstance(null).release();
        if (AdManager.hasInstance()) AdManager.getInstance().reset(false);
        context = RuntimeEnvironment.getApplication();
        // A usage counter of 5 is the default for every test; the welcome-hint test replaces it
        // with 2 before running the splash.
        AppPreferences.getInstance(context).putString("appUsageCounter", "5");
    }

    @After
    public void tearDown() {
        if (server != null) server.stop();
        System.clearProperty(CdnConfig.BASE_URL_SETTING);
        CdnConfig.reset();
    }

    /** The app's start up to the point where it opens the home screen. */
    private void splash() throws Exception {
        // Stores the intent the splash launches home with. startHome builds from homeIntent, so
        // splash() must run first in each test.
        homeIntent = IntroLoadingActivityTest.runSplash(
                Robolectric.buildActivity(IntroLoadingActivity.class, new Intent(context, IntroLoadingActivity.class)).setup());
        assertEquals(PuzzleListActivity.class.getName(), homeIntent.getComponent().getClassName());
    }

    /**
     * Same stepping as in the history test, in 100 ms looper steps; idle(3000) is 30 steps with a
     * 20 ms real sleep after each.
     */
    private static void idle(long ms) throws InterruptedException {
        for (long waited = 0; waited < ms; waited += 100) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
    }

    private PuzzleListActivity startHome() throws Exception {
        PuzzleListActivity home = Robolectric.buildActivity(PuzzleListActivity.class, homeIntent).setup().get();
        idle(3000);
        return home;
    }

    /**
     * Matches the uuid case-insensitively and returns null when no section matches. Callers use
     * the result directly, so a missing section shows up as a NullPointerException.
     */
    private static PuzzleEntry section(String uuid) {
        for (PuzzleEntry section : PlayerProfile.getInstance().getEntries(false)) {
            if (section.getUuid().equalsIgnoreCase(uuid)) return section;
        }
        return null;
    }

    /**
     * Renders the decor view at its laid-out size into a bitmap and writes it as PNG. A view that
     * has not been laid out has zero width, and createBitmap throws for that.
     */
    private static void save(Activity activity, String png) throws Exception {
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    @Test
    public void homeListsTheSectionsWithThumbnails() throws Exception {
        // Port 0 lets the system pick a free port. The base URL is set before the splash so the
        // catalog and thumbnails are fetched from this local server.
        server = GameServer.start(0);
        System.setProperty(CdnConfig.BASE_URL_SETTING, server.getBaseUrl());
        splash();
        PuzzleListActivity home = startHome();
        save(home, "/tmp/home-list.png");

        RecyclerView rows = home.findViewById(R.id.puzzleSectionsList);
        // One row per profile entry. Row 1 is the Recently Added section, row 0 being the player's
        // own puzzles.
        assertEquals(PlayerProfile.getInstance().getEntries(false).size(), rows.getAdapter().getItemCount());
        View row = rows.findViewHolderForAdapterPosition(1).itemView;
        assertEquals("Recently Added", ((TextView) row.findViewById(R.id.txtRowTitle)).getText().toString());
        assertEquals(View.VISIBLE, row.findViewById(R.id.imgRowTitle).getVisibility());
        RecyclerView cells = row.findViewById(R.id.lstHorizontalRow);
        assertTrue(cells.getChildCount() > 0);
        int loaded = 0;
        // Counts the visible cells whose thumbnail already holds a drawable; at least one must
        // have finished loading within the idle time.
        for (int i = 0; i < cells.getChildCount(); i++) {
            ImageView thumbnail = cells.getChildAt(i).findViewById(R.id.imgListItemThumbnail);
            if (thumbnail != null && thumbnail.getDrawable() != null) loaded++;
        }
        assertTrue("no thumbnail loaded", loaded > 0);
    }

    @Test
    public void sortPutsCompletedPacksLastAndBack() throws Exception {
        // every puzzle of the first trending pack is completed
        splash();
        PlayerProfile profile = PlayerProfile.getInstance();
        List<CatalogItem> trending = section(TRENDING).getItems();
        // setIndex fixes the default order, so the first pack leads before sorting and again after
        // the default is restored.
        String completedPack = trending.get(0).getUuid();
        trending.get(0).setIndex(1);
        trending.get(1).setIndex(2);
        // Recording every puzzle inside the pack marks the whole pack as completed.
        for (CatalogItem puzzle : trending.get(0).getSubItems()) {
            profile.recordCompletion(puzzle.getUuid(), 10, 1, "metaData/7x5.json", 35, false, 60);
        }
        PuzzleListActivity home = startHome();

        home.sortPuzzles();
        idle(500);
        Dialog dialog = ShadowDialog.getLatestDialog();
        RecyclerView options = dialog.findViewById(R.id.sortSelectionList);
        // Option 1 is "completed last". It stores both preference values and moves the completed
        // pack to the end of the section.
        options.getChildAt(1).performClick();
        idle(500);
        assertEquals("DEFAULT_COMPLETED_LAST", AppPreferences.getInstance(context).getString("sectionItemsSortOrder", ""));
        assertTrue(AppPreferences.getInstance(context).getBoolean("sortItemsByCompletedLast", false));
        List<CatalogItem> sorted = section(TRENDING).getItems();
        assertEquals(completedPack, sorted.get(sorted.size() - 1).getUuid());

        home.sortPuzzles();
        idle(500);
        options = ShadowDialog.getLatestDialog().findViewById(R.id.sortSelectionList);
        // Option 0 restores the default order, so the pack is first again.
        options.getChildAt(0).performClick();
        idle(500);
        assertEquals(completedPack, section(TRENDING).getItems().get(0).getUuid());
    }

    @Test
    public void seeAllOpensTheTabbedSectionScreen() throws Exception {
        // enough items for the row to overflow and show its link
        splash();
        // A copy, so adding items leaves the section's own list untouched until
        // updateSectionItems. Only items without sub-items are added. The size check runs once per
        // other section, so one section can push the list well past 8: 3 items plus a section of
        // 10 gives 13.
        List<CatalogItem> items = new ArrayList<>(section(RECENT).getItems());
        for (PuzzleEntry other : PlayerProfile.getInstance().getEntries(false)) {
            if (!other.getUuid().equalsIgnoreCase(RECENT) && items.size() < 8) {
                for (CatalogItem item : other.getItems()) if (item.getSubItems().isEmpty()) items.add(item);
            }
        }
        PlayerProfile.getInstance().getRepository().updateSectionItems(RECENT, items, false);
        PuzzleListActivity home = startHome();

        View row = ((RecyclerView) home.findViewById(R.id.puzzleSectionsList)).findViewHolderForAdapterPosition(1).itemView;
        View seeAll = row.findViewById(R.id.pnlRowSeeAll);
        assertEquals(View.VISIBLE, seeAll.getVisibility());
        seeAll.performClick();
        // The intent is only recorded, not run, so the test builds the section screen from it
        // itself.
        Intent next = shadowOf(home).getNextStartedActivity();
        assertEquals(PuzzleSectionActivity_ND.class.getName(), next.getComponent().getClassName());
        assertEquals(RECENT, next.getStringExtra("SectionUUID"));

        PuzzleSectionActivity_ND sections = Robolectric.buildActivity(PuzzleSectionActivity_ND.class, next).setup().get();
        idle(2000);
        save(sections, "/tmp/home-section.png");
        TabLayout tabs = sections.findViewById(R.id.puzzleSectionTabLayout);
        ViewPager2 pages = sections.findViewById(R.id.puzzleSectionViewPager);
        // There is one ViewPager2 page per tab, and the screen opens on the tab of the section it
        // was given.
        assertTrue(tabs.getTabCount() >= 4);
        assertEquals(tabs.getTabCount(), pages.getAdapter().getItemCount());
        assertEquals("Recently Added", tabs.getTabAt(pages.getCurrentItem()).getText().toString());
    }

    @Test
    public void aSectionWhoseIconTheAppLacksStillOpensAsATab() throws Exception {
        splash();
        List<PuzzleEntry> sections = PlayerProfile.getInstance().getEntries(false);
        PuzzleEntry recent = section(RECENT);
        // Swaps in a copy of the section whose titleImage names no drawable. The screen must still
        // open, with the tab titled but without an icon.
        sections.set(sections.indexOf(recent), PuzzleEntry.fromJson(recent.toJson(true, false).put("titleImage", "no_such_icon")));
        Intent intent = new Intent(context, PuzzleSectionActivity_ND.class).putExtra("SectionUUID", RECENT);
        PuzzleSectionActivity_ND screen = Robolectric.buildActivity(PuzzleSectionActivity_ND.class, intent).setup().get();
        idle(2000);
        save(screen, "/tmp/section-unknown-icon.png");
        assertFalse(screen.isFinishing());
        TabLayout tabs = screen.findViewById(R.id.puzzleSectionTabLayout);
        TabLayout.Tab tab = tabs.getTabAt(((ViewPager2) screen.findViewById(R.id.puzzleSectionViewPager)).getCurrentItem());
        assertEquals("Recently Added", tab.getText().toString());
        assertNull(tab.getIcon());
    }

    private String prefString(String key) {
        return AppPreferences.getInstance(context).getString(key, "");
    }

    /**
     * Fails unless the bubble is visible, then returns its text.
     */
    private static String bubbleText(Activity activity) {
        View bubble = activity.findViewById(R.id.speechBubbleView);
        assertEquals(View.VISIBLE, bubble.getVisibility());
        return ((TextView) bubble.findViewById(R.id.speech_bubble_text)).getText().toString();
    }

    @Test
    public void homeAfterAGameShowsTheLoadedInterstitial() throws Exception {
        // Set before the splash so interstitials are enabled from the app's start.
        AppPreferences.getInstance(context).putString("showInterstitialAds", "true");
        splash();
        idle(300);
        // the play screen loads the ad; its home button sends showInterstitialAd
        AdManager.getInstance().loadInterstitial(context);
        idle(300);
        assertTrue(AdManager.getInstance().isInterstitialReady());
        // The extra the play screen's home button sends; home shows the already loaded
        // interstitial when it starts.
        homeIntent.putExtra("showInterstitialAd", true);
        PuzzleListActivity home = startHome();

        ArrayList<View> ad = new ArrayList<>();
        // Exactly one view carries the ad's text. Showing it clears the ready flag and stamps
        // lastAdInteractionTime.
        home.getWindow().getDecorView().findViewsWithText(ad, "Interstitial ad", View.FIND_VIEWS_WITH_TEXT);
        assertEquals(1, ad.size());
        assertFalse(AdManager.getInstance().isInterstitialReady());
        assertTrue(AppPreferences.getInstance(context).getLong("lastAdInteractionTime", 0) > 0);
    }

    @Test
    public void boosterAndSaleButtonsShowWhenOnAndAnswerTaps() throws Exception {
        splash();
        // Both flags are set after the splash and before home starts, which reads them to show the
        // two buttons.
        AppPreferences.getInstance(context).putString("hasActiveRewardBooster", "true");
        AppPreferences.getInstance(context).putString("isSaleTime", "true");
        PuzzleListActivity home = startHome();

        View booster = home.findViewById(R.id.btnScoreBooster);
        assertEquals(View.VISIBLE, booster.getVisibility());
        // The booster tap shows the screen's own toast panel, not a platform Toast.
        booster.performClick();
        assertEquals(View.VISIBLE, home.findViewById(R.id.pnlCustomToastHolder).getVisibility());
        assertEquals(context.getString(R.string.booster_notification_toast),
                ((TextView) home.findViewById(R.id.lblToastMessage)).getText().toString());

        View sale = home.findViewById(R.id.btnCoinSale);
        assertEquals(View.VISIBLE, sale.getVisibility());
        sale.performClick();
        // The sale button opens the shop with saleIsOn set.
        Intent shop = shadowOf(home).getNextStartedActivity();
        assertEquals(InAppPurchaseActivity_ND.class.getName(), shop.getComponent().getClassName());
        assertTrue(shop.getBooleanExtra("saleIsOn", false));
    }

    @Test
    public void completedChallengeShowsTheRewardButtonAndHintAndOpensRewards() throws Exception {
        splash();
        PlayerProfile profile = PlayerProfile.getInstance();
        // Before any completions the reward button stays hidden.
        View reward = startHome().findViewById(R.id.btnReturningReward);
        assertEquals(View.GONE, reward.getVisibility());

        // the Beginner challenge's goals, as ChallengeManagerTest completes them
        profile.recordCompletion("sun", 10, 3, "assets/metaData/10x7.json", 70, false, 11 * 60);
        profile.recordCompletion("moon", 10, 1, "assets/metaData/7x5.json", 35, false, 60);
        profile.recordCompletion("ruby", 10, 1, "assets/metaData/10x7.json", 70, false, 9 * 60);
        PuzzleListActivity home = startHome();

        reward = home.findViewById(R.id.btnReturningReward);
        assertEquals(View.VISIBLE, reward.getVisibility());
        assertEquals(context.getString(R.string.ready_for_challenge), bubbleText(home));
        // The hint counter is 1 after its single showing.
        assertEquals("1", prefString("readyForChallengeHintCount"));
        reward.performClick();
        Intent next = shadowOf(home).getNextStartedActivity();
        assertEquals(AchievementsAndRewardsActivity_ND.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void seasonalAnimationPlaysItsParticlesOnceOnHome() throws Exception {
        splash();
        AppPreferences.getInstance(context).putString("currentSeasonalAnimation", "snowFall");
        PuzzleListActivity home = startHome();

        ViewGroup content = home.findViewById(android.R.id.content);
        // Counts the direct children of the content view whose class name ends in ParticleField;
        // snowFall adds 9. Clearing the preference to "" means the animation plays only once.
        int fields = 0;
        for (int i = 0; i < content.getChildCount(); i++) {
            if (content.getChildAt(i).getClass().getName().endsWith("ParticleField")) fields++;
        }
        assertEquals(9, fields);
        assertEquals("", prefString("currentSeasonalAnimation"));
        assertTrue(AppPreferences.getInstance(context).getLong("lastSeasonalAnimationViewTime", 0) > 0);
    }

    @Test
    public void firstStartsShowTheWelcomeHintOverTheFirstPuzzle() throws Exception {
        // a third start of a new player: My Puzzles (row 0) is empty, the hint points at the next row
        AppPreferences.getInstance(context).putString("appUsageCounter", "2");
        splash();
        PuzzleListActivity home = startHome();

        assertEquals(context.getString(R.string.start_playing_welcome_hint), bubbleText(home));
        assertEquals("1", prefString("startPlayingWelcomeHintCount"));
    }
}
