/*
 * Lets the player pick a puzzle style, a piece cut and piece rotation for one catalog item,
 * previews the image and the coin and star rewards, and passes a start Intent to a
 * PuzzleStartListener. showConfigDialog inflates the layout asynchronously, bindViews looks up the
 * views and builds the option lists, and only then may the caller use setPuzzleItem and show.
 * setPuzzleItem restores a paused game's or the recommended configuration through the select
 * methods. Each selection flows through selectOption into a listener that updates rewards, the cut
 * overlay and the start or continue buttons. In parallel, loadPuzzleImage downloads or loads the
 * thumbnail. The per-style selections, puzzleStyle and rotationEnabled are shared state read by
 * getSelectedOption, the reward getters and the start paths.
 */
package dialogs;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.core.content.ContextCompat;

import com.google.firebase.perf.metrics.Trace;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;

import ads.AdManager;
import app.game.GameActivity;
import app.puzzle.listitem.BitmapFrameUtils;
import app.puzzles.CatalogItem;
import app.puzzles.PlayerProfile;
import app.util.AppConfig;
import app.util.AppPreferences;
import app.util.Utility;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import app.api.CdnConfig;
import download.PuzzleImageDownloader;
import com.bumptech.glide.Glide;
import com.bumptech.glide.Priority;
import com.google.firebase.perf.FirebasePerformance;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import tek.games.net.jigsawpuzzle.R;
import tek.games.net.jigsawpuzzle.ui.activities.PuzzlePlayActivity;
import tek.games.net.jigsawpuzzle.ui.components.CompositeButton;
import tek.games.net.jigsawpuzzle.ui.components.LabelView;
import tek.games.net.jigsawpuzzle.ui.components.ResultCallback;
import tek.games.net.jigsawpuzzle.ui.components.SpeechBubbleView;

/**
 * Also registered as its own width listener, so a switch between narrow and normal widths swaps
 * the content layout, rebinds every view and reapplies the current puzzle item.
 */
public class PuzzleConfigDialog extends SlideDownDialog implements SlideDownDialog.WidthChangeListener {
    /**
     * onStart receives the Intent built by startPuzzle. onCancel is raised by both cancel and
     * dismiss, and dismiss is also used when a start attempt fails or a rewarded video is closed
     * without a reward.
     */
    public interface PuzzleStartListener {
        void onCancel();
        void onStart(Intent startData);
    }

    /**
     * Called after the asynchronously inflated layout has been bound; setPuzzleItem and show are
     * only usable from this point on.
     */
    public interface ConfigListener {
        void onConfigured(PuzzleConfigDialog dialog);
    }

    /**
     * Same as showConfigDialog with the fullscreen flag set to true.
     */
    public static void showConfigDialogDefault(Context context, PuzzleStartListener listener, final ConfigListener configListener) {
        showConfigDialog(context, listener, true, configListener);
    }

    /**
     * Nothing is shown here and the dialog is not returned. The caller only receives it through
     * configListener, so a null configListener leaves the views unbound and the dialog
     * unreachable.
     */
    public static void showConfigDialog(Context context, PuzzleStartListener listener, boolean fullscreen, final ConfigListener configListener) {
        final PuzzleConfigDialog dialog = new PuzzleConfigDialog(context, listener, fullscreen);
        dialog.setContentLayoutAsync(R.layout.dialog_puzzle_config, new ResultCallback() {
            @Override
            public void onResult(Object o) {
                if (configListener != null) {
                    // Binding with justInitialize true also centres the window and sets its width
                    // from the dialog width dimension. This must happen before onConfigured so the
                    // caller can fill the dialog straight away.
                    dialog.bindViews(true);
                    configListener.onConfigured(dialog);
                }
            }
        });
    }

    /**
     * May be null; startPuzzle then does nothing, and the start and continue clicks dismiss the
     * dialog instead.
     */
    private PuzzleStartListener listener;
    /**
     * The single in-flight image download; loadPuzzleImage and onWidthChanged cancel it before
     * starting another, so a late result from an old request does not show up for a new item.
     */
    private PuzzleImageDownloader downloadTask;

    /**
     * Created with the constructing thread's looper and used for the delayed thumbnail reveal, the
     * hint bubbles and the piece-count hint.
     */
    private final Handler handler = new Handler();
    /**
     * Set only by the rotation option listener and read by the reward getters, canStartPuzzle,
     * resetProgressIfPossible and the start paths.
     */
    private boolean rotationEnabled = false;
    /**
     * Holds "classic", "figural" or "spiral" as set by the style listener, and decides which of
     * the three per-style selections getSelectedOption returns.
     */
    private String puzzleStyle = "classic";

    private RelativeLayout pnlThumbnailHolder;
    private ImageView imgPuzzlePreview;
    private ImageView imgPuzzleCutPreview;
    private LinearLayout thumbnailErrorHolder;
    private LinearLayout thumbnailLoadingHolder;
    private RelativeLayout footerHolder;
    private LinearLayout pnlThumbnailSpaceHolder;
    private CompositeButton btnInventoryAlignment;
    private CompositeButton btnPuzzleZoom;
    private CompositeButton btnPuzzleInfo;
    private CompositeButton btnRemoveGame;
    private CompositeButton btnContinueGame;
    private CompositeButton btnStartNow;

    private LabelView txtPleaseWait;
    private LabelView txtDownloadInProgress;

    private LabelView txtPuzzleRewardCoinCount;
    private LabelView txtPuzzleRewardStarCount;

    private LinearLayout  pnlPieceCountHolder;
    private LinearLayout  pnlClassicPieceCountHolder;
    private LinearLayout  pnlFiguralPieceCountHolder;
    private LinearLayout  pnlSpiralPieceCountHolder;

    private LinearLayout  pnlPuzzleRewardCoinHolder;
    private LinearLayout  pnlPuzzleRewardStarHolder;

    private LabelView  btnClassicPieces;
    private LabelView  btnFiguralPieces;
    private LabelView  btnSpiralPieces;

    private LabelView btnPieceCount35;
    private LabelView btnPieceCount70;
    private LabelView btnPieceCount90;
    private LabelView btnPieceCount140;
    private LabelView btnPieceCount266;
    private LabelView btnPieceCount450;
    private LabelView btnPieceCount660;

    private CompositeButton btnFiguralPieceCount265;
    private CompositeButton btnFiguralPieceCount445;

    private CompositeButton btnSpiralPieceCount258;
    private CompositeButton btnSpiralPieceCount522;

    private CompositeButton btnRotatingPieces;
    private CompositeButton btnNoneRotatingPieces;
    private CompositeButton btnScoreBoosterLeft;
    private CompositeButton btnScoreBoosterRight;
    private SpeechBubbleView speechBubbleView;

    /**
     * Rebuilt on each bindViews so every option points at a view of the layout currently in use;
     * the style and rotation lists carry no rewards and only select a group.
     */
    private List<PuzzleOption> classicOptions;
    private List<PuzzleOption> rotationOptions;
    private List<PuzzleOption> classicPieceCountOptions;
    private List<PuzzleOption> figuralPieceCountOptions;
    private List<PuzzleOption> spiralPieceCountOptions;

    /**
     * The info, delete, alignment and error dialogs are created lazily and reused; the error
     * dialog is the only one set back to null so it is rebuilt after each dismissal.
     */
    private PuzzlePreviewDialog infoDialog;
    private CatalogItem puzzleItem;
    private ChoiceDialog deleteConfirmDialog;
    private ChoiceDialog inventoryAlignmentDialog;
    private ChoiceDialog downloadErrorDialog;

    /**
     * One remembered cut per style, so switching style keeps each group's last choice and
     * switching back restores it without touching preferences.
     */
    private PuzzleOption classicSelection = null;
    private PuzzleOption figuralSelection = null;
    private PuzzleOption spiralSelection = null;
    /**
     * Read from preferences in setPuzzleItem; when true the coin reward is doubled and both
     * booster buttons animate.
     */
    private boolean hasRewardBooster = false;
    /**
     * Set false just before a rewarded video is shown and true only in onRewarded; onClosed reads
     * it to decide between starting the game and dismissing.
     */
    private boolean rewardVideoWatched = false;
    /**
     * Recomputed in updatePlayButtons; chooses the ad-play icon, delays the thumbnail reveal and
     * makes a new-game start go through a rewarded video.
     */
    private boolean rewardVideoReady = false;
    /**
     * Incremented on each retry tap in showDownloadError. Starting at 1, the first two retries
     * only count (1, then 2) and the third sees 3 % 3 == 0 and opens the error dialog, then the
     * sixth, and so on.
     */
    private int errorCount = 1;

    /**
     * The dialog registers itself so that width changes reach onWidthChanged.
     */
    private PuzzleConfigDialog(Context context, PuzzleStartListener listener, boolean fillScreen) {
        super(context, 250L, fillScreen, true, false, true);

        super.setWidthListener(this);
        // The content layout is not set here; showConfigDialog supplies it asynchronously and
        // onWidthChanged replaces it later.
        this.listener = listener;
    }

    /**
     * Does nothing until a puzzle item is set. The preview dialog is made once and receives the
     * current item on every call, so after setPuzzleItem it always shows the latest puzzle.
     */
    private void showInfoDialog() {
        if (puzzleItem != null) {
            if (infoDialog == null) {
                infoDialog = new PuzzlePreviewDialog(getContext(), null);
            }
            infoDialog.setPuzzleItem(puzzleItem);
            infoDialog.show();
        }
    }

    /**
     * The confirmation dialog is built once and reconfigured on each call. Only the "Positive"
     * choice deletes the saved progress for the current cut, rotation and puzzle and then hides
     * the continue and remove buttons; any other choice just closes it.
     */
    private void showDeleteConfirm() {
        if (deleteConfirmDialog == null) {
            deleteConfirmDialog = new ChoiceDialog(getContext(), true, new ChoiceDialog.ChoiceDialogListener() {
                @Override
                public void onChoiceSelected(String buttonType) {
                    if (deleteConfirmDialog != null) {
                        if (buttonType.equalsIgnoreCase("Positive")) {
                            resetProgressIfPossible();
                            // With animate true and both continue and remove visible, they fade
                            // out for 400 ms before the start button reappears.
                            updatePlayButtons(true);
                        }

                        deleteConfirmDialog.dismiss();
                    }
                }

                @Override
                public void onDismissed() {

                }
            });
        }
        deleteConfirmDialog.configure(R.string.delete_confirm, R.drawable.ic_delete_forever_white_48dp, R.string.agree_to_delete_game_history, R.string.yes_sure, R.drawable.ic_check_gold_48dp, R.string.cancel, R.drawable.ic_clear_white_48dp, -1, -1);
        deleteConfirmDialog.show();
    }

    /**
     * Starts a new game from the current selection. The reward values are taken at click time, so
     * they include the mystery bonus and any active booster. An empty cut key or image path, or a
     * missing selection or item, dismisses the dialog, which reports onCancel, instead of
     * starting.
     */
    private void onStartNowClick() {
        logEvent(25L, "button_click");

        PuzzleOption selection = getSelectedOption();

        if (selection != null && puzzleItem != null) {
            boolean rotation = rotationEnabled;
            String materialKey = selection.getKey();
            String puzzleUUID = puzzleItem.getUuid();
            // Resolves the local image path; the length check below needs a non-empty path.
            String puzzleImagePath = puzzleItem.resolveLocalPath(getContext(), true);
            int coinReward = getCoinReward();
            int starReward = getStarReward();

            if (materialKey.length() > 0 && puzzleImagePath.length() > 0) {
                if (listener != null) {
                    // Keeps separate start counters for mystery and regular puzzles in
                    // preferences, each read as an int and written back as the text of that value
                    // plus one.
                    if (puzzleItem.resolveMystery()) {
                        int mysteryPuzzleUsageCounter = AppPreferences.get(getContext()).getInt("mysteryPuzzleUsageCounter", 0);
                        AppPreferences.get(getContext()).putString("mysteryPuzzleUsageCounter", String.valueOf(mysteryPuzzleUsageCounter + 1));
                    } else {
                        int nonMysteryPuzzleUsageCounter = AppPreferences.get(getContext()).getInt("nonMysteryPuzzleUsageCounter", 0);
                        AppPreferences.get(getContext()).putString("nonMysteryPuzzleUsageCounter", String.valueOf(nonMysteryPuzzleUsageCounter + 1));
                    }

                    logEvent("puzzle_start_tag", "start_" + puzzleItem.getDataTag());
                    if (puzzleItem.isSubscriptionItem()) {
                        logEvent("subItem_start_tag", "start_" + puzzleItem.getDataTag());
                    }

                    // fromHistory false marks a new game, which is the only case where startPuzzle
                    // may put a rewarded video before onStart.
                    startPuzzle(puzzleItem, false, rotation, materialKey, puzzleImagePath, puzzleUUID, coinReward, starReward);
                } else {
                    dismiss();
                }
            } else {
                dismiss();
                Utility.logDebug("PuzzleConfigDialog", "btnStartNowOnClick " + materialKey + ", " + puzzleImagePath);
            }
        } else {
            dismiss();
            Utility.logDebug("PuzzleConfigDialog", "btnStartNowOnClick unexpected result");
        }
    }

    /**
     * Looks up every view in the current content layout and rebuilds all option lists, so it must
     * run again after each setContentLayout; listeners bound to the old views do not carry over.
     * With justInitialize false, as in onWidthChanged, the window size is left as it is. Secondary
     * controls start hidden, and setPuzzleItem and the thumbnail load reveal them.
     */
    private void bindViews(boolean justInitialize) {
        Window window = getWindow();
        final WindowManager.LayoutParams windowLayout = window.getAttributes();

        if (justInitialize) {
            windowLayout.gravity = Gravity.CENTER | Gravity.CENTER;
            // getDimension returns the dimension in pixels; this width is also the base for the
            // preview size below.
            windowLayout.width = (int) getContext().getResources().getDimension(R.dimen.puzzle_config_dialog_width_dp);

            window.setAttributes(windowLayout);
        }

        imgPuzzlePreview = findViewById(R.id.imgPuzzlePreview);
        imgPuzzleCutPreview = findViewById(R.id.imgPuzzleCutPreview);

        txtPuzzleRewardCoinCount = findViewById(R.id.txtPuzzleRewardCoinCount);
        txtPuzzleRewardStarCount = findViewById(R.id.txtPuzzleRewardStarCount);

        btnStartNow = findViewById(R.id.btnStartNow);
        btnRemoveGame = findViewById(R.id.btnRemoveGame);
        btnContinueGame = findViewById(R.id.btnContinueGame);
        btnPuzzleInfo = findViewById(R.id.btnPuzzleInfo);
        btnPuzzleZoom = findViewById(R.id.btnPuzzleZoom);
        btnInventoryAlignment = findViewById(R.id.btnInventoryAlignment);
        thumbnailErrorHolder = findViewById(R.id.thumbnailErrorHolder);
        thumbnailLoadingHolder = findViewById(R.id.thumbnailLoadingHolder);
        pnlThumbnailHolder = findViewById(R.id.pnlThumbnailHolder);
        pnlThumbnailSpaceHolder = findViewById(R.id.pnlThumbnailSpaceHolder);
        footerHolder = findViewById(R.id.footerHolder);

        txtPleaseWait = findViewById(R.id.txtPleaseWait);
        txtDownloadInProgress = findViewById(R.id.txtDownloadInProgress);

        pnlPieceCountHolder = findViewById(R.id.pnlPieceCountHolder);
        pnlClassicPieceCountHolder = findViewById(R.id.pnlClassicPieceCountHolder);
        pnlFiguralPieceCountHolder = findViewById(R.id.pnlFiguralPieceCountHolder);
        pnlSpiralPieceCountHolder = findViewById(R.id.pnlSpiralPieceCountHolder);
        pnlPuzzleRewardCoinHolder = findViewById(R.id.pnlPuzzleRewardCoinHolder);
        pnlPuzzleRewardStarHolder = findViewById(R.id.pnlPuzzleRewardStarHolder);

        btnRotatingPieces = findViewById(R.id.btnRotatingPieces);
        btnNoneRotatingPieces = findViewById(R.id.btnNoneRotatingPieces);
        btnScoreBoosterLeft = findViewById(R.id.btnScoreBoosterLeft);
        btnScoreBoosterRight = findViewById(R.id.btnScoreBoosterRight);
        speechBubbleView = findViewById(R.id.speechBubbleBoardView);

        btnClassicPieces = findViewById(R.id.btnClassicPieces);
        btnFiguralPieces = findViewById(R.id.btnFiguralPieces);
        btnSpiralPieces = findViewById(R.id.btnSpiralPieces);

        btnPieceCount35 = findViewById(R.id.btnPieceCount35);
        btnPieceCount70 = findViewById(R.id.btnPieceCount70);
        btnPieceCount90 = findViewById(R.id.btnPieceCount90);
        btnPieceCount140 = findViewById(R.id.btnPieceCount140);
        btnPieceCount266 = findViewById(R.id.btnPieceCount266);
        btnPieceCount450 = findViewById(R.id.btnPieceCount450);
        btnPieceCount660 = findViewById(R.id.btnPieceCount660);

        btnFiguralPieceCount265 = findViewById(R.id.btnFiguralPieceCount265);
        btnFiguralPieceCount445 = findViewById(R.id.btnFiguralPieceCount445);

        btnSpiralPieceCount258 = findViewById(R.id.btnSpiralPieceCount258);
        btnSpiralPieceCount522 = findViewById(R.id.btnSpiralPieceCount522);

        classicOptions = new ArrayList<>();
        rotationOptions = new ArrayList<>();
        classicPieceCountOptions = new ArrayList<>();
        figuralPieceCountOptions = new ArrayList<>();
        spiralPieceCountOptions = new ArrayList<>();

        // Style options carry zero rewards and image -1 because only the cut options feed rewards
        // and the cut overlay.
        classicOptions.add(new PuzzleOption(btnClassicPieces, "classic", 0, 0, 0, 0, -1));
        classicOptions.add(new PuzzleOption(btnFiguralPieces, "figural", 0, 0, 0, 0, -1));
        classicOptions.add(new PuzzleOption(btnSpiralPieces, "spiral", 0, 0, 0, 0, -1));

        // The keys "false" and "true" match String.valueOf(boolean), which is how setPuzzleItem
        // restores a paused game's rotation.
        rotationOptions.add(new PuzzleOption(btnNoneRotatingPieces, "false", 0, 0, 0, 0, -1));
        rotationOptions.add(new PuzzleOption(btnRotatingPieces, "true", 0, 0, 0, 0, -1));

        // Each cut's key is its metadata asset path. That same string is matched by
        // getStyleForPath, compared with the item's saved or recommended cut and sent to the game
        // as metaDataPath. The four metric values fill coins, stars, rotated coins and rotated
        // stars in that order, and the drawable is the cut overlay.
        classicPieceCountOptions.add(new PuzzleOption(btnPieceCount35, "assets/metaData/7x5.json", AppConfig.getPuzzleMetrics("7x5")[0], AppConfig.getPuzzleMetrics("7x5")[1], AppConfig.getPuzzleMetrics("7x5")[2], AppConfig.getPuzzleMetrics("7x5")[3], R.drawable.puzzle_5_7));
        classicPieceCountOptions.add(new PuzzleOption(btnPieceCount70, "assets/metaData/10x7.json", AppConfig.getPuzzleMetrics("10x7")[0], AppConfig.getPuzzleMetrics("10x7")[1], AppConfig.getPuzzleMetrics("10x7")[2], AppConfig.getPuzzleMetrics("10x7")[3], R.drawable.puzzle_7_10));
        classicPieceCountOptions.add(new PuzzleOption(btnPieceCount90, "assets/metaData/10x9.json", AppConfig.getPuzzleMetrics("10x9")[0], AppConfig.getPuzzleMetrics("10x9")[1], AppConfig.getPuzzleMetrics("10x9")[2], AppConfig.getPuzzleMetrics("10x9")[3], R.drawable.puzzle_9_10));
        classicPieceCountOptions.add(new PuzzleOption(btnPieceCount140, "assets/metaData/14x10.json", AppConfig.getPuzzleMetrics("14x10")[0], AppConfig.getPuzzleMetrics("14x10")[1], AppConfig.getPuzzleMetrics("14x10")[2], AppConfig.getPuzzleMetrics("14x10")[3], R.drawable.puzzle_10_14));
        classicPieceCountOptions.add(new PuzzleOption(btnPieceCount266, "assets/metaData/19x14.json", AppConfig.getPuzzleMetrics("19x14")[0], AppConfig.getPuzzleMetrics("19x14")[1], AppConfig.getPuzzleMetrics("19x14")[2], AppConfig.getPuzzleMetrics("19x14")[3], R.drawable.puzzle_14_19));
        classicPieceCountOptions.add(new PuzzleOption(btnPieceCount450, "assets/metaData/25x18.json", AppConfig.getPuzzleMetrics("25x18")[0], AppConfig.getPuzzleMetrics("25x18")[1], AppConfig.getPuzzleMetrics("25x18")[2], AppConfig.getPuzzleMetrics("25x18")[3], R.drawable.puzzle_18_25));
        classicPieceCountOptions.add(new PuzzleOption(btnPieceCount660, "assets/metaData/30x22.json", AppConfig.getPuzzleMetrics("30x22")[0], AppConfig.getPuzzleMetrics("30x22")[1], AppConfig.getPuzzleMetrics("30x22")[2], AppConfig.getPuzzleMetrics("30x22")[3], R.drawable.puzzle_22_30));

        figuralPieceCountOptions.add(new PuzzleOption(btnFiguralPieceCount265, "assets/metaData/figuralx265.json", AppConfig.getPuzzleMetrics("figuralx265")[0], AppConfig.getPuzzleMetrics("figuralx265")[1], AppConfig.getPuzzleMetrics("figuralx265")[2], AppConfig.getPuzzleMetrics("figuralx265")[3], R.drawable.puzzle_figural_265));
        figuralPieceCountOptions.add(new PuzzleOption(btnFiguralPieceCount445, "assets/metaData/figuralx445.json", AppConfig.getPuzzleMetrics("figuralx445")[0], AppConfig.getPuzzleMetrics("figuralx445")[1], AppConfig.getPuzzleMetrics("figuralx445")[2], AppConfig.getPuzzleMetrics("figuralx445")[3], R.drawable.puzzle_figural_445));

        spiralPieceCountOptions.add(new PuzzleOption(btnSpiralPieceCount258, "assets/metaData/spiralx258.json", AppConfig.getPuzzleMetrics("spiralx258")[0], AppConfig.getPuzzleMetrics("spiralx258")[1], AppConfig.getPuzzleMetrics("spiralx258")[2], AppConfig.getPuzzleMetrics("spiralx258")[3], R.drawable.puzzle_spiral_258));
        spiralPieceCountOptions.add(new PuzzleOption(btnSpiralPieceCount522, "assets/metaData/spiralx522.json", AppConfig.getPuzzleMetrics("spiralx522")[0], AppConfig.getPuzzleMetrics("spiralx522")[1], AppConfig.getPuzzleMetrics("spiralx522")[2], AppConfig.getPuzzleMetrics("spiralx522")[3], R.drawable.puzzle_spiral_522));

        // These stay hidden until a selection, saved progress or a loaded thumbnail calls for
        // them.
        btnContinueGame.setVisibility(View.GONE);
        btnPuzzleInfo.setVisibility(View.GONE);
        btnPuzzleZoom.setVisibility(View.GONE);
        btnRemoveGame.setVisibility(View.GONE);
        pnlClassicPieceCountHolder.setVisibility(View.GONE);
        pnlFiguralPieceCountHolder.setVisibility(View.GONE);
        pnlSpiralPieceCountHolder.setVisibility(View.GONE);
        btnScoreBoosterLeft.setVisibility(View.GONE);
        btnScoreBoosterRight.setVisibility(View.GONE);

        float scaleFactor = getContext().getResources().getDisplayMetrics().density;
        int[] scrSize = Utility.getContentSize(getContext());
        final ViewGroup.LayoutParams imageLayout = imgPuzzlePreview.getLayoutParams();

        // Width is the window width divided by 2.5, and height is that width times the
        // aspect-ratio dimension. For a 1000 px window the preview is 400 px wide.
        imageLayout.width = (int) (windowLayout.width * 1.0 / 2.5);
        imageLayout.height = (int) ((imageLayout.width * 1.0) * getContext().getResources().getDimension(R.dimen.puzzle_mask_aspect_ratio));

        // Shrink the preview on very short screens
        if (scaleFactor > 0 && (scrSize[1] > 0 && (scrSize[1] / scaleFactor) < 340)) {
            // Example: density 2 and a content height of 600 px give 300 dp, below 340, so 40 px
            // are taken off the height.
            imageLayout.height = imageLayout.height - (int) (20 * scaleFactor);
        }

        imgPuzzlePreview.setLayoutParams(imageLayout);
        // Both images share the same parameters so the cut overlay lines up exactly with the
        // picture underneath.
        imgPuzzleCutPreview.setLayoutParams(imageLayout);

        btnStartNow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onStartNowClick();
            }
        });

        btnContinueGame.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onContinueClick();
            }
        });

        btnRemoveGame.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDeleteConfirm();
            }
        });

        btnPuzzleInfo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showPuzzleInfo();
            }
        });

        btnPuzzleZoom.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showInfoDialog();
            }
        });

        // The icon reflects the stored inventory side before the user opens the alignment chooser.
        boolean showLeftHandedView = AppPreferences.get(getContext()).getBoolean("showLeftHandedView", false);

        if (showLeftHandedView) {
            btnInventoryAlignment.setImageDrawableResource(R.drawable.ic_flip_white_48dp);
        } else {
            btnInventoryAlignment.setImageDrawableResource(R.drawable.ic_flip_right_white_48dp);
        }

        btnInventoryAlignment.setVisibility(View.VISIBLE);
        btnInventoryAlignment.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showInventoryAlignment();
            }
        });
    }

    /**
     * Takes the base coins for the selected cut, using the rotated value when rotation is on. A
     * mystery bonus is then added and the total is doubled by the booster. Because the bonus is
     * added first, the booster doubles it too. Example: 10 base coins with no mystery bonus and an
     * active booster gives 20. With no selection the base is 0.
     */
    private int getCoinReward() {
        int coinReward = 0;
        PuzzleOption selection = getSelectedOption();

        if (selection != null) {
            if (rotationEnabled) {
                coinReward = selection.getRotatedCoins();
            } else {
                coinReward = selection.getCoins();
            }
        }

        if (puzzleItem != null && puzzleItem.resolveMystery()) {
            coinReward += AppConfig.getMysteryBonus(coinReward);
        }

        if (hasRewardBooster) {
            coinReward = coinReward * 2;
        }

        return coinReward;
    }

    /**
     * Unlike coins, stars are not affected by the mystery bonus or the booster; with no selection
     * the result is 0.
     */
    private int getStarReward() {
        int starReward = 0;
        PuzzleOption selection = getSelectedOption();

        if (selection != null) {
            if (rotationEnabled) {
                starReward = selection.getRotatedStars();
            } else {
                starReward = selection.getStars();
            }
        }
        return starReward;
    }

    /**
     * Does not query the ad manager. It returns true when the item has the conversion and upsell
     * flags, the profile is loaded and the player is not ad-free. Any exception is reported and
     * counted as not ready.
     */
    private boolean isRewardVideoReady() {
        boolean videoReady = false;
        try {
            if (puzzleItem != null && puzzleItem.convertFreeSubscription() && puzzleItem.shouldShowUpsell() && PlayerProfile.isProfileLoaded() && !PlayerProfile.getInstance().isAdFree()) {
                videoReady = true;
            }
        } catch (Exception ex) {
            Utility.reportException(ex);
        }

        return videoReady;
    }

    private void showLoadingState() {
        // Clears any pending Glide request on the preview, so an earlier item's image cannot land
        // on top of the new one.
        Glide.clear(imgPuzzlePreview);

        imgPuzzlePreview.setImageBitmap(null);

        footerHolder.setVisibility(View.INVISIBLE);
        thumbnailErrorHolder.setVisibility(View.INVISIBLE);
        thumbnailLoadingHolder.setVisibility(View.VISIBLE);

        // Both loading labels shimmer until showThumbnail or an error path stops them.
        txtPleaseWait.startShimmer(20, 1000, 1500, ContextCompat.getColor(getContext(), R.color.colorShimmer));
        txtDownloadInProgress.startShimmer(20, 1000, 1500, ContextCompat.getColor(getContext(), R.color.colorShimmer));
    }

    /**
     * For a new game that will show a rewarded video, the reveal waits when the ad is not yet
     * loaded, giving it up to delay ms to load. Example: with the default 3000 ms and no ad
     * loaded, the image appears three seconds later. A null thumbnail or item leaves the loading
     * state as it is.
     */
    private void showThumbnailDelayed(final Bitmap thumbnail, final long delay) {
        try {
            if (puzzleItem != null) {
                if (thumbnail != null) {
                    // Checking that the start button is visible limits the wait to new games; with
                    // saved progress the continue button replaces it and no video is involved.
                    if (rewardVideoReady && btnStartNow != null && btnStartNow.getVisibility() == View.VISIBLE) {
                        if (AdManager.initialize(getOwnerActivity()).isRewardedReady()) {
                            Utility.logDebug("PuzzleConfigDialog", "doShowThumbnail new game & has video");
                            showThumbnail(thumbnail);
                        } else {
                            Utility.logDebug("PuzzleConfigDialog", "doShowThumbnail new game & wait for video");
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    showThumbnail(thumbnail);
                                }
                            }, delay);
                        }
                    } else {
                        Utility.logDebug("PuzzleConfigDialog", "doShowThumbnail not a new game or no video needed");
                        showThumbnail(thumbnail);
                    }
                }
            }
        } catch (Exception ex) {
            Utility.reportException(ex);
        }
    }

    /**
     * Hides the loading and error panels and stops their shimmer. Mystery items get a blurred,
     * framed preview with no cut overlay or info buttons, and other items get the plain image plus
     * those controls. Hints are scheduled afterwards, and any exception is reported instead of
     * thrown.
     */
    private void showThumbnail(Bitmap thumbnail) {
        try {
            Utility.logDebug("PuzzleConfigDialog", "doShowThumbnail showing Thumbnail");

            thumbnailLoadingHolder.setVisibility(View.INVISIBLE);
            thumbnailErrorHolder.setVisibility(View.INVISIBLE);
            txtPleaseWait.stopShimmer();
            txtDownloadInProgress.stopShimmer();

            if (puzzleItem.resolveMystery()) {
                fadeInFooter();

                imgPuzzlePreview.setImageBitmap(BitmapFrameUtils.createFramedBlur(getContext(), thumbnail));
            } else {
                showThumbnailViews();
                fadeInFooter();

                imgPuzzlePreview.setImageBitmap(thumbnail);
                imgPuzzleCutPreview.setVisibility(View.VISIBLE);
            }

            scheduleHints();
        } catch (Exception ex) {
            Utility.reportException(ex);
        }
    }

    /**
     * If the image is already stored locally it is loaded directly. Otherwise a running download
     * is cancelled and a new one saves the image as the item's UUID plus ".jpg" in the images
     * folder. Success requires exactly one downloaded file. Anything else shows the error panel,
     * which the retry click handler in setPuzzleItem watches for.
     */
    private void loadPuzzleImage(final CatalogItem item, final boolean renew) {
        if (item.hasLocalFile(getContext())) {
            loadThumbnail(item);
        } else {
            if (downloadTask != null && !downloadTask.isCancelled()) {
                downloadTask.cancel(true);
            }

            downloadTask = new PuzzleImageDownloader(Glide.with(getContext()), 30, 0, true, new PuzzleImageDownloader.PuzzleDownloadListener() {
                @Override
                public void onComplete(PuzzleImageDownloader.DownloadResult result) {
                    if (result.downloaded.size() == 1) {
                        loadThumbnail(item);
                    } else {
                        thumbnailLoadingHolder.setVisibility(View.INVISIBLE);
                        thumbnailErrorHolder.setVisibility(View.VISIBLE);
                        txtPleaseWait.stopShimmer();
                        txtDownloadInProgress.stopShimmer();

                        try {
                            // The CDN configuration is reset after every failed download, before
                            // the cause is logged.
                            CdnConfig.reset();
                            if (result.failed.size() > 0) {
                                List<Exception> errors = new ArrayList<>(result.failed.values());

                                // renew is true only for user retries, so a failed retry is logged
                                // as an error while the first failure is only a debug message.
                                if (renew) {
                                    Utility.logError("PuzzleConfigDialog", "image download retry failed", errors.get(0));
                                } else {
                                    Utility.logDebug("PuzzleConfigDialog", errors.get(0).getMessage());
                                }
                            }
                        } catch (Exception ex) {
                            Utility.reportException(ex);
                        }

                    }
                }

                @Override
                public void onProgress(PuzzleImageDownloader.DownloadProgress progress) {
                }
            });

            PuzzleImageDownloader.DownloadRequest params = new PuzzleImageDownloader.DownloadRequest(getContext(), item.resolveImageUrl(), Utility.getImagesPath(getContext()), item.getUuid() + ".jpg");
            downloadTask.execute(params);
        }
    }

    /**
     * Packs the item as JSON and the chosen settings into an Intent. A continued game, or one that
     * needs no video, goes straight to onStart. For a new game with rewardVideoReady, a loaded ad
     * is shown first and onStart fires only after the video is watched or fails to show. Closing
     * it without the reward dismisses the dialog and requests another ad. Without a listener
     * nothing happens.
     */
    private void startPuzzle(CatalogItem item, boolean fromHistory, boolean rotation, String materialKey, String puzzleImagePath, String puzzleUUID, int coinReward, int starReward) {
        if (listener != null) {
            final Intent startData = new Intent();

            startData.putExtra("puzzleItem", item.toJsonString());
            startData.putExtra("fromHistory", fromHistory);
            startData.putExtra("rotationEnabled", rotation);
            startData.putExtra("puzzleUUID", puzzleUUID);
            startData.putExtra("metaDataPath", materialKey);
            startData.putExtra("puzzleImagePath", puzzleImagePath);
            startData.putExtra("puzzleCoinAward", coinReward);
            startData.putExtra("puzzleStarAward", starReward);

            if (!fromHistory && rewardVideoReady) {
                if (AdManager.initialize(getOwnerActivity()).isRewardedReady()) {
                    // Cleared before showing so the flag reflects only this video.
                    rewardVideoWatched = false;
                    AdManager.initialize(getOwnerActivity()).showRewardedVideo(getOwnerActivity(), "PUZZLE_REWARD", startData, 0, new AdManager.RewardedVideoCallback() {
                        @Override
                        public void onFailedToShow(String tag, Intent data, int resultCode, Exception exception) {
                            if (tag != null && tag.equalsIgnoreCase("PUZZLE_REWARD")) {
                                logEvent("rewarded_video_stats", "gameStartRVideo_error");
                                // A video that cannot be shown does not block the player; the game
                                // starts anyway.
                                listener.onStart(startData);
                            }
                        }

                        @Override
                        public void onRewarded(String tag, Intent data, int resultCode) {
                            if (tag != null && tag.equalsIgnoreCase("PUZZLE_REWARD")) {
                                rewardVideoWatched = true;
                                logEvent("rewarded_video_stats", "gameStartRVideo_watched");
                            }
                        }

                        @Override
                        public void onClosed(String tag, Intent data, int resultCode, boolean expired) {
                            if (tag != null && tag.equalsIgnoreCase("PUZZLE_REWARD")) {
                                if (rewardVideoWatched) {
                                    Utility.logInfo("PuzzleConfigDialog", "showRewardedVideoAd-onClosed");
                                    listener.onStart(startData);
                                } else {
                                    logEvent("rewarded_video_stats", "gameStartRVideo_cancelled");

                                    // Requests a fresh rewarded ad so the next start attempt can
                                    // offer a video again; dismiss then reports onCancel.
                                    releaseRewardAd();

                                    dismiss();
                                }
                            }
                        }
                    });

                    logEvent("rewarded_video_stats", "gameStartRVideo_Ready");
                } else {
                    logEvent("rewarded_video_stats", "gameStartRVideo_NotReady2");
                    listener.onStart(startData);
                }
            } else {
                // Logging only: the item would have offered a video, but rewardVideoReady was
                // false, so the game starts without one.
                if (!fromHistory && item.convertFreeSubscription() && PlayerProfile.isProfileLoaded() && !PlayerProfile.getInstance().isAdFree()) {
                    logEvent("rewarded_video_stats", "gameStartRVideo_NotReady1");
                }

                listener.onStart(startData);
            }
        }
    }

    /**
     * Searches the classic, figural and spiral cut lists in that order, ignoring case, for a key
     * equal to path. Example: "assets/metaData/spiralx258.json" gives "spiral". A null, empty or
     * unknown path, or lists not yet built, gives "", so setPuzzleItem falls back to saved
     * preferences.
     */
    private String getStyleForPath(String path) {
        if (path != null && path.length() > 0) {
            if (classicPieceCountOptions != null && classicPieceCountOptions.size() > 0) {
                for (int i = 0; i < classicPieceCountOptions.size(); i++) {
                    if (classicPieceCountOptions.get(i).getKey().equalsIgnoreCase(path)) {
                        return "classic";
                    }
                }
            }

            if (figuralPieceCountOptions != null && figuralPieceCountOptions.size() > 0) {
                for (int i = 0; i < figuralPieceCountOptions.size(); i++) {
                    if (figuralPieceCountOptions.get(i).getKey().equalsIgnoreCase(path)) {
                        return "figural";
                    }
                }
            }

            if (spiralPieceCountOptions != null && spiralPieceCountOptions.size() > 0) {
                for (int i = 0; i < spiralPieceCountOptions.size(); i++) {
                    if (spiralPieceCountOptions.get(i).getKey().equalsIgnoreCase(path)) {
                        return "spiral";
                    }
                }
            }
        }

        return "";
    }

    /**
     * Returns the classic or figural selection when the current style matches and that selection
     * is set. In every other case, including a classic or figural style whose own selection is
     * still null, it returns spiralSelection, which may itself be null.
     */
    private PuzzleOption getSelectedOption() {
        PuzzleOption selection = null;

        if (puzzleStyle.equalsIgnoreCase("classic") && classicSelection != null) {
            selection = classicSelection;
        } else if (puzzleStyle.equalsIgnoreCase("figural") && figuralSelection != null) {
            selection = figuralSelection;
        } else if (spiralSelection != null) {
            selection = spiralSelection;
        }

        return selection;
    }

    /**
     * Despite the name, this reports whether saved progress exists for the selected cut, the
     * current rotation and this puzzle's UUID. A true result switches the footer to the continue
     * and remove buttons. A missing selection, item, UUID or key gives false.
     */
    private boolean canStartPuzzle() {
        PuzzleOption selection = getSelectedOption();

        if (selection != null && puzzleItem != null) {
            String materialKey = selection.getKey();
            String puzzleUUID = puzzleItem.getUuid();

            if (puzzleUUID != null && puzzleUUID.length() > 0 && materialKey != null && materialKey.length() > 0) {
                return PuzzlePlayActivity.hasSavedProgress(getContext(), materialKey, rotationEnabled, puzzleUUID);
            }
        }

        return false;
    }

    /**
     * First recomputes rewardVideoReady and sets the start icon to match. It then always ends with
     * continue and remove hidden and start visible. When animating and both are showing, the swap
     * waits for the 400 ms fade-out to end, so the start button does not appear over buttons that
     * are still fading.
     */
    private void updatePlayButtons(boolean animate) {
        rewardVideoReady = isRewardVideoReady();

        if (rewardVideoReady) {
            btnStartNow.setImageDrawableAnimated(R.drawable.ic_ad_play_white_48dp, false);
        } else {
            btnStartNow.setImageDrawableAnimated(R.drawable.ic_play_arrow_white_48dp, false);
        }

        if (btnContinueGame.getVisibility() == View.VISIBLE && btnRemoveGame.getVisibility() == View.VISIBLE) {
            if (animate) {
                AlphaAnimation anim = new AlphaAnimation(1.0f, 0.0f);
                anim.setDuration(400);
                btnContinueGame.startAnimation(anim);
                btnRemoveGame.startAnimation(anim);
                anim.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        btnContinueGame.setVisibility(View.GONE);
                        btnRemoveGame.setVisibility(View.GONE);
                        btnStartNow.setVisibility(View.VISIBLE);
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }
                });
            } else {
                btnContinueGame.setVisibility(View.GONE);
                btnRemoveGame.setVisibility(View.GONE);
                btnStartNow.setVisibility(View.VISIBLE);
            }
        } else {
            btnContinueGame.setVisibility(View.GONE);
            btnRemoveGame.setVisibility(View.GONE);
            btnStartNow.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Called before a new item is applied so the previous item's info, zoom and cut overlay do not
     * linger while the image loads.
     */
    private void hideInfoButtons() {
        btnPuzzleInfo.setVisibility(View.GONE);
        btnPuzzleZoom.setVisibility(View.GONE);
        imgPuzzleCutPreview.setVisibility(View.GONE);
    }

    /**
     * Only fresh games (not paused and with zero progress) get hints. After 500 ms, and only if
     * the dialog is still showing, the hints run and a visible info button gets a single shake.
     */
    private void scheduleHints() {
        if (puzzleItem != null && !puzzleItem.isGamePaused() && puzzleItem.getGameProgress() == 0) {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (isShowing()) {
                        showHints();

                        if (btnPuzzleInfo != null && btnPuzzleInfo.getVisibility() == View.VISIBLE) {
                            btnPuzzleInfo.startAnimationResource(R.anim.single_shake_anim);
                        }
                    }
                }
            }, 500L);
        }
    }

    /**
     * Clears the highlight on every option, binds each click handler and picks the last option
     * whose key matches selectedKey, ignoring case. When nothing matches, such as for an empty
     * key, the first option is used. The chosen option turns gold and the listener gets userAction
     * false, so nothing is written to preferences. An empty or null list does nothing, leaving
     * that group's selection field unchanged.
     */
    private void selectOption(List<PuzzleOption> options, PuzzleConfigDialog.OptionSelectListener listener, String selectedKey) {
        if (options != null && options.size() > 0) {
            int targetIndex = 0;
            for (int i = 0; i < options.size(); i++) {
                options.get(i).getView().setSelected(false);

                if (options.get(i).getKey().equalsIgnoreCase(selectedKey)) {
                    targetIndex = i;
                }

                if (options.get(i).getView() instanceof LabelView) {
                    ((LabelView) options.get(i).getView()).setTextColor(ContextCompat.getColor(getContext(), R.color.colorWhite));
                }

                if (options.get(i).getView() instanceof CompositeButton) {
                    ((CompositeButton) options.get(i).getView()).setTextColor(ContextCompat.getColor(getContext(), R.color.colorWhite));
                }

                bindOptionClick(options.get(i), options, listener);
            }

            options.get(targetIndex).getView().setSelected(true);

            if (options.get(targetIndex).getView() instanceof LabelView) {
                ((LabelView) options.get(targetIndex).getView()).setTextColor(ContextCompat.getColor(getContext(), R.color.colorGold));
            }

            if (options.get(targetIndex).getView() instanceof CompositeButton) {
                ((CompositeButton) options.get(targetIndex).getView()).setTextColor(ContextCompat.getColor(getContext(), R.color.colorGold));
            }

            if (listener != null) {
                listener.onOptionSelected(options.get(targetIndex), false);
            }
        }
    }

    /**
     * Options are compared by identity, so only the clicked option turns gold and every other one
     * in the same list turns white. The listener is then called with userAction true, which makes
     * the group listeners store the choice.
     */
    private void bindOptionClick(final PuzzleOption option, final List<PuzzleOption> options, final OptionSelectListener listener) {
        View.OnClickListener clickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                for (int i = 0; i < options.size(); i++) {
                    if (options.get(i) == option) {
                        options.get(i).getView().setSelected(true);

                        if (options.get(i).getView() instanceof LabelView) {
                            ((LabelView) options.get(i).getView()).setTextColor(ContextCompat.getColor(getContext(), R.color.colorGold));
                        }

                        if (options.get(i).getView() instanceof CompositeButton) {
                            ((CompositeButton) options.get(i).getView()).setTextColor(ContextCompat.getColor(getContext(), R.color.colorGold));
                        }
                    } else {
                        options.get(i).getView().setSelected(false);

                        if (options.get(i).getView() instanceof LabelView) {
                            ((LabelView) options.get(i).getView()).setTextColor(ContextCompat.getColor(getContext(), R.color.colorWhite));
                        }

                        if (options.get(i).getView() instanceof CompositeButton) {
                            ((CompositeButton) options.get(i).getView()).setTextColor(ContextCompat.getColor(getContext(), R.color.colorWhite));
                        }
                    }
                }

                logEvent(25L, "button_click");

                if (listener != null) {
                    listener.onOptionSelected(option, true);
                }
            }
        };

        // Wrap-content buttons also take clicks on their parent row
        if (option.getView() instanceof CompositeButton && option.getView().getLayoutParams().width == LinearLayout.LayoutParams.WRAP_CONTENT && option.getView().getParent() != null && option.getView().getParent() instanceof LinearLayout) {
            ((LinearLayout) option.getView().getParent()).setOnClickListener(clickListener);
        }

        option.getView().setOnClickListener(clickListener);
    }

    /**
     * Only acts when saved progress exists; it deletes the progress stored under the current cut,
     * rotation and UUID, the same triple canStartPuzzle checks.
     */
    private void resetProgressIfPossible() {
        if (canStartPuzzle()) {
            PuzzleOption selection = getSelectedOption();

            if (selection != null && puzzleItem != null) {
                String materialKey = selection.getKey();
                String puzzleUUID = puzzleItem.getUuid();

                if (puzzleUUID != null && puzzleUUID.length() > 0 && materialKey != null && materialKey.length() > 0) {
                    PuzzlePlayActivity.resetPuzzleProgress(getContext(), materialKey, rotationEnabled, puzzleUUID);
                }
            }
        }
    }

    /**
     * Starts loading a rewarded ad whenever the item has the conversion and upsell flags; the
     * profile and ad-free checks are left to isRewardVideoReady. Exceptions are reported and
     * otherwise ignored.
     */
    private void releaseRewardAd() {
        try {
            if (puzzleItem != null && puzzleItem.convertFreeSubscription() && puzzleItem.shouldShowUpsell()) {
                AdManager.initialize(getOwnerActivity()).loadRewardedVideoAd(getOwnerActivity(), null);
            }
        } catch (Exception ex) {
            Utility.reportException(ex);
        }
    }

    /**
     * A user pick stores the cut key and marks the piece-count hint as done by writing "100".
     * Every pick updates rewards and the cut overlay, then shows continue and remove when saved
     * progress exists, or start otherwise. An empty selectedKey uses the stored pick, and if that
     * is empty too selectOption takes the first cut.
     */
    private void selectClassicOption(String selectedKey) {
        OptionSelectListener optionSelectListener = new OptionSelectListener() {
            @Override
            public void onOptionSelected(PuzzleOption option, boolean userAction) {
                if (userAction) {
                    AppPreferences.get(getContext()).putString("ClassicPieceCountGroupSelectedItem", option.getKey());
                    AppPreferences.get(getContext()).putString("selectNumberOfPiecesHintCount", "100");
                }

                classicSelection = option;
                updateCoinReward();
                updateStarReward();
                updateThumbnailPreview();

                if (canStartPuzzle()) {
                    showPlayButtons(userAction);
                } else {
                    updatePlayButtons(userAction);
                }
            }
        };

        String savedItem = selectedKey.length() == 0 ? AppPreferences.get(getContext()).getString("ClassicPieceCountGroupSelectedItem", "") : selectedKey;

        selectOption(classicPieceCountOptions, optionSelectListener, savedItem);
    }

    /**
     * Besides the shared selection steps, this resets both figural icons to white with unselected
     * parent rows and then turns the chosen one gold with its row selected. The casts require each
     * button's parent to be a LinearLayout. The stored-pick fallback is the same as for classic
     * cuts.
     */
    private void selectFiguralOption(String selectedKey) {
        OptionSelectListener optionSelectListener = new OptionSelectListener() {
            @Override
            public void onOptionSelected(PuzzleOption option, boolean userAction) {
                if (userAction) {
                    AppPreferences.get(getContext()).putString("FiguralPieceCountGroupSelectedItem", option.getKey());
                    AppPreferences.get(getContext()).putString("selectNumberOfPiecesHintCount", "100");
                }

                if (option.getView() instanceof CompositeButton) {
                    btnFiguralPieceCount265.setImageDrawableAnimated(R.drawable.ic_cow_white_48dp, false);
                    btnFiguralPieceCount445.setImageDrawableAnimated(R.drawable.ic_elephant_white_48dp, false);

                    ((LinearLayout) btnFiguralPieceCount265.getParent()).setSelected(false);
                    ((LinearLayout) btnFiguralPieceCount445.getParent()).setSelected(false);

                    if (option.getView() == btnFiguralPieceCount265) {
                        btnFiguralPieceCount265.setImageDrawableAnimated(R.drawable.ic_cow_gold_48dp, true);
                        ((LinearLayout) btnFiguralPieceCount265.getParent()).setSelected(true);
                    }

                    if (option.getView() == btnFiguralPieceCount445) {
                        btnFiguralPieceCount445.setImageDrawableAnimated(R.drawable.ic_elephant_gold_48dp, true);
                        ((LinearLayout) btnFiguralPieceCount445.getParent()).setSelected(true);
                    }
                }

                figuralSelection = option;
                updateCoinReward();
                updateStarReward();
                updateThumbnailPreview();

                if (canStartPuzzle()) {
                    showPlayButtons(userAction);
                } else {
                    updatePlayButtons(userAction);
                }

            }
        };

        String savedItem = selectedKey.length() == 0 ? AppPreferences.get(getContext()).getString("FiguralPieceCountGroupSelectedItem", "") : selectedKey;

        selectOption(figuralPieceCountOptions, optionSelectListener, savedItem);
    }

    /**
     * Rotation is decided by view identity: only the rotating-pieces button turns it on. A user
     * pick stores the key "true" or "false". The reward and button updates run only for
     * CompositeButton views, which both rotation options are.
     */
    private void selectRotationOption(String selectedKey) {
        OptionSelectListener optionSelectListener = new OptionSelectListener() {
            @Override
            public void onOptionSelected(PuzzleOption option, boolean userAction) {
                if (userAction) {
                    AppPreferences.get(getContext()).putString("PieceRotationGroupSelectedItem", option.getKey());
                }

                if (option.getView() instanceof CompositeButton) {
                    if (option.getView() == btnRotatingPieces) {
                        rotationEnabled = true;

                        btnRotatingPieces.setImageDrawableResource(R.drawable.ic_rotating_piece_alt_gold_48dp);
                        btnNoneRotatingPieces.setImageDrawableAnimated(R.drawable.ic_none_rotating_piece_white_48dp, false);
                    } else {
                        rotationEnabled = false;

                        btnNoneRotatingPieces.setImageDrawableResource(R.drawable.ic_none_rotating_piece_gold_48dp);
                        btnRotatingPieces.setImageDrawableAnimated(R.drawable.ic_rotating_piece_alt_white_48dp, false);
                    }

                    updateCoinReward();
                    updateStarReward();
                    updateThumbnailPreview();

                    if (canStartPuzzle()) {
                        showPlayButtons(userAction);
                    } else {
                        updatePlayButtons(userAction);
                    }

                }
            }
        };

        String savedItem = selectedKey.length() == 0 ? AppPreferences.get(getContext()).getString("PieceRotationGroupSelectedItem", "") : selectedKey;

        selectOption(rotationOptions, optionSelectListener, savedItem);
    }

    /**
     * Shows only the cut panel for the chosen style, fading it in over 400 ms; any key other than
     * "classic" or "figural" is treated as spiral. Choosing figural or spiral marks the style hint
     * as done. If the user makes that choice before the hint was done, the piece-count hint
     * appears 100 ms after the fade ends. Rewards and buttons are then refreshed for whichever cut
     * that style has selected.
     */
    private void selectStyleOption(String selectedKey) {
        OptionSelectListener optionSelectListener = new OptionSelectListener() {
            @Override
            public void onOptionSelected(PuzzleOption option, boolean userAction) {
                if (userAction) {
                    AppPreferences.get(getContext()).putString("PuzzleStyleGroupSelectedItem", option.getKey());
                }

                if (option.getKey().equalsIgnoreCase("classic")) {
                    puzzleStyle = "classic";

                    pnlClassicPieceCountHolder.setVisibility(View.VISIBLE);
                    pnlFiguralPieceCountHolder.setVisibility(View.GONE);
                    pnlSpiralPieceCountHolder.setVisibility(View.GONE);

                    AlphaAnimation anim = new AlphaAnimation(0.0f, 1.0f);
                    anim.setDuration(400L);
                    pnlClassicPieceCountHolder.startAnimation(anim);
                } else if (option.getKey().equalsIgnoreCase("figural")) {
                    puzzleStyle = "figural";

                    pnlClassicPieceCountHolder.setVisibility(View.GONE);
                    pnlFiguralPieceCountHolder.setVisibility(View.VISIBLE);
                    pnlSpiralPieceCountHolder.setVisibility(View.GONE);

                    int fpStyleHintCount = AppPreferences.get(getContext()).getInt("tryOtherPuzzleStylesHintCount", 0);

                    AlphaAnimation anim = new AlphaAnimation(0.0f, 1.0f);
                    anim.setDuration(400L);
                    pnlFiguralPieceCountHolder.startAnimation(anim);

                    if (fpStyleHintCount != 100 && userAction) {
                        anim.setAnimationListener(new Animation.AnimationListener() {
                            @Override
                            public void onAnimationStart(Animation animation) {

                            }

                            @Override
                            public void onAnimationEnd(Animation animation) {
                                showPieceCountHint(100L);
                            }

                            @Override
                            public void onAnimationRepeat(Animation animation) {

                            }
                        });
                    }

                    // Writing "100" here keeps the style hint in showHints from ever passing its
                    // fewer-than-three check again.
                    AppPreferences.get(getContext()).putString("tryOtherPuzzleStylesHintCount", "100");

                    if (speechBubbleView != null) {
                        speechBubbleView.hideBubble(false, false);
                    }
                } else {
                    puzzleStyle = "spiral";

                    pnlClassicPieceCountHolder.setVisibility(View.GONE);
                    pnlFiguralPieceCountHolder.setVisibility(View.GONE);
                    pnlSpiralPieceCountHolder.setVisibility(View.VISIBLE);

                    int fpStyleHintCount = AppPreferences.get(getContext()).getInt("tryOtherPuzzleStylesHintCount", 0);

                    AlphaAnimation anim = new AlphaAnimation(0.0f, 1.0f);
                    anim.setDuration(400L);
                    pnlSpiralPieceCountHolder.startAnimation(anim);

                    if (fpStyleHintCount != 100 && userAction) {
                        anim.setAnimationListener(new Animation.AnimationListener() {
                            @Override
                            public void onAnimationStart(Animation animation) {

                            }

                            @Override
                            public void onAnimationEnd(Animation animation) {
                                showPieceCountHint(100L);
                            }

                            @Override
                            public void onAnimationRepeat(Animation animation) {

                            }
                        });
                    }

                    AppPreferences.get(getContext()).putString("tryOtherPuzzleStylesHintCount", "100");

                    if (speechBubbleView != null) {
                        speechBubbleView.hideBubble(false, false);
                    }
                }

                updateCoinReward();
                updateStarReward();
                updateThumbnailPreview();

                if (canStartPuzzle()) {
                    showPlayButtons(userAction);
                } else {
                    updatePlayButtons(userAction);
                }
            }
        };

        // An empty key falls back to the stored style, and with none stored selectOption picks the
        // first entry, "classic".
        String savedItem = selectedKey.length() == 0 ? AppPreferences.get(getContext()).getString("PuzzleStyleGroupSelectedItem", "") : selectedKey;

        selectOption(classicOptions, optionSelectListener, savedItem);
    }

    /**
     * Mirrors selectFiguralOption for the two spiral cuts: icons reset to white with unselected
     * parent rows, and the chosen one turns gold and its row is selected.
     */
    private void selectSpiralOption(String selectedKey) {
        OptionSelectListener optionSelectListener = new OptionSelectListener() {
            @Override
            public void onOptionSelected(PuzzleOption option, boolean userAction) {
                if (userAction) {
                    AppPreferences.get(getContext()).putString("SpiralPieceCountGroupSelectedItem", option.getKey());
                    AppPreferences.get(getContext()).putString("selectNumberOfPiecesHintCount", "100");
                }

                if (option.getView() instanceof CompositeButton) {
                    btnSpiralPieceCount258.setImageDrawableAnimated(R.drawable.ic_medium_spiral_alt_white_48dp, false);
                    btnSpiralPieceCount522.setImageDrawableAnimated(R.drawable.ic_large_spiral_white_48dp, false);

                    ((LinearLayout) btnSpiralPieceCount258.getParent()).setSelected(false);
                    ((LinearLayout) btnSpiralPieceCount522.getParent()).setSelected(false);

                    if (option.getView() == btnSpiralPieceCount258) {
                        btnSpiralPieceCount258.setImageDrawableAnimated(R.drawable.ic_medium_spiral_alt_gold_48dp, true);
                        ((LinearLayout) btnSpiralPieceCount258.getParent()).setSelected(true);
                    }

                    if (option.getView() == btnSpiralPieceCount522) {
                        btnSpiralPieceCount522.setImageDrawableAnimated(R.drawable.ic_large_spiral_gold_48dp, true);
                        ((LinearLayout) btnSpiralPieceCount522.getParent()).setSelected(true);
                    }
                }

                spiralSelection = option;
                updateCoinReward();
                updateStarReward();
                updateThumbnailPreview();

                if (canStartPuzzle()) {
                    showPlayButtons(userAction);
                } else {
                    updatePlayButtons(userAction);
                }
            }
        };

        String savedItem = selectedKey.length() == 0 ? AppPreferences.get(getContext()).getString("SpiralPieceCountGroupSelectedItem", "") : selectedKey;

        selectOption(spiralPieceCountOptions, optionSelectListener, savedItem);
    }

    /**
     * Shows at most one hint per call, in priority order. For up to 3 app uses the start button
     * shimmers. The one-time piece-count bubble comes up when uses are at most 10 and the tutorial
     * was seen or uses reached 5. Next is the info bubble, up to three times after the first use.
     * Last, after 5 uses on installs from build 40, a random spiral or figural suggestion appears
     * up to three times. Example: 4 uses, no tutorial, info button visible and an info count of 0
     * show the info bubble and raise the count to 1.
     */
    private void showHints() {
        try {
            // When no first-install build was stored, the current version code stands in, so the
            // build check compares against the running build.
            int installedVersion = AppPreferences.get(getContext()).getInt("firstInstallBuildNo", Utility.getVersionCode(getContext()));
            int usageCounter = AppPreferences.get(getContext()).getInt("appUsageCounter", 0);
            int fpStyleHintCount = AppPreferences.get(getContext()).getInt("tryOtherPuzzleStylesHintCount", 0);
            int seePuzzleImageInfoHintCount = AppPreferences.get(getContext()).getInt("seePuzzleImageInfoHintCount", 0);

            if (speechBubbleView != null && usageCounter <= 3 && btnStartNow.getVisibility() == View.VISIBLE) {
                btnStartNow.playTransition(20, 1000, 200, ContextCompat.getColor(getContext(), R.color.colorShimmer), true, true);
                return;
            }

            if (speechBubbleView != null && usageCounter <= 10 && ((AppPreferences.get(getContext()).getBoolean("isGameTutorialSeen", false)) || usageCounter >= 5)) {
                int selectNumPiecesHintCount = AppPreferences.get(getContext()).getInt("selectNumberOfPiecesHintCount", 0);

                if (selectNumPiecesHintCount == 0) {
                    AppPreferences.get(getContext()).putString("selectNumberOfPiecesHintCount", String.valueOf(selectNumPiecesHintCount + 1));

                    showPieceCountHint(0);
                    return;
                }
            }

            if (speechBubbleView != null && btnPuzzleInfo != null && btnPuzzleInfo.getVisibility() == View.VISIBLE && usageCounter > 1 && seePuzzleImageInfoHintCount < 3) {
                AppPreferences.get(getContext()).putString("seePuzzleImageInfoHintCount", String.valueOf(seePuzzleImageInfoHintCount + 1));

                speechBubbleView.showAnchoredTo(R.string.see_image_info, 110, 67, btnPuzzleInfo, 8, -2, 100L, 4100L, true, true, R.drawable.speech_bubble_up_right);
            } else if (speechBubbleView != null && usageCounter > 5 && installedVersion >= 40 && fpStyleHintCount < 3) {
                AppPreferences.get(getContext()).putString("tryOtherPuzzleStylesHintCount", String.valueOf(fpStyleHintCount + 1));

                // nextInt(2) yields 0 or 1, choosing the spiral or the figural suggestion with
                // equal chance.
                SecureRandom generator = new SecureRandom();
                int randomValue = generator.nextInt(2);

                if (randomValue == 0) {
                    speechBubbleView.showAnchoredTo(R.string.try_spiral_puzzles, 110, 67, btnSpiralPieces, 8, 1, 100L, 4100L, true, true, R.drawable.speech_bubble_right);
                } else {
                    speechBubbleView.showAnchoredTo(R.string.try_figural_puzzles, 110, 67, btnFiguralPieces, 8, 1, 100L, 4100L, true, true, R.drawable.speech_bubble_right);
                }
            }
        } catch (Exception ex) {
            Utility.reportException(ex);
        }
    }

    /**
     * The animation starts before the visibility change, so the footer fades in over 400 ms rather
     * than popping in.
     */
    private void fadeInFooter() {
        AlphaAnimation anim = new AlphaAnimation(0.0f, 1.0f);
        anim.setDuration(400);
        footerHolder.startAnimation(anim);
        footerHolder.setVisibility(View.VISIBLE);
    }

    /**
     * Acts only when continue and remove are both hidden, so repeated calls do not restart the
     * fade. When it acts, the start button is removed so only one set of play controls shows.
     */
    private void showPlayButtons(boolean animate) {
        if (btnContinueGame.getVisibility() == View.GONE && btnRemoveGame.getVisibility() == View.GONE) {
            if (animate) {
                AlphaAnimation anim = new AlphaAnimation(0.0f, 1.0f);
                anim.setDuration(400);
                btnContinueGame.startAnimation(anim);
                btnRemoveGame.startAnimation(anim);
            }

            btnContinueGame.setVisibility(View.VISIBLE);
            btnRemoveGame.setVisibility(View.VISIBLE);
            btnStartNow.setVisibility(View.GONE);
        }
    }

    /**
     * Called on each retry tap before the reload starts. The error dialog is shown only on every
     * third call and cleared to null on any choice or dismissal, so it is rebuilt next time.
     * Exceptions are reported.
     */
    private void showDownloadError() {
        try {
            // Only every third retry brings up the error dialog
            if ((errorCount % 3) == 0) {
                if (downloadErrorDialog == null) {
                    downloadErrorDialog = new ChoiceDialog(getContext(), true, new ChoiceDialog.ChoiceDialogListener() {
                        @Override
                        public void onChoiceSelected(String buttonType) {
                            if (downloadErrorDialog != null) {
                                downloadErrorDialog.dismiss();
                                downloadErrorDialog = null;
                            }
                        }

                        @Override
                        public void onDismissed() {
                            downloadErrorDialog = null;
                        }
                    });
                }

                downloadErrorDialog.configure(R.string.download_error, R.drawable.ic_feedback_white_48dp, R.string.image_download_error_hint, R.string.ok_with_space, R.drawable.ic_check_gold_48dp, -1, -1, -1, -1);
                downloadErrorDialog.highlightRight();
                downloadErrorDialog.show();
            }

            errorCount++;
        } catch (Exception ex) {
            Utility.reportException(ex);
        }
    }

    /**
     * Hides any current bubble first. A delay of 0 shows the piece-count bubble at once. Otherwise
     * it is posted and the showing check is repeated when it runs, since the dialog may have
     * closed in the meantime.
     */
    private void showPieceCountHint(long delay) {
        try {
            if (speechBubbleView != null && pnlPieceCountHolder != null && isShowing()) {
                speechBubbleView.hideBubble(false, false);

                if (delay == 0) {
                    speechBubbleView.showAnchoredTo(R.string.select_puzzle_piece_count, 135, 75, pnlPieceCountHolder, 6, -3, 100L, 4000L, true, true, R.drawable.speech_bubble_up_right);
                } else {
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                if (speechBubbleView != null && pnlPieceCountHolder != null && isShowing()) {
                                    speechBubbleView.showAnchoredTo(R.string.select_puzzle_piece_count, 135, 75, pnlPieceCountHolder, 6, -3, 100L, 4000L, true, true, R.drawable.speech_bubble_up_right);
                                }
                            } catch (Exception ex) {
                                Utility.reportException(ex);
                            }
                        }
                    }, delay);
                }
            }
        } catch (Exception ex) {
            Utility.reportException(ex);
        }
    }

    /**
     * The info button appears only when both the artist and the description are non-empty. The
     * zoom button and cut overlay always appear for a set item.
     */
    private void showThumbnailViews() {
        if (puzzleItem != null) {
            if ((puzzleItem.getArtist() != null && puzzleItem.getArtist().length() > 0) && (puzzleItem.getDescription() != null && puzzleItem.getDescription().length() > 0)) {
                AlphaAnimation anim = new AlphaAnimation(0.0f, 1.0f);
                anim.setDuration(400L);
                btnPuzzleInfo.startAnimation(anim);
                btnPuzzleInfo.setVisibility(View.VISIBLE);
            } else {
                btnPuzzleInfo.setVisibility(View.GONE);
            }

            AlphaAnimation anim = new AlphaAnimation(0.0f, 1.0f);
            anim.setDuration(400L);
            btnPuzzleZoom.startAnimation(anim);
            btnPuzzleZoom.setVisibility(View.VISIBLE);

            imgPuzzleCutPreview.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Hides the cut overlay and loads the stored image as a bitmap at high priority without disk
     * caching. Both listener callbacks return true, so Glide does not put the result into the view
     * itself. The image is shown only through showThumbnail or showThumbnailDelayed, and load
     * errors, whether reported or thrown, switch to the error panel.
     */
    private void loadThumbnail(final CatalogItem item) {
        try {
            imgPuzzleCutPreview.setVisibility(View.GONE);
            Glide.with(getContext()).load(item.resolveImagePath(getContext(), true, false)).
                    asBitmap().dontAnimate().priority(Priority.HIGH).listener(new RequestListener<String, Bitmap>() {
                @Override
                public boolean onException(Exception exception, String uri, Target<Bitmap> target, boolean isFirstResource) {
                    thumbnailLoadingHolder.setVisibility(View.INVISIBLE);
                    thumbnailErrorHolder.setVisibility(View.VISIBLE);
                    txtPleaseWait.stopShimmer();
                    txtDownloadInProgress.stopShimmer();
                    return true;
                }

                @Override
                public boolean onResourceReady(final Bitmap bitmap, String uri, Target<Bitmap> target, boolean isFromCache, boolean isFirstResource) {
                    // The wait for a rewarded ad comes from preferences with a default of 3000 ms;
                    // zero or a negative value shows the image at once.
                    long delay = AppPreferences.get(getContext()).getLong("delayForRVBeforeThumbnail", 3000L);
                    if (delay > 0) {
                        showThumbnailDelayed(bitmap, delay);
                    } else {
                        showThumbnail(bitmap);
                    }
                    return true;
                }
            }).diskCacheStrategy(DiskCacheStrategy.NONE).placeholder(null).into(imgPuzzlePreview);

        } catch (Exception ex) {
            Utility.reportException(ex);
            thumbnailLoadingHolder.setVisibility(View.INVISIBLE);
            thumbnailErrorHolder.setVisibility(View.VISIBLE);
            txtPleaseWait.stopShimmer();
            txtDownloadInProgress.stopShimmer();
        }
    }

    /**
     * A positive reward shows the coin panel, fades it in again and writes the number. Zero hides
     * the panel if it is visible.
     */
    private void updateCoinReward() {
        int rewardCoins = getCoinReward();

        if (rewardCoins > 0) {
            pnlPuzzleRewardCoinHolder.setVisibility(View.VISIBLE);

            AlphaAnimation anim = new AlphaAnimation(0.0f, 1.0f);
            anim.setDuration(400L);
            pnlPuzzleRewardCoinHolder.startAnimation(anim);

            txtPuzzleRewardCoinCount.setText(String.valueOf(rewardCoins));
        } else {
            if (pnlPuzzleRewardCoinHolder.getVisibility() == View.VISIBLE) {

                pnlPuzzleRewardCoinHolder.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Same pattern as updateCoinReward, applied to the star panel.
     */
    private void updateStarReward() {
        int rewardStars = getStarReward();

        if (rewardStars > 0) {
            pnlPuzzleRewardStarHolder.setVisibility(View.VISIBLE);

            AlphaAnimation anim = new AlphaAnimation(0.0f, 1.0f);
            anim.setDuration(400L);
            pnlPuzzleRewardStarHolder.startAnimation(anim);

            txtPuzzleRewardStarCount.setText(String.valueOf(rewardStars));
        } else {
            if (pnlPuzzleRewardStarHolder.getVisibility() == View.VISIBLE) {

                pnlPuzzleRewardStarHolder.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Sets the cut overlay to the selected cut's drawable. Mystery items keep no overlay, and an
     * option with image -1 leaves the current drawable in place. Exceptions are reported.
     */
    private void updateThumbnailPreview() {
        try {
            if (puzzleItem != null && !puzzleItem.resolveMystery()) {
                PuzzleOption selection = getSelectedOption();

                if (selection != null) {
                    int drawableRes = selection.getImageRes();

                    if (drawableRes != -1) {
                        imgPuzzleCutPreview.setImageResource(drawableRes);
                    }
                }
            }
        } catch (Exception ex) {
            Utility.reportException(ex);
        }
    }

    /**
     * Logs the pair locally and sends the event with the name as its "action" parameter.
     */
    private void logEvent(String eventId, String eventName) {
        Utility.logInfo("PuzzleConfigDialog", eventId + " -> " + eventName);
        final Bundle params = new Bundle();
        params.putString("action", eventName);
        Utility.logEvent(getContext(), eventId, params);
    }

    /**
     * Same checks as onStartNowClick, but it starts with fromHistory true, so no usage counters
     * change and no rewarded video is shown. Any failed check dismisses the dialog.
     */
    private void onContinueClick() {
        logEvent(25L, "button_click");

        PuzzleOption selection = getSelectedOption();

        if (selection != null && puzzleItem != null) {
            boolean rotation = rotationEnabled;
            String materialKey = selection.getKey();
            String puzzleUUID = puzzleItem.getUuid();
            String puzzleImagePath = puzzleItem.resolveLocalPath(getContext(), true);
            int coinReward = getCoinReward();
            int starReward = getStarReward();

            if (materialKey.length() > 0 && puzzleImagePath.length() > 0) {
                if (listener != null) {
                    logEvent("puzzle_start_tag", "continue_" + puzzleItem.getDataTag());
                    if (puzzleItem.isSubscriptionItem()) {
                        logEvent("subItem_start_tag", "continue_" + puzzleItem.getDataTag());
                    }

                    startPuzzle(puzzleItem, true, rotation, materialKey, puzzleImagePath, puzzleUUID, coinReward, starReward);
                } else {
                    dismiss();
                }
            } else {
                dismiss();
                Utility.logDebug("PuzzleConfigDialog", "btnStartNowOnClick " + materialKey + ", " + puzzleImagePath);
            }
        } else {
            dismiss();
            Utility.logDebug("PuzzleConfigDialog", "btnStartNowOnClick unexpected result");
        }
    }

    /**
     * Only available once an item is set. The "Neutral" choice means left-handed and any other
     * choice means right-handed. The choice updates the button icon, is logged and is stored as
     * the text of the boolean. Before showing, the side stored in preferences is highlighted gold
     * and the other is cleared.
     */
    private void showInventoryAlignment() {
        if (puzzleItem != null) {
            if (inventoryAlignmentDialog == null) {
                inventoryAlignmentDialog = new ChoiceDialog(getContext(), true, new ChoiceDialog.ChoiceDialogListener() {
                    @Override
                    public void onChoiceSelected(String buttonType) {
                        if (inventoryAlignmentDialog != null) {
                            boolean showLeftHandedView = buttonType.equalsIgnoreCase("Neutral");

                            if (showLeftHandedView) {
                                btnInventoryAlignment.setImageDrawableAnimated(R.drawable.ic_flip_white_48dp, true);
                                Utility.logInfo("PuzzleConfigDialog", "inventory_alignment -> left_handed");
                            } else {
                                btnInventoryAlignment.setImageDrawableAnimated(R.drawable.ic_flip_right_white_48dp, true);
                                Utility.logInfo("PuzzleConfigDialog", "inventory_alignment -> right_handed");
                            }

                            logEvent("inventory_alignment_config", showLeftHandedView ? "left_handed" : "right_handed");

                            AppPreferences.get(getContext()).putString("showLeftHandedView", String.valueOf(showLeftHandedView));

                            inventoryAlignmentDialog.dismiss();
                        }
                    }

                    @Override
                    public void onDismissed() {

                    }
                });
            }

            inventoryAlignmentDialog.configure(R.string.inventory_alignment, R.drawable.ic_help_outline_white_48dp, R.string.where_would_you_like_to_have_the_inventory, R.string.right, R.drawable.ic_flip_right_white_48dp, -1, -1, R.string.left, R.drawable.ic_flip_white_48dp);

            boolean showLeftHandedView = AppPreferences.get(getContext()).getBoolean("showLeftHandedView", false);
            if (showLeftHandedView) {
                inventoryAlignmentDialog.setLeftOption(R.drawable.ic_flip_gold_48dp, R.string.left);
                inventoryAlignmentDialog.setRightOption(R.drawable.ic_flip_right_white_48dp, R.string.right);

                inventoryAlignmentDialog.highlightLeft();
                inventoryAlignmentDialog.clearRight();
            } else {
                inventoryAlignmentDialog.setLeftOption(R.drawable.ic_flip_white_48dp, R.string.left);
                inventoryAlignmentDialog.setRightOption(R.drawable.ic_flip_right_gold_48dp, R.string.right);

                inventoryAlignmentDialog.highlightRight();
                inventoryAlignmentDialog.clearLeft();
            }

            inventoryAlignmentDialog.show();
        }
    }

    /**
     * Needs both artist and description. The text is shown through the owner activity's own
     * message dialog, and the info hint is marked done. With any other owner activity, or missing
     * text, the info button is hidden instead.
     */
    private void showPuzzleInfo() {
        if (puzzleItem != null) {
            if ((puzzleItem.getArtist() != null && puzzleItem.getArtist().length() > 0) && (puzzleItem.getDescription() != null && puzzleItem.getDescription().length() > 0)) {
                btnPuzzleInfo.setVisibility(View.VISIBLE);

                if (getOwnerActivity() instanceof GameActivity) {
                    AppPreferences.get(getContext()).putString("seePuzzleImageInfoHintCount", "100");

                    if (speechBubbleView != null) {
                        speechBubbleView.hideBubble(false, false);
                    }

                    logEvent(25L, "button_click");
                    ((GameActivity) getOwnerActivity()).showInfoDialog("Image information: \r\n\r\n" + puzzleItem.getDescription() + "\r\n\r\nBy: " + puzzleItem.getArtist(), null);
                } else if (getOwnerActivity() instanceof PuzzlePlayActivity) {
                    AppPreferences.get(getContext()).putString("seePuzzleImageInfoHintCount", "100");

                    if (speechBubbleView != null) {
                        speechBubbleView.hideBubble(false, false);
                    }

                    logEvent(25L, "button_click");
                    ((PuzzlePlayActivity) getOwnerActivity()).showMessageDialog("Image information: \r\n\r\n" + puzzleItem.getDescription() + "\r\n\r\nBy: " + puzzleItem.getArtist(), null);
                } else {
                    btnPuzzleInfo.setVisibility(View.GONE);
                }
            } else {
                btnPuzzleInfo.setVisibility(View.GONE);
            }
        }
    }

    /**
     * The views must be bound first, because everything here writes to them. Info buttons are
     * hidden and a rewarded ad is loaded for the new item before it is applied.
     */
    public void setPuzzleItem(final CatalogItem item) {
        // Performance trace covering the whole reconfiguration; it stops after the image load has
        // been started.
        Trace trace = FirebasePerformance.startTrace("PuzzleConfigDialog->setPuzzleItem");

        hideInfoButtons();

        puzzleItem = item;

        releaseRewardAd();

        // Replaces any previous retry handler with one bound to this item; taps only act while the
        // error panel is visible.
        pnlThumbnailHolder.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (thumbnailErrorHolder.getVisibility() == View.VISIBLE) {
                    showLoadingState();
                    showDownloadError();
                    loadPuzzleImage(item, true);
                }
            }
        });

        // An empty string means "no preset", so the matching select method falls back to the
        // stored preference and then to the first option.
        String savedRotationConfig = "";
        String savedPuzzleStyle = "";
        String savedClassicPieceCount = "";
        String savedFiguralPieceCount = "";
        String savedSpiralPieceCount = "";

        // Restore a paused game's configuration, otherwise preselect the recommended cut
        if (item.isGamePaused() && item.getGameProgress() > 0) {
            savedRotationConfig = String.valueOf(item.isGameRotation());

            savedPuzzleStyle = getStyleForPath(item.getGameCut());

            if (savedPuzzleStyle.length() > 0) {
                if (savedPuzzleStyle.equalsIgnoreCase("classic")) {
                    savedClassicPieceCount = item.getGameCut();
                } else if (savedPuzzleStyle.equalsIgnoreCase("figural")) {
                    savedFiguralPieceCount = item.getGameCut();
                } else {
                    savedSpiralPieceCount = item.getGameCut();
                }
            }
        } else {
            if (item.getRecommendedCut() != null && item.getRecommendedCut().length() > 0) {
                savedPuzzleStyle = getStyleForPath(item.getRecommendedCut());

                if (savedPuzzleStyle.length() > 0) {
                    if (savedPuzzleStyle.equalsIgnoreCase("classic")) {
                        savedClassicPieceCount = item.getRecommendedCut();
                    } else if (savedPuzzleStyle.equalsIgnoreCase("figural")) {
                        savedFiguralPieceCount = item.getRecommendedCut();
                    } else {
                        savedSpiralPieceCount = item.getRecommendedCut();
                    }
                }
            }
        }

        // Both booster badges follow the stored flag, and their frame animation is stopped when
        // they are hidden.
        hasRewardBooster = AppPreferences.get(getContext()).getBoolean("hasActiveRewardBooster", false);
        if (hasRewardBooster) {
            btnScoreBoosterLeft.setVisibility(View.VISIBLE);
            btnScoreBoosterLeft.startFrameAnimation();

            btnScoreBoosterRight.setVisibility(View.VISIBLE);
            btnScoreBoosterRight.startFrameAnimation();
        } else {
            btnScoreBoosterLeft.setVisibility(View.GONE);
            btnScoreBoosterLeft.stopFrameAnimation();

            btnScoreBoosterRight.setVisibility(View.GONE);
            btnScoreBoosterRight.stopFrameAnimation();
        }

        // Style goes first so puzzleStyle is set before the cut groups report. The rotation and
        // cut calls may refresh rewards while some selections are still null, and the last call
        // leaves the final rewards and buttons.
        selectStyleOption(savedPuzzleStyle);
        selectRotationOption(savedRotationConfig);
        selectClassicOption(savedClassicPieceCount);
        selectFiguralOption(savedFiguralPieceCount);
        selectSpiralOption(savedSpiralPieceCount);

        // The loading state is entered before the load starts, so a quick local load replaces it
        // instead of being hidden by it.
        showLoadingState();
        loadPuzzleImage(item, false);

        trace.stop();
    }

    @Override
    public void onWidthChanged(boolean narrowWidth) {
        if (imgPuzzlePreview != null) {
            if (narrowWidth) {
                super.setContentLayout(R.layout.dialog_puzzle_config_narrow);
                bindViews(false);

                Window window = getWindow();
                WindowManager.LayoutParams windowLayout = window.getAttributes();

                final ViewGroup.LayoutParams thumbnailSpaceLayout = pnlThumbnailSpaceHolder.getLayoutParams();

                thumbnailSpaceLayout.width = windowLayout.width;
                thumbnailSpaceLayout.height = (int) ((thumbnailSpaceLayout.width * 1.0) * getContext().getResources().getDimension(R.dimen.puzzle_images_aspect_ratio));
                pnlThumbnailSpaceHolder.setLayoutParams(thumbnailSpaceLayout);

                final ViewGroup.LayoutParams imageLayout = imgPuzzlePreview.getLayoutParams();

                imageLayout.width = ViewGroup.LayoutParams.MATCH_PARENT;
                imageLayout.height = ViewGroup.LayoutParams.MATCH_PARENT;
                imgPuzzlePreview.setLayoutParams(imageLayout);
                imgPuzzleCutPreview.setLayoutParams(imageLayout);

                if (puzzleItem != null) {
                    if (downloadTask != null && !downloadTask.isCancelled()) {
                        downloadTask.cancel(true);
                    }

                    setPuzzleItem(puzzleItem);
                }
            } else {
                super.setContentLayout(R.layout.dialog_puzzle_config);
                bindViews(false);

                if (puzzleItem != null) {
                    if (downloadTask != null && !downloadTask.isCancelled()) {
                        downloadTask.cancel(true);
                    }

                    setPuzzleItem(puzzleItem);
                }
            }
        }
    }

    @Override
    public void cancel() {
        // Calls the base dismiss directly so onCancel is raised once here and not again by the
        // overridden dismiss.
        super.dismiss();

        if (listener != null) {
            listener.onCancel();
        }

        if (speechBubbleView != null) {
            speechBubbleView.hideBubble(false, false);
        }
    }

    @Override
    public void dismiss() {
        // Every dismissal reports onCancel and hides the speech bubble, including dismissals from
        // a failed start or an unrewarded video.
        super.dismiss();

        if (listener != null) {
            listener.onCancel();
        }

        if (speechBubbleView != null) {
            speechBubbleView.hideBubble(false, false);
        }
    }

    @Override
    public void show() {
        // With no item set the dialog is never shown. An item with missing dependants opens only
        // if its game is paused. Otherwise a game or play activity owner shows a 5.5-second toast
        // instead, and any other owner shows the dialog anyway.
        if (puzzleItem != null) {
            if (puzzleItem.hasMissingDependants()) {
                if (puzzleItem.isGamePaused()) {
                    super.show();
                } else {
                    if (getOwnerActivity() instanceof GameActivity) {
                        ((GameActivity) getOwnerActivity()).showToastByIdFor(R.string.to_play_bonus_puzzle_complete_others_first, 5500L);
                    } else if (getOwnerActivity() instanceof PuzzlePlayActivity) {
                        ((PuzzlePlayActivity) getOwnerActivity()).showToastResDuration(R.string.to_play_bonus_puzzle_complete_others_first, 5500L);
                    } else {
                        super.show();
                    }
                }
            } else {
                super.show();
            }
        }
    }

    /**
     * A selectable choice: its view, its key (a style name, "true"/"false" or a cut metadata
     * path), the plain and rotated coin and star rewards, and an overlay drawable, -1 when there
     * is none. It is an inner class, so it can only be created through a dialog instance.
     */
    public class PuzzleOption {
        private int coins;
        private int stars;
        private int rotatedCoins;
        private int rotatedStars;
        private View view;
        private String key;
        private int imageRes;

        PuzzleOption(View view, String key, int coins, int stars, int rotatedCoins, int rotatedStars, int imageRes) {
            this.view = view;
            this.key = key;
            this.coins = coins;
            this.stars = stars;
            this.rotatedCoins = rotatedCoins;
            this.rotatedStars = rotatedStars;
            this.imageRes = imageRes;
        }

        int getCoins() {
            return coins;
        }

        int getRotatedCoins() {
            return rotatedCoins;
        }

        int getStars() {
            return stars;
        }

        int getRotatedStars() {
            return rotatedStars;
        }

        int getImageRes() {
            return imageRes;
        }

        String getKey() {
            return key;
        }

        View getView() {
            return view;
        }
    }

    /**
     * userAction is false when selectOption applies a preset and true for a click, and the group
     * listeners write preferences only in the true case.
     */
    public interface OptionSelectListener {
        void onOptionSelected(PuzzleOption option, boolean userAction);
    }
}
