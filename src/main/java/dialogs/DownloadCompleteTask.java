/*
 * Switches DownloadPuzzleDialog into its finished or error state once a download batch completes,
 * running later on the dialog's handler. Success needs every expected item to be in the downloaded
 * list.
 */
package dialogs;

import android.view.View;

import download.PuzzleImageDownloader;
import tek.games.net.jigsawpuzzle.R;

class DownloadCompleteTask implements Runnable {
    final DownloadListener parent;
    final PuzzleImageDownloader.DownloadResult result;

    DownloadCompleteTask(DownloadListener parent, PuzzleImageDownloader.DownloadResult result) {
        this.parent = parent;
        this.result = result;
    }

    @Override
    public void run() {
        int downloaded = result.downloaded.size();
        DownloadPuzzleDialog dialog = parent.dialog;

        // This must match the listener's count exactly. With 12 expected and 11 downloaded, the
        // error panel shows the size of the failed list and offers retry.
        if (downloaded == parent.count) {
            if (dialog.listener != null) {
                dialog.listener.onPuzzleDownloaded(dialog.puzzle);
            }
            dialog.titleLabel.setText(R.string.download_completed);
            dialog.retryButton.setVisibility(View.GONE);
            dialog.crossFade(dialog.cancelButton, dialog.endButton, true);
            // Both paths undo the setCancelable(false) set by beginDownload.
            dialog.setCancelable(true);
        } else {
            String txt = dialog.getContext().getResources().getString(R.string.downloading_x_failed);
            txt = txt.replace("XX", String.valueOf(result.failed.size()));
            dialog.errorLabel.setText(txt);
            dialog.titleLabel.setText(R.string.download_error);
            dialog.retryButton.setVisibility(View.VISIBLE);
            dialog.logEvent(0, "puzzle_package_download_failed");
            dialog.crossFade(dialog.progressPanel, dialog.errorPanel, true);
            dialog.setCancelable(true);
        }
    }
}
