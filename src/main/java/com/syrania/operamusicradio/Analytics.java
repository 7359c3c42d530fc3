package com.syrania.operamusicradio;

import android.util.Log;

/**
 * Stand-in for the analytics service, which is not rebuilt here: it logs each event.
 */
public final class Analytics {
    private static final String TAG = "Analytics";

    private Analytics() {
    }

    /**
     * An event such as ("Radio", "Play", "Radio249860").
     */
    public static void trackEvent(String category, String action, String label) {
        Log.d(TAG, category + " / " + action + " / " + label);
    }

    /**
     * A detail event such as ("Radio", "Show Track Info", "Valid 7.html"); the label may be null.
     */
    public static void logEvent(String category, String action, String label) {
        Log.d(TAG, category + " / " + action + (label != null ? " / " + label : ""));
    }
}
