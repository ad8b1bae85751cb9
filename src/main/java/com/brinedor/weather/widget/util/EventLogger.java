/*
 * Writes each event to logcat at info level under the tag EventLogger.
 */
package com.brinedor.weather.widget.util;

import android.util.Log;

/**
 * 事件日志
 */
public class EventLogger {

    public static void logEvent(String event) {
        Log.i("EventLogger", event);
    }
}
