/*
 * Stand-in for the analytics SDK that the app reports its events to (no registry serves it).
 * It sends nothing anywhere: events are only written to the log.
 */
package com.analytics.tracking;

import android.content.Context;
import android.util.Log;

import java.util.Map;

public class EventTracker {

    private static final String TAG = "EventTracker";

    public static void onEvent(Context context, String event) {
        Log.d(TAG, event);
    }

    public static void onEvent(Context context, String event, Map<String, String> params) {
        Log.d(TAG, event + " " + params);
    }

    public static void onPause(Context context) {
    }

    public static void onResume(Context context) {
    }
}
