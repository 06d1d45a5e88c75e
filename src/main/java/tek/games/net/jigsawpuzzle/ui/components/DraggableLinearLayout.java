/*
 * Lets a LinearLayout be dragged around the screen by touch, moving it with setX and setY. A down
 * event records the offset between the view's position and the finger. Each move places the view
 * at the finger plus that offset, clamped so at least half of it stays inside the raw display
 * size, which is read once and cached.
 */
package tek.games.net.jigsawpuzzle.ui.components;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.LinearLayout;

import app.util.Utility;

public class DraggableLinearLayout extends LinearLayout {
    /**
     * screenWidth and screenHeight start at zero, which triggers the display-size lookup in
     * onTouchEvent; dragState is 0 after a down and 2 after a move.
     */
    int screenWidth, screenHeight, dragState;
    float grabOffsetY, grabOffsetX, posY, posX;
    public DraggableLinearLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public DraggableLinearLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (screenWidth == 0 || screenHeight == 0) {
            int[] displaySize = Utility.getDisplaySizeRaw(getContext(), true);
            screenWidth = displaySize[0]; screenHeight = displaySize[1];
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN: {
                // The offset is in raw screen coordinates, so the view keeps its grab point
                // instead of jumping its corner under the finger.
                grabOffsetX = this.getX() - event.getRawX();
                grabOffsetY = this.getY() - event.getRawY();
                dragState = 0;
                break;
            }
            case MotionEvent.ACTION_MOVE: {
                posY = event.getRawY() + grabOffsetY;
                posX = event.getRawX() + grabOffsetX;
                // keep at least half of the view on screen
                if (posY < -0.5 * getHeight()) posY = - 0.5f * getHeight();
                if (posX < -0.5 * getWidth()) posX = - 0.5f * getWidth();
                // Example: with screenHeight 1920 and height 200, posY 1850 gives 1850 + 100 >
                // 1920, so posY becomes 1820.
                if (posY + getHeight() / 2 > screenHeight) posY = screenHeight - getHeight() / 2;
                if (posX + getWidth() / 2 > screenWidth) posX = screenWidth - getWidth() / 2;
                setY(posY);
                setX(posX);
                dragState = 2;
                break;
            }
            default:
                // Up, cancel and other actions are not consumed. Returning true for the down is
                // what makes the framework deliver the following moves.
                return false;
        }
        return true;
    }
}
