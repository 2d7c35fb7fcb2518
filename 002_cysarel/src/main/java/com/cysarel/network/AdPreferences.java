package com.cysarel.network;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Values the SDK keeps between runs. Made by the first call with a Context; later calls may pass
 * null.
 */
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

    /**
     * Seconds before a failed load is tried again: the server's default interval, 5 until it
     * sent one.
     */
    public int getAutoLoadDelay() {
        return preferences.getInt("default_interval", 5);
    }

    public void setDefaultInterval(int seconds) {
        preferences.edit().putInt("default_interval", seconds).apply();
    }

    public void setNoContentInterval(int seconds) {
        preferences.edit().putInt("no_content_interval", seconds).apply();
    }

    public void setUserAgent(String userAgent) {
        preferences.edit().putString("user_agent", userAgent).apply();
    }

    /**
     * The saved WebView user agent, or the given default.
     */
    public String getUserAgent(String defaultValue) {
        return preferences.getString("user_agent", defaultValue);
    }

    public void saveDownloadId(long id) {
        preferences.edit().putLong("download_id", id).apply();
    }

    public String getAdvertisingId(String defaultValue) {
        return preferences.getString("advertising_id", defaultValue);
    }
}
