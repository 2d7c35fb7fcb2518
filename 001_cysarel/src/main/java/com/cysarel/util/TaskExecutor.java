/*
 * Singleton wrapper around a four-thread pool that runs background tasks and fire-and-forget
 * report requests. report adds macro parameters to each address and hands it to reportUrl, which
 * queues a GET whose response code is only logged.
 */
package com.cysarel.util;

import android.util.Pair;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * 后台任务执行和上报地址请求
 */
public class TaskExecutor {

    private static TaskExecutor instance;

    /**
     * The pool is shared by all callers and is never shut down here.
     */
    private final Executor executor = Executors.newFixedThreadPool(4);

    public static synchronized TaskExecutor getInstance() {
        if (instance == null) {
            instance = new TaskExecutor();
        }
        return instance;
    }

    public void execute(Runnable task) {
        executor.execute(task);
    }

    /**
     * 每个地址带上宏参数后上报
     */
    @SafeVarargs
    public final void report(List<String> urls, Pair<String, String>... macros) {
        for (String url : urls) {
            StringBuilder builder = new StringBuilder().append(url);
            for (Pair<String, String> macro : macros) {
                builder.append("&").append(macro.first).append("=").append(macro.second);
            }
            reportUrl(builder.toString(), true);
        }
    }

    public void reportUrl(String url, boolean addTimestamp) {
        // The timestamp is taken when the report is queued, not when the request runs.
        final String requestUrl = addTimestamp ? url + "&client_timestamp=" + System.currentTimeMillis() : url;
        executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    HttpURLConnection connection = (HttpURLConnection) new URL(requestUrl).openConnection();
                    connection.setConnectTimeout(2000);
                    connection.setReadTimeout(2000);
                    Logger.debug("TaskExecutor", "report " + connection.getResponseCode() + " " + requestUrl);
                    connection.disconnect();
                } catch (Exception e) {
                    // Failures are only logged; the report is not retried.
                    Logger.debug("TaskExecutor", "report failed: " + requestUrl, e);
                }
            }
        });
    }
}
