/*
 * A bar that slides up to offer further puzzles after a game or from the category screen.
 * display() fills a horizontal list, prepares a configuration dialog and shows the bar, either at
 * once or after a delay. Picking an eligible puzzle opens that dialog, and starting from it
 * relaunches the host into TransientPuzzlePlayActivity after 300 ms. The delayed show and the
 * delayed launch share one Handler, so cancelPendingNavigation drops both. hide() slides the bar
 * down and only then allows the next display().
 */
package tek.games.net.jigsawpuzzle.puzzleEngine;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;

import androidx.core.app.ActivityCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import dialogs.PuzzleConfigDialog;

import app.puzzle.listitem.PuzzleClickListener;
import app.puzzle.listitem.PuzzleListAdapter;

import java.util.List;

import app.util.Utility;

import tek.games.net.jigsawpuzzle.R;
import tek.games.net.jigsawpuzzle.ui.activities.PuzzleCategoryActivity_ND;
import tek.games.net.jigsawpuzzle.ui.activities.PuzzlePlayActivity;
import tek.games.net.jigsawpuzzle.ui.activities.TransientPuzzlePlayActivity;
import tek.games.net.jigsawpuzzle.ui.components.CompositeButton;

import app.puzzles.PuzzleEntry;
import app.puzzles.CatalogItem;

import com.bumptech.glide.Glide;

import analytics.Analytics;

public class NextPuzzleToPlayView extends LinearLayout implements PuzzleClickListener {
    private CompositeButton closeButton;
    private RecyclerView puzzleList;
    private LinearLayoutManager layoutManager;
    private PuzzleListAdapter adapter;
    /**
     * Created with the no-argument constructor, so it posts to the looper of the thread that built
     * the view.
     */
    private final Handler handler = new Handler();
    /**
     * Stays null until openConfigurator's onConfigured callback runs; showConfiguration relies on
     * it being set by then.
     */
    private PuzzleConfigDialog configDialog;
    /**
     * Passed to the dialog in openConfigurator, so display() must assign it before that call.
     */
    private boolean autoPlay = false;
    /**
     * A value of zero or below keeps the duration defined in the animation resource.
     */
    private long duration = -1;
    /**
     * Blocks repeat display() calls. It is cleared when a hide finishes.
     */
    private boolean isShowing = false;

    public NextPuzzleToPlayView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public NextPuzzleToPlayView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initViews(context);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
    }

    /**
     * Sends the action inside a Bundle under the key "action", using category as the event name.
     */
    private void logEvent(String category, String action) {
        Bundle params = new Bundle();
        params.putString("action", action);
        Utility.logEvent(getContext(), category, params);
    }

    /**
     * Item width follows the mask aspect ratio: with a height of 200 px and a ratio of 1.25 each
     * item is 160 px wide. Any failure is reported and leaves the list without a new adapter.
     */
    private void setupAdapter(List<CatalogItem> listItems) {
        try {
            layoutManager = new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false);
            // Tells RecyclerView that adapter changes do not alter its own size, so it can skip
            // relayout of the list itself.
            puzzleList.setHasFixedSize(true);
            puzzleList.setLayoutManager(layoutManager);

            float itemRatio = getResources().getDimension(R.dimen.puzzle_mask_aspect_ratio);
            int maskHeight = (int) getResources().getDimension(R.dimen.puzzle_next_to_play_height_dp);
            int itemWidth = Math.round(maskHeight / itemRatio);

            adapter = new PuzzleListAdapter(listItems, itemWidth, maskHeight, false, getContext(), this);
            puzzleList.setAdapter(adapter);
        } catch (Exception e) {
            Utility.reportException(e);
        }
    }

    /**
     * Returning false never steals the gesture from the list or the close button; raising the
     * parent only keeps the bar drawn above its siblings.
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (getParent() instanceof ViewGroup)
            // bring the parent to front on touch event
            ((ViewGroup) getParent()).bringToFront();

        return false;
    }

    private void showWithAnimation() {
        try {
            // Acts only from GONE, so calling it while visible, or while INVISIBLE, does nothing.
            if (getVisibility() == GONE) {
                logEvent("common_menu", "show_next_game_bar");
                setVisibility(View.VISIBLE);
                Animation animation = AnimationUtils.loadAnimation(getContext(), R.anim.slide_up);
                animation.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        // The dialog_open event is sent only once the slide-up has finished.
                        scheduleEvent(25L, "dialog_open");
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }
                });
                if (duration > 0)
                    animation.setDuration(duration);
                startAnimation(animation);
            }
        } catch (Exception e) {
            Utility.reportException(e);
        }
    }

    private void showConfiguration(CatalogItem puzzle) {
        this.configDialog.setPuzzleItem(puzzle);
        this.configDialog.show();
    }

    /**
     * The launch runs only when the context is a PuzzlePlayActivity or a
     * PuzzleCategoryActivity_ND; any other host makes the posted task do nothing.
     */
    private void launchAfterDelay(final Intent intent, long delay) {
        if (intent == null)
            return;
        if (handler == null)
            return;
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    if (getContext() instanceof PuzzlePlayActivity) {
                        ((PuzzlePlayActivity) getContext()).notifyCompletionState("next");
                        logEvent("common_menu", "used_next_game_bar");
                        // Clearing the handler here removes any other queued work, such as a
                        // delayed show, before leaving the screen.
                        cancelPendingNavigation();
                        PuzzlePlayActivity activity = (PuzzlePlayActivity) getContext();
                        activity.startActivity(intent);
                        activity.overridePendingTransition(R.anim.activity_slide_to_left, R.anim.activity_leave_to_left);
                        // Finishing the affinity closes the host and the activities below it in
                        // its affinity, so Back does not return to the finished game.
                        ActivityCompat.finishAffinity(activity);
                        // Dismissed without animation because the host is being finished.
                        if (NextPuzzleToPlayView.this.configDialog != null)
                            NextPuzzleToPlayView.this.configDialog.dismissAnimated(false);
                    } else if (getContext() instanceof PuzzleCategoryActivity_ND) {
                        logEvent("common_menu", "used_other_game_bar");
                        cancelPendingNavigation();
                        if (getContext() instanceof PuzzleCategoryActivity_ND) {
                            PuzzleCategoryActivity_ND activity = (PuzzleCategoryActivity_ND) getContext();
                            activity.startActivity(intent);
                            activity.overridePendingTransition(R.anim.activity_slide_to_left, R.anim.activity_leave_to_left);
                            ActivityCompat.finishAffinity(activity);
                        }
                        if (NextPuzzleToPlayView.this.configDialog != null)
                            NextPuzzleToPlayView.this.configDialog.dismissAnimated(false);
                    }
                } catch (Exception e) {
                    Utility.reportException(e);
                }
            }
        }, delay);
    }

    /**
     * Passing null removes every pending runnable on this handler, both delayed shows and delayed
     * launches, then frees Glide's memory cache.
     */
    public void cancelPendingNavigation() {
        if (handler != null)
            handler.removeCallbacksAndMessages(null);
        Glide.get(getContext()).clearMemory();
    }

    /**
     * Does nothing unless the bar is VISIBLE. With animation, isShowing stays true until the
     * slide-down ends, so display() remains blocked during it.
     */
    public void hide(boolean animate) {
        try {
            if (getVisibility() == VISIBLE) {
                if (!animate) {
                    setVisibility(GONE);
                    isShowing = false;
                } else {
                    scheduleEvent(25L, "dialog_close");
                    Animation animation = AnimationUtils.loadAnimation(getContext(), R.anim.slide_down);
                    animation.setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) {
                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {
                            setVisibility(View.GONE);
                            isShowing = false;
                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {

                        }
                    });
                    if (duration > 0)
                        animation.setDuration(duration);
                    startAnimation(animation);
                }
            }
        } catch (Exception e) {
            Utility.reportException(e);
        }
    }

    /**
     * Returns without effect for a null or empty list or while the bar is already showing.
     * afterSec goes straight to postDelayed, so it is read as milliseconds; 0 shows at once.
     */
    public void display(long afterSec, List<CatalogItem> puzzlesList, boolean autoPlay, long duration) {
        if (puzzlesList == null || puzzlesList.size() <= 0 || isShowing)
            return;
        isShowing = true;
        this.autoPlay = autoPlay;
        this.duration = duration;

        setupAdapter(puzzlesList);
        // The dialog is requested before the bar appears so that configDialog can be set before
        // the user picks a puzzle.
        openConfigurator();
        if (afterSec == 0)
            showWithAnimation();
        else
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    showWithAnimation();
                }
            }, afterSec);
    }

    /**
     * Inflates the bar's layout into this view; the close button logs its use and hides with
     * animation.
     */
    protected void initViews(Context context) {
        LinearLayout.inflate(context, R.layout.next_puzzle_to_play_view, this);
        closeButton = findViewById(R.id.btnClose);
        puzzleList = findViewById(R.id.puzzlesToPlayList);
        closeButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                logEvent("common_menu", "close_next_game_bar");
                hide(true);
            }
        });
    }

    @Override
    public void onPuzzleSelected(CatalogItem item) {
        // Only leaf entries with no sub-items open the dialog, and only when paused, owned or
        // free. An entry with price 0 and no sub-items opens it; one with sub-items is ignored.
        if (item.getSubItems().size() == 0
                && (item.isGamePaused() || item.isOwned(true) || item.getPrice() == 0))
            showConfiguration(item);
    }

    @Override
    public void onPuzzleInfo(PuzzleEntry puzzleEntry) {
    }

    @Override
    public void onPuzzleRetry(CatalogItem puzzleEntry) {
    }

    /**
     * The start callback retargets the dialog's intent to TransientPuzzlePlayActivity and launches
     * it 300 ms later; the config callback keeps the dialog for later showConfiguration calls.
     */
    private void openConfigurator() {
        PuzzleConfigDialog.showConfigDialog(getContext(), new PuzzleConfigDialog.PuzzleStartListener() {
            @Override
            public void onStart(Intent intent) {
                Utility.logInfo("NextPuzzleToPlayView", "onConfigurationSelected");
                intent.setClass(getContext(), TransientPuzzlePlayActivity.class);
                launchAfterDelay(intent, 300);
            }

            @Override
            public void onCancel() {
            }
        }, autoPlay, new PuzzleConfigDialog.ConfigListener() {
            @Override
            public void onConfigured(PuzzleConfigDialog dialog) {
                configDialog = dialog;
            }
        });
    }

    /**
     * Hands the event name and the delay to the shared Analytics instance.
     */
    private void scheduleEvent(long delay, String event) {
        Analytics.getInstance(getContext()).logEvent(event, delay);
    }
}
