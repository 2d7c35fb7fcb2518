/*
 * Runs background work on one shared thread pool and uses it to fire tracking URLs. Each non-empty
 * URL becomes its own task: it opens a connection, optionally sets a User-Agent header, logs the
 * response code and disconnects. reportUrls returns before any request completes. A failing URL is
 * only logged, so callers never learn of it and the other URLs still go out.
 */
package com.cysarel.utils;

import android.text.TextUtils;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 后台任务执行与URL上报
 */
public class TaskExecutor {

    private static TaskExecutor instance;

    /**
     * A cached pool reuses idle threads and creates new ones on demand, so many reports run at
     * once with no queue or limit.
     */
    private final ExecutorService executor = Executors.newCachedThreadPool();

    public static synchronized TaskExecutor getInstance() {
        if (instance == null) {
            instance = new TaskExecutor();
        }
        return instance;
    }

    public void execute(Runnable runnable) {
        executor.execute(runnable);
    }

    public void reportUrls(List<String> urls) {
        for (String url : urls) {
            reportUrl(url, null);
        }
    }

    /**
     * 上报下载(点击跳转)地址，带上广告页的UserAgent
     */
    public void reportDownload(String trackingUrl, String userAgent) {
        reportUrl(trackingUrl, userAgent);
    }

    private void reportUrl(final String url, final String userAgent) {
        if (TextUtils.isEmpty(url)) {
            return;
        }
        execute(new Runnable() {
            @Override
            public void run() {
                try {
                    HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
                    conn.setConnectTimeout(8000);
                    conn.setReadTimeout(8000);
                    if (userAgent != null) {
                        conn.setRequestProperty("User-Agent", userAgent);
                    }
                    // getResponseCode is what sends the GET request and waits for the status line;
                    // the response body is never read.
                    Logger.log("TaskExecutor", "report " + conn.getResponseCode() + ": " + url);
                    conn.disconnect();
                } catch (Exception e) {
                    Logger.error("TaskExecutor", "report failed: " + url, e);
                }
            }
        });
    }
}
