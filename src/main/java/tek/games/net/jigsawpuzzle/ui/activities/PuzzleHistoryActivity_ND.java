/*
 * Shows the signed-in player's puzzle history as a paged grid and lets them replay a puzzle, or
 * save or share its image. onCreate posts loadHistory after 300 ms. loadHistory reads the profile
 * history and either builds the list through showHistory, which sizes the grid with
 * computeGridLayout and wires paging and scrolling, or shows an empty-state label; it leaves the
 * screen when no profile is loaded. Adapter callbacks route clicks to the prepared new-game
 * dialog, the save dialog or the share dialog. Saving and sharing both pass through
 * savePuzzleImage, which may download the image first, and exportPuzzleImage, which renders the
 * image on a worker thread, writes it to the gallery and reports a Uri. The full list, the current
 * page index and the saving flag are shared across these paths, and each delayed step runs through
 * one Handler that onDestroy clears.
 */
package tek.games.net.jigsawpuzzle.ui.activities;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import ads.AdManager;

import dialogs.ChoiceDialog;
import dialogs.PuzzleConfigDialog;

import download.PuzzleImageDownloader;

import app.game.GameActivity;

import puzzle.history.PuzzleHistoryAdapter;
import puzzle.history.PuzzleHistoryListener;

import com.bumptech.glide.Glide;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

import app.puzzles.CatalogItem;
import app.puzzles.PlayerProfile;
import app.puzzles.PuzzleRecord;

import tek.games.net.jigsawpuzzle.R;
import tek.games.net.jigsawpuzzle.ui.components.CompositeButton;
import tek.games.net.jigsawpuzzle.ui.components.LabelView;
import tek.games.net.jigsawpuzzle.ui.components.ResultCallback;

import app.util.AppPreferences;
import app.util.PermissionChecker;
import app.util.Utility;

/**
 * Acts as the adapter's PuzzleHistoryListener, receiving play, missing-image, share and save
 * clicks, and as the ad manager's pending-reward callback, which loadHistory registers only after
 * a non-empty history has been shown.
 */
public class PuzzleHistoryActivity_ND extends GameActivity implements PuzzleHistoryListener, AdManager.PendingRewardCallback {

    /**
     * Created on the thread that builds the activity, so the delayed tasks posted here (history
     * load, page change, delayed launch) run on the UI thread; onDestroy drops all of them.
     */
    final Handler handler = new Handler();
    private LinearLayout historyTitlePanel;
    private RecyclerView historyList;
    private NestedScrollView scrollView;
    private LinearLayout contentHolder;
    private LabelView noHistoryLabel;
    private LabelView historyTitle;
    private LabelView historyItemsCount;
    private RelativeLayout footerHolder;
    private CompositeButton showMoreButton;
    private CompositeButton previousPageButton;
    private CompositeButton nextPageButton;
    private PuzzleHistoryAdapter historyAdapter;
    private GridLayoutManager layoutManager;

    /**
     * Full history list as last passed to showHistory; pages are sliced from it and it stays
     * unchanged while paging.
     */
    private List<PuzzleRecord> puzzles;
    private ChoiceDialog shareDialog;
    private ChoiceDialog saveDialog;
    /**
     * Current image downloader; loadProgressFile cancels a still-running one before replacing it,
     * so only the latest request reports back.
     */
    private PuzzleImageDownloader loadTask;
    /**
     * Stays null until the config dialog's ConfigListener hands it over; until then startNewGame
     * ignores puzzle clicks.
     */
    private PuzzleConfigDialog newGameDialog;

    /**
     * Zero-based index of the page on screen; changed only by changePage and only when the target
     * page has items.
     */
    private int pageIndex = 0;
    /**
     * Set when an export starts and cleared by the worker thread when it ends; while true,
     * showSaveDialog and showShareDialog open nothing.
     */
    private boolean saving = false;
    /**
     * Prepares the new game configuration dialog
     */
    private void showNewGameDialog() {
        // Builds the dialog once; it is not shown here, only stored through onConfigured so
        // startNewGame can show it later.
        if (newGameDialog == null) {
            PuzzleConfigDialog.showConfigDialog(this, new PuzzleConfigDialog.PuzzleStartListener() {
                @Override
                public void onCancel() {
                }

                @Override
                public void onStart(Intent puzzleConfig) {
                    Utility.logInfo("PuzzleHistoryActivity_ND", "onConfigurationSelected");
                    logEvent("puzzle_history", "new_game_open");
                    // Retargets the intent filled in by the dialog to the play screen;
                    // startActivityDelayed launches it after 300 ms and finishes this task's
                    // activities.
                    puzzleConfig.setClass(PuzzleHistoryActivity_ND.this, PuzzlePlayActivity.class);
                    startActivityDelayed(puzzleConfig, 300);
                }
            }, isLeftHandedLayout(), new PuzzleConfigDialog.ConfigListener() {
                @Override
                public void onConfigured(PuzzleConfigDialog configDialog) {
                    newGameDialog = configDialog;
                }
            });
        }
    }
    // RecyclerView
    private void setupRecyclerView(List<PuzzleRecord> puzzles, boolean pages) {
        // Runs only on the first call; later calls keep the existing adapter and grid, and page
        // changes go through refreshAdapter instead.
        if (historyAdapter == null) {
            boolean landscapeMode = getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
            // Screen Size
            int[] screenSize = Utility.getScreenSize(this);
            int[] currentSize = new int[] { contentHolder.getWidth(), contentHolder.getHeight() };
            // Before layout the holder's width is still 0, so the screen size is the fallback,
            // using index 0 in landscape and index 1 otherwise; once the holder is measured its
            // real width wins.
            int width = landscapeMode ? screenSize[0] : screenSize[1];
            width = currentSize[0] != 0 ? currentSize[0] : width;
            // Calculate layout/grid columns and item dimensions
            int[] layout = computeGridLayout(this, width, puzzles.size());
            int marginBottom = Utility.dpToPx(this, 5);
            // Adds a 5 dp gap under each grid cell; it is added once because this block runs once.
            historyList.addItemDecoration(new RecyclerView.ItemDecoration() {
                @Override
                public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                    outRect.bottom = marginBottom;
                }
            });
            // Setup RecyclerView
            int columns = layout[0];
            int itemWidth = layout[1];
            int itemHeight = layout[2];
            // Vertical grid (orientation 1) without reverse layout; nested scrolling is turned off
            // so the outer NestedScrollView does the scrolling.
            layoutManager = new GridLayoutManager(this, columns, 1, false);
            historyList.setLayoutManager(layoutManager);
            historyList.setHasFixedSize(false);
            historyList.setNestedScrollingEnabled(false);
            // History Adapter
            if (pages) {
                List<PuzzleRecord> items = getPageItems(puzzles, 0, getPageSize());
                historyAdapter = new PuzzleHistoryAdapter(items, itemWidth, itemHeight, this, this);
            } else {
                historyAdapter = new PuzzleHistoryAdapter(puzzles, itemWidth, itemHeight, this, this);
            }
            historyList.setAdapter(historyAdapter);
        }
    }

    /**
     * Views are looked up lazily and cached in fields, so a repeated call reuses them;
     * loadHistory's empty branch fills some of the same fields.
     */
    private void showHistory(List<PuzzleRecord> puzzleRecords) {
        // Views
        if (scrollView == null) {
            scrollView = findViewById(R.id.nestedScrollView);
        }
        if (historyTitlePanel == null) {
            historyTitlePanel = findViewById(R.id.pnlHistoryTitle);
        }
        if (contentHolder == null) {
            contentHolder = findViewById(R.id.pnlContentHolder);
        }
        if (historyTitle == null) {
            historyTitle = findViewById(R.id.txtHistoryTitle);
        }
        if (historyItemsCount == null) {
            historyItemsCount = findViewById(R.id.txtHistoryItemsCount);
        }
        if (footerHolder == null) {
            footerHolder = findViewById(R.id.pnlFooterHolder);
        }
        if (showMoreButton == null) {
            showMoreButton = findViewById(R.id.btnShowMore);
        }
        if (previousPageButton == null) {
            previousPageButton = findViewById(R.id.btnPreviousPage);
        }
        if (nextPageButton == null) {
            nextPageButton = findViewById(R.id.btnNextPage);
        }
        if (historyList == null) {
            historyList = findViewById(R.id.puzzleHistoryList);
        }
        // Check Paging
        puzzles = puzzleRecords;
        // Paging starts only when the history is longer than one page: on a phone 20 items fit one
        // page and show no paging, while 21 items give two pages.
        boolean hasPaging = puzzles != null && puzzles.size() > getPageSize() && puzzles.size() >= (getPageSize() * 1);
        // Puzzle History RecyclerView
        setupRecyclerView(puzzleRecords, hasPaging);
        // Paging
        previousPageButton.setOnClickListener(null);
        previousPageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                trackClick(50L, "button_click");
                goToPreviousPage();
            }
        });
        nextPageButton.setOnClickListener(null);
        nextPageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                trackClick(50L, "button_click");
                goToNextPage();
            }
        });
        showMoreButton.setOnClickListener(null);
        showMoreButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                trackClick(50L, "button_click");
                goToNextPage();
            }
        });
        // Scrolling Listener
        final int hideTitleAtY = Utility.dpToPx(this, 100);
        final int showTitleAtY = Utility.dpToPx(this, 10);
        // Two thresholds give hysteresis: the title hides once scrolled beyond 100 dp and returns
        // only below 10 dp, so between them it keeps its current state instead of flickering.
        scrollView.setOnScrollChangeListener(new NestedScrollView.OnScrollChangeListener() {
            @Override
            public void onScrollChange(NestedScrollView v, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
                if (scrollY > hideTitleAtY) {
                    PuzzleHistoryActivity_ND.super.hideTitle();
                } else if (scrollY < showTitleAtY){
                    PuzzleHistoryActivity_ND.super.showTitle();
                }
            }
        });
        updatePagingLabel(hasPaging);
        // Paging Visibility
        footerHolder.setVisibility(hasPaging ? View.VISIBLE : View.GONE);
        showMoreButton.setVisibility(hasPaging ? View.VISIBLE : View.GONE);
        previousPageButton.setVisibility(View.GONE);
        nextPageButton.setVisibility(View.GONE);
        // Prepare configuration dialog
        showNewGameDialog();
        // Hide Progress Glow
        super.hideLoadingIndicator(View.VISIBLE);
    }

    private void goToNextPage() {
        changePageDelayed(1);
    }

    /**
     * Does nothing if the view already has the target visibility. Fading in sets VISIBLE first so
     * the 250 ms fade can be seen; fading out applies the new visibility only in onAnimationEnd,
     * so the view stays on screen until the fade finishes.
     */
    private void setVisibilityAnimated(final View view, final int visibility) {
        if (view.getVisibility() != visibility) {
            if (visibility == View.VISIBLE) {
                view.setVisibility(visibility);
                AlphaAnimation fadeInAnimation = new AlphaAnimation(0, 1);
                fadeInAnimation.setDuration(250);
                view.startAnimation(fadeInAnimation);
            } else {
                AlphaAnimation fadeOutAnimation = new AlphaAnimation(1, 0);
                fadeOutAnimation.setDuration(250);
                view.startAnimation(fadeOutAnimation);
                fadeOutAnimation.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationEnd(Animation animation) {
                        view.setVisibility(visibility);
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }

                    @Override
                    public void onAnimationStart(Animation animation) {

                    }
                });
            }
        }
    }
    /**
     * Splits whole seconds into hours, minutes and leftover seconds; for example 3725 s gives 1 h,
     * 62 - 60 = 2 min and 3725 - 3720 = 5 s, printed as "01:02:05". Hours are not capped at 24.
     */
    private String formatDuration(long timeInSeconds) {
        long milliSeconds = timeInSeconds * 1000;
        return String.format("%02d:%02d:%02d",
                TimeUnit.MILLISECONDS.toHours(milliSeconds),
                TimeUnit.MILLISECONDS.toMinutes(milliSeconds) - TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(milliSeconds)),
                TimeUnit.MILLISECONDS.toSeconds(milliSeconds) - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(milliSeconds)));
    }
    // Save
    private void showSaveDialog(final PuzzleRecord item) {
        // Ignored while an export is running. Only "Positive" saves; any other choice just
        // dismisses.
        if (!saving) {
            saveDialog = new ChoiceDialog(this, isLeftHandedLayout(), new ChoiceDialog.ChoiceDialogListener() {
                @Override
                public void onDismissed() { }

                @Override
                public void onChoiceSelected(String choice) {
                    if (saveDialog != null) {
                        if (choice.equalsIgnoreCase("Positive")) {
                            // The filename is built from day, month, two-digit year and time
                            // joined by underscores, plus "_Photo.jpg", so two saves within the
                            // same second get the same name.
                            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("dd_MM_yy HH_mm_ss");
                            Date date = new Date();
                            String currentDate = simpleDateFormat.format(date);
                            final String fileName = currentDate + "_Photo.jpg";
                            // When the permission check (request code 12345) returns false nothing
                            // more happens here and the dialog stays open; the timestamp and the
                            // save follow only after it passes.
                            if (PermissionChecker.checkPermission(PuzzleHistoryActivity_ND.this, 12345)) {
                                saveDialog.dismiss();
                                // Store last request time to shared preferences
                                AppPreferences.getInstance(PuzzleHistoryActivity_ND.this)
                                        .putString("last_puzzle_save_time", String.valueOf(new Date().getTime()));
                                // Saves without the info bar (watermark false), so
                                // scaleBitmapWithBadge is used; success means the callback
                                // received a Uri.
                                savePuzzleImage(false, item, fileName, new ResultCallback() {
                                    @Override
                                    public void onResult(Object object) {
                                        boolean success = object != null && object instanceof Uri;
                                        showToastById(success
                                                ? R.string.successfully_saved
                                                : R.string.unable_to_save);
                                        logEvent("common_menu", "save_score");
                                    }
                                });
                            }
                        } else {
                            saveDialog.dismiss();
                        }
                    }
                }
            });
            // Save Specs
            saveDialog.configure(R.string.save_to_gallery, R.drawable.ic_save_white_48dp
                            , R.string.would_you_like_to_save_puzzle, R.string.yes_sure, R.drawable.ic_check_gold_48dp
                            , -1, -1, R.string.cancel, R.drawable.ic_close_white_48dp);
            saveDialog.show();
        }
    }

    /**
     * Starts the work on a new thread and returns at once; the callback fires on that worker
     * thread with the gallery Uri, or with null when the file is missing, decoding fails or an
     * exception occurs.
     */
    private void exportPuzzleImage(final boolean watermark, final String assetPath, final PuzzleRecord puzzle
            , final String filename, final ResultCallback callback, final boolean sourceExported) {
        try {
            // Set on the calling thread before the worker starts, so the dialogs are blocked right
            // away; the record's values are read here and the worker uses only these copies.
            saving = true;
            final int pieces = puzzle.getPieceCount();
            final boolean rotate = puzzle.isRotating();
            final String time = formatDuration(puzzle.getDuration());
            // Execute
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // Source Bitmap
                        Bitmap source = null;
                        Bitmap processed;
                        // Result
                        Uri uri = null;
                        // If the path doesn't exist, source stays null, nothing is written and the
                        // callback receives null.
                        if (Utility.assetExists(PuzzleHistoryActivity_ND.this, assetPath)) {
                            try {
                                // Bounds are computed against a 1070 by 720 target and the first
                                // returned value is passed as the sampling size to the loader, so
                                // large images are decoded smaller.
                                int[] bounds = Utility.getImageDimensions(PuzzleHistoryActivity_ND.this, assetPath, 1070, 720);
                                source = Utility.loadBitmapSampled(PuzzleHistoryActivity_ND.this, assetPath, bounds[0], Bitmap.Config.ARGB_8888);
                            } catch (Exception e) {
                                Utility.reportException(e);
                            }
                        }
                        // Process Bitmap
                        if (source != null) {
                            // watermark true draws the info bar with pieces, rotation and time;
                            // false only rescales the image and adds the badge.
                            if (watermark) {
                                processed = drawInfoBar(source, 1070, 720, pieces, rotate, time);
                            } else {
                                processed = scaleBitmapWithBadge(source, 1070, 720);
                            }
                            // Save Bitmap
                            if (processed != null) {
                                uri = Utility.saveBitmapToGallery(PuzzleHistoryActivity_ND.this, processed, filename);
                                processed.recycle();
                            } else {
                                uri = Utility.saveBitmapToGallery(PuzzleHistoryActivity_ND.this, source, filename);
                            }
                        }
                        // A file downloaded only for this export (sourceExported true) is deleted
                        // afterwards; a file that already existed locally is kept.
                        if (sourceExported && Utility.assetExists(PuzzleHistoryActivity_ND.this, assetPath)) {
                            Utility.deleteRecursive(assetPath);
                        }
                        callback.onResult(uri);
                    } catch (Exception e) {
                        Utility.reportException(e);
                        if (callback != null) {
                            callback.onResult(null);
                        }
                    }
                    // Cleared after the callback returns, including after a caught failure.
                    saving = false;
                }
            }).start();
        } catch (Exception e) {
            Utility.reportException(e);
            if (callback != null) {
                callback.onResult(null);
            }
        }
    }
    /**
     * Shows a wait dialog, then resolves the record to a catalog item. With a local image it
     * exports right away; otherwise it downloads the image first and exports the downloaded copy.
     * Early failures pass null to the callback, except an empty download path, which shows a toast
     * instead.
     */
    private void savePuzzleImage(final boolean watermark, final PuzzleRecord item
            , final String fileName, final ResultCallback callback) {
        try {
            // Show please wait dialog
            showPleaseWait();
            // Catalog item
            CatalogItem puzzleItem = CatalogItem.fromAsset(item, this);
            if (puzzleItem != null) {
                if (puzzleItem.hasLocalFile(this)) {
                    // Export image
                    String assetPath = puzzleItem.resolveLocalPath(this, true);
                    // The wait dialog is hidden as soon as the export thread starts, not when the
                    // file has been written.
                    exportPuzzleImage(watermark, assetPath, item, fileName, callback, false);
                    hidePleaseWait();
                } else {
                    loadProgressFile(puzzleItem, new ResultCallback() {
                        @Override
                        public void onResult(Object obj) {
                            // Progress file path
                            String imagePath = obj != null && obj instanceof String ? String.valueOf(obj) : "";
                            if (imagePath.length() > 0) {
                                // Export image
                                exportPuzzleImage(watermark, imagePath, item, fileName, callback, true);
                                hidePleaseWait();
                            } else {
                                hidePleaseWait();
                                showToastById(R.string.unable_to_access_progress_data_1);
                            }
                        }
                    });
                }
            } else {
                // Catalog item not created
                hidePleaseWait();
                if (callback != null) {
                    callback.onResult(null);
                }
            }
        } catch (Exception e) {
            Utility.reportException(e);
            hidePleaseWait();
            if (callback != null) {
                callback.onResult(null);
            }
        }
    }
    // Paging
    private void changePage(int change) {
        try {
            if (puzzles != null && puzzles.size() > 0) {
                int pageSize = getPageSize();
                int pageCount = (int) Math.ceil((double) puzzles.size() / pageSize);
                int maxIndex = pageCount - 1;
                List<PuzzleRecord> pageItems = getPageItems(puzzles, pageIndex + change, pageSize);
                if (pageItems != null && pageItems.size() > 0) {
                    pageIndex += change;
                    // Refresh Adapter
                    refreshAdapter(pageItems);
                    updatePagingLabel(true);
                }
                // Paging Buttons
                if (pageIndex == 0) {
                    setVisibilityAnimated(previousPageButton, View.GONE);
                } else {
                    setVisibilityAnimated(previousPageButton, View.VISIBLE);
                }
                if (pageIndex >= maxIndex) {
                    setVisibilityAnimated(nextPageButton, View.GONE);
                } else {
                    setVisibilityAnimated(nextPageButton, View.VISIBLE);
                }
                showMoreButton.setVisibility(View.GONE);
            }
        } catch (Exception e) {
            Utility.reportException(e);
        }
    }
    // Share
    private void showShareDialog(final PuzzleRecord item) {
        // "Negative" shares the score image with the info bar, "Positive" the plain image, and any
        // other choice dismisses. Blocked while an export runs.
        if (!saving) {
            shareDialog = new ChoiceDialog(this, isLeftHandedLayout(), new ChoiceDialog.ChoiceDialogListener() {
                @Override
                public void onDismissed() { }

                @Override
                public void onChoiceSelected(String choice) {
                    if (shareDialog != null) {
                        if (choice.equalsIgnoreCase("Positive") || choice.equalsIgnoreCase("Negative")) {
                            // Negative = Share score (image with info bar)
                            // Positive = Share original image
                            if (PermissionChecker.checkPermission(PuzzleHistoryActivity_ND.this, 12345)) {
                                shareDialog.dismiss();
                                final boolean negative = choice.equalsIgnoreCase("Negative");
                                SimpleDateFormat simpleDateFormat = new SimpleDateFormat("dd_MM_yy HH_mm_ss");
                                Date date = new Date();
                                String currentDate = simpleDateFormat.format(date);
                                final String fileName = currentDate + ".jpg";
                                savePuzzleImage(negative, item, fileName, new ResultCallback() {
                                    @Override
                                    public void onResult(Object object) {
                                        // The failure toast depends on which image was requested.
                                        if (object == null || !(object instanceof Uri)) {
                                            if (negative) {
                                                showToastById(R.string.unable_to_save_puzzle_score);
                                            } else {
                                                showToastById(R.string.unable_to_save);
                                            }
                                        } else {
                                            // Uri
                                            Uri imageUri = (Uri) object;
                                            // The share text is a link. With a non-empty puzzle id
                                            // and a non-empty hash of it, made by
                                            // Utility.hashWithSalt with the fixed tag, the link
                                            // carries both as the q and pid parameters; otherwise
                                            // the plain share link resource is used.
                                            String packageLink = "";
                                            String packageId = item.getPuzzleId();
                                            String packageTag = "requestPostBodyHash";
                                            if (packageId != null && packageId.length() > 0) {
                                                String hash = Utility.hashWithSalt(packageTag, packageId);
                                                if (hash != null && hash.length() > 0) {
                                                    packageLink = getResources().getString(R.string.app_score_share_link_no_hash)
                                                            + "?q=" + hash + "&pid=" + packageId;
                                                }
                                            }
                                            if (packageLink.length() == 0) {
                                                packageLink = getResources().getString(R.string.app_score_share_link);
                                            }
                                            // Share Intent
                                            shareScore(imageUri, packageLink);
                                        }
                                    }
                                });
                            }
                        } else {
                            shareDialog.dismiss();
                        }
                    }
                }
            });
            // Share Specs
            shareDialog.configure(R.string.share, R.drawable.ic_share_white_48dp, R.string.would_you_like_to_share_puzzle
                    , R.string.share_puzzle, R.drawable.ic_share_gold_48dp, R.string.share_puzzle_score, R.drawable.ic_insert_chart_white_48dp, -1, -1);
            // Touching outside closes this dialog; the save dialog does not set this.
            shareDialog.setDismissOnTouch(true);
            shareDialog.show();
        }
    }

    /**
     * Downloads the catalog item's image into the images folder as "<uuid>.jpg". Success is
     * reported only when exactly one file was downloaded, and the path passed on is resolved again
     * from the catalog item rather than taken from the result.
     */
    private void loadProgressFile(final CatalogItem puzzleItem, final ResultCallback callback) {
        try {
            // Keeps one download at a time; the old one is cancelled with interruption allowed
            // (true).
            if (loadTask != null && !loadTask.isCancelled()) {
                loadTask.cancel(true);
            }
            loadTask = new PuzzleImageDownloader(Glide.with(this), 30, 0, true, new PuzzleImageDownloader.PuzzleDownloadListener() {
                @Override
                public void onProgress(PuzzleImageDownloader.DownloadProgress event) {

                }

                @Override
                public void onComplete(PuzzleImageDownloader.DownloadResult result) {
                    if (result.downloaded.size() == 1) {
                        if (callback != null) {
                            String imagePath = puzzleItem.resolveLocalPath(PuzzleHistoryActivity_ND.this, true);
                            callback.onResult(imagePath);
                        }
                    } else {
                        if (callback != null) {
                            callback.onResult(null);
                        }
                    }
                }
            });
            PuzzleImageDownloader.DownloadRequest request = new PuzzleImageDownloader.DownloadRequest(this
                    , puzzleItem.resolveImageUrl(), Utility.getImagesPath(this), puzzleItem.getUuid() + ".jpg");
            loadTask.execute(request);
        } catch (Exception e) {
            Utility.reportException(e);
            if (callback != null) {
                callback.onResult(null);
            }
        }
    }
    // Helpers
    private List<PuzzleRecord> getPageItems(List<PuzzleRecord> source, int pageIndex
            , int pageSize) {
        List<PuzzleRecord> result = new ArrayList<>();
        try {
            if (source != null && source.size() > 0 && pageIndex >= 0) {
                int start = (pageIndex) * pageSize;
                int end = (pageIndex + 1) * pageSize;
                for (int i = 0; i < source.size(); i++) {
                    if (i >= start && i < end) {
                        result.add(source.get(i));
                    }
                    // Stops scanning once past the page's end.
                    if (i > end) {
                        break;
                    }
                }
            }
        } catch (Exception e) {
            result.clear();
            Utility.reportException(e);
        }
        return result;
    }

    /**
     * Returns {columns, item width, item height} in pixels. The column count comes first from
     * orientation, device type and item count, then drops while items would be narrower than 120
     * dp (130 dp on tablets), but never below 2.
     */
    private int[] computeGridLayout(Context context, int availableWidth, int puzzlesCount) {
        int[] result = new int[] { 0, 0, 0 };
        // Display Specs
        boolean landscape = context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
        boolean tablet = Utility.isTablet(context);
        // Puzzle Mask Specs
        float ratio = context.getResources().getDimension(R.dimen.puzzle_mask_aspect_ratio);
        // A negative 2 dp overlap shrinks each item's padding. The padding dimension comes from
        // getDimension, which already returns pixels, and is counted twice per column.
        int overlap = -1 * Utility.dpToPx(context, 2);
        float paddingBottomDp = context.getResources().getDimension(R.dimen.puzzle_list_item_padding_dp);
        int paddingVertical = (int) ((paddingBottomDp + overlap) * 2);
        // Layout Specs
        int minItemSize = Utility.dpToPx(context, tablet ? 130 : 120);
        int margin = Utility.dpToPx(context, 10);
        int usableWidth = availableWidth - margin;
        // Columns
        int landscapeColumns = puzzlesCount <= 8 ? 4 : 5;
        int tabletPortraitColumns = puzzlesCount <= 12 ? 3 : 4;
        int targetColumns = landscape ? landscapeColumns : (tablet ? tabletPortraitColumns : 2);
        // With fewer items than columns the count becomes the larger of the item count and a floor
        // (landscape 5 on tablet or 4 on phone, portrait 3 or 2). For example, 3 items in
        // landscape on a phone: 4 > 3, max(3, 4) = 4, so it stays 4 and the cells keep their
        // width.
        if (targetColumns > puzzlesCount) {
            targetColumns = Math.max(puzzlesCount, landscape ? (tablet ? 5 : 4) : (tablet ? 3 : 2));
        }
        // Adjust list item size
        int listItemWidth = Math.round((usableWidth - (paddingVertical * targetColumns)) / (float) targetColumns);
        while (listItemWidth < minItemSize && targetColumns > 2) {
            targetColumns--;
            listItemWidth =  Math.round((usableWidth - (paddingVertical * targetColumns)) / (float) targetColumns);
        }
        // Height follows the mask aspect ratio; for example 492 px at ratio 1.2 gives round(590.4)
        // = 590 px.
        int listItemHeight = Math.round((float) listItemWidth * ratio);
        result[0] = targetColumns;
        result[1] = listItemWidth;
        result[2] = listItemHeight;
        return result;
    }

    /**
     * Leaves the screen if no profile is loaded. A non-empty history is shown; an empty one hides
     * the list and the count and shows the "no history" label. An exception while building the
     * views also leaves the screen.
     */
    private void loadHistory() {
        boolean loggedIn = PlayerProfile.isProfileLoaded();
        if (loggedIn) {
            PlayerProfile profile = PlayerProfile.getInstance();
            List<PuzzleRecord> history = profile.getHistory();
            if (history != null && history.size() > 0) {
                try {
                    showHistory(history);

                    // The reward listener is registered only when a list was shown; an empty
                    // history registers nothing.
                    if (AdManager.hasInstance()) {
                        AdManager.getInstance().setPendingRewardListener(this);
                    }

                    logEvent("puzzle_history", "open_history");

                } catch (Exception e) {
                    e.printStackTrace();
                    onBackPressed();
                }
            } else {
                try {
                    if (contentHolder == null) {
                        contentHolder = findViewById(R.id.pnlContentHolder);
                    }
                    if (noHistoryLabel == null) {
                        noHistoryLabel = findViewById(R.id.txtNoHistoryFound);
                    }
                    if (historyItemsCount == null) {
                        historyItemsCount = findViewById(R.id.txtHistoryItemsCount);
                    }
                    if (showMoreButton == null) {
                        showMoreButton = findViewById(R.id.btnShowMore);
                    }
                    showMoreButton.setVisibility(View.GONE);
                    historyItemsCount.setVisibility(View.GONE);
                    contentHolder.setVisibility(View.GONE);
                    noHistoryLabel.setVisibility(View.VISIBLE);
                    super.hideLoadingIndicator(View.VISIBLE);
                } catch (Exception e) {
                    e.printStackTrace();
                    onBackPressed();
                }
            }
        } else {
            onBackPressed();
        }
    }

    //region Public Methods
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // If the base activity reports it isn't ready, onCreate stops before any layout is set and
        // nothing is loaded.
        super.onCreate(savedInstanceState);
        if (!isReady()) {
            return;
        }
        // Layout
        super.setContentView(R.layout.activity_puzzle_history_nd);
        // Initialize UI
        super.setTitleText(-1);
        super.setTitleIcon(-1);
        super.setBackStackVisibility(View.VISIBLE);
        // The loading indicator stays until showHistory or the empty branch hides it; loading is
        // posted 300 ms later rather than run inline.
        super.showLoadingIndicator(View.INVISIBLE);
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                loadHistory();
            }
        }, 300);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Removes every pending task on this handler, so delayed loads, page changes and launches
        // don't run after destruction.
        handler.removeCallbacksAndMessages(null);
        Glide.get(this).clearMemory();
    }

    @Override
    public void onPuzzleClick(PuzzleRecord item) {
        if (item != null) {
            try {
                startNewGame(item);
            } catch (Exception e) {
                Utility.reportException(e);
            }
        }
    }

    @Override
    public void onMissingImageClick(PuzzleRecord item) {
        // Only shows a toast and logs an event; nothing is reloaded.
        showToastById(R.string.image_not_found);
        logEvent("puzzle_history", "image_not_found");
    }

    @Override
    public void onShareClick(PuzzleRecord item) {
        if (item != null) {
            try {
                showShareDialog(item);
                logEvent("puzzle_history", "share_request");
            } catch (Exception e) {
                Utility.reportException(e);
            }
        }
    }

    @Override
    public void onSaveClick(PuzzleRecord item) {
        if (item != null) {
            try {
                showSaveDialog(item);
                logEvent("puzzle_history", "save_request");
            } catch (Exception e) {
                Utility.reportException(e);
            }
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
        overridePendingTransition(R.anim.activity_slide_to_right, R.anim.activity_leave_to_right);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Acts only after the grid exists. Columns are recomputed from the screen size and the
        // adapter's current item count, which is the page on screen.
        super.onConfigurationChanged(newConfig);
        if (layoutManager != null && historyAdapter != null) {
            boolean landscapeMode = newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE;
            // Screen Size
            int[] screenSize = Utility.getScreenSize(this);
            int width = landscapeMode ? screenSize[0] : screenSize[1];
            // Calculate layout/grid columns and item dimensions
            int[] layout = computeGridLayout(PuzzleHistoryActivity_ND.this, width, historyAdapter.getItemCount());
            int columns = layout[0];
            int itemWidth = layout[1];
            int itemHeight = layout[2];
            // Update RecyclerView Layout
            historyList.setLayoutManager(null);
            layoutManager.setSpanCount(columns);
            historyList.setLayoutManager(layoutManager);
            // Update Adapter Grid Dimensions
            historyList.setAdapter(null);
            historyAdapter.setItemSize(itemWidth, itemHeight);
            historyList.setAdapter(historyAdapter);
        }
    }


    // Rewarded Video Ad
    @Override
    public void onPendingReward(String rewardTag, Intent intent, int rewardAmount) {
        Utility.logInfo("PuzzleHistoryActivity_ND", "onRewardedVideoPendingReward");
        // Delegates to processRewardedReward; an unknown tag does nothing.
        processRewardedReward(rewardTag, intent, rewardAmount);
    }
    //endregion

    //region Private Methods
    private void processRewardedReward(String tag, Intent extraData, int coins) {
        // Tags are compared ignoring case. COIN_REWARD adds coins only when a profile is loaded
        // and the amount is positive; PUZZLE_REWARD needs an intent and opens the play screen
        // through startActivityDelayed, which also finishes this screen.
        if (tag != null && tag.equalsIgnoreCase("COIN_REWARD")) {
            Utility.logDebug("PuzzleHistoryActivity_ND", "processRewardedVideoReward -> COIN_REWARD");
            if (PlayerProfile.isProfileLoaded() && coins > 0) {
                PlayerProfile.getInstance().addCoins(coins);
            }
        } else if (tag != null && tag.equalsIgnoreCase("PUZZLE_REWARD") && extraData != null) {
            Utility.logDebug("PuzzleHistoryActivity_ND", "processRewardedVideoReward -> PUZZLE_REWARD");
            extraData.setClass(this, PuzzlePlayActivity.class);
            startActivityDelayed(extraData, 300);
        }
    }

    private int getPageSize() {
        // Items per page are 40 on tablets and 20 otherwise; the paging check, labels and slicing
        // all use this value.
        return Utility.isTablet(this) ? 40 : 20;
    }

    private void goToPreviousPage() {
        changePageDelayed(-1);
    }

    private void changePageDelayed(final int change) {
        // Shows the indicator, waits 300 ms on the UI thread, changes the page, then hides the
        // indicator again.
        super.showLoadingIndicator(View.INVISIBLE);
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                changePage(change);
                hideLoadingIndicator(View.VISIBLE);
            }
        }, 300);
    }

    private void shareScore(Uri imageUri, String packageLink) {
        // Stores the current time in milliseconds under two preference keys, then sends the image
        // Uri and the link as a JPEG through ACTION_SEND; a failure to start an activity is
        // reported, not thrown.
        AppPreferences.getInstance(PuzzleHistoryActivity_ND.this)
                .putString("last_score_share_time", String.valueOf(new Date().getTime()));
        AppPreferences.getInstance(PuzzleHistoryActivity_ND.this)
                .putString("LastSharedTime", String.valueOf(new Date().getTime()));
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_SEND);
        intent.putExtra(Intent.EXTRA_TEXT, packageLink);
        intent.putExtra(Intent.EXTRA_STREAM, imageUri);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION); // temp permission for receiving app to read this file
        // NEW_DOCUMENT with MULTIPLE_TASK opens the receiving app in a separate task, and
        // NO_HISTORY keeps it out of the back stack once the user leaves it.
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_MULTIPLE_TASK | Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
        intent.setType("image/jpeg");
        try {
            startActivity(intent);
            logEvent("puzzle_history", "share_score_open");
        } catch (Exception e) {
            Utility.reportException(e);
        }
    }

    private void startNewGame(PuzzleRecord item) {
        // Does nothing when the config dialog hasn't been handed over yet or the record can't
        // become a catalog item.
        CatalogItem puzzleItem = CatalogItem.fromAsset(item, this);
        if (newGameDialog != null && puzzleItem != null) {
            newGameDialog.setPuzzleItem(puzzleItem);
            newGameDialog.show();
            logEvent("puzzle_history", "new_game_request");
        }
    }

    private void startActivityDelayed(final Intent intent, long delay) {
        // A null intent is ignored. After the delay it starts the activity, plays the
        // slide-to-left transition, finishes this activity and those below it in the task through
        // finishAffinity, then closes the config dialog without animation.
        if (intent != null) {
            if (handler != null) {
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        startActivity(intent);
                        overridePendingTransition(R.anim.activity_slide_to_left, R.anim.activity_leave_to_left);
                        ActivityCompat.finishAffinity(PuzzleHistoryActivity_ND.this);
                        if (newGameDialog != null) {
                            newGameDialog.dismissAnimated(false);
                        }
                    }
                }, delay);
            }
        }
    }
    // RecyclerView
    private void refreshAdapter(List<PuzzleRecord> items) {
        try {
            // Scrolls the outer view to the top and swaps the adapter's items while it is
            // detached, so the new page is bound from scratch; an empty list leaves the current
            // page as it is.
            if (historyAdapter != null && items.size() > 0) {
                scrollView.scrollTo(0, 0);
                historyList.setAdapter(null);
                // Update adapter items
                historyAdapter.setItems(items);
                historyList.setAdapter(historyAdapter);
            }
        } catch (Exception e) {
            Utility.reportException(e);
        }
    }
    // Paging
    private void updatePagingLabel(boolean hasPaging) {
        // Without paging it shows a single or multiple count; with paging it shows the first item,
        // last item and total through XX, YY and ZZ. For example, 45 items on page 2 with size 20
        // give first = 41, last = min(60, 45) = 45 and total 45. It then starts a shimmer on the
        // label.
        try {
            if (puzzles != null && puzzles.size() > 0) {
                // history Items count
                int historyCount = puzzles.size();
                // Page size
                int pageSize = getPageSize();
                // First and last item numbers of the current page
                int less = ((pageIndex * pageSize) + 1);
                int equal = ((pageIndex + 1) * pageSize) >= historyCount ? historyCount : ((pageIndex + 1) * pageSize);
                // rawText
                String countPageText = getResources().getString(R.string.puzzle_history_count_paging)
                        .replace("XX", String.valueOf(less))
                        .replace("YY", String.valueOf(equal))
                        .replace("ZZ", String.valueOf(historyCount));
                String countText = !hasPaging
                        ? historyCount == 1
                        ? getResources().getString(R.string.puzzle_history_single)
                        : getResources().getString(R.string.puzzle_history_multiple).replace("XX", String.valueOf(historyCount))
                        : "";
                String text = !hasPaging ? countText : countPageText;
                historyItemsCount.setText(text);
                historyItemsCount.startShimmer(1, 750, 50, ContextCompat.getColor(this, R.color.colorShimmer));
            }
        } catch (Exception e) {
            Utility.reportException(e);
        }
    }
    private void logEvent(String itemId, String itemName) {
        // Sends the event under the given id, with itemName stored as "action".
        Bundle b = new Bundle();
        b.putString("action", itemName);
        Utility.logEvent(this, itemId, b);
    }
    // Helper
    private Bitmap scaleBitmapWithBadge(Bitmap source, int newWidth, int newHeight) {
        // Stretches the source to exactly newWidth by newHeight, scaling each axis separately so
        // the aspect ratio may change. It then draws the badge in the bottom-right corner, inset
        // by a quarter of its width: a 100 px badge lands at x = 1070 - 125 = 945. Exceptions are
        // reported; the result is null if allocation failed, otherwise it is the bitmap as drawn
        // so far.
        Bitmap result = null;
        try {
            result = Bitmap.createBitmap(newWidth, newHeight, Bitmap.Config.ARGB_8888);
            float scaleX = (float) newWidth / source.getWidth();
            float scaleY = (float) newHeight / source.getHeight();
            Matrix matrix = new Matrix();
            matrix.setScale(scaleX, scaleY, 0f, 0f);
            Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
            Canvas canvas = new Canvas(result);
            canvas.setMatrix(matrix);
            canvas.drawBitmap(source, 0, 0, paint);
            // The matrix is cleared so the badge is drawn at unscaled pixel coordinates.
            canvas.setMatrix(null);
            // Water Mark
            final Bitmap waterMark = BitmapFactory.decodeResource(getResources(), R.drawable.water_mark_badge_smaller);
            canvas.drawBitmap(waterMark, newWidth - (waterMark.getWidth() * 5 / 4), newHeight - waterMark.getHeight(), paint);
        } catch (Exception e) {
            Utility.reportException(e);
        }
        return result;
    }
    // Watermark
    private Bitmap drawInfoBar(Bitmap source, int newWidth, int newHeight, int pieces, boolean rotate, String time) {
        // Applies the same stretch as scaleBitmapWithBadge, then lays the bar image along the
        // bottom edge at x 0 and writes labels and values over it at fixed pixel positions,
        // measured from the bottom, that assume a 1070 by 720 canvas.
        Bitmap result = null;

        try {
            result = Bitmap.createBitmap(newWidth, newHeight, Bitmap.Config.ARGB_8888);
            float scaleX = (float) newWidth / source.getWidth();
            float scaleY = (float) newHeight / source.getHeight();
            Matrix matrix = new Matrix();
            matrix.setScale(scaleX, scaleY, 0f, 0f);
            Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
            Canvas canvas = new Canvas(result);
            canvas.setMatrix(matrix);
            canvas.drawBitmap(source, 0, 0, paint);
            canvas.setMatrix(null);
            // Watermark dimensions
            final Bitmap wm = BitmapFactory.decodeResource(getResources(), R.drawable.water_mark_bar);
            canvas.drawBitmap(wm, 0, newHeight - wm.getHeight(), paint);
            // Draw information
            Paint textPainter = new Paint(Paint.FILTER_BITMAP_FLAG);
            Typeface typefaceOrange = Typeface.createFromAsset(getAssets(), "fonts/FontTypeFace1.ttf");
            int colorOrange = ContextCompat.getColor(this, R.color.progressbar_color);
            // Size
            textPainter.setColor(colorOrange);
            textPainter.setTextSize(35f);
            textPainter.setTypeface(typefaceOrange);
            canvas.drawText("Size: ", 10f, newHeight - 60, textPainter);
            // Rotating
            canvas.drawText("Rotating: ", 10f, newHeight - 15, textPainter);
            // Time
            canvas.drawText("Time: ", 420f, newHeight - 35, textPainter);
            Typeface typefaceBlue = Typeface.createFromAsset(getAssets(), "fonts/FontTypeFace3.ttf");
            // Data
            textPainter.setColor(ContextCompat.getColor(this, R.color.colorGold));
            textPainter.setTypeface(typefaceBlue);
            // Size
            textPainter.setTextSize(35);
            // Values sit right of their labels on the same baselines: pieces at y = height - 60,
            // YES/NO at height - 15 and the time at height - 35.
            canvas.drawText(String.valueOf(pieces) + " Pieces", 95f, newHeight - 60, textPainter);
            // Rotate
            String rotatingResult = rotate ? "YES" : "NO";
            canvas.drawText(rotatingResult, 165f, newHeight - 15, textPainter);
            // Time
            canvas.drawText(time, 510f, newHeight - 35, textPainter);
        } catch (Exception e) {
            Utility.reportException(e);
        }
        return result;
    }

    //endregion
}
