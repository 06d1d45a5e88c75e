package app.util;

import android.app.Dialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.telephony.TelephonyManager;
import android.text.Html;
import android.text.Spanned;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayDeque;
import java.util.Date;
import java.util.Locale;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * The app's static helpers: logging and the diagnostic log, analytics events, device facts,
 * display sizes, files and assets ("assets/..." paths are APK assets, others are files), bitmaps,
 * and the app's encrypted text format (lists, logs, share tokens).
 */
public final class Utility {

    private static final String TAG = "JigsawPuzzle";
    private static final int MAX_LOG_LINES = 300;
    private static final ArrayDeque<String> logLines = new ArrayDeque<>();
    private static final String ASSET_PREFIX = "assets/";
    private static final String ASSET_URL_PREFIX = "file:///android_asset/";

    /** The application context, recorded when the settings store is made. */
    static Context appContext;

    private Utility() {
    }

    // ---------------------------------------------------------------- logging / diagnostics

    private static void record(String level, String tag, String msg) {
        String line = new SimpleDateFormat("MM-dd HH:mm:ss.SSS", Locale.US).format(new Date()) + " " + level + "/" + tag + ": " + msg;
        synchronized (logLines) {
            if (logLines.size() >= MAX_LOG_LINES) logLines.removeFirst();
            logLines.addLast(line);
        }
    }

    public static boolean isLoggingEnabled() {
        return AppPreferences.isLoggingEnabled();
    }

    public static void logDebug(String tag, String msg) {
        if (!isLoggingEnabled()) return;
        Log.d(tag, String.valueOf(msg));
        record("D", tag, String.valueOf(msg));
    }

    public static void logInfo(String tag, String msg) {
        if (!isLoggingEnabled()) return;
        Log.i(tag, String.valueOf(msg));
        record("I", tag, String.valueOf(msg));
    }

    public static void logError(String tag, String msg, Throwable error) {
        Log.e(tag, String.valueOf(msg), error);
        record("E", tag, msg + (error != null ? " " + error : ""));
    }

    /** Non-fatal error report: written to the system log and the diagnostic log. */
    public static void reportException(Throwable error) {
        if (error == null) return;
        Log.w(TAG, "reportException", error);
        StackTraceElement[] trace = error.getStackTrace();
        record("E", "Exception", error + (trace.length > 0 ? " at " + trace[0] : ""));
    }

    /** Device facts and the recent log lines, for the support mail. */
    public static String getDiagnostics() {
        StringBuilder text = new StringBuilder();
        text.append("device: ").append(Build.MANUFACTURER).append(' ').append(getDeviceModel())
            .append(", android ").append(getAndroidRelease()).append(" (").append(Build.VERSION.SDK_INT).append(")\n");
        synchronized (logLines) {
            for (String line : logLines) text.append(line).append('\n');
        }
        return text.toString();
    }

    public static String getDeviceModel() {
        return Build.MODEL;
    }

    public static String getAndroidRelease() {
        return Build.VERSION.RELEASE;
    }

    // ---------------------------------------------------------------- analytics

    /** An analytics event: its name and parameters go to the diagnostic log. */
    public static void logEvent(Context context, String event, Bundle params) {
        StringBuilder text = new StringBuilder(String.valueOf(event));
        if (params != null) {
            for (String key : params.keySet()) text.append(' ').append(key).append('=').append(params.get(key));
        }
        Log.i("Analytics", text.toString());
        record("A", "Event", text.toString());
    }

    public static void setAnalyticsUserProperty(Context context, String name, String value) {
        record("A", "UserProperty", name + "=" + value);
    }

    /** Label of a start count for the usage event: "1", "2", ... "5", then "6-10", "11-20", "21-50", "51+". */
    public static String getUsageBucket(int count) {
        if (count <= 5) return String.valueOf(Math.max(count, 0));
        if (count <= 10) return "6-10";
        if (count <= 20) return "11-20";
        if (count <= 50) return "21-50";
        return "51+";
    }

    // ---------------------------------------------------------------- device / environment

    /** A debuggable build of the app counts as a debug device. */
    public static boolean isDebugDevice() {
        return appContext != null && (appContext.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }

    public static boolean isEmulator() {
        return Build.FINGERPRINT.startsWith("generic") || Build.FINGERPRINT.contains("emulator")
            || Build.MODEL.contains("Emulator") || Build.MODEL.contains("Android SDK built for")
            || Build.PRODUCT.contains("sdk") || Build.HARDWARE.contains("goldfish") || Build.HARDWARE.contains("ranchu");
    }

    public static boolean isTablet(Context context) {
        return context.getResources().getConfiguration().smallestScreenWidthDp >= 600;
    }

    public static boolean isSamsungTablet(Context context) {
        return isTablet(context) && "samsung".equalsIgnoreCase(Build.MANUFACTURER);
    }

    public static boolean isChromeOsDevice(Context context) {
        return context.getPackageManager().hasSystemFeature("org.chromium.arc")
            || context.getPackageManager().hasSystemFeature("org.chromium.arc.device_management");
    }

    /** ISO country code of the network, SIM or locale, never null. */
    public static String getCountryCode(Context context) {
        String code = null;
        try {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            if (tm != null) {
                code = tm.getNetworkCountryIso();
                if (code == null || code.length() == 0) code = tm.getSimCountryIso();
            }
        } catch (Exception ignored) {
        }
        if (code == null || code.length() == 0) code = Locale.getDefault().getCountry();
        return code != null ? code : "";
    }

    public static boolean isUsRegion(Context context) {
        return "us".equalsIgnoreCase(getCountryCode(context));
    }

    public static boolean supportsNougat() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.N;
    }

    private static long maxMemoryMb() {
        return Runtime.getRuntime().maxMemory() / (1024L * 1024L);
    }

    public static boolean isLowMemory() {
        return maxMemoryMb() <= 128;
    }

    public static boolean isMidMemory() {
        return !isLowMemory() && maxMemoryMb() <= 256;
    }

    public static boolean isMemoryAbove(int megaBytes) {
        return maxMemoryMb() > megaBytes;
    }

    public static String getVersionName(Context context) {
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return info.versionName != null ? info.versionName : "";
        } catch (Exception e) {
            return "";
        }
    }

    public static int getVersionCode(Context context) {
        try {
            return (int) context.getPackageManager().getPackageInfo(context.getPackageName(), 0).getLongVersionCode();
        } catch (Exception e) {
            return 0;
        }
    }

    /** Default of the "completed items last" sort setting. */
    public static boolean isSortByCompletedDefault() {
        return false;
    }

    /** A full-screen host lets its dialogs use the real display size. */
    public static boolean isRealSizeAllowed(boolean fullscreen) {
        return fullscreen && Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT;
    }

    // ---------------------------------------------------------------- layout / display

    public static int dpToPx(Context context, int dp) {
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }

    /** Pixels to density-independent pixels (what AdSize takes). */
    public static int pxToDp(Context context, int px) {
        return Math.round(px / context.getResources().getDisplayMetrics().density);
    }

    /** {width, height} of the display; real includes the system bars. */
    @SuppressWarnings("deprecation")
    public static int[] getDisplaySizeRaw(Context context, boolean real) {
        DisplayMetrics metrics = new DisplayMetrics();
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        if (wm != null) {
            Display display = wm.getDefaultDisplay();
            if (real) display.getRealMetrics(metrics);
            else display.getMetrics(metrics);
        } else {
            metrics = context.getResources().getDisplayMetrics();
        }
        return new int[]{metrics.widthPixels, metrics.heightPixels};
    }

    /** {long side, short side} of the real display. */
    public static int[] getScreenSize(Context context) {
        int[] size = getDisplaySizeRaw(context, true);
        return new int[]{Math.max(size[0], size[1]), Math.min(size[0], size[1])};
    }

    /**
     * {width, height, side offset} of the app window; the offset is the width the real display has
     * beyond the window (a system bar at the side), which dialogs split to stay centred.
     */
    public static int[] getContentSize(Context context) {
        int[] window = getDisplaySizeRaw(context, false);
        int[] real = getDisplaySizeRaw(context, true);
        return new int[]{window[0], window[1], Math.max(0, real[0] - window[0])};
    }

    /**
     * Play screen metrics from the content size {w, h} (zero: the window size): [0], [1] the board
     * frame, [2] the density in percent, [3], [6] the extra width and height beyond the frame,
     * [4], [5] the frame's offsets on the board.
     */
    public static int[] computeLayoutSizes(Context context, int[] content) {
        int w = content != null && content.length > 1 ? content[0] : 0;
        int h = content != null && content.length > 1 ? content[1] : 0;
        if (w <= 0 || h <= 0) {
            int[] window = getContentSize(context);
            w = window[0];
            h = window[1];
        }
        int density = Math.round(context.getResources().getDisplayMetrics().density * 100);
        // The board is the content beside the inventory column; the frame is the largest 3:2
        // picture (the puzzle images' shape) inside it with a margin, centred.
        int boardW = Math.max(1, w - (int) context.getResources().getDimension(tek.games.net.jigsawpuzzle.R.dimen.puzzle_inventory_width));
        int margin = Math.min(boardW, h) / 12;
        int frameW = Math.min(boardW - 2 * margin, (h - 2 * margin) * 3 / 2);
        int frameH = frameW * 2 / 3;
        int offsetX = (boardW - frameW) / 2;
        int offsetY = (h - frameH) / 2;
        return new int[]{frameW, frameH, density, offsetX, offsetX, offsetY, offsetY};
    }

    /** Immersive full screen for a dialog's window. */
    public static void hideDialogSystemUi(Dialog dialog) {
        Window window = dialog != null ? dialog.getWindow() : null;
        if (window == null) return;
        window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
            | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
            | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN
            | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
    }

    public static Spanned fromHtml(String html) {
        return Html.fromHtml(html != null ? html : "", Html.FROM_HTML_MODE_LEGACY);
    }

    // ---------------------------------------------------------------- resources

    public static int getDrawableResourceId(Context context, String name) {
        if (name == null || name.length() == 0) return 0;
        return context.getResources().getIdentifier(name, "drawable", context.getPackageName());
    }

    public static int getStringResourceId(Context context, String name) {
        if (name == null || name.length() == 0) return 0;
        return context.getResources().getIdentifier(name, "string", context.getPackageName());
    }

    // ---------------------------------------------------------------- files / assets

    /** "assets/x" and its URL form "file:///android_asset/x" both name the APK asset x. */
    private static boolean isAsset(String path) {
        return path != null && (path.startsWith(ASSET_PREFIX) || path.startsWith(ASSET_URL_PREFIX));
    }

    private static InputStream open(Context context, String path) throws Exception {
        if (isAsset(path)) return context.getAssets().open(path.substring(path.startsWith(ASSET_PREFIX) ? ASSET_PREFIX.length() : ASSET_URL_PREFIX.length()));
        return new FileInputStream(path);
    }

    private static String readStream(InputStream in) throws Exception {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) > 0) out.write(buffer, 0, n);
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        } finally {
            in.close();
        }
    }

    /** True when the APK asset ("assets/...") or the file exists. */
    public static boolean assetExists(Context context, String path) {
        if (path == null || path.length() == 0) return false;
        if (!isAsset(path)) return new File(path).isFile();
        try {
            open(context, path).close();
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    public static String readAssetText(Context context, String path) {
        try {
            return readStream(open(context, path));
        } catch (Exception e) {
            reportException(e);
            return null;
        }
    }

    /** Reads an asset or file as JSON, decrypting it first unless the key is "". */
    public static JSONObject readJsonAsset(Context context, String path, String key) {
        try {
            String text = readAssetText(context, path);
            if (text != null && key != null && key.length() > 0) text = decryptAes(key, text);
            return text != null && text.length() > 0 ? new JSONObject(text) : null;
        } catch (Exception e) {
            reportException(e);
            return null;
        }
    }

    public static void copyAssetToFile(Context context, String assetPath, String destPath) {
        try {
            ensureFile(destPath);
            InputStream in = open(context, assetPath);
            try (OutputStream out = new FileOutputStream(destPath)) {
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) > 0) out.write(buffer, 0, n);
            } finally {
                in.close();
            }
        } catch (Exception e) {
            reportException(e);
        }
    }

    /** Makes the parent folders and the (empty) file if they are missing. */
    public static void ensureFile(String path) {
        try {
            File file = new File(path);
            File parent = file.getParentFile();
            if (parent != null && !parent.exists()) parent.mkdirs();
            if (!file.exists()) file.createNewFile();
        } catch (Exception e) {
            reportException(e);
        }
    }

    public static void deleteRecursive(String path) {
        if (path == null) return;
        deleteRecursive(new File(path));
    }

    private static void deleteRecursive(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) deleteRecursive(child);
        }
        file.delete();
    }

    public static String readFileText(String path) {
        try {
            File file = new File(path);
            return file.isFile() ? readStream(new FileInputStream(file)) : null;
        } catch (Exception e) {
            reportException(e);
            return null;
        }
    }

    public static void writeTextFile(String path, String text) {
        try {
            ensureFile(path);
            try (OutputStream out = new FileOutputStream(path)) {
                out.write((text != null ? text : "").getBytes(StandardCharsets.UTF_8));
            }
        } catch (Exception e) {
            reportException(e);
        }
    }

    private static String appDir(Context context, String name) {
        File dir = new File(context.getFilesDir(), name);
        if (!dir.exists()) dir.mkdirs();
        return dir.getAbsolutePath();
    }

    public static String getImagesPath(Context context) {
        return appDir(context, "images");
    }

    public static String getHistoryPath(Context context) {
        return appDir(context, "history");
    }

    public static String getListDataPath(Context context) {
        return appDir(context, "lists");
    }

    // ---------------------------------------------------------------- bitmaps

    /** Power-of-two sample size that keeps the image at least reqW x reqH. */
    private static int sampleSizeFor(int width, int height, int reqW, int reqH) {
        int sample = 1;
        if (reqW <= 0 || reqH <= 0) return sample;
        while ((width / (sample * 2)) >= reqW && (height / (sample * 2)) >= reqH) sample *= 2;
        return sample;
    }

    /** {sample size, width, height} of an image asset or file for the requested size. */
    public static int[] getImageDimensions(Context context, String path, int reqW, int reqH) {
        int[] result = new int[]{1, 0, 0};
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            InputStream in = open(context, path);
            try {
                BitmapFactory.decodeStream(in, null, options);
            } finally {
                in.close();
            }
            result[0] = sampleSizeFor(options.outWidth, options.outHeight, reqW, reqH);
            result[1] = options.outWidth;
            result[2] = options.outHeight;
        } catch (Exception e) {
            reportException(e);
        }
        return result;
    }

    public static Bitmap loadBitmapSampled(Context context, String path, int sample, Bitmap.Config config) {
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inSampleSize = Math.max(1, sample);
            options.inPreferredConfig = config;
            InputStream in = open(context, path);
            try {
                return BitmapFactory.decodeStream(in, null, options);
            } finally {
                in.close();
            }
        } catch (Exception e) {
            reportException(e);
            return null;
        }
    }

    /** {sample size, width / sample, height / sample} of the image behind a Uri. */
    public static int[] getUriImageDimensions(Context context, Uri uri, int reqW, int reqH) throws Exception {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        ContentResolver resolver = context.getContentResolver();
        try (InputStream in = resolver.openInputStream(uri)) {
            BitmapFactory.decodeStream(in, null, options);
        }
        int sample = sampleSizeFor(options.outWidth, options.outHeight, reqW, reqH);
        return new int[]{sample, options.outWidth / sample, options.outHeight / sample};
    }

    public static Bitmap loadUriBitmap(Context context, Uri uri, int sample, Bitmap.Config config) throws Exception {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = Math.max(1, sample);
        options.inPreferredConfig = config;
        try (InputStream in = context.getContentResolver().openInputStream(uri)) {
            return BitmapFactory.decodeStream(in, null, options);
        }
    }

    /**
     * Extra power-of-two sample for an image of w x h while its pixel count exceeds the requested
     * pixel count divided by factor: a larger factor gives a coarser decode.
     */
    public static int calculateSampleSizeForPixels(int w, int h, int reqW, int reqH, float factor) {
        int sample = 1;
        long limit = (long) (reqW * (long) reqH / factor);
        if (limit <= 0) return sample;
        while (((long) (w / sample)) * (h / sample) > limit) sample *= 2;
        return sample;
    }

    /** Scales to fit within maxW x maxH, keeping the aspect ratio. */
    public static Bitmap scaleBitmap(Bitmap bitmap, int maxW, int maxH) {
        if (bitmap == null || maxW <= 0 || maxH <= 0) return bitmap;
        float scale = Math.min(maxW / (float) bitmap.getWidth(), maxH / (float) bitmap.getHeight());
        int w = Math.max(1, Math.round(bitmap.getWidth() * scale));
        int h = Math.max(1, Math.round(bitmap.getHeight() * scale));
        return Bitmap.createScaledBitmap(bitmap, w, h, true);
    }

    public static Bitmap rotateBitmap(Bitmap bitmap, int degrees) {
        if (bitmap == null) return null;
        Matrix matrix = new Matrix();
        matrix.postRotate(degrees);
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }

    public static Bitmap flipBitmap(Bitmap bitmap, boolean horizontal) {
        if (bitmap == null) return null;
        Matrix matrix = new Matrix();
        if (horizontal) matrix.preScale(-1f, 1f);
        else matrix.preScale(1f, -1f);
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }

    /** A copy with argb drawn over it (mode 0: plain overlay, else colour filter); null on failure. */
    public static Bitmap applyColorOverlay(Bitmap bitmap, int argb, int mode) {
        try {
            Bitmap result = bitmap.copy(Bitmap.Config.ARGB_8888, true);
            Canvas canvas = new Canvas(result);
            if (mode == 0) {
                canvas.drawColor(argb);
            } else {
                Paint paint = new Paint();
                paint.setColorFilter(new PorterDuffColorFilter(argb, PorterDuff.Mode.SRC_ATOP));
                canvas.drawBitmap(bitmap, 0, 0, paint);
            }
            return result;
        } catch (Exception e) {
            reportException(e);
            return null;
        }
    }

    public static boolean saveBitmapToFile(Bitmap bitmap, String path, int quality) {
        try {
            ensureFile(path);
            try (OutputStream out = new FileOutputStream(path)) {
                Bitmap.CompressFormat format = path.toLowerCase(Locale.ROOT).endsWith(".png")
                    ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG;
                return bitmap.compress(format, quality, out);
            }
        } catch (Exception e) {
            reportException(e);
            return false;
        }
    }

    /** Saves a JPEG into the gallery (MediaStore) and returns its Uri, or null. */
    public static Uri saveBitmapToGallery(Context context, Bitmap bitmap, String name) {
        try {
            ContentValues values = new ContentValues();
            values.put(MediaStore.Images.Media.DISPLAY_NAME, name);
            values.put(MediaStore.Images.Media.TITLE, name);
            values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
            Uri uri = context.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
            if (uri == null) return null;
            try (OutputStream out = context.getContentResolver().openOutputStream(uri)) {
                bitmap.compress(Bitmap.CompressFormat.JPEG, 95, out);
            }
            return uri;
        } catch (Exception e) {
            reportException(e);
            return null;
        }
    }

    // ---------------------------------------------------------------- urls

    /** The image to load for a w x h view: the stand-in server has one size, so the url itself. */
    public static String getBestThumbnailPath(Context context, String url, int w, int h) {
        return url;
    }

    // ---------------------------------------------------------------- encrypted text format

    private static SecretKeySpec keyFor(String key) throws Exception {
        byte[] digest = MessageDigest.getInstance("SHA-256").digest(key.getBytes(StandardCharsets.UTF_8));
        byte[] aesKey = new byte[16];
        System.arraycopy(digest, 0, aesKey, 0, 16);
        return new SecretKeySpec(aesKey, "AES");
    }

    /**
     * The app's encrypted text: AES/CBC with a key derived (SHA-256) from the key string, a random
     * IV before the cipher text, URL-safe Base64 so it can travel in links.
     */
    public static String encryptData(String key, String text) {
        try {
            byte[] iv = new byte[16];
            new SecureRandom().nextBytes(iv);
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, keyFor(key), new IvParameterSpec(iv));
            byte[] encrypted = cipher.doFinal(text.getBytes(StandardCharsets.UTF_8));
            byte[] all = new byte[iv.length + encrypted.length];
            System.arraycopy(iv, 0, all, 0, iv.length);
            System.arraycopy(encrypted, 0, all, iv.length, encrypted.length);
            return Base64.encodeToString(all, Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
        } catch (Exception e) {
            reportException(e);
            return "";
        }
    }

    /** The inverse of encryptData; null when the text is not in that format or the key differs. */
    public static String decryptAes(String key, String text) {
        try {
            byte[] all = Base64.decode(text.trim(), Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
            if (all.length <= 16) return null;
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, keyFor(key), new IvParameterSpec(all, 0, 16));
            return new String(cipher.doFinal(all, 16, all.length - 16), StandardCharsets.UTF_8);
        } catch (Exception e) {
            logDebug("Utility", "decryptAes failed: " + e.getMessage());
            return null;
        }
    }

    /**
     * The share token of a score share link (its "q"): "scoreShare|&lt;id&gt;|&lt;tag&gt;" in the
     * app's encrypted format with the "share" key, which the start screen reads back as the
     * install referrer.
     */
    public static String hashWithSalt(String salt, String value) {
        return encryptData("share", "scoreShare|" + value + "|" + salt);
    }
}
