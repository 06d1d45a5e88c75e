/*
 * Forwards downloader progress to the dialog with a fixed item count. Completion is posted 750 ms
 * later on the dialog's handler, where cancelDownload can still remove it.
 */
package dialogs;

import download.PuzzleImageDownloader;

class DownloadListener implements PuzzleImageDownloader.PuzzleDownloadListener {
    final DownloadPuzzleDialog dialog;
    final int count;

    DownloadListener(DownloadPuzzleDialog dialog, int count) {
        this.dialog = dialog;
        this.count = count;
    }

    @Override
    public void onProgress(PuzzleImageDownloader.DownloadProgress progress) {
        // The request's name is preferred to its key for the preview.
        String path = progress.getRequest().getKey();
        if (progress.getRequest().hasName()) {
            path = progress.getRequest().getName();
        }
        dialog.updateProgress(path, progress.getIndex(), count);
    }

    @Override
    public void onComplete(PuzzleImageDownloader.DownloadResult result) {
        dialog.handler.postDelayed(new DownloadCompleteTask(this, result), 750);
    }
}
