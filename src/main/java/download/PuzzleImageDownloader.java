/*
 * Runs as an AsyncTask. doInBackground walks the requests in array order on a worker thread and
 * sorts each into the result's downloaded list or its failed map. fetch asks Glide for the source
 * file in its disk cache, then copies it to a ".part" file and renames that onto the destination.
 * After each success a DownloadProgress goes through publishProgress to onProgressUpdate. The
 * finished DownloadResult goes to onPostExecute. isCancelled is checked before each request, and
 * delayMillis spaces the requests apart.
 */
package download;

import android.content.Context;
import android.os.AsyncTask;

import com.bumptech.glide.RequestManager;
import com.bumptech.glide.request.FutureTarget;
import com.bumptech.glide.request.target.Target;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * Downloads puzzle images through Glide one after another and stores each as destDir/fileName.
 * A request with no name stands for an image that is already stored locally: it counts as
 * downloaded without a fetch. Progress and the result reach the listener on the UI thread.
 */
public class PuzzleImageDownloader extends AsyncTask<PuzzleImageDownloader.DownloadRequest, PuzzleImageDownloader.DownloadProgress, PuzzleImageDownloader.DownloadResult> {

    public interface PuzzleDownloadListener {
        void onProgress(DownloadProgress progress);
        void onComplete(DownloadResult result);
    }

    /**
     * key is the string that fetch passes to Glide's load; the Context argument is not stored.
     */
    public static class DownloadRequest {
        private final String key;
        private final String destDir;
        private final String fileName;

        public DownloadRequest(Context context, String key, String destDir, String fileName) {
            this.key = key;
            this.destDir = destDir;
            this.fileName = fileName;
        }

        public String getKey() {
            return key;
        }

        /**
         * False for a null or empty file name; such a request skips the fetch in doInBackground
         * and still lands in downloaded.
         */
        public boolean hasName() {
            return fileName != null && fileName.length() > 0;
        }

        /** The stored file's full path. */
        public String getName() {
            return new File(destDir, fileName).getAbsolutePath();
        }
    }

    public static class DownloadProgress {
        private final DownloadRequest request;
        private final int index;

        DownloadProgress(DownloadRequest request, int index) {
            this.request = request;
            this.index = index;
        }

        public DownloadRequest getRequest() {
            return request;
        }

        /** The number of images done so far. */
        public int getIndex() {
            return index;
        }
    }

    public static class DownloadResult {
        /**
         * Successes in the order they finished; no request appears in both collections.
         */
        public final List<DownloadRequest> downloaded = new ArrayList<>();
        /**
         * Insertion-ordered, so failures read back in request order; DownloadRequest does not
         * override equals, so each key is the request object itself.
         */
        public final Map<DownloadRequest, Exception> failed = new LinkedHashMap<>();
    }

    private final RequestManager glide;
    private final int timeoutSeconds;
    private final int delayMillis;
    private final boolean overwrite;
    private final PuzzleDownloadListener listener;

    /**
     * @param timeoutSeconds how long one image may take
     * @param delayMillis    pause between two images
     * @param overwrite      whether an existing file is downloaded again
     */
    public PuzzleImageDownloader(RequestManager glide, int timeoutSeconds, int delayMillis, boolean overwrite, PuzzleDownloadListener listener) {
        this.glide = glide;
        this.timeoutSeconds = timeoutSeconds;
        this.delayMillis = delayMillis;
        this.overwrite = overwrite;
        this.listener = listener;
    }

    @Override
    protected DownloadResult doInBackground(DownloadRequest... requests) {
        DownloadResult result = new DownloadResult();
        // Cancellation is checked only before each request, so an image already being fetched
        // still finishes. AsyncTask then calls onCancelled instead of onPostExecute, so onComplete
        // is not reached.
        for (int i = 0; i < requests.length && !isCancelled(); i++) {
            DownloadRequest request = requests[i];
            try {
                if (request.hasName()) {
                    File dest = new File(request.getName());
                    // Without overwrite, an existing file is taken as is, with no fetch, and still
                    // counts as downloaded.
                    if (overwrite || !dest.exists()) {
                        fetch(request.getKey(), dest);
                    }
                }
                result.downloaded.add(request);
                // The index counts successes, not array positions: if request 0 fails and request
                // 1 succeeds, request 1 reports index 1.
                publishProgress(new DownloadProgress(request, result.downloaded.size()));
            } catch (Exception ex) {
                // Any exception from fetch lands here, including the TimeoutException from the
                // Glide future or an IOException from the copy; the loop goes on with the next
                // request.
                result.failed.put(request, ex);
            }
            // The pause follows failures too, but never the last request. An interrupt ends the
            // loop, so the requests after it appear in neither collection.
            if (delayMillis > 0 && i < requests.length - 1) {
                try {
                    Thread.sleep(delayMillis);
                } catch (InterruptedException ex) {
                    break;
                }
            }
        }
        return result;
    }

    private void fetch(String url, File dest) throws Exception {
        // downloadOnly at SIZE_ORIGINAL yields the cached source file rather than a decoded
        // bitmap.
        FutureTarget<File> target = glide.load(url).downloadOnly(Target.SIZE_ORIGINAL, Target.SIZE_ORIGINAL);
        try {
            // Blocks this worker thread for up to timeoutSeconds, which is why fetch is only
            // called from doInBackground.
            File cached = target.get(timeoutSeconds, TimeUnit.SECONDS);
            File dir = dest.getParentFile();
            // A missing parent folder is created; if that fails, the request is recorded as failed
            // before anything is written.
            if (dir != null && !dir.exists() && !dir.mkdirs()) {
                throw new IOException("cannot create " + dir);
            }
            // written beside the target first, so a broken download never leaves a partial image
            File part = new File(dest.getPath() + ".part");
            try (InputStream in = new FileInputStream(cached); OutputStream out = new FileOutputStream(part)) {
                byte[] buffer = new byte[16384];
                int n;
                // read returns -1 at the end of the stream, which ends the copy.
                while ((n = in.read(buffer)) > 0) {
                    out.write(buffer, 0, n);
                }
            }
            // If the rename fails, the .part file is removed so no stray file stays beside the
            // destination; the IOException puts the request in failed.
            if (!part.renameTo(dest)) {
                part.delete();
                throw new IOException("cannot write " + dest);
            }
        } finally {
            // Runs on every path, timeout included, so Glide's hold on the cached resource is
            // always released.
            target.clear();
        }
    }

    @Override
    protected void onProgressUpdate(DownloadProgress... values) {
        if (listener != null) {
            // doInBackground publishes one progress per call, so the first value is the only one.
            listener.onProgress(values[0]);
        }
    }

    @Override
    protected void onPostExecute(DownloadResult result) {
        if (listener != null) {
            listener.onComplete(result);
        }
    }
}
