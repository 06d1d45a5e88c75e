/*
 * Floating, draggable preview of the puzzle picture that outlines the part of the board in view
 * with a dashed border. setBoundsAndListener supplies the board frame, whose top-left is the
 * origin for zoom boxes. setBitmap or resizeImage fix the displayed size and the board-to-preview
 * scale. setZoomBoundingBox converts a board rectangle into preview coordinates, and dispatchDraw
 * paints that outline over the children. The window switches between an expanded state and a
 * minimized panel, where a short tap calls show() and other touches go to the draggable parent.
 */
package tek.games.net.jigsawpuzzle.puzzleEngine;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import app.util.Utility;

import tek.games.net.jigsawpuzzle.R;
import tek.games.net.jigsawpuzzle.ui.components.CompositeButton;
import tek.games.net.jigsawpuzzle.ui.components.DraggableLinearLayout;

import analytics.Analytics;

public class PuzzlePreviewWindow extends DraggableLinearLayout {
    /**
     * 0 after a press on the minimized panel, 1 after a release that moved too far to count as a
     * tap.
     */
    int touchState;
    /**
     * Raw screen coordinates of the last press or release on the minimized panel, compared with
     * the next release to detect a tap.
     */
    float touchX;
    float touchY;
    private ImageView previewImage;
    /**
     * Board frame whose left and top are subtracted from zoom boxes; setZoomBoundingBox does
     * nothing while it is null.
     */
    private Rect frameBounds;
    private boolean hasBitmap;
    private CompositeButton closeButton;
    private CompositeButton minimizeButton;
    private LinearLayout maximizePanel;
    private CloseListener closeListener;
    /**
     * Board-to-preview divisor, activeBoxRatio / previewRatio; e.g. ratios 2.0 and 0.5 give 4, so
     * a 400 px wide board box becomes a 100 px outline.
     */
    private float scale;
    /**
     * Unscaled preview size kept by setBitmap so resizeImage can recompute the view size for a new
     * ratio; resizeImage does nothing while these are 0.
     */
    private int imageWidth = 0;
    private int imageHeight = 0;
    private Paint borderPaint;
    /**
     * Outline in preview coordinates; while empty, no border is drawn.
     */
    private Rect zoomRect;

    public PuzzlePreviewWindow(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    private void initViews() {
        inflate(getContext(), R.layout.puzzle_preview_window, this);
        borderPaint = new Paint();
        borderPaint.setStrokeWidth(Utility.dpToPx(getContext(), 2));
        borderPaint.setColor(Color.argb(255, 255, 215, 0));
        // Intervals of 1 px on and 2 px off, starting at phase 0, give a dotted outline.
        borderPaint.setPathEffect(new DashPathEffect(new float[]{1, 2}, 0));
        borderPaint.setAntiAlias(false);
        //Stroke
        borderPaint.setStyle(Paint.Style.STROKE);

        hasBitmap = false;
        zoomRect = new Rect();
        previewImage = findViewById(R.id.imgPreviewHolder);
        closeButton = findViewById(R.id.btnPreviewClose);
        minimizeButton = findViewById(R.id.btnPreviewMinimize);
        maximizePanel = findViewById(R.id.pnlPreviewMaximize);
        // The close click only logs and notifies when a listener was set through
        // setBoundsAndListener.
        closeButton.setOnClickListener(v -> {
            if (closeListener != null) {
                logClick(50L, "button_click");
                closeListener.onClose();
            }
        });

        // Minimizing hides the image and both buttons and shows the restore panel; show() reverses
        // these four visibility changes.
        minimizeButton.setOnClickListener(v -> {
            logClick(50L, "button_click");
            previewImage.setVisibility(GONE);
            closeButton.setVisibility(GONE);
            minimizeButton.setVisibility(GONE);
            maximizePanel.setVisibility(VISIBLE);
        });
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        // Children are drawn first so the outline lands on top of the image.
        super.dispatchDraw(canvas);
        try {
            // The outline is skipped while minimized, while empty, and when its width and height
            // both equal the image view's size.
            if (maximizePanel.getVisibility() == GONE && (zoomRect.width() != previewImage.getWidth() || zoomRect.height() != previewImage.getHeight())
                    && zoomRect.width() > 0 && zoomRect.height() > 0) {
                // Clamping writes into zoomRect itself, so the clipped edges persist until the
                // next setZoomBoundingBox call.
                Rect clipBounds = canvas.getClipBounds();
                if (zoomRect.left < 0)
                    zoomRect.left = 0;
                if (zoomRect.top < 0)
                    zoomRect.top = 0;
                if (zoomRect.right > clipBounds.right)
                    zoomRect.right = clipBounds.right;
                if (zoomRect.bottom > clipBounds.bottom)
                    zoomRect.bottom = clipBounds.bottom;
                canvas.drawRect(zoomRect, borderPaint);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Hides the window and drops the picture; hasImage() reports false until setBitmap runs again.
     */
    public void reset() {
        hasBitmap = false;
        setVisibility(GONE);
        if (previewImage != null) {
            previewImage.setImageBitmap(null);
        }
    }

    public void setBoundsAndListener(Rect r, CloseListener listener) {
        frameBounds = r;
        closeListener = listener;
    }

    /**
     * Nothing changes when the bitmap is null or either ratio is not positive. The image view is
     * sized to previewWidth x previewHeight times previewRatio, so 400 x 300 at 0.5 gives 200 x
     * 150.
     */
    public void setBitmap(Bitmap bitmap, float activeBoxRatio, float previewRatio, int previewWidth, int previewHeight) {
        if (previewRatio > 0 &&
                bitmap != null && activeBoxRatio > 0) {
            try {
                imageWidth = previewWidth;
                imageHeight = previewHeight;
                int w = Math.round(previewWidth * previewRatio);
                // imageHeight was just set to previewHeight, so this scales previewHeight.
                int h = Math.round(imageHeight * previewRatio);
                FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(w, h);
                previewImage.setLayoutParams(params);
                previewImage.setImageBitmap(bitmap);
                hasBitmap = true;
                scale = activeBoxRatio / previewRatio;
            } catch (Exception e) {
                Utility.reportException(e);
            }
        }
    }

    /**
     * Reapplies the stored preview size at a new previewRatio and recomputes scale from ratio. The
     * outline is emptied because its coordinates used the old scale, so nothing is drawn until
     * setZoomBoundingBox runs again.
     */
    public void resizeImage(float ratio, float previewRatio) {
        if (previewRatio > 0) {
            try {
                if (imageWidth > 0 && imageHeight > 0 && ratio > 0) {
                    int w = Math.round(imageWidth * previewRatio);
                    int h = Math.round(imageHeight * previewRatio);
                    FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(w, h);
                    previewImage.setLayoutParams(params);
                    scale = ratio / previewRatio;
                    zoomRect = new Rect();
                    invalidate();
                }
            } catch (Exception e) {
                Utility.reportException(e);
            }
        }
    }

    /**
     * Restores the expanded state and fades the whole window in from transparent over 500 ms.
     */
    public void show() {
        previewImage.setVisibility(VISIBLE);
        closeButton.setVisibility(VISIBLE);
        minimizeButton.setVisibility(VISIBLE);
        maximizePanel.setVisibility(GONE);
        setVisibility(VISIBLE);
        setAlpha(0.0f);
        animate().alpha(1.0f).setDuration(500);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // Tap detection applies only to the minimized panel; in the expanded state every event
        // goes to the draggable parent.
        if (maximizePanel.getVisibility() == VISIBLE) {
            switch (ev.getActionMasked()) {
                case MotionEvent.ACTION_DOWN: {
                    touchX = ev.getRawX();
                    touchY = ev.getRawY();
                    touchState = 0;
                    break;
                }
                case MotionEvent.ACTION_UP: {
                    // A short tap on the minimized panel restores the preview
                    if (touchState == 0 && Math.max(Math.abs(ev.getRawX() - touchX), Math.abs(ev.getRawY() - touchY)) < 10) {
                        logClick(50L, "button_click");
                        show();
                        // Returning here skips the parent's handling for this release.
                        return false;
                    }
                    // A release after 10 px or more of movement counts as a drag: the position is
                    // stored and the event goes to the parent.
                    touchX = ev.getRawX();
                    touchY = ev.getRawY();
                    touchState = 1;
                    break;
                }
            }
        }
        return super.onTouchEvent(ev);
    }

    /**
     * Ignored until the frame is set, the image has a laid-out size, and r is non-empty. The box
     * is shifted so the frame's top-left is the origin and then divided by scale: a frame at (100,
     * 50), r = (300, 250)-(500, 400) and scale 4 give (50, 50)-(100, 88).
     */
    public void setZoomBoundingBox(Rect r) {
        if (r != null && previewImage != null && frameBounds != null && previewImage.getWidth() > 0 &&
                previewImage.getHeight() > 0 && r.width() > 0 && r.height() > 0) {
            int boardX = frameBounds.left;
            int boardY = frameBounds.top;
            float left = r.left - boardX;
            float top = r.top - boardY;
            float right = r.width() + left;
            float bottom = r.height() + top;
            // Right and bottom were computed before this clamp, so a box hanging off the frame's
            // top-left keeps its far edges and shrinks. The far edges are clamped against the
            // canvas in dispatchDraw.
            if (left < 0) left = 0;
            if (top < 0) top = 0;
            zoomRect.set(Math.round(left / scale), Math.round(top / scale), Math.round(right / scale), Math.round(bottom / scale));
            invalidate();
        }
    }

    /**
     * Sends a named analytics event with a numeric value through the Analytics instance for this
     * view's context.
     */
    private void logClick(long value, String eventName) {
        Analytics.getInstance(this.getContext())
                .logEvent(eventName, value);
    }

    /**
     * Unlike reset, this leaves hasBitmap set and the window visible.
     */
    public void clearImage() {
        if (previewImage != null) {
            previewImage.setImageDrawable(null);
        }
    }

    /**
     * True once setBitmap has assigned an image, until reset.
     */
    public boolean hasImage() {
        return hasBitmap;
    }

    /**
     * Notified when the close button is pressed.
     */
    public interface CloseListener {
        void onClose();
    }
}
