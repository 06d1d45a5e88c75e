/*
 * Shows the end-of-puzzle reward screen: it records the completion once, animates in the coins,
 * stars and time earned, offers a rewarded-video bonus, and gives menu actions for saving,
 * sharing, rating, going home and exiting. The bonus takes one of three forms: a plain bonus
 * button, an extra-incentive button, or a lucky spinner. Control runs from showCompletion through
 * reportCompletion and showContentDialog, then through a chain of timed posts on the shared
 * handler. The bonus path runs playBonusVideo, then awardBonusCoins, then hideContentDialog, which
 * tells the CompletionListener through onHideDone. Persisted counters in AppPreferences link the
 * parts: the hint, extra-incentive and intake-group logic read them, and the bonus flow writes
 * them. Because showContentDialog only acts on a GONE view and completion is reported once,
 * resetState must be called before the view is used for another puzzle.
 */
package tek.games.net.jigsawpuzzle.puzzleEngine;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import analytics.Analytics;

import ads.AdManager;

import app.puzzles.PlayerProfile;

import app.util.AppConfig;
import app.util.AppPreferences;
import app.util.PermissionChecker;
import app.util.Utility;

import dialogs.ChoiceDialog;

import com.plattysoft.leonids.ParticleSystem;

import menu.ExitAction;
import menu.GameOptionsListener;

import styles.StyleAttrs;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Random;
import java.util.concurrent.TimeUnit;

import tek.games.net.jigsawpuzzle.R;
import tek.games.net.jigsawpuzzle.ui.components.CompositeButton;
import tek.games.net.jigsawpuzzle.ui.components.LabelView;
import tek.games.net.jigsawpuzzle.ui.components.LuckySpinnerView;
import tek.games.net.jigsawpuzzle.ui.components.ResultCallback;
import tek.games.net.jigsawpuzzle.ui.components.SpeechBubbleView;

/**
 * The context must be an Activity, because the ad manager set-up and every particle effect cast it
 * to one. If that context also implements GameOptionsListener, it becomes the host for toasts,
 * messages and menu actions while the view is attached.
 */
public class PuzzleCompletionFullScreenView extends RelativeLayout {

    private boolean rotating;                        //If the game has piece rotation feature this indicates if the rotating was enabled for the game
    private long durationSeconds;                    //The time taken to play the game
    private String puzzleId;                         //The level id for the current level
    private String puzzleImagePath;                   //The image asset path of the puzzle
    private Bitmap puzzleBitmap;                          // The bitmap of the puzzle being played
    private int pieceCount;                          //The pieces of the current level
    private PlayerProfile gameState;                 //The helper object to manage the game/player states
    private AnimatorSet showAnimator;                //The animation to use when showing the content
    private AnimatorSet hideAnimator;                //The animation to use when hiding the content
    AdManager adManager;       //The helper object to manage and show ads in the game
    private GameOptionsListener host;          //The delegate to notify to request certain action on the host
    /**
     * Created with the constructing thread's looper. Every delayed step of the show, bonus,
     * spinner and hint sequences is posted here, so resetState and onDetachedFromWindow can cancel
     * all of them with one call.
     */
    final Handler handler = new Handler();  //Helper object to run work on thread

    /**
     * Overwritten in inflateLayout from the style attribute, whose default there is false. It
     * picks the layout, the menu slide direction and the speech bubble drawable.
     */
    private boolean leftHanded = true;               //Indicates whether this control should be inflated for left-handed UI
    /**
     * Set by leaveCompletion so that its cache clearing and tracking run once per puzzle; only
     * resetState clears it again.
     */
    private boolean leaveHandled = false;            //Indicates if the leave of the puzzle has already been handled
    private boolean contentHidden = false;           //Indicates if the content of level completion screen is hidden
    /**
     * Guards reportCompletion so a puzzle's coins, stars and stats are recorded once, even if
     * showCompletion is called again before resetState.
     */
    private boolean completionReported = false;      //Indicates if the completion of puzzle has already been reported

    /**
     * Kept so that a second save of the same kind, photo or puzzle, hands back the earlier Uri
     * instead of writing another file; resetState clears both.
     */
    Uri savedPhotoUri = null;                        //Holder of saved pic photo uri
    Uri savedPuzzleUri = null;                       //Holder of saved puzzle uri
    /**
     * Set before the save worker starts and cleared when it ends. While it is true, both the save
     * dialog and the share dialog refuse to open.
     */
    boolean saving = false;                          // Indicates whether a save puzzle operation is being done

    private boolean bonusVideoPlaying = false;       //Indicates if the view is in process of playing the video bonus
    private boolean videoReady = false;              //Indicates if the bonus video is ready or not
    /**
     * Set by awardBonusCoins. It chooses the _watch or _noWatch tracking suffix and is reported in
     * the usage log.
     */
    private boolean videoWatched = false;            // Indicates if the bonus video has been watched
    private boolean videoUsageLogged = false;          //Indicates if the video usage has been logged

    /**
     * Holds the bonus offered once a video is ready, and is then replaced by the amount actually
     * awarded; the usage event logs it.
     */
    private int endRewardCoins = 0;                  // The coins for watching video
    /**
     * Chosen for each showing by getExtraIncentiveRewardAvailability. It selects the extra bonus
     * holder and hint anchor, and it is passed to AppConfig.getRewardAmount when the bonus is
     * computed.
     */
    boolean extraIncentive = false;            // Indicates if extra incentive reward should be used for this event

    RelativeLayout titleHolder;             //The view containing the title of the completion screen
    private LinearLayout rewardHolder;               //The view holding the earned rewards
    LinearLayout coinRewardHolder;              //The view containing the coin reward earned
    LinearLayout starRewardHolder;              //The view containing the star reward earned

    private LabelView rewardLabel;                   //The label showing completion greet
    private LabelView coinsLabel;                    //The label showing coins earned for completing the game
    private LabelView starsLabel;                    //The label showing stars earned for completing the game
    private LabelView durationLabel;                 //The label showing time that was roughly taken to solve the puzzle

    private RelativeLayout menuHolder;              //Holder of the menu items
    private LinearLayout contentHolder;              //The content holder of current control

    private CompositeButton closeButton;             //Button to close this view without exit
    private CompositeButton shareUsButton;           //Button to share the score with friends
    private CompositeButton shareFacebookButton;     //Button to share on facebook
    private CompositeButton rateUsButton;            //Button to request rating the app
    private CompositeButton homeButton;              //Button to go home
    private CompositeButton saveButton;              //Button to save final puzzle to the gallery
    private CompositeButton exitButton;              //Button to terminate the puzzle and exit the app
    private CompositeButton continueButton;          //Button to continue
    private CompositeButton playVideoFooterButton;   //Button to play the video bonus footer
    private CompositeButton noVideoButton;           //Button to skip the video bonus
    private FrameLayout videoBonusHolder;            //Holder of the video bonus reward
    private FrameLayout videoExtraBonusHolder;       //Holder of the extra video bonus reward
    private LuckySpinnerView spinnerView;            //View to perform lucky spinning
    private FrameLayout playVideoBonusButton;        //Button to play video bonus
    private FrameLayout playVideoExtraBonusButton;   //Button to play the video extra bonus button
    private LabelView videoBonusCoinLabel;           //Label containing video bonus coins
    private LabelView videoExtraBonusCoinLabel;      //Label containing video extra bonus coins
    private SpeechBubbleView speechBubble;           //View to show speech bubble hints to be helpful

    private CompositeButton scoreBoosterLeftButton;  //Reward booster indicator at left
    private CompositeButton scoreBoosterRightButton; //Reward booster indicator at right

    ChoiceDialog saveDialog;                         //Choice dialog for save operation
    ChoiceDialog shareDialog;                    //Choice dialog for share operation

    CompletionListener listener;                  //The completion listener

    //The listener for completion view
    public interface CompletionListener {

        //Indicates that showing the completion screen has been requested
        void onShowRequested();
        //Indicates that the show animation of the completion screen has started
        void onShowStarted();
        //Indicates that the completion screen view has been hidden
        void onHideDone();

    }

    //Constructors
    public PuzzleCompletionFullScreenView(Context context, AttributeSet attrs) {
        // Passes a zero default style attribute to the three-argument constructor.
        this(context, attrs, 0);
    }

    /**
     * Inflation runs in the constructor, so every child view field is bound before any public
     * method can be called.
     */
    public PuzzleCompletionFullScreenView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        //Inflate the view
        inflateLayout(context, attrs, defStyleAttr, 0);
    }

    //Displays toast doing work in thread
    private void showToast(final String msg) {
        // With a host, the toast is routed through it. Without one, a toast is shown directly on
        // the main thread, or posted to the handler with a short delay when the call comes from
        // another thread, such as the save worker's callbacks.
        if (host != null) {
            host.showTimedToast(msg, Toast.LENGTH_SHORT);
        }
        else if (isMainThread()) {
            Toast.makeText(getContext(), msg, Toast.LENGTH_SHORT).show();
        }
        else {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(getContext(), msg, Toast.LENGTH_SHORT).show();
                }
            }, 50);
        }
    }

    //Displays toast from resource doing work in thread
    private void showToastFromResource(final int messageResId) {

        // Resolves the string first, then follows the same host and thread rules as showToast.
        showToast(getResources().getString(messageResId));

    }


    // Send request to show message to user
    private void notifyHost(String msg, ResultCallback callback) {

        // With no host, the message is dropped and the callback is never invoked. Anything chained
        // inside that callback, such as the reward flares and the hide in awardBonusCoins, then
        // does not run.
        if (host != null) {
            host.showMessage(msg, callback);
        }

    }

    //Sharing on facebook is not supported; does nothing
    private void shareOnFacebook() {

    }

    //Shows random hint if user needs it
    final void showRandomHint() {

        // Each of the four hints is eligible only while its shown-count is at most 2. For share,
        // rate and save, the last action time must also still be zero. For example, a rate count
        // of 2 still passes; showing the hint raises it to 3, which blocks it on later calls.
        try {

            int appUsageCount = AppPreferences.get(getContext()).getInt("appUsageCounter", 0);
            long lastRateTime = AppPreferences.get(getContext()).getLong("LastRateTime", 0);
            long lastScoreShareTime = AppPreferences.get(getContext()).getLong("last_score_share_time", 0);
            long lastPuzzleSaveTime = AppPreferences.get(getContext()).getLong("last_puzzle_save_time", 0);
            int shareScoreHintCount = AppPreferences.get(getContext()).getInt("share_score_hint_count", 0);
            int rateUsHintCount = AppPreferences.get(getContext()).getInt("rate_us_hint_count", 0);
            int savePuzzleHintCount = AppPreferences.get(getContext()).getInt("save_puzzle_hint_count", 0);
            boolean isHomeScreenHintSeen = AppPreferences.get(getContext()).getBoolean("isHomeScreenHintSeen", false);

            boolean shouldShowShareScore = lastScoreShareTime <= 0 && shareScoreHintCount <= 2;
            boolean shouldShowRateUs = lastRateTime <= 0 && rateUsHintCount <= 2;
            boolean shouldShowSavePuzzle = savePuzzleHintCount <= 2 && lastPuzzleSaveTime <= 0;
            boolean shouldShowHomeScreen = appUsageCount <= 2 && !isHomeScreenHintSeen;

            // This runs when nothing is eligible and the usage count is a nonzero multiple of ten
            // (10, 20 and so on). The three counts are set back to 2, allowing one more showing
            // each. Only the share time is cleared, so the rate and save hints return only while
            // their own times are still zero. The flags above are already computed, so the reset
            // only affects a later call.
            if (!shouldShowHomeScreen && !shouldShowSavePuzzle && !shouldShowRateUs && !shouldShowShareScore) {
                if (appUsageCount % 10 == 0 && appUsageCount > 0) {
                    //Give user another chance by resetting hint data
                    shareScoreHintCount = 2;
                    rateUsHintCount = 2;
                    savePuzzleHintCount = 2;
                    AppPreferences.get(getContext()).putString("share_score_hint_count", String.valueOf(shareScoreHintCount));
                    AppPreferences.get(getContext()).putString("rate_us_hint_count", String.valueOf(rateUsHintCount));
                    AppPreferences.get(getContext()).putString("save_puzzle_hint_count", String.valueOf(savePuzzleHintCount));
                    AppPreferences.get(getContext()).putString("last_score_share_time", String.valueOf(0L));

                }
            }

            ArrayList<String> possibleHints = new ArrayList<>();

            // The home screen hint excludes the others: while it is eligible, it is the only
            // candidate.
            if (shouldShowHomeScreen) {
                possibleHints.add("showHomeScreenHint");
            }
            else {

                if (shouldShowSavePuzzle) {
                    possibleHints.add("showSavePuzzleHint");
                }

                if (shouldShowRateUs) {
                    possibleHints.add("showRateUsHint");
                }

                if (shouldShowShareScore) {
                    possibleHints.add("showShareScoreHint");
                }

            }

            if (possibleHints.size() > 0) {

                // nextInt gives 0 up to size minus 1, so each candidate is equally likely, and
                // only the chosen hint's count is raised and stored.
                int nextIndex = new Random().nextInt(possibleHints.size());

                if (nextIndex < possibleHints.size()) {
                    String hint = possibleHints.get(nextIndex);
                    if (hint.equalsIgnoreCase("showHomeScreenHint")) {
                        // The hint is marked seen before it is shown, so shouldShowHomeScreen
                        // stays false on every later call.
                        AppPreferences.get(getContext()).putString("isHomeScreenHintSeen", "true");
                        speechBubble.showAnchoredTo(R.string.navigate_to_home_screen, 130, 90, homeButton, 6, -3, 1500, 6000, true, true, leftHanded ? R.drawable.speech_bubble_left : R.drawable.speech_bubble_right);
                        homeButton.playTransition(20, 1000, 200, ContextCompat.getColor(getContext(), R.color.colorShimmer), false, true);
                    }
                    else if (hint.equalsIgnoreCase("showSavePuzzleHint")) {
                        savePuzzleHintCount++;
                        AppPreferences.get(getContext()).putString("save_puzzle_hint_count", String.valueOf(savePuzzleHintCount));
                        speechBubble.showAnchoredTo(R.string.save_puzzle_in_gallery, 110, 78, saveButton, 5, -3, 1500, 6000, true, true, leftHanded ? R.drawable.speech_bubble_left : R.drawable.speech_bubble_right);
                    }
                    else if (hint.equalsIgnoreCase("showRateUsHint")) {
                        rateUsHintCount++;
                        AppPreferences.get(getContext()).putString("rate_us_hint_count", String.valueOf(rateUsHintCount));
                        speechBubble.showAnchoredTo(R.string.rate_us_on_store, 120, 78, rateUsButton, 5, 3, 1500, 6000, true, true, leftHanded ? R.drawable.speech_bubble_left : R.drawable.speech_bubble_right);
                    }
                    else if (hint.equalsIgnoreCase("showShareScoreHint")) {
                        shareScoreHintCount++;
                        AppPreferences.get(getContext()).putString("share_score_hint_count", String.valueOf(shareScoreHintCount));
                        speechBubble.showAnchoredTo(R.string.share_your_score, 100, 71, shareUsButton, 5, 2, 1500, 6000, true, true, leftHanded ? R.drawable.speech_bubble_left : R.drawable.speech_bubble_right);
                    }
                }

            }

        }
        catch (Exception ex) {
            // Any failure while reading preferences or showing the bubble is reported, and no hint
            // appears.
            Utility.reportException(ex);
        }

    }

    //Shows speech bubble hint for watching video to boost score
    final void showWatchVideoHint(boolean videoReady, boolean isExtraIncentive) {

        try {

            // The hint is eligible only for players who are not ad-free, when a video is ready,
            // while it has been shown at most twice, and before any bonus video was requested.
            // playBonusVideo stamps last_video_watch_time.
            boolean isAdFree = PlayerProfile.getInstance(getContext()).isAdFree();
            int appUsageCount = AppPreferences.get(getContext()).getInt("appUsageCounter", 0);
            int watchVideoHintCount = AppPreferences.get(getContext()).getInt("watch_video_hint_count", 0);
            long lastVideoWatchTime = AppPreferences.get(getContext()).getLong("last_video_watch_time", 0);

            boolean shouldShow = !isAdFree && videoReady && watchVideoHintCount <= 2 && lastVideoWatchTime <= 0;

            // This is the same reset as in showRandomHint. At usage 10, 20 and so on, with the
            // hint blocked, the count goes to 2 and the watch time to zero. A later call can then
            // show the hint once more, but this call still does not.
            if (!shouldShow && appUsageCount % 10 == 0 && appUsageCount > 0) {
                //Give user another chance by resetting hint data
                watchVideoHintCount = 2;
                AppPreferences.get(getContext()).putString("watch_video_hint_count", String.valueOf(watchVideoHintCount));
                AppPreferences.get(getContext()).putString("last_video_watch_time", String.valueOf(0L));
            }

            if (shouldShow) {
                watchVideoHintCount++;
                AppPreferences.get(getContext()).putString("watch_video_hint_count", String.valueOf(watchVideoHintCount));
                // The anchor follows the same choice showContentDialog makes for the bonus
                // controls: the footer button with the spinner, the extra bonus button with the
                // incentive, and otherwise the plain bonus button.
                if (isSpinnerEnabled()) {
                    speechBubble.showAnchoredTo(R.string.watch_video_for_reward, 130, 90, playVideoFooterButton, 8, -5, 1000, 5500, true, true, leftHanded ? R.drawable.speech_bubble_left : R.drawable.speech_bubble_right);
                }
                else if (isExtraIncentive) {
                    speechBubble.showAnchoredTo(R.string.watch_video_for_reward, 130, 90, playVideoExtraBonusButton, 8, -5, 1000, 5500, true, true, leftHanded ? R.drawable.speech_bubble_left : R.drawable.speech_bubble_right);
                }
                else {
                    speechBubble.showAnchoredTo(R.string.watch_video_for_reward, 130, 90, playVideoBonusButton, 8, -5, 1000, 5500, true, true, leftHanded ? R.drawable.speech_bubble_left : R.drawable.speech_bubble_right);
                }
            }

        }
        catch (Exception ex) {
            Utility.reportException(ex);
        }

    }

    // Inflates the layout for the current instance
    protected void inflateLayout(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {

        //Determine if this page should be inflated for left-handed person or not
        TypedArray attributeArray = context.getTheme().obtainStyledAttributes(attrs, StyleAttrs.custom_layout, defStyleAttr, defStyleRes);

        // Index 0 of StyleAttrs.custom_layout is read. When the attribute is absent, the default
        // false selects the right-handed layouts. The array is recycled at once because nothing
        // else is read from it.
        leftHanded = attributeArray.getBoolean(0, false);
        attributeArray.recycle();

        // There are four layouts, chosen by handedness and by isSpinnerAllowed. Only the spinner
        // layouts contain the spinner view, so spinnerView otherwise stays null. Every later use
        // of it either checks for null or is guarded by isSpinnerEnabled, which returns false when
        // it is null.
        if (leftHanded) {
            if (isSpinnerAllowed()) {
                inflate(context, R.layout.puzzle_completion_full_screen_spinner_left_handed_view, this);
                spinnerView = findViewById(R.id.pnlVideoBonusSpinnerHolder);
            }
            else {
                inflate(context, R.layout.puzzle_completion_full_screen_left_handed_view, this);
            }
        }
        else {
            if (isSpinnerAllowed()) {
                inflate(context, R.layout.puzzle_completion_full_screen_spinner_view, this);
                spinnerView = findViewById(R.id.pnlVideoBonusSpinnerHolder);
            }
            else {
                inflate(context, R.layout.puzzle_completion_full_screen_view, this);
            }
        }

        // These ids are looked up in whichever layout was inflated. The listeners and visibility
        // calls below dereference most of them at once, so all four layouts must provide them.
        titleHolder = findViewById(R.id.titleHolder);
        rewardHolder = findViewById(R.id.pnlRewardHolder);

        coinRewardHolder = findViewById(R.id.pnlCoinRewardHolder);
        starRewardHolder = findViewById(R.id.pnlStarRewardHolder);

        rewardLabel = findViewById(R.id.lblGameReward);
        coinsLabel = findViewById(R.id.lblGameCoins);
        starsLabel = findViewById(R.id.lblGameStars);
        durationLabel = findViewById(R.id.lblGameDuration);

        menuHolder = findViewById(R.id.pnlMenuHolder);
        contentHolder = findViewById(R.id.pnlContentHolder);

        closeButton = findViewById(R.id.btnClose);
        shareUsButton = findViewById(R.id.btnShareUs);
        shareFacebookButton = findViewById(R.id.btnShareOnFb);
        rateUsButton = findViewById(R.id.btnRateUs);
        homeButton = findViewById(R.id.btnHome);
        saveButton = findViewById(R.id.btnSave);
        exitButton = findViewById(R.id.btnExit);

        continueButton = findViewById(R.id.btnContinueFooter);
        playVideoFooterButton = findViewById(R.id.btnPlayVideoFooterBonus);
        noVideoButton = findViewById(R.id.btnNoVideoBonus);

        videoBonusHolder = findViewById(R.id.pnlVideoBonusHolder);
        videoExtraBonusHolder = findViewById(R.id.pnlVideoExtraBonusHolder);

        playVideoBonusButton = findViewById(R.id.btnPlayVideoBonus);
        playVideoExtraBonusButton = findViewById(R.id.btnPlayVideoExtraBonus);
        videoBonusCoinLabel = findViewById(R.id.lblVideoBonusCoinCount);
        videoExtraBonusCoinLabel = findViewById(R.id.lblVideoExtraBonusCoinCount);

        speechBubble = findViewById(R.id.speechBubbleView);

        scoreBoosterLeftButton = findViewById(R.id.btnScoreBoosterLeft);
        scoreBoosterRightButton = findViewById(R.id.btnScoreBoosterRight);

        //Initialize the ad manager for this activity
        adManager = AdManager.initialize((Activity) getContext());

        //Initialize the game state object
        gameState = PlayerProfile.getInstance(context);
        // The video flags start cleared here, and showContentDialog and resetState clear them
        // again for each showing.
        bonusVideoPlaying = false;
        videoReady = false;
        extraIncentive = false;
        videoWatched = false;
        endRewardCoins = 0;
        videoUsageLogged = false;

        //By default, set the footer bonus actions to hidden

        videoBonusHolder.setVisibility(View.GONE);
        // The footer starts with every bonus control hidden and only continue visible.
        // showContentDialog switches this when a rewarded video is ready.
        videoExtraBonusHolder.setVisibility(View.GONE);
        playVideoFooterButton.setVisibility(View.GONE);
        if (spinnerView != null) {
            spinnerView.setVisibility(View.GONE);
        }
        noVideoButton.setVisibility(View.GONE);
        //By default, set the continue action to be visible
        continueButton.setVisibility(View.VISIBLE);

        //Attach the close button click
        closeButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Close, no-video and continue all hide the content the same animated way and
                // differ only in the tracked action name.
                trackEvent(true, "hide");
                hideContentDialog(true);
            }
        });

        //Attach the no video click
        noVideoButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                trackEvent(true, "close");
                hideContentDialog(true);
            }
        });

        //Attach the continue button click
        continueButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                trackEvent(true, "continue");
                hideContentDialog(true);
            }
        });

        //Attach the share button click
        shareUsButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                //Share the puzzle with your friends
                trackEvent(true, "share");
                // Sharing goes through the choice dialog, which is ignored while a save is
                // running.
                showShareDialog();
            }
        });

        //Attach the share button click
        shareFacebookButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                trackEvent(true, "share");
                shareOnFacebook();
            }
        });

        //Attach the rate button click
        rateUsButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                trackEvent(true, "rate");
                dispatchAction(ExitAction.RATE, true);
            }
        });

        //Attach the home button click
        homeButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                trackEvent(true, "home");
                // Rate and exit pass true, so dispatchAction skips the button_click analytics
                // event. Home passes false and logs it.
                dispatchAction(ExitAction.HOME, false);
            }
        });

        //Attach the save button click
        saveButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                trackEvent(true, "save");
                showSaveDialog();
            }
        });

        exitButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                trackEvent(true, "exit");
                dispatchAction(ExitAction.EXIT, true);
            }
        });

        // The booster indicators start hidden; showContentDialog shows them only when a booster
        // flag is pending.
        scoreBoosterLeftButton.setVisibility(View.GONE);
        scoreBoosterRightButton.setVisibility(View.GONE);

        // A 250 ms base duration; setupAnimations derives 375 ms from it for the sideways swing
        // and the fades.
        setupAnimations(250);

    }

    // Save the puzzle image to gallery
    private void showSaveDialog() {


        //Do not show save dialog if there is a save operation being done
        if (!saving) {
            //Create instance if not already available
            if (saveDialog == null) {

                // The dialog is built once and reused; configure and show run every time it is
                // opened.
                saveDialog = new ChoiceDialog(getContext(), false, new ChoiceDialog.ChoiceDialogListener() {
                    @Override
                    public void onChoiceSelected(String choice) {
                        if (saveDialog != null) {

                            //User cancelled the operation
                            if (choice.equalsIgnoreCase("Negative")) {
                                // Negative is the cancel choice. Neutral is the photo choice, and
                                // any other choice saves the puzzle image.
                                saveDialog.dismiss();
                            }
                            //User chose an option
                            else {

                                final boolean savePhoto = choice.equalsIgnoreCase("Neutral");
                                // The file name is the current day, month, year, hour, minute and
                                // second, plus a _Photo or _Puzzle suffix.
                                String imageName = new SimpleDateFormat("dd_MM_yy HH_mm_ss").format(new Date());

                                if (savePhoto) {
                                    imageName = imageName + "_Photo.jpg";
                                }
                                else {
                                    imageName = imageName + "_Puzzle.jpg";
                                }

                                //Check if the user gave permission to save file
                                if (PermissionChecker.checkPermission(getContext(), 12345)) {
                                    // The dialog is dismissed and the save started only when the
                                    // permission check passes. Otherwise the dialog stays open and
                                    // nothing is saved here.
                                    saveDialog.dismiss();

                                    // The save time is stamped before the result is known, so
                                    // shouldShowSavePuzzle is false from now on whether or not the
                                    // write succeeds.
                                    AppPreferences.get(getContext()).putString("last_puzzle_save_time", String.valueOf(new Date().getTime()));

                                    // The photo choice passes savePhoto as showScoreCardOnly,
                                    // which makes the worker skip the in-memory puzzle bitmap and
                                    // reload the image asset. The puzzle choice uses the in-memory
                                    // bitmap. A cached Uri for the same choice skips the write
                                    // entirely.
                                    savePuzzleImage(false, savePhoto ? savedPhotoUri : savedPuzzleUri, imageName, savePhoto, new ResultCallback() {
                                        @Override
                                        public void onResult(Object result) {
                                            // For a new save, this runs on the worker thread; for
                                            // a cached Uri, it runs directly on the caller's
                                            // thread. That is why the toast goes through
                                            // showToast's thread handling.
                                            boolean completed = false;

                                            //The save operation was successful in saving image
                                            if (result != null && result instanceof  Uri) {
                                                completed = true;
                                                if (savePhoto) {
                                                    savedPhotoUri = (Uri) result;
                                                }
                                                else {
                                                    savedPuzzleUri = (Uri) result;
                                                }
                                            }

                                            // Any non-Uri result, including null from a failed or
                                            // skipped write, counts as a failure.
                                            showToastFromResource(completed ? R.string.successfully_saved : R.string.unable_to_save);

                                            logEvent("common_menu", "save_score");
                                        }
                                    });
                                }

                            }
                        }
                    }

                    @Override
                    public void onDismissed() {

                    }
                });

            }

            //Adjust the content of this choice dialog and display
            saveDialog.configure(R.string.save_to_gallery, R.drawable.ic_save_white_48dp, R.string.would_you_like_to_save_puzzle
                    , R.string.save_puzzle, R.drawable.ic_four_puzzle_pieces_alt_white_48dp
                    , -1, -1
                    , R.string.save_Photo, R.drawable.ic_crop_original_white_48dp);
            // The neutral button carries the photo option, so it is shown on every open.
            saveDialog.showNeutralButton();
            saveDialog.show();

        }

    }

    //Save current puzzle image to gallery
    private void savePuzzleImage(final boolean saveScoreCard, final Uri existingUri, final String imageName, final boolean showScoreCardOnly, final ResultCallback callback) {

        try {

            //we have previously saved the image
            if (existingUri != null && callback != null) {
                // Reuse applies only when a callback is given. With a cached Uri and no callback,
                // control falls through and the image is written again.
                callback.onResult(existingUri);
            }
            else {

                // Set here on the calling thread and cleared at the end of the worker, so both
                // dialogs stay blocked for the whole write.
                saving = true;

                // Decoding, scaling and writing all happen off the UI thread, and the callback is
                // invoked on this worker thread.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {

                            Bitmap bitmapToSave = null;

                            //Try to get puzzle image if available and proper
                            if (!showScoreCardOnly) {
                                bitmapToSave = puzzleBitmap;
                            }

                            // When the caller asked for the asset, or no bitmap was supplied, the
                            // image is reloaded from puzzleImagePath. If the asset is missing or
                            // fails to load, bitmapToSave stays null, nothing is written, and the
                            // callback receives null.
                            if (bitmapToSave == null) {

                                //Load the bitmap if asset exists
                                if (Utility.assetExists(getContext(), puzzleImagePath)) {

                                    try {

                                        //Get actual size for bitmap without loading to memory
                                        int[] dimension = Utility.getImageDimensions(getContext(), puzzleImagePath, 1070, 720);
                                        // The first element of the dimensions from
                                        // getImageDimensions, asked for 1070 by 720, drives a
                                        // sampled ARGB_8888 load, so a large asset is not decoded
                                        // at full size.
                                        bitmapToSave = Utility.loadBitmapSampled(getContext(), puzzleImagePath, dimension[0], Bitmap.Config.ARGB_8888);

                                    }
                                    catch (Exception e) {
                                        Utility.reportException(e);
                                    }

                                }

                            }

                            Uri newUri = null;

                            if (bitmapToSave != null) {

                                Bitmap finalBitmap = null;

                                // Score cards get the info bar and texts drawn by createShareCard;
                                // plain saves get only the badge from scaleWithBadge. Both come
                                // out at 1070 by 720.
                                if (saveScoreCard) {
                                    finalBitmap = createShareCard(bitmapToSave, 1070, 720, pieceCount, rotating, durationLabel.getText().toString());
                                }
                                else {
                                    finalBitmap = scaleWithBadge(bitmapToSave, 1070, 720);
                                }

                                // The composed bitmap is recycled after writing. If composing
                                // returned null, the unscaled source is written instead. The
                                // source is never recycled here, since it may be the puzzleBitmap
                                // field.
                                if (finalBitmap != null) {
                                    newUri = Utility.saveBitmapToGallery(getContext(), finalBitmap, imageName);
                                    finalBitmap.recycle();
                                }
                                else {
                                    newUri = Utility.saveBitmapToGallery(getContext(), bitmapToSave, imageName);
                                }


                            }

                            //Report the saved image uri
                            callback.onResult(newUri);

                        }
                        catch (Exception e) {

                            Utility.reportException(e);

                            if (callback != null) {
                                callback.onResult(null);
                            }

                        }

                        // This is also reached after the catch, so the flag clears when the write
                        // fails too.
                        saving = false;

                    }
                }).start();

            }

        }
        catch (Exception e) {

            // Reached only if starting the worker fails; the callback then receives null straight
            // away.
            Utility.reportException(e);

            if (callback != null) {
                callback.onResult(null);
            }

        }

    }

    //Scale bitmap keeping water mark badge intact so that water mark is clean and well drawn
    private Bitmap scaleWithBadge(Bitmap bitmap, int newWidth, int newHeight) {

        Bitmap scaledBitmap = null;
        try {

            scaledBitmap = Bitmap.createBitmap(newWidth, newHeight, Bitmap.Config.ARGB_8888);

            // Independent x and y ratios stretch the source to exactly newWidth by newHeight,
            // ignoring aspect. For example, 2140 by 1080 gives 0.5 and about 0.667.
            float ratioX = (float) newWidth / bitmap.getWidth();
            float ratioY = (float) newHeight / bitmap.getHeight();

            //Scale bitmap to new dimension
            Matrix matrix = new Matrix();
            matrix.setScale(ratioX, ratioY, 0.0f, 0.0f);
            Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
            Canvas canvas = new Canvas(scaledBitmap);
            canvas.setMatrix(matrix);
            canvas.drawBitmap(bitmap, 0.0f, 0.0f, paint);

            // Clearing the matrix makes the badge draw at its own pixel size, unscaled by the
            // stretch.
            canvas.setMatrix(null);

            //Go ahead and draw the water mark badge
            Bitmap badgeBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.water_mark_badge_smaller);
            // The badge's bottom edge sits on the image's bottom, and its right edge sits a
            // quarter badge-width in from the right. With a 200 px wide badge on a 1070 px image,
            // x = 1070 - 250 = 820.
            canvas.drawBitmap(badgeBitmap, newWidth - (badgeBitmap.getWidth() * 5 / 4), newHeight - badgeBitmap.getHeight(), paint);

        }
        catch (Exception e) {
            // On failure, the bitmap is returned as far as it was drawn, or null if it could not
            // be created. savePuzzleImage then writes the source instead.
            Utility.reportException(e);
        }

        return scaledBitmap;

    }

    //Draw standard share card using requested dimension of image and the puzzle details
    private Bitmap createShareCard(Bitmap puzzleBitmap, int width, int height, int pieceCount, boolean allowRotation, String timeTaken) {

        Bitmap combinedBitmap = null;
        try {

            combinedBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);

            // Uses the same stretch-to-fill scaling as scaleWithBadge.
            float ratioX = (float) width / puzzleBitmap.getWidth();
            float ratioY = (float) height / puzzleBitmap.getHeight();

            //Scale puzzle bitmap to new dimension
            Matrix matrix = new Matrix();
            matrix.setScale(ratioX, ratioY, 0.0f, 0.0f);
            Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
            Canvas canvas = new Canvas(combinedBitmap);
            canvas.setMatrix(matrix);
            canvas.drawBitmap(puzzleBitmap, 0.0f, 0.0f, paint);

            canvas.setMatrix(null);

            //Go ahead and draw the water mark bar
            Bitmap waterMarkBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.water_mark_bar);
            // The bar spans from the left edge, with its bottom on the card's bottom, behind the
            // texts drawn next.
            canvas.drawBitmap(waterMarkBitmap, 0, height - waterMarkBitmap.getHeight(), paint);

            //Now draw the label texts and their values

            Paint textPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
            // Labels and values use two asset fonts at 35 px. Their positions are fixed pixel
            // offsets from the bottom, laid out for the 1070 by 720 size that savePuzzleImage
            // passes.
            Typeface labels = Typeface.createFromAsset(getContext().getAssets(), "fonts/FontTypeFace1.ttf");

            textPaint.setColor(ContextCompat.getColor(getContext(), R.color.progressbar_color));
            textPaint.setTextSize(35);
            textPaint.setTypeface(labels);

            //Draw the labels
            canvas.drawText("Size: ", 10, height - 60, textPaint);
            canvas.drawText("Rotating: ", 10, height - 15, textPaint);
            canvas.drawText("Time: ", 420, height - 35, textPaint);

            //Draw the actual values
            Typeface values = Typeface.createFromAsset(getContext().getAssets(), "fonts/FontTypeFace3.ttf");

            textPaint.setColor(ContextCompat.getColor(getContext(), R.color.colorGold));
            textPaint.setTypeface(values);
            textPaint.setTextSize(35);

            // Each value sits to the right of its label on the same baseline. A 100-piece puzzle
            // reads "100 Pieces", rotation reads YES or NO, and the time is the text already shown
            // in durationLabel.
            canvas.drawText(String.valueOf(pieceCount) + " Pieces", 95, height - 60, textPaint);
            canvas.drawText(allowRotation ? "YES" : "NO", 165, height - 15, textPaint);
            canvas.drawText(timeTaken, 510, height - 35, textPaint);

        }
        catch (Exception e) {
            Utility.reportException(e);
        }

        return combinedBitmap;

    }

    //Trigger a share dialog to allow user access to different share options
    private void showShareDialog() {

        // Sharing writes an image too, so it is refused while a save is running.
        if (!saving) {
            //Create instance if not already available
            if (shareDialog == null) {

                // Built once and reused, like the save dialog.
                shareDialog = new ChoiceDialog(getContext(), false, new ChoiceDialog.ChoiceDialogListener() {
                    @Override
                    public void onChoiceSelected(String choice) {
                        if (shareDialog != null) {

                            //User chose an option
                            if (choice.equalsIgnoreCase("Positive") || choice.equalsIgnoreCase("Negative")) {

                                //Check if the user gave permission to save file
                                if (PermissionChecker.checkPermission(getContext(), 12345)) {

                                    // As with saving, the dialog closes and work starts only after
                                    // the permission check passes.
                                    shareDialog.dismiss();

                                    // Negative shares the score card and Positive shares the plain
                                    // puzzle image; any other choice only dismisses the dialog.
                                    final boolean shareScoreCard = choice.equalsIgnoreCase("Negative");
                                    String imageName = new SimpleDateFormat("dd_MM_yy HH_mm_ss").format(new Date());
                                    imageName = imageName + ".jpg";

                                    // Sharing always writes a new file, since it passes no
                                    // existing Uri, and it uses the in-memory bitmap when one is
                                    // present.
                                    savePuzzleImage(shareScoreCard, null, imageName, false, new ResultCallback() {
                                        @Override
                                        public void onResult(Object result) {
                                            boolean completed = false;
                                            Uri uri = null;

                                            //The save operation was successful in saving image
                                            if (result != null && result instanceof  Uri) {
                                                completed = true;
                                                uri = (Uri) result;
                                            }

                                            if (completed) {

                                                String shareText = "";

                                                //Check if the string has valid hash that can be used to construct link with additional data
                                                if (puzzleId != null && puzzleId.length() > 0) {

                                                    // The link carries the query only when puzzleId is
                                                    // non-empty and hashWithSalt returns non-empty text.
                                                    // Otherwise the fallback link resource is shared.
                                                    String shareWithSalt = Utility.hashWithSalt("requestPostBodyHash", puzzleId);

                                                    if (shareWithSalt != null && shareWithSalt.length() > 0) {
                                                        shareText = getResources().getString(R.string.app_score_share_link_no_hash);
                                                        shareText = shareText + "?q=" + shareWithSalt + "&pid=" + puzzleId;
                                                    }
                                                }

                                                if (shareText.length() == 0) {
                                                    shareText = getResources().getString(R.string.app_score_share_link);
                                                }

                                                shareScore(uri, shareText);

                                            }
                                            else {

                                                // The failure toast says which kind of image could
                                                // not be written.
                                                if (shareScoreCard) {
                                                    showToastFromResource(R.string.unable_to_save_puzzle_score);
                                                }
                                                else {
                                                    showToastFromResource(R.string.unable_to_save);
                                                }
                                            }

                                        }
                                    });

                                }

                            }
                            //User cancelled the operation
                            else {
                                // Any choice other than Positive or Negative just closes the
                                // dialog.
                                shareDialog.dismiss();
                            }
                        }
                    }

                    @Override
                    public void onDismissed() {

                    }
                });

            }

            //Adjust the content of this choice dialog and display
            shareDialog.configure(R.string.share, R.drawable.ic_share_white_48dp, R.string.would_you_like_to_share_puzzle
                    , R.string.share_puzzle, R.drawable.ic_share_gold_48dp
                    , R.string.share_puzzle_score, R.drawable.ic_insert_chart_white_48dp
                    , -1, -1);
            shareDialog.setDismissOnTouch(true);
            shareDialog.show();

        }

    }

    // Share the scored puzzle with friends
    private void shareScore(Uri savedUri, String appLink) {

        // The share time is stamped before the chooser opens, so shouldShowShareScore becomes
        // false in later hints even if the user backs out.
        AppPreferences.get(getContext()).putString("last_score_share_time", String.valueOf(new Date().getTime()));
        AppPreferences.get(getContext()).putString("LastSharedTime", String.valueOf(new Date().getTime()));

        Intent shareIntent = new Intent();
        shareIntent.setAction(Intent.ACTION_SEND);
        shareIntent.putExtra(Intent.EXTRA_TEXT, appLink);
        shareIntent.putExtra(Intent.EXTRA_STREAM, savedUri);
        // The read grant lets the receiving app open the gallery Uri. The other flags start the
        // target in a separate task that is not kept in the recent history.
        shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        shareIntent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_MULTIPLE_TASK | Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
        shareIntent.setType("image/jpeg");

        try {
            // Any failure to start the share, such as no matching activity, is reported, and the
            // open event is not logged.
            getContext().startActivity(shareIntent);
            logEvent("common_menu", "share_score_open");
        }
        catch (Exception ex) {
            Utility.reportException(ex);
        }

    }

    //Show the menu when accessed by common menu
    public void slideInMenu(long duration, final boolean showHint, final ResultCallback callback) {

        // The menu slides in from the side that matches handedness. The callback fires when the
        // slide ends, and a random hint follows 500 ms later if requested.
        Animation menuAnimation = AnimationUtils.loadAnimation(getContext(), leftHanded ? R.anim.slide_in_left : R.anim.slide_in_right);
        menuAnimation.setDuration(duration);
        menuAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

                trackAnalytics(25L, "dialog_open");

            }

            @Override
            public void onAnimationEnd(Animation animation) {

                if (callback != null) {
                    callback.onResult(true);
                }

                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {

                        if (showHint) {
                            showRandomHint();
                        }

                    }
                }, 500);

            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        menuHolder.startAnimation(menuAnimation);
        // showContentDialog leaves the menu INVISIBLE, so it appears only through this call.
        menuHolder.setVisibility(VISIBLE);
    }

    //Show the completion of the level
    public void showCompletion(final boolean allowHint, long delay, final String levelId, String imageName, final String path, final Bitmap bitmap, final int coins, int stars, final long duration, final int pieces, final boolean rotating,
                               CompletionListener listener) {

        // Cleared for the new showing; hideContentDialog sets it again.
        contentHidden = false;
        this.listener = listener;

        //Report level completion if it has not already been done
        reportCompletion(levelId, coins, stars, imageName, pieces, rotating, duration);
        // Completion is recorded at once in either case. A nonzero delay posts the show to the
        // handler, so resetState or a detach before it fires cancels the show.
        if (delay == 0) {
            showContentDialog(allowHint, levelId, path, bitmap, coins, stars, duration, pieces, rotating);
        }
        else {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    showContentDialog(allowHint, levelId, path, bitmap, coins, stars, duration, pieces, rotating);
                }
            }, delay);
        }

    }

    //Indicates whether the content is hidden on screen or not
    public boolean isContentHidden() {
        return contentHidden;
    }

    //Shows the current view with content
    private void showContentDialog(final boolean requiresHint, String puzzleId, String path, final Bitmap bitmap, final int coins, int stars, final long duration, final int pieces, final boolean allowRotate) {

        // Only a GONE view is shown. hideContentDialog hides just the content and leaves the view
        // VISIBLE, so later calls are ignored until resetState sets it back to GONE.
        if (getVisibility() == GONE) {

            Utility.logDebug("PuzzleCompletionFullScreenView", "doShowContentDialog");
            trackEvent(true, "show");

            if (listener != null) {
                listener.onShowRequested();
            }

            trackAnalytics(0L, "dialog_open");

            // Kept for the save and share actions, which may run long after this call returns.
            this.puzzleId = puzzleId;
            this.puzzleImagePath = path;
            this.puzzleBitmap = bitmap;
            this.pieceCount = pieces;
            this.rotating = allowRotate;
            this.durationSeconds = duration;

            // Reset for each showing. extraIncentive is decided now, before
            // totalGameEndRVideoAvailability is incremented further down.
            this.bonusVideoPlaying = false;
            this.videoReady = false;
            this.videoWatched = false;
            this.videoUsageLogged = false;

            this.extraIncentive = getExtraIncentiveRewardAvailability();

            // A zero count hides its row. The same counts later size the reward flares.
            if (coins > 0) {

                coinRewardHolder.setVisibility(View.VISIBLE);
                coinsLabel.setText(String.valueOf(coins));
                coinsLabel.startShimmer(3, 750, 50, ContextCompat.getColor(getContext(), R.color.colorShimmer));

            }
            else {
                coinRewardHolder.setVisibility(View.GONE);
            }

            if (stars > 0) {

                starRewardHolder.setVisibility(View.VISIBLE);
                starsLabel.setText(String.valueOf(stars));
                starsLabel.startShimmer(3, 750, 50, ContextCompat.getColor(getContext(), R.color.colorShimmer));

            }
            else {
                starRewardHolder.setVisibility(View.GONE);
            }

            rewardLabel.stopShimmer();
            rewardLabel.startShimmer(3, 750, 50, ContextCompat.getColor(getContext(), R.color.colorShimmer));

            durationLabel.setText(formatDuration(duration));

            // The booster flag is consumed: it is read, then written false, so the indicators and
            // booster flares appear for one completion only.
            final boolean hasBooster = AppPreferences.get(getContext()).getBoolean("hasActiveRewardBooster", false);
            if (hasBooster) {

                scoreBoosterLeftButton.setVisibility(View.VISIBLE);
                scoreBoosterLeftButton.startFrameAnimation();
                scoreBoosterRightButton.setVisibility(View.VISIBLE);
                scoreBoosterRightButton.startFrameAnimation();

                AppPreferences.get(getContext()).putString("hasActiveRewardBooster", String.valueOf(false));

            }
            else {

                scoreBoosterLeftButton.setVisibility(View.GONE);
                scoreBoosterLeftButton.stopFrameAnimation();
                scoreBoosterRightButton.setVisibility(View.GONE);
                scoreBoosterRightButton.stopFrameAnimation();

            }

            final int coinCount = coins;
            final int starCount = stars;

            trackAnalytics(75L, "puzzle_game_completed");

            //Set the visibility of different details as required
            menuHolder.setVisibility(View.INVISIBLE);
            // The whole view becomes visible before the show animation, which moves the view
            // itself rather than contentHolder.
            setVisibility(View.VISIBLE);
            contentHolder.setVisibility(View.VISIBLE);

            // The same AnimatorSet is reused for every showing, so earlier listeners are removed
            // before a new one is added.
            showAnimator.removeAllListeners();
            showAnimator.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {

                    if (listener != null) {
                        listener.onShowStarted();
                    }

                }

                @Override
                public void onAnimationEnd(Animator animation) {

                    // After entry, timed flares follow: the title and coins at 30 and 85 ms, stars
                    // at 185 ms, and the booster at 500 ms. The video hint follows at 250 ms.
                    if (coinCount > 0) {
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                playRewardFlares(titleHolder, 20, R.drawable.ic_one_big_flare_gold_48dp);
                            }
                        }, 30);
                        handler.postDelayed(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        playRewardFlares(coinRewardHolder, coinCount, R.drawable.ic_puzzle_gold_coin_alt_48dp);
                                                    }
                                                }
                                , 85);
                    }

                    if (starCount > 0) {
                        handler.postDelayed(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        // Stars use twice their count as particles, so 3
                                                        // stars give 6 reward icons.
                                                        playRewardFlares(starRewardHolder, starCount * 2, R.drawable.ic_puzzle_gold_star_48dp);
                                                    }
                                                }
                                , 185);
                    }

                    if (hasBooster) {
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                trackAnalytics(50L, "booster_received");
                                playRewardFlares(titleHolder, 4, R.drawable.ic_reward_booster_alt_on_96dp);
                            }
                        }, 500);
                    }

                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {

                            // Readiness is checked again when the hint fires, so a video that
                            // stopped being ready gets no hint.
                            if (requiresHint) {
                                //Show watch video hint
                                showWatchVideoHint(adManager.isRewardedReady(), extraIncentive);
                            }

                        }
                    }, 250);

                }

                @Override
                public void onAnimationCancel(Animator animation) {

                }

                @Override
                public void onAnimationRepeat(Animator animation) {

                }
            });
            showAnimator.start();

            //Show the bonus footer buttons for watching video if suitable video exist
            if (adManager.isRewardedReady()) {

                // This branch runs only when a rewarded video is ready at show time.
                final Animation buttonAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.game_video_bonus_anim);
                final Animation singleShakeAnim = AnimationUtils.loadAnimation(getContext(), R.anim.single_shake_anim);

                // The bonus comes from AppConfig.getRewardAmount using the coins and the
                // incentive. XX in the string resource is replaced with it, and the same text goes
                // on all three bonus controls.
                final int bonusAmount = AppConfig.getRewardAmount(coins, extraIncentive);

                String bonusText = getResources().getString(R.string.earn_bonus_coins).replace("XX", String.valueOf(bonusAmount));
                videoBonusCoinLabel.setText(bonusText);
                videoExtraBonusCoinLabel.setText(bonusText);

                playVideoBonusButton.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        trackEvent(true, "rBtn1");
                        playBonusVideo(bonusAmount);
                    }
                });

                playVideoFooterButton.setText(bonusText);
                playVideoFooterButton.setVisibility(View.VISIBLE);
                noVideoButton.setVisibility(View.VISIBLE);
                // The footer swaps continue for the play and no-video pair.
                continueButton.setVisibility(View.GONE);

                playVideoExtraBonusButton.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        trackEvent(true, "rBtn2");
                        playBonusVideo(bonusAmount);
                    }
                });

                playVideoFooterButton.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        trackEvent(true, "rBtn3");

                        // With the spinner, the footer button stops a running spin, which leads to
                        // onSpinStop playing the video. Without it, the button plays the video
                        // directly.
                        if (isSpinnerEnabled()) {
                            if (spinnerView.isSpinning()) {
                                spinnerView.stopSpin();
                            }
                        }
                        else {
                            playBonusVideo(bonusAmount);
                        }

                    }
                });

                // Timeline after showing: at 75 ms the chosen control appears; at 1500 ms the
                // spinner starts or the footer pulses; at 3000 ms there is a shake or pulse; and
                // at 4500 ms a second shake, plus a gift flare for the incentive. All of these are
                // handler posts, so resetState cancels them.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {

                        if (isSpinnerEnabled()) {
                            spinnerView.setVisibility(View.VISIBLE);
                            spinnerView.setDefaultReward(bonusAmount);
                        }
                        else if (extraIncentive) {
                            videoExtraBonusHolder.setVisibility(View.VISIBLE);
                            videoExtraBonusHolder.startAnimation(buttonAnimation);
                            videoExtraBonusCoinLabel.startShimmer(3, 750, 50, ContextCompat.getColor(getContext(), R.color.colorShimmer));
                        }
                        else {
                            videoBonusHolder.setVisibility(View.VISIBLE);
                            videoBonusHolder.startAnimation(buttonAnimation);
                            videoBonusCoinLabel.startShimmer(3, 750, 50, ContextCompat.getColor(getContext(), R.color.colorShimmer));
                        }

                    }
                }, 75);

                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {

                        if (isSpinnerEnabled()) {
                            setupLuckySpinner();
                        }
                        else if (playVideoFooterButton.getVisibility() == View.VISIBLE) {
                            playVideoFooterButton.playTransition(1, 1200, 200, ContextCompat.getColor(getContext(), R.color.colorShimmer), false, true);
                            playVideoFooterButton.startAnimationResource(R.anim.single_shake_anim);
                        }
                    }
                }, 1500);

                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {

                        if (isSpinnerEnabled()) {
                            playVideoFooterButton.playTransition(1, 1200, 200, ContextCompat.getColor(getContext(), R.color.colorShimmer), false, true);
                            playVideoFooterButton.startAnimationResource(R.anim.single_shake_anim);
                        }
                        else if (extraIncentive) {
                            videoExtraBonusHolder.startAnimation(singleShakeAnim);
                            videoExtraBonusCoinLabel.startShimmer(2, 750, 50, ContextCompat.getColor(getContext(), R.color.colorShimmer));
                        }
                        else {
                            videoBonusHolder.startAnimation(singleShakeAnim);
                            videoBonusCoinLabel.startShimmer(2, 750, 50, ContextCompat.getColor(getContext(), R.color.colorShimmer));
                        }

                    }
                }, 3000);

                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {

                        if (!isSpinnerEnabled()) {
                            if (extraIncentive) {
                                videoExtraBonusHolder.startAnimation(singleShakeAnim);
                                videoExtraBonusCoinLabel.startShimmer(2, 750, 50, ContextCompat.getColor(getContext(), R.color.colorShimmer));
                                playRewardFlares(videoExtraBonusHolder, 1, R.drawable.ic_gift_box_corlor_48dp);
                                // Only the extra-incentive case gets the gift flare and this
                                // analytics event.
                                trackAnalytics(50L, "arc_menu_visibility_changed");
                            }
                            else {
                                videoBonusHolder.startAnimation(singleShakeAnim);
                                videoBonusCoinLabel.startShimmer(2, 750, 50, ContextCompat.getColor(getContext(), R.color.colorShimmer));
                            }
                        }

                    }
                }, 4500);


                Bundle bundle = new Bundle();
                bundle.putString("bonus_item_price", String.valueOf(bonusAmount));
                bundle.putString("action", "on_bonus_Video_ready");

                // Counted every time a video is ready at show time. The availability count is the
                // denominator of the watch ratio used by getExtraIncentiveRewardAvailability and
                // computeRewardGroup.
                Utility.logEvent(getContext(), "puzzle_completion_bonus", bundle);
                logEvent("rewarded_video_stats", "gameEndRVideo_ready");
                // videoReady enables logVideoUsage and the _watch or _noWatch tracking suffixes.
                videoReady = true;
                videoWatched = false;
                endRewardCoins = bonusAmount;
                int videosAvailableCount = 0;
                videosAvailableCount = AppPreferences.get(getContext()).getInt("totalGameEndRVideoAvailability", 0);
                AppPreferences.get(getContext()).putString("totalGameEndRVideoAvailability", String.valueOf(videosAvailableCount + 1));

            }
            else {
                // With no video, only continue is left in the footer.
                videoBonusHolder.setVisibility(View.GONE);
                videoExtraBonusHolder.setVisibility(View.GONE);
                if (spinnerView != null) {
                    spinnerView.setVisibility(View.GONE);
                }
                playVideoFooterButton.setVisibility(View.GONE);
                noVideoButton.setVisibility(View.GONE);
                continueButton.setVisibility(View.VISIBLE);
            }

        }

    }

    //Hides the current content from view
    private void hideContentDialog(boolean animate) {

        if (contentHolder.getVisibility() == VISIBLE) {

            if (animate) {

                // Usage is logged before hiding, at most once per showing.
                logVideoUsage("content_dialog_hide");

                trackAnalytics(25L, "dialog_close");

                // Listeners from an earlier hide are removed. The end listener is added right
                // after start, before any animation frame runs.
                hideAnimator.removeAllListeners();
                hideAnimator.start();
                hideAnimator.addListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {

                        // The content becomes GONE but the view stays VISIBLE. contentHidden lets
                        // callers tell, and the listener hears about it.
                        contentHidden = true;
                        contentHolder.setVisibility(View.GONE);

                        if (listener != null) {
                            listener.onHideDone();
                        }

                    }

                    @Override
                    public void onAnimationCancel(Animator animation) {

                    }

                    @Override
                    public void onAnimationRepeat(Animator animation) {

                    }
                });

            }
            else {
                // The non-animated path hides the content without notifying the listener.
                contentHidden = true;
                contentHolder.setVisibility(View.GONE);
            }

        }

    }

    //Formats the given duration expressed in seconds
    private String formatDuration(long durationInSeconds) {

        // Each unit is taken after removing the larger ones. For example, 3725 s gives 1 h, 62 -
        // 60 = 2 min and 3725 - 3720 = 5 s, shown as "01:02:05". Hours do not wrap, so 90000 s
        // gives "25:00:00".
        long millis = durationInSeconds * 1000;

        return String.format("%02d:%02d:%02d", TimeUnit.MILLISECONDS.toHours(millis),
                TimeUnit.MILLISECONDS.toMinutes(millis) - TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(millis)),
                TimeUnit.MILLISECONDS.toSeconds(millis) - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(millis)));
    }

    //Indicates if the device is capable of running spinner view or not
    private boolean isSpinnerAllowed() {

        try {

            // Requires API 26 or later, a device that is not low on memory, and the
            // allowSpinnerView preference. It is decided once, in inflateLayout.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !Utility.isLowMemory()) {
                return AppPreferences.get(getContext()).getBoolean("allowSpinnerView", false);
            }

        }
        catch (Exception ex) {
            Utility.reportException(ex);
        }

        return false;

    }

    //Indicates whether spinner is enabled for use on current device settings
    private Boolean spinnerEnabled = null;

    /**
     * The result is cached for the life of the view after the first evaluation with a spinner view
     * present. With no spinner view, it returns false without caching.
     */
    private boolean isSpinnerEnabled() {

        try {

            if (spinnerEnabled != null) {
                return spinnerEnabled;
            }
            else if (spinnerView != null) {

                if (!Utility.isLowMemory()) {
                    spinnerEnabled = AppPreferences.get(getContext()).getBoolean("isSpinnerViewEnabled", false);
                }
                else {
                    spinnerEnabled = false;
                }
                return spinnerEnabled;

            }

        }
        catch (Exception ex) {
            Utility.reportException(ex);
        }

        return false;


    }

    //Setup animation used to show and hide different components of this object
    private void setupAnimations(final long duration) {

        showAnimator = new AnimatorSet();
        // The whole view scales 0.4, then 0.7, then 1, rotates from 20 degrees to 0, and drops
        // from 300 dp above over the duration. translationX steps through the listed values,
        // between plus or minus 25 px and near zero, and alpha fades in, both over 1.5 times the
        // duration, which is 375 ms for 250.
        showAnimator.playTogether(ObjectAnimator.ofFloat(this, "scaleX", 0.4f, 0.7f, 1f).setDuration(duration)
                , ObjectAnimator.ofFloat(this, "scaleY", 0.4f, 0.7f, 1f).setDuration(duration)
                , ObjectAnimator.ofFloat(this, "rotation", 20, 0).setDuration(duration)
                , ObjectAnimator.ofFloat(this, "translationY", Utility.dpToPx(getContext(), 300) * -1, 0).setDuration(duration)
                , ObjectAnimator.ofFloat(this, "translationX", 0, 0.1f, -25, 0.26f, 25, 0.42f, -25, 0.58f, 25, 0.74f, -25, 0.9f, 1f, 0).setDuration(3 * duration / 2)
                , ObjectAnimator.ofFloat(this, "alpha", 0, 1).setDuration(3 * duration / 2));

        hideAnimator = new AnimatorSet();
        // Hiding moves only contentHolder up by 300 dp and fades it out. resetState restores its
        // alpha and translation for the next showing.
        hideAnimator.playTogether(ObjectAnimator.ofFloat(contentHolder, "translationY", 0, Utility.dpToPx(getContext(), 300) * -1).setDuration(duration)
                , ObjectAnimator.ofFloat(contentHolder, "alpha", 1, 0).setDuration(3 * duration / 2));

    }

    //Do real reporting of completion of level
    private void reportCompletion(String levelId, int coins, int stars, String imageName, int pieces, boolean allowRotate, long duration) {

        if (!completionReported) {
            completionReported = true;
            // The completion record and the stats update are written together, once, behind the
            // flag.
            gameState.recordCompletion(levelId, coins, stars, imageName, pieces, allowRotate, duration);
            gameState.updateStats(coins, stars, pieces, duration);
        }

    }

    //Launches a bonus video to be shown on screen if it finds a suitable one ready
    private void playBonusVideo(final int bonusAmount) {

        try {

            // This guard covers the three bonus buttons and the spinner's automatic play. The flag
            // is cleared in onClosed or in the delayed step of awardBonusCoins.
            if (bonusVideoPlaying) {
                Utility.logDebug("PuzzleCompletionFullScreenView", "ignoring playBonusVideo, already doing it!");
                return;
            }

            bonusVideoPlaying = true;
            Utility.logDebug("PuzzleCompletionFullScreenView", "playBonusVideo");

            Activity currentActivity = null;
            if (getContext() instanceof Activity) {
                currentActivity = (Activity) getContext();
            }

            // If no video is ready or the context is not an Activity, the coins are still awarded,
            // flagged as not watched.
            if (adManager.isRewardedReady() && currentActivity != null) {

                adManager.showRewardedVideo(currentActivity, "COIN_REWARD", null, bonusAmount, new AdManager.RewardedVideoCallback() {
                    @Override
                    public void onRewarded(String rewardMessage, Intent intent, int amount) {

                        Utility.logDebug("PuzzleCompletionFullScreenView", "playBonusVideo -> onWatched");
                        trackEvent(true, "vidWatch");
                        // The amount reported by the ad callback is awarded, not the bonusAmount
                        // offered.
                        awardBonusCoins(amount, true);

                    }

                    @Override
                    public void onClosed(String message, Intent intent, int rewarded, boolean watched) {

                        Utility.logDebug("PuzzleCompletionFullScreenView", "playBonusVideo -> onClosed");
                        trackEvent(true, "vidClose");

                        // After a close, once 100 ms have passed, the bonus controls are removed
                        // and continue is relabelled. The content is then hidden 250 ms later.
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {

                                videoBonusHolder.setVisibility(View.GONE);
                                videoExtraBonusHolder.setVisibility(View.GONE);
                                if (spinnerView != null) {
                                    spinnerView.setVisibility(View.GONE);
                                }
                                playVideoFooterButton.setVisibility(View.GONE);
                                noVideoButton.setVisibility(View.GONE);

                                continueButton.setText(R.string.continue_with_space);
                                continueButton.setVisibility(View.VISIBLE);

                                bonusVideoPlaying = false;

                                handler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        hideContentDialog(true);
                                    }
                                }, 250);

                            }
                        }, 100);

                    }

                    @Override
                    public void onFailedToShow(String message, Intent intent, int rewarded, Exception ex) {

                        Utility.logDebug("PuzzleCompletionFullScreenView", "playBonusVideo -> onError");
                        trackEvent(true, "vidErr");

                        // A failed show still awards whatever amount the callback reports.
                        awardBonusCoins(rewarded, false);

                    }

                });

            }
            else {
                Utility.logDebug("PuzzleCompletionFullScreenView", "playBonusVideo -> not ready");
                awardBonusCoins(bonusAmount, false);
            }

            // Stamped whether or not a video actually plays, which keeps showWatchVideoHint from
            // offering its hint again.
            AppPreferences.get(getContext()).putString("last_video_watch_time", String.valueOf(new Date().getTime()));

        }
        catch (Exception ex) {
            Utility.reportException(ex);
        }

    }

    // Awards coins after completing bonus video stuffs
    private void awardBonusCoins(final int amount, final boolean videoWatched) {

        try {

            Utility.logDebug("PuzzleCompletionFullScreenView", "awardCoinsForWatchingBonusVideo");
            // The coins are credited at once; the counters and UI update 100 ms later on the
            // handler.
            gameState.addCoins(amount);

            Bundle bundle = new Bundle();
            bundle.putString("bonus_item_price", String.valueOf(amount));
            bundle.putString("action", "on_bonus_Video_watched");
            bundle.putBoolean("hasError", !videoWatched);

            Utility.logEvent(getContext(), "puzzle_completion_bonus", bundle);

            if (!videoWatched) {
                logEvent("rewarded_video_stats", "gameEndRVideo_has_error");
            }
            else {
                logEvent("rewarded_video_stats", "gameEndRVideo_watched");
            }

            handler.postDelayed(new Runnable() {
                @Override
                public void run() {

                    // The watched count rises with every award, including the error paths, and
                    // with the availability count it forms the watch ratio. The usage counter at
                    // this moment is stored so that logVideoUsage can report the usages since the
                    // last watch.
                    int videosWatchedCount = 0;
                    videosWatchedCount = AppPreferences.get(getContext()).getInt("totalGameEndRVideoWatched", 0);
                    AppPreferences.get(getContext()).putString("totalGameEndRVideoWatched", String.valueOf(videosWatchedCount + 1));

                    int appUsageCounter = AppPreferences.get(getContext()).getInt("appUsageCounter", 0);
                    AppPreferences.get(getContext()).putString("lastGameEndRVideoWatched", String.valueOf(appUsageCounter));

                    videoBonusHolder.setVisibility(View.GONE);
                    videoExtraBonusHolder.setVisibility(View.GONE);
                    playVideoFooterButton.setVisibility(View.GONE);
                    if (spinnerView != null) {
                        spinnerView.setVisibility(View.GONE);
                    }
                    noVideoButton.setVisibility(View.GONE);

                    continueButton.setVisibility(View.VISIBLE);

                    bonusVideoPlaying = false;

                    // The field is set to true on both paths; the parameter of the same name only
                    // picks the message and the log event.
                    PuzzleCompletionFullScreenView.this.videoWatched = true;
                    endRewardCoins = amount;

                    String reportMessage = getResources().getString(R.string.reward_video_coin_earned).replace("XX", String.valueOf(amount));

                    if (!videoWatched) {
                        reportMessage = getResources().getString(R.string.reward_video_coin_earned_no_video).replace("XX", String.valueOf(amount));
                    }

                    // Flares and the delayed hide wait until the host's message callback returns.
                    notifyHost(reportMessage, new ResultCallback() {
                        @Override
                        public void onResult(Object result) {

                            trackAnalytics(50L, "coin_purchase");
                            playRewardFlares(rewardHolder, amount, R.drawable.ic_puzzle_gold_coin_alt_48dp);

                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    hideContentDialog(true);
                                }
                            }, 250);

                        }
                    });

                }
            }, 100);

        }
        catch (Exception e) {
            Utility.reportException(e);
        }

    }

    //Initializes or restores the lucky spinner so that it can show reward for watching video
    private void setupLuckySpinner() {

        // When the spin stops, the reward is shown in a toast and on the footer button. One second
        // later, the video plays with the spun reward in place of the default bonus.
        spinnerView.setVisibility(View.VISIBLE);
        spinnerView.startSpin(new LuckySpinnerView.SpinListener() {
            @Override
            public void onSpinBegin(int position, int reward) {
                Utility.logInfo("BonusSpinner", "onLuckySpinnerStart -> degree: " + position + " reward: " + reward);
            }

            @Override
            public void onSpinAnimationStart(int position, int reward) {

            }

            @Override
            public void onPositionUpdated(int position, int reward) {

            }

            @Override
            public void onSpinStop(int position, int reward) {

                Utility.logInfo("BonusSpinner", "onLuckySpinnerStop -> degree: " + position + " reward: " + reward);

                //Request playing lucky spinner video after a little while...
                if (handler != null && playVideoFooterButton != null) {
                    final int finalReward = reward;
                    final String finalText = getResources().getString(R.string.earn_bonus_coins_alt).replace("XX", String.valueOf(reward));
                    // The UI updates are posted to the handler, so they run on the handler's
                    // thread whatever thread the spin listener uses.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            showToast(String.valueOf(finalReward));
                            playVideoFooterButton.setText(finalText);
                        }
                    });

                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            playBonusVideo(finalReward);
                        }
                    }, 1000);
                }

            }

            @Override
            public void onSpinRepeat(int position, int reward) {

            }

            @Override
            public void onSpinEnd(int position, int reward) {

            }

            @Override
            public void onSegmentChanged(int position, int reward) {

                if (handler != null && playVideoFooterButton != null) {
                    // Each segment change puts that segment's reward on the footer button while
                    // the wheel turns.
                    final String finalText = getResources().getString(R.string.earn_bonus_coins_alt).replace("XX", String.valueOf(reward));
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            playVideoFooterButton.setText(finalText);
                        }
                    });
                }

            }
        });

    }

    //Updates the end event video intake group
    private void updateVideoIntakeGroup(int appUsageCounter, int videoWatchCount, int videoAvailabilityCount) {

        try {

            // The group is stored and sent as an analytics user property only when it differs from
            // the stored one.
            String currentIntakeGroup = AppPreferences.get(getContext()).getString("gameEndVideoInTakeGroup", "");
            String expectedIntakeGroup = computeRewardGroup(appUsageCounter, videoWatchCount, videoAvailabilityCount);

            if (!expectedIntakeGroup.equalsIgnoreCase(currentIntakeGroup)) {
                AppPreferences.get(getContext()).putString("gameEndVideoInTakeGroup", expectedIntakeGroup);
                Utility.setAnalyticsUserProperty(getContext(), "END_VIDEO_INTAKE", expectedIntakeGroup);
            }

        }
        catch (Exception ex) {
            Utility.reportException(ex);
        }

    }

    /**
     * Computes the intake group from the game end rewarded video watch ratio.
     *
     * @param appUsageCounter    - Sum total of application resume/start.
     * @param videoWatchCount    - The overall number of video watched
     * @param videoReadyCount    - The overall number of video determined to be usable for rewarding ad for user.
     * @return - The reward group base on stored number of usage, ready count and watch count
     */
    private String computeRewardGroup(int appUsageCounter, int videoWatchCount, int videoReadyCount) {

        //Default value when there is not enough data
        String result = "GERVIT_" + "NA";

        //Do not compute the intake value if there is not enough user interaction with the application
        if (appUsageCounter >= 5 && videoReadyCount >= 5) {

            try {

                // The division cannot be by zero, because the ready count is at least 5 here.
                // Integer division truncates: 3 watched of 10 ready gives 30, which falls in
                // "30-40". 70 or more falls in "70-100", and below 10 in "0-10".
                int watchRatio = videoWatchCount * 100 / videoReadyCount;

                if (watchRatio >= 70) {
                    result = "GERVIT_" + "70-100";
                }
                else if (watchRatio >= 60) {
                    result = "GERVIT_" + "60-70";
                }
                else if (watchRatio >= 50) {
                    result = "GERVIT_" + "50-60";
                }
                else if (watchRatio >= 40) {
                    result = "GERVIT_" + "40-50";
                }
                else if (watchRatio >= 30) {
                    result = "GERVIT_" + "30-40";
                }
                else if (watchRatio >= 20) {
                    result = "GERVIT_" + "20-30";
                }
                else if (watchRatio >= 10) {
                    result = "GERVIT_" + "10-20";
                }
                else {
                    result = "GERVIT_" + "0-10";
                }

            }
            catch (Exception ex) {
                Utility.reportException(ex);
                result = "GERVIT_" + "NA";
            }

        }

        return result;
    }

    //Indicates if video reward for the level completion should be given as normal or with a multiplier incentive
    //when the described conditions are met
    private boolean getExtraIncentiveRewardAvailability() {

        boolean result = false;

        try {

            //Do not allow extra incentive if the reward video is not available
            if (adManager != null && adManager.isRewardedReady() && AppPreferences.get(getContext()).getBoolean("allowExtraVideoIncentive", false)) {

                //Require some app usage before offering the extra incentive
                int usageCounter = AppPreferences.get(getContext()).getInt("appUsageCounter", 0);

                // Needs at least 8 app usages and at least 5 ready videos before any incentive is
                // offered.
                if (usageCounter >= 8) {

                    int videoWatched = AppPreferences.get(getContext()).getInt("totalGameEndRVideoWatched", 0);
                    int videoAvailable = AppPreferences.get(getContext()).getInt("totalGameEndRVideoAvailability", 0);
                    int frequencyCounter = 5;
                    int activationRatio = 60;

                    if (videoAvailable >= frequencyCounter) {

                        // Above a 60% ratio, the incentive is never offered. From 50 to 60 it
                        // comes every 7th ready video, from 25 to 49 every 5th, and below 25 every
                        // 3rd, judged by the availability count. For example, 9 ready and 2
                        // watched gives 22, so every 3rd, and 9 % 3 == 0 is true; at 10 ready it
                        // is false.
                        int watchRatio = videoWatched * 100 / videoAvailable;
                        if (watchRatio <= activationRatio) {

                            if (watchRatio >= activationRatio - 10) {
                                frequencyCounter = 7;
                            }
                            else if (watchRatio < activationRatio - 35) {
                                frequencyCounter = 3;
                            }

                            result = (videoAvailable % frequencyCounter == 0);

                        }
                    }

                    Utility.logInfo("PuzzleCompletionFullScreenView", "ExtraIncentiveReward -> VideoWatched: " + videoWatched + " VideoReady: " + videoAvailable + " -> " + result);

                }

            }

        }
        catch (Exception e) {
            Utility.reportException(e);
        }

        return result;
    }

    //Logs the usages of end video event
    public void logVideoUsage(String eventSource) {

        try {

            // Logs at most once per showing, and only when a video was ready at show time.
            if (videoReady && !videoUsageLogged) {

                Bundle videoVars = PlayerProfile.getInstance(getContext()).getExtras();

                if (videoVars != null) {

                    int videosWatchedCount = AppPreferences.get(getContext()).getInt("totalGameEndRVideoWatched", 0);
                    int videosAvailableCount = AppPreferences.get(getContext()).getInt("totalGameEndRVideoAvailability", 0);
                    int appUsageCounter = AppPreferences.get(getContext()).getInt("appUsageCounter", 0);
                    // lastEndRVideoByUsage is the current usage count minus the count stored at
                    // the last award, so 40 - 34 gives 6.
                    long lastVideoWatchedUsageCount = AppPreferences.get(getContext()).getInt("lastGameEndRVideoWatched", 0);

                    videoVars.putBoolean("extraIncentive", extraIncentive);
                    videoVars.putInt("endRVideoWatchCnt", videosWatchedCount);
                    videoVars.putInt("endRVideoReadyCnt", videosAvailableCount);
                    videoVars.putLong("lastEndRVideoByUsage", appUsageCounter - lastVideoWatchedUsageCount);
                    videoVars.putInt("endRVideoReward", endRewardCoins);
                    videoVars.putBoolean("isEndRVideoWatched", videoWatched);
                    videoVars.putBoolean("isSpinnerViewEnabled", isSpinnerEnabled());
                    videoVars.putString("eventSource", eventSource);

                    // These keys are removed from the bundle before it is logged.
                    videoVars.remove("ownGames");
                    videoVars.remove("downloadPacks");
                    videoVars.remove("favPacks");
                    videoVars.remove("pieceCount");
                    videoVars.remove("secondsPlayed");

                    Utility.logEvent(getContext(), "GAME_END_VIDEO_USAGE", videoVars);
                    // The intake group is recomputed from the same three counts just logged.
                    updateVideoIntakeGroup(appUsageCounter, videosWatchedCount, videosAvailableCount);

                    videoUsageLogged = true;

                }

            }

        }
        catch (Exception ex) {
            Utility.reportException(ex);
        }

    }

    /**
     * Prepares the view for another puzzle: it drops the listener, clears the flags, stops
     * shimmers, animators and pending posts, hides the view with its content restored, and clears
     * the puzzle cache and the saved Uris. The spinnerEnabled cache is kept.
     */
    public void resetState() {

        listener = null;

        bonusVideoPlaying = false;
        videoReady = false;
        extraIncentive = false;
        videoWatched = false;

        videoUsageLogged = false;

        leaveHandled = false;
        completionReported = false;

        endRewardCoins = 0;

        if (coinsLabel != null) {
            coinsLabel.stopShimmer();
        }

        if (starsLabel != null) {
            starsLabel.stopShimmer();
        }

        if (rewardLabel != null) {
            rewardLabel.stopShimmer();
        }

        if (showAnimator != null) {
            showAnimator.removeAllListeners();
            showAnimator.cancel();
        }

        if (hideAnimator != null) {
            hideAnimator.removeAllListeners();
            hideAnimator.cancel();
        }

        handler.removeCallbacksAndMessages(null);

        savedPhotoUri = null;
        savedPuzzleUri = null;

        setVisibility(View.GONE);
        if (contentHolder != null) {
            contentHolder.setAlpha(1f);
            contentHolder.setTranslationY(0f);
        }

        // clearPuzzleCache needs puzzleId, so the cache is cleared before the id is dropped.
        if (puzzleId != null && puzzleId.length() > 0) {
            clearPuzzleCache();
            puzzleId = null;
        }

    }

    @Override
    protected void onAttachedToWindow() {

        super.onAttachedToWindow();

        //Update the current host
        if (getContext() instanceof GameOptionsListener) {
            // The host is set only when the context implements the listener; every host-dependent
            // path checks it for null.
            host = (GameOptionsListener) getContext();
        }

    }

    @Override
    protected void onDetachedFromWindow() {

        super.onDetachedFromWindow();

        //Release the current host
        host = null;

        // Pending posts are dropped so that no delayed step runs against a detached view.
        handler.removeCallbacksAndMessages(null);

    }

    //Clears up the states to prepare for another round of puzzle etc.
    public void leaveCompletion(String trackingAction) {

        try {

            // Runs once per puzzle until resetState re-arms it. It logs the suffixed result event
            // first, then the plain "leave" event.
            if (!leaveHandled) {
                leaveHandled = true;
                clearPuzzleCache();
                trackEvent(false, trackingAction);
                trackEvent(true, "leave");
            }

        }
        catch (Exception e) {
            Utility.reportException(e);
        }

    }

    //Delete the puzzle cache image
    private void clearPuzzleCache() {


        if (puzzleId != null && puzzleId.length() > 0) {
            // Only a non-empty id clears anything.
            PlayerProfile.getInstance(getContext()).clearPuzzle(puzzleId, false);
        }

    }

    private boolean isMainThread() {
        // Compares loopers to decide whether toasts can be shown directly.
        return Looper.myLooper() == Looper.getMainLooper();
    }

    private void dispatchAction(ExitAction action, boolean skipClickTracking) {

        if (host != null) {

            // Only callers passing false log the click; with no host, the action is dropped
            // entirely.
            if (!skipClickTracking) {
                trackAnalytics(50L, "button_click");
            }

            host.onMenuAction(action);
        }

    }

    //Builds the tracked action name from the current video state and logs it
    private void trackEvent(boolean isCompletion, String action) {

        try {

            // Completion events keep the action as given. Result events get suffixes for video
            // state, incentive and spinner: for example, "home" with a watched video and the
            // incentive, on a device without the spinner, becomes "home_watch_incent".
            String eventCategory = "puzzle_completion_result";
            if (isCompletion) {
                eventCategory = "puzzle_completion_event";
            }

            if (action != null && eventCategory != "" && action != "") {

                String finalAction = action;

                if (!isCompletion) {

                    if (videoReady) {
                        if (videoWatched) {
                            finalAction = finalAction + "_watch";
                        }
                        else {
                            finalAction = finalAction + "_noWatch";
                        }
                    }
                    else {
                        finalAction = finalAction + "_noVid";
                    }

                    if (extraIncentive) {
                        finalAction = finalAction + "_incent";
                    }

                    if (isSpinnerEnabled()) {
                        finalAction = finalAction + "_spin";
                    }

                }

                logEvent(eventCategory, finalAction);

            }

        }
        catch (Exception ex) {
            Utility.reportException(ex);
        }

    }

    private void logEvent(String category, String message) {

        Utility.logInfo("PuzzleCompletionFullScreenView", category + " -> " + message);
        Bundle bundle = new Bundle();
        bundle.putString("action", message);
        Utility.logEvent(getContext(), category, bundle);

    }

    //Emits flare particles from the given view, scaled by the reward count
    final void playRewardFlares(View targetView, int rewardCount, int resourceId){

        // Longer bursts come with bigger rewards, and the counts are capped. For example, 30 coins
        // give 1150 ms, 90 large and 22 small flares; 150 coins give 1450 ms, 100 icons, 220 large
        // (300 capped) and 55 small.
        long duration = rewardCount > 100 ? 1450 : (rewardCount > 50 ? 1300 : (rewardCount > 20 ? 1150 : 950));
        rewardCount = rewardCount > 100 ? 100 : rewardCount;
        int largeFlareCount = rewardCount * 3 > 220 ? 220 : rewardCount * 3;
        int smallFlareCount = largeFlareCount / 4;

        //Large flare
        ParticleSystem largeEffect = new ParticleSystem((Activity) getContext(), largeFlareCount, R.drawable.ic_four_flare_gold_48dp, duration);
        largeEffect.setScaleRange(0.6f, 1.2f);
        largeEffect.setSpeedRange(0.10f, 0.25f);
        largeEffect.setRotationSpeedRange(90, 180);
        largeEffect.setFadeOut(175, new AccelerateInterpolator());
        largeEffect.oneShot(targetView, largeFlareCount);

        //Medium flare
        ParticleSystem mediumEffect = new ParticleSystem((Activity) getContext(), rewardCount, resourceId, duration - 100);
        mediumEffect.setScaleRange(0.3f, 0.7f);
        mediumEffect.setSpeedRange(0.10f, 0.25f);
        mediumEffect.setRotationSpeedRange(45, 135);
        mediumEffect.setFadeOut(200, new AccelerateInterpolator());
        mediumEffect.oneShot(targetView, rewardCount);

        //Small flare
        ParticleSystem smallEffect = new ParticleSystem((Activity) getContext(), smallFlareCount, R.drawable.ic_one_flare_white_48dp, duration - 50);
        smallEffect.setScaleRange(0.5f, 1.0f);
        smallEffect.setSpeedRange(0.10f, 0.25f);
        smallEffect.setRotationSpeedRange(90, 180);
        smallEffect.setFadeOut(175, new AccelerateInterpolator());
        smallEffect.oneShot(targetView, smallFlareCount);

    }


    // Track the specified UI action on screen
    final void trackAnalytics(long value, String action) {
        // Logs the action with the given numeric value through the shared analytics instance.
        Analytics.getInstance(getContext()).logEvent(action, value);
    }

    //Disable touch pass through so that controls on this screen can be working as expected
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {

        //Always ensure this view is at the top
        this.bringToFront();

        // Returning false lets the child buttons still receive the events. bringToFront runs on
        // every event that reaches this method, keeping the view above its siblings.
        return false;
    }

}
