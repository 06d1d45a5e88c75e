package app.util;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

/** In-memory cache of values worked out from images, such as a thumbnail's overlay colour. */
public class DataCache {

    private static DataCache instance;
    private final Map<String, Integer> overlayColors = new HashMap<>();

    public static synchronized DataCache getInstance(Context context) {
        if (instance == null) instance = new DataCache();
        return instance;
    }

    /** The colour kept for the item, or 0 when none is known yet. */
    public synchronized int getOverlayColor(String uuid) {
        Integer color = overlayColors.get(uuid);
        return color != null ? color : 0;
    }

    public synchronized void setOverlayColor(String uuid, int color) {
        overlayColors.put(uuid, color);
    }
}
