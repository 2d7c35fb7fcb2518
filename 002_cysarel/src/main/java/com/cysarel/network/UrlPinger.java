/*
 * Sends tracking requests in the background with retries. getInstance lazily creates one shared
 * pinger, and its pool of four threads runs every request, so fireUrl returns at once. fireUrl and
 * fireUrls delegate to fireUrlWithAgent, which can append a client timestamp and then tries the
 * URL up to six times, backing off between attempts.
 */
package com.cysarel.network;

import android.text.TextUtils;

import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public class UrlPinger {
    private static UrlPinger instance;
    private Executor executor = null;

    public static UrlPinger getInstance() {
        if (instance == null) {
            instance = new UrlPinger();
        }

        return instance;
    }

    private UrlPinger() {
        executor = Executors.newFixedThreadPool(4);
    }

    public void runAsync(Runnable task) {
        executor.execute(task);
    }

    public void fireUrls(List<String> list) {
        if (list == null || list.isEmpty()) {
            return;
        }
        for (String trackerUrl : list) {
            fireUrl(trackerUrl, true);
        }
    }

    public void fireUrlWithAgent(final String url, final String agent, boolean addTimestamp) {
        // The timestamp is joined with "&", so "…?a=1" becomes "…?a=1&client_timestamp=<ms>".
        final String requestUrl = addTimestamp ? url + "&client_timestamp=" + System.currentTimeMillis() : url;
        executor.execute(new Runnable() {
            @Override
            public void run() {
                // The wait doubles after each failed try: 1, 2, 4, 8, 16 and 32 seconds. The last
                // wait comes after the final try, before the task ends, and it holds a pool
                // thread.
                int sleepStep = 1;
                int totalTryCount = 6;
                int resultCode = 0;
                String errorText = "";
                for (int tryCount = 0; tryCount < totalTryCount; tryCount++) {
                    try {
                        String finalUrl = requestUrl;
                        // Retries add retry_info=<try>:<encoded error>; after a 500 the third try
                        // carries "&retry_info=2:error+state+500".
                        if (tryCount > 0) {
                            finalUrl += String.format(Locale.CHINA, "&%s=%d:%s", "retry_info", tryCount, URLEncoder.encode(errorText, "UTF-8"));
                        }
                        HttpURLConnection connection = (HttpURLConnection) new URL(finalUrl).openConnection();
                        if (!TextUtils.isEmpty(agent)) {
                            connection.setRequestProperty("User-Agent", agent);
                        }
                        connection.setInstanceFollowRedirects(true);
                        connection.setConnectTimeout(2000);
                        connection.setReadTimeout(2000);
                        connection.getContentLength();
                        resultCode = connection.getResponseCode();
                        connection.disconnect();
                        // A 302 is followed by pinging the Location header as a new request
                        // without the timestamp or user agent, and counts as success.
                        if (resultCode == HttpURLConnection.HTTP_MOVED_TEMP) {
                            fireUrl(connection.getHeaderField("location"), false);
                        }
                        // Any 2xx or 302 ends the task; every other code falls through to the
                        // back-off and another try.
                        if (resultCode >= 200 && resultCode < 300 || resultCode == HttpURLConnection.HTTP_MOVED_TEMP) {
                            return;
                        } else {
                            try {
                                Thread.sleep(sleepStep * 1000);
                                sleepStep <<= 1;
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                            errorText = "error state " + resultCode;
                        }
                    } catch (Exception e) {
                        try {
                            Thread.sleep(sleepStep * 1000);
                            sleepStep <<= 1;
                        } catch (InterruptedException e2) {
                            e2.printStackTrace();
                        }
                        // A null message becomes the text "null" through the string concatenation.
                        errorText = e.getMessage() + "";
                    }
                }
            }
        });
    }

    public void fireUrl(final String url, boolean addTimestamp) {
        fireUrlWithAgent(url, null, addTimestamp);
    }
}
