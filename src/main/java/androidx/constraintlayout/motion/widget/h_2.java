/*
 * A ConstraintLayout helper that also registers as a MotionLayout transition listener, though all
 * four listener callbacks are empty. Calling setProgress(float) stores the value and passes it to
 * the per-view hook for every referenced view, or, if none are referenced, for every sibling that
 * is not an h_2. Subclasses override the per-view hook, isDecorator and onPreDraw. init reads two
 * boolean XML flags, which the isUseOnHide and isUsedOnShow getters expose.
 */
package androidx.constraintlayout.motion.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import androidx.constraintlayout.widget.ConstraintLayout;

/**
 * Reads the onShow and onHide flags from XML and passes progress to views through the setProgress(View, float) hook.
 */
public class h_2 extends androidx.constraintlayout.widget.ConstraintHelper implements MotionLayout.TransitionListener {

    protected h_2(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    private float mProgress;

    @Override
    protected void init(AttributeSet attrs) {
        super.init(attrs);
        if (attrs != null) {
            // Only attributes actually present in the XML are visited, so a flag left out keeps
            // its current value, which getBoolean receives as the fallback.
            TypedArray a = getContext().obtainStyledAttributes(attrs, androidx.constraintlayout.widget.R.styleable.MotionHelper);
            int N = a.getIndexCount();
            for (int i = 0; i < N; i++) {
                int attr = a.getIndex(i);
                if (attr == androidx.constraintlayout.widget.R.styleable.MotionHelper_onShow) {
                    mUseOnShow = a.getBoolean(attr, mUseOnShow);
                } else if (attr == androidx.constraintlayout.widget.R.styleable.MotionHelper_onHide) {
                    mUseOnHide = a.getBoolean(attr, mUseOnHide);
                }
            }
            // The TypedArray goes back to the framework pool here and must not be read afterwards.
            a.recycle();
        }
    }

    /**
     * Empty by default; setProgress(float) calls it once per target view with the same progress.
     */
    public void setProgress(View view, float progress) {

    }

    /**
     * Reassigned on each setProgress call while views are referenced, so it follows the current
     * parent's children.
     */
    protected View[] views;
    private boolean mUseOnShow;
    private boolean mUseOnHide;

    public float getProgress() {
        return mProgress;
    }

    public void setProgress(float progress) {
        this.mProgress = progress;
        if (mCount > 0) {
            // The parent must be a ConstraintLayout here, or the cast throws ClassCastException.
            views = getViews((ConstraintLayout) getParent());
            for (int i = 0; i < mCount; i++) {
                View view = views[i];
                setProgress(view, progress);
            }
        } else {

            // With no referenced views, every child of the parent gets the progress, except h_2
            // instances, including this one.
            ViewGroup parent = (ViewGroup) getParent();
            int n = parent.getChildCount();
            for (int i = 0; i < n; i++) {
                final View child = parent.getChildAt(i);
                if (child instanceof h_2) {
                    continue;
                }
                setProgress(child, progress);
            }
        }
    }

    @Override
    public void onTransitionChange(MotionLayout motion, int startId, int endId, float progress) {
    }

    @Override
    public void onTransitionStarted(MotionLayout motion, int startId, int endId) {
    }

    @Override
    public void onTransitionCompleted(MotionLayout motion, int currentId) {
    }

    @Override
    public void onTransitionTrigger(MotionLayout motion, int triggerId, boolean positive, float progress) {
    }

    /**
     * Returns false here; subclasses can override it.
     */
    public boolean isDecorator() {
        return false;
    }

    public boolean isUseOnHide() {
        return mUseOnHide;
    }

    public boolean isUsedOnShow() {
        return mUseOnShow;
    }

    public void onPreDraw(Canvas canvas) {

    }

}
