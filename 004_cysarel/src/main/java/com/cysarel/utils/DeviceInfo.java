/*
 * Static device lookups: whether a connected network is active, plus the user agent and OS release
 * that RequestBuilder sends.
 */
package com.cysarel.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.webkit.WebSettings;

public class DeviceInfo {

    /**
     * A missing manager and no active network both count as offline.
     */
    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager != null ? manager.getActiveNetworkInfo() : null;
        return info != null && info.isConnected();
    }

    public static String getUserAgent(Context context) {
        return WebSettings.getDefaultUserAgent(context);
    }

    public static String getAndroidVersion() {
        return Build.VERSION.RELEASE;
    }
}
