/*
 * Drives the first half of the pulse that PuzzleTutorialView plays on a step's info view. When the
 * pulse starts, it swaps in a highlight background. When the pulse ends, it starts a 250 ms fade
 * from full to half opacity, whose FadeOutListener restores the saved background, and then
 * advances the tutorial.
 */
package tek.games.net.jigsawpuzzle.puzzleEngine;

import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;

import app.util.Utility;

import tek.games.net.jigsawpuzzle.R;

class InfoAnimationListener implements Animation.AnimationListener {
    final PuzzleTutorialView tutorial;
    final View infoView;
    /**
     * Background captured before the highlight is applied; FadeOutListener reads it through this
     * listener to undo the swap.
     */
    final Drawable background;

    public void onAnimationStart(Animation animation) {
        if (infoView != null) {
            infoView.setBackgroundResource(R.drawable.floating_frame_badge_recommended);
        }
    }

    public void onAnimationEnd(Animation animation) {
        try {
            if (infoView != null) {
                Animation animation1 = new AlphaAnimation(1.0f, 0.5f);
                animation1.setDuration(250);
                infoView.startAnimation(animation1);
                animation1.setAnimationListener(new FadeOutListener(this));
            }
            // The step advances at once, without waiting for the fade-out to finish; the catch
            // also advances, so an exception here still moves the tutorial on.
            tutorial.nextStep();
        } catch (Exception e) {
            Utility.reportException(e);
            tutorial.nextStep();
        }
    }

    public void onAnimationRepeat(Animation animation) {
    }

    InfoAnimationListener(PuzzleTutorialView tutorial, View infoView, Drawable originalBackground) {
        this.tutorial = tutorial;
        this.infoView = infoView;
        this.background = originalBackground;
    }
}
