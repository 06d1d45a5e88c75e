/*
 * Text view that can run a repeating shimmer highlight, started from layout attributes or by
 * callers, and cancelled when the view leaves its window.
 */
package tek.games.net.jigsawpuzzle.ui.components;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import androidx.core.content.ContextCompat;

import com.romainpiel.shimmer.Shimmer;
import com.romainpiel.shimmer.ShimmerTextView;
import styles.StyleAttrs;
import tek.games.net.jigsawpuzzle.R;
import app.util.Utility;

public class LabelView extends ShimmerTextView
{
    Shimmer shimmer;

    public LabelView(Context context, AttributeSet attrs) {
        super(context, attrs);
        applyAttributes(context, attrs, 0, 0);
    }

    private void applyAttributes(Context ctx, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        try {
            // Skipped in the layout editor preview. The defaults are the app shimmer color, a 1000
            // ms delay and duration, and 0 loops, which means no shimmer starts automatically.
            if (!isInEditMode()) {
                int shimmerMinLoops, shimmerDuration, shimmerDelay, shimmerColor;

                TypedArray a = ctx.getTheme().obtainStyledAttributes(
                        attrs, StyleAttrs.label_view, defStyleAttr, defStyleRes);

                shimmerColor = a.getColor(0, ContextCompat.getColor(getContext(),R.color.colorShimmer));
                shimmerDelay = a.getInt(1, 1000);
                shimmerDuration = a.getInt(2, 1000);
                shimmerMinLoops = a.getInt(3, 0);

                a.recycle();

                if (shimmerMinLoops > 0) {
                    startShimmer(shimmerMinLoops, shimmerDuration, shimmerDelay, shimmerColor);
                }
            }
        } catch (Exception ex) {
            // A failure here is only logged, so the view still builds, just without an automatic
            // shimmer.
            Utility.logInfo("LabelView", "init ERR");
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        stopShimmer();
    }

    /**
     * Cancels any running shimmer before building a new one, so repeated calls never stack
     * animations. The color is set first so it applies to the new run.
     */
    public void startShimmer(int minLoops, int duration, int delay, int shimmerColor) {
        setReflectionColor(shimmerColor);
        stopShimmer();
        shimmer = new Shimmer();
        shimmer.setRepeatCount(minLoops);
        shimmer.setDuration(duration);
        shimmer.setStartDelay(delay);
        shimmer.start(this);
    }

    public void stopShimmer()
    {
        if (shimmer != null) {
            shimmer.cancel();
        }
    }

}
