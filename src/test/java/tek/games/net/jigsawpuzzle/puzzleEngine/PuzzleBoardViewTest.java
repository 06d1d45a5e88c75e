/*
 * Tests PuzzleBoardView and its helpers on a 7 by 5 grid cut (35 pieces) placed in a 560 by 400
 * outer rect whose inner rect is the picture's home. Pieces come from PieceJsonCodec.loadPieces.
 * putItem drops a piece at a point and returns the item it ends up in, which may be a joined group
 * or a locked piece; the tests then check the board's counts, lock states and saved JSON. Other
 * tests cover the figural and spiral cuts, turning by tap, saving and restoring under a board key,
 * and PuzzleHistorySanityChecker mending inconsistent inventory and board lists.
 */
package tek.games.net.jigsawpuzzle.puzzleEngine;

import android.content.Context;
import android.graphics.Rect;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.util.ArrayList;

import app.puzzle.PuzzleHistorySanityChecker;
import app.puzzle.PuzzlePiece;
import app.util.PieceJsonCodec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** The board's rules: snap tolerance, joining, locking, rotation, saving and the sanity fixes. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PuzzleBoardViewTest {
    /**
     * Grid cut shared by the board tests; its pieces have ids "0" to "34".
     */
    private static final String CUT = "assets/metaData/7x5.json";
    private static final String IMAGE = "assets/templatedData/tutorial_1.jpg";
    /**
     * inner leaves 70 px on each side and 50 px top and bottom: 420 by 280, so the 7 by 5 grid
     * gives 60 by 56 px cells.
     */
    private final Rect outer = new Rect(0, 0, 560, 400);
    private final Rect inner = new Rect(70, 50, 490, 330);
    private Context context;
    /**
     * Counts calls to the completion listener that board() registers; reset before each test.
     */
    private int completions;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        completions = 0;
    }

    private PuzzleBoardView board(boolean rotating) {
        PuzzleBoardView board = new PuzzleBoardView(context, null);
        // "board-test" is the key under which this board's state is saved, checked and reset in
        // the save test.
        board.initialize(null, CUT, IMAGE, "board-test", outer, inner, rotating);
        board.setOnPuzzleBoardCompleteListener(() -> completions++);
        return board;
    }

    private ArrayList<PuzzlePiece> pieces() throws Exception {
        // Each call builds new piece objects, so a reopened board is compared against separate
        // instances.
        return PieceJsonCodec.loadPieces(context, CUT, IMAGE, outer, inner, false, false);
    }

    /**
     * Compares id strings, so 8 finds the piece whose getId() is "8".
     */
    private static PuzzlePiece byId(ArrayList<PuzzlePiece> pieces, int id) {
        for (PuzzlePiece piece : pieces) {
            if (piece.getId().equals(String.valueOf(id))) return piece;
        }
        throw new AssertionError("no piece " + id);
    }

    /** Drops the piece so that its home place is off by (dx, dy). */
    private static PuzzlePiece dropNearHome(PuzzleBoardView board, PuzzlePiece piece, int dx, int dy) {
        // The home rect's top-left plus the piece's center offset is the drop point for its home
        // place; dx and dy move it away from there.
        return board.putItem(piece, piece.getBounds().left + piece.getCenterX() + dx, piece.getBounds().top + piece.getCenterY() + dy);
    }

    @Test
    public void gridCutGivesHomeRectsNeighboursAndEdges() throws Exception {
        ArrayList<PuzzlePiece> pieces = pieces();
        assertEquals(35, pieces.size());
        // Row-major numbering of a 7-wide grid: row 1 * 7 + column 1 = 8.
        PuzzlePiece middle = byId(pieces, 8); // column 1, row 1
        assertFalse(middle.isEdgePiece());
        assertTrue(byId(pieces, 0).isEdgePiece());
        assertEquals(4, middle.getNeighbourIds().length);
        // Column 1 starts one cell width, 60 px, right of inner.left, and row 1 one cell height,
        // 56 px, below inner.top; the bitmap width equals the cell width.
        assertEquals(inner.left + 60, middle.getBounds().left);
        assertEquals(inner.top + 56, middle.getBounds().top);
        assertEquals(60, middle.getBitmap().getWidth());
    }

    @Test
    public void figuralAndSpiralCutsGiveTheirPieceCounts() throws Exception {
        // Outer and inner are the same 900 by 600 rect here.
        Rect big = new Rect(0, 0, 900, 600);
        for (String cut : new String[]{"figuralx265", "spiralx258"}) {
            ArrayList<PuzzlePiece> pieces = PieceJsonCodec.loadPieces(context, "assets/metaData/" + cut + ".json", IMAGE, big, big, true, false);
            // Strips the non-digits from the cut name, for example "figuralx265" gives 265, which
            // is the expected piece count.
            assertEquals(cut, Integer.parseInt(cut.replaceAll("\\D", "")), pieces.size());
            for (PuzzlePiece piece : pieces) {
                for (int n : piece.getNeighbourIds()) {
                    // Neighbour links must be mutual: each listed neighbour must also count this
                    // piece as its neighbour.
                    assertTrue(cut, byId(pieces, n).isNeighbourOf(piece));
                }
            }
        }
    }

    @Test
    public void pieceLocksOnlyWithinSnapTolerance() throws Exception {
        PuzzleBoardView board = board(false);
        ArrayList<PuzzlePiece> pieces = pieces();
        PuzzlePiece first = byId(pieces, 0);
        PuzzlePiece far = byId(pieces, 34);
        // The first drop is off by exactly the tolerance on both axes and locks; the second is one
        // pixel beyond it on x and does not.
        int tolerance = PuzzleBoardView.snapToleranceFor(first);
        assertTrue(dropNearHome(board, first, tolerance, -tolerance).isLocked());
        // Locking moves the piece to its home corner.
        assertEquals(first.getBounds().left, first.getPositionX());
        assertFalse(dropNearHome(board, far, tolerance + 1, 0).isLocked());
        // The loose far piece keeps the board incomplete.
        assertTrue(board.hasUnlockedItem());
        assertFalse(board.isComplete());
    }

    @Test
    public void neighboursJoinAtTheirRightOffsetOnly() throws Exception {
        PuzzleBoardView board = board(false);
        ArrayList<PuzzlePiece> pieces = pieces();
        PuzzlePiece left = byId(pieces, 8);
        PuzzlePiece right = byId(pieces, 9);
        PuzzlePiece below = byId(pieces, 15);
        // 150, 370 lies away from home, so the pair joins loose instead of locking.
        board.putItem(left, 150, 370);
        // 9 lies 60 px right of 8 in the picture; dropped 3 px off that, it joins.
        PuzzlePiece group = board.putItem(right, 150 + 60 + 3, 370);
        // The joined pair counts as one board item holding two pieces, and containsPiece still
        // finds piece 9 inside it.
        assertEquals(1, board.getItemCount());
        assertEquals(2, group.getPieceCount());
        assertFalse(group.isLocked());
        assertTrue(board.containsPiece(right));
        // 15 lies below 8, not beside 9: dropped right of 9 it stays apart.
        board.putItem(below, 150 + 120, 370);
        assertEquals(2, board.getItemCount());
        // getItemCount counts board items, a group being one; getItemInnerCount counts pieces: the
        // pair plus 15 makes 3.
        assertEquals(3, board.getItemInnerCount());
    }

    @Test
    public void rotationTurnsByTapAndJoiningNeedsEqualAngles() throws Exception {
        PuzzleBoardView board = board(true);
        ArrayList<PuzzlePiece> pieces = pieces();
        PuzzlePiece a = byId(pieces, 8);
        PuzzlePiece b = byId(pieces, 9);
        // On a rotating board a piece at 90 degrees does not lock, even when dropped exactly home.
        a.setAngle(90);
        PuzzlePiece placed = dropNearHome(board, a, 0, 0);
        assertFalse("a turned piece does not lock", placed.isLocked());
        // At 90 degrees the right-hand neighbour sits below: 60 px down.
        b.setAngle(0);
        // The placed piece's grab point shifted 60 px down, where 9 lies relative to 8 once both
        // are turned 90 degrees.
        board.putItem(b, placed.getPositionX() + placed.getCenterX(), placed.getPositionY() + placed.getCenterY() + 60);
        assertEquals("unequal angles do not join", 2, board.getItemCount());
        // One tap turns b by 90 degrees, and joining is checked again after the turn.
        board.rotateItem(b);
        assertEquals("a tap turns it to 90 degrees, where it fits", 1, board.getItemCount());
        PuzzlePiece group = board.getPieceAt(0);
        assertEquals(90, group.getAngle());
        // Three more taps: 90 + 270 = 360, back to 0.
        board.rotateItem(group);
        board.rotateItem(group);
        board.rotateItem(group);
        assertEquals(0, group.getAngle());
        // Shifted 2 px off home, then turned: at 270 degrees it is still loose; the fourth tap
        // brings it back to 0 near home, where it locks.
        group.setPosition(group.getBounds().left + 2, group.getBounds().top);
        board.rotateItem(group);
        board.rotateItem(group);
        board.rotateItem(group);
        assertFalse(group.isLocked());
        board.rotateItem(group);
        assertTrue("a full turn at home locks it", board.getPieceAt(0).isLocked());
    }

    @Test
    public void solvingEveryPieceCompletesTheBoard() throws Exception {
        PuzzleBoardView board = board(false);
        for (PuzzlePiece piece : pieces()) {
            // Each piece dropped 2 px right and 1 px down of home locks, and the locked pieces
            // merge into one item whose bitmap spans the inner width. completions is checked with
            // >= because the listener may fire more than once.
            dropNearHome(board, piece, 2, 1);
        }
        assertTrue(board.isComplete());
        assertEquals(1, board.getItemCount());
        assertEquals(35, board.getItemInnerCount());
        assertTrue(completions >= 1);
        assertNotNull(board.getPieceAt(0).getBitmap());
        assertEquals(inner.width(), board.getPieceAt(0).getBitmap().getWidth());
    }

    @Test
    public void savedBoardRestoresEveryGroupAndPlace() throws Exception {
        PuzzleBoardView board = board(true);
        // Boards sharing a key restore the saved state on initialize, as the reopened board below
        // shows, so this one is emptied first.
        board.clear();
        ArrayList<PuzzlePiece> pieces = pieces();
        dropNearHome(board, byId(pieces, 0), 0, 0);
        // 8 and 9 set 60 px apart on one row join. 20, turned 270 degrees, stays alone. With
        // locked piece 0, the board holds three items.
        board.putItem(byId(pieces, 8), 200, 360);
        board.putItem(byId(pieces, 9), 260, 360);
        byId(pieces, 20).setAngle(270);
        board.putItem(byId(pieces, 20), 500, 100);
        board.saveState();
        assertTrue(PuzzleBoardView.hasSavedBoard(context, CUT, true, "board-test"));
        JSONArray saved = board.getRawPuzzlePiecesFromSavedState();
        assertEquals(3, saved.length());

        PuzzleBoardView reopened = board(true);
        ArrayList<PuzzlePiece> fresh = pieces();
        // Per the assertions, counts[0] is the number of saved items and counts[1] the number of
        // pieces in them: 0, 8, 9 and 20 make 4.
        int[] counts = reopened.countMatchingPieces(fresh);
        assertEquals(3, counts[0]);
        assertEquals(4, counts[1]);
        for (int i = 0; i < 3; i++) {
            PuzzlePiece before = board.getPieceAt(i);
            PuzzlePiece after = reopened.getPieceAt(i);
            assertEquals(before.getId(), after.getId());
            assertEquals(before.isLocked(), after.isLocked());
            assertEquals(before.getAngle(), after.getAngle());
            assertEquals(before.getPositionX(), after.getPositionX());
            assertEquals(before.getPositionY(), after.getPositionY());
        }
        // Piece 9 is found inside the restored pair; piece 10 was never placed.
        assertTrue(reopened.containsPiece(byId(fresh, 9)));
        assertFalse(reopened.containsPiece(byId(fresh, 10)));

        // Removes the state saved for this cut, rotation flag and key.
        PuzzleBoardView.resetBoardState(context, CUT, true, "board-test");
        assertFalse(PuzzleBoardView.hasSavedBoard(context, CUT, true, "board-test"));
    }

    @Test
    public void sanityCheckerMendsBrokenSavesIntoOneCopyOfEachPiece() throws Exception {
        ArrayList<PuzzlePiece> pieces = pieces();
        JSONArray inventory = new JSONArray();
        JSONArray board = new JSONArray();
        // Piece 3 is on both sides, 5|30 are no neighbours, 99 is no piece at all, 1 is twice on
        // the board, and the board's loose group lies off the board; every other piece is missing.
        inventory.put(entry("3", false, 10, 10, 90));
        inventory.put(entry("5|30", false, 0, 0, 0));
        inventory.put(entry("7|99", false, 0, 0, 0));
        board.put(entry("3|4", false, 9000, -5, 0));
        board.put(entry("0|1", true, 77, 88, 0));
        board.put(entry("1", false, 100, 100, 0));
        // The checker takes the reference pieces, the inventory list and the board list; for this
        // damaged input it reports valid, in need of a check, and sanitize returns true.
        PuzzleHistorySanityChecker checker = new PuzzleHistorySanityChecker(pieces, inventory, board);
        assertTrue(checker.isValid());
        assertTrue(checker.needsSanityCheck());
        // The outer size lets the checker move items lying off the board back onto it.
        assertTrue(checker.sanitize(outer.width(), outer.height(), false));

        JSONArray fixedInventory = checker.getFirstGroup().toJson();
        JSONArray fixedBoard = checker.getSecondGroup().toJson();
        // The locked "0|1" entry comes first with left 0, not its saved 77. The second entry, the
        // loose one, is moved to the board's centre: 560 / 2 = 280 and 400 / 2 = 200.
        JSONObject locked = fixedBoard.getJSONObject(0);
        assertEquals("0|1", locked.getString("ids"));
        assertEquals(0, locked.getInt("left"));
        JSONObject loose = fixedBoard.getJSONObject(1);
        assertEquals(outer.width() / 2, loose.getInt("left"));
        assertEquals(outer.height() / 2, loose.getInt("top"));

        // Inventory items are rebuilt with a null rect and board items with outer. The pieces must
        // total 35, and each reference piece must sit in exactly one item, so duplicates are
        // dropped and missing pieces restored.
        ArrayList<PuzzlePiece> all = new ArrayList<>(PieceJsonCodec.fromJSONArray(context, fixedInventory, pieces, null));
        all.addAll(PieceJsonCodec.fromJSONArray(context, fixedBoard, pieces, outer));
        int count = 0;
        for (PuzzlePiece item : all) {
            count += item.getPieceCount();
        }
        assertEquals(35, count);
        for (PuzzlePiece piece : pieces) {
            int holders = 0;
            for (PuzzlePiece item : all) {
                if (item.isSameAs(piece)) holders++;
            }
            assertEquals(piece.getId(), 1, holders);
        }
    }

    /**
     * One saved item: piece ids joined by "|", lock flag, top-left position and angle in degrees.
     */
    private static JSONObject entry(String ids, boolean locked, int left, int top, int angle) throws Exception {
        return new JSONObject().put("ids", ids).put("locked", locked).put("left", left).put("top", top).put("angle", angle);
    }
}
