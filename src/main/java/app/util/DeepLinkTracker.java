package app.util;

import android.net.Uri;
import android.os.Bundle;

/** Records an app start from a deep link as the analytics event "deep_link". */
public final class DeepLinkTracker {

    private DeepLinkTracker() {
    }

    public static void track(String eventName, Uri uri) {
        Bundle params = new Bundle();
        params.putString("action", eventName);
        if (uri != null) {
            String pid = uri.getQueryParameter("pid");
            if (pid != null) params.putString("pid", pid);
            params.putString("host", String.valueOf(uri.getHost()));
        }
        Utility.logEvent(Utility.appContext, "deep_link", params);
    }
}
