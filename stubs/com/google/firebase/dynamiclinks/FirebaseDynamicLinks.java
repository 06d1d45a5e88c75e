/*
 * Stand-in for Firebase Dynamic Links (com.google.firebase:firebase-dynamic-links is not served):
 * only the members the app calls. It reads the dynamic link from the start intent itself: a
 * dynamic link URL carries its deep link in the "link" query parameter
 * (https://x.page.link/?link=<encoded deep link>); an intent without one has no dynamic link.
 */
package com.google.firebase.dynamiclinks;

import android.content.Intent;
import android.net.Uri;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class FirebaseDynamicLinks {

    private static final FirebaseDynamicLinks INSTANCE = new FirebaseDynamicLinks();

    public static FirebaseDynamicLinks getInstance() {
        return INSTANCE;
    }

    /** A finished task holding the link of the intent, or null when it carries none. */
    public Task<PendingDynamicLinkData> getDynamicLink(Intent intent) {
        Uri data = intent != null ? intent.getData() : null;
        String link = null;
        if (data != null && data.isHierarchical()) link = data.getQueryParameter("link");
        return Tasks.forResult(link != null && link.length() > 0 ? new PendingDynamicLinkData(Uri.parse(link)) : null);
    }
}
