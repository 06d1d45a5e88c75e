/*
 * Loading overlay with an animated indicator and optional upper and lower shimmering labels.
 * Attributes read at construction size the indicator and decide which labels show. show and hide
 * then switch the whole view on and off. The loading flag keeps both calls idempotent and lets the
 * indicator loop only while it is true. Detaching from the window calls hide, so the animations
 * stop with the view.
 */
package tek.games.net.jigsawpuzzle.ui.components;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.core.content.ContextCompat;

import styles.StyleAttrs;
import tek.games.net.jigsawpuzzle.R;
import tek.games.net.jigsawpuzzle.ui.components.animatedSvgView.AnimatedSvgView;

public class LoadingView extends LinearLayout {

    private AnimatedSvgView indicator;
    private LabelView upperLabel;
    private LabelView lowerLabel;
    private boolean loading = false;

    public LoadingView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public LoadingView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initialize(context, attrs, defStyleAttr, 0);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
    }

    protected void initialize(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        LinearLayout.inflate(context, R.layout.loading_view_layout, this);
        indicator = findViewById(R.id.loadingIndicatorView);
        upperLabel = findViewById(R.id.lblUpperLabelView);
        lowerLabel = findViewById(R.id.lblLowerLabelView);

        TypedArray a = context.getTheme().obtainStyledAttributes(
                attrs, StyleAttrs.loading_view, defStyleAttr, defStyleRes);

        // -1 marks an attribute as absent, so each setting below applies only when the theme or
        // layout provides it.
        float indicatorWidth = -1, indicatorHeight = -1;
        int lblUpperText = -1, lblLowerText = -1;
        float lblUpperTextSize = 0, lblLowerTextSize = 0;

        try {
            indicatorHeight = a.getDimension(0, -1);
            indicatorWidth= a.getDimension(1, -1);
            lblLowerText = a.getResourceId(2, -1);
            lblLowerTextSize = a.getDimension(3, -1);
            lblUpperText = a.getResourceId(4, -1);
            lblUpperTextSize = a.getDimension(5, -1);
        } finally {
            a.recycle();
        }

        // The indicator size changes only when both dimensions are positive; a single given
        // dimension is ignored.
        if (indicatorWidth > 0 && indicatorHeight > 0) {
            ViewGroup.LayoutParams params =  indicator.getLayoutParams();
            params.width = (int) indicatorWidth;
            params.height = (int) indicatorHeight;
            indicator.setLayoutParams(params);
        }

        // A label without a text resource is set to GONE, which also keeps show from shimmering
        // it.
        if (lblUpperText > -1) {
            upperLabel.setVisibility(View.VISIBLE);
            upperLabel.setText(lblUpperText);
        } else {
            upperLabel.setVisibility(View.GONE);
        }

        if (lblLowerText > -1) {
            lowerLabel.setVisibility(View.VISIBLE);
            lowerLabel.setText(lblLowerText);
        } else {
            lowerLabel.setVisibility(View.GONE);
        }

        if (lblUpperTextSize > -1) {
            upperLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, lblUpperTextSize);
        }

        if (lblLowerTextSize > -1) {
            lowerLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, lblLowerTextSize);
        }

    }

    public void show() {
        if (indicator != null && loading == false) {
            loading = true;
            setVisibility(VISIBLE);
            indicator.setVisibility(VISIBLE);
            // Restarts the indicator each time it finishes while loading is still true, so its
            // animation plays as a loop until hide clears the flag.
            indicator.setOnStateChangeListener(new AnimatedSvgView.OnStateChangeListener() {
                @Override
                public void onStateChanged(int state) {
                    if (state == AnimatedSvgView.STATE_FINISHED && loading) {
                        indicator.start();
                    }
                }
            });
            indicator.start();

            if (upperLabel != null && upperLabel.getVisibility() == View.VISIBLE) {
                // The shimmer repeats 30 times, 1000 ms per pass, after a 1000 ms start delay.
                upperLabel.startShimmer(30, 1000, 1000, ContextCompat.getColor(getContext(),R.color.colorShimmer));
            }
            if (lowerLabel != null && lowerLabel.getVisibility() == View.VISIBLE) {
                lowerLabel.startShimmer(30, 1000, 1000, ContextCompat.getColor(getContext(),R.color.colorShimmer));
            }
        }
    }

    public void hide() {
        if (indicator != null && loading == true) {
            loading = false;
            setVisibility(GONE);
            indicator.setVisibility(GONE);
            indicator.stop();
            // Mirrors show, which shimmers only the visible labels.
            if (upperLabel != null && upperLabel.getVisibility() == View.VISIBLE) {
                upperLabel.stopShimmer();
            }
            if (lowerLabel != null && lowerLabel.getVisibility() == View.VISIBLE) {
                lowerLabel.stopShimmer();
            }
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        // Hides before the super call so the indicator and shimmers stop while the view is still
        // attached.
        hide();
        super.onDetachedFromWindow();
    }

}
