/*
 * Keeps one process-wide settings store. The constructor copies every entry of the
 * SharedPreferences file into an in-memory string map, and reads are served from that map. Each
 * putString also records the key in a pending map and, if no write is queued yet, posts a write
 * task on the main looper two seconds later. commit() takes and clears the pending map under the
 * lock, then writes it through one editor, so puts made during a write wait for the next commit.
 * release() writes and then forgets the instance, so the next getInstance rebuilds it from the
 * file.
 */
package app.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * The app's settings: a cached, write-behind store over one SharedPreferences file. Every value is
 * kept as a String; the typed getters parse it, so putString("x", "true") reads back with
 * getBoolean("x", false). Changes stay pending until commit()/flush() or the delayed write.
 */
public class AppPreferences {

    private static final String FILE_NAME = "AppPreferences";
    /**
     * Puts made within this window after the first unwritten put go to the file together in one
     * write.
     */
    private static final long WRITE_DELAY_MS = 2000L;

    private static AppPreferences instance;
    /**
     * Static and set only when the instance is created, so it stays fixed until release() clears
     * the instance.
     */
    private static boolean trackingAllowed = true;

    private final SharedPreferences store;
    private final Map<String, String> values = new HashMap<>();
    private final Map<String, String> pending = new HashMap<>();
    /**
     * Bound to the main looper, so the delayed write runs on the main thread whichever thread
     * called putString.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private static boolean loggingEnabled = false;
    /**
     * Lets a burst of puts queue a single write task; commit() resets it.
     */
    private boolean writeScheduled = false;

    private final Runnable writeTask = new Runnable() {
        @Override
        public void run() {
            commit();
        }
    };

    private AppPreferences(Context context) {
        Context appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        Utility.appContext = appContext;
        store = appContext.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
        for (Map.Entry<String, ?> entry : store.getAll().entrySet()) {
            // String.valueOf turns values of other types, e.g. an int 5, into "5", which getInt
            // then parses; null values are skipped.
            if (entry.getValue() != null) values.put(entry.getKey(), String.valueOf(entry.getValue()));
        }
    }

    /**
     * Creates the store once. A start without the user (a boot or alarm receiver) passes
     * trackingAllowed false; the first start decides the flag.
     */
    public static synchronized AppPreferences createInstance(Context context, boolean allowTracking) {
        if (instance == null) {
            instance = new AppPreferences(context);
            // Only the call that creates the instance sets the flag; later calls with another
            // allowTracking change nothing.
            trackingAllowed = allowTracking;
        }
        return instance;
    }

    public static AppPreferences getInstance(Context context) {
        return createInstance(context, true);
    }

    public static AppPreferences get(Context context) {
        return getInstance(context);
    }

    public static synchronized boolean isInitialized() {
        return instance != null;
    }

    public static synchronized boolean hasPendingChanges() {
        return instance != null && instance.hasPending();
    }

    public static boolean isTrackingAllowed() {
        return trackingAllowed;
    }

    private synchronized boolean hasPending() {
        return !pending.isEmpty();
    }

    public synchronized String getString(String key, String defaultValue) {
        String value = values.get(key);
        return value != null ? value : defaultValue;
    }

    public int getInt(String key, int defaultValue) {
        try {
            String value = getString(key, null);
            // Surrounding spaces are allowed (" 12 " gives 12); text such as "abc" or "1.5" falls
            // back to the default.
            return value != null ? Integer.parseInt(value.trim()) : defaultValue;
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    public long getLong(String key, long defaultValue) {
        try {
            String value = getString(key, null);
            return value != null ? Long.parseLong(value.trim()) : defaultValue;
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    public boolean getBoolean(String key, boolean defaultValue) {
        String value = getString(key, null);
        if (value == null) return defaultValue;
        value = value.trim();
        // Only "true" and "false", in any case, count; "1" or "yes" return the default.
        if (value.equalsIgnoreCase("true")) return true;
        if (value.equalsIgnoreCase("false")) return false;
        return defaultValue;
    }

    public void putString(String key, String value) {
        synchronized (this) {
            // A null value hides the key from reads at once, since getters then return their
            // default, and at commit removes it from the file.
            values.put(key, value);
            pending.put(key, value);
            // Returns without posting when a write is already queued, so the first put's timer
            // covers the later ones.
            if (writeScheduled) return;
            writeScheduled = true;
        }
        // Posted outside the lock.
        handler.postDelayed(writeTask, WRITE_DELAY_MS);
    }

    /** Id of this installation, made once and kept; used as the billing account id. */
    public String getUserId() {
        String userId = getString("appUserId", "");
        if (userId.length() == 0) {
            userId = UUID.randomUUID().toString();
            putString("appUserId", userId);
        }
        return userId;
    }

    public void setLoggingEnabled(boolean enabled) {
        loggingEnabled = enabled;
    }

    static boolean isLoggingEnabled() {
        return loggingEnabled;
    }

    /** Writes the pending changes now. */
    public void commit() {
        Map<String, String> toWrite;
        synchronized (this) {
            // Cleared first so that a put arriving after this point schedules a new write.
            writeScheduled = false;
            if (pending.isEmpty()) return;
            toWrite = new HashMap<>(pending);
            pending.clear();
        }
        // This call writes now, so a still-queued delayed task would only find nothing pending.
        handler.removeCallbacks(writeTask);
        SharedPreferences.Editor editor = store.edit();
        for (Map.Entry<String, String> entry : toWrite.entrySet()) {
            if (entry.getValue() == null) editor.remove(entry.getKey());
            else editor.putString(entry.getKey(), entry.getValue());
        }
        // Editor.commit writes synchronously, on the calling thread, before returning.
        editor.commit();
    }

    public void flush() {
        commit();
    }

    /** Writes what is pending and drops the cached store; the next getInstance reloads it. */
    public void release() {
        commit();
        synchronized (AppPreferences.class) {
            // Clears the static reference only if it still points here, so releasing an old
            // instance leaves a newer one in place.
            if (instance == this) instance = null;
        }
    }
}
