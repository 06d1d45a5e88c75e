/*
 * Shows a dialog whose window starts invisible and drops in with a scale, rotate, slide and fade
 * animation, then slides back up and fades out before the window is actually removed. Both
 * constructors run setupWindow, which configures the window, builds the show and hide animator
 * sets and, when given a layout, installs the content. show() does nothing until content is
 * installed, because it checks the contentSet flag. The content is wrapped in a
 * ConfigurableLinearLayout that reports configuration changes back here, so rotations either close
 * the dialog or re-apply the width cap. Overriding dismiss() routes every close through the hide
 * animation, and disposeDialog performs the real removal when that animation ends.
 */
package dialogs;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;

import analytics.Analytics;
import app.util.Utility;
import androidx.asynclayoutinflater.view.AsyncLayoutInflater;
import tek.games.net.jigsawpuzzle.R;
import tek.games.net.jigsawpuzzle.ui.components.ResultCallback;

public class SlideDownDialog extends Dialog implements DialogInterface.OnShowListener, ConfigurableLinearLayout.ConfigurationChangedListener {

    private boolean fullscreen;
    /**
     * Becomes true once a content view is installed, by setContentLayout or by the async inflate
     * callback; show() is a no-op while it is false.
     */
    private boolean contentSet = false;
    /**
     * The window's decor view is the target of every animator and stays INVISIBLE from setupWindow
     * until onShow, so the dialog never appears in its final state before the show animation
     * starts.
     */
    private View decorView;
    private AnimatorSet showAnimator;
    private AnimatorSet hideAnimator;
    private WidthChangeListener widthListener;
    private boolean dismissOnRotate;
    private boolean limitMaxWidth;
    /**
     * The explicit window width seen the first time applyMaxWidth clamps it; -1 means the width
     * was never clamped, so there is nothing to restore.
     */
    private int originalWidth = -1;
    /**
     * The orientation last acted on, recorded in show(); onConfigurationChanged compares against
     * it so that configuration changes which keep the orientation are ignored.
     */
    private int orientation = Configuration.ORIENTATION_UNDEFINED;
    private ConfigurationListener configurationListener;

    /**
     * Passes -1 as the layout, so no content is installed here; the caller must call
     * setContentLayout or setContentLayoutAsync before show() will display anything. On tablets
     * the context is wrapped in the tablet theme, and the fullscreen flag is filtered through
     * Utility.isRealSizeAllowed before it is stored.
     */
    public SlideDownDialog(Context context, long animationDuration, boolean fullscreen, boolean dimBehind, boolean dismissOnRotate, boolean limitMaxWidth) {
        super(Utility.isTablet(context) ? new ContextThemeWrapper(context, R.style.AppThemeTablet) : context);
        if (context instanceof Activity) {
            setOwnerActivity((Activity) context);
        }
        this.dismissOnRotate = dismissOnRotate;
        this.limitMaxWidth = limitMaxWidth;
        setupWindow(-1, animationDuration, Utility.isRealSizeAllowed(fullscreen), dimBehind);
    }

    /**
     * Same as the other constructor, but inflates layoutResourceId during setupWindow, so
     * subclasses can call findViewById right after super().
     */
    public SlideDownDialog(Context context, int layoutResourceId, long animationDuration, boolean fullscreen, boolean dimBehind, boolean dismissOnRotate, boolean limitMaxWidth) {
        super(Utility.isTablet(context) ? new ContextThemeWrapper(context, R.style.AppThemeTablet) : context);
        if (context instanceof Activity) {
            setOwnerActivity((Activity) context);
        }
        this.dismissOnRotate = dismissOnRotate;
        this.limitMaxWidth = limitMaxWidth;
        setupWindow(layoutResourceId, animationDuration, Utility.isRealSizeAllowed(fullscreen), dimBehind);
    }

    /**
     * Calls Dialog.dismiss directly, bypassing this class's dismiss override, which would
     * otherwise start the hide animation again. Any exception is logged and swallowed rather than
     * rethrown.
     */
    private void disposeDialog() {
        try {
            super.dismiss();
        } catch (Exception e) {
            Utility.logInfo("SlideDownDialog", "dispose ERR " + e.getMessage());
        }
    }

    /**
     * Called from onShow, and only acts when Utility.isSamsungTablet returns true. If the
     * container's current height is below a nonzero minimum height, and its layout-params height
     * is also below that minimum, the params height is set to the minimum plus 75 dp. For example,
     * with a minimum of 400 px and a density of 2, the height becomes 400 + 150 = 550 px.
     */
    private void adjustContainerHeight() {
        try {
            if (Utility.isSamsungTablet(getContext())) {

                ViewGroup pnlDialogContainer = findViewById(R.id.pnlDialogContainer);
                if (pnlDialogContainer != null) {

                    int height = pnlDialogContainer.getHeight();
                    int minHeight = pnlDialogContainer.getMinimumHeight();

                    if (height < minHeight && minHeight > 0) {

                        ViewGroup.LayoutParams params = pnlDialogContainer.getLayoutParams();
                        if (params.height < pnlDialogContainer.getMinimumHeight()) {
                            params.height = pnlDialogContainer.getMinimumHeight() + Utility.dpToPx(getContext(), 75);
                        }
                    }
                }
            }
        } catch (Exception e) {
            Utility.reportException(e);
        }
    }

    /**
     * Adding the listener after start() still works, because the end callback arrives later on the
     * animation thread's looper. The listener removes itself on end, so repeated closes do not
     * pile up listeners on the shared hideAnimator.
     */
    private void animateClose() {
        logEvent(25, "dialog_close");
        hideAnimator.start();
        hideAnimator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                hideAnimator.removeListener(this);
                // The view is hidden before the window is removed, so the view sitting at alpha 0
                // and shifted upward does not flash back into view during removal.
                decorView.setVisibility(View.INVISIBLE);
                disposeDialog();
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
    }

    /**
     * Returns 90% of one screen dimension: index 0 of Utility.getScreenSize for landscape and
     * index 1 for any other orientation. For example, with sizes {2000, 1000} in landscape the
     * result is 2000 * 90 / 100 = 1800. It returns -1 when there is no context or the lookup
     * throws.
     */
    private int computeMaxWidth(int orientation) {

        int maxWidth = -1;

        try {

            if (getContext() != null) {

                boolean isLandscape = orientation == Configuration.ORIENTATION_LANDSCAPE;
                int[] screenSize = Utility.getScreenSize(getContext());
                maxWidth = isLandscape ? screenSize[0] : screenSize[1];
                maxWidth = maxWidth * 90 / 100;
            }
        } catch (Exception e) {
            Utility.reportException(e);
        }

        return maxWidth;
    }

    /**
     * The scale goes 0.4 to 0.7 to 1, the rotation goes from 20 degrees to 0, and the view drops
     * from 300 dp above its place, all over animationDuration. The horizontal keyframes and the
     * fade-in run for 1.5 times as long; with a duration of 100 that is 150 ms. An AnimatorSet
     * ends with its longest child, so the hide set, whose fade also lasts 1.5 times the duration,
     * ends after 150 ms as well.
     */
    private void setupAnimations(View decorView, long animationDuration) {
        showAnimator = new AnimatorSet();
        showAnimator.playTogether(
                ObjectAnimator.ofFloat(decorView, "scaleX", 0.4f, 0.7f, 1f).setDuration(animationDuration),
                ObjectAnimator.ofFloat(decorView, "scaleY", 0.4f, 0.7f, 1f).setDuration(animationDuration),
                ObjectAnimator.ofFloat(decorView, "rotation", 20, 0).setDuration(animationDuration),
                ObjectAnimator.ofFloat(decorView, "translationY", -1 * Utility.dpToPx(getContext(), 300), 0).setDuration(animationDuration),
                ObjectAnimator.ofFloat(decorView, "translationX", 0, 0.1f, -25, 0.26f, 25, 0.42f, -25, 0.58f, 25, 0.74f, -25, 0.9f, 1f, 0).setDuration(3 * animationDuration / 2),
                ObjectAnimator.ofFloat(decorView, "alpha", 0f, 1f).setDuration(3 * animationDuration / 2)
        );
        hideAnimator = new AnimatorSet();
        hideAnimator.playTogether(
                ObjectAnimator.ofFloat(decorView, "translationY", 0, -1 * Utility.dpToPx(getContext(), 300)).setDuration(animationDuration),
                ObjectAnimator.ofFloat(decorView, "alpha", 1, 0).setDuration(3 * animationDuration / 2)
        );
    }

    /**
     * Only acts when the Utility.isSamsungTablet check passes and the content contains
     * pnlDialogContainer. Each size maps to a dimension resource that becomes the container's
     * minimum height. DEFAULT, or any value with no branch, writes back the current minimum
     * unchanged. getDimension returns pixels, and the cast truncates any fraction.
     */
    public void applySizeClass(DialogSize size) {

        try {

            if (Utility.isSamsungTablet(getContext())) {

                ViewGroup pnlDialogContainer = findViewById(R.id.pnlDialogContainer);
                if (pnlDialogContainer != null) {

                    Utility.logInfo("SlideDownDialog", "pnlDialogContainer found!");

                    int defaultHeight = pnlDialogContainer.getMinimumHeight();

                    if (size == DialogSize.SMALL) {
                        defaultHeight = (int) getContext().getResources().getDimension(R.dimen.default_dialog_small_min_height_dp);
                    } else if (size == DialogSize.MEDIUM) {
                        defaultHeight = (int) getContext().getResources().getDimension(R.dimen.default_dialog_medium_min_height_dp);
                    } else if (size == DialogSize.LARGE) {
                        defaultHeight = (int) getContext().getResources().getDimension(R.dimen.default_dialog_large_min_height_dp);
                    } else if (size == DialogSize.XLARGE) {
                        defaultHeight = (int) getContext().getResources().getDimension(R.dimen.default_dialog_xlarge_min_height_dp);
                    } else if (size == DialogSize.XXLARGE) {
                        defaultHeight = (int) getContext().getResources().getDimension(R.dimen.default_dialog_xxlarge_min_height_dp);
                    }

                    pnlDialogContainer.setMinimumHeight(defaultHeight);
                }
            }
        } catch (Exception e) {
            Utility.reportException(e);
        }
    }

    /**
     * The layout is inflated with a null parent, so the layout-params attributes on its root are
     * not applied. The wrap_content wrapper is what receives them instead. Calling this again
     * replaces the whole content view.
     */
    public void setContentLayout(int layoutResourceId) {
        ConfigurableLinearLayout dialogContainer = new ConfigurableLinearLayout(getContext());
        dialogContainer.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        dialogContainer.setOnConfigurationChangedListener(this);
        dialogContainer.addView(LayoutInflater.from(getContext()).inflate(layoutResourceId, null));
        this.setContentView(dialogContainer);
        contentSet = true;
    }

    /**
     * When content is already set, no inflation happens and the callback receives true at once.
     * Otherwise the layout is inflated off the main thread, and AsyncLayoutInflater delivers
     * onInflateFinished on the main thread, where the content is installed. In both paths the
     * callback only ever receives true.
     */
    public void setContentLayoutAsync(int layoutResourceId, final ResultCallback resultCallback) {
        if (!contentSet) {
            final ConfigurableLinearLayout dialogContainer = new ConfigurableLinearLayout(getContext());
            dialogContainer.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            dialogContainer.setOnConfigurationChangedListener(this);
            AsyncLayoutInflater inflater = new AsyncLayoutInflater(getContext());
            inflater.inflate(layoutResourceId, null, new AsyncLayoutInflater.OnInflateFinishedListener() {
                @Override
                public void onInflateFinished(View itemView, int index, ViewGroup parent) {
                    dialogContainer.addView(itemView);
                    setContentView(dialogContainer);
                    contentSet = true;
                    if (resultCallback != null) {
                        resultCallback.onResult(true);
                    }
                }
            });
        } else if (resultCallback != null) {
            resultCallback.onResult(true);
        }
    }

    /**
     * Every dismiss, including calls from subclasses through super.dismiss(), only starts the hide
     * animation. The window is removed later, in disposeDialog.
     */
    @Override
    public void dismiss() {
        animateClose();
    }

    /**
     * With false, the window is removed at once, with no animation and no close event. With true,
     * the hide animation is started and Dialog.dismiss is also called within the same call.
     */
    public void dismissAnimated(boolean animated) {
        try {
            if (animated) {
                animateClose();
            }
            super.dismiss();
        } catch (Exception e) {
            Utility.logInfo("SlideDownDialog", "dismiss ERR " + e.getMessage());
        }
    }

    /**
     * Reached through the ConfigurableLinearLayout wrapper. The stored orientation is updated
     * before anything else, so a second callback for the same rotation does nothing. With
     * dismissOnRotate the dialog closes with the animation; otherwise the configuration listener
     * is told, and the width cap is recomputed for the new orientation.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        if (super.isShowing()) {
            if (orientation != newConfig.orientation) {
                orientation = newConfig.orientation;
                if (dismissOnRotate) {
                    this.dismiss();
                } else {
                    if (configurationListener != null) {
                        configurationListener.onConfigurationChanged(newConfig);
                    }
                    applyMaxWidth(orientation);
                }
            }
        }
    }

    /**
     * Registered in setupWindow, this runs after the window is attached. The decor view is made
     * visible immediately before the animator starts, so the first visible frame is at scale 0.4
     * and alpha 0.
     */
    @Override
    public void onShow(DialogInterface dialog) {
        logEvent(25, "dialog_open");
        adjustContainerHeight();
        decorView.setVisibility(View.VISIBLE);
        showAnimator.start();
    }

    /**
     * Only acts when limitMaxWidth is on, the device is not a tablet, and the window has an
     * explicit positive width; MATCH_PARENT (-1) and WRAP_CONTENT (-2) are skipped. For example, a
     * width of 1000 with a portrait cap of 900 is clamped to 900, and originalWidth keeps 1000.
     * After rotating to landscape with a cap of 1800, 900 is below the cap and 1000 fits, so the
     * width goes back to 1000 and the listener gets false.
     */
    private void applyMaxWidth(int orientation) {

        if (limitMaxWidth && getContext() != null && !Utility.isTablet(getContext())) {

            WindowManager.LayoutParams windowParams = getWindow().getAttributes();

            int landscapeWidth = computeMaxWidth(orientation);

            if (landscapeWidth > 1 && windowParams.width > 0) {

                int maxWidth = landscapeWidth;

                if (windowParams.width >= maxWidth) {
                    // The width is recorded only on the first clamp, so a later clamp of an
                    // already narrowed width cannot overwrite the true original.
                    if (originalWidth == -1) {
                        originalWidth = windowParams.width;
                    }
                    windowParams.width = maxWidth;
                    getWindow().setAttributes(windowParams);
                    if (widthListener != null) {
                        widthListener.onWidthChanged(true);
                    }
                    Utility.logInfo("checkForMaxWidth", "Reduce originalWidth: " + windowParams.width);
                } else {
                    if (originalWidth > 0 && originalWidth <= maxWidth) {
                        windowParams.width = originalWidth;
                        getWindow().setAttributes(windowParams);
                        if (widthListener != null) {
                            widthListener.onWidthChanged(false);
                        }
                        Utility.logInfo("checkForMaxWidth", "Back to originalWidth: " + originalWidth);
                    }
                }
            }
        }
    }

    /**
     * The orientation is read and the width capped before super.show(), so the first layout
     * already uses the capped width. System UI is hidden again after showing when not fullscreen.
     * Any exception is logged and swallowed, so a failed show leaves no visible error for the
     * caller.
     */
    @Override
    public void show() {
        try {
            if (contentSet) {
                orientation = getContext().getResources().getConfiguration().orientation;
                applyMaxWidth(orientation);
                super.show();
                if (!fullscreen) {
                    Utility.hideDialogSystemUi(this);
                }
            }
        } catch (Exception e) {
            Utility.logInfo("SlideDownDialog", "show ERR");
        }
    }

    /**
     * Forwards the action name and value to the Analytics singleton for this dialog's context.
     */
    public void logEvent(long value, String action) {
        Analytics.getInstance(getContext()).logEvent(action, value);
    }

    public void setWidthListener(WidthChangeListener listener) {
        this.widthListener = listener;
    }

    /**
     * requestWindowFeature must be called before any content view is set, which is why
     * setContentLayout runs last here. The transparent background leaves only the layout's own
     * drawing visible.
     */
    private void setupWindow(int layoutResourceId, long animationDuration, boolean fullscreen, boolean dimBehind) {
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.setCancelable(true);
        this.setOnShowListener(this);
        this.fullscreen = fullscreen;
        if (!this.fullscreen) {
            Utility.hideDialogSystemUi(this);
        }
        if (!dimBehind) {
            this.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        }
        this.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        decorView = this.getWindow().getDecorView();
        decorView.setVisibility(View.INVISIBLE);
        setupAnimations(decorView, animationDuration);

        if (layoutResourceId != -1) {
            setContentLayout(layoutResourceId);
        }
    }

    /**
     * Returns the flag after Utility.isRealSizeAllowed has filtered it, which may differ from the
     * constructor argument.
     */
    public boolean isInFullscreen() {
        return fullscreen;
    }

    /**
     * Receives true when applyMaxWidth clamps the window width and false when it restores the
     * recorded width.
     */
    public interface WidthChangeListener {
        void onWidthChanged(boolean useMaxWidth);
    }

    public interface ConfigurationListener {
        void onConfigurationChanged(Configuration newConfiguration);
    }

    /**
     * Size classes for applySizeClass; DEFAULT has no dimension and keeps the container's current
     * minimum height.
     */
    public enum DialogSize {
        DEFAULT,
        SMALL,
        MEDIUM,
        LARGE,
        XLARGE,
        XXLARGE
    }
}
