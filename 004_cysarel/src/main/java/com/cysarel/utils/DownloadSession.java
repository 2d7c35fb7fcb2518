/*
 * Keeps one download id and one user agent in the private cysarel_download preferences file behind
 * a process-wide singleton; each setter overwrites the previous value.
 */
package com.cysarel.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * 保存广告页的下载任务ID与WebView的UserAgent
 */
public class DownloadSession {

    private static final String KEY_DOWNLOAD_ID = "download_id";
    private static final String KEY_USER_AGENT = "user_agent";

    /**
     * Created on the first getInstance call; the synchronized method keeps concurrent first calls
     * from making two.
     */
    private static DownloadSession instance;

    private final SharedPreferences preferences;

    private DownloadSession(Context context) {
        // The application context is used so the singleton never holds an activity passed in.
        preferences = context.getApplicationContext().getSharedPreferences("cysarel_download", Context.MODE_PRIVATE);
    }

    public static synchronized DownloadSession getInstance(Context context) {
        if (instance == null) {
            instance = new DownloadSession(context);
        }
        return instance;
    }

    public void addDownloadId(long downloadId) {
        // apply updates memory at once and writes to disk in the background, so a following get
        // already sees the value.
        preferences.edit().putLong(KEY_DOWNLOAD_ID, downloadId).apply();
    }

    /**
     * @return 最近记录的下载任务ID，没有记录时返回Long.MIN_VALUE
     */
    public long getDownloadId() {
        return preferences.getLong(KEY_DOWNLOAD_ID, Long.MIN_VALUE);
    }

    public void setUserAgent(String userAgent) {
        preferences.edit().putString(KEY_USER_AGENT, userAgent).apply();
    }

    /**
     * @return 广告页保存的UserAgent，上报下载时使用
     */
    public String getUserAgent(String defaultValue) {
        return preferences.getString(KEY_USER_AGENT, defaultValue);
    }
}
