/*
 * Keeps an ordered list of PuzzlePiece items, each one a single piece or a group built by join.
 * Drops arrive through onDrop and go to putItem, which places the item on top; settle then merges
 * it with fitting neighbours until none is left and locks it at its home place. Every change runs
 * through changed, which flags unsaved state, asks the save listener to save and reports
 * completion once no item is loose. A touch picks the topmost opaque loose item: a move hands it
 * to the DragContainer and a tap rotates it. Play time is banked across pause and resume and is
 * stored with the pieces as JSON.
 */
package tek.games.net.jigsawpuzzle.puzzleEngine;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Shader;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.io.File;
import java.util.ArrayList;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONObject;

import app.puzzle.PuzzlePiece;
import app.util.AppPreferences;
import app.util.PieceJsonCodec;
import app.util.Utility;
import tek.games.net.jigsawpuzzle.ui.components.DragContainer;
import tek.games.net.jigsawpuzzle.ui.components.ResultCallback;

/**
 * The board: holds the pieces and groups laid on it, draws them over the background tile and the
 * faint picture (ghost), and plays the game's rules. A dropped item joins a neighbour when it
 * lies within the snap tolerance of its right offset to it (same angle); an item at its home
 * place at angle 0 locks there. In rotation games a tap turns an item by 90 degrees. The board
 * is saved to puzzleBoard.tmp beside the inventory's file.
 */
public class PuzzleBoardView extends View implements DragContainer.DropTarget {

    /**
     * Called from changed each time a change leaves every item locked, so it can fire more than
     * once.
     */
    public interface BoardCompleteListener {
        void onComplete();
    }

    /**
     * Asked on every change; saveState is the matching writer.
     */
    public interface BoardSaveListener {
        void onSaveRequest();
    }

    /**
     * The order is the stacking order: within each lock state, later items draw on top, and
     * findItemAt searches from the end. Most access goes through synchronized(items).
     */
    private final ArrayList<PuzzlePiece> items = new ArrayList<>();
    private DragContainer dragContainer;
    private String puzzleName = "";
    private String imagePath = "";
    private String variantName = "";
    /**
     * outerBounds sizes the view and limits where putItem may set an item's centre; innerBounds is
     * the picture frame where the ghost and the frame outline are drawn.
     */
    private Rect outerBounds = new Rect();
    private Rect innerBounds = new Rect();
    private boolean rotating = false;
    private BoardCompleteListener completeListener;
    private BoardSaveListener saveListener;
    /**
     * Set by changed and by a drag start; cleared by saveState and clear.
     */
    private boolean unsavedChanges = false;

    private Bitmap ghostBitmap;
    /**
     * Used as the ghost paint's alpha, 0 to 255; 0 hides the ghost and skips loading it.
     */
    private int ghostAlpha = 0;
    private ValueAnimator ghostAnimator;
    private final Paint ghostPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
    private final Paint backgroundPaint = new Paint();
    private final Paint framePaint = new Paint();
    private Bitmap backgroundBitmap;
    private boolean backgroundTiled = true;

    private MediaPlayer musicPlayer;
    /**
     * Play time is playedMillis, which is the time banked, plus the current period measured from
     * resumedAt; resumedAt is -1 while paused.
     */
    private long playedMillis = 0;
    private long resumedAt = -1;

    private PuzzlePiece touchedItem;
    private float touchDownX, touchDownY;
    /**
     * 0 means not computed yet; the first move sets it from 6 dp.
     */
    private int touchSlop = 0;

    public PuzzleBoardView(Context context, AttributeSet attrs) {
        super(context, attrs);
        backgroundPaint.setColor(Color.rgb(46, 61, 73));
        framePaint.setStyle(Paint.Style.STROKE);
        framePaint.setColor(Color.argb(160, 255, 255, 255));
        framePaint.setStrokeWidth(2);
    }

    public void initialize(DragContainer dragContainer, String puzzleName, String imagePath, String variantName, Rect outer, Rect inner, boolean rotating) {
        this.dragContainer = dragContainer;
        this.puzzleName = puzzleName;
        this.imagePath = imagePath;
        this.variantName = variantName;
        // Copies, so later changes to the caller's Rects do not move the board.
        this.outerBounds = new Rect(outer);
        this.innerBounds = new Rect(inner);
        this.rotating = rotating;
        // Needed so onMeasure runs again with the new outer size.
        requestLayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Before initialize the outer bounds are empty, so the normal measuring is used.
        if (outerBounds.width() > 0 && outerBounds.height() > 0) {
            setMeasuredDimension(outerBounds.width(), outerBounds.height());
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }

    public void setOnPuzzleBoardCompleteListener(BoardCompleteListener listener) {
        completeListener = listener;
    }

    public void setOnPuzzleBoardSaveRequestListener(BoardSaveListener listener) {
        saveListener = listener;
    }

    // ----- items -----

    public void setItems(ArrayList<PuzzlePiece> pieces) {
        synchronized (items) {
            items.clear();
            items.addAll(pieces);
        }
        // Starts the running period from now and leaves playedMillis as it is; countMatchingPieces
        // loads playedMillis before calling this.
        resumedAt = SystemClock.elapsedRealtime();
        postInvalidate();
    }

    public boolean containsPiece(PuzzlePiece piece) {
        synchronized (items) {
            for (PuzzlePiece item : items) {
                // Compares with isSameAs, not equals, so a different object for the same piece
                // also matches.
                if (item.isSameAs(piece)) {
                    return true;
                }
            }
        }
        return false;
    }

    public int getItemCount() {
        return items.size();
    }

    /**
     * Counts pieces inside groups: a group of 3 plus two singles gives 5, while getItemCount gives
     * 3.
     */
    public int getItemInnerCount() {
        int count = 0;
        synchronized (items) {
            for (PuzzlePiece item : items) {
                count += item.getPieceCount();
            }
        }
        return count;
    }

    public PuzzlePiece getPieceAt(int index) {
        // Out-of-range indexes give null instead of throwing.
        return index >= 0 && index < items.size() ? items.get(index) : null;
    }

    public boolean hasUnlockedItem() {
        synchronized (items) {
            for (PuzzlePiece item : items) {
                if (!item.isLocked()) {
                    return true;
                }
            }
        }
        return false;
    }

    public boolean isComplete() {
        // An empty board is never complete, so sweeping every item off does not report completion.
        return items.size() > 0 && !hasUnlockedItem();
    }

    /**
     * Restores the saved board from the pieces of a fresh cut, and returns {entries, pieces}.
     */
    public int[] countMatchingPieces(ArrayList<PuzzlePiece> all) {
        ArrayList<PuzzlePiece> restored = new ArrayList<>();
        try {
            JSONArray list = getRawPuzzlePiecesFromSavedState();
            // The saved entries are rebuilt from the freshly cut pieces. If decoding throws,
            // restored stays empty, so the board is cleared and {0, 0} is returned.
            restored = PieceJsonCodec.fromJSONArray(getContext(), list, all, outerBounds);
            JSONObject saved = readSavedState();
            playedMillis = saved != null ? saved.optLong("playedMillis", 0) : 0;
        } catch (Exception ex) {
            Utility.reportException(ex);
        }
        setItems(restored);
        int pieces = 0;
        for (PuzzlePiece item : restored) {
            pieces += item.getPieceCount();
        }
        // For example, two groups of 4 and 3 singles on the board give {5, 11}.
        return new int[]{restored.size(), pieces};
    }

    /**
     * Scatter: lays the pieces at random places inside the visible area (kept on the board).
     */
    public void placePieces(ArrayList<PuzzlePiece> pieces, Rect visibleArea, boolean leftHanded) {
        if (pieces == null || pieces.isEmpty()) {
            return;
        }
        Rect area = new Rect(visibleArea);
        // intersect both tests for overlap and narrows area to it; with no overlap, the whole
        // board is used.
        if (!area.intersect(outerBounds)) {
            area = new Rect(outerBounds);
        }
        Random random = new Random(System.nanoTime());
        synchronized (items) {
            for (PuzzlePiece piece : pieces) {
                // The bound is at least 1, so nextInt never gets 0. For example, an area 500 wide
                // and a piece 120 wide give x from left to left+379; a piece wider than the area
                // gets x = left and sticks out to the right.
                int x = area.left + random.nextInt(Math.max(1, area.width() - piece.getPieceWidth()));
                int y = area.top + random.nextInt(Math.max(1, area.height() - piece.getPieceHeight()));
                piece.setPosition(x, y);
                piece.setLocked(false);
                items.add(piece);
            }
        }
        // Called once for the whole batch; scattered pieces are not settled, so a random spot
        // never joins or locks them.
        changed();
    }

    /**
     * Sweep: takes every loose item off the board and hands the list to the callback.
     */
    public void collectPieces(ResultCallback callback, boolean includeLocked, boolean leftHanded) {
        ArrayList<PuzzlePiece> taken = new ArrayList<>();
        synchronized (items) {
            // Walking backwards keeps the indexes not yet visited valid as items are removed, and
            // inserting at 0 keeps the original order in taken.
            for (int i = items.size() - 1; i >= 0; i--) {
                if (includeLocked || !items.get(i).isLocked()) {
                    taken.add(0, items.remove(i));
                }
            }
        }
        // Runs even when nothing was taken, so a save is always requested.
        changed();
        if (callback != null) {
            callback.onResult(taken);
        }
    }

    /**
     * Debug play: puts every loose item at its home place, one every 100 ms, through the handler.
     */
    public void startAutoSolve(final Handler handler, boolean fast) throws InterruptedException {
        // Snapshotted under the lock, so the posted runnables work through a fixed list while the
        // board may change.
        ArrayList<PuzzlePiece> loose = new ArrayList<>();
        synchronized (items) {
            for (PuzzlePiece item : items) {
                if (!item.isLocked()) {
                    loose.add(item);
                }
            }
        }
        for (final PuzzlePiece item : loose) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // By the time a runnable runs, its item may have been joined into a group or
                    // dragged off, which removes it from the list; such items are skipped.
                    if (items.contains(item)) {
                        item.setAngle(0);
                        // settle treats the top-left of getBounds as the home place, so at angle 0
                        // this position locks at once and then joins the neighbours.
                        item.setPosition(item.getBounds().left, item.getBounds().top);
                        settle(item);
                        changed();
                    }
                }
            });
            // The sleep blocks the calling thread, so a slow run must not start on the handler's
            // thread; fast posts every item at once.
            if (!fast) {
                Thread.sleep(100);
            }
        }
    }

    /**
     * Forgets the saved board and the play time; the pieces on the board stay in view.
     */
    public void clear() {
        // The items stay on the list; only the file, the flag and the clock are reset.
        unsavedChanges = false;
        playedMillis = 0;
        resumedAt = SystemClock.elapsedRealtime();
        Utility.deleteRecursive(getStateHistoryFilePath());
        postInvalidate();
    }

    // ----- rules -----

    /**
     * How far an item may lie from its right place and still snap there: a quarter of the
     * smaller side of its first piece, and at least 3 px.
     */
    static int snapToleranceFor(PuzzlePiece item) {
        // For example, a first piece 80×60 gives min(80, 60)/4 = 15 px, while 8×10 gives 2, which
        // is raised to 3.
        Rect first = item.getMembers().get(0).getBounds();
        return Math.max(3, Math.min(first.width(), first.height()) / 4);
    }

    /**
     * True when the two items have the same angle, hold neighbouring pieces, and the moved one
     * lies within the snap tolerance of its right offset to the other.
     */
    static boolean fitsTogether(PuzzlePiece moved, PuzzlePiece other) {
        if (moved.getAngle() != other.getAngle() || !moved.isNeighbourOf(other)) {
            return false;
        }
        // mapHomeCenter gives where the moved item's centre should be, judged from where other
        // lies now; dx and dy measure the moved item's actual centre against it.
        float[] expected = other.mapHomeCenter(moved);
        float dx = moved.getPositionX() + moved.getPieceWidth() / 2f - expected[0];
        float dy = moved.getPositionY() + moved.getPieceHeight() / 2f - expected[1];
        int tolerance = snapToleranceFor(moved);
        // With a tolerance of 15, offsets (10, -14) fit and (10, 16) do not.
        return Math.abs(dx) <= tolerance && Math.abs(dy) <= tolerance;
    }

    /**
     * Joins the item with every neighbour it fits, and locks the result when it lies at its home
     * place at angle 0. A locked item also takes in locked neighbours. Returns the final item.
     */
    PuzzlePiece settle(PuzzlePiece item) {
        synchronized (items) {
            boolean joined = true;
            // After each join the loop runs again, because the new group may fit further
            // neighbours or now lie at home; it ends after a pass with no join.
            while (joined) {
                joined = false;
                if (!item.isLocked() && item.getAngle() == 0) {
                    int tolerance = snapToleranceFor(item);
                    // The home check compares the position with the top-left of getBounds, on both
                    // axes within the tolerance.
                    if (Math.abs(item.getPositionX() - item.getBounds().left) <= tolerance && Math.abs(item.getPositionY() - item.getBounds().top) <= tolerance) {
                        item.setPosition(item.getBounds().left, item.getBounds().top);
                        item.setLocked(true);
                    }
                }
                // The loop runs over a copy, since join changes items during the pass.
                for (PuzzlePiece other : new ArrayList<>(items)) {
                    if (other != item && fitsTogether(item, other)) {
                        // The neighbour is passed as the still item, so the group keeps its place;
                        // item then refers to the group, which is already in items.
                        item = join(other, item);
                        joined = true;
                        break;
                    }
                }
            }
            return item;
        }
    }

    /**
     * Replaces both items with one group that keeps the still item's place; the group is locked
     * when either was.
     */
    private PuzzlePiece join(PuzzlePiece still, PuzzlePiece moved) {
        // Members are flattened, so a group holds only single pieces, never other groups.
        ArrayList<PuzzlePiece> singles = new ArrayList<>(still.getMembers());
        singles.addAll(moved.getMembers());
        PuzzlePiece group = new PuzzlePiece(singles, still.getAngle());
        float[] center = still.mapHomeCenter(group);
        // The group is centred on the mapped point: a centre x of 250.5 and a group width of 201
        // give round(150) = 150.
        group.setPosition(Math.round(center[0] - group.getPieceWidth() / 2f), Math.round(center[1] - group.getPieceHeight() / 2f));
        boolean locked = still.isLocked() || moved.isLocked();
        if (locked) {
            // A locked group is snapped exactly to the top-left of its home bounds rather than to
            // the rounded centre.
            group.setPosition(group.getBounds().left, group.getBounds().top);
        }
        group.setLocked(locked);
        int index = items.indexOf(still);
        items.remove(still);
        items.remove(moved);
        // The group takes the still item's slot in the stacking order. The index is read before
        // the removals, so it is clamped to the new size; if the still item was not found, the
        // group is appended.
        items.add(Math.min(index < 0 ? items.size() : index, items.size()), group);
        // Single pieces are not recycled, since they live on as members of the new group.
        if (still.getPieceCount() > 1) {
            still.recycle();
        }
        if (moved.getPieceCount() > 1) {
            moved.recycle();
        }
        return group;
    }

    /**
     * Lays the item with its centre at (centerX, centerY), kept on the board, on top of the
     * others, then joins and locks it.
     */
    PuzzlePiece putItem(PuzzlePiece item, int centerX, int centerY) {
        int x = centerX - item.getCenterX();
        int y = centerY - item.getCenterY();
        // Clamped so the item's centre stays inside the outer bounds: with bounds 0..1000, a
        // centre offset of 60 and a requested centre of 1030, x becomes min(970, 940) = 940, which
        // puts the centre at 1000.
        x = Math.max(outerBounds.left - item.getCenterX(), Math.min(x, outerBounds.right - item.getCenterX()));
        y = Math.max(outerBounds.top - item.getCenterY(), Math.min(y, outerBounds.bottom - item.getCenterY()));
        item.setPosition(x, y);
        item.setLocked(false);
        synchronized (items) {
            // Removing and adding moves the item to the end, on top. This also covers a dragged
            // item, which startItemDrag already took off the list.
            items.remove(item);
            items.add(item);
        }
        PuzzlePiece result = settle(item);
        changed();
        return result;
    }

    /**
     * Turns a loose item by 90 degrees (rotation games only), then joins and locks it.
     */
    void rotateItem(PuzzlePiece item) {
        // The contains check drops taps on an item that is no longer on the list, such as one just
        // joined into a group.
        if (rotating && !item.isLocked() && items.contains(item)) {
            item.rotate();
            settle(item);
            changed();
        }
    }

    /**
     * The save request comes before the completion check, so the save listener hears of the last
     * move before the complete listener runs.
     */
    private void changed() {
        unsavedChanges = true;
        postInvalidate();
        if (saveListener != null) {
            saveListener.onSaveRequest();
        }
        if (isComplete() && completeListener != null) {
            completeListener.onComplete();
        }
    }

    @Override
    public boolean onDrop(DragContainer.DragInfo dragInfo) {
        PuzzlePiece piece = dragInfo.getPiece();
        if (piece == null) {
            return false;
        }
        // Only layer 3 lays the piece on the board; layers 1, 2, 4, 5 and 6 are accepted without
        // placing it here, and any other layer is refused.
        switch (dragInfo.getLayer()) {
            case 1:
            case 2:
            case 5:
            case 6:
            case 4:
                return true;
            case 3:
                // The drag container keeps the drop centre in board coordinates while it draws;
                // before the first draw the touch point is used.
                int x = piece.getDropX() >= 0 ? piece.getDropX() : dragInfo.getX();
                int y = piece.getDropY() >= 0 ? piece.getDropY() : dragInfo.getY();
                putItem(piece, x, y);
                return true;
            default:
                return false;
        }
    }

    private PuzzlePiece findItemAt(float x, float y) {
        synchronized (items) {
            // Searches from the top of the stack. Transparent pixels of a piece's box let the
            // touch reach the item below; a missing or recycled bitmap counts its whole box as a
            // hit.
            for (int i = items.size() - 1; i >= 0; i--) {
                PuzzlePiece item = items.get(i);
                int px = (int) x - item.getPositionX();
                int py = (int) y - item.getPositionY();
                if (px >= 0 && py >= 0 && px < item.getPieceWidth() && py < item.getPieceHeight()) {
                    Bitmap bitmap = item.getBitmap();
                    if (bitmap == null || bitmap.isRecycled() || Color.alpha(bitmap.getPixel(px, py)) > 0) {
                        return item;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Touches come in board coordinates (the zoomable layout maps them). A loose item under the
     * finger is dragged once the finger moves, or turned on a tap; touches elsewhere are left to
     * the zoomable layout.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                PuzzlePiece item = findItemAt(event.getX(), event.getY());
                // Locked items are never picked, so a touch on them returns false and goes to the
                // zoomable layout.
                touchedItem = item != null && !item.isLocked() ? item : null;
                touchDownX = event.getX();
                touchDownY = event.getY();
                // Returning true on the down event is needed to receive this gesture's move and up
                // events.
                return touchedItem != null;
            case MotionEvent.ACTION_MOVE:
                if (touchedItem != null) {
                    if (touchSlop == 0) {
                        touchSlop = Utility.dpToPx(getContext(), 6);
                    }
                    // Either axis past the slop starts the drag; 6 dp at a density of 2 is 12 px.
                    if (Math.abs(event.getX() - touchDownX) > touchSlop || Math.abs(event.getY() - touchDownY) > touchSlop) {
                        startItemDrag(touchedItem);
                        // Cleared so the rest of this gesture, including its up event, neither
                        // drags again nor rotates.
                        touchedItem = null;
                    }
                    return true;
                }
                return false;
            case MotionEvent.ACTION_UP:
                if (touchedItem != null) {
                    rotateItem(touchedItem);
                    touchedItem = null;
                    return true;
                }
                return false;
            default:
                // Cancel and other actions drop the pending touch.
                touchedItem = null;
                return false;
        }
    }

    private void startItemDrag(PuzzlePiece item) {
        if (dragContainer == null) {
            return;
        }
        synchronized (items) {
            // Taken off the list so the board does not draw it during the drag; it is put back if
            // the container refuses the drag.
            items.remove(item);
        }
        if (dragContainer.startDrag(this, null, item, 0, "b")) {
            // A started drag counts as unsaved, although no save is requested until the piece
            // lands.
            unsavedChanges = true;
        } else {
            synchronized (items) {
                items.add(item);
            }
        }
        invalidate();
    }

    // ----- drawing, ghost, background -----

    @Override
    protected void onDraw(Canvas canvas) {
        // In stretched mode the bitmap fills the view. Otherwise backgroundPaint fills it, with
        // the repeating shader when an image is set or the plain colour when none is.
        if (backgroundBitmap != null && !backgroundBitmap.isRecycled() && !backgroundTiled) {
            canvas.drawBitmap(backgroundBitmap, null, new Rect(0, 0, getWidth(), getHeight()), null);
        } else {
            canvas.drawRect(0, 0, getWidth(), getHeight(), backgroundPaint);
        }
        // getGhostBitmap loads the picture on the first draw that shows the ghost.
        if (ghostAlpha > 0 && getGhostBitmap() != null) {
            ghostPaint.setAlpha(ghostAlpha);
            canvas.drawBitmap(ghostBitmap, null, innerBounds, ghostPaint);
        }
        canvas.drawRect(innerBounds, framePaint);
        // Two passes draw every locked item first, so loose items always appear above locked ones.
        synchronized (items) {
            for (PuzzlePiece item : items) {
                if (item.isLocked()) {
                    item.draw(canvas, item.getPositionX(), item.getPositionY());
                }
            }
            for (PuzzlePiece item : items) {
                if (!item.isLocked()) {
                    item.draw(canvas, item.getPositionX(), item.getPositionY());
                }
            }
        }
    }

    private Bitmap getGhostBitmap() {
        // The load waits until innerBounds has a size; a failed load leaves null and is tried
        // again on the next call.
        if (ghostBitmap == null && innerBounds.width() > 0) {
            try {
                int[] size = Utility.getImageDimensions(getContext(), imagePath, innerBounds.width(), innerBounds.height());
                ghostBitmap = Utility.loadBitmapSampled(getContext(), imagePath, Math.max(1, size[0]), Bitmap.Config.ARGB_8888);
            } catch (Exception ex) {
                Utility.reportException(ex);
            }
        }
        return ghostBitmap;
    }

    /**
     * A tiled background repeats the image over the board; another is stretched over it.
     */
    public void applyBackground(String boardTilePath, boolean tiled) {
        try {
            Bitmap bitmap = Utility.loadBitmapSampled(getContext(), boardTilePath, 1, Bitmap.Config.ARGB_8888);
            // A null result keeps the previous background and mode.
            if (bitmap != null) {
                backgroundBitmap = bitmap;
                backgroundTiled = tiled;
                // The shader is set in both modes; onDraw uses the paint only when tiling or when
                // there is no bitmap.
                backgroundPaint.setShader(new BitmapShader(bitmap, Shader.TileMode.REPEAT, Shader.TileMode.REPEAT));
            }
        } catch (Exception ex) {
            Utility.reportException(ex);
        }
        invalidate();
    }

    public boolean isGhostVisible() {
        return ghostAlpha > 0;
    }

    public void setBackgroundPreviewAlpha(int alpha) {
        // The running animation is cancelled so that its next frame does not overwrite this alpha.
        if (ghostAnimator != null) {
            ghostAnimator.cancel();
        }
        ghostAlpha = alpha;
        invalidate();
    }

    /**
     * Moves the ghost's alpha to the target, by step every frame.
     */
    public void setBackgroundAlphaAnimated(int alpha, int step) {
        // The duration allows one step per 16 ms frame: from 0 to 120 with step 8 gives 15 frames,
        // or 240 ms. Math.max keeps a zero step from dividing by zero.
        animateGhost(alpha, Math.abs(alpha - ghostAlpha) * 16L / Math.max(1, step));
    }

    public void fadeBoardOut(long millis) {
        animateGhost(0, millis);
    }

    private void animateGhost(int target, long millis) {
        if (ghostAnimator != null) {
            ghostAnimator.cancel();
        }
        ghostAnimator = ValueAnimator.ofInt(ghostAlpha, target);
        // A negative duration is treated as 0.
        ghostAnimator.setDuration(Math.max(0, millis));
        ghostAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                ghostAlpha = (Integer) animation.getAnimatedValue();
                invalidate();
            }
        });
        ghostAnimator.start();
    }

    public int[] getPreviewSize(int quality) {
        // Divides the frame by quality: 800×600 at quality 4 gives 200×150. A quality of 0 throws
        // ArithmeticException.
        return new int[]{innerBounds.width() / quality, innerBounds.height() / quality};
    }

    public Bitmap getPreviewBitmap(int quality) {
        Bitmap picture = getGhostBitmap();
        if (picture == null) {
            return null;
        }
        int[] size = getPreviewSize(quality);
        // Each side is at least 1 px, as createScaledBitmap needs.
        return Bitmap.createScaledBitmap(picture, Math.max(1, size[0]), Math.max(1, size[1]), true);
    }

    /**
     * The picture frame on the screen, for the tutorial's helper.
     */
    public Rect getPuzzlePlayArea() {
        return new Rect(innerBounds);
    }

    // ----- time and music -----

    public long getGamePlayDuration() {
        // While running, the current period is added: 60000 ms banked and a resume 5000 ms ago
        // give 65000.
        return playedMillis + (resumedAt >= 0 ? SystemClock.elapsedRealtime() - resumedAt : 0);
    }

    public void pause() {
        // Banks the running period only once, so a second pause adds nothing.
        if (resumedAt >= 0) {
            playedMillis += SystemClock.elapsedRealtime() - resumedAt;
            resumedAt = -1;
        }
        if (musicPlayer != null && musicPlayer.isPlaying()) {
            musicPlayer.pause();
        }
    }

    public void resume() {
        // Starts a new period only when paused, so a repeated resume does not reset the clock;
        // music depends on the preference, which is on by default.
        if (resumedAt < 0) {
            resumedAt = SystemClock.elapsedRealtime();
        }
        if (AppPreferences.getInstance(getContext()).getBoolean("isInGameBackgroundMusicOn", true)) {
            startMusic();
        }
    }

    /**
     * Plays the track chosen in the music dialog (a raw resource name), looping; nothing when the
     * app has no such track.
     */
    public void startMusic() {
        try {
            // The player is created once and reused, so a resume after a pause goes on from where
            // the track stopped.
            if (musicPlayer == null) {
                String track = AppPreferences.getInstance(getContext()).getString("board_background_music_path", "music_game_background_1");
                // getIdentifier returns 0 when no raw resource has that name.
                int resId = getResources().getIdentifier(track, "raw", getContext().getPackageName());
                if (resId == 0) {
                    return;
                }
                musicPlayer = MediaPlayer.create(getContext(), resId);
                if (musicPlayer == null) {
                    return;
                }
                musicPlayer.setLooping(true);
            }
            musicPlayer.start();
        } catch (Exception ex) {
            Utility.reportException(ex);
        }
    }

    public void stopMusic(ResultCallback callback) {
        try {
            if (musicPlayer != null) {
                musicPlayer.stop();
                musicPlayer.release();
                // Cleared so that the next startMusic builds a new player.
                musicPlayer = null;
            }
        } catch (Exception ex) {
            Utility.reportException(ex);
        }
        if (callback != null) {
            // The callback always gets true, even when stopping threw.
            callback.onResult(true);
        }
    }

    /**
     * Banks the time, ends the music and recycles every item and the ghost; afterwards the board
     * is empty and its pieces must not be drawn again.
     */
    public void release() {
        pause();
        stopMusic(null);
        if (ghostAnimator != null) {
            ghostAnimator.cancel();
        }
        synchronized (items) {
            for (PuzzlePiece item : items) {
                item.recycle();
            }
            items.clear();
        }
        if (ghostBitmap != null) {
            ghostBitmap.recycle();
            ghostBitmap = null;
        }
    }

    // ----- saved state -----

    public boolean hasUnsavedChanges() {
        return unsavedChanges;
    }

    /**
     * Writes the board to its file, or deletes the file when the board is empty. Runs on a
     * worker thread.
     */
    public void saveState() {
        try {
            JSONArray list;
            int count;
            // The count and the JSON are taken under one lock, so they describe the same list.
            synchronized (items) {
                count = items.size();
                list = PieceJsonCodec.toJSONArray(items);
            }
            if (count > 0) {
                JSONObject payload = new JSONObject();
                payload.put("itemCount", count);
                payload.put("pieceList", list);
                payload.put("cWidth", outerBounds.width());
                payload.put("cHeight", outerBounds.height());
                // Includes the running period, so the saved time is current even while playing.
                payload.put("playedMillis", getGamePlayDuration());
                Utility.writeTextFile(getStateHistoryFilePath(), payload.toString());
            } else {
                // An empty board removes the file, so hasSavedBoard then reports false.
                Utility.deleteRecursive(getStateHistoryFilePath());
            }
            // Reached only on success; a failed write leaves the changes marked unsaved.
            unsavedChanges = false;
        } catch (Exception ex) {
            Utility.reportException(ex);
        }
    }

    public boolean hasSavedState() {
        return hasSavedBoard(getContext(), puzzleName, rotating, variantName);
    }

    private JSONObject readSavedState() {
        try {
            // A missing file, or one with no items, gives null.
            if (hasSavedState()) {
                return new JSONObject(Utility.readFileText(getStateHistoryFilePath()));
            }
        } catch (Exception ex) {
            Utility.reportException(ex);
        }
        return null;
    }

    public JSONArray getRawPuzzlePiecesFromSavedState() {
        JSONObject saved = readSavedState();
        JSONArray list = saved != null ? saved.optJSONArray("pieceList") : null;
        // Never returns null; no saved state gives an empty array.
        return list != null ? list : new JSONArray();
    }

    public void setFixedPuzzlePiecesAndSaveState(JSONArray list) {
        if (list != null) {
            try {
                JSONObject saved = readSavedState();
                // With no saved file, only the board size is written; playedMillis is absent and
                // reads back as 0.
                if (saved == null) {
                    saved = new JSONObject();
                    saved.put("cWidth", outerBounds.width());
                    saved.put("cHeight", outerBounds.height());
                }
                // Other saved keys, such as playedMillis, are kept; itemCount is updated to match
                // the new list.
                saved.put("itemCount", list.length());
                saved.put("pieceList", list);
                Utility.writeTextFile(getStateHistoryFilePath(), saved.toString());
            } catch (Exception ex) {
                Utility.reportException(ex);
            }
        }
    }

    private String getStateHistoryFilePath() {
        return getStateFilePath(getContext(), puzzleName, rotating, variantName);
    }

    private static String getStateFilePath(Context context, String puzzleName, boolean rotating, String variantName) {
        // One file per puzzle, rotation mode and variant; '/' and '.' become '_' so each name
        // makes a single folder, for example "packs/a.jpg" becomes "packs_a_jpg".
        return Utility.getHistoryPath(context) + "/" + puzzleName.replace("/", "_").replace(".", "_") + "/" + (rotating ? "rotating" : "noneRotating") + "/" + variantName.replace("/", "_").replace(".", "_") + "/puzzleBoard.tmp";
    }

    public static void resetBoardState(Context context, String puzzleName, boolean rotating, String variantName) {
        Utility.deleteRecursive(getStateFilePath(context, puzzleName, rotating, variantName));
    }

    /**
     * True when the file exists and holds at least one item.
     */
    public static boolean hasSavedBoard(Context context, String puzzleName, boolean rotating, String variantName) {
        try {
            String path = getStateFilePath(context, puzzleName, rotating, variantName);
            if (new File(path).exists()) {
                String text = Utility.readFileText(path);
                // A file with no items, an itemCount of 0 or unreadable JSON gives false; parse
                // errors are reported.
                return text != null && text.length() > 0 && new JSONObject(text).optInt("itemCount", 0) > 0;
            }
        } catch (Exception ex) {
            Utility.reportException(ex);
        }
        return false;
    }
}
