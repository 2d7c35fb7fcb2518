/*
 * Holds one lazily created fixed pool of four threads, shared by preloads and tracker requests, so
 * at most four of them run at once. Tracker calls are fire-and-forget: they queue and return at
 * once, and each outcome is only logged.
 */
package com.cysarel.utils;

import android.text.TextUtils;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * Runs the preloads and the tracker requests off the caller's thread.
 */
public class BackgroundExecutor {

    private static BackgroundExecutor INSTANCE;

    private final Executor executor = Executors.newFixedThreadPool(4);

    public static synchronized BackgroundExecutor getInstance() {
        if (INSTANCE == null) {
            INSTANCE = new BackgroundExecutor();
        }
        return INSTANCE;
    }

    public void execute(Runnable task) {
        executor.execute(task);
    }

    /**
     * Returns before any request is made, and sends no User-Agent header.
     */
    public void trackUrls(List<String> urls) {
        for (String url : urls) {
            trackUrl(url, null);
        }
    }

    public void trackUrl(final String url, final String userAgent) {
        execute(new Runnable() {
            @Override
            public void run() {
                // getResponseCode sends the GET; the body is never read, and any failure is logged
                // and swallowed.
                try {
                    HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                    // A null or empty agent leaves the connection's default User-Agent.
                    if (!TextUtils.isEmpty(userAgent)) {
                        connection.setRequestProperty("User-Agent", userAgent);
                    }
                    connection.setConnectTimeout(8000);
                    connection.setReadTimeout(8000);
                    Logger.log("BackgroundExecutor", url + " " + connection.getResponseCode());
                    connection.disconnect();
                } catch (Exception e) {
                    Logger.log("BackgroundExecutor", url + " " + e.getMessage());
                }
            }
        });
    }
}
