/*
 * Stand-in for Firebase Performance's Trace (firebase-perf is not served): a named timer whose
 * duration is written to the system log when it stops.
 */
package com.google.firebase.perf.metrics;

import android.os.SystemClock;
import android.util.Log;

public class Trace {

    private final String name;
    private long startMs = -1;
    private long durationMs = -1;

    public Trace(String name) {
        this.name = name;
    }

    public void start() {
        startMs = SystemClock.elapsedRealtime();
    }

    public void stop() {
        if (startMs < 0 || durationMs >= 0) return;
        durationMs = SystemClock.elapsedRealtime() - startMs;
        Log.d("FirebasePerformance", "trace " + name + ": " + durationMs + " ms");
    }
}
