/*
 * Downloads the images of a puzzle's sub-items while showing progress and a preview of each item,
 * then shows a completed state or an error state with retry. show loads the layout asynchronously
 * and wires the views before onReady. The caller then calls beginDownload, which locks the dialog,
 * shows 0 of N and, 750 ms later on the handler, builds one request per sub-item for a
 * PuzzleImageDownloader. DownloadListener feeds updateProgress and posts DownloadCompleteTask,
 * which reads the package-private fields directly. The cancel and done buttons go through
 * cancelDownload, which drops pending handler work before closing; every close clears Glide and
 * reports onClosed.
 */
package dialogs;

import android.content.Context;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.wang.avi.AVLoadingIndicatorView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.Priority;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import download.PuzzleImageDownloader;
import app.puzzles.CatalogItem;
import tek.games.net.jigsawpuzzle.R;
import tek.games.net.jigsawpuzzle.ui.components.CompositeButton;
import tek.games.net.jigsawpuzzle.ui.components.LabelView;
import tek.games.net.jigsawpuzzle.ui.components.ResultCallback;
import app.util.Utility;

public class DownloadPuzzleDialog extends SlideDownDialog {
    public interface DownloadDialogEvents {
        void onPuzzleDownloaded(CatalogItem puzzle);
        void onClosed();
    }

    public interface DownloadDialogCallback {
        void onReady(DownloadPuzzleDialog dialog);
    }

    /**
     * Created with the constructing thread's looper. Both the delayed start and the completion
     * task are posted here, which lets removeCallbacksAndMessages(null) drop them together.
     */
    final Handler handler = new Handler();
    DownloadDialogEvents listener;
    CatalogItem puzzle;

    private AVLoadingIndicatorView loadingIndicator;
    /**
     * Package-private so DownloadCompleteTask can switch panels, labels and buttons directly.
     */
    LinearLayout progressPanel;
    LinearLayout errorPanel;
    LabelView titleLabel;
    LabelView errorLabel;
    private ImageView previewImage;
    private ProgressBar progressBar;
    private LabelView progressTextLabel;
    CompositeButton endButton;
    CompositeButton cancelButton;
    CompositeButton retryButton;

    private PuzzleImageDownloader downloadTask;

    private DownloadPuzzleDialog(Context context, DownloadDialogEvents listener) {
        super(context, 250L, true, true, false, true);
        this.listener = listener;
    }

    /**
     * Pending posts are dropped first, so a completion that has not yet run never reaches a
     * closing dialog; the task is cancelled only if it is not cancelled already.
     */
    private void cancelDownload() {
        handler.removeCallbacksAndMessages(null);
        if (downloadTask != null && !downloadTask.isCancelled()) {
            downloadTask.cancel(false);
        }
        cancel();
    }

    /**
     * Restarts the whole batch for the same puzzle without resetting the views. Sub-items that now
     * have a local file are requested by their local path.
     */
    private void retryDownload() {
        endButton.setVisibility(View.GONE);
        retryButton.setVisibility(View.GONE);
        titleLabel.setText(R.string.downloading_dot_dot_dot);
        crossFade(errorPanel, progressPanel, true);
        beginDownload(puzzle, false);
    }

    /**
     * Views are wired only when callback is non-null; without it the view fields stay null and
     * beginDownload cannot run.
     */
    public static void show(Context context, final DownloadDialogEvents listener, final DownloadDialogCallback callback) {
        final DownloadPuzzleDialog dialog = new DownloadPuzzleDialog(context, listener);
        dialog.setContentLayoutAsync(R.layout.dialog_puzzle_download, new ResultCallback() {
            @Override
            public void onResult(Object of) {
                if (callback != null) {
                    dialog.setupViews();
                    callback.onReady(dialog);
                }
            }
        });
    }

    private void setupViews() {
        WindowManager.LayoutParams params = getWindow().getAttributes();
        params.gravity = Gravity.CENTER;
        params.width = (int)getContext().getResources().getDimension(R.dimen.default_dialog_width_dp);
        getWindow().setAttributes(params);

        loadingIndicator = findViewById(R.id.puzzlePreviewLoading);
        progressPanel = findViewById(R.id.pnlDownloadProgressPanel);
        errorPanel = findViewById(R.id.pnlDownloadErrorPanel);
        titleLabel = findViewById(R.id.lblDownloadTitle);
        errorLabel = findViewById(R.id.lblDownloadError);
        previewImage = findViewById(R.id.imgPuzzlePreview);
        progressBar = findViewById(R.id.pbDownloadProgressBar);
        progressTextLabel = findViewById(R.id.lblDownloadProgressText);
        endButton = findViewById(R.id.btnDownloadEnded);
        cancelButton = findViewById(R.id.btnCancelDownload);
        retryButton = findViewById(R.id.btnRetryDownload);

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cancelDownload();
            }
        });
        endButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cancelDownload();
            }
        });
        retryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                retryDownload();
            }
        });

        super.applySizeClass(DialogSize.LARGE);
    }

    /**
     * Indexes above count are ignored. Progress 3 of 10 sets primary 3 and secondary 4; 10 of 10
     * sets both to 10, so the secondary never passes the maximum.
     */
    final void updateProgress(String path, int progress, int count) {
        if (progress > count) return;

        // the secondary progress marks the item currently being downloaded
        int newProgress = progress;
        if (progress == count) {
            newProgress = progress;
        } else {
            newProgress++;
        }
        progressBar.setMax(count);
        progressBar.setProgress(progress);
        progressBar.setSecondaryProgress(newProgress);

        String txt = getContext().getResources().getString(R.string.downloading_x_of_y);
        txt = txt.replace("XX", String.valueOf(progress)).replace("YY", String.valueOf(count));
        progressTextLabel.setText(txt);
        // An empty path, as in the first call from beginDownload, only updates the bar and text.
        // The first real item hides the loading spinner, and every item with a path loads a
        // preview and logs an event.
        if (path.length() > 0) {
            if (loadingIndicator.getVisibility() == View.VISIBLE) {
                loadingIndicator.smoothToHide();
            }
            loadPreview(path);
            logEvent(0, "puzzle_item_downloaded");
        }
    }

    /**
     * Loads the preview from the given URL or local path with high priority and no disk caching,
     * so previews add nothing to Glide's disk cache.
     */
    private void loadPreview(String key) {
        Glide.with(getContext())
                .load(key)
                .priority(Priority.HIGH)
                .diskCacheStrategy(DiskCacheStrategy.NONE)
                .dontAnimate()
                .into(previewImage);
    }

    /**
     * Any task still running is cancelled before a new downloader is made. The request array has
     * one slot per sub-item, in order, so the progress index and the count line up with the
     * sub-item list.
     */
    private void downloadPuzzleItems() {
        int count = puzzle.getSubItems().size();
        if (downloadTask != null && !downloadTask.isCancelled()) {
            downloadTask.cancel(true);
        }
        downloadTask = new PuzzleImageDownloader(Glide.with(getContext()), 20, 500,
                true, new DownloadListener(this, count));
        String destPath = Utility.getImagesPath(getContext());
        PuzzleImageDownloader.DownloadRequest[] requests = new PuzzleImageDownloader.DownloadRequest[count];
        for (int i = 0; i < count; i++) {
            CatalogItem ci = (CatalogItem) puzzle.getSubItems().get(i);
            // Missing images are fetched from the remote URL into the images folder as the uuid
            // plus ".jpg". Images already on disk get a request keyed by their local path with no
            // destination, so they still count toward progress and can supply a preview.
            if (!ci.hasLocalFile(getContext())) {
                String fname = ci.getUuid() + ".jpg";
                requests[i] = new PuzzleImageDownloader.DownloadRequest(getContext(), ci.resolveImageUrl(), destPath, fname);
            } else {
                String key = ci.resolveLocalPath(getContext(), false);
                requests[i] = new PuzzleImageDownloader.DownloadRequest(getContext(), key, "", "");
            }
        }
        downloadTask.execute(requests);
    }

    // hides "from" and shows "to", fading between them when animated
    final void crossFade(final View from, final View to, final boolean animated) {
        // Does nothing unless from is visible and to is not, so a second call with the same pair
        // changes nothing.
        if (from.getVisibility() == View.VISIBLE && to.getVisibility() != View.VISIBLE) {
            if (animated) {
                // When animated, from fades out over 400 ms, and to fades in over another 400 ms
                // only after that ends, about 800 ms in all.
                AlphaAnimation animation = new AlphaAnimation(1, 0);
                animation.setDuration(400);
                from.startAnimation(animation);
                animation.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {}
                    @Override
                    public void onAnimationEnd(Animation animation) {
                        from.setVisibility(View.GONE);
                        // Rechecked because to may have become visible while from was fading.
                        if (to.getVisibility() != View.VISIBLE) {
                            if (animated) {
                                AlphaAnimation fadeIn = new AlphaAnimation(0, 1);
                                fadeIn.setDuration(400);
                                to.startAnimation(fadeIn);
                                to.setVisibility(View.VISIBLE);
                            } else {
                                to.setVisibility(View.VISIBLE);
                            }
                        }
                    }
                    @Override
                    public void onAnimationRepeat(Animation animation) {}
                });
            } else {
                from.setVisibility(View.GONE);
                to.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Needs the views from setupViews. Back presses and outside touches cannot close the dialog
     * until DownloadCompleteTask makes it cancelable again, and the spinner stays until the first
     * item reports a path.
     */
    public void beginDownload(CatalogItem puzzle, boolean resetViews) {
        setCancelable(false);
        loadingIndicator.smoothToShow();

        if (resetViews) {
            progressPanel.setVisibility(View.VISIBLE);
            errorPanel.setVisibility(View.GONE);
            cancelButton.setVisibility(View.VISIBLE);
            retryButton.setVisibility(View.GONE);
            endButton.setVisibility(View.GONE);
            titleLabel.setText(R.string.downloading_dot_dot_dot);
        }
        // Stored before the progress call and the delayed start, and reused by retryDownload.
        this.puzzle = puzzle;
        updateProgress("", 0, puzzle.getSubItems().size());
        // Posted on the handler so that cancelDownload can drop the start if the user cancels
        // within 750 ms.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                downloadPuzzleItems();
            }
        }, 750);
    }

    /**
     * Both close paths dismiss, release the preview's Glide request, report onClosed and clear
     * Glide's memory cache. The null check covers a dialog whose views were never wired. Neither
     * path removes handler posts; only cancelDownload does that.
     */
    @Override
    public void cancel() {
        super.dismiss();
        if (previewImage != null) {
            Glide.clear(previewImage);
        }
        if (listener != null) {
            listener.onClosed();
        }
        Glide.get(getContext()).clearMemory();
    }

    @Override
    public void dismiss() {
        super.dismiss();
        if (previewImage != null) {
            Glide.clear(previewImage);
        }
        if (listener != null) {
            listener.onClosed();
        }
        Glide.get(getContext()).clearMemory();
    }
}
