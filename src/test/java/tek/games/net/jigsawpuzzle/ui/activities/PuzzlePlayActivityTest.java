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
    private static final String IMAGE = "assets/templatedData/tutorial_1.jpg";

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
        PlayerProfile.getInstance(RuntimeEnvironment.getApplication());
        ActivityController<PuzzlePlayActivity> controller = Robolectric.buildActivity(PuzzlePlayActivity.class, intent).setup();
        View main = controller.get().findViewById(R.id.mainLayout);
        for (int i = 0; i < 400 && main.getVisibility() != View.VISIBLE; i++) {
            idle(50);
        }
        assertEquals("the board shows once the pieces are built", View.VISIBLE, main.getVisibility());
        idle(100);
        return controller;
    }

    private static void idle(long millis) throws InterruptedException {
        Thread.sleep(10);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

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
        inventory.scrollToPosition(0);
        idle(50);
        View row = inventory.findViewHolderForAdapterPosition(0).itemView;
        float rowX = row.getX() + row.getWidth() / 2f, rowY = row.getY() + row.getHeight() / 2f;
        touch(inventory, MotionEvent.ACTION_DOWN, rowX, rowY);
        touch(inventory, MotionEvent.ACTION_MOVE, rowX - 40, rowY);
        assertTrue("a swipe starts the drag", container.isDragging());
        touch(container, MotionEvent.ACTION_MOVE, x, y);
        touch(container, MotionEvent.ACTION_UP, x, y);
        idle(50);
    }

    private static PuzzlePiece firstInventoryPiece(PuzzlePlayActivity activity) {
        PuzzlePieceInventory inventory = activity.findViewById(R.id.pieceInventory);
        return inventory.getAdapter().getPieces().get(0);
    }

    private static void screenshot(PuzzlePlayActivity activity, String name) throws Exception {
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        new File("target/screens").mkdirs();
        try (FileOutputStream out = new FileOutputStream("target/screens/play-" + name + ".png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    @Before
    public void releaseSettings() {
        // the settings store is a process-wide singleton: each test starts from a fresh install
        if (AppPreferences.isInitialized()) AppPreferences.getInstance(null).release();
    }

    @Test
    public void piecesDraggedToTheBoardLockAtHomeJoinNeighboursAndComeBackOnReopen() throws Exception {
        Intent intent = playIntent("7x5", false, "play-test-1");
        ActivityController<PuzzlePlayActivity> controller = open(intent);
        PuzzlePlayActivity activity = controller.get();
        PuzzleBoardView board = activity.findViewById(R.id.puzzleBoardView);
        PuzzlePieceInventory inventory = activity.findViewById(R.id.pieceInventory);
        assertEquals(35, inventory.getAllItemsCount());
        assertEquals(0, board.getItemCount());

        PuzzlePiece home = firstInventoryPiece(activity);
        Rect bounds = home.getBounds();
        dragFromInventory(activity, bounds.centerX() + 4, bounds.centerY() - 3);
        assertEquals(34, inventory.getAllItemsCount());
        assertTrue("dropped at its home place it locks", board.getPieceAt(0).isLocked());

        PuzzlePiece first = firstInventoryPiece(activity);
        int firstId = Integer.parseInt(first.getId());
        // Dropped two and a half pieces away from its home, towards the middle of the board.
        Rect firstHome = first.getBounds();
        float awayX = firstHome.centerX() + (firstHome.centerX() < board.getWidth() / 2 ? 2.5f : -2.5f) * firstHome.width();
        dragFromInventory(activity, awayX, firstHome.centerY());
        PuzzlePiece placed = board.getPieceAt(board.getItemCount() - 1);
        assertFalse(placed.isLocked());
        // Find that piece's neighbour in the inventory and drop it at its offset in the picture.
        PuzzlePiece neighbour = null;
        for (PuzzlePiece candidate : inventory.getAdapter().getPieces()) {
            for (int n : candidate.getNeighbourIds()) {
                if (n == firstId && (neighbour == null)) neighbour = candidate;
            }
        }
        int index = inventory.getAdapter().getPieces().indexOf(neighbour);
        inventory.getAdapter().removeAt(index, true);
        inventory.getAdapter().insertPiece(0, neighbour, true, false);
        idle(50);
        float[] target = placed.mapHomeCenter(neighbour);
        dragFromInventory(activity, target[0] + 2, target[1] + 2);
        int boardPieces = board.getItemInnerCount();
        assertTrue("the neighbours joined into one group", board.getItemCount() < boardPieces);
        screenshot(activity, "7x5");

        int boardItems = board.getItemCount();
        controller.pause();
        for (int i = 0; i < 100 && !PuzzleBoardView.hasSavedBoard(activity, "assets/metaData/7x5.json", false, "play-test-1"); i++) {
            idle(20);
        }
        Thread.sleep(200);
        assertTrue("the profile keeps the paused game", PlayerProfile.getInstance(activity).hasSavedGame("play-test-1", "assets/metaData/7x5.json", false));
        controller.stop().destroy();
        ActivityController<PuzzlePlayActivity> reopened = open(intent);
        PuzzleBoardView board2 = reopened.get().findViewById(R.id.puzzleBoardView);
        PuzzlePieceInventory inventory2 = reopened.get().findViewById(R.id.pieceInventory);
        assertEquals(boardPieces, board2.getItemInnerCount());
        assertEquals(boardItems, board2.getItemCount());
        assertEquals(35 - boardPieces, inventory2.getAllItemsCount());
        reopened.pause().stop().destroy();
    }

    @Test
    public void firstStartOpensTheTemplatedTutorialPuzzle() throws Exception {
        ActivityController<IntroLoadingActivity> intro = Robolectric.buildActivity(IntroLoadingActivity.class).setup();
        Intent next = null;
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
        assertEquals("a 7x5 grid has 20 edge pieces", 20, inventory.getVisibleItemsCount());
        assertEquals(15, inventory.getHiddenItemsCount());
        activity.onMenuAction(ExitAction.SCATTER);
        assertEquals(20, board.getItemCount());
        assertEquals(0, inventory.getVisibleItemsCount());
        activity.findViewById(R.id.btnEdgeFilter).performClick();
        assertEquals(15, inventory.getVisibleItemsCount());
        PuzzlePiece inner = inventory.getAdapter().getPieces().get(0);
        inventory.setBoundingBoxInventoryFilter(new Rect(inner.getBounds()));
        assertEquals("magic zoom shows the pieces of the area in view", 1, inventory.getVisibleItemsCount());
        inventory.setBoundingBoxInventoryFilter(null);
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
        activity.onMenuAction(ExitAction.BACKGROUND_IMAGE);
        idle(500);
        android.app.Dialog dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        androidx.recyclerview.widget.RecyclerView list = dialog.findViewById(R.id.backgroundSelectionList);
        list.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.imageView).performClick();
        assertEquals("assets/backgroundTiles/board_tile_2.jpg", app.util.AppPreferences.getInstance(activity).getString("board_background_image_path", ""));
        controller.pause();
        idle(300);
        controller.stop().destroy();
    }

    @Test
    public void rotationGameWithUnusableSaveIsRelaidWithTurnedPieces() throws Exception {
        String path = app.util.Utility.getHistoryPath(RuntimeEnvironment.getApplication()) + "/assets_metaData_10x7_json/rotating/play-test-5/puzzleInventory.tmp";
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
            if (Boolean.parseBoolean(game[1])) {
                assertNotEquals("a rotation game turns its pieces", 0, turned);
            } else {
                assertEquals(0, turned);
            }
            dragFromInventory(activity, 30, 30);
            assertEquals(1, board.getItemCount());
            screenshot(activity, game[0]);
            controller.pause().stop().destroy();
        }
    }
}
