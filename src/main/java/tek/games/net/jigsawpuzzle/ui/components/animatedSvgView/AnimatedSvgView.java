/*
 * A loading animation that runs one ValueAnimator from 0 to 2 over 1.6 seconds and draws the whole
 * effect from that single progress value. From 0 to 1 a growing stretch of the piece outline is
 * stroked; from 1 to 2 the filled piece fades in under the complete outline. The update and end
 * callbacks move the state from tracing to filling to finished, and each move goes through
 * setState so the listener hears it. onSizeChanged must build the path before onDraw has anything
 * to draw; stop() resets everything and hides the view again.
 */
package tek.games.net.jigsawpuzzle.ui.components.animatedSvgView;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathMeasure;
import android.util.AttributeSet;
import android.view.View;

/**
 * Loading indicator: traces the outline of a puzzle piece, then fills it, and reports each
 * phase to its listener (0 not started, 1 tracing, 2 filling, 3 finished).
 */
public class AnimatedSvgView extends View {
    public static final int STATE_NOT_STARTED = 0;
    public static final int STATE_TRACE_STARTED = 1;
    public static final int STATE_FILL_STARTED = 2;
    public static final int STATE_FINISHED = 3;

    public interface OnStateChangeListener {
        void onStateChanged(int state);
    }

    private final Paint strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path piecePath = new Path();
    private final Path tracedPath = new Path();
    private OnStateChangeListener listener;
    private ValueAnimator animator;
    private float progress = 0;
    private int state = STATE_NOT_STARTED;

    public AnimatedSvgView(Context context, AttributeSet attrs) {
        super(context, attrs);
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setStrokeWidth(4);
        strokePaint.setColor(Color.WHITE);
        fillPaint.setColor(Color.rgb(255, 193, 7));
    }

    public void setOnStateChangeListener(OnStateChangeListener listener) {
        this.listener = listener;
    }

    public void start() {
        stop();
        setState(STATE_TRACE_STARTED);
        // Range 0..2: the first unit is the trace, the second the fill fade, so each phase gets
        // 800 ms.
        animator = ValueAnimator.ofFloat(0f, 2f);
        animator.setDuration(1600);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                progress = (Float) animation.getAnimatedValue();
                // The state check makes the fill change fire once, not on every frame past 1.
                if (progress >= 1f && state == STATE_TRACE_STARTED) {
                    setState(STATE_FILL_STARTED);
                }
                invalidate();
            }
        });
        animator.addListener(new AnimatorListenerAdapter() {
            // cancel() also triggers onAnimationEnd; this flag keeps a stopped run from reporting
            // finished.
            private boolean cancelled = false;

            @Override
            public void onAnimationCancel(Animator animation) {
                cancelled = true;
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                if (!cancelled) {
                    setState(STATE_FINISHED);
                }
            }
        });
        animator.start();
    }

    public void stop() {
        if (animator != null) {
            animator.cancel();
            animator = null;
        }
        progress = 0;
        // Assigned directly, not through setState, so the listener is not told about the reset.
        state = STATE_NOT_STARTED;
        invalidate();
    }

    private void setState(int newState) {
        state = newState;
        if (listener != null) {
            listener.onStateChanged(newState);
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // A square piece with a round knob on its top and right sides.
        float s = Math.min(w, h) * 0.7f, left = (w - s) / 2f, top = (h - s) / 2f + s * 0.08f, k = s * 0.14f;
        piecePath.reset();
        piecePath.moveTo(left, top);
        piecePath.lineTo(left + s * 0.36f, top);
        // With forceMoveTo false the arc joins the previous line, so the outline stays one
        // continuous contour.
        piecePath.arcTo(left + s / 2f - k, top - k * 1.6f, left + s / 2f + k, top + k * 0.4f, 160, 220, false);
        piecePath.lineTo(left + s, top);
        piecePath.lineTo(left + s, top + s * 0.36f);
        piecePath.arcTo(left + s - k * 0.4f, top + s / 2f - k, left + s + k * 1.6f, top + s / 2f + k, 250, 220, false);
        piecePath.lineTo(left + s, top + s);
        piecePath.lineTo(left, top + s);
        piecePath.close();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (state == STATE_NOT_STARTED) {
            return;
        }
        if (progress > 1f) {
            // Alpha grows with the second half of progress; at 1.5 it is 127, reaching 255 at 2.
            fillPaint.setAlpha((int) (255 * Math.min(1f, progress - 1f)));
            canvas.drawPath(piecePath, fillPaint);
        }
        // forceClosed counts the closing bottom-left edge in the length, so the trace ends back at
        // the start.
        PathMeasure measure = new PathMeasure(piecePath, true);
        tracedPath.reset();
        measure.getSegment(0, measure.getLength() * Math.min(1f, progress), tracedPath, true);
        canvas.drawPath(tracedPath, strokePaint);
    }
}
