/*
 * Runs end-to-end Robolectric checks of the puzzle play screen on a landscape 1280x800 mdpi screen
 * with native graphics, so drawing yields real pixels. The helpers build the launch intent from a
 * cut name, rotation flag and puzzle id. They open the activity and advance the main looper until
 * the board shows, feed synthetic touches that drag the first inventory row onto the board, and
 * tap rows of popup menus. Each test opens its own activity with a distinct id, asserts on
 * inventory and board piece counts, lock state, dialogs or stored preferences, and ends with
 * pause, stop and destroy.
 */
package tek.games.net.jigsawpuzzle.ui.activities;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import app.util.AppPreferences;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import app.puzzle.PuzzlePiece;
import app.puzzles.PlayerProfile;
import menu.ExitAction;
import tek.games.net.jigsawpuzzle.R;
import tek.games.net.jigsawpuzzle.puzzleEngine.PuzzleBoardView;
import tek.games.net.jigsawpuzzle.puzzleEngine.PuzzlePieceInventory;
import tek.games.net.jigsawpuzzle.ui.components.DragContainer;
import tek.games.net.jigsawpuzzle.ui.components.ZoomableLayout;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Playing a puzzle on the play screen: open, drag, join, lock, save and reopen. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w1280dp-h800dp-land-mdpi")
public class PuzzlePlayActivityTest {
    /**
     * Picture that every launch intent uses, whatever the cut; only the metadata file changes
     * between tests.
     */
    private static final String IMAGE = "assets/templatedData/tutorial_1.jpg";

    /**
     * The cut name picks the metadata file, so "7x5" gives "assets/metaData/7x5.json". The uuid
     * goes both into the puzzleItem JSON and into puzzleUUID. It is spliced into the JSON text as
     * is, so callers pass ids without quotes or backslashes. The coin and star awards are fixed at
     * 5 and 1.
     */
    private static Intent playIntent(String cut, boolean rotation, String uuid) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PuzzlePlayActivity.class);
        intent.putExtra("puzzleItem", "{\"uuid\":\"" + uuid + "\",\"name\":\"Test\"}");
        intent.putExtra("rotationEnabled", rotation);
        intent.putExtra("puzzleUUID", uuid);
        intent.putExtra("metaDataPath", "assets/metaData/" + cut + ".json");
        intent.putExtra("puzzleImagePath", IMAGE);
        intent.putExtra("puzzleCoinAward", 5);
        intent.putExtra("puzzleStarAward", 1);
        return intent;
    }

    /** Opens the play screen and waits until the pieces are built. */
    private static ActivityController<PuzzlePlayActivity> open(Intent intent) throws Exception {
        // Fetches the profile singleton with the application context before the activity is built,
        // so it exists before any lifecycle callback runs.
        PlayerProfile.getInstance(RuntimeEnvironment.getApplication());
        // setup() takes the activity through create, start and resume and makes it visible.
        ActivityController<PuzzlePlayActivity> controller = Robolectric.buildActivity(PuzzlePlayActivity.class, intent).setup();
        View main = controller.get().findViewById(R.id.mainLayout);
        // Polls at most 400 times, each round advancing the looper clock 50 ms after a 10 ms real
        // sleep. That allows up to 20 s of looper time before the assert below fails, and the loop
        // stops at the first round where mainLayout is visible.
        for (int i = 0; i < 400 && main.getVisibility() != View.VISIBLE; i++) {
            idle(50);
        }
        assertEquals("the board shows once the pieces are built", View.VISIBLE, main.getVisibility());
        // One more short idle so that work posted around the reveal has run before the caller
        // touches any view.
        idle(100);
        return controller;
    }

    /**
     * The real 10 ms sleep gives other threads wall-clock time, since idleFor only moves the main
     * looper's clock and runs the tasks that fall due.
     */
    private static void idle(long millis) throws InterruptedException {
        Thread.sleep(10);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /**
     * Sends one single-pointer event whose down time and event time are both the current uptime,
     * with no meta state. The event is recycled afterwards because MotionEvent.obtain hands it out
     * from a shared pool.
     */
    private static void touch(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    /** Swipes the first inventory row out and drops it with its centre at (x, y) on the board. */
    private static void dragFromInventory(PuzzlePlayActivity activity, float x, float y) throws Exception {
        PuzzlePieceInventory inventory = activity.findViewById(R.id.pieceInventory);
        DragContainer container = activity.findViewById(R.id.mainLayout);
        // Scrolling to the top and idling lays out the row's view holder; without it
        // findViewHolderForAdapterPosition(0) can return null.
        inventory.scrollToPosition(0);
        idle(50);
        View row = inventory.findViewHolderForAdapterPosition(0).itemView;
        // getX and getY are relative to the inventory list, so this is the row's centre in the
        // coordinates the touch events below are sent in.
        float rowX = row.getX() + row.getWidth() / 2f, rowY = row.getY() + row.getHeight() / 2f;
        touch(inventory, MotionEvent.ACTION_DOWN, rowX, rowY);
        // The second event moves 40 px left; this leftward swipe is what the assert below expects
        // to start a drag.
        touch(inventory, MotionEvent.ACTION_MOVE, rowX - 40, rowY);
        assertTrue("a swipe starts the drag", container.isDragging());
        // Once dragging, the move and the release go to the DragContainer rather than the
        // inventory, so (x, y) is read in the container's coordinates.
        touch(container, MotionEvent.ACTION_MOVE, x, y);
        touch(container, MotionEvent.ACTION_UP, x, y);
        idle(50);
    }

    /**
     * Returns the adapter's position 0, which is the piece dragFromInventory picks up next.
     */
    private static PuzzlePiece firstInventoryPiece(PuzzlePlayActivity activity) {
        PuzzlePieceInventory inventory = activity.findViewById(R.id.pieceInventory);
        return inventory.getAdapter().getPieces().get(0);
    }

    /**
     * Draws the whole decor view at its current size and writes it to
     * target/screens/play-<name>.png relative to the working directory, overwriting any earlier
     * file of that name. The quality of 100 has no effect for PNG, which is lossless.
     */
    private static void screenshot(PuzzlePlayActivity activity, String name) throws Exception {
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        new File("target/screens").mkdirs();
        try (FileOutputStream out = new FileOutputStream("target/screens/play-" + name + ".png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    /** Shows a fragment's popup menu with its host button and taps the row at the position. */
    private static void tapMenuRow(PuzzlePlayActivity activity, int button, Class<?> fragmentClass, int position) throws Exception {
        // The 300 ms idle lets the menu fragment attach and lay out its list before its rows are
        // looked up.
        activity.findViewById(button).performClick();
        idle(300);
        // Taps the given row in every attached fragment of the class; if none is attached, nothing
        // is tapped and the caller's later asserts fail instead.
        for (androidx.fragment.app.Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (fragmentClass.isInstance(fragment)) {
                androidx.recyclerview.widget.RecyclerView list = fragment.getView().findViewById(R.id.menuItemsList);
                list.findViewHolderForAdapterPosition(position).itemView.performClick();
            }
        }
        // Lets whatever the tapped row starts, such as a dialog, show before the caller inspects
        // it.
        idle(300);
    }

    private static void close(ActivityController<PuzzlePlayActivity> controller) throws Exception {
        // Idles between pause and stop so that work the pause posts on the main looper runs before
        // the activity is torn down.
        controller.pause();
        idle(300);
        controller.stop().destroy();
    }

    @Before
    public void releaseSettings() {
        // the settings store is a process-wide singleton: each test starts from a fresh install,
        // held at once, so that a thread the last test left behind can't reopen that test's store
        if (AppPreferences.isInitialized()) AppPreferences.getInstance(null).release();
        AppPreferences.getInstance(RuntimeEnvironment.getApplication());
    }

    @Test
    public void piecesDraggedToTheBoardLockAtHomeJoinNeighboursAndComeBackOnReopen() throws Exception {
        // A 7x5 cut has 7 * 5 = 35 pieces; all start in the inventory and none on the board.
        Intent intent = playIntent("7x5", false, "play-test-1");
        ActivityController<PuzzlePlayActivity> controller = open(intent);
        PuzzlePlayActivity activity = controller.get();
        PuzzleBoardView board = activity.findViewById(R.id.puzzleBoardView);
        PuzzlePieceInventory inventory = activity.findViewById(R.id.pieceInventory);
        assertEquals(35, inventory.getAllItemsCount());
        assertEquals(0, board.getItemCount());

        // The first inventory piece is dropped 4 px right and 3 px above the centre of its bounds;
        // a drop that close to its home still locks.
        PuzzlePiece home = firstInventoryPiece(activity);
        Rect bounds = home.getBounds();
        dragFromInventory(activity, bounds.centerX() + 4, bounds.centerY() - 3);
        // 35 - 1 = 34 pieces left in the inventory.
        assertEquals(34, inventory.getAllItemsCount());
        assertTrue("dropped at its home place it locks", board.getPieceAt(0).isLocked());

        PuzzlePiece first = firstInventoryPiece(activity);
        int firstId = Integer.parseInt(first.getId());
        // Dropped two and a half pieces away from its home, towards the middle of the board.
        Rect firstHome = first.getBounds();
        // Offsets the drop 2.5 piece widths towards the board's middle so it stays on the board.
        // For example, a home centre x of 100 with width 80 on a 1000 px board is left of 500, so
        // the drop x is 100 + 2.5 * 80 = 300.
        float awayX = firstHome.centerX() + (firstHome.centerX() < board.getWidth() / 2 ? 2.5f : -2.5f) * firstHome.width();
        dragFromInventory(activity, awayX, firstHome.centerY());
        // Reads the last board item as the piece just dropped, which is not at home and so must
        // stay unlocked.
        PuzzlePiece placed = board.getPieceAt(board.getItemCount() - 1);
        assertFalse(placed.isLocked());
        // Find that piece's neighbour in the inventory and drop it at its offset in the picture.
        PuzzlePiece neighbour = null;
        for (PuzzlePiece candidate : inventory.getAdapter().getPieces()) {
            for (int n : candidate.getNeighbourIds()) {
                // The null check keeps the first inventory piece that lists firstId among its
                // neighbours.
                if (n == firstId && (neighbour == null)) neighbour = candidate;
            }
        }
        // Moves that neighbour to position 0, because dragFromInventory always takes the top row.
        int index = inventory.getAdapter().getPieces().indexOf(neighbour);
        inventory.getAdapter().removeAt(index, true);
        inventory.getAdapter().insertPiece(0, neighbour, true, false);
        idle(50);
        float[] target = placed.mapHomeCenter(neighbour);
        // Misses the computed point by 2 px on each axis, so the join must tolerate a small
        // offset.
        dragFromInventory(activity, target[0] + 2, target[1] + 2);
        int boardPieces = board.getItemInnerCount();
        // getItemInnerCount counts pieces and getItemCount counts board items, so a join leaves
        // fewer items than pieces. For instance, the locked home piece plus the joined pair would
        // be 3 pieces in 2 items.
        assertTrue("the neighbours joined into one group", board.getItemCount() < boardPieces);
        screenshot(activity, "7x5");

        int boardItems = board.getItemCount();
        // Pausing is what stores the game; the loop waits up to 100 rounds of 20 ms of looper time
        // until the board save is found for this cut, rotation flag and id.
        controller.pause();
        for (int i = 0; i < 100 && !PuzzleBoardView.hasSavedBoard(activity, "assets/metaData/7x5.json", false, "play-test-1"); i++) {
            idle(20);
        }
        // Real time for any off-main-thread writing to finish before the profile is asked for the
        // saved game.
        Thread.sleep(200);
        assertTrue("the profile keeps the paused game", PlayerProfile.getInstance(activity).hasSavedGame("play-test-1", "assets/metaData/7x5.json", false));
        controller.stop().destroy();
        // Reopens with the same intent, so the cut, rotation flag and id match the save just made.
        ActivityController<PuzzlePlayActivity> reopened = open(intent);
        PuzzleBoardView board2 = reopened.get().findViewById(R.id.puzzleBoardView);
        PuzzlePieceInventory inventory2 = reopened.get().findViewById(R.id.pieceInventory);
        assertEquals(boardPieces, board2.getItemInnerCount());
        assertEquals(boardItems, board2.getItemCount());
        // Every piece not restored to the board is back in the inventory.
        assertEquals(35 - boardPieces, inventory2.getAllItemsCount());
        reopened.pause().stop().destroy();
    }

    @Test
    public void firstStartOpensTheTemplatedTutorialPuzzle() throws Exception {
        ActivityController<IntroLoadingActivity> intro = Robolectric.buildActivity(IntroLoadingActivity.class).setup();
        Intent next = null;
        // Polls up to 200 rounds for the intent the intro screen starts; each round sleeps 90 ms
        // plus the 10 ms inside idle, and the looper clock advances 100 ms.
        for (int i = 0; i < 200 && next == null; i++) {
            // The loading steps run on their own thread: real time keeps pace with the clock.
            Thread.sleep(90);
            idle(100);
            next = shadowOf(intro.get()).getNextStartedActivity();
        }
        assertEquals(PuzzlePlayActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(next.getBooleanExtra("templatedPuzzle", false));
        ActivityController<PuzzlePlayActivity> controller = open(next);
        PuzzleBoardView board = controller.get().findViewById(R.id.puzzleBoardView);
        PuzzlePieceInventory inventory = controller.get().findViewById(R.id.pieceInventory);
        // The templated start has one locked item of 26 pieces on the board and 9 in the
        // inventory, 26 + 9 = 35 in all.
        assertEquals(1, board.getItemCount());
        assertTrue(board.getPieceAt(0).isLocked());
        assertEquals(26, board.getItemInnerCount());
        assertEquals(9, inventory.getAllItemsCount());
        screenshot(controller.get(), "templated");
        controller.pause().stop().destroy();
    }

    @Test
    public void edgeFilterMagicZoomBoxScatterAndSweepMovePiecesBetweenInventoryAndBoard() throws Exception {
        ActivityController<PuzzlePlayActivity> controller = open(playIntent("7x5", false, "play-test-3"));
        PuzzlePlayActivity activity = controller.get();
        PuzzlePieceInventory inventory = activity.findViewById(R.id.pieceInventory);
        PuzzleBoardView board = activity.findViewById(R.id.puzzleBoardView);
        activity.findViewById(R.id.btnEdgeFilter).performClick();
        // The edge pieces are 2 * 7 + 2 * (5 - 2) = 20; the inner 5 * 3 = 15 are hidden.
        assertEquals("a 7x5 grid has 20 edge pieces", 20, inventory.getVisibleItemsCount());
        assertEquals(15, inventory.getHiddenItemsCount());
        // Scatter moves only the pieces the filter shows, so the board gets the 20 edge pieces and
        // no visible ones remain.
        activity.onMenuAction(ExitAction.SCATTER);
        assertEquals(20, board.getItemCount());
        assertEquals(0, inventory.getVisibleItemsCount());
        // A second click shows the 15 inner pieces left in the inventory.
        activity.findViewById(R.id.btnEdgeFilter).performClick();
        assertEquals(15, inventory.getVisibleItemsCount());
        PuzzlePiece inner = inventory.getAdapter().getPieces().get(0);
        // Passes a copy of the piece's bounds as the area filter; only that one piece lies in it.
        inventory.setBoundingBoxInventoryFilter(new Rect(inner.getBounds()));
        assertEquals("magic zoom shows the pieces of the area in view", 1, inventory.getVisibleItemsCount());
        // A null filter clears the area filter before the sweep.
        inventory.setBoundingBoxInventoryFilter(null);
        // Sweep returns every board piece to the inventory: the board is empty and all 35 are
        // back.
        activity.onMenuAction(ExitAction.SWEEP);
        assertEquals(0, board.getItemCount());
        assertEquals(35, inventory.getAllItemsCount());
        controller.pause();
        idle(300);
        controller.stop().destroy();
    }

    @Test
    public void boardBackgroundIsPickedFromTheHomeMenu() throws Exception {
        ActivityController<PuzzlePlayActivity> controller = open(playIntent("7x5", false, "play-test-4"));
        PuzzlePlayActivity activity = controller.get();
        // Asks for the background picker directly, without going through the menu buttons.
        activity.onMenuAction(ExitAction.BACKGROUND_IMAGE);
        idle(500);
        android.app.Dialog dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        androidx.recyclerview.widget.RecyclerView list = dialog.findViewById(R.id.backgroundSelectionList);
        // Tapping the image in the list's second row (position 1) stores the path of the second
        // background tile.
        list.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.imageView).performClick();
        assertEquals("assets/backgroundTiles/board_tile_2.jpg", app.util.AppPreferences.getInstance(activity).getString("board_background_image_path", ""));
        controller.pause();
        idle(300);
        controller.stop().destroy();
    }

    @Test
    public void rotationGameWithUnusableSaveIsRelaidWithTurnedPieces() throws Exception {
        // Pre-writes an inventory save at the path this test expects for a rotation game of the
        // 10x7 cut with id play-test-5.
        String path = app.util.Utility.getHistoryPath(RuntimeEnvironment.getApplication()) + "/assets_metaData_10x7_json/rotating/play-test-5/puzzleInventory.tmp";
        // The save holds a single piece entry with zero canvas size, which cannot match a 70-piece
        // cut. The test expects the game to be laid out afresh, with every piece in the inventory
        // and some of them turned.
        app.util.Utility.writeTextFile(path, "{\"itemCount\":1,\"pieceList\":[{\"ids\":\"999\",\"locked\":false,\"left\":0,\"top\":0,\"angle\":0}],\"cWidth\":0,\"cHeight\":0}");
        ActivityController<PuzzlePlayActivity> controller = open(playIntent("10x7", true, "play-test-5"));
        PuzzlePieceInventory inventory = controller.get().findViewById(R.id.pieceInventory);
        assertEquals(70, inventory.getAllItemsCount());
        int turned = 0;
        for (PuzzlePiece piece : inventory.getAdapter().getAllPieces()) {
            if (piece.getAngle() != 0) turned++;
        }
        assertNotEquals(0, turned);
        controller.pause();
        idle(300);
        controller.stop().destroy();
    }

    @Test
    public void rotationFiguralAndSpiralGamesOpenAndPlay() throws Exception {
        // Each row holds the cut name, the rotation flag and the expected piece count; each game
        // also gets its own id "play-test-" plus the cut.
        String[][] games = {{"10x7", "true", "70"}, {"figuralx265", "false", "265"}, {"spiralx258", "false", "258"}};
        for (String[] game : games) {
            ActivityController<PuzzlePlayActivity> controller = open(playIntent(game[0], Boolean.parseBoolean(game[1]), "play-test-" + game[0]));
            PuzzlePlayActivity activity = controller.get();
            PuzzlePieceInventory inventory = activity.findViewById(R.id.pieceInventory);
            PuzzleBoardView board = activity.findViewById(R.id.puzzleBoardView);
            assertEquals(game[0], Integer.parseInt(game[2]), inventory.getAllItemsCount());
            int turned = 0;
            for (PuzzlePiece piece : inventory.getAdapter().getAllPieces()) {
                if (piece.getAngle() != 0) turned++;
            }
            // Only the rotation game must turn some pieces; the others must turn none.
            if (Boolean.parseBoolean(game[1])) {
                assertNotEquals("a rotation game turns its pieces", 0, turned);
            } else {
                assertEquals(0, turned);
            }
            // A drop near the top-left corner of the container, away from any home place; the
            // board then holds one item whatever the cut.
            dragFromInventory(activity, 30, 30);
            assertEquals(1, board.getItemCount());
            screenshot(activity, game[0]);
            controller.pause().stop().destroy();
        }
    }

    @Test
    public void panLockConfirmedLocksTheBoardAndStoresDoNotAskAgain() throws Exception {
        // a returning player: no tutorial covers the board, so the lock asks first
        AppPreferences.getInstance(RuntimeEnvironment.getApplication()).putString("isGameTutorialSeen", "true");
        ActivityController<PuzzlePlayActivity> controller = open(playIntent("7x5", false, "play-test-6"));
        PuzzlePlayActivity activity = controller.get();
        activity.findViewById(R.id.btnPanLock).performClick();
        idle(300);
        android.app.Dialog dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof dialogs.PanLockConfirmDialog && dialog.isShowing());
        // Ticks "do not show again" before confirming, so the choice is stored as the string
        // "false" under showPanLockConfirmation.
        dialog.findViewById(R.id.txtDoNotShowAgain).performClick();
        dialog.findViewById(R.id.btnPositiveResponse).performClick();
        ZoomableLayout zoomable = activity.findViewById(R.id.zoomableLayout);
        assertTrue("one-finger panning is locked", zoomable.getPanLockState());
        assertEquals("false", AppPreferences.getInstance(activity).getString("showPanLockConfirmation", ""));
        close(controller);
    }

    @Test
    public void ghostOptionOpensTheAlphaDialogWhoseChoiceShadesTheBoard() throws Exception {
        ActivityController<PuzzlePlayActivity> controller = open(playIntent("7x5", false, "play-test-7"));
        PuzzlePlayActivity activity = controller.get();
        PuzzleBoardView board = activity.findViewById(R.id.puzzleBoardView);
        idle(2500); // the opening ghost fades out
        assertFalse(board.isGhostVisible());
        // Row 0 of the options menu opens the ghost alpha dialog and shows the ghost image.
        tapMenuRow(activity, R.id.btnOptionsMenu, app.menu.home.GameOptionsFragment.class, 0);
        android.app.Dialog dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof dialogs.GhostAlphaDialog && dialog.isShowing());
        assertTrue("the ghost image shows", board.isGhostVisible());
        android.widget.SeekBar slider = dialog.findViewById(R.id.alphaSelectorSlider);
        // Samples the board's centre pixel at alpha 0 and again at 100; a difference proves that
        // the slider reaches the board's drawing.
        slider.setProgress(0);
        int faint = boardPixel(board);
        slider.setProgress(100);
        assertNotEquals("a higher alpha shows the picture stronger", faint, boardPixel(board));
        close(controller);
    }

    /**
     * Draws only the board view into a bitmap of its own size and returns the centre pixel; the
     * board must be laid out, because createBitmap rejects a zero width or height.
     */
    private static int boardPixel(PuzzleBoardView board) {
        Bitmap bitmap = Bitmap.createBitmap(board.getWidth(), board.getHeight(), Bitmap.Config.ARGB_8888);
        board.draw(new Canvas(bitmap));
        return bitmap.getPixel(board.getWidth() / 2, board.getHeight() / 2);
    }

    @Test
    public void previewOptionShowsThePreviewWindowResizedByTheSizeDialog() throws Exception {
        ActivityController<PuzzlePlayActivity> controller = open(playIntent("7x5", false, "play-test-8"));
        PuzzlePlayActivity activity = controller.get();
        // Row 1 of the options menu shows the preview panel together with its size dialog.
        tapMenuRow(activity, R.id.btnOptionsMenu, app.menu.home.GameOptionsFragment.class, 1);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.pnlPreviewHolder).getVisibility());
        android.app.Dialog dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof dialogs.ImageSizeDialog && dialog.isShowing());
        View image = activity.findViewById(R.id.imgPreviewHolder);
        // Width before the slider moves, compared after the slider is set to 100.
        int width = image.getLayoutParams().width;
        ((android.widget.SeekBar) dialog.findViewById(R.id.sizeSelectorSlider)).setProgress(100);
        assertTrue("the largest size widens the preview", image.getLayoutParams().width > width);
        close(controller);
    }

    @Test
    public void homeMenuOpensMusicAndGoesHomeAfterConfirming() throws Exception {
        ActivityController<PuzzlePlayActivity> controller = open(playIntent("7x5", false, "play-test-9"));
        PuzzlePlayActivity activity = controller.get();
        // Row 4 of the home menu opens the music and sound dialog; it is dismissed so that the
        // next menu tap starts from a clear screen.
        tapMenuRow(activity, R.id.btnHomeMenu, app.menu.home.HomeMenuFragment.class, 4);
        android.app.Dialog music = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        assertTrue(music instanceof dialogs.MusicSoundDialog && music.isShowing());
        music.dismiss();
        tapMenuRow(activity, R.id.btnHomeMenu, app.menu.home.HomeMenuFragment.class, 0);
        android.app.Dialog confirm = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        assertTrue(confirm instanceof dialogs.ChoiceDialog && confirm.isShowing());
        // The neutral button confirms leaving: the list screen is started with showInterstitialAd
        // set to true and the play screen finishes.
        confirm.findViewById(R.id.btnNeutralResponse).performClick();
        Intent home = shadowOf(activity).getNextStartedActivity();
        assertEquals(PuzzleListActivity.class.getName(), home.getComponent().getClassName());
        assertTrue(home.getBooleanExtra("showInterstitialAd", false));
        assertTrue(activity.isFinishing());
        close(controller);
    }

    @Test
    public void firstGameTutorialStepsWithNextAndBackAndSkipMarksItSeen() throws Exception {
        ActivityController<PuzzlePlayActivity> controller = open(playIntent("7x5", false, "play-test-10"));
        PuzzlePlayActivity activity = controller.get();
        View tutorial = activity.findViewById(R.id.puzzleTutorialView);
        android.widget.TextView step = activity.findViewById(R.id.txtTutorialStep);
        // Waits up to 60 rounds of 100 ms for the tutorial overlay to appear.
        for (int i = 0; i < 60 && tutorial.getVisibility() != View.VISIBLE; i++) {
            idle(100);
        }
        // The tutorial has five steps, and the back button is visible from step 2 on.
        assertEquals("1 of 5", step.getText().toString());
        activity.findViewById(R.id.btnNextStep).performClick();
        assertEquals("2 of 5", step.getText().toString());
        View back = activity.findViewById(R.id.btnPreviousStep);
        assertEquals(View.VISIBLE, back.getVisibility());
        back.performClick();
        assertEquals("1 of 5", step.getText().toString());
        activity.findViewById(R.id.btnSkipTutorial).performClick();
        // The 600 ms idle lets the overlay finish hiding before its visibility and the stored
        // isGameTutorialSeen flag are checked.
        idle(600);
        assertEquals(View.GONE, tutorial.getVisibility());
        assertTrue(AppPreferences.getInstance(activity).getBoolean("isGameTutorialSeen", false));
        close(controller);
    }
}
