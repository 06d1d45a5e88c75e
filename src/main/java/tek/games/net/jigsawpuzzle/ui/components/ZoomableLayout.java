/*
 * Pan-and-zoom container that lays every visible child at the origin and draws them through a
 * translation followed by a scale about a pivot, with the scale kept between 1 and 2.
 * translateX/translateY, scale and the pivot drive drawing, while translateMatrix and scaleMatrix
 * mirror them for point mapping. Every change must therefore update both, and also refresh the
 * matching inverse. Touches for children are mapped into content coordinates, pinches go through a
 * ScaleGestureDetector, and one-finger drags pan within the measured content size. Listeners hear
 * the scale and the visible top-left after each draw and when gestures end.
 */
package tek.games.net.jigsawpuzzle.ui.components;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;

import java.util.ArrayList;
import java.util.List;

import app.util.Utility;

public class ZoomableLayout extends ViewGroup {

    // -1 (MotionEvent.INVALID_POINTER_ID) marks that no pointer is active
    private int activePointerId = MotionEvent.INVALID_POINTER_ID;
    /**
     * These hold the widest child and the sum of child heights from onMeasure, and they bound how
     * far a pan may move.
     */
    private int contentWidth;
    private int contentHeight;
    /**
     * Content-space top-left of the visible area, read from the canvas clip on each draw.
     */
    private int clipTop;
    private int clipLeft;
    /**
     * Drag threshold in pixels, computed once from 8dp; 0 means it has not been computed yet.
     */
    private int touchSlop = 0;
    /**
     * Reused arrays; applyTransform and invertTransform write into the array they receive.
     */
    private float[] lastPointBuffer = new float[2];
    private float[] boundsBuffer = new float[6];
    private float[] touchPointBuffer = new float[2];
    /**
     * Restored by resetTransform; nothing in this class changes it from 1.
     */
    private float initialScale = 1.0F;
    private float scale = 1.0F;
    private float maxScale;
    /**
     * Pivot of the scale in content coordinates, moved to the pinch focus in onScaleBegin.
     */
    private float pivotX, pivotY;
    private float initialPivotX;
    private float initialPivotY;
    private float lastTouchX;
    private float lastTouchY;
    /**
     * Screen-pixel translation applied before the scale; it must stay equal to the offset held in
     * translateMatrix.
     */
    private float translateX;
    private float translateY;
    private boolean enabled = true;
    private Matrix scaleMatrix = new Matrix();
    private Matrix inverseScaleMatrix = new Matrix();
    private Matrix translateMatrix = new Matrix();
    private Matrix inverseTranslateMatrix = new Matrix();
    private ScaleGestureDetector scaleDetector;
    /**
     * True between onScaleBegin and onScaleEnd; while it is set, single-finger moves only update
     * the last touch point.
     */
    private boolean scaling = false;
    private boolean dragging = false;
    private List<OnTransformChangedListener> listeners = new ArrayList<>();
    /**
     * When false, only moves with more than one pointer pan.
     */
    private boolean panUnlocked = true;

    public ZoomableLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        maxScale = 2.0f;
        scaleDetector = new ScaleGestureDetector(context, new ScaleListener());
        // Initialize the translation to (0,0)
        translateMatrix.setTranslate(0, 0);
        // Initialize the scale to 1 around the point (0,0)
        scaleMatrix.setScale(1f, 1f);
    }

    private class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {

        /**
         * Scale compounds across calls: 1.5 times a factor of 1.6 gives 2.4, which the clamp cuts
         * to 2.
         */
        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            // Set the scale factor applied by the scaling gesture,
            // the new scale will be calculated relative to the current scale.
            scale *= detector.getScaleFactor();
            // Let's limit the scaling gesture
            scale = Math.max(getMinScale(), Math.min(scale, getMaxScale()));
            // Scale the matrix, we keep the pivot point fixed and scale everything around it
            scaleMatrix.setScale(scale, scale, pivotX, pivotY);
            // Only the scale changed, so only its inverse is refreshed.
            scaleMatrix.invert(inverseScaleMatrix);
            invalidate();
            return true;
        }

        @Override
        public boolean onScaleBegin(ScaleGestureDetector detector) {
            scaling = true;
            float oldPivotX = pivotX;
            float oldPivotY = pivotY;
            // The focus arrives in screen coordinates, because onTouchEvent maps events back to
            // screen space before the detector sees them.
            pivotX = detector.getFocusX();
            pivotY = detector.getFocusY();
            // We need to calculate the "true" image touch point,
            // based on the current image translation and pivot point
            float[] touchPoint = new float[]{
                    pivotX,
                    pivotY
            };
            // This gives the content point under the fingers, which becomes the new pivot.
            touchPoint = invertTransform(touchPoint);
            // Shift the translation so the content stays in place when the pivot moves.
            float offsetX = (scale - 1) * (touchPoint[0] - oldPivotX);
            float offsetY = (scale - 1) * (touchPoint[1] - oldPivotY);
            translateX += offsetX;
            translateY += offsetY;
            translateMatrix.preTranslate(offsetX, offsetY);
            translateMatrix.invert(inverseTranslateMatrix);
            // Set the new pivot point
            pivotX = touchPoint[0];
            pivotY = touchPoint[1];
            scaleMatrix.setScale(scale, scale, pivotX, pivotY);
            scaleMatrix.invert(inverseScaleMatrix);

            return true;
        }

        @Override
        public void onScaleEnd(ScaleGestureDetector detector) {
            // Let the touch handler know that the scaling gesture ended
            scaling = false;
        }
    }

    /**
     * Maps content to screen, scaling first and translating second, the same order dispatchDraw
     * applies to the canvas.
     */
    private float[] applyTransform(float[] point) {
        // Apply the transformation matrices to the point
        scaleMatrix.mapPoints(point);
        translateMatrix.mapPoints(point);
        return point;
    }

    /**
     * The reverse of applyTransform: it undoes the translation first and the scale second.
     */
    private float[] invertTransform(float[] point) {
        inverseTranslateMatrix.mapPoints(point);
        inverseScaleMatrix.mapPoints(point);
        return point;
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        try {
            canvas.save();
            canvas.translate(translateX, translateY);
            canvas.scale(scale, scale, pivotX, pivotY);
            Rect clip = canvas.getClipBounds();
            // The clip is in content coordinates. If the visible area reaches past the layout's
            // own bounds, the canvas is shifted by the overshoot. For example, a clip left of -20
            // becomes a shift of -20, after which the clip left reads 0.
            if (clip.left < 0 || clip.top < 0 || clip.bottom > getHeight() || clip.right > getWidth()) {
                float x = 0f;
                float y = 0f;
                if (clip.left < 0) {
                    x = clip.left;
                } else if (clip.right > getWidth()) {
                    x = clip.right - getWidth();
                }
                if (clip.top < 0) {
                    y = clip.top;
                } else if (clip.bottom > getHeight()) {
                    y = clip.bottom - getHeight();
                }
                canvas.translate(x, y);
                // Keep the stored translation and matrices in step with the drawn shift.
                translateX += x * scale;
                translateY += y * scale;
                translateMatrix.preTranslate(x * scale, y * scale);
                translateMatrix.invert(inverseTranslateMatrix);
                clip = canvas.getClipBounds();
            }
            clipLeft = clip.left;
            clipTop = clip.top;
            // Runs on every draw, so listeners get non-animated updates continuously and not only
            // after gestures.
            notifyTransformChanged(false);
            super.dispatchDraw(canvas);
            canvas.restore();
        }catch (Exception e){
            Utility.reportException(e);
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        try {
            // Children receive touches in their own layout space, and setLocation shifts the whole
            // event so that its first pointer lands on the mapped point.
            lastPointBuffer[0] = ev.getX();
            lastPointBuffer[1] = ev.getY();
            lastPointBuffer = invertTransform(lastPointBuffer);
            ev.setLocation(lastPointBuffer[0], lastPointBuffer[1]);
            return super.dispatchTouchEvent(ev);
        }catch (Exception e){
            Utility.reportException(e);
            return false;
        }
    }

    /**
     * Size is the view size divided by scale, so a view 1080 pixels wide at scale 2 spans 540
     * content units.
     */
    public Rect getArea() {
        Rect area = new Rect();
        area.set(clipLeft, clipTop, (int) (clipLeft + getWidth() / scale), (int) (clipTop + getHeight() / scale));
        return area;
    }

    @Override
    public ViewParent invalidateChildInParent(int[] location, Rect dirty) {
        boundsBuffer[0] = dirty.left;
        boundsBuffer[1] = dirty.top;
        boundsBuffer[2] = dirty.right;
        boundsBuffer[3] = dirty.bottom;
        // Children report dirty areas in content coordinates, and mapping the corners forward
        // gives the screen area this view must redraw.
        float[] bounds = applyTransform(boundsBuffer);
        dirty.set(Math.round(bounds[0]),
                Math.round(bounds[1]),
                Math.round(bounds[2]),
                Math.round(bounds[3]));
        location[0] *= scale;
        location[1] *= scale;
        return super.invalidateChildInParent(location, dirty);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        final int count = getChildCount();
        for (int i = 0; i < count; i++) {
            View child = getChildAt(i);
            if (child.getVisibility() != GONE) {
                // Where a child appears on screen comes only from the draw transform.
                child.layout(0, 0, child.getMeasuredWidth(), child.getMeasuredHeight());
            }
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        int newWidth = 0;
        int newHeight = 0;

        int count = getChildCount();
        for (int i = 0; i < count; i++) {
            View childAt = getChildAt(i);
            if (childAt.getVisibility() != View.GONE) {
                measureChild(childAt, widthMeasureSpec, heightMeasureSpec);
                // Two children 300 and 500 tall, with widths 400 and 600, give contentWidth 600
                // and contentHeight 800.
                newHeight += childAt.getMeasuredHeight();
                newWidth = Math.max(newWidth, childAt.getMeasuredWidth());
            }
        }
        contentWidth = newWidth;
        contentHeight = newHeight;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (!enabled) {
            return true;
        }

        // Let the ScaleGestureDetector inspect all events.
        touchPointBuffer[0] = ev.getX();
        touchPointBuffer[1] = ev.getY();
        // dispatchTouchEvent already moved the event into content coordinates, and the forward
        // transform restores screen coordinates for the detector and the pan math.
        touchPointBuffer = applyTransform(touchPointBuffer);
        ev.setLocation(touchPointBuffer[0], touchPointBuffer[1]);

        // The detector sees events even at rest, so a pinch can start from the unzoomed state.
        scaleDetector.onTouchEvent(ev);
        final int action = ev.getAction();
        // At scale 1 with no translation there is nothing to pan, so listeners are told only when
        // the active pointer or a drag ends.
        if (scale == getMinScale() && translateX == 0.0f && translateY == 0.0f) {
            switch (action & MotionEvent.ACTION_MASK) {
                case MotionEvent.ACTION_POINTER_UP:
                case MotionEvent.ACTION_UP: {
                    final int pointerIndex = (action & MotionEvent.ACTION_POINTER_INDEX_MASK)
                            >> MotionEvent.ACTION_POINTER_INDEX_SHIFT;
                    final int pointerId = ev.getPointerId(pointerIndex);
                    if (pointerId == activePointerId || dragging) {
                        notifyTransformChanged(true);
                    }
                    break;
                }
            }
            return true;
        }
        switch (action & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_CANCEL: {
                activePointerId = MotionEvent.INVALID_POINTER_ID;
                break;
            }
            case MotionEvent.ACTION_DOWN: {
                final float x = ev.getX();
                final float y = ev.getY();
                dragging = false;

                lastTouchX = x;
                lastTouchY = y;
                activePointerId = ev.getPointerId(0);
                break;
            }
            case MotionEvent.ACTION_MOVE: {
                if (activePointerId != MotionEvent.INVALID_POINTER_ID) {
                    final int pointerIndex = ev.findPointerIndex(activePointerId);
                    if (pointerIndex != -1) {

                        final float x = ev.getX(pointerIndex);
                        final float y = ev.getY(pointerIndex);

                        if (panUnlocked || ev.getPointerCount() > 1) {
                            if (!dragging) {
                                // The slop is checked only until a drag starts. Moving no more
                                // than 8dp from the down point ends this move without panning.
                                if (touchSlop == 0) {
                                    touchSlop = Utility.dpToPx(getContext(), 8);
                                }
                                boolean xAxisDrag = Math.abs(x - lastTouchX) > touchSlop;
                                boolean yAxisDrag = Math.abs(y - lastTouchY) > touchSlop;
                                if (xAxisDrag || yAxisDrag) {
                                    dragging = true;
                                } else {
                                    break;
                                }
                            }

                            if (!scaling || ev.getPointerCount() > 1) {
                                final float dx = x - lastTouchX;
                                final float dy = y - lastTouchY;
                                // The view origin mapped to content gives the upper limit, and the
                                // far corner minus the content size gives the lower limit. At
                                // scale 2 about pivot 0, with translateX -100, width 1000 and
                                // contentWidth 1000, the limits are 50 and -450.
                                final float[] boundsLimit = {getWidth(), getHeight()};
                                final float[] translateBoundsLimit = invertTransform(new float[]{0, 0});
                                final float[] translatedScreenBounds = invertTransform(boundsLimit);
                                float offsetX = Math.min(Math.max(dx, translatedScreenBounds[0] - contentWidth), translateBoundsLimit[0]);
                                float offsetY = Math.min(Math.max(dy, translatedScreenBounds[1] - contentHeight), translateBoundsLimit[1]);
                                translateX += offsetX;
                                translateY += offsetY;
                                translateMatrix.preTranslate(offsetX, offsetY);
                                translateMatrix.invert(inverseTranslateMatrix);
                                lastTouchX = x;
                                lastTouchY = y;
                                invalidate();
                            } else {
                                // The last point still advances, so panning does not jump once
                                // scaling stops.
                                lastTouchX = x;
                                lastTouchY = y;
                            }
                        } else {
                            // With panning locked and one pointer, listeners are told the gesture
                            // ended and the drag state is cleared.
                            notifyGestureEnded();
                            dragging = false;
                        }
                    }
                }
                break;
            }

            case MotionEvent.ACTION_POINTER_UP: {
                final int pointerIndex = (action & MotionEvent.ACTION_POINTER_INDEX_MASK)
                        >> MotionEvent.ACTION_POINTER_INDEX_SHIFT;
                final int pointerId = ev.getPointerId(pointerIndex);
                if (pointerId == activePointerId) {
                    // The pointer at index 0 or 1 takes over, and dragging is reset so it must
                    // pass the slop again.
                    final int newPointerIndex = pointerIndex == 0 ? 1 : 0;
                    dragging = false;
                    lastTouchX = ev.getX(newPointerIndex);
                    lastTouchY = ev.getY(newPointerIndex);
                    activePointerId = ev.getPointerId(newPointerIndex);
                    notifyTransformChanged(true);
                }
                break;
            }
            case MotionEvent.ACTION_UP: {
                activePointerId = MotionEvent.INVALID_POINTER_ID;
                // A tap with no drag only clears the active pointer.
                if (dragging) {
                    notifyTransformChanged(true);
                }
                break;
            }
        }

        return true;
    }

    public void resetTransform() {
        scaleMatrix = new Matrix();
        translateMatrix = new Matrix();
        inverseScaleMatrix = new Matrix();
        inverseTranslateMatrix = new Matrix();
        translateX = 0.0f;
        translateY = 0.0f;
        lastTouchX = 0;
        lastTouchY = 0;
        pivotX = initialPivotX;
        pivotY = initialPivotY;
        scale = initialScale;
        // Rebuilt only for a non-minimum initial scale with a nonzero pivot; otherwise the scale
        // matrix stays identity.
        if (scale != getMinScale() && pivotX != 0) {
            // Scale the matrix, we keep the pivot point fixed and scale everything around it
            scaleMatrix.setScale(scale, scale, pivotX, pivotY);
            scaleMatrix.invert(inverseScaleMatrix);
        }
        invalidate();
    }

    /**
     * A listener that is already registered is not added again.
     */
    public void setOnScaleChangedListener(OnTransformChangedListener listener){
        if(!listeners.contains(listener)){
            listeners.add(listener);
        }
    }

    /**
     * Called for single-pointer moves while panning is locked; null entries are skipped.
     */
    private void notifyGestureEnded(){
        for(int i = 0; i < listeners.size(); i++){
            OnTransformChangedListener listener = listeners.get(i);
            if(listener != null){
                listener.onGestureEnded();
            }
        }
    }

    /**
     * The animated flag is true for the ends of touch gestures and false when called from
     * dispatchDraw.
     */
    private void notifyTransformChanged(boolean animated){
        for(int i = 0; i < listeners.size(); i++){
            OnTransformChangedListener listener = listeners.get(i);
            if(listener != null){
                listener.onTransformChanged(scale, clipLeft, clipTop, animated);
            }
        }
    }

    private float getMaxScale() {
        return maxScale;
    }

    private float getMinScale() {
        return 1.0f;
    }

    public boolean getPanLockState(){
        return !panUnlocked;
    }

    @Override
    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public void setPanLockState(boolean panLocked){
        panUnlocked = !panLocked;
    }

    /**
     * clipX and clipY are the content-space top-left of the visible area.
     */
    public interface OnTransformChangedListener{
        void onTransformChanged(float scale, int clipX, int clipY, boolean animated);
        void onGestureEnded();
    }
}
