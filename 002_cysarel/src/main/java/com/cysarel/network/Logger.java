/*
 * Thin wrappers over android.util.Log at the debug, info, warning and error levels.
 */
package com.cysarel.network;

import android.util.Log;

public class Logger {

    /**
     * Turns on WebView contents debugging and the page's console output.
     */
    public static boolean debugEnabled = false;

    public static void log(String tag, String msg) {
        // String.valueOf turns a null message, such as a null e.getMessage(), into "null" before
        // it is passed to Log.
        Log.d(tag, String.valueOf(msg));
    }

    public static void info(String tag, String msg) {
        Log.i(tag, String.valueOf(msg));
    }

    public static void warn(String tag, String msg) {
        Log.w(tag, String.valueOf(msg));
    }

    public static void error(String tag, String msg, Throwable e) {
        Log.e(tag, String.valueOf(msg), e);
    }
}
