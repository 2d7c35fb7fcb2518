/*
 * Debug logging gated by a process-wide flag that is off by default, while error always logs.
 */
package com.cysarel.util;

import android.util.Log;

public class Logger {

    /**
     * Public, static and mutable, so one assignment switches all debug output.
     */
    public static boolean debugEnabled = false;

    public static void debug(String tag, String msg) {
        if (debugEnabled) {
            Log.d(tag, msg);
        }
    }

    public static void debug(String tag, String msg, Throwable e) {
        if (debugEnabled) {
            Log.d(tag, msg, e);
        }
    }

    public static void error(String tag, String msg) {
        Log.e(tag, msg);
    }
}
