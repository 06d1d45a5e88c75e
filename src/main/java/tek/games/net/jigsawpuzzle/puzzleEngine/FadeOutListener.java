/*
 * Second half of the info-view pulse in the tutorial. When the fade that InfoAnimationListener
 * starts comes to an end, this listener restores the background saved before the highlight. If the
 * view or the saved drawable is null, it does nothing.
 */
package tek.games.net.jigsawpuzzle.puzzleEngine;

import android.view.animation.Animation;

class FadeOutListener implements Animation.AnimationListener {
    final InfoAnimationListener parent;

    public void onAnimationStart(Animation animation) {
    }

    public void onAnimationEnd(Animation animation) {
        if (parent.infoView != null && parent.background != null) {
            parent.infoView.setBackground(parent.background);
        }
    }

    public void onAnimationRepeat(Animation animation) {
    }

    FadeOutListener(InfoAnimationListener parent) {
        this.parent = parent;
    }
}
