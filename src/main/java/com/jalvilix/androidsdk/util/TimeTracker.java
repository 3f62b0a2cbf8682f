/*
 * Measures the elapsed milliseconds between start and stop for a named key, using one static map.
 */
package com.jalvilix.androidsdk.util;

import android.util.Log;

import java.util.HashMap;
import java.util.Map;

/**
 * Helper class for simple time tracking
 */
public class TimeTracker {
    private static final String TAG = "e";
    private static Map<String, Long> startTimes = new HashMap<>();

    public static void start(String key) {
        // Calling start again with the same key restarts the timing.
        startTimes.put(key, System.currentTimeMillis());
    }

    public static void stop(String key) {
        // Removing the key means a second stop, or a stop without a start, logs nothing.
        Long startTime = startTimes.remove(key);
        if(startTime == null) {
            return;
        }

        long diff = System.currentTimeMillis() - startTime;
        Log.d(TAG, "[ANVT] " + key + " is tracked for " + diff + " ms.");
    }
}
