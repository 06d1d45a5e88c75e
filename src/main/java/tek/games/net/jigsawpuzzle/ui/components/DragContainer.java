/*
 * Runs the drag of one puzzle piece over a one-child layout, drawing the piece itself above the
 * children and delivering drag phases to every collected descendant that implements DropTarget. In
 * custom mode, startDrag collects the targets and keeps those that accept DRAG_STARTED.
 * dispatchTouchEvent then turns moves into DRAG_LOCATION calls, and the final up or cancel into
 * finishDrag, which offers DROP and falls back to DRAG_ENDED. Otherwise startDrag hands off to
 * platform drag-and-drop, and dispatchDragEvent tracks its coordinates. The dragging, starting and
 * draggedPiece fields form the shared drag state, while scaleFactor and the origin map the drawn
 * piece back to board coordinates.
 */
package tek.games.net.jigsawpuzzle.ui.components;

import android.content.ClipData;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Build;
import android.util.AttributeSet;
import android.view.DragEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

import app.puzzle.PuzzlePiece;
import styles.StyleAttrs;
import tek.games.net.jigsawpuzzle.R;
import app.util.Utility;

public class DragContainer extends ViewGroup {

    /**
     * Targets of the current drag, in collection order. startDrag fills the list, and resetTargets
     * empties it when a drag finishes or fails.
     */
    private List<DropTarget> dropTargets = new ArrayList<>();
    private PuzzlePiece draggedPiece;
    private boolean dragging;
    private int originX, originY;
    private float scaleFactor = 1f;
    /**
     * True while startDrag is dispatching DRAG_STARTED, so a repeated call during that window is
     * rejected.
     */
    private boolean starting = false;
    /**
     * Pointer position in this container's coordinates. In the touch path, dragY may be moved up
     * for small pieces; see setDragXY.
     */
    private float dragX, dragY;
    private boolean customDrag = true;
    /**
     * This container's drawing rect, built lazily in setDragXY and cleared with the targets, so
     * each drag picks up the current size.
     */
    private Rect touchBounds = null;
    private int touchableSize = -1;
    private boolean leftHandedUi = false;
    private ActivityWatcher activityWatcher = null;
    private int leftHandedPadding = -1;

    public boolean logging = false;

    public DragContainer(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public DragContainer(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    protected float getDragX() {
        return dragX;
    }

    protected float getDragY() {
        return dragY;
    }

    public float getScaleFactor() {
        return scaleFactor;
    }

    public boolean isDragging() {
        return dragging;
    }

    public void setActivityWatcher(ActivityWatcher watcher) {
        activityWatcher = watcher;
    }

    public void setLeftHandedUI(boolean isLeftHanded)
    {
        leftHandedUi = isLeftHanded;
    }

    /**
     * With takeCurrentPiece false the answer is always true, so those events reach every target.
     * With it true, the current drag point must lie inside the target view's bounds.
     */
    private boolean isHovering(DropTarget target, boolean takeCurrentPiece) {
        boolean isHovering = false;
        try {
            isHovering = true;
            if (takeCurrentPiece)
            {
                isHovering &= (target != null && target instanceof View && isPointInView((View) target, (int) getDragX(), (int) getDragY()));
            }
        } catch (Exception ex) {
            Utility.reportException(ex);
            return false;
        }
        return isHovering;
    }

    private void resetTargets()
    {
        touchBounds = null;
        dropTargets.clear();
    }

    /**
     * Reports the outcome with the piece's layer, or 0 for a null piece. With no watcher set, only
     * failures are logged.
     */
    private void notifyWatcher(String message, boolean success, PuzzlePiece piece)
    {
        try {
            if (activityWatcher != null) {
                int piecelayer = 0;
                if (piece != null) {
                    piecelayer = piece.getLayer();
                }

                activityWatcher.onDragEvent(message,success,piecelayer);
            } else if (!success){
                Utility.logInfo("DragContainer",message);
            }
        } catch (Exception ex) {
            Utility.reportException(ex);
        }
    }

    /**
     * Offers DROP, in collection order, to targets under the pointer and stops at the first that
     * accepts it. If none does, every target gets DRAG_ENDED regardless of position, and the
     * result only picks the watcher message. The drag state is cleared either way.
     */
    private void finishDrag()
    {
        boolean acceptedDrop = false;

        for (DropTarget dropTarget : dropTargets) {
            if (dispatchToTarget(dropTarget, draggedPiece, DragEvent.ACTION_DROP, false, true)) {
                notifyWatcher("Drop/DragEnd DROP",true, draggedPiece);
                acceptedDrop = true;
                break;
            }
        }

        if (!acceptedDrop) {
            if (dispatchToAll(dropTargets, draggedPiece, DragEvent.ACTION_DRAG_ENDED, false, false)) {
                notifyWatcher("Drop/DragEnd ENDED", true, draggedPiece);
            } else {
                notifyWatcher("Drop/DragEnd ENDED bad", false, draggedPiece);
            }
        }

        dragging = false;
        draggedPiece = null;
        resetTargets();
    }

    /**
     * Works from window coordinates, so it gives the view's offset inside this container at any
     * nesting depth. For example, a view at window x 150 inside a container at x 50 yields 100.
     */
    private int[] getRelativeOffset(View view)
    {
        int[] returnedArray = new int[2];
        int[] viewLoc = new int[2];
        int[] parentLoc = new int[2];
        view.getLocationInWindow(viewLoc);
        this.getLocationInWindow(parentLoc);
        returnedArray[0] = viewLoc[0] - parentLoc[0];
        returnedArray[1] = viewLoc[1] - parentLoc[1];
        return returnedArray;
    }

    private Point getDropPoint(DropTarget target, float x, float y)
    {
        Point pt = new Point(-1,-1);
        try {
            if (target != null && target instanceof View) {
                int[] targetLocInParent = getRelativeOffset((View) target);
                pt.set((int) (x - targetLocInParent[0]), (int) (y - targetLocInParent[1]));
            }
        } catch (Exception ex) {
            Utility.reportException(ex);
        }
        return pt;
    }

    private boolean isPointInView(View viewChild, int x, int y)
    {
        if (viewChild != null) {
            Rect r = new Rect();
            int[] targetLocInParent = getRelativeOffset(viewChild);
            viewChild.getDrawingRect(r);
            r.offset(targetLocInParent[0], targetLocInParent[1]);
            return r.contains(x,y);
        }
        return false;
    }

    /**
     * Stops descending at the first DropTarget on each branch, so a target nested inside another
     * target is not collected.
     */
    private void collectTargets(View view)
    {
        if (view instanceof DropTarget) {
            dropTargets.add((DropTarget) view);
        } else if (view instanceof ViewGroup) {
            ViewGroup container = (ViewGroup)view;
            int childCount = container.getChildCount();
            for (int i = 0; i < childCount; i++) {
                collectTargets(container.getChildAt(i));
            }
        }
    }

    /**
     * Sends the event to every target even after one fails. The result is true only if all
     * accepted, and also true for an empty list.
     */
    private boolean dispatchToAll(List<DropTarget> targets, PuzzlePiece piece, int dragEventAction, boolean snapback, boolean updateDropPoint)
    {
        boolean success = true;
        for (DropTarget dt: targets) {
            success &= dispatchToTarget(dt, piece, dragEventAction, snapback, updateDropPoint);
        }
        return success;
    }

    /**
     * Returns false without calling the target when the piece is null or, for position-bound
     * events, when the pointer is outside the target. The drop point passed along is relative to
     * the target's top-left.
     */
    private boolean dispatchToTarget(DropTarget dropTarget, PuzzlePiece piece, int dragEventAction, boolean snapback, boolean updateDropPoint)
    {
        boolean returnValue = false;
        try {
            if (dropTarget != null && piece != null && isHovering(dropTarget,updateDropPoint)) {
                DragInfo dragInfo = new DragInfo();
                Point location = getDropPoint(dropTarget, getDragX(), getDragY());

                dragInfo.setX(location.x);
                dragInfo.setY(location.y);
                // The layer slot carries the DragEvent action code, which targets read through
                // getLayer to tell which phase this call is.
                dragInfo.setLayer(dragEventAction);
                dragInfo.setSnapBack(snapback);
                dragInfo.setPiece(piece);

                returnValue = dropTarget.onDrop(dragInfo);
            }
        } catch (Exception ex) {
            Utility.reportException(ex);
        }
        return returnValue;
    }

    /**
     * Updates the drag point only for touches inside this container, so a finger that leaves the
     * area keeps the last position.
     */
    private void setDragXY(MotionEvent event) {
        if (touchBounds == null) {
            touchBounds = new Rect();
            getDrawingRect(touchBounds);
        }

        if (touchBounds != null && event != null) {
            if (touchBounds.contains((int) event.getX(), (int) event.getY())) {
                dragX = event.getX();
                dragY = event.getY();

                if (draggedPiece != null) {

                    if (touchableSize == -1) {
                        touchableSize = (int) getContext().getResources().getDimension(R.dimen.puzzle_piece_smallest_touchable_size);
                    }

                    int scaledSize = Math.round(Math.max(draggedPiece.getPieceWidth(), draggedPiece.getPieceHeight()) * scaleFactor);
                    // Worked case, with touchable size 100, scale 1 and a 40x40 piece: scaledSize
                    // 40 is below 100, so shiftby starts at min(50, 60, 40) = 40. With at least 80
                    // px below, it is capped at dragY - 10. A touch at dragY 30 therefore shifts
                    // by 20, and the piece is drawn at 10.
                    if (scaledSize < touchableSize) {
                        // shift small pieces up, limited by the space left below and above
                        int shiftby = Math.min(Math.min(touchableSize / 2, (touchableSize - draggedPiece.getPieceHeight())), draggedPiece.getPieceHeight());

                        // Near the bottom edge, where less than twice the shift remains below the
                        // point in board terms, the shift is limited to that remaining space and
                        // is never negative.
                        if ((getHeight() - (dragY + originY)) < (shiftby * 2)) {
                            shiftby = Math.min(shiftby, (int) (getHeight() - (dragY + originY)));
                            if (shiftby < 0) {
                                shiftby = 0;
                            }
                        } else if (shiftby > (dragY - (0) - scaledSize / 4)) {
                            shiftby = (int) (dragY - (0) - scaledSize / 4);
                            if (shiftby < 0) {
                                shiftby = 0;
                            }
                        }

                        dragY -= shiftby;
                    }
                }
            }
        }
    }

    /**
     * Ends a custom drag from outside the touch flow. It also drops the watcher, so a watcher must
     * be set again before the next drag to get notifications.
     */
    public void endDrag()
    {
        if (customDrag && dragging && dropTargets != null) {
            finishDrag();
            touchBounds = null;
            activityWatcher = null;
        }
    }

    /**
     * Needs a non-null draggedPiece, and the caller must wrap it in save/restore as dispatchDraw
     * does, since the translate and scale stay on the canvas.
     */
    protected void drawDraggedPiece(Canvas canvas)
    {

        int pieceHeight = draggedPiece.getPieceHeight();
        int pieceWidth = draggedPiece.getPieceWidth();
        int cX = draggedPiece.getCenterX();
        int cY = draggedPiece.getCenterY();

        // Moves the canvas so the piece's center lands on the drag point, then scales about the
        // piece's middle, so zooming keeps the piece centered on the finger.
        canvas.translate((int) getDragX() - cX, (int) getDragY() - cY);
        canvas.scale(scaleFactor, scaleFactor, pieceWidth / 2, pieceHeight / 2);

        draggedPiece.draw(canvas, 0, 0);
        int padding = 0;

        if (leftHandedUi) {
            if (leftHandedPadding == -1) {
                TypedArray styledAttrs = getContext().getTheme().obtainStyledAttributes(
                        StyleAttrs.puzzle_play);
                leftHandedPadding = (int) styledAttrs.getDimension(30,0);
                styledAttrs.recycle();
            }
            // Example: 60 px of padding at scale 2 becomes 30.
            padding = (int) (leftHandedPadding / scaleFactor);
        }

        // The clip bounds are read after the translate and scale, so they are in the transformed
        // coordinates. The piece's stored drop point is refreshed on every frame while dragging.
        draggedPiece.setDropX(originX - (canvas.getClipBounds().left) + cX - padding);
        draggedPiece.setDropY(originY - (canvas.getClipBounds().top) + cY);

    }

    /**
     * Platform drag path: the container's on-screen position is subtracted from the event
     * coordinates, and every event triggers a redraw of the piece.
     */
    @Override
    public boolean dispatchDragEvent(DragEvent event) {
        int eventAction = event.getAction();
        int[] location = new int[2];
        getLocationOnScreen(location);

        switch (eventAction) {
            case DragEvent.ACTION_DRAG_STARTED:
                dragging = true;
                dragX = event.getX() - (float)location[0];
                dragY = event.getY() - (float)location[1];
                break;
            case DragEvent.ACTION_DRAG_LOCATION:
                dragX = event.getX() - (float)location[0];
                dragY = event.getY() - (float)location[1];
                break;
            case DragEvent.ACTION_DRAG_ENDED:
                dragging = false;
                break;
            case DragEvent.ACTION_DROP:
                dragX = event.getX() - (float)location[0];
                dragY = event.getY() - (float)location[1];
                dragging = false;
                break;
        }
        invalidate();
        return super.dispatchDragEvent(event);
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);

        if (dragging && draggedPiece != null) {
            canvas.save();
            drawDraggedPiece(canvas);
            canvas.restore();
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {

        if (customDrag) {
            if (dragging && draggedPiece != null) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                    case MotionEvent.ACTION_POINTER_DOWN:
                    case MotionEvent.ACTION_POINTER_UP:
                    case MotionEvent.ACTION_POINTER_2_DOWN:
                    case MotionEvent.ACTION_POINTER_2_UP:
                        Utility.logInfo("DragContainer", "dispatchTouchEvent consume & ignore action:" + event.getAction());
                        return true;
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        setDragXY(event);
                        finishDrag();
                        invalidate();
                        return super.dispatchTouchEvent(event);
                    case MotionEvent.ACTION_MOVE:
                        setDragXY(event);
                        dispatchToAll(dropTargets, draggedPiece, DragEvent.ACTION_DRAG_LOCATION, false, true);
                        invalidate();
                        return true;
                    default:
                        setDragXY(event);
                        Utility.logInfo("DragContainer", "dispatchTouchEvent pass-through action:" + event.getAction());
                        return super.dispatchTouchEvent(event);
                }
            } else {
                // Outside an active drag, a new press repairs a dragging flag that disagrees with
                // draggedPiece before the touch goes on.
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    if (dragging && draggedPiece == null) {
                        dragging = false;
                        Utility.logInfo("DragContainer", "dispatchTouchEvent state not aligned 1");
                    } else if (!dragging && draggedPiece != null) {
                        dragging = true;
                        Utility.logInfo("DragContainer", "dispatchTouchEvent state not aligned 2");
                    }
                }
            }
        }

        return super.dispatchTouchEvent(event);
    }

    /**
     * Should match the board's zoom and offset before a drag. The scale drives piece drawing and
     * the small-piece check, and the origin feeds the stored drop point.
     */
    public void setScaleAndOrigin(float factor, int oX, int oY)
    {
        scaleFactor = factor;
        originX = oX;
        originY = oY;
    }

    /**
     * Returns true only when a drag actually starts. Custom mode needs no drag in progress and a
     * non-null piece. Targets that decline DRAG_STARTED are left out, and if none remain the state
     * is reset and false is returned.
     */
    public boolean startDrag(View container, ClipData data, PuzzlePiece shadow, int eventFlags, String eventType)
    {
        if (!customDrag) {
            draggedPiece = shadow;
            // Versions above 24 use startDragAndDrop and others use startDrag. Both get a blank
            // shadow, while dispatchDraw paints the piece once DRAG_STARTED sets dragging.
            if (Build.VERSION.SDK_INT > 24) {
                return container.startDragAndDrop(data, (new DragShadow(container)), shadow, eventFlags);
            } else {
                return container.startDrag(data, (new DragShadow(container)), shadow, eventFlags);
            }
        }

        if (!dragging && !starting && shadow != null) {
            starting = true;

            resetTargets();
            collectTargets(this.getChildAt(0));

            if (dropTargets.size() > 0) {
                int targetsSize = dropTargets.size();

                // Walks backward so that removing a rejecting target does not shift the ones still
                // to be visited.
                for (int targetIndex = targetsSize-1; targetIndex >= 0; targetIndex--) {
                    if (!dispatchToTarget(dropTargets.get(targetIndex),shadow, DragEvent.ACTION_DRAG_STARTED, false, false)) {
                        dropTargets.remove(targetIndex);
                    }
                }

                if (dropTargets.size() > 0) {
                    starting = false;
                    dragging = true;
                    draggedPiece = shadow;

                    // Type "i", in any case, clears the drop point to -1. Other types start it at
                    // the piece's current center on the board.
                    if (eventType.equalsIgnoreCase("i")) {
                        draggedPiece.setDropX(-1);
                        draggedPiece.setDropY(-1);
                    } else {
                        draggedPiece.setDropX(draggedPiece.getPositionX() + draggedPiece.getCenterX());
                        draggedPiece.setDropY(draggedPiece.getPositionY() + draggedPiece.getCenterY());
                    }
                    notifyWatcher("startDrag " + eventType, true, shadow);
                    return true;
                }

                starting = false;
                dragging = false;
                draggedPiece = null;
                resetTargets();
                notifyWatcher("startDrag bad 1 " + eventType, false, shadow);
                return false;
            }

            starting = false;
            dragging = false;
            draggedPiece = null;
            resetTargets();
            notifyWatcher("startDrag bad 2 " + eventType, false, shadow);
            return false;
        }

        notifyWatcher("startDrag bad 3 " + eventType, false, shadow);
        return false;
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        // The single child always fills the whole container.
        View v = getChildAt(0);
        v.layout(0, 0, right - left, bottom - top);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Exactly one child is required, because collectTargets and onLayout both work from child
        // 0.
        if (this.getChildCount() != 1) {
            throw new IllegalStateException("Only Support One Child");
        }
        View contentView = getChildAt(0);

        measureChild(contentView, widthMeasureSpec, heightMeasureSpec);

        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

    }


    private static class DragShadow extends View.DragShadowBuilder {

        private DragShadow(View view) {
            super(view);
        }

        @Override
        public void onProvideShadowMetrics(Point size, Point touch) {
            super.onProvideShadowMetrics(size, touch);
        }

        @Override
        public void onDrawShadow(Canvas canvas) {

        }
    }

    public interface ActivityWatcher {

        void onDragEvent(String action, boolean success, int layer);

    }

    /**
     * Receives every drag phase. Returning true at DRAG_STARTED keeps the target in the drag, and
     * returning true at DROP ends the search for a receiver.
     */
    public interface DropTarget
    {
        boolean onDrop(DragInfo dragInfo);
    }

    /**
     * Non-static, so it is created from a container instance. Its fields start at -1, null or
     * false.
     */
    public class DragInfo
    {
        int x = -1, y = -1, layer = -1;
        PuzzlePiece piece;
        boolean snapBack = false;
        public int getLayer() {
            return layer;
        }

        public PuzzlePiece getPiece() {
            return piece;
        }

        public boolean isSnapBack() {
            return snapBack;
        }

        public int getX() {
            return x;
        }

        public int getY() {
            return y;
        }

        public void setLayer(int layer) {
            this.layer = layer;
        }

        public void setPiece(PuzzlePiece piece) {
            this.piece = piece;
        }

        public void setSnapBack(boolean snapBack) {
            this.snapBack = snapBack;
        }

        public void setX(int x) {
            this.x = x;
        }

        public void setY(int y) {
            this.y = y;
        }
    }

}
