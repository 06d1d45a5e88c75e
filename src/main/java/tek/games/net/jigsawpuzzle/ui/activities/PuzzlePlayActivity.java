/*
 * Runs one jigsaw puzzle game: it reads the puzzle's description from the launching intent, joins
 * a board view, a piece inventory, a zoomable layout and two menu fragments through a shared drag
 * container, builds the pieces on a worker thread, and then reveals the game. Control runs from
 * onCreate through a delayed buildUi into buildPuzzlePiecesAsync, whose callback hides the loading
 * screen and then either reopens an already finished board or starts tutorials, ads and analytics.
 * Progress is written by saveActiveHistory, which board save requests and onPause trigger, and
 * onDestroy checks it once more through verifyProgressSaved. The isLoading and puzzleCompleted
 * flags are shared by all these paths and decide whether saving, back navigation and completion
 * handling run. Completion goes through onPuzzleCompleted and showCompletionView, which remove the
 * saved progress and fetch the next puzzles to offer.
 */
package tek.games.net.jigsawpuzzle.ui.activities;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import androidx.core.app.ActivityCompat;
import androidx.recyclerview.widget.RecyclerView;

import ads.AdManager;

import app.game.BaseActivity;

import dialogs.BoardBackgroundDialog;
import dialogs.ChoiceDialog;
import dialogs.GhostAlphaDialog;
import dialogs.ImageSizeDialog;
import dialogs.MusicSoundDialog;
import dialogs.PanLockConfirmDialog;

import app.menu.home.GameOptionsFragment;
import app.menu.home.HomeMenuFragment;

import menu.ExitAction;
import menu.GameOptionsListener;

import com.google.firebase.perf.metrics.Trace;

import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;

import analytics.Analytics;

import app.util.AppPreferences;
import app.util.PieceJsonCodec;
import app.util.Utility;

import tek.games.net.jigsawpuzzle.R;
import tek.games.net.jigsawpuzzle.puzzleEngine.NextPuzzleToPlayView;
import tek.games.net.jigsawpuzzle.puzzleEngine.PuzzleBoardView;
import tek.games.net.jigsawpuzzle.puzzleEngine.PuzzleCompletionFullScreenView;
import tek.games.net.jigsawpuzzle.puzzleEngine.PuzzlePieceInventory;
import tek.games.net.jigsawpuzzle.puzzleEngine.PuzzlePreviewWindow;
import tek.games.net.jigsawpuzzle.puzzleEngine.PuzzleTutorialView;
import tek.games.net.jigsawpuzzle.ui.components.CompositeButton;
import tek.games.net.jigsawpuzzle.ui.components.DragContainer;
import tek.games.net.jigsawpuzzle.ui.components.InventoryItemViewHolder;
import tek.games.net.jigsawpuzzle.ui.components.LabelView;
import tek.games.net.jigsawpuzzle.ui.components.LoadingView;
import tek.games.net.jigsawpuzzle.ui.components.PuzzleBackgroundItem;
import tek.games.net.jigsawpuzzle.ui.components.PuzzlePieceInventoryAdapter;
import tek.games.net.jigsawpuzzle.ui.components.ResultCallback;
import tek.games.net.jigsawpuzzle.ui.components.SpeechBubbleView;
import tek.games.net.jigsawpuzzle.ui.components.SwipeTouchListener;
import tek.games.net.jigsawpuzzle.ui.components.ZoomableLayout;

import app.puzzles.PlayerProfile;
import app.puzzles.CatalogItem;

import app.puzzle.PuzzleHistorySanityChecker;
import app.puzzle.PuzzlePiece;

import com.google.firebase.perf.FirebasePerformance;

/**
 * Implements GameOptionsListener so that menu code can hand its actions to onMenuAction, its
 * dialogs to showMessage and its toasts to showTimedToast, all of which this activity carries out
 * against its own board and inventory.
 */
public class PuzzlePlayActivity extends BaseActivity implements GameOptionsListener {
    private AdManager adManager;
    private DragContainer dragContainer;
    private ZoomableLayout zoomableLayout;
    private PuzzleBoardView puzzleBoard;
    private PuzzlePieceInventory pieceInventory;
    private RelativeLayout inventoryHolder;
    private CompositeButton edgeFilterButton;
    private CompositeButton optionsMenuButton;
    private CompositeButton homeMenuButton;
    private CompositeButton panLockButton;

    private PuzzlePreviewWindow previewWindow;
    private LoadingView loadingView;
    private RelativeLayout completionViewHolder;
    private NextPuzzleToPlayView nextPuzzleToPlayView;
    private RelativeLayout bannerAdHolder;
    private RelativeLayout nativeAdHolder;
    private FrameLayout toastHolder;
    private LabelView toastMessageLabel;
    private PuzzleTutorialView tutorialView;
    private SpeechBubbleView speechBubbleView;
    private RelativeLayout imageInfoPanel;
    private LabelView imageDescLabel;
    private LabelView imageArtistLabel;
    private RelativeLayout imageInfoPanelAlt;
    private LabelView imageDescAltLabel;
    private LabelView imageArtistAltLabel;
    private PuzzleCompletionFullScreenView completionView;
    private HomeMenuFragment homeMenuFragment;
    private GameOptionsFragment gameOptionsFragment;
    private BoardBackgroundDialog backgroundDialog;

    private MusicSoundDialog musicDialog;

    /**
     * The no-argument Handler binds to the looper of the thread that builds the activity, which is
     * the main thread, so every postDelayed here runs on the UI thread. onDestroy removes every
     * pending callback, so delayed work such as tutorials, fades or navigation does not run after
     * teardown.
     */
    private final Handler handler = new Handler();

    /**
     * lastScale, lastZoomX and lastZoomY hold the zoom transform at which the inventory filter was
     * last applied. onZoomChanged measures new transforms against them, and togglePreviewWindow
     * uses them to draw the visible area on the preview.
     */
    private float lastScale = 1.0f;
    private int lastZoomX = 0;
    private int lastZoomY = 0;

    /**
     * Starts from the "isInGameMagicZoomOn" preference in buildUi (default true). toggleMagicZoom
     * flips it without writing the preference back, so the change lasts only for this activity.
     */
    private boolean magicZoomEnabled = false;
    /**
     * Set by showLoading in onCreate and cleared by hideLoading or onDestroy. The worker thread in
     * buildPuzzlePieces polls it after each slow step and stops without calling back once it is
     * false. onSaveRequested, verifyProgressSaved and onBackPressed do nothing while it is true.
     */
    private boolean isLoading = false;
    /**
     * The catalog item JSON from the intent. loadPuzzleMetadata parses it once for the mystery
     * flag and captions, and saveActiveHistory passes it again to CatalogItem.fromGameState to
     * build the history entry.
     */
    private String puzzleItemJson = "";
    /**
     * First read from the intent, then overwritten by buildPuzzlePieces from whether the board or
     * the inventory really has saved state. From then on it drives the restore path, analytics and
     * tryRestoreCompleted.
     */
    private boolean fromHistory = false;
    private boolean templatedPuzzle = false;
    private boolean rotationEnabled = false;
    private String puzzleUUID = "";
    private String metaDataPath = "";
    private String puzzleImagePath = "";

    /**
     * The size of the piece list loaded in buildPuzzlePieces, and 0 until that finishes. It is the
     * denominator of the saved progress percent and the reference for the piece-count mismatch
     * checks, and it gates the zoom and board-lock tutorials, which need more than 200 pieces.
     */
    private int totalPieceCount = 0;
    private int coinAward = 0;
    private int starAward = 0;

    private boolean isMystery = false;
    private String artist = "";
    private String description = "";

    private boolean leftHandedUI = false;
    /**
     * Time in milliseconds of the last pan-lock icon refresh, so that refreshPanLockIcon changes
     * the icon at most once per second.
     */
    private long lastPanLockIconUpdate = 0;

    /**
     * Movement threshold in pixels for onZoomChanged. 0 means it has not been computed yet, and it
     * is computed on the first zoom change that magic zoom handles.
     */
    int zoomMoveThreshold = 0;

    /**
     * Minimum gap in milliseconds between two inventory filter updates, computed lazily like
     * zoomMoveThreshold; 0 means it has not been set yet.
     */
    long filterThrottleMillis = 0;

    /**
     * Time in milliseconds of the last applied bounding-box filter, compared with
     * filterThrottleMillis in onZoomChanged.
     */
    long lastFilterTime = 0;

    /**
     * Set by showCompletionView. Once true, onSaveRequested stops saving, verifyProgressSaved
     * removes leftover progress instead of writing it, and onSaveInstanceState records it so that
     * a recreated activity goes back home instead of rebuilding the game.
     */
    private boolean puzzleCompleted = false;

    /**
     * Suggestions delivered by maybeLoadNextPuzzles, and null until that callback stores a list.
     * showNextPuzzleList shows nothing while it is null or empty.
     */
    private ArrayList<CatalogItem> nextPuzzles = null;

    /**
     * Lets requestNextPuzzles call showFullscreenAd at most once per activity instance.
     */
    private boolean fullscreenAdRequested = false;

    /**
     * True while the one-second inventory check from onInventoryItemCountChanged is pending, so a
     * second empty-to-filled change inside that second does not schedule another check.
     */
    private boolean inventoryCheckPending = false;

    /**
     * Created on the first lock request that needs confirmation and reused after that. Its
     * listener tests the field before acting.
     */
    private PanLockConfirmDialog panLockDialog;
    /**
     * Replaced by each displayMessageDialog call, so it refers to the most recently built message
     * dialog.
     */
    ChoiceDialog messageDialog;
    /**
     * Set while saveActiveHistory runs, so saveActiveHistoryAsync starts no second thread.
     */
    private boolean savingHistory = false;



    /**
     * An action matches at most one of these independent tests. Share, rate, home and exit need
     * homeMenuFragment, which exists only after buildUi has run, so before that they are ignored.
     * Any exception from a handler is reported and swallowed, so a menu action cannot crash the
     * activity.
     */
    @Override
    public void onMenuAction(ExitAction action) {
        try {
            if (action == ExitAction.SWEEP) {
                sweepPieces();
            }
            if (action == ExitAction.SCATTER) {
                scatterPieces();
            }
            if (action == ExitAction.AUTO_PLAY) {
                autoPlay();
            }
            if (action == ExitAction.PREVIEW_IMAGE) {
                togglePreviewWindow();
            }
            if (action == ExitAction.GHOST_IMAGE) {
                showGhostImage();
            }
            if (action == ExitAction.BACKGROUND_IMAGE) {
                showBackgroundPicker();
            }
            if (action == ExitAction.MUSIC_SOUND) {
                showMusicPicker();
            }
            if (action == ExitAction.MAGIC_ZOOM) {
                toggleMagicZoom();
            }
            if (action == ExitAction.TUTORIAL) {
                showTutorial(true);
            }

            if (action == ExitAction.SHARE && homeMenuFragment != null) {
                homeMenuFragment.shareApp();
            }
            if (action == ExitAction.RATE && homeMenuFragment != null) {
                homeMenuFragment.showRateDialog(true);
            }
            if (action == ExitAction.HOME && homeMenuFragment != null) {
                homeMenuFragment.goHome();
            }
            if (action == ExitAction.EXIT && homeMenuFragment != null) {
                homeMenuFragment.showExitDialog(false, true);
            }
        } catch (Exception ex) {
            Utility.reportException(ex);
        }
    }

    @Override
    public void showMessage(String message, ResultCallback callback) {
        try {
            showMessageDialog(message, callback);
        } catch (Exception ex) {
            Utility.reportException(ex);
        }
    }

    /**
     * Dialogs must be created on the main thread. Calls made there build the dialog at once, and
     * calls from any other thread are posted through runOnUiThread.
     */
    public void showMessageDialog(final String message, final ResultCallback callback) {
        if (isMainThread()) {
            displayMessageDialog(message, callback);
        } else {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    displayMessageDialog(message, callback);
                }
            });
        }
    }


    @Override
    public void showTimedToast(String message, int style) {
        // Style 1 gives 5000 ms. Style 0, and any other value such as 2, leaves the 4000 ms
        // default. The duration becomes the length of the fade-out in displayToastView.
        long duration = 4000;
        if (style == 0) {
            duration = 4000;
        }
        if (style == 1) {
            duration = 5000;
        }
        try {
            showToast(message, duration);
        } catch (Exception e) {
            Utility.reportException(e);
        }
    }

    /**
     * Same thread handling as showMessageDialog. duration is the fade-out time that follows a
     * fixed 500 ms fade-in, so a 4500 ms toast is visible for about five seconds.
     */
    public void showToast(String message, long duration) {
        if (isMainThread()) {
            displayToastView(message, duration);
        } else {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    displayToastView(message, duration);
                }
            });
        }
    }

    /**
     * Back is ignored while the game is loading and while a piece is being dragged. Otherwise the
     * home menu's exit dialog is shown. The default back behaviour runs only when the fragment was
     * never created, because the extras were missing or buildUi failed before creating it.
     */
    @Override
    public void onBackPressed() {
        if (isLoading) {
            return;
        }
        if (homeMenuFragment != null && dragContainer != null && dragContainer.isDragging()) {
            Utility.logInfo("PuzzlePlayActivity", "no back button while dragging.");
            return;
        }
        if (homeMenuFragment != null) {
            homeMenuFragment.showExitDialog(true, true);
            Utility.logInfo("PuzzlePlayActivity", "onBackPressed 1");
        } else {
            super.onBackPressed();
            Utility.logInfo("PuzzlePlayActivity", "onBackPressed 2");
        }
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // When the base class reports that it is not ready, no layout is set and no building is
        // scheduled.
        if (!isReady()) {
            return;
        }
        String alignment = "right_handed";
        // The left-handed preference picks the layout, and the same value is later passed to the
        // drag container, dialogs and ad placement.
        this.leftHandedUI = AppPreferences.getInstance(this).getBoolean("showLeftHandedView", this.leftHandedUI);

        if (this.leftHandedUI) {
            setContentView(R.layout.activity_puzzle_play_left_handed);
            alignment = "left_handed";
        } else {
            setContentView(R.layout.activity_puzzle_play);
        }
        Utility.logInfo("PuzzlePlayActivity", "inventory_alignment -> " + alignment);
        Utility.logDebug("PuzzlePlayActivity", "onCreate");
        // showLoading has to run before buildUi, because it looks up dragContainer, which buildUi
        // passes to the board and the inventory.
        showLoading();
        boolean handleCompletion = false;
        if (savedInstanceState != null) {
            // handleCompletion is true when there is no saved instance state, or when the saved
            // state lacks the completed flag. In both cases the game is built. A state that
            // records a finished puzzle sends the player home after 200 ms instead.
            handleCompletion = !savedInstanceState.getBoolean("PuzzleCompletedSavedState", false);
        } else {
            handleCompletion = true;
        }
        if (handleCompletion) {
            // getContentSize reads the content view's width and height, which stay 0 until a
            // layout pass has run, so buildUi is posted with a 300 ms delay instead of running
            // inside onCreate.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    PuzzlePlayActivity.this.buildUi(PuzzlePlayActivity.this.getIntent().getExtras());
                }
            }, 300);
        } else {
            Utility.logInfo("PuzzlePlayActivity", "returning To Already Completed Puzzle");
            Utility.logDebug("PuzzlePlayActivity", "Going back to home screen to handle any pending rewards there");
            navigateBackToHome(200);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Utility.logDebug("PuzzlePlayActivity", "onDestroy");
        // verifyProgressSaved runs before the fields below are set to null, because it needs the
        // board and the inventory to check or write the saved state.
        verifyProgressSaved();
        // puzzleCompleted is read here before it is reset a few lines below, so the completion
        // view is told that the user is leaving.
        if (puzzleCompleted && completionView != null) {
            completionView.logVideoUsage("onDestroy");
            completionView.leaveCompletion("destroy");
        }
        // Clearing isLoading makes a build thread that is still running stop at its next check,
        // without calling back into the torn-down activity.
        isLoading = false;
        puzzleCompleted = false;
        if (dragContainer != null) {
            dragContainer.endDrag();
        }
        if (previewWindow != null) {
            previewWindow.clearImage();
        }
        if (puzzleBoard != null) {
            puzzleBoard.release();
        }
        if (pieceInventory != null) {
            pieceInventory.dispose();
        }
        if (musicDialog != null) {
            musicDialog.disposeDialog();
        }
        if (backgroundDialog != null) {
            backgroundDialog.disposeDialog();
        }

        if (nextPuzzleToPlayView != null) {
            nextPuzzleToPlayView.cancelPendingNavigation();
        }
        if (completionView != null) {
            completionView.resetState();
        }
        if (adManager != null) {
            adManager.releaseBanners();
            adManager = null;
        }
        // Drops every pending delayed runnable, such as the tutorial check, the background fade,
        // navigation or the inventory check, so none of them runs against the fields that are set
        // to null next.
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }

        // Callbacks that arrive late test these fields for null before using them, so setting them
        // to null here turns such callbacks into no-ops.
        previewWindow = null;
        puzzleBoard = null;
        pieceInventory = null;
        musicDialog = null;
        backgroundDialog = null;
        completionView = null;
        nextPuzzleToPlayView = null;
        nextPuzzles = null;

        if (AppPreferences.isInitialized()) {
            AppPreferences.getInstance(this).release();
        }
    }


    @Override
    public void onPause() {
        try {
            super.onPause();
            Utility.logDebug("PuzzlePlayActivity", "onPause");
            // The board is paused before saving. onSaveRequested(true) passes true through as
            // forcePin, and the save itself runs on a worker thread through
            // saveActiveHistoryAsync.
            if (puzzleBoard != null) {
                puzzleBoard.pause();
                onSaveRequested(true);
            }
            if (adManager != null) {
                adManager.onPause();
            }
        } catch (Exception ex) {
            Utility.reportException(ex);
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        Utility.logDebug("PuzzlePlayActivity", "onRestart");
    }

    @Override
    protected void onResume() {
        super.onResume();
        Utility.logDebug("PuzzlePlayActivity", "onResume 1");
        if (puzzleBoard != null) {
            puzzleBoard.resume();
            Utility.logDebug("PuzzlePlayActivity", "onResume 2");
        }
        // adManager exists only after buildUi, so this block skips resumes that happen before the
        // game is built. requestNextPuzzles decides here whether the one-time fullscreen ad is
        // due.
        if (adManager != null) {
            adManager.onResume();
            Utility.logDebug("PuzzlePlayActivity", "onResume 3");
            requestNextPuzzles();
            Utility.logDebug("PuzzlePlayActivity", "onResume 4");
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outstate) {
        super.onSaveInstanceState(outstate);
        Utility.logInfo("PuzzlePlayActivity", "onSaveInstanceState");
        // Only a finished game writes the flag, so onCreate reads the missing key as false and
        // builds the game normally.
        if (puzzleCompleted) {
            Utility.logInfo("PuzzlePlayActivity", "PuzzleCompletedSavedState -> " + puzzleCompleted);
            outstate.putBoolean("PuzzleCompletedSavedState", true);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        Utility.logDebug("PuzzlePlayActivity", "onStop");
    }

    /**
     * Public hook that tells the completion view the player left it, with a reason string, but
     * only while a finished puzzle is on screen.
     */
    public void notifyCompletionState(String reason) {
        try {
            if (puzzleCompleted && completionView != null) {
                completionView.leaveCompletion(reason);
            }
        } catch (Exception ex) {
            Utility.reportException(ex);
        }
    }


    private void trackUserAction(long afterMillis, final String tag) {
        // afterMillis is passed straight to the analytics call as a value. Nothing is delayed
        // here.
        Analytics.getInstance(this).logEvent(tag, afterMillis);
    }

    private boolean isMainThread() {
        // Compares loopers, so it is true only on the main thread, whichever thread created the
        // activity.
        return (Looper.myLooper() == Looper.getMainLooper());
    }

    private void navigateBackToHome(long afterMillis) {
        // After the delay, starts the puzzle list with a slide transition, then finishAffinity
        // finishes this activity and the activities below it in the task that share its affinity,
        // so back does not return into the game.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    Utility.logInfo("PuzzlePlayActivity", "navigateBackToHome");
                    Intent homeIntent = new Intent(PuzzlePlayActivity.this, PuzzleListActivity.class);
                    PuzzlePlayActivity.this.startActivity(homeIntent);
                    PuzzlePlayActivity.this.overridePendingTransition(R.anim.activity_slide_to_right, R.anim.activity_leave_to_right);
                    ActivityCompat.finishAffinity(PuzzlePlayActivity.this);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }, afterMillis);
    }

    public void showToastRes(int messageRes) {
        showToastText(getResources().getString(messageRes));
    }

    public void showToastResDuration(int messageRes, long duration) {
        showToast(getResources().getString(messageRes), duration);
    }

    /**
     * Fixed 4500 ms fade-out, which is longer than showTimedToast's default of 4000 ms.
     */
    public void showToastText(String message) {
        showToast(message, 4500);
    }

    /**
     * Before buildUi has found zoomableLayout, the board counts as unlocked.
     */
    private boolean isPanLocked() {
        if (zoomableLayout != null) {
            return zoomableLayout.getPanLockState();
        }
        return false;
    }

    private void applyPanLock(boolean panLockState) {
        if (zoomableLayout != null) {
            zoomableLayout.setPanLockState(panLockState);
        }
    }

    /**
     * Unlocking always happens at once. Locking either shows the confirmation dialog or locks
     * directly, and the button icon and toast follow the new state. The board-lock tutorial step
     * is marked seen whichever branch runs, even when the dialog is only shown and then declined.
     */
    private void togglePanLock() {
        boolean messageDisabled;
        boolean confirmationEnabled;
        if (!isPanLocked()) {
            // The confirmation is offered only when no tutorial is showing and the preference
            // allows it.
            messageDisabled = (this.tutorialView == null || this.tutorialView.getVisibility() != View.VISIBLE);
            if (messageDisabled) {
                confirmationEnabled = AppPreferences.getInstance(this).getBoolean("showPanLockConfirmation", true);
            } else {
                confirmationEnabled = false;
            }
            if (confirmationEnabled) {
                if (this.panLockDialog == null) {
                    // Only a "Positive" response locks the board. Any other tag just dismisses,
                    // leaving the board unlocked.
                    this.panLockDialog = new PanLockConfirmDialog(this, super.isLeftHandedLayout(), new PanLockConfirmDialog.ResponseListener() {
                        @Override
                        public void onDismissed() {
                        }

                        @Override
                        public void onResponse(String tag, boolean doNotShowAgain) {
                            if (PuzzlePlayActivity.this.panLockDialog != null) {
                                if (tag.equalsIgnoreCase("Positive")) {
                                    PuzzlePlayActivity.this.applyPanLock(true);
                                    PuzzlePlayActivity.this.panLockButton.setImageDrawableResource(R.drawable.ic_lock_screen_white_48dp);
                                    PuzzlePlayActivity.this.showToastResDuration(R.string.board_panning_lock_enabled, 2500);
                                    // Saves the inverse of doNotShowAgain under the key read
                                    // above, so ticking the box stores "false" for later lock
                                    // requests.
                                    AppPreferences.getInstance(PuzzlePlayActivity.this).putString("showPanLockConfirmation", String.valueOf(!doNotShowAgain));
                                }
                                PuzzlePlayActivity.this.panLockDialog.dismiss();
                            }
                        }
                    });
                }
                this.panLockDialog.show();
            } else {
                trackUserAction(50, "button_click");
                applyPanLock(true);
                this.panLockButton.setImageDrawableResource(R.drawable.ic_lock_screen_white_48dp);
                showToastResDuration(R.string.board_panning_lock_enabled, 2500);
            }
        } else {
            applyPanLock(false);
            trackUserAction(50, "button_click");
            this.panLockButton.setImageDrawableResource(R.drawable.ic_unlock_screen_white_48dp);
            showToastResDuration(R.string.board_panning_lock_disabled, 2500);
        }
        // Templated puzzles do not mark tutorial steps, here or in the other menu handlers.
        if (!this.templatedPuzzle) {
            AppPreferences.getInstance(this).putString("gameBoardLockTutorialSeen", "true");
        }
    }

    /**
     * The panel is hidden first and shown again only for a non-mystery puzzle whose description
     * has more than 10 characters. A 10-character text such as "A red barn" keeps it hidden. The
     * artist line is set only for names longer than 5 characters; otherwise the label keeps the
     * text it already has.
     */
    private void showImageInfo() {
        try {
            this.imageInfoPanel.setVisibility(View.GONE);
            String desc = this.description;
            String artistName = this.artist;
            if (desc != null && desc.length() > 10 && !this.isMystery) {
                this.imageDescLabel.setText(desc);
                if (artistName != null && artistName.length() > 5) {
                    this.imageArtistLabel.setText("By: " + artistName);
                }
                this.imageInfoPanel.setVisibility(View.VISIBLE);
            }
        } catch (Exception ex) {
            Utility.reportException(ex);
        }
    }

    /**
     * The build runs on a new thread. buildPuzzlePieces posts its own success result to the UI
     * thread, while any exception it throws is caught here and posted to the callback as the
     * Exception object itself, which the caller tells apart with instanceof.
     */
    private void buildPuzzlePiecesAsync(final Rect outerBounds, final Rect innerBounds, final ResultCallback callback) {
        Utility.logDebug("PuzzlePlayActivity", "buildPuzzlePieces");
        Thread pieceThread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    buildPuzzlePieces(outerBounds, innerBounds, callback);
                } catch (final Exception e) {
                    if (callback != null) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                callback.onResult(e);
                            }
                        });
                    }
                }
            }
        });
        pieceThread.start();
    }

    /**
     * Unlike showImageInfo, this panel is also shown for mystery puzzles. It is used after
     * completion. It fades in over durationMillis, and a tap on it hides it again.
     */
    private void showAltImageInfo(long durationMillis) {
        try {
            this.imageInfoPanelAlt.setVisibility(View.GONE);
            String desc = this.description;
            String artistName = this.artist;
            if (desc != null && desc.length() > 10) {
                this.imageDescAltLabel.setText(desc);
                if (artistName != null && artistName.length() > 5) {
                    this.imageArtistAltLabel.setText("By: " + artistName);
                }
                AlphaAnimation fadeInAnimation = new AlphaAnimation(0.0f, 1.0f);
                fadeInAnimation.setDuration(durationMillis);
                this.imageInfoPanelAlt.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        trackUserAction(0, "button_click");
                        imageInfoPanelAlt.setVisibility(View.GONE);
                    }
                });
                this.imageInfoPanelAlt.startAnimation(fadeInAnimation);
                this.imageInfoPanelAlt.setVisibility(View.VISIBLE);
            }
        } catch (Exception ex) {
            Utility.reportException(ex);
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    private void buildUi(final Bundle extras) {
        Utility.logDebug("PuzzlePlayActivity", "buildUI");
        if (extras != null) {
            try {
                this.adManager = AdManager.initialize(this);
                this.edgeFilterButton = findViewById(R.id.btnEdgeFilter);
                this.zoomableLayout = findViewById(R.id.zoomableLayout);
                this.puzzleBoard = findViewById(R.id.puzzleBoardView);
                this.optionsMenuButton = findViewById(R.id.btnOptionsMenu);
                this.homeMenuButton = findViewById(R.id.btnHomeMenu);
                this.panLockButton = findViewById(R.id.btnPanLock);
                this.pieceInventory = findViewById(R.id.pieceInventory);
                this.previewWindow = findViewById(R.id.pnlPreviewHolder);
                this.inventoryHolder = findViewById(R.id.pnlInventoryWholeHolder);
                this.completionViewHolder = findViewById(R.id.pnlCompletionViewHolder);
                this.nextPuzzleToPlayView = findViewById(R.id.nextPuzzleToPlayView);
                this.bannerAdHolder = findViewById(R.id.adViewBannerHolder);
                this.nativeAdHolder = findViewById(R.id.adViewNativeHolder);
                this.toastHolder = findViewById(R.id.pnlCustomToastHolder);
                this.toastMessageLabel = findViewById(R.id.lblToastMessage);
                this.tutorialView = findViewById(R.id.puzzleTutorialView);
                this.speechBubbleView = findViewById(R.id.speechBubbleBoardView);
                this.imageInfoPanel = findViewById(R.id.pnlImageInformation);
                this.imageDescLabel = findViewById(R.id.txtImageDesc);
                this.imageArtistLabel = findViewById(R.id.txtImageArtist);
                this.imageInfoPanelAlt = findViewById(R.id.pnlImageInformationAlt);
                this.imageDescAltLabel = findViewById(R.id.txtImageDescAlt);
                this.imageArtistAltLabel = findViewById(R.id.txtImageArtistAlt);
                this.completionView = findViewById(R.id.completionViewAlt);
                this.homeMenuFragment = HomeMenuFragment.newInstance(super.isLeftHandedLayout());
                this.gameOptionsFragment = GameOptionsFragment.newInstance(super.isLeftHandedLayout());
                // Two separate transactions add both fragments into the same holder view.
                getSupportFragmentManager().beginTransaction().add(R.id.optionsMenuFragmentHolder, this.homeMenuFragment).commit();
                getSupportFragmentManager().beginTransaction().add(R.id.optionsMenuFragmentHolder, this.gameOptionsFragment).commit();

                this.puzzleItemJson = extras.getString("puzzleItem", "");
                this.fromHistory = extras.getBoolean("fromHistory", false);
                this.templatedPuzzle = extras.getBoolean("templatedPuzzle", false);
                this.rotationEnabled = extras.getBoolean("rotationEnabled", false);
                this.puzzleUUID = extras.getString("puzzleUUID", "");
                this.metaDataPath = extras.getString("metaDataPath", "");
                this.puzzleImagePath = extras.getString("puzzleImagePath", "");
                this.coinAward = extras.getInt("puzzleCoinAward", 0);
                this.starAward = extras.getInt("puzzleStarAward", 0);

                // Has to run before showImageInfo a few lines below, which reads the isMystery,
                // artist and description values this sets.
                loadPuzzleMetadata(this.puzzleItemJson);

                // Everything that needs the puzzle image, from bounds to listeners to building,
                // runs only when the asset exists. Otherwise the else branch leaves after a short
                // delay.
                if (Utility.assetExists(this, this.puzzleImagePath)) {
                    // computeLayoutSizes returns an array whose entries 0, 1 and 3 to 6 are read
                    // by computeInnerBounds and computeOuterBounds. The board gets both
                    // rectangles, and the preview window gets the inner one.
                    int[] layoutSizes = Utility.computeLayoutSizes(this, getContentSize());
                    final Rect innerBounds = computeInnerBounds(layoutSizes);
                    final Rect outerBounds = computeOuterBounds(layoutSizes);
                    showImageInfo();
                    this.previewWindow.setBoundsAndListener(innerBounds, new PuzzlePreviewWindow.CloseListener() {
                        @Override
                        public void onClose() {
                            onPreviewWindowDismissed();
                        }
                    });
                    // dragContainer was found by showLoading during onCreate. The board and the
                    // inventory both register with this one container, which is how a piece moves
                    // between them.
                    this.dragContainer.setLeftHandedUI(this.leftHandedUI);
                    this.puzzleBoard.initialize(this.dragContainer, this.metaDataPath, this.puzzleImagePath, this.puzzleUUID, outerBounds, innerBounds, this.rotationEnabled);
                    this.pieceInventory.initialize(this.dragContainer, this.metaDataPath, this.puzzleImagePath, this.puzzleUUID, this.rotationEnabled, new PuzzlePieceInventoryAdapter.InventoryListener() {
                        @Override
                        public void onCountsChanged(int oldCount, int newCount) {
                            onInventoryItemCountChanged(oldCount, newCount);
                        }
                    });
                    this.magicZoomEnabled = AppPreferences.getInstance(this).getBoolean("isInGameMagicZoomOn", true);
                    this.zoomableLayout.setOnScaleChangedListener(new ZoomableLayout.OnTransformChangedListener() {
                        @Override
                        public void onTransformChanged(float scale, int x, int y, boolean needsRecenter) {
                            try {
                                onZoomChanged(scale, x, y, needsRecenter);
                            } catch (Exception e) {
                                Utility.reportException(e);
                            }
                        }

                        @Override
                        public void onGestureEnded() {
                            try {
                                refreshPanLockIcon();
                            } catch (Exception ex) {
                                Utility.reportException(ex);
                            }
                        }
                    });
                    // Completion from the board asks for a 500 ms preview delay and for the
                    // completion response to play. onPuzzleCompleted still refuses if the
                    // inventory holds any piece.
                    this.puzzleBoard.setOnPuzzleBoardCompleteListener(new PuzzleBoardView.BoardCompleteListener() {
                        @Override
                        public void onComplete() {
                            onPuzzleCompleted(500, true);
                        }
                    });
                    this.puzzleBoard.setOnPuzzleBoardSaveRequestListener(new PuzzleBoardView.BoardSaveListener() {
                        @Override
                        public void onSaveRequest() {
                            onSaveRequested(false);
                        }
                    });
                    // A drag that ended over no owner returns the piece to the inventory, unless
                    // the board already holds it, which would create a duplicate. Without a board,
                    // the inventory always takes it back.
                    this.pieceInventory.setOnItemDragEndWithNoOwnerListener(new PuzzlePieceInventory.PieceDropListener() {
                        @Override
                        public void onPieceDropped(int touchX, PuzzlePiece piece, boolean forceLock, boolean showReward) {
                            if (puzzleBoard != null) {
                                if (!puzzleBoard.containsPiece(piece)) {
                                    if (pieceInventory != null) {
                                        pieceInventory.insertPiece(touchX, piece, forceLock, showReward);
                                        Utility.logDebug("PuzzlePlayActivity", "setOnItemDragEndWithNoOwnerListener addItem 1");
                                    }
                                } else {
                                    Utility.logDebug("PuzzlePlayActivity", "This item is already available on the board ..");
                                }
                            } else if (pieceInventory != null) {
                                pieceInventory.insertPiece(touchX, piece, forceLock, showReward);
                                Utility.logDebug("PuzzlePlayActivity", "setOnItemDragEndWithNoOwnerListener addItem 2");
                            }
                        }
                    });
                    // The left-handed layout reverses the swipe direction that lifts a piece out
                    // of the inventory.
                    SwipeTouchListener.SwipeDirection swipeDirection = SwipeTouchListener.SwipeDirection.LEFT;
                    if (this.leftHandedUI) {
                        swipeDirection = SwipeTouchListener.SwipeDirection.RIGHT;
                    }
                    this.pieceInventory.setOnTouchListener(new SwipeTouchListener(this, swipeDirection, new SwipeTouchListener.SwipeCallback() {
                        @Override
                        public void onSwiped(InventoryItemViewHolder viewHolder) {
                            if (viewHolder != null && pieceInventory != null) {
                                viewHolder.startDrag(viewHolder.itemView);
                            }
                        }

                        @Override
                        public InventoryItemViewHolder findHolder(MotionEvent event) {
                            if (pieceInventory != null) {
                                return pieceInventory.findPieceHolderAt(event.getX(), event.getY());
                            }
                            return null;
                        }

                        @Override
                        public RectF getTouchBounds() {
                            if (puzzleBoard != null) {
                                int[] rect = new int[2];
                                puzzleBoard.getLocationOnScreen(rect);
                                return new RectF((float) rect[0], (float) rect[1], (float) (rect[0] + puzzleBoard.getWidth()), (float) (rect[1] + puzzleBoard.getHeight()));
                            }
                            return new RectF();
                        }
                    }));
                    this.backgroundDialog = new BoardBackgroundDialog(this, this.leftHandedUI, new BoardBackgroundDialog.BackgroundSelectedListener() {
                        @Override
                        public void onBackgroundSelected(PuzzleBackgroundItem item) {
                            if (item != null) {
                                applyBackgroundTheme(item);
                            }
                        }
                    });
                    // The background tile saved in the dialog is applied to the board and the
                    // inventory at start, before the player opens the picker.
                    PuzzleBackgroundItem selectedBackgroundItem = this.backgroundDialog.findSelectedTile();
                    if (puzzleBoard != null && pieceInventory != null) {
                        puzzleBoard.applyBackground(selectedBackgroundItem.getImagePath(), selectedBackgroundItem.isTiled());
                        pieceInventory.setInventoryBackgroundImage(selectedBackgroundItem.getInventoryImagePath());
                    }
                    this.musicDialog = new MusicSoundDialog(this, new MusicSoundDialog.MusicSelectionListener() {
                        @Override
                        public void onBackgroundTrackSelected(String backgroundTrackUrl) {
                            if (backgroundTrackUrl != null) {
                                setBackgroundMusic(backgroundTrackUrl);
                            }
                        }

                        @Override
                        public void onBackgroundMusicToggled() {
                            restoreBackgroundMusic();
                        }
                    });

                    this.optionsMenuButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            PuzzlePlayActivity.this.showOptionsMenu();
                        }
                    });
                    this.homeMenuButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            try {
                                showExtraMenu();
                            } catch (Exception ex) {
                                Utility.reportException(ex);
                            }
                        }
                    });
                    this.panLockButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            try {
                                togglePanLock();
                            } catch (Exception ex) {
                                Utility.reportException(ex);
                            }
                        }
                    });
                    this.edgeFilterButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            PuzzlePlayActivity.this.toggleEdgeFilter();
                        }
                    });
                    // An Exception result is reported and ends the activity. A true result hides
                    // the loading screen and then either reopens a finished board through
                    // tryRestoreCompleted or starts a normal session: background fade, tutorial
                    // check after 2 s, start analytics, ads and the piece-size diagnostics.
                    buildPuzzlePiecesAsync(outerBounds, innerBounds, new ResultCallback() {
                        @Override
                        public void onResult(Object data) {
                            if (!(data instanceof Exception)) {
                                Boolean piecesBuilt = (Boolean) data;
                                if (piecesBuilt) {
                                    Utility.logInfo("PuzzlePlayActivity", "buildPuzzlePieces callback");
                                    hideLoading();
                                    if (!tryRestoreCompleted()) {
                                        fadeOutBackground(1200);
                                        scheduleTutorialCheck(2000, false);

                                        // logGamePlayStart runs only after building, so the
                                        // totalPieceCount it sends is the real number of pieces.
                                        logGamePlayStart();
                                        loadBannerOrNativeAd();
                                        // showInterstitialAd only loads the interstitial when the
                                        // manager allows one, and the showFullscreenAd call right
                                        // after it asks the manager to show it.
                                        showInterstitialAd();
                                        showFullscreenAd();
                                        logInventoryPieceSizes();
                                    }
                                }
                            } else {
                                Utility.reportException((Exception) data);
                                finish();
                            }
                        }
                    });
                } else {
                    Utility.logDebug("PuzzlePlayActivity", "puzzle image does NOT exist!");
                    // Missing image: after 750 ms an error event is logged, then the player is
                    // sent home through the menu fragment, or the activity finishes if the
                    // fragment does not exist.
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            logEvent("game_error", "NoPuzzleImage", "NoPuzzleImage");
                            if (homeMenuFragment != null) {
                                Utility.logInfo("PuzzlePlayActivity", "home_request");
                                homeMenuFragment.goHome();
                                return;
                            }
                            finish();
                        }
                    }, 750);
                }
            } catch (Exception ex) {
                Utility.reportException(ex);
                finish();
            }
        } else {
            finish();
        }
    }

    /**
     * Ad-free players get nothing. Otherwise a ready banner takes precedence over a ready native
     * ad, and only the chosen holder is made visible. When neither is ready, both holders stay as
     * they are. The ad unit ids come from preferences with built-in defaults, and
     * "useOwnBannerWaterfall" switches the banner to the side-banner loader.
     */
    private void loadBannerOrNativeAd() {
        try {
            if (!PlayerProfile.getInstance(this).isAdFree() && this.adManager != null) {
                String adUnitId;
                if (this.adManager.isBannerReady()) {
                    this.bannerAdHolder.setVisibility(View.VISIBLE);
                    this.nativeAdHolder.setVisibility(View.GONE);
                    adUnitId = AppPreferences.getInstance(this).getString("adMobBannerAdUnitId", "ca-app-pub-0000000000000000/0000000000");
                    if (!AppPreferences.getInstance(this).getBoolean("useOwnBannerWaterfall", false)) {
                        this.adManager.showBanner(this, this.bannerAdHolder, this.leftHandedUI, adUnitId);
                    } else {
                        this.adManager.loadSideBanner(this, this.bannerAdHolder);
                    }
                } else if (this.adManager.isNativeReady()) {
                    this.bannerAdHolder.setVisibility(View.GONE);
                    this.nativeAdHolder.setVisibility(View.VISIBLE);
                    adUnitId = AppPreferences.getInstance(this).getString("adMobNativeAdUnitId", "ca-app-pub-0000000000000000/1111111111");
                    this.adManager.loadNativeAd(this, this.nativeAdHolder, this.leftHandedUI, adUnitId);
                }
            }
        } catch (Exception ex) {
            Utility.reportException(ex);
        }
    }

    /**
     * Static, so other screens can clear a puzzle's progress without a running game. It removes
     * the board state and the inventory state, then records the profile entry with the same
     * arguments deleteActiveHistory uses when forcePin is true.
     */
    public static void resetPuzzleProgress(Context context, String metaDataPath, boolean rotationEnabled, String puzzleUUID){
        PuzzleBoardView.resetBoardState(context, metaDataPath, rotationEnabled, puzzleUUID);
        PuzzlePieceInventory.deleteSavedStateFor(context, metaDataPath, rotationEnabled, puzzleUUID);
        PlayerProfile.getInstance(context).saveGameProgress(puzzleUUID, metaDataPath, rotationEnabled, false, true);
    }

    /**
     * Shown once, because the seen flag is written before the bubble appears. Left-handed mode
     * changes only the bubble drawable.
     */
    private void showBoardLockHint() {
        try {
            if (!AppPreferences.getInstance(this).getBoolean("isBoardLockHintSeen", false)) {
                AppPreferences.getInstance(this).putString("isBoardLockHintSeen", "true");
                if (this.leftHandedUI) {
                    this.speechBubbleView.showAnchoredTo(R.string.lock_board_hint, 114, 78, this.panLockButton, 8,
                            1, 1000, 5500, true, true, R.drawable.speech_bubble_up_left);
                    return;
                }
                this.speechBubbleView.showAnchoredTo(R.string.lock_board_hint, 114, 78, this.panLockButton, 8,
                        1, 1000, 5500, true, true, R.drawable.speech_bubble_up_right);
            }
        } catch (Exception ex) {
            Utility.reportException(ex);
        }
    }

    /**
     * Does nothing until both views exist. It deletes the inventory's saved state, clears the
     * board and updates the profile entry, with forcePin passed to the profile. buildPuzzlePieces
     * calls it for a fresh game, before any piece is placed.
     */
    private void deleteActiveHistory(boolean forcePin) {
        if (this.puzzleBoard != null && this.pieceInventory != null) {
            Utility.logDebug("PuzzlePlayActivity", "deleteActiveHistory -> " + forcePin);
            this.pieceInventory.deleteSavedState();
            this.puzzleBoard.clear();
            PlayerProfile.getInstance(this).saveGameProgress(this.puzzleUUID, this.metaDataPath, this.rotationEnabled, false, forcePin);
        }
    }

    /**
     * Same once-only pattern as the board-lock hint, anchored to the edge-filter button.
     */
    private void showEdgeFilterHint() {
        try {
            if (!AppPreferences.getInstance(this).getBoolean("isEdgeFilterHintSeen", false)) {
                AppPreferences.getInstance(this).putString("isEdgeFilterHintSeen", "true");
                if (this.leftHandedUI) {
                    this.speechBubbleView.showAnchoredTo(R.string.edge_filter_hint, 114, 78, this.edgeFilterButton, 8,
                            1, 1000, 5500, true, true, R.drawable.speech_bubble_left);
                    return;
                }
                this.speechBubbleView.showAnchoredTo(R.string.edge_filter_hint, 114, 78, this.edgeFilterButton, 8,
                        1, 1000, 5500, true, true, R.drawable.speech_bubble_right);
            }
        } catch (Exception ex) {
            Utility.reportException(ex);
        }
    }

    /**
     * The visible inventory pieces are first placed on the board inside the visible zoom area,
     * exactly as in scatterPieces. The solve then runs on a separate thread, which is handed the
     * main-thread handler.
     */
    private void autoPlay() {
        if (puzzleBoard != null && pieceInventory != null) {
            puzzleBoard.placePieces(pieceInventory.extractVisiblePieces(), zoomableLayout.getArea(), leftHandedUI);
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        puzzleBoard.startAutoSolve(handler, false);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }).start();
        }
    }

    /**
     * The preview bitmap and delay go to the completion view together with awards and the play
     * time in seconds, which is the milliseconds value divided by 1000. After the view is started,
     * finish analytics are logged, then puzzleCompleted is set so that later save requests stop,
     * then the saved progress is removed and the next puzzles are fetched.
     */
    private void showCompletionView(long delay, boolean playResponse, Bitmap bitmapPreview) {
        try {
            this.completionViewHolder.setVisibility(View.VISIBLE);
            this.completionView.showCompletion(playResponse, delay, this.puzzleUUID, this.metaDataPath, this.puzzleImagePath, bitmapPreview, this.coinAward,
                    this.starAward, this.puzzleBoard.getGamePlayDuration() / 1000, this.totalPieceCount, this.rotationEnabled,
                    new PuzzleCompletionFullScreenView.CompletionListener() {
                        @Override
                        public void onShowRequested() {
                            PuzzlePlayActivity.this.completionViewHolder.setVisibility(View.VISIBLE);
                            PuzzlePlayActivity.this.bannerAdHolder.setVisibility(View.INVISIBLE);
                            PuzzlePlayActivity.this.nativeAdHolder.setVisibility(View.INVISIBLE);
                            if (PuzzlePlayActivity.this.adManager != null) {
                                PuzzlePlayActivity.this.adManager.destroyAll();
                            }
                        }

                        @Override
                        public void onShowStarted() {
                            PuzzlePlayActivity.this.completionViewHolder.setVisibility(View.VISIBLE);
                        }

                        @Override
                        public void onHideDone() {
                            PuzzlePlayActivity.this.completionView.slideInMenu(200, playResponse, new ResultCallback() {
                                @Override
                                public void onResult(Object data) {
                                    PuzzlePlayActivity.this.inventoryHolder.setVisibility(View.INVISIBLE);
                                    PuzzlePlayActivity.this.showAltImageInfo(300);
                                    PuzzlePlayActivity.this.showNextPuzzleList(500);
                                }
                            });
                        }
                    });
            // Must come before deleteActiveHistory, because it reads the board's play duration
            // while the board still holds the finished game.
            logGamePlayFinish();
            this.puzzleCompleted = true;
            deleteActiveHistory(false);
            maybeLoadNextPuzzles();
        } catch (Exception ex) {
            Utility.reportException(ex);
        }
    }

    /**
     * Triggered only by a change from an empty to a non-empty inventory, such as 0 to 5 after a
     * sweep. A second change from 0 within the same second is ignored while the check is pending.
     * After one second, if filters hide every inventory item, the edge filter is switched off
     * first, with the icon chosen by whether edge pieces remain, and if nothing is visible even
     * then, the bounding-box filter is removed.
     */
    private void onInventoryItemCountChanged(int oldCount, int newCount) {
        if (oldCount == 0 && newCount > 0 && !this.inventoryCheckPending) {
            Utility.logInfo("PuzzlePlayActivity", "onInventoryItemCountChanged " + oldCount + " - " + newCount);
            this.inventoryCheckPending = true;
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (pieceInventory != null && pieceInventory.getVisibleItemsCount() == 0 && pieceInventory.getHiddenItemsCount() > 0) {
                        if (pieceInventory.isEdgeFilterOn()) {
                            pieceInventory.setEdgeFilter(false, pieceInventory.getEdgeItemsCount() == 0);
                            if (pieceInventory.getEdgeItemsCount() == 0) {
                                edgeFilterButton.setImageDrawableResource(R.drawable.ic_extension_white_48dp);
                            } else {
                                edgeFilterButton.setImageDrawableResource(R.drawable.ic_extension_half_edge_white_48dp);
                            }
                        }
                        if (pieceInventory.hasBoundingBox() && pieceInventory.getVisibleItemsCount() == 0 && pieceInventory.getHiddenItemsCount() > 0) {
                            pieceInventory.setBoundingBoxInventoryFilter(null);
                        }
                    }
                    inventoryCheckPending = false;
                }
            }, 1000);
        }
    }

    /**
     * Writes music-on to the preferences, stops the current track, and restarts 500 ms after the
     * stop completes. The URL is only sent to analytics; startMusic takes no argument.
     */
    private void setBackgroundMusic(final String backgroundTrackUrl) {
        if (this.puzzleBoard != null) {
            AppPreferences.getInstance(this).putString("isInGameBackgroundMusicOn", "true");
            this.puzzleBoard.stopMusic(new ResultCallback() {
                @Override
                public void onResult(Object data) {
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            puzzleBoard.startMusic();
                        }
                    }, 500);
                }
            });
            logEvent("game_options", "background_music", backgroundTrackUrl);
        }
    }

    /**
     * Follows the saved music preference, which defaults to on.
     */
    private void restoreBackgroundMusic() {
        if (AppPreferences.getInstance(this).getBoolean("isInGameBackgroundMusicOn", true)) {
            this.puzzleBoard.startMusic();
        } else {
            this.puzzleBoard.stopMusic(null);
        }
    }

    /**
     * The menu's preview option is reset first. The window is open when this runs, so the toggle
     * that follows closes it.
     */
    private void onPreviewWindowDismissed() {
        if (this.gameOptionsFragment != null) {
            this.gameOptionsFragment.resetPreviewImage();
        }
        togglePreviewWindow();
    }

    /**
     * Refused for mystery puzzles, with a toast and the menu option reset. A hidden window is
     * opened: the bitmap is made only once, because hasImage keeps the cached one, then the window
     * is shown with the last filtered zoom area marked and the size dialog opens. A visible window
     * is reset instead.
     */
    private void togglePreviewWindow() {
        try {
            if (this.isMystery) {
                if (this.gameOptionsFragment != null) {
                    this.gameOptionsFragment.resetPreviewImage();
                }
                showToastRes(R.string.option_unavailable_in_mystery_puzzle);
                return;
            }
            if (this.puzzleBoard != null && this.previewWindow != null) {
                if (this.previewWindow.getVisibility() == View.GONE) {
                    // Starts at 5, which is used on low-memory devices. The preview size is always
                    // requested with 5, whatever quality the bitmap later uses.
                    int quality = 5;
                    int[] previewSize = this.puzzleBoard.getPreviewSize(5);
                    // The saved scale turns into a ratio of 100 divided by the scale, so a saved
                    // scale of 50 gives 2.0 and a scale of 200 gives 0.5.
                    float sizeRatio = 100.0f / ImageSizeDialog.getSavedScale(this);
                    if (!this.previewWindow.hasImage()) {
                        // lower quality on devices with more memory headroom, higher otherwise
                        if (Utility.isMemoryAbove(256)) {
                            quality = 3;
                        } else if (!Utility.isLowMemory()) {
                            quality = 4;
                        }
                        Bitmap previewBitmap = this.puzzleBoard.getPreviewBitmap(quality);
                        this.previewWindow.setBitmap(previewBitmap, 5.0f, sizeRatio, previewSize[0], previewSize[1]);
                    }
                    this.previewWindow.show();
                    Rect zoomRect = computeZoomRect(this.lastZoomX, this.lastZoomY, this.lastScale);
                    this.previewWindow.setZoomBoundingBox(zoomRect);
                    new ImageSizeDialog(this, 2500, this.leftHandedUI, new ImageSizeDialog.ScaleListener() {
                        @Override
                        public void onScaleChanged(int newSize) {
                            // Sizes of 0 or below are ignored, since 100.0f / 0 would be infinite.
                            if (newSize > 0 && previewWindow != null) {
                                previewWindow.resizeImage(5.0f, 100.0f / newSize);
                            }
                        }
                    }).show();
                } else {
                    this.previewWindow.reset();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Refused for mystery puzzles like the preview. A visible ghost image fades out with no delay.
     * Otherwise the board background is animated to the saved alpha, with a step of 2 on devices
     * with more than 256 of memory, 4 on low memory and 3 otherwise. The alpha dialog then accepts
     * values from 1 to 255.
     */
    private void showGhostImage() {
        try {
            if (this.isMystery) {
                if (this.gameOptionsFragment != null) {
                    this.gameOptionsFragment.resetGhostImage();
                }
                showToastRes(R.string.option_unavailable_in_mystery_puzzle);
            } else if (this.puzzleBoard != null) {
                if (this.puzzleBoard.isGhostVisible()) {
                    this.puzzleBoard.fadeBoardOut(0);
                } else {
                    int fadeStep;
                    int savedAlphaTarget = GhostAlphaDialog.getSavedAlpha(this);
                    if (Utility.isMemoryAbove(256)) {
                        fadeStep = 2;
                    } else if (Utility.isLowMemory()) {
                        fadeStep = 4;
                    } else {
                        fadeStep = 3;
                    }
                    this.puzzleBoard.setBackgroundAlphaAnimated(savedAlphaTarget, fadeStep);
                    new GhostAlphaDialog(this, 2500, this.leftHandedUI, new GhostAlphaDialog.AlphaChangeListener() {
                        @Override
                        public void onAlphaChanged(int newTargetAlpha) {
                            if (newTargetAlpha > 0 && newTargetAlpha < 256 && puzzleBoard != null) {
                                puzzleBoard.setBackgroundPreviewAlpha(newTargetAlpha);
                            }
                        }
                    }).show();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void showNextPuzzleList(long delay) {
        try {
            // Continues only when there is at least one suggestion and the view exists and is
            // still GONE, so a list that is already on screen is not shown again. runOnUiThread
            // runs at once on the main thread and posts from any other thread.
            if (!(this.nextPuzzles == null || this.nextPuzzles.size() <= 0 || this.nextPuzzleToPlayView == null || this.nextPuzzleToPlayView.getVisibility() != View.GONE)) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (nextPuzzleToPlayView != null) {
                            nextPuzzleToPlayView.display(delay, nextPuzzles, false, -1);
                        }
                    }
                });
            }
        } catch (Exception ex) {
            Utility.reportException(ex);
        }
    }

    /**
     * Shows the fullscreen ad once the board and the inventory together hold 15 items or fewer,
     * for example 3 board items and 10 inventory items. The flag is set first, so later calls from
     * onResume, saves or completion attempts skip it.
     */
    private void requestNextPuzzles() {
        try {
            if (!this.fullscreenAdRequested && this.puzzleBoard != null && this.pieceInventory != null && this.puzzleBoard.getItemCount() + this.pieceInventory.getAllItemsCount() <= 15) {
                this.fullscreenAdRequested = true;
                showFullscreenAd();
            }
        } catch (Exception ex) {
            Utility.reportException(ex);
        }
    }

    private void showInterstitialAd() {
        try {
            // Loads the interstitial only when the player is not ad-free, a manager exists, and
            // the manager says an interstitial is due now.
            if (!(PlayerProfile.getInstance(this).isAdFree() || this.adManager == null || !this.adManager.shouldShowInterstitialNow())) {
                this.adManager.loadInterstitial(this);
            }
        } catch (Exception ex) {
            Utility.reportException(ex);
        }
    }

    private void showFullscreenAd() {
        if (this.adManager != null) {
            this.adManager.showInterstitial(this);
        }
    }

    /**
     * Both stores save before hasSavedState is checked, so the check sees what was just written.
     * With saved data, the entry is built from the puzzle JSON plus a progress percent. Without
     * it, or when no entry can be built, the profile entry is removed, but only when forcePin is
     * true.
     */
    private synchronized void saveActiveHistory(final boolean forcePin) {
        // A save already running on another thread makes this call wait until it ends, then save
        // again. The flag is cleared only after both stores and the profile entry have been handled.
        if (!this.savingHistory) {
            this.savingHistory = true;
            long saveStartTimestamp = new Date().getTime();
            Utility.logDebug("PuzzlePlayActivity", "saveActiveHistory -> start");
            if (this.puzzleBoard != null && this.pieceInventory != null) {
                this.pieceInventory.saveCurrentState();
                this.puzzleBoard.saveState();
                if (this.puzzleBoard.hasSavedState() || this.pieceInventory.hasSavedState()) {
                    try {
                        int percent;
                        int totalCount = this.puzzleBoard.getItemCount() + this.pieceInventory.getAllItemsCount();
                        if (this.totalPieceCount <= 0 || totalCount > this.totalPieceCount) {
                            percent = 0;
                        } else {
                            // Percent of pieces no longer counted as separate items, clamped to
                            // 1..99. With 100 pieces and 20 board plus 30 inventory items, max(100
                            // - 50 - 1, 0) = 49 gives 49%. A brand-new game with 100 items gives
                            // 0, which is raised to 1, so a saved game never reads 0% and an
                            // unfinished one never reads 100%.
                            percent = (int) (((((float) Math.max(this.totalPieceCount - totalCount - 1, 0)) * 100.0f) * 1.0f) / ((float) this.totalPieceCount) * 1.0f);
                            if (percent > 99) {
                                percent = 99;
                            }
                            if (percent < 1) {
                                percent = 1;
                            }
                        }
                        // The entry is rebuilt from the original catalog JSON each time, so any
                        // fields the entry carries besides the rotation flag, cut path and percent
                        // come from that JSON, not from the board.
                        CatalogItem metaData = CatalogItem.fromGameState(this.puzzleItemJson, true, this.rotationEnabled, this.metaDataPath, percent);
                        if (metaData != null) {
                            PlayerProfile.getInstance(this).saveHistory(metaData, forcePin);
                        } else {
                            Utility.logDebug("PuzzlePlayActivity", "saveActiveHistory -> deleteActiveHistory -> NoPuzzleListSectionItem");
                            if (forcePin) {
                                deleteActiveHistory(true);
                            }
                        }
                    } catch (Exception ex) {
                        Utility.reportException(ex);
                    }
                } else {
                    Utility.logDebug("PuzzlePlayActivity", "saveActiveHistory -> deleteActiveHistory -> NoSavedState");
                    if (forcePin) {
                        deleteActiveHistory(true);
                    }
                }
            }
            Utility.logDebug("PuzzlePlayActivity", "saveActiveHistory -> " + (new Date().getTime() - saveStartTimestamp));
            this.savingHistory = false;
        }
    }

    /**
     * Skips starting a thread while a save is in progress. The duration it logs measures only the
     * thread start, not the save.
     */
    private void saveActiveHistoryAsync(final boolean forcePin) {
        if (!this.savingHistory) {
            long saveStartTimestamp = new Date().getTime();
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        saveActiveHistory(forcePin);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }).start();
            Utility.logDebug("PuzzlePlayActivity", "saveActiveHistoryAsync -> " + (new Date().getTime() - saveStartTimestamp));
        }
    }

    /**
     * Sends the finish parameters, including the play time in seconds, unless the puzzle is
     * templated. When ads and rewarded video are available, a second event split by tablet or
     * phone is logged with the same parameters.
     */
    private void logGamePlayFinish() {
        try {
            Bundle rewardParams = new Bundle();
            rewardParams.putBoolean("history", this.fromHistory);
            rewardParams.putBoolean("rotating", this.rotationEnabled);
            rewardParams.putString("puzzle_id", this.puzzleUUID);
            rewardParams.putString("puzzle_cut", this.metaDataPath);
            rewardParams.putInt("piece_count", this.totalPieceCount);
            rewardParams.putInt("award_coins", this.coinAward);
            rewardParams.putInt("award_stars", this.starAward);
            rewardParams.putBoolean("isMystery", this.isMystery);
            rewardParams.putLong("game_duration", this.puzzleBoard.getGamePlayDuration() / 1000);
            rewardParams.putBoolean("leftHandedUI", this.leftHandedUI);
            rewardParams.putBoolean("reward_booster", AppPreferences.getInstance(this).getBoolean("hasActiveRewardBooster", false));
            if (!this.templatedPuzzle) {
                Utility.logEvent(getApplicationContext(), "game_play_finish", rewardParams);
                if (PlayerProfile.isAdsAvailable() && PlayerProfile.getInstance(this).isVideoAvailable()) {
                    if (Utility.isTablet(this)) {
                        Utility.logEvent(getApplicationContext(), "ad_game_finish_tablet", rewardParams);
                    } else {
                        Utility.logEvent(getApplicationContext(), "ad_game_finish_mobile", rewardParams);
                    }
                }
            }
        } catch (Exception ex) {
            Utility.reportException(ex);
        }
    }

    /**
     * Same parameters as the finish event except the duration, and likewise skipped for templated
     * puzzles.
     */
    private void logGamePlayStart() {
        try {
            Bundle rewardParams = new Bundle();
            rewardParams.putBoolean("history", this.fromHistory);
            rewardParams.putBoolean("rotating", this.rotationEnabled);
            rewardParams.putString("puzzle_id", this.puzzleUUID);
            rewardParams.putString("puzzle_cut", this.metaDataPath);
            rewardParams.putInt("piece_count", this.totalPieceCount);
            rewardParams.putInt("award_coins", this.coinAward);
            rewardParams.putInt("award_stars", this.starAward);
            rewardParams.putBoolean("isMystery", this.isMystery);
            rewardParams.putBoolean("leftHandedUI", this.leftHandedUI);
            rewardParams.putBoolean("reward_booster", AppPreferences.getInstance(this).getBoolean("hasActiveRewardBooster", false));
            if (!this.templatedPuzzle) {
                Utility.logEvent(getApplicationContext(), "game_play_start", rewardParams);
            }
        } catch (Exception ex) {
            Utility.reportException(ex);
        }
    }

    /**
     * With "enableFirstTemplatedTutorial" off, or when forced, the classic tutorial in
     * showPuzzleTutorial runs. Otherwise each call shows at most one step, in this order:
     * dragging, rotation (rotating puzzles only), zoom (magic zoom on and more than 200 pieces),
     * edge-filter hint, options menu, extra menu, board lock (more than 200 pieces). Each step
     * marks itself seen at once.
     */
    private void showTutorial(boolean force) {
        if (AppPreferences.getInstance(this).getBoolean("enableFirstTemplatedTutorial", false)) {
            if (force) {
                showPuzzleTutorial(force);
                return;
            }
            boolean generalTutorialSeen = AppPreferences.getInstance(this).getBoolean("isGameTutorialSeen", false);
            boolean zoomTutorialSeen = AppPreferences.getInstance(this).getBoolean("isGameZoomOnlyTutorialSeen", false);
            boolean isMagicZoomOn = AppPreferences.getInstance(this).getBoolean("isInGameMagicZoomOn", true);
            boolean rotationTutorialSeen = AppPreferences.getInstance(this).getBoolean("isGameRotatingTutorialSeen", false);
            boolean draggingTutorialSeen = AppPreferences.getInstance(this).getBoolean("gameDraggingTutorialSeen", false);
            boolean edgeFilterTutorialSeen = AppPreferences.getInstance(this).getBoolean("gameEdgeFilterTutorialSeen", false);
            boolean boardLockTutorialSeen = AppPreferences.getInstance(this).getBoolean("gameBoardLockTutorialSeen", false);
            boolean gameOptionTutorialSeen = AppPreferences.getInstance(this).getBoolean("gameOptionMenuTutorialSeen", false);
            boolean extraMenuTutorialSeen = AppPreferences.getInstance(this).getBoolean("gameExtraMenuTutorialSeen", false);

            if (!generalTutorialSeen) {
                AppPreferences.getInstance(this).putString("firstTemplatedTutorialSeen", "true");
                // Each step records its seen flag when it starts, so the tutorial view's finish
                // and skip callbacks have nothing left to do.
                PuzzleTutorialView.TutorialListener emptyListener = new PuzzleTutorialView.TutorialListener() {
                    @Override
                    public void onFinish() {
                    }

                    @Override
                    public void onSkip() {
                    }
                };
                if (!draggingTutorialSeen) {
                    logEvent("tutorial_begin", "tutorial", "started");
                    // These steps let touches pass through to the board, unlike the classic
                    // tutorial, which blocks them.
                    this.tutorialView.setTouchPassThrough(true);
                    this.tutorialView.setPuzzleAreaFrame(this.puzzleBoard.getPuzzlePlayArea());
                    this.tutorialView.startTutorialWithZoomTip(emptyListener);
                    AppPreferences.getInstance(this).putString("gameDraggingTutorialSeen", "true");
                } else if (!rotationTutorialSeen && this.rotationEnabled) {
                    this.tutorialView.setTouchPassThrough(true);
                    this.tutorialView.setPuzzleAreaFrame(this.puzzleBoard.getPuzzlePlayArea());
                    this.tutorialView.startTapToRotateTutorial(emptyListener);
                    AppPreferences.getInstance(this).putString("isGameRotatingTutorialSeen", "true");
                } else if (isMagicZoomOn && !zoomTutorialSeen && this.totalPieceCount > 200) {
                    this.tutorialView.setTouchPassThrough(true);
                    this.tutorialView.setPuzzleAreaFrame(this.puzzleBoard.getPuzzlePlayArea());
                    this.tutorialView.startZoomPanTutorial(emptyListener);
                    AppPreferences.getInstance(this).putString("isGameZoomOnlyTutorialSeen", "true");
                } else if (!edgeFilterTutorialSeen) {
                    showEdgeFilterHint();
                    AppPreferences.getInstance(this).putString("gameEdgeFilterTutorialSeen", "true");
                } else if (!gameOptionTutorialSeen) {
                    this.tutorialView.setTouchPassThrough(true);
                    this.tutorialView.setPuzzleAreaFrame(this.puzzleBoard.getPuzzlePlayArea());
                    this.tutorialView.startModeOptionsTutorial(emptyListener);
                    AppPreferences.getInstance(this).putString("gameOptionMenuTutorialSeen", "true");
                } else if (!extraMenuTutorialSeen) {
                    this.tutorialView.setTouchPassThrough(true);
                    this.tutorialView.setPuzzleAreaFrame(this.puzzleBoard.getPuzzlePlayArea());
                    this.tutorialView.startSettingsTutorial(emptyListener);
                    AppPreferences.getInstance(this).putString("gameExtraMenuTutorialSeen", "true");
                } else if (!boardLockTutorialSeen && this.totalPieceCount > 200) {
                    showBoardLockHint();
                    AppPreferences.getInstance(this).putString("gameBoardLockTutorialSeen", "true");
                }
                // Uses the flags as they were read at the start of this call, so the tutorial is
                // recorded as complete only on a call after every step had already been seen.
                if (draggingTutorialSeen && rotationTutorialSeen && zoomTutorialSeen && edgeFilterTutorialSeen && gameOptionTutorialSeen && extraMenuTutorialSeen && boardLockTutorialSeen) {
                    logEvent("tutorial_complete", "tutorial", "ended");
                    AppPreferences.getInstance(this).putString("isGameTutorialSeen", "true");
                }
            }
        } else {
            showPuzzleTutorial(force);
        }
    }

    /**
     * Runs on the build thread. Both paths have to be non-empty, otherwise the
     * IllegalArgumentException reaches the async wrapper and the activity finishes. After each
     * slow step isLoading is checked, and when it has been cleared the method returns without
     * calling back. Every exit stops the performance trace.
     */
    private void buildPuzzlePieces(Rect outerBounds, Rect innerBounds, ResultCallback successCallback) {
        Trace myTrace = FirebasePerformance.startTrace("PuzzlePlayActivity->doBuildPuzzlePieces");
        if (this.metaDataPath.length() <= 0 || this.puzzleImagePath.length() <= 0) {
            IllegalArgumentException ex = new IllegalArgumentException();
            myTrace.stop();
            throw ex;
        }
        int removedCount = 0;
        // fromHistory is decided by the saved state that really exists, not by the intent. A fresh
        // game first removes any stale progress entry.
        boolean loadFromHistory = this.pieceInventory.hasSavedState() || this.puzzleBoard.hasSavedState();
        if (loadFromHistory) {
            this.fromHistory = true;
        } else {
            this.fromHistory = false;
        }
        if (!this.fromHistory) {
            deleteActiveHistory(false);
        }
        // The last argument is rotationEnabled only for a fresh game. A restored game loads its
        // pieces with it off, because saved positions are reapplied below.
        ArrayList<PuzzlePiece> pieces = PieceJsonCodec.loadPieces(this, this.metaDataPath, this.puzzleImagePath, outerBounds, innerBounds, true, this.fromHistory ? false : this.rotationEnabled);
        this.totalPieceCount = pieces.size();
        if (!this.isLoading) {
            myTrace.stop();
            return;
        }
        if (this.fromHistory) {
            // Saved JSON is checked and possibly repaired first. The inventory then restores from
            // it, and the board counts its matching pieces. In the two count arrays, entry 0 feeds
            // loadedPieces and entry 1 feeds the total compared with totalPieceCount.
            restoreSavedPieces(pieces, outerBounds, this.rotationEnabled);
            int[] innerPieceCounts = pieceInventory.restoreSavedPieces(pieces, this);
            if (!this.isLoading) {
                myTrace.stop();
                return;
            }
            int[] countersX = puzzleBoard.countMatchingPieces(pieces);
            int loadedPieces = innerPieceCounts[0] + countersX[0];
            int totalLoadedPieces = innerPieceCounts[1] + countersX[1];
            if (!this.isLoading) {
                myTrace.stop();
                return;
            }
            if (loadedPieces >= 1) {
                // For 100 pieces with 60 restored to the inventory and 38 to the board, this reads
                // "100-98(i:60,b:38)", and the branch below appends "+2".
                String alertMessage = "" + this.totalPieceCount + "-" + totalLoadedPieces + "(i:" + innerPieceCounts[1] + ",b:" + countersX[1] + ")";
                if (totalLoadedPieces < this.totalPieceCount) {
                    int additionalCount = 0;
                    // Fewer pieces were restored than exist: every piece that neither side holds
                    // is put back at the front of the inventory, with forceLock true and no
                    // reward.
                    for (PuzzlePiece piece : pieces) {
                        if (!puzzleBoard.containsPiece(piece) && !pieceInventory.containsPiece(piece)) {
                            additionalCount++;
                            pieceInventory.insertPiece(0, piece, true, false);
                        }
                    }
                    String message = alertMessage + "+" + String.valueOf(additionalCount);
                    Utility.logDebug("PuzzlePlayActivity", "Inner pieces less than total " + message);
                    logEvent("game_error", "loaded_less_pieces", message);
                } else if (totalLoadedPieces > this.totalPieceCount) {
                    // More pieces were restored than exist: visible inventory items that the board
                    // also holds are removed. The loop runs backwards so that removing index k
                    // does not shift the indexes still to be visited.
                    int inventoryItemsCount = pieceInventory.getVisibleItemsCount() - 1;
                    if (inventoryItemsCount >= 0) {
                        for (int k = inventoryItemsCount; k >= 0; k--) {
                            PuzzlePiece piece = pieceInventory.getAdapter().getPieces().get(k);
                            if (puzzleBoard.containsPiece(piece)) {
                                removedCount++;
                                pieceInventory.getAdapter().removeAt(k, true);
                            }
                        }
                    }
                    String message = alertMessage + "-" + String.valueOf(removedCount);
                    Utility.logDebug("PuzzlePlayActivity", "Inner pieces more than total " + message);
                    logEvent("game_error", "loaded_more_pieces", message);
                }
                if (!this.isLoading) {
                    myTrace.stop();
                    return;
                }
                if (successCallback != null) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            successCallback.onResult(true);
                        }
                    });
                }
                myTrace.stop();
                return;
            }
            // The saved state was reported but held no piece, so the progress is removed and the
            // game starts fresh. For rotating puzzles the pieces are loaded again with rotation
            // on, because the first load turned it off.
            Utility.logDebug("PuzzlePlayActivity", "doBuildPuzzlePieces load from history request but no history found!");
            deleteActiveHistory(false);
            if (this.rotationEnabled) {
                pieces = PieceJsonCodec.loadPieces(this, this.metaDataPath, this.puzzleImagePath, outerBounds, innerBounds, true, true);
            }
        }
        if (!this.isLoading) {
            myTrace.stop();
            return;
        }
        // Fresh setup: every piece goes to the inventory and the board starts with an empty list.
        this.pieceInventory.setPieces(pieces, this);
        this.puzzleBoard.setItems(new ArrayList<>());
        if (successCallback != null) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    successCallback.onResult(true);
                }
            });
        }
        myTrace.stop();
    }

    /**
     * The full tutorial runs when the story is unseen, when a rotating puzzle's rotation tip is
     * unseen, or when forced. Its third argument is true for more than 130 pieces. Otherwise the
     * zoom-and-pan tutorial runs only for a new game of more than 200 pieces with magic zoom on.
     * Both end with showPreviewHint, which does nothing when forced.
     */
    private void showPuzzleTutorial(final boolean force) {
        boolean storyTutorialSeen = AppPreferences.getInstance(this).getBoolean("isGameTutorialSeen", false);
        boolean zoomTutorialSeen = AppPreferences.getInstance(this).getBoolean("isGameZoomOnlyTutorialSeen", false);
        boolean isMagicZoomOn = AppPreferences.getInstance(this).getBoolean("isInGameMagicZoomOn", true);
        boolean rotationTutorialSeen = AppPreferences.getInstance(this).getBoolean("isGameRotatingTutorialSeen", false);
        if (!storyTutorialSeen || ((this.rotationEnabled && !rotationTutorialSeen) || force)) {
            this.tutorialView.setTouchPassThrough(false);
            this.tutorialView.setPuzzleAreaFrame(this.puzzleBoard.getPuzzlePlayArea());
            this.tutorialView.startTutorial(!storyTutorialSeen || force, this.rotationEnabled, this.totalPieceCount > 130, new PuzzleTutorialView.TutorialListener() {
                @Override
                public void onSkip() {
                    AppPreferences.getInstance(PuzzlePlayActivity.this).putString("isGameTutorialSeen", "true");
                    if (rotationEnabled) {
                        AppPreferences.getInstance(PuzzlePlayActivity.this).putString("isGameRotatingTutorialSeen", "true");
                    }
                    showPreviewHint(force);
                }

                @Override
                public void onFinish() {
                    AppPreferences.getInstance(PuzzlePlayActivity.this).putString("isGameTutorialSeen", "true");
                    if (rotationEnabled) {
                        AppPreferences.getInstance(PuzzlePlayActivity.this).putString("isGameRotatingTutorialSeen", "true");
                    }
                    showPreviewHint(force);
                }
            });
        } else if (isMagicZoomOn && !zoomTutorialSeen && this.totalPieceCount > 200 && !this.fromHistory) {
            this.tutorialView.setTouchPassThrough(false);
            this.tutorialView.startZoomPanTutorial(new PuzzleTutorialView.TutorialListener() {
                @Override
                public void onSkip() {
                    AppPreferences.getInstance(PuzzlePlayActivity.this).putString("isGameZoomOnlyTutorialSeen", "true");
                    showPreviewHint(force);
                }

                @Override
                public void onFinish() {
                    AppPreferences.getInstance(PuzzlePlayActivity.this).putString("isGameZoomOnlyTutorialSeen", "true");
                    showPreviewHint(force);
                }
            });
        }
    }

    /**
     * Called from onDestroy. For an unfinished game with at least one board item and more than one
     * item in total, a missing profile entry triggers a save on the calling thread when there are
     * unsaved changes, then a second check that logs an error if the entry is still missing. For a
     * finished game, leftover progress is removed.
     */
    private void verifyProgressSaved() {
        try {
            if (this.puzzleBoard != null && this.pieceInventory != null && !this.isLoading && !this.puzzleCompleted) {
                if (this.puzzleBoard.getItemCount() > 0 && this.puzzleBoard.getItemCount() + this.pieceInventory.getAllItemsCount() > 1) {
                    if (PlayerProfile.getInstance(this).hasSavedGame(this.puzzleUUID, this.metaDataPath, this.rotationEnabled)) {
                        Utility.logInfo("PuzzlePlayActivity", "We are good! game progress is saved!");
                    } else {
                        Utility.logDebug("PuzzlePlayActivity", "Progress is NOT saved! b: " + this.puzzleBoard.getItemCount() + ", " + this.puzzleBoard.hasUnsavedChanges() + " i: " + this.pieceInventory.getAllItemsCount() + ", " + this.pieceInventory.hasUnsavedChanges());
                        if (this.puzzleBoard.hasUnsavedChanges() || this.pieceInventory.hasUnsavedChanges()) {
                            // Called directly rather than through saveActiveHistoryAsync, so the
                            // save happens before the activity finishes tearing down.
                            saveActiveHistory(true);
                        }
                        if (PlayerProfile.getInstance(this).hasSavedGame(this.puzzleUUID, this.metaDataPath, this.rotationEnabled)) {
                            Utility.logDebug("PuzzlePlayActivity", "Progress data is NOW available");
                        } else {
                            Utility.logDebug("PuzzlePlayActivity", "Progress data is NOT available");
                            String errorMessage = "Progress is NOT saved! b: " + this.puzzleBoard.getItemCount() + ", " + this.puzzleBoard.hasUnsavedChanges() + " i: " + this.pieceInventory.getAllItemsCount() + ", " + this.pieceInventory.hasUnsavedChanges();
                            logEvent("game_error", "doEndGameSanityChecks", errorMessage);
                            Utility.logError("PuzzlePlayActivity", errorMessage, new Exception("PuzzlePlayActivity -> doEndGameSanityChecks"));
                        }
                        Utility.logDebug("PuzzlePlayActivity", "Progress is NOT saved! b: " + this.puzzleBoard.getItemCount() + ", " + this.puzzleBoard.hasUnsavedChanges() + " i: " + this.pieceInventory.getAllItemsCount() + ", " + this.pieceInventory.hasUnsavedChanges());
                    }
                }
            } else if (this.puzzleBoard != null && this.pieceInventory != null && !this.isLoading && this.puzzleCompleted && PlayerProfile.getInstance(this).hasSavedGame(this.puzzleUUID, this.metaDataPath, this.rotationEnabled)) {
                Utility.logDebug("PuzzlePlayActivity", "Progress data is still available for a completed puzzle!");
                deleteActiveHistory(true);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Any speech bubble is hidden first so that it does not cover the menu, then the button icon
     * changes and the menu opens anchored to the button.
     */
    private void showExtraMenu() {
        if (this.speechBubbleView != null) {
            this.speechBubbleView.hideBubble(false, false);
        }
        this.homeMenuButton.setImageDrawableResource(R.drawable.ic_puzzle_piece_crown_cut_out_alt);
        this.homeMenuFragment.showMenu(this.homeMenuButton);
        if (!this.templatedPuzzle) {
            AppPreferences.getInstance(this).putString("gameExtraMenuTutorialSeen", "true");
        }
    }

    private void showOptionsMenu() {
        if (this.speechBubbleView != null) {
            this.speechBubbleView.hideBubble(false, false);
        }
        this.optionsMenuButton.setImageDrawableResource(R.drawable.ic_menu_white_48dp);
        this.gameOptionsFragment.showMenuAt(this.optionsMenuButton);
        if (!this.templatedPuzzle) {
            AppPreferences.getInstance(this).putString("gameOptionMenuTutorialSeen", "true");
        }
    }

    /**
     * Moves the visible inventory pieces onto the board inside the current zoom area, which is the
     * same placement autoPlay does, but without starting the solver.
     */
    private void scatterPieces() {
        if (this.puzzleBoard != null && this.pieceInventory != null) {
            this.puzzleBoard.placePieces(this.pieceInventory.extractVisiblePieces(), this.zoomableLayout.getArea(), this.leftHandedUI);
        }
    }

    /**
     * The board gathers its pieces and hands them back as an ArrayList, which the inventory
     * imports. With magic zoom on, the inventory is then filtered to the current zoom area.
     */
    private void sweepPieces() {
        if (this.puzzleBoard != null && this.pieceInventory != null) {
            this.puzzleBoard.collectPieces(new ResultCallback() {
                @Override
                public void onResult(Object data) {
                    if (data != null && (data instanceof ArrayList)) {
                        pieceInventory.importPieces((ArrayList) data);
                        if (magicZoomEnabled) {
                            pieceInventory.setBoundingBoxInventoryFilter(zoomableLayout.getArea());
                        }
                    }
                }
            }, false, this.leftHandedUI);
        }
    }

    /**
     * Sets isLoading before anything else. loadingView and dragContainer are looked up only once.
     * dragContainer is hidden so the board stays out of sight while it is built.
     */
    private void showLoading() {
        this.isLoading = true;
        if (this.loadingView == null) {
            this.loadingView = findViewById(R.id.loadingView);
        }
        if (this.dragContainer == null) {
            this.dragContainer = findViewById(R.id.mainLayout);
        }
        this.dragContainer.setVisibility(View.GONE);
        this.loadingView.show();
    }

    /**
     * The image-info panel shown during loading is hidden together with the loading view, and the
     * game container is revealed.
     */
    private void hideLoading() {
        this.isLoading = false;
        if (this.loadingView != null) {
            this.loadingView.hide();
            this.imageInfoPanel.setVisibility(View.GONE);
            this.dragContainer.setVisibility(View.VISIBLE);
        }
    }

    private void showBackgroundPicker() {
        if (this.backgroundDialog != null) {
            this.backgroundDialog.show();
        }
    }

    /**
     * A null item or missing views change nothing. Otherwise the board and inventory backgrounds
     * are both updated and the choice is logged.
     */
    private void applyBackgroundTheme(PuzzleBackgroundItem backgroundItem) {
        if (!(this.puzzleBoard == null || this.pieceInventory == null || backgroundItem == null)) {
            this.puzzleBoard.applyBackground(backgroundItem.getImagePath(), backgroundItem.isTiled());
            this.pieceInventory.setInventoryBackgroundImage(backgroundItem.getInventoryImagePath());
            logEvent("game_options", "background_theme", backgroundItem.getImagePath());
        }
    }

    private void showMusicPicker() {
        if (this.musicDialog != null) {
            this.musicDialog.show();
        }
    }

    /**
     * Mystery puzzles skip this, just as the preview and ghost image are refused for them. The
     * board background is first animated to alpha 225 in steps of 2, then after afterMillis the
     * board fades out over 900 ms.
     */
    private void fadeOutBackground(long afterMillis) {
        if (this.puzzleBoard != null && !this.isMystery) {
            try {
                this.puzzleBoard.setBackgroundAlphaAnimated(225, 2);
                this.handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            if (puzzleBoard != null) {
                                trackUserAction(0, "puzzle_background_fade_out");
                                puzzleBoard.fadeBoardOut(900);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }, afterMillis);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Turning it on waits for the next zoom change before filtering. Turning it off removes the
     * inventory filter at once, so hidden pieces reappear.
     */
    private void toggleMagicZoom() {
        if (!this.magicZoomEnabled) {
            this.magicZoomEnabled = true;
            showToastResDuration(R.string.magic_zoom_enabled, 7500);
        } else {
            this.magicZoomEnabled = false;
            if (this.pieceInventory != null) {
                this.pieceInventory.setBoundingBoxInventoryFilter(null);
            }
            showToastRes(R.string.magic_zoom_disabled);
        }
        logEvent("game_options", "magic_zoom", String.valueOf(this.magicZoomEnabled));
    }

    /**
     * Skipped while loading or after completion. At least two items in total are needed: 1 board
     * item and 0 inventory items saves nothing. Among the remaining cases, a save is skipped only
     * when every item is on the board and none of them is unlocked. forceClear only changes a log
     * line when there is too little to save.
     */
    private void onSaveRequested(final boolean forceClear) {
        if (this.puzzleBoard != null && this.pieceInventory != null && !this.isLoading && !this.puzzleCompleted) {
            int allCounts = this.puzzleBoard.getItemCount() + this.pieceInventory.getAllItemsCount();
            if (allCounts > 1) {
                Utility.logDebug("PuzzlePlayActivity", "onPuzzleBoardViewSaveRequest -> " + forceClear);
                if (this.puzzleBoard.getItemCount() <= 0 || this.pieceInventory.getAllItemsCount() != 0 || this.puzzleBoard.hasUnlockedItem()) {
                    saveActiveHistoryAsync(forceClear);
                } else {
                    Utility.logDebug("PuzzlePlayActivity", "saving_state -> hasUnlockedItem -> " + this.puzzleBoard.getItemCount());
                }
                requestNextPuzzles();
            } else if (forceClear) {
                Utility.logDebug("PuzzlePlayActivity", "onPuzzleBoardViewSaveRequest -> used to deleteActiveHistory!");
            }
        }
    }


    /**
     * Proceeds only when the inventory is empty, and otherwise returns false after the
     * fullscreen-ad check. It returns true even when a needed view is missing, without showing
     * anything. The board is paused, and when exactly one board item remains, that piece's bitmap,
     * if it has not been recycled, becomes the completion preview.
     */
    private boolean onPuzzleCompleted(long bitmapPreviewDelay, boolean playResponse) {
        if (this.pieceInventory.getAllItemsCount() == 0) {
            Utility.logDebug("PuzzlePlayActivity", "onPuzzleBoardViewCompleted");
            if (this.zoomableLayout != null) {
                this.zoomableLayout.resetTransform();
            }
            if (this.previewWindow != null) {
                this.previewWindow.reset();
            }
            Bitmap puzzlePreviewBitmap = null;
            // Zoom and preview have already been reset at this point, so a missing view ends the
            // completion after those resets without showing the completion screen.
            if (this.completionView == null || this.puzzleBoard == null || this.completionViewHolder == null || this.nextPuzzleToPlayView == null) {
                return true;
            }
            try {
                if (this.pieceInventory != null) {
                    int boardItems = this.puzzleBoard.getItemCount();
                    int boardInnerItems = this.puzzleBoard.getItemInnerCount();
                    int inventoryItems = this.pieceInventory.getAllItemsCount();
                    int inventoryInnerItems = this.pieceInventory.getAllInnerItemsCount();
                    String debugMessage = " b:" + boardInnerItems + "->" + boardItems + " i:" + inventoryInnerItems + "->" + inventoryItems + " t:" + this.totalPieceCount;
                    Utility.logDebug("PuzzlePlayActivity", debugMessage);
                    // dragContainer.logging marks the mismatch as reported, so it is logged
                    // once per container rather than on every completion call.
                    if (boardInnerItems + inventoryInnerItems != this.totalPieceCount && !dragContainer.logging) {
                        dragContainer.logging = true;
                        logEvent("game_error", "completed_mismatch", "mismatch" + debugMessage);
                        Utility.logError("PuzzlePlayActivity", debugMessage, new Exception("PuzzlePlayActivity -> onPuzzleBoardViewCompleted"));
                    }
                }
            } catch (Exception ex) {
                Utility.reportException(ex);
            }
            // More than one board item at completion means pieces were not merged into one, and
            // this is only logged with the count and the device model.
            if (this.puzzleBoard.getItemCount() > 1) {
                Utility.logDebug("PuzzlePlayActivity", "onPuzzleBoardViewCompleted - > hasMoreThanOnePiece -> " + String.valueOf(this.puzzleBoard.getItemCount()));
                logEvent("game_error", "completed_more_pieces", "cnt: " + String.valueOf(this.puzzleBoard.getItemCount()) + " " + Utility.getDeviceModel() + " t:" + this.totalPieceCount);
            }
            this.puzzleBoard.pause();
            if (this.puzzleBoard.getItemCount() == 1) {
                PuzzlePiece puzzlePiece = this.puzzleBoard.getPieceAt(0);
                if (!(puzzlePiece == null || puzzlePiece.getBitmap() == null || puzzlePiece.getBitmap().isRecycled())) {
                    puzzlePreviewBitmap = puzzlePiece.getBitmap();
                }
            }
            if (this.completionView == null) {
                return true;
            }
            showCompletionView(bitmapPreviewDelay, playResponse, puzzlePreviewBitmap);
            return true;
        }
        Utility.logDebug("PuzzlePlayActivity", "onPuzzleBoardViewCompleted -> itemsLeftInInventory -> " + String.valueOf(this.pieceInventory.getAllItemsCount()));
        requestNextPuzzles();
        return false;
    }

    /**
     * Only a game restored from saved state whose board reports complete is finished here, with a
     * 1000 ms preview delay and no completion response. buildUi then skips the normal start
     * sequence.
     */
    private boolean tryRestoreCompleted() {
        if (this.puzzleBoard != null && this.pieceInventory != null && this.fromHistory && this.puzzleBoard.isComplete()) {
            boolean restored = onPuzzleCompleted(1000, false);
            if (restored) {
                logEvent("game_error", "puzzle_loaded", "loaded_already_completed");
            }
            return restored;
        }
        return false;
    }

    /**
     * Posts the tutorial check on the main handler, so onDestroy's removeCallbacksAndMessages
     * cancels it if the activity is gone first.
     */
    private void scheduleTutorialCheck(long delayMillis, final boolean force) {
        try {
            this.handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    try {
                        showTutorial(force);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }, delayMillis);
        } catch (Exception e2) {
            e2.printStackTrace();
        }
    }

    /**
     * After 500 ms, inspects inventory view holders and flags any where getPieceWidth(), the bitmap
     * width or the image view width is under 20. At most 10 holders are inspected, because the
     * counter rises for every bound holder. The first flagged holder is sent as an event, and all
     * of them are collected into one error.
     */
    private void logInventoryPieceSizes() {
        try {
            this.handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    try {
                        if (pieceInventory != null) {
                            String dbgInfo = "";
                            int lastInventoryItemIndex = pieceInventory.getVisibleItemsCount() - 1;
                            if (lastInventoryItemIndex >= 0) {
                                int foundInvalidItems = 0;
                                for (int k = 0; k < lastInventoryItemIndex && foundInvalidItems < 10; k++) {
                                    PuzzlePiece item = pieceInventory.getAdapter().getPieces().get(k);
                                    int iw = item.getPieceWidth();
                                    int bw = -1;
                                    if (item.getBitmap() != null) {
                                        bw = item.getBitmap().getWidth();
                                    }
                                    // findViewHolderForAdapterPosition returns null for positions
                                    // that are not laid out, so items off screen are skipped and
                                    // do not count towards the limit of 10.
                                    RecyclerView.ViewHolder h = pieceInventory.findViewHolderForAdapterPosition(k);
                                    if (h != null && (h instanceof InventoryItemViewHolder)) {
                                        int vhw = ((InventoryItemViewHolder) h).getPieceImage().getWidth();
                                        if (iw < 20 || bw < 20 || vhw < 20) {
                                            if (dbgInfo.length() == 0) {
                                                dbgInfo = "i" + iw + " b" + bw + " vh" + vhw + " l" + lastInventoryItemIndex + " " + Utility.getDeviceModel() + " " + Utility.getAndroidRelease();
                                                Utility.logDebug("PuzzlePlayActivity", dbgInfo + " id:" + item.getId());
                                                logEvent("game_error", "PIECE_SIZE_ERROR", dbgInfo);
                                            } else {
                                                dbgInfo = dbgInfo + " i" + iw + " b" + bw + " vh" + vhw + " l" + lastInventoryItemIndex + " " + Utility.getDeviceModel() + " " + Utility.getAndroidRelease();
                                            }
                                        }
                                        Utility.logInfo("PuzzlePlayActivity", "w:" + iw + " bw:" + bw + " vhw:" + vhw + " l:" + lastInventoryItemIndex + " id:" + item.getId());
                                        foundInvalidItems++;
                                    }
                                }
                            }
                            if (dbgInfo.length() > 0) {
                                Utility.logError("PuzzlePlayActivity", dbgInfo, new Exception("PuzzlePlayActivity -> logInventoryPieceSizes"));
                            }
                        }
                    } catch (Exception ex) {
                        Utility.reportException(ex);
                    }
                }
            }, 500);
        } catch (Exception ex) {
            Utility.reportException(ex);
        }
    }

    /**
     * Shown once per install, unless forced, anchored to the options button. The left-handed
     * layout only changes the bubble drawable.
     */
    private void showPreviewHint(boolean force) {
        try {
            boolean previewHintSeen = AppPreferences.getInstance(this).getBoolean("isPuzzlePreviewHintSeen", false);
            if (!force && !previewHintSeen) {
                AppPreferences.getInstance(this).putString("isPuzzlePreviewHintSeen", "true");
                if (this.leftHandedUI) {
                    this.speechBubbleView.showAnchoredTo(R.string.show_puzzle_preview, 112, 78, this.optionsMenuButton, 8,
                            1, 1000, 5500, true, true, R.drawable.speech_bubble_left);
                    return;
                }
                this.speechBubbleView.showAnchoredTo(R.string.show_puzzle_preview, 112, 78, this.optionsMenuButton, 8,
                        1, 1000, 5500, true, true, R.drawable.speech_bubble_right);
            }
        } catch (Exception ex) {
            Utility.reportException(ex);
        }
    }

    /**
     * Templated puzzles need "showNextBarTemplatedTutorial" before fetching, and low-memory
     * devices never fetch. Up to 25 suggestions are requested. When the completion content is
     * already hidden, the list is shown at once. Otherwise onHideDone shows it later from the
     * stored field.
     */
    private void maybeLoadNextPuzzles() {
        boolean showNextTutorialSeen = true;
        if (this.templatedPuzzle) {
            showNextTutorialSeen = AppPreferences.getInstance(this).getBoolean("showNextBarTemplatedTutorial", false);
        }
        if (!Utility.isLowMemory() && showNextTutorialSeen) {
            PlayerProfile.getInstance(this).loadNextPuzzles(this.puzzleUUID, 25, new ResultCallback() {
                @Override
                public void onResult(Object data) {
                    if (data != null && (data instanceof ArrayList) && nextPuzzleToPlayView != null && completionView != null) {
                        try {
                            nextPuzzles = (ArrayList) data;
                            if (completionView.isContentHidden()) {
                                showNextPuzzleList(0);
                            }
                        } catch (Exception ex) {
                            Utility.reportException(ex);
                        }
                    }
                }
            });
        }
    }

    /**
     * The drag container always gets the new transform. Filtering needs magic zoom and a transform
     * different from the last applied one, a move larger than the threshold or a scale change
     * above 0.15, and at least filterThrottleMillis since the last filter unless the box size
     * changed. The last* fields are updated only when a filter is applied, so small moves add up
     * until one crosses the threshold.
     */
    private void onZoomChanged(float scale, int x, int y, boolean boxSizeChanged) {
        this.dragContainer.setScaleAndOrigin(scale, x, y);
        if (this.magicZoomEnabled && (this.lastScale != scale || this.lastZoomX != x || this.lastZoomY != y)) {
            float deltaScale = Math.abs(this.lastScale - scale);
            float deltaX = Math.abs((float) (this.lastZoomX - x));
            float deltaY = Math.abs((float) (this.lastZoomY - y));
            if (this.zoomMoveThreshold == 0) {
                // The threshold is 10 dp on API 24 and 25 and 5 dp elsewhere. If it comes out as,
                // say, 10 px, a move from x 100 to 112 passes while a move to 108 does not.
                this.zoomMoveThreshold = Utility.dpToPx(this, Build.VERSION.SDK_INT == 24 || Build.VERSION.SDK_INT == 25 ? 10 : 5);
            }
            if (this.filterThrottleMillis == 0) {
                // 1500 ms between filters on API 24 and 25, and 500 ms elsewhere.
                this.filterThrottleMillis = Build.VERSION.SDK_INT == 24 || Build.VERSION.SDK_INT == 25 ? 1500 : 500;
            }
            if (deltaX > ((float) this.zoomMoveThreshold) || deltaY > ((float) this.zoomMoveThreshold) || deltaScale > 0.15) {
                Utility.logInfo("PuzzlePlayActivity", "onZoomableLayoutScaleChanged -> " + scale + " " + x + " " + y + " " + boxSizeChanged);
                long curTime = new Date().getTime();
                if (curTime - lastFilterTime <= filterThrottleMillis && !boxSizeChanged) {
                    Utility.logInfo("PuzzlePlayActivity", "Skipped BoundingBoxFilter!!");
                } else {
                    lastFilterTime = curTime;
                    this.lastScale = scale;
                    this.lastZoomX = x;
                    this.lastZoomY = y;
                    if (!(this.pieceInventory == null || scale == 0.0f)) {
                        if (this.pieceInventory.isEdgeFilterOn()) {
                            this.edgeFilterButton.setImageDrawableResource(R.drawable.ic_extension_edge_white_48dp);
                        } else {
                            this.edgeFilterButton.setImageDrawableResource(R.drawable.ic_extension_white_48dp);
                        }
                        Rect filterBox = new Rect();
                        // The filter box is the board area currently visible: with width 1080,
                        // height 1920 and scale 2.0 at origin (300, 400), it spans (300, 400) to
                        // (840, 1360).
                        filterBox.set(x, y, (int) (((float) x) + (((float) this.zoomableLayout.getWidth()) / scale)), (int) (((float) y) + (((float) this.zoomableLayout.getHeight()) / scale)));
                        this.pieceInventory.setBoundingBoxInventoryFilter(filterBox);
                        if (!this.templatedPuzzle) {
                            AppPreferences.getInstance(this).putString("isGameZoomOnlyTutorialSeen", "true");
                        }
                    }
                    lastFilterTime = curTime;
                }
            }
            // The preview's zoom box follows every magic-zoom transform change, even when the
            // inventory filter was skipped.
            if (this.previewWindow != null) {
                this.previewWindow.setZoomBoundingBox(computeZoomRect(x, y, scale));
            }
        }
    }

    /**
     * Debug devices send no events. Every event carries only the action name and its value.
     */
    private void logEvent(String eventName, String actionName, String actionValue) {
        if (!Utility.isDebugDevice()) {
            Bundle rewardParams = new Bundle();
            rewardParams.putString("action", actionName);
            rewardParams.putString("actionValue", actionValue);
            Utility.logEvent(getApplicationContext(), eventName, rewardParams);
        }
    }

    private void displayMessageDialog(String message, final ResultCallback callback) {
        // Each call replaces the field with a new dialog. The callback fires from onDismissed, and
        // each dialog's button dismisses that dialog.
        final ChoiceDialog[] dialogRef = new ChoiceDialog[1];
        this.messageDialog = new ChoiceDialog(this, super.isLeftHandedLayout(), new ChoiceDialog.ChoiceDialogListener() {
            @Override
            public void onChoiceSelected(String choiceTag) {
                if (dialogRef[0] != null) {
                    dialogRef[0].dismiss();
                } else if (callback != null) {
                    callback.onResult(true);
                }
            }

            @Override
            public void onDismissed() {
                if (callback != null) {
                    callback.onResult(true);
                }
            }
        });
        // Filled after construction, since the listener has to exist before the dialog. A
        // selection made before this point would call the callback directly instead of dismissing.
        dialogRef[0] = this.messageDialog;
        // Only the neutral button is set up and shown, labelled with the OK string and a check
        // icon, so the dialog offers a single choice.
        this.messageDialog.configure(-1, -1, -1, R.string.ok_with_space, R.drawable.ic_check_gold_48dp, -1, -1, -1, -1);
        this.messageDialog.setMessage(message);
        this.messageDialog.showNeutralButton();
        this.messageDialog.arrangeWithNeutral();
        this.messageDialog.show();
    }

    /**
     * Fades the toast in over 500 ms, then fades it out over duration. Only when the fade-out ends
     * is the holder set to GONE.
     */
    private void displayToastView(final String message, final long duration) {
        this.toastMessageLabel.setText(message);
        AlphaAnimation fadeInAnimation = new AlphaAnimation(0.0f, 1.0f);
        fadeInAnimation.setDuration(500);
        this.toastHolder.startAnimation(fadeInAnimation);
        this.toastHolder.setVisibility(View.VISIBLE);
        fadeInAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                AlphaAnimation fadeOutAnimation = new AlphaAnimation(2.5f, 0.0f);
                fadeOutAnimation.setDuration(duration);
                toastHolder.startAnimation(fadeOutAnimation);
                fadeOutAnimation.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        toastHolder.setVisibility(View.GONE);
                    }
                });
            }
        });
    }

    /**
     * A null string is skipped. Text that fails to parse, including the empty default from the
     * intent, is reported, and the mystery flag, artist and description keep their defaults.
     */
    private void loadPuzzleMetadata(String puzzleItemSourceJson) {
        if (puzzleItemSourceJson != null) {
            try {
                JSONObject jsonObj = new JSONObject(puzzleItemSourceJson);

                CatalogItem section = CatalogItem.fromJson(jsonObj);

                if (section != null) {
                    this.isMystery = section.isMystery();
                    this.artist = section.getArtist();
                    this.description = section.getDescription();
                }
            } catch (Exception ex) {
                Utility.reportException(ex);
            }
        }
    }

    /**
     * Switching on needs at least one edge piece, otherwise the tap changes nothing. Switching off
     * always works. The edge-filter tutorial step is marked seen for non-templated puzzles.
     */
    private void toggleEdgeFilter() {
        if (this.pieceInventory != null) {
            Utility.logInfo("PuzzlePlayActivity", "doMenuEdgeFilterToggle -> current state: " + this.pieceInventory.isEdgeFilterOn());
            if (this.pieceInventory.isEdgeFilterOn()) {
                this.pieceInventory.setEdgeFilter(false, true);
                this.edgeFilterButton.setImageDrawableResource(R.drawable.ic_extension_white_48dp);
            } else if (this.pieceInventory.getEdgeItemsCount() > 0) {
                this.pieceInventory.setEdgeFilter(true, true);
                this.edgeFilterButton.setImageDrawableResource(R.drawable.ic_extension_edge_white_48dp);
            }
        }
        if (!this.templatedPuzzle) {
            AppPreferences.getInstance(this).putString("gameEdgeFilterTutorialSeen", "true");
        }
    }

    /**
     * Reads the content view size only on debug devices or API 28 and above. Elsewhere {0, 0} is
     * passed on to computeLayoutSizes.
     */
    private int[] getContentSize() {
        int[] outSize = new int[]{0, 0};
        try {
            if (Utility.isDebugDevice() || Build.VERSION.SDK_INT >= 28) {
                View decorView = findViewById(android.R.id.content);
                if (decorView != null) {
                    int w = decorView.getWidth();
                    int h = decorView.getHeight();
                    outSize[0] = w;
                    outSize[1] = h;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return outSize;
    }

    /**
     * Margins are added only when entry 4 or 5 is positive. The vertical margin is 2 dp and the
     * horizontal one is scaled by entry 0 / entry 1: with a 4 px vertical margin and 1600 / 1000,
     * the horizontal margin is round(6.4) = 6. The rectangle is inset by the same amount on each
     * side of the outer bounds, so it sits centred inside them.
     */
    private Rect computeInnerBounds(int[] layoutSizes) {
        int scaledMarginH = 0;
        int scaledMarginV = 0;
        if (layoutSizes[4] > 0 || layoutSizes[5] > 0) {
            float ratio = ((float) layoutSizes[0]) / ((float) layoutSizes[1]);
            scaledMarginV = Utility.dpToPx(this, 2);
            scaledMarginH = Math.round(((float) scaledMarginV) * ratio);
        }

        Rect bounds = new Rect();
        bounds.left = layoutSizes[4] + scaledMarginH;
        bounds.top = layoutSizes[5] + scaledMarginV;
        bounds.right = (layoutSizes[0] + layoutSizes[3]) - scaledMarginH;
        bounds.bottom = (layoutSizes[1] + layoutSizes[6]) - scaledMarginV;
        return bounds;
    }

    /**
     * Starts at (0, 0) and extends entries 4 and 5 beyond the inner rectangle's right and bottom,
     * which mirrors the inner rectangle's left and top offsets, minus the margins.
     */
    private Rect computeOuterBounds(int[] layoutSizes) {
        Rect bounds = new Rect();
        bounds.left = 0;
        bounds.top = 0;
        bounds.right = (layoutSizes[0] + layoutSizes[3]) + layoutSizes[4];
        bounds.bottom = (layoutSizes[1] + layoutSizes[6]) + layoutSizes[5];
        return bounds;
    }

    /**
     * The saved inventory and board JSON are checked against the loaded pieces. A repair runs only
     * when the checker finds the data valid and flags it, or on debug devices. A successful repair
     * writes the first group back to the inventory and the second to the board, and saves both.
     * Any failure leaves the saved state untouched and only logs it.
     */
    private void restoreSavedPieces(ArrayList<PuzzlePiece> pieces, Rect outBounds, boolean rotationEnabled) {
        try {
            JSONArray inventorySnapshot = this.pieceInventory.getRawPuzzlePiecesFromSavedState();
            JSONArray boardSnapshot = this.puzzleBoard.getRawPuzzlePiecesFromSavedState();
            PuzzleHistorySanityChecker sanityChecker = new PuzzleHistorySanityChecker(pieces, inventorySnapshot, boardSnapshot);
            if (sanityChecker.isValid() && (sanityChecker.needsSanityCheck() || Utility.isDebugDevice())) {
                if (sanityChecker.sanitize(outBounds.width(), outBounds.height(), rotationEnabled)) {
                    Utility.logDebug("PuzzlePlayActivity", "GOOD SanityCheck");
                    JSONArray sanitizedInventorySnapshot = sanityChecker.getFirstGroup().toJson();
                    JSONArray sanitizedBoardSnapshot = sanityChecker.getSecondGroup().toJson();
                    if (sanitizedInventorySnapshot == null || sanitizedBoardSnapshot == null) {
                        Utility.logDebug("PuzzlePlayActivity", "BAD SanityCheck JSON");
                        logEvent("game_error", "SanityCheck", "BAD JSON");
                    } else {
                        this.pieceInventory.setFixedPuzzlePiecesAndSaveState(sanitizedInventorySnapshot);
                        this.puzzleBoard.setFixedPuzzlePiecesAndSaveState(sanitizedBoardSnapshot);
                        logEvent("game_error", "SanityCheck", "GOOD");
                    }
                } else {
                    Utility.logDebug("PuzzlePlayActivity", "BAD SanityCheck");
                    logEvent("game_error", "SanityCheck", "BAD");
                }
            }
        } catch (Exception ex) {
            Utility.reportException(ex);
        }
    }


    /**
     * The rectangle of board coordinates visible at this transform: origin (200, 100) with a 1000
     * x 600 layout at scale 2.5 gives right 600 and bottom 340.
     */
    private Rect computeZoomRect(int zoomTopLeftX, int zoomTopLeftY, float scale) {
        Rect bounds = new Rect();
        try {
            bounds.set(
                    zoomTopLeftX,
                    zoomTopLeftY,
                    Math.round((((float) zoomTopLeftX) + (((float) this.zoomableLayout.getWidth()) / scale))),
                    Math.round((((float) zoomTopLeftY) + (((float) this.zoomableLayout.getHeight()) / scale)))
            );
        } catch (Exception ex) {
            Utility.reportException(ex);
        }
        return bounds;
    }

    /**
     * Called when a zoom gesture ends. It sets the locked icon at most once per second, whatever
     * the current lock state.
     */
    private void refreshPanLockIcon() {
        try {
            if (this.panLockButton != null && new Date().getTime() - this.lastPanLockIconUpdate > 1000) {
                this.lastPanLockIconUpdate = new Date().getTime();
                this.panLockButton.setImageDrawableResource(R.drawable.ic_lock_screen_white_48dp);
            }
        } catch (Exception ex) {
            Utility.reportException(ex);
        }
    }

    /**
     * Static check used without a running game: true when either the board or the inventory has
     * saved state for this puzzle, cut and rotation setting.
     */
    public static boolean hasSavedProgress(Context context, String metaDataPath, boolean rotationEnabled, String puzzleUUID) {
        if (PuzzleBoardView.hasSavedBoard(context, metaDataPath, rotationEnabled, puzzleUUID) || PuzzlePieceInventory.savedStateExists(context, metaDataPath, rotationEnabled, puzzleUUID)) {
            return true;
        }
        return false;
    }

}
