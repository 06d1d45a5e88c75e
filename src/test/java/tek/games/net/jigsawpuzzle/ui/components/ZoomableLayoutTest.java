/*
 * Checks how ZoomableLayout handles multi-touch by building MotionEvents by hand with explicit
 * pointer ids and feeding them through dispatchTouchEvent. Each test starts from a 600 px square
 * layout that a pinch has already zoomed, then reads the left edge of the layout's area after a
 * draw to see whether a touch moved the board.
 */
package tek.games.net.jigsawpuzzle.ui.components;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Zoom and pan: after a pinch, the finger left on the board keeps panning. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ZoomableLayoutTest {
    /**
     * JUnit builds a new instance for each test, so every test shares one down time and a clock
     * that starts fresh.
     */
    private final long downTime = SystemClock.uptimeMillis();
    private long time = downTime;

    /**
     * Each float[] is {pointer id, x, y}, and its place in the array is its pointer index; for
     * example {1, 500, 300} is pointer 1 at (500, 300). Each event moves the clock 20 ms on, so
     * event times always rise.
     */
    private void send(ZoomableLayout layout, int action, float[]... points) {
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[points.length];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[points.length];
        for (int i = 0; i < points.length; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = (int) points[i][0];
            properties[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = points[i][1];
            coords[i].y = points[i][2];
            coords[i].pressure = 1;
            coords[i].size = 1;
        }
        time += 20;
        // Uses metaState 0, buttonState 0, x and y precision 1, and device id, edge flags, source
        // and flags all 0.
        MotionEvent event = MotionEvent.obtain(downTime, time, action, points.length, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
        layout.dispatchTouchEvent(event);
        event.recycle();
    }

    private static int areaLeft(ZoomableLayout layout) {
        // Reads the area only after a draw into a 600x600 bitmap, so anything the layout updates
        // while drawing is counted.
        layout.draw(new Canvas(Bitmap.createBitmap(600, 600, Bitmap.Config.ARGB_8888)));
        return layout.getArea().left;
    }

    /** A 600 px board, zoomed in by a pinch opened around its middle, with both fingers lifted. */
    private ZoomableLayout zoomedBoard() {
        ZoomableLayout layout = new ZoomableLayout(RuntimeEnvironment.getApplication(), null);
        View board = new View(RuntimeEnvironment.getApplication());
        board.setMinimumWidth(600);
        board.setMinimumHeight(600);
        layout.addView(board);
        layout.measure(View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY));
        layout.layout(0, 0, 600, 600);

        send(layout, MotionEvent.ACTION_DOWN, new float[]{0, 200, 300});
        // The shifted index 1 marks the second pointer, id 1 at x 400, as the one going down.
        send(layout, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), new float[]{0, 200, 300}, new float[]{1, 400, 300});
        // Each of the five steps spreads the fingers 20 px apart on each side, so their gap grows
        // from 200 px to 400 px (x 100 and 500) and the board zooms in.
        for (int step = 1; step <= 5; step++) {
            send(layout, MotionEvent.ACTION_MOVE, new float[]{0, 200 - step * 20, 300}, new float[]{1, 400 + step * 20, 300});
        }
        // POINTER_UP with no index bits lifts the pointer at index 0 (id 0); the ACTION_UP after
        // it lifts id 1, the last finger.
        send(layout, MotionEvent.ACTION_POINTER_UP, new float[]{0, 100, 300}, new float[]{1, 500, 300});
        send(layout, MotionEvent.ACTION_UP, new float[]{1, 500, 300});
        return layout;
    }

    @Test
    public void panGoesOnWithTheSecondFingerAfterTheFirstLifts() {
        ZoomableLayout layout = zoomedBoard();
        // Two fingers touch the zoomed board, the first lifts, the second (id 1) drags left.
        send(layout, MotionEvent.ACTION_DOWN, new float[]{0, 300, 300});
        send(layout, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), new float[]{0, 300, 300}, new float[]{1, 500, 300});
        // Index 0 (id 0) lifts, leaving only id 1 down at x 500.
        send(layout, MotionEvent.ACTION_POINTER_UP, new float[]{0, 300, 300}, new float[]{1, 500, 300});
        int before = areaLeft(layout);
        // Six moves of 20 px left take id 1 from 500 to 380, which matches the x of the final
        // ACTION_UP.
        for (int step = 1; step <= 6; step++) {
            send(layout, MotionEvent.ACTION_MOVE, new float[]{1, 500 - step * 20, 300});
        }
        int after = areaLeft(layout);
        send(layout, MotionEvent.ACTION_UP, new float[]{1, 380, 300});
        // Dragging left must move the area's left edge to a larger value.
        assertTrue("the second finger pans: " + before + " -> " + after, after > before);
    }

    @Test
    public void aSecondPinchElsewhereStartsWhereTheBoardIs() {
        ZoomableLayout layout = zoomedBoard();
        int before = areaLeft(layout);
        // Two fingers right of the middle; the second moves out far enough to start a pinch.
        send(layout, MotionEvent.ACTION_DOWN, new float[]{0, 300, 300});
        send(layout, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), new float[]{0, 300, 300}, new float[]{1, 500, 300});
        // The second finger moves from 500 to 560, widening the gap from 200 px to 260 px; right
        // after this first pinch move the area must not have shifted.
        send(layout, MotionEvent.ACTION_MOVE, new float[]{0, 300, 300}, new float[]{1, 560, 300});
        assertEquals(before, areaLeft(layout));
    }
}
