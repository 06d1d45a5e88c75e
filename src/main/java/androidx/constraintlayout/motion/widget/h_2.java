package androidx.constraintlayout.motion.widget;

import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import androidx.constraintlayout.widget.ConstraintLayout;

/**
 * Reads the onShow and onHide flags from XML and passes progress to views through the x hook.
 */
public class h_2 extends androidx.constraintlayout.widget.c_2 implements j_2.d_2 {

    protected h_2() {
        super(null);
    }

    private float r;

    @Override
    protected void m(AttributeSet attrs) {
        super.m(attrs);
        if (attrs != null) {
            // Current field values are the defaults, so an attribute that is not set leaves its
            // flag false.
            TypedArray a = getContext().obtainStyledAttributes(attrs, androidx.constraintlayout.widget.k_2.MotionHelper);
            int N = a.getIndexCount();
            for (int i = 0; i < N; i++) {
                int attr = a.getIndex(i);
                if (attr == androidx.constraintlayout.widget.k_2.MotionHelper_onShow) {
                    p = a.getBoolean(attr, p);
                } else if (attr == androidx.constraintlayout.widget.k_2.MotionHelper_onHide) {
                    q = a.getBoolean(attr, q);
                }
            }
            // A TypedArray must be recycled after use.
            a.recycle();
        }
    }

    /**
     * Empty hook, called for each affected view on setProgress. Subclasses supply the effect.
     */
    public void x(View view, float progress) {

    }

    protected View[] s;
    private boolean p;
    private boolean q;

    public float getProgress() {
        return r;
    }

    public void setProgress(float progress) {
        this.r = progress;
        if (h > 0) {
            // The parent must be a ConstraintLayout here, or the cast throws.
            s = l((ConstraintLayout) getParent());
            for (int i = 0; i < h; i++) {
                View view = s[i];
                x(view, progress);
            }
        } else {

            ViewGroup parent = (ViewGroup) getParent();
            int n = parent.getChildCount();
            for (int i = 0; i < n; i++) {
                final View child = parent.getChildAt(i);
                // Other h_2 instances among the siblings do not receive the progress.
                if (child instanceof h_2) {
                    continue;
                }
                x(child, progress);
            }
        }
    }

    @Override
    public void a(j_2 motion, int startId, int endId, float progress) {
    }

    @Override
    public void b(j_2 motion, int startId, int endId) {
    }

    @Override
    public void c(j_2 motion, int tl) {
    }

    public boolean t() {
        return false;
    }

    public boolean u() {
        return q;
    }

    public boolean v() {
        return p;
    }

    public void w(Canvas canvas) {

    }

}
