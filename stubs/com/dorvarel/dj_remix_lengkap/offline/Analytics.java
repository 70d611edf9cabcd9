/*
 * Writes each event as one slash-joined debug log line.
 */
package com.dorvarel.dj_remix_lengkap.offline;

import android.util.Log;

/**
 * Stand-in for the analytics service: the real one sends each event to the analytics backend.
 * This one only writes the event to the log.
 */
public final class Analytics {
    private static final String TAG = "Analytics";

    private Analytics() {
    }

    public static void logEvent(String category, String action, String label) {
        Log.d(TAG, category + "/" + action + "/" + label);
    }
}
