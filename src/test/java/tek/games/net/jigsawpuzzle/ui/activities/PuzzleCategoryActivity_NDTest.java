/*
 * Runs the pack screen from the app's start against a local GameServer that serves the catalog and
 * images. setUp() releases the settings singleton, starts the server and points CdnConfig at it
 * through a system property; tearDown() clears the property and stops the server. startApp() runs
 * the splash and home again each time it is called, so state that survives it stands for what
 * survives a restart. openPack() selects a pack on home and builds the pack screen it starts.
 * Dialog helpers wait for the newest dialog of a given type and tap its buttons, and the tests
 * cover favourites, downloads, cancelling, buying, header pictures, preview versus config and the
 * next-puzzle bar.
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
import android.widget.TextView;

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

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import app.api.CdnConfig;
import app.puzzles.CatalogItem;
import app.puzzles.PlayerProfile;
import app.puzzles.PuzzleEntry;
import app.util.AppConfig;
import app.util.AppPreferences;
import app.util.Utility;
import dialogs.ChoiceDialog;
import dialogs.CoinPurchaseDialog;
import dialogs.DownloadPuzzleDialog;
import dialogs.PuzzleConfigDialog;
import dialogs.PuzzlePreviewDialog;
import gameserver.GameServer;
import tek.games.net.jigsawpuzzle.R;
import tek.games.net.jigsawpuzzle.puzzleEngine.NextPuzzleToPlayView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The pack screen, run from the app's start: home, then a pack. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h720dp-port-xhdpi")
public class PuzzleCategoryActivity_NDTest {
    private Context context;
    private GameServer server;
    /**
     * Replaced on every startApp(); openPack() selects packs on the current instance.
     */
    private PuzzleListActivity home;

    @Before
    public void setUp() throws Exception {
        if (AppPreferences.isInitialized()) AppPreferences.getInstance(null).release();
        context = RuntimeEnvironment.getApplication();
        // No fixed port is given; the server's own base URL is what the app is pointed at.
        server = GameServer.start(0);
        System.setProperty(CdnConfig.BASE_URL_SETTING, server.getBaseUrl());
        // Reset after the property changes, so CdnConfig reads the new base URL.
        CdnConfig.reset();
        AppPreferences.getInstance(context).putString("appUsageCounter", "5");
    }

    @After
    public void tearDown() {
        System.clearProperty(CdnConfig.BASE_URL_SETTING);
        // server is null if start() threw; the download test replaces it with a second server,
        // which is the one stopped here.
        if (server != null) server.stop();
    }

    /**
     * Steps of 50 ms of looper time with 10 ms of real sleep; ms rounds up to whole steps.
     */
    private static void idle(long ms) throws InterruptedException {
        for (long t = 0; t < ms; t += 50) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(10);
        }
    }

    /**
     * Up to 300 rounds of 50 ms, 15 s of looper time, followed by a final assert.
     */
    private static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 300 && !done.getAsBoolean(); i++) idle(50);
        assertTrue(done.getAsBoolean());
    }

    /** Starts the app and opens its home list; restarting runs the start again. */
    private void startApp() throws Exception {
        Intent next = IntroLoadingActivityTest.runSplash(Robolectric.buildActivity(IntroLoadingActivity.class).setup());
        assertEquals(PuzzleListActivity.class.getName(), next.getComponent().getClassName());
        home = Robolectric.buildActivity(PuzzleListActivity.class, next).setup().get();
        idle(500);
    }

    /**
     * Searches every section of the catalog, packs and other items alike, by uuid; an unknown id
     * fails the test with that id as its message.
     */
    private static CatalogItem findPack(String uuid) {
        for (PuzzleEntry section : PlayerProfile.getInstance().getEntries(false)) {
            for (CatalogItem item : section.getItems()) {
                if (item.getUuid().equals(uuid)) return item;
            }
        }
        throw new AssertionError(uuid);
    }

    /** Taps a pack on the home list and opens the pack screen it starts. */
    private PuzzleCategoryActivity_ND openPack(String uuid) throws Exception {
        // The home screen's selection handler is called directly instead of tapping a list cell,
        // and it must start the pack screen.
        home.onPuzzleSelected(findPack(uuid));
        Intent intent = shadowOf(home).getNextStartedActivity();
        assertEquals(PuzzleCategoryActivity_ND.class.getName(), intent.getComponent().getClassName());
        PuzzleCategoryActivity_ND pack = Robolectric.buildActivity(PuzzleCategoryActivity_ND.class, intent).setup().get();
        // Gives the pack screen 1.5 s to load its content from the server.
        idle(1500);
        return pack;
    }

    /**
     * Returns false for a missing view as well as for one that is not visible.
     */
    private static boolean shown(Activity activity, int id) {
        View view = activity.findViewById(id);
        return view != null && view.getVisibility() == View.VISIBLE;
    }

    /**
     * Asserts that a click listener ran, then gives the result 600 ms to settle.
     */
    private static void tap(Activity activity, int id) throws InterruptedException {
        assertTrue(activity.findViewById(id).performClick());
        idle(600);
    }

    /**
     * Waits until the newest dialog is of the requested type and is showing, then returns it cast
     * to that type.
     */
    private static <T extends Dialog> T latestDialog(Class<T> type) throws InterruptedException {
        await(() -> type.isInstance(ShadowDialog.getLatestDialog()) && ShadowDialog.getLatestDialog().isShowing());
        return type.cast(ShadowDialog.getLatestDialog());
    }

    private static void tap(Dialog dialog, int id) throws InterruptedException {
        assertTrue(dialog.findViewById(id).performClick());
        idle(600);
    }

    /**
     * The id names a composite button, and its label is the compositeButtonText view inside it.
     */
    private static String label(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id).findViewById(R.id.compositeButtonText)).getText().toString();
    }

    private static void savePng(View root, String name) throws Exception {
        // A view that was never laid out is skipped, since createBitmap rejects a zero width or
        // height.
        if (root.getWidth() <= 0 || root.getHeight() <= 0) return;
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File dir = new File("target/screens");
        dir.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(dir, name))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    @Test
    public void favouriteRoundTripSurvivesRestart() throws Exception {
        startApp();
        PuzzleCategoryActivity_ND pack = openPack("pack-stars");
        assertTrue(shown(pack, R.id.imgCategoryThumbnail));
        // pack-stars, as served, holds four puzzles.
        assertEquals(4, ((androidx.recyclerview.widget.RecyclerView) pack.findViewById(R.id.puzzleCategory)).getAdapter().getItemCount());
        savePng(pack.getWindow().getDecorView(), "pack-screen.png");

        tap(pack, R.id.btnAddToFavourite);
        // The favourite must be set on the profile as soon as the button is tapped.
        assertTrue(PlayerProfile.getInstance().isFavourite("pack-stars"));

        // After a restart, the screen must show the remove button instead of the add one.
        startApp();
        pack = openPack("pack-stars");
        assertTrue(shown(pack, R.id.btnRemoveFromFavourite));
        assertFalse(shown(pack, R.id.btnAddToFavourite));
        tap(pack, R.id.btnRemoveFromFavourite);

        startApp();
        assertFalse(PlayerProfile.getInstance().isFavourite("pack-stars"));
        assertTrue(shown(openPack("pack-stars"), R.id.btnAddToFavourite));
    }

    @Test
    public void downloadFailsThenCompletesSurvivesRestartAndIsRemoved() throws Exception {
        startApp();
        // The pack is owned through a JSON round trip of the catalog item, so the purchased item
        // is a separate instance.
        PlayerProfile.getInstance().addPurchased(CatalogItem.fromJson(findPack("pack-stars").toJson(false)));
        File images = new File(Utility.getImagesPath(context));
        // With the server stopped, the first download attempt must fail and show the error panel
        // and the retry button.
        server.stop();

        PuzzleCategoryActivity_ND pack = openPack("pack-stars");
        tap(pack, R.id.btnDownloadAll);
        tap(latestDialog(ChoiceDialog.class), R.id.btnPositiveResponse);
        DownloadPuzzleDialog download = latestDialog(DownloadPuzzleDialog.class);
        await(() -> download.findViewById(R.id.pnlDownloadErrorPanel).getVisibility() == View.VISIBLE);
        assertTrue(download.findViewById(R.id.btnRetryDownload).getVisibility() == View.VISIBLE);
        assertFalse(PlayerProfile.getInstance().isDownloaded("pack-stars"));

        // A new server, possibly on another port, is started and CdnConfig is pointed at it before
        // retrying.
        server = GameServer.start(0);
        System.setProperty(CdnConfig.BASE_URL_SETTING, server.getBaseUrl());
        CdnConfig.reset();
        tap(download, R.id.btnRetryDownload);
        await(() -> download.findViewById(R.id.btnDownloadEnded).getVisibility() == View.VISIBLE);
        savePng(download.getWindow().getDecorView(), "pack-download.png");
        // All four puzzle images of the pack must be on disk and non-empty.
        for (String id : new String[]{"st-1", "st-2", "st-3", "st-4"}) {
            assertTrue(id, new File(images, id + ".jpg").length() > 0);
        }
        assertTrue(PlayerProfile.getInstance().isDownloaded("pack-stars"));

        startApp();
        pack = openPack("pack-stars");
        assertTrue(shown(pack, R.id.btnRemoveFromDownload));
        tap(pack, R.id.btnRemoveFromDownload);
        tap(latestDialog(ChoiceDialog.class), R.id.btnPositiveResponse);
        // Waiting on st-4 and then checking st-1 covers both ends of the pack's four files.
        await(() -> !new File(images, "st-4.jpg").exists());
        assertFalse(new File(images, "st-1.jpg").exists());
        assertFalse(PlayerProfile.getInstance().isDownloaded("pack-stars"));
    }

    @Test
    public void cancellingADownloadAtOnceFetchesNothing() throws Exception {
        startApp();
        PlayerProfile.getInstance().addPurchased(CatalogItem.fromJson(findPack("pack-stars").toJson(false)));
        PuzzleCategoryActivity_ND pack = openPack("pack-stars");
        tap(pack, R.id.btnDownloadAll);
        // Clicked without tap()'s pause, so the cancel follows the confirm at once and the
        // download gets no time to start.
        assertTrue(latestDialog(ChoiceDialog.class).findViewById(R.id.btnPositiveResponse).performClick());
        assertTrue(latestDialog(DownloadPuzzleDialog.class).findViewById(R.id.btnCancelDownload).performClick());
        idle(3000);
        assertFalse(new File(Utility.getImagesPath(context), "st-1.jpg").exists());
        assertFalse(PlayerProfile.getInstance().isDownloaded("pack-stars"));
    }

    @Test
    public void buyingNeedsEnoughCoinsOtherwiseOffersTheShopAndCanBeDeleted() throws Exception {
        startApp();
        // 150 added coins are short of the price: the confirm button stays hidden and the dialog
        // offers the shop instead.
        PlayerProfile.getInstance().addCoins(150);
        PuzzleCategoryActivity_ND pack = openPack("pack-gems");
        tap(pack, R.id.btnBuyNow);
        CoinPurchaseDialog purchase = latestDialog(CoinPurchaseDialog.class);
        assertFalse(purchase.findViewById(R.id.btnConfirmPurchase).getVisibility() == View.VISIBLE);
        tap(purchase, R.id.btnGetMoreCoins);
        assertEquals(InAppPurchaseActivity_ND.class.getName(), shadowOf(pack).getNextStartedActivity().getComponent().getClassName());

        // With 100 more coins, the purchase goes through and leaves 50.
        PlayerProfile.getInstance().addCoins(100);
        tap(pack, R.id.btnBuyNow);
        purchase = latestDialog(CoinPurchaseDialog.class);
        savePng(purchase.getWindow().getDecorView(), "pack-purchase.png");
        tap(purchase, R.id.btnConfirmPurchase);
        assertEquals(50, PlayerProfile.getInstance().getCoins());
        assertTrue(PlayerProfile.getInstance().isBundleOwned("pack-gems"));
        // An owned pack shows download and remove buttons instead of the buy button.
        assertTrue(shown(pack, R.id.btnDownloadAll) && shown(pack, R.id.btnRemovePurchasedItem));
        assertFalse(shown(pack, R.id.btnBuyNow));

        // Removing the purchase after confirming drops ownership and hides the remove button
        // again.
        tap(pack, R.id.btnRemovePurchasedItem);
        tap(latestDialog(ChoiceDialog.class), R.id.btnPositiveResponse);
        assertFalse(PlayerProfile.getInstance().isBundleOwned("pack-gems"));
        assertFalse(shown(pack, R.id.btnRemovePurchasedItem));
    }

    @Test
    public void everyPackOfTheCatalogShowsItsHeaderPicture() throws Exception {
        startApp();
        for (PuzzleEntry section : PlayerProfile.getInstance().getEntries(false)) {
            for (CatalogItem item : section.getItems()) {
                // Only items with sub-items are opened as packs.
                if (item.getSubItemCount() == 0) continue;
                PuzzleCategoryActivity_ND pack = openPack(item.getUuid());
                // Each pack's header picture is awaited rather than checked once.
                await(() -> shown(pack, R.id.imgCategoryThumbnail));
            }
        }
    }

    @Test
    public void lockedPuzzleShowsPreviewAndOwnedOneStartsPlayWithChosenCut() throws Exception {
        startApp();
        PuzzleCategoryActivity_ND locked = openPack("pack-gems");
        // pack-gems is not owned, so choosing its first puzzle must open the preview dialog, which
        // is then dismissed.
        locked.onPuzzleSelected(findPack("pack-gems").getSubItems().get(0));
        latestDialog(PuzzlePreviewDialog.class).dismiss();

        PlayerProfile.getInstance().addPurchased(CatalogItem.fromJson(findPack("pack-stars").toJson(false)));
        PuzzleCategoryActivity_ND pack = openPack("pack-stars");
        CatalogItem puzzle = findPack("pack-stars").getSubItems().get(1);
        pack.onPuzzleSelected(puzzle);
        PuzzleConfigDialog config = latestDialog(PuzzleConfigDialog.class);
        // The footer must be visible before the cut buttons are used.
        await(() -> config.findViewById(R.id.footerHolder).getVisibility() == View.VISIBLE);
        tap(config, R.id.btnFiguralPieces);
        // Each cut offers its own piece counts, read from the labels of its two count buttons.
        assertEquals("265 445", label(config, R.id.btnFiguralPieceCount265) + " " + label(config, R.id.btnFiguralPieceCount445));
        tap(config, R.id.btnSpiralPieces);
        assertEquals("258 522", label(config, R.id.btnSpiralPieceCount258) + " " + label(config, R.id.btnSpiralPieceCount522));
        tap(config, R.id.btnClassicPieces);
        // Classic cut with 70 pieces and rotation, which the play intent below must carry as the
        // 10x7 metadata and rotationEnabled.
        tap(config, R.id.btnPieceCount70);
        tap(config, R.id.btnRotatingPieces);
        savePng(config.getWindow().getDecorView(), "pack-config.png");
        tap(config, R.id.btnStartNow);

        Intent play = shadowOf(pack).getNextStartedActivity();
        assertEquals(PuzzlePlayActivity.class.getName(), play.getComponent().getClassName());
        // Index 2 of the 10x7 metrics must match the coin award, and index 3 the star award.
        int[] awards = AppConfig.getPuzzleMetrics("10x7");
        assertEquals("assets/metaData/10x7.json", play.getStringExtra("metaDataPath"));
        assertTrue(play.getBooleanExtra("rotationEnabled", false));
        assertEquals(puzzle.getUuid(), play.getStringExtra("puzzleUUID"));
        assertEquals(awards[2], play.getIntExtra("puzzleCoinAward", -1));
        assertEquals(awards[3], play.getIntExtra("puzzleStarAward", -1));
        assertEquals(puzzle.resolveLocalPath(context, true), play.getStringExtra("puzzleImagePath"));
        // fromHistory defaults to true here, so only an explicit false passes.
        assertFalse(play.getBooleanExtra("fromHistory", true));
        // The puzzle item travels as JSON and must parse back to the same uuid.
        assertEquals(puzzle.getUuid(), CatalogItem.fromJson(new org.json.JSONObject(play.getStringExtra("puzzleItem"))).getUuid());
    }

    @Test
    public void otherPuzzleFromTheNextBarStartsThroughTransientPlay() throws Exception {
        startApp();
        PuzzleCategoryActivity_ND pack = openPack("pack-gems");
        // pack-gems is not owned, so buying opens the purchase dialog, whose play-other-puzzles
        // button shows the next-puzzle bar.
        tap(pack, R.id.btnBuyNow);
        tap(latestDialog(CoinPurchaseDialog.class), R.id.btnPlayOtherPuzzles);
        NextPuzzleToPlayView bar = pack.findViewById(R.id.nextPuzzleToPlayView);
        assertEquals(View.VISIBLE, bar.getVisibility());

        bar.onPuzzleSelected(findPack("lake"));
        PuzzleConfigDialog config = latestDialog(PuzzleConfigDialog.class);
        await(() -> config.findViewById(R.id.footerHolder).getVisibility() == View.VISIBLE);
        tap(config, R.id.btnStartNow);
        // A puzzle chosen from the bar is started through TransientPuzzlePlayActivity rather than
        // directly.
        Intent handOffIntent = shadowOf(pack).getNextStartedActivity();
        assertEquals(TransientPuzzlePlayActivity.class.getName(), handOffIntent.getComponent().getClassName());

        TransientPuzzlePlayActivity handOff = Robolectric.buildActivity(TransientPuzzlePlayActivity.class, handOffIntent).setup().get();
        idle(500);
        // The hand-off screen must start the real play screen with the same puzzle and metadata.
        Intent play = shadowOf(handOff).getNextStartedActivity();
        assertEquals(PuzzlePlayActivity.class.getName(), play.getComponent().getClassName());
        assertEquals("lake", play.getStringExtra("puzzleUUID"));
        assertEquals(handOffIntent.getStringExtra("metaDataPath"), play.getStringExtra("metaDataPath"));
    }
}
