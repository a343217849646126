/*
 * Writes named events to the Android log under the EventTracker tag.
 */
package com.brinedor.weather.widget.util;

import android.util.Log;

public class EventTracker {
    private static final String TAG = "EventTracker";

    public static void logEvent(String event) {
        Log.i(TAG, event);
    }
}
