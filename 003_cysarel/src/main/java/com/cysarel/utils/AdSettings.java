package com.cysarel.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Keeps the WebView's user agent, saved by the ad screen and read when a download is tracked.
 */
public class AdSettings {

    private static AdSettings INSTANCE;

    private final SharedPreferences preferences;

    private AdSettings(Context context) {
        preferences = context.getSharedPreferences("cysarel_settings", Context.MODE_PRIVATE);
    }

    public static synchronized AdSettings getInstance(Context context) {
        if (INSTANCE == null) {
            INSTANCE = new AdSettings(context.getApplicationContext());
        }
        return INSTANCE;
    }

    public void setUserAgent(String userAgent) {
        preferences.edit().putString("user_agent", userAgent).apply();
    }

    public String getUserAgent(String defaultValue) {
        return preferences.getString("user_agent", defaultValue);
    }
}
