/*
 * Lazily created singleton over a private SharedPreferences file named cysarel that stores the
 * user agent and a download id. It keeps the application context, so the held instance does not
 * pin an activity, and only the first caller's context is used.
 */
package com.cysarel.util;

import android.content.Context;
import android.content.SharedPreferences;

public class AdPreferences {

    private static AdPreferences instance;

    private final SharedPreferences preferences;

    private AdPreferences(Context context) {
        preferences = context.getApplicationContext().getSharedPreferences("cysarel", Context.MODE_PRIVATE);
    }

    public static synchronized AdPreferences getInstance(Context context) {
        if (instance == null) {
            instance = new AdPreferences(context);
        }
        return instance;
    }

    public void saveUserAgent(String userAgent) {
        // apply writes to disk in the background; reads made afterwards already see the new value.
        preferences.edit().putString("user_agent", userAgent).apply();
    }

    public String getUserAgent(String defValue) {
        return preferences.getString("user_agent", defValue);
    }

    public void saveDownloadId(long downloadId) {
        preferences.edit().putLong("download_id", downloadId).apply();
    }
}
