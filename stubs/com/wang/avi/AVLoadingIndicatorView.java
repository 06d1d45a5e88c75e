// Stand-in for the AVLoadingIndicatorView library (com.wang.avi), which no registry here serves:
// a plain indeterminate spinner with the members the app calls.
package com.wang.avi;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ProgressBar;

public class AVLoadingIndicatorView extends ProgressBar {

    public AVLoadingIndicatorView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setIndeterminate(true);
    }

    public void show() {
        setVisibility(View.VISIBLE);
    }

    public void hide() {
        setVisibility(View.GONE);
    }

    /** Shows the spinner, fading it in. */
    public void smoothToShow() {
        animate().cancel();
        setAlpha(0f);
        show();
        animate().alpha(1f).setDuration(200).start();
    }

    /** Fades the spinner out, then hides it. */
    public void smoothToHide() {
        animate().alpha(0f).setDuration(200).withEndAction(this::hide).start();
    }
}
