/*
 * A FrameLayout dialog that offers up to five rewarded videos in a row, each worth more coins than
 * the last, and keeps the count of videos watched in app preferences. show() fills in the labels
 * and plays the drop-in animation. Outside code then reports video progress through
 * setVideoAvailability, and applyVideoState turns that state into exactly one visible bottom
 * panel: the watch button, loading indicator, collect button, exit button or reward-ended button.
 * Button taps call back through RewardListener. dismiss() notifies the listener and plays the hide
 * animation, whose end hides the view and clears the listener and animators.
 */
package tek.games.net.jigsawpuzzle.ui.components.dialogs;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import androidx.core.content.ContextCompat;

import com.wang.avi.AVLoadingIndicatorView;

import app.util.AppPreferences;
import app.util.Utility;

import analytics.Analytics;

import tek.games.net.jigsawpuzzle.R;
import tek.games.net.jigsawpuzzle.ui.components.CompositeButton;
import tek.games.net.jigsawpuzzle.ui.components.LabelView;
import tek.games.net.jigsawpuzzle.ui.components.ResultCallback;

/**
 * Built only from layout XML through the constructors below, which inflate the layout and bind its
 * views before anything else runs.
 */
public class AdHocRewardedVideoDialog extends FrameLayout {
    /**
     * Number of videos in one cycle; once the stored count reaches it, applyVideoState shows only
     * the reward-ended button until resetWatchCountIfDone sets the count back to 0.
     */
    private static int MAX_VIDEOS = 5;
    private LinearLayout mainContainer;
    private LabelView bodyText;
    private LabelView progressLabel1, progressLabel2, progressLabel3, progressLabel4, progressLabel5;
    private LabelView progressStepLabel1, progressStepLabel2, progressStepLabel3, progressStepLabel4, progressStepLabel5;
    private ProgressBar videoProgress;
    private LabelView videoCounter;
    private CompositeButton closeButton;
    private CompositeButton exitButton;
    private CompositeButton watchVideoButton;
    private CompositeButton collectCoinsButton;
    private CompositeButton rewardEndedButton;
    private AVLoadingIndicatorView loadingIndicator;
    private AnimatorSet showAnimator;
    private AnimatorSet hideAnimator;
    private RewardListener listener;
    /**
     * Switches both the reward table and the label totals; refreshLabels reads it, so it should be
     * set before show() to be reflected in the text.
     */
    private boolean sale = false;
    /**
     * Set once the hide animation starts, so repeated dismiss calls do not restart it; reset()
     * clears it when the animation ends.
     */
    private boolean closing = false;
    /**
     * True from the moment a WATCHED state is applied until COLLECTED arrives; while set,
     * setVideoAvailability stores states without changing the views.
     */
    private boolean collectPending = false;

    public enum VideoState {
        NA,
        LOADING,
        LOADED,
        OPENED,
        WATCHED,
        COLLECTED,
        FAILED
    }

    /**
     * Last state stored by setVideoAvailability; applyVideoState reads it to pick the panel.
     */
    private VideoState videoState = VideoState.NA;

    public void setSale(boolean sale) {
        this.sale = sale;
    }

    public interface RewardListener {
        void onCoinsCollected(int quantity);

        void onWatchVideoRequested(int quantity);

        void showMessage(int messageId);

        void onDismiss();

    }

    /**
     * Rebuilds the body text, counter, bar and milestone labels from the persisted watched count
     * and the sale flag; any exception is reported through Utility instead of escaping to the
     * caller.
     */
    private void refreshLabels() {
        try {
            final String bodyTextTemplate = getContext().getResources().getString(R.string.watch_video_for_xx_coins);
            final String counterTextTemplate = getContext().getResources().getString(R.string.XX_of_YY);
            final int totalAfter5 = sale ? 300 : 200;
            // String.replace swaps every XX for a coloured tag that still holds XX, turns newlines
            // into HTML breaks, then puts the total into those tags; e.g. "Watch XX" becomes
            // "Watch <font color=#fad100>200</font>" when not on sale.
            final String bodyTextWithReward = bodyTextTemplate.replace("XX", "<font color=#fad100>XX</font>").replace("\n", "<br />").replace("XX", String.valueOf(totalAfter5));
            // With two videos watched this gives the counter text with 2 in place of XX and 5 in
            // place of YY.
            final String counter = counterTextTemplate.replace("XX", String.valueOf(getWatchedCount(getContext()))).replace("YY", String.valueOf(MAX_VIDEOS));

            bodyText.setText(Utility.fromHtml(bodyTextWithReward));
            videoCounter.setText(counter);

            videoProgress.setMax(totalAfter5);

            // Running totals after each video, matching getRewardForIndex: 30, 65, 105, 150, 200
            // normally (30+35+40+45+50) and 50, 105, 165, 230, 300 on sale (50+55+60+65+70).
            // totalAfter5 is the full total, so it is also the bar maximum.
            final int totalAfter1 = !sale ? 30 : 50;
            final int totalAfter2 = !sale ? 65 : 105;
            final int totalAfter3 = !sale ? 105 : 165;
            final int totalAfter4 = !sale ? 150 : 230;
            int collected;
            int nextTotal;
            // Progress shows the coins collected so far, secondary progress the next step's total
            switch (getWatchedCount(getContext())) {
                // Example, not on sale with 2 watched: the bar fills to 65 and the secondary bar
                // to 105, previewing what the third video adds. Counts outside 0 to 5 leave both
                // at 0.
                case 0:
                    collected = 0;
                    nextTotal = totalAfter1;
                    break;
                case 1:
                    collected = totalAfter1;
                    nextTotal = totalAfter2;
                    break;
                case 2:
                    collected = totalAfter2;
                    nextTotal = totalAfter3;
                    break;
                case 3:
                    collected = totalAfter3;
                    nextTotal = totalAfter4;
                    break;
                case 4:
                    collected = totalAfter4;
                    nextTotal = totalAfter5;
                    break;
                // After all five, both bars sit at the full total, so the bar reads completely
                // filled.
                case 5:
                    collected = totalAfter5;
                    nextTotal = totalAfter5;
                    break;
                default:
                    collected = 0;
                    nextTotal = 0;
                    break;
            }
            videoProgress.setProgress(collected);
            videoProgress.setSecondaryProgress(nextTotal);
            progressLabel1.setText(String.valueOf(totalAfter1));
            progressLabel2.setText(String.valueOf(totalAfter2));
            progressLabel3.setText(String.valueOf(totalAfter3));
            progressLabel4.setText(String.valueOf(totalAfter4));
            progressLabel5.setText(String.valueOf(totalAfter5));

            // Step amounts match getRewardForIndex for indexes 0 to 4, so the +N labels and the
            // running totals above agree.
            progressStepLabel1.setText("+" + String.valueOf(sale ? 50 : 30));
            progressStepLabel2.setText("+" + String.valueOf(sale ? 55 : 35));
            progressStepLabel3.setText("+" + String.valueOf(sale ? 60 : 40));
            progressStepLabel4.setText("+" + String.valueOf(sale ? 65 : 45));
            progressStepLabel5.setText("+" + String.valueOf(sale ? 70 : 50));
        } catch (Exception e) {
            Utility.reportException(e);
        }
    }

    /**
     * Clears the count only once the cycle is finished; a partial count is kept, so a later
     * showing resumes at the same step.
     */
    public static void resetWatchCountIfDone(final Context context) {
        if (!canWatchMore(context)) {
            setWatchedCount(context, 0);
        }
    }

    /**
     * Writes the count as a decimal string under the preference key that getWatchedCount reads.
     */
    private static void setWatchedCount(final Context context, final int i) {
        AppPreferences.getInstance(context)
                .putString("numberOfWatchedRewardedVideos", String.valueOf(i));
    }

    /**
     * True while fewer than MAX_VIDEOS rewards have been collected; collectCoins is the only place
     * in this class that raises the count.
     */
    public static boolean canWatchMore(final Context context) {
        return getWatchedCount(context) < MAX_VIDEOS;
    }

    private static int getWatchedCount(final Context context) {
        return AppPreferences.getInstance(context)
                .getInt("numberOfWatchedRewardedVideos", 0);
    }


    /**
     * Builds both animators once for the given view. Scale, rotation and the 300dp drop run for
     * duration; the sideways wobble and fade run for 1.5 times that, so with 250 ms the drop ends
     * at 250 ms and the wobble at 375 ms. The hide set lifts the view back up by 300dp while
     * fading out.
     */
    private void playEntranceAnimation(View v, long duration) {
        this.showAnimator = new AnimatorSet();
        this.showAnimator.playTogether(
                ObjectAnimator.ofFloat(v, "scaleX", 0.4f, .7f, 1.0f).setDuration(duration),
                ObjectAnimator.ofFloat(v, "scaleY", 0.4f, .7f, 1.0f).setDuration(duration),
                ObjectAnimator.ofFloat(v, "rotation", 20, 0).setDuration(duration),
                ObjectAnimator.ofFloat(v, "translationY", Utility.dpToPx(getContext(), 300) * -1, 0).setDuration(duration),
                ObjectAnimator.ofFloat(v, "translationX", 0, 0.1f, -25, 0.26f, 25, 0.42f, -25, 0.58f, 25, .74f, -25, 0.9f, 1, 0).setDuration(3 * duration / 2),
                ObjectAnimator.ofFloat(v, "alpha", 0, 1).setDuration(3 * duration / 2)
        );

        // Replaces any earlier hide animator; animateHide starts this instance, and reset()
        // cancels it.
        this.hideAnimator = new AnimatorSet();
        this.hideAnimator.playTogether(
                ObjectAnimator.ofFloat(v, "translationY", 0, Utility.dpToPx(getContext(), 300) * -1).setDuration(duration),
                ObjectAnimator.ofFloat(v, "alpha", 1, 0).setDuration(3 * duration / 2)
        );
    }


    /**
     * Keeps exactly one of the five bottom panels visible. When the dialog is showing, animate is
     * set and the target is hidden, another visible panel fades out over 300 ms, and at the fade's
     * end all are hidden and the target fades in. The callback is invoked only from that fade end;
     * the direct paths below never call it.
     */
    private void showPanel(final View panel, final boolean animate, final ResultCallback callback) {
        if (isDialogVisible() && animate) {
            if (panel.getVisibility() != VISIBLE) {
                final AlphaAnimation fadeOut = new AlphaAnimation(1.0f, 0.0f);
                fadeOut.setDuration(300);
                fadeOut.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        exitButton.setVisibility(GONE);
                        collectCoinsButton.setVisibility(GONE);
                        rewardEndedButton.setVisibility(GONE);
                        watchVideoButton.setVisibility(GONE);
                        loadingIndicator.setVisibility(GONE);
                        AlphaAnimation fadeIn = new AlphaAnimation(0.0f, 1.0f);
                        fadeIn.setDuration(300);
                        panel.startAnimation(fadeIn);
                        panel.setVisibility(VISIBLE);
                        if (callback != null) {
                            callback.onResult(true);
                        }
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }
                });
                // Only the first visible non-target panel, in the order exit, collect,
                // reward-ended, watch, loading, gets the fade; the others are hidden at once so
                // just one panel animates.
                if (exitButton != panel && exitButton.getVisibility() == VISIBLE) {
                    exitButton.startAnimation(fadeOut);
                    collectCoinsButton.setVisibility(GONE);
                    rewardEndedButton.setVisibility(GONE);
                    watchVideoButton.setVisibility(GONE);
                    loadingIndicator.setVisibility(GONE);
                } else if (collectCoinsButton != panel && collectCoinsButton.getVisibility() == VISIBLE) {
                    collectCoinsButton.startAnimation(fadeOut);
                    exitButton.setVisibility(GONE);
                    rewardEndedButton.setVisibility(GONE);
                    watchVideoButton.setVisibility(GONE);
                    loadingIndicator.setVisibility(GONE);
                } else if (rewardEndedButton != panel && rewardEndedButton.getVisibility() == VISIBLE) {
                    rewardEndedButton.startAnimation(fadeOut);
                    exitButton.setVisibility(GONE);
                    collectCoinsButton.setVisibility(GONE);
                    watchVideoButton.setVisibility(GONE);
                    loadingIndicator.setVisibility(GONE);
                } else if (watchVideoButton != panel && watchVideoButton.getVisibility() == VISIBLE) {
                    watchVideoButton.startAnimation(fadeOut);
                    exitButton.setVisibility(GONE);
                    collectCoinsButton.setVisibility(GONE);
                    rewardEndedButton.setVisibility(GONE);
                    loadingIndicator.setVisibility(GONE);
                } else if (loadingIndicator != panel && loadingIndicator.getVisibility() == VISIBLE) {
                    loadingIndicator.startAnimation(fadeOut);
                    exitButton.setVisibility(GONE);
                    collectCoinsButton.setVisibility(GONE);
                    rewardEndedButton.setVisibility(GONE);
                    watchVideoButton.setVisibility(GONE);
                }
            } else {
                exitButton.setVisibility(GONE);
                collectCoinsButton.setVisibility(GONE);
                rewardEndedButton.setVisibility(GONE);
                watchVideoButton.setVisibility(GONE);
                loadingIndicator.setVisibility(GONE);
                panel.setVisibility(VISIBLE);
            }
        } else {
            exitButton.setVisibility(GONE);
            collectCoinsButton.setVisibility(GONE);
            rewardEndedButton.setVisibility(GONE);
            watchVideoButton.setVisibility(GONE);
            loadingIndicator.setVisibility(GONE);
            panel.setVisibility(VISIBLE);
        }
    }

    /**
     * Pays the reward for the current step. Example, not on sale with 1 watched: index 1 pays 35,
     * the count becomes 2 and the bar moves to 65 before the listener hears of it. When the count
     * is already 5 the reward is 0 and nothing is stored or reported.
     */
    private void collectCoins() {
        if (listener != null) {
            logClick(50, "button_click");
            final int watchedCount = getWatchedCount(getContext());
            final int rewardAmount = getRewardForIndex(watchedCount);
            if (rewardAmount > 0) {
                // The count is saved and the labels redrawn before the listener runs, so the
                // listener sees the new count through canWatchMore.
                setWatchedCount(getContext(), watchedCount + 1);
                refreshLabels();
                listener.onCoinsCollected(rewardAmount);
            }
        }
    }

    /**
     * Sends the action name and the given number to the shared analytics logger.
     */
    private void logClick(long delay, String action) {
        Analytics.getInstance(getContext()).logEvent(action, delay);
    }

    /**
     * Reached from the reward-ended button: asks the listener to show the "next time" message,
     * then closes the dialog.
     */
    private void onMoreVideosLater() {
        if (listener != null) {
            listener.showMessage(R.string.more_videos_next_time);
        }
        dismiss();
    }

    /**
     * Fixes the reward for the current step before switching to the loading indicator; the
     * listener is asked to play a video only after the panel change finishes, and a step with no
     * reward does nothing.
     */
    private void onWatchVideo() {
        if (listener != null) {
            logClick(50, "button_click");
            final int rewardAmount = getRewardForIndex(getWatchedCount(getContext()));
            if (rewardAmount > 0) {
                showPanel(loadingIndicator, true, new ResultCallback() {
                    @Override
                    public void onResult(Object arg) {
                        if (listener != null) {
                            listener.onWatchVideoRequested(rewardAmount);
                        }
                    }
                });
            }
        }
    }

    /**
     * Must run after the layout is inflated. Every panel starts hidden until the first state
     * arrives, the close and exit buttons both lead to dismiss(), and the animators are built
     * last, for this whole view.
     */
    private void bindViews() {
        mainContainer = findViewById(R.id.pnlMainContainer);
        bodyText = findViewById(R.id.lblBodyText);
        progressLabel1 = findViewById(R.id.txtProgressLabel1);
        progressLabel2 = findViewById(R.id.txtProgressLabel2);
        progressLabel3 = findViewById(R.id.txtProgressLabel3);
        progressLabel4 = findViewById(R.id.txtProgressLabel4);
        progressLabel5 = findViewById(R.id.txtProgressLabel5);
        progressStepLabel1 = findViewById(R.id.txtProgressStepLabel1);
        progressStepLabel2 = findViewById(R.id.txtProgressStepLabel2);
        progressStepLabel3 = findViewById(R.id.txtProgressStepLabel3);
        progressStepLabel4 = findViewById(R.id.txtProgressStepLabel4);
        progressStepLabel5 = findViewById(R.id.txtProgressStepLabel5);
        videoProgress = findViewById(R.id.rewardedVideoProgress);
        videoCounter = findViewById(R.id.lblVideoCounter);
        exitButton = findViewById(R.id.btnExit);
        closeButton = findViewById(R.id.btnClose);
        watchVideoButton = findViewById(R.id.btnWatchVideo);
        collectCoinsButton = findViewById(R.id.btnCollectCoins);
        rewardEndedButton = findViewById(R.id.btnRewardEnded);
        loadingIndicator = findViewById(R.id.videoLoadingIndicator);
        exitButton.setVisibility(GONE);
        collectCoinsButton.setVisibility(GONE);
        rewardEndedButton.setVisibility(GONE);
        watchVideoButton.setVisibility(GONE);
        loadingIndicator.setVisibility(GONE);
        exitButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                onCloseClicked();
            }
        });
        closeButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                onCloseClicked();
            }
        });
        watchVideoButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                onWatchVideo();
            }
        });
        collectCoinsButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                collectCoins();
            }
        });
        rewardEndedButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                onMoreVideosLater();
            }
        });
        playEntranceAnimation(this, 250);
    }

    /**
     * Runs when the hide animation ends: drops the listener so later state updates reach no
     * caller, allows the next dismiss to animate again, and stops both animators with their
     * listeners removed.
     */
    private void reset() {
        this.listener = null;
        closing = false;
        if (showAnimator != null) {
            showAnimator.removeAllListeners();
            showAnimator.cancel();
        }
        if (hideAnimator != null) {
            hideAnimator.removeAllListeners();
            hideAnimator.cancel();
        }
    }

    /**
     * Maps the number of videos already watched to the coins for the next one: 30, 35, 40, 45, 50,
     * or 50 to 70 in steps of 5 on sale. Any other index returns 0, which callers use to skip the
     * action.
     */
    private int getRewardForIndex(final int num) {
        int quantity = 0;
        switch (num) {
            case 0:
                quantity = !sale ? 30 : 50;
                break;
            case 1:
                quantity = !sale ? 35 : 55;
                break;
            case 2:
                quantity = !sale ? 40 : 60;
                break;
            case 3:
                quantity = !sale ? 45 : 65;
                break;
            case 4:
                quantity = sale ? 70 : 50;
                break;
            default:
                break;
        }
        return quantity;
    }

    /**
     * The listener is told first, on every call, even when the dialog is already closing; only the
     * animation is guarded by the closing flag.
     */
    public void dismiss() {
        if (listener != null) {
            listener.onDismiss();
        }
        animateHide();
    }

    /**
     * Does nothing while the dialog is hidden or already closing. The end listener is added right
     * after start; it hides the view and then resets state.
     */
    private void animateHide() {
        if (isDialogVisible() && !closing) {
            closing = true;
            logClick(25, "dialog_close");
            this.hideAnimator.removeAllListeners();
            this.hideAnimator.start();
            this.hideAnimator.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {

                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    setVisibility(GONE);
                    reset();
                }

                @Override
                public void onAnimationCancel(Animator animation) {

                }

                @Override
                public void onAnimationRepeat(Animator animation) {

                }
            });
        }
    }

    /**
     * Once the cycle is finished, the reward-ended button is shown whatever the state. The collect
     * button is shown without a fade and marks a collect as pending; NA hides every panel, and
     * COLLECTED changes nothing here.
     */
    private void applyVideoState(){
        if (canWatchMore(getContext())) {
            switch (videoState) {
                case NA:
                    exitButton.setVisibility(GONE);
                    collectCoinsButton.setVisibility(GONE);
                    rewardEndedButton.setVisibility(GONE);
                    watchVideoButton.setVisibility(GONE);
                    loadingIndicator.setVisibility(GONE);
                    break;
                case LOADED:
                    showPanel(watchVideoButton, true, null);
                    break;
                case WATCHED:
                    collectPending = true;
                    showPanel(collectCoinsButton, false, null);
                    break;
                case OPENED:
                case LOADING:
                    showPanel(loadingIndicator, true, null);
                    break;
                case FAILED:
                    // Replaces the counter text with an error; the next refreshLabels restores the
                    // counter.
                    videoCounter.setText(R.string.unable_to_load_reward_video);
                    showPanel(exitButton, true, null);
                    break;
                default:
                    break;
            }
        } else {
            showPanel(rewardEndedButton, true, null);
        }
    }

    /**
     * Consumes every touch so nothing beneath the dialog receives it. Any touch event whose raw
     * screen position lies outside the main container's global rectangle calls dismiss, not only a
     * completed tap.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        Rect rect = new Rect();
        mainContainer.getGlobalVisibleRect(rect);

        if (!rect.contains((int) event.getRawX(), (int) event.getRawY())) {
            dismiss();
        }

        return true;
    }

    private void onCloseClicked() {
        dismiss();
    }

    public boolean isDialogVisible() {
        return (getVisibility() == VISIBLE);
    }

    /**
     * Takes the listener that the buttons report to, fills in the labels and drops the panel in.
     */
    public void show(RewardListener listener) {
        // Stored before refreshLabels and the animation so the buttons report to this listener;
        // reset() clears it after a dismiss.
        this.listener = listener;
        refreshLabels();
        setVisibility(VISIBLE);
        showAnimator.start();
    }

    /**
     * Sets the collect button text with quantity in place of XX and starts the button's shimmer
     * transition in the shimmer colour.
     */
    public void setCollectRewardButton(int quantity) {
        String val = getContext().getResources().getString(R.string.collect_xx_coins).replace("XX", String.valueOf(quantity));
        collectCoinsButton.setText(val);
        collectCoinsButton.playTransition(20, 1000, 200, ContextCompat.getColor(getContext(), R.color.colorShimmer), true, false);
    }

    /**
     * While a collect is pending, incoming states are stored without touching the views, so the
     * collect button stays up. Only COLLECTED clears the flag and re-applies the last stored
     * state, with a stored WATCHED turned into NA first. COLLECTED itself is never stored.
     */
    public synchronized void setVideoAvailability(VideoState videoState) {
        // Example: WATCHED shows the collect button and sets the flag; a LOADING that arrives next
        // is only stored; COLLECTED then clears the flag and applies LOADING, showing the loading
        // indicator.
        if (!collectPending) {
            this.videoState = videoState;
            applyVideoState();
        } else {
            if (videoState == VideoState.COLLECTED) {
                collectPending = false;
                if (this.videoState == VideoState.WATCHED) {
                    this.videoState = VideoState.NA;
                }
                applyVideoState();
            } else {
                this.videoState = videoState;
            }
        }
    }

    /**
     * The layout has to be inflated into this view before bindViews looks up the child views by
     * id.
     */
    protected void initView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        inflate(context, R.layout.dialog_adhoc_rewarded_video, this);

        bindViews();
    }

    /**
     * Uses a default style attribute of 0 and shares the full constructor's setup.
     */
    public AdHocRewardedVideoDialog(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AdHocRewardedVideoDialog(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initView(context, attrs, defStyle, 0);
    }


}
