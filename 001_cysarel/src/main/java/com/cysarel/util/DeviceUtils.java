/*
 * Static device helpers for network state, the user agent, the OS version and the storage
 * permission request.
 */
package com.cysarel.util;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;

public class DeviceUtils {

    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing ConnectivityManager and having no active network both count as offline.
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /**
     * 广告页 WebView 保存的 user agent, 没有时用系统的
     */
    public static String getUserAgent(Context context) {
        // A saved value takes precedence; the http.agent system property is used only when none
        // has been saved.
        return AdPreferences.getInstance(context).getUserAgent(System.getProperty("http.agent"));
    }

    public static String getAndroidVersion() {
        return Build.VERSION.RELEASE;
    }

    public static void requestStoragePermission(Activity activity) {
        // Runtime permission requests exist only from Android M on, so older versions skip this;
        // the request code is 1.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            activity.requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
        }
    }
}
