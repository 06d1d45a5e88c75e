/*
 * Wraps another RecyclerView adapter and delegates to it. The AnimationAdapter base runs these
 * animators, which scale each bound view on both axes from initialScale up to full size.
 * PuzzleRowViewHolder uses it at 0.96 around a fade adapter.
 */
package app.puzzle.listitem;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import jp.wasabeef.recyclerview.adapters.AnimationAdapter;

public class ScaleInAnimationAdapter extends AnimationAdapter {
    private final float initialScale;

    public ScaleInAnimationAdapter(RecyclerView.Adapter wrapped, float initialScale) {
        super(wrapped);
        this.initialScale = initialScale;
    }

    @Override
    protected Animator[] getAnimators(final View view) {
        return new ObjectAnimator[] {
                ObjectAnimator.ofFloat(view, "scaleX", initialScale, 1),
                ObjectAnimator.ofFloat(view, "scaleY", initialScale, 1)
        };
    }
}
