/*
 * Detects a swipe on an inventory row in one direction, or in any direction with ALL. A down asks
 * the callback which row holder is under the finger. Each move compares the offset from the down
 * point with a slop of 5 dp and nudges the row by up to half the slop until the swipe counts. A
 * swipe also counts as soon as the finger's raw position enters the callback's touch bounds, which
 * are fetched lazily for each gesture. On a swipe onSwiped runs and the state resets, and other
 * actions also reset the translation and state.
 */
package tek.games.net.jigsawpuzzle.ui.components;

import android.content.Context;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.View;

import app.util.Utility;

public class SwipeTouchListener implements View.OnTouchListener {
    public interface SwipeCallback {
        RectF getTouchBounds();
        InventoryItemViewHolder findHolder(MotionEvent event);
        void onSwiped(InventoryItemViewHolder holder);
    }
    public enum SwipeDirection {
        TOP, BOTTOM, RIGHT, LEFT, ALL
    }
    private SwipeCallback callback;
    private SwipeDirection direction = SwipeDirection.LEFT;
    private float downX;
    private float downY;
    private int slop;
    private RectF touchBounds = null;
    /**
     * This is non-null only while a gesture that began on a row is in progress, and every branch
     * checks it.
     */
    private InventoryItemViewHolder draggedHolder = null;
    public SwipeTouchListener(Context context, SwipeDirection direction, SwipeCallback callback) {
        this.direction = direction;
        this.callback = callback;
        slop = Utility.dpToPx(context, 5);
        downX = 0;
        downY = 0;
    }
    @Override
    public boolean onTouch(View view, MotionEvent event) {
        if (touchBounds == null) touchBounds = callback.getTouchBounds();
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN: {
                // With no holder under the finger, the case falls through into the move branch,
                // which sees a null holder and returns false, so the gesture is not consumed.
                draggedHolder = callback.findHolder(event);
                if (draggedHolder != null) {
                    downX = event.getX();
                    downY = event.getY();
                    // Consuming the down is what lets the following moves reach this listener.
                    return true;
                }
            }
            case MotionEvent.ACTION_MOVE: {
                if (draggedHolder != null) {
                    float deltaX = event.getX() - downX;
                    float deltaY = event.getY() - downY;
                    boolean done = false;
                    switch (direction) {
                        case TOP:
                            // A one-direction swipe needs movement beyond the slop, larger on its
                            // own axis than on the other, and with the right sign. Example: if the
                            // slop is 10 px, LEFT accepts deltaX -12 with deltaY 4, but not deltaX
                            // -12 with deltaY 15.
                            done = (Math.abs(deltaY) > slop && Math.abs(deltaY) > Math.abs(deltaX) && deltaY < 0);
                            break;
                        case BOTTOM:
                            done = (Math.abs(deltaY) > slop && Math.abs(deltaY) > Math.abs(deltaX) && deltaY > 0);
                            break;
                        case LEFT:
                            done = (Math.abs(deltaX) > slop && Math.abs(deltaX) > Math.abs(deltaY) && deltaX < 0);
                            break;
                        case RIGHT:
                            done = (Math.abs(deltaX) > slop && Math.abs(deltaX) > Math.abs(deltaY) && deltaX > 0);
                            break;
                        case ALL:
                            // ALL needs only one axis beyond the slop, in either sign.
                            done = done | (Math.abs(deltaX) > slop) | (Math.abs(deltaY) > slop);
                            break;
                    }
                    // DISMISS
                    if (done || touchBounds.contains(event.getRawX(), event.getRawY())) {
                        // swipe
                        callback.onSwiped(draggedHolder);

                        // The translation is cleared after onSwiped so a reused row is not left
                        // offset.
                        draggedHolder.itemView.setTranslationX(0f);
                        draggedHolder.itemView.setTranslationY(0f);

                        draggedHolder = null;
                        touchBounds = null;
                        downX = 0;
                        downY = 0;
                        return true;
                    }
                    else {
                        // below the threshold: nudge the item by at most half the slop
                        deltaX = Math.abs(deltaX) > slop / 2 ? (deltaX / Math.abs(deltaX)) * slop / 2 : deltaX;
                        deltaY = Math.abs(deltaY) > slop / 2 ? (deltaY / Math.abs(deltaY)) * slop / 2 : deltaY;
                        if (direction == SwipeDirection.LEFT) {
                            if (deltaX < 0) draggedHolder.itemView.setTranslationX(deltaX);
                        }
                        else if (direction == SwipeDirection.RIGHT) {
                            if (deltaX > 0) draggedHolder.itemView.setTranslationX(deltaX);
                        }
                        else if (direction != SwipeDirection.ALL) {
                            draggedHolder.itemView.setTranslationY(deltaY);
                        }
                        else if (direction == SwipeDirection.ALL) {
                            draggedHolder.itemView.setTranslationX(deltaX);
                            draggedHolder.itemView.setTranslationY(deltaY);
                        }
                    }
                }
                // Moves below the threshold return false, so the touched view still receives them.
                return false;
            }
            // Any other action ends the gesture, including up, cancel and secondary-pointer
            // events, which reach this branch because the action is not masked.
            default: {
                if (draggedHolder != null) {
                    draggedHolder.itemView.setTranslationX(0f);
                    draggedHolder.itemView.setTranslationY(0f);
                }
                draggedHolder = null;
                touchBounds = null;
                downX = 0;
                downY = 0;
                return false;
            }
        }
    }
}
