/*
 * Singleton that hands every tracker URL to a pool of four threads and returns at once. Each task
 * sends a GET, adding the User-Agent header only when one is given, with 2 s connect and read
 * timeouts. It logs the response code, and any failure is logged and not rethrown, with no retry.
 */
package com.cysarel.utils;

import android.text.TextUtils;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * Fires tracker URLs (plain GET) off the main thread.
 */
public class TrackingManager {
  private static final String TAG = "TrackingManager";
  private static TrackingManager instance;
  private final Executor executor = Executors.newFixedThreadPool(4);

  public static TrackingManager getInstance() {
    if (instance == null) {
      instance = new TrackingManager();
    }
    return instance;
  }

  public void track(List<String> urls) {
    track(urls, null);
  }

  public void track(List<String> urls, final String userAgent) {
    // The list must not be null; an empty list starts no tasks.
    for (final String url : urls) {
      executor.execute(new Runnable() {
        @Override
        public void run() {
          try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            if (!TextUtils.isEmpty(userAgent)) {
              connection.setRequestProperty("User-Agent", userAgent);
            }
            connection.setConnectTimeout(2000);
            connection.setReadTimeout(2000);
            // getResponseCode is the call that actually connects and sends the request.
            Logger.debug(TAG, url + " -> " + connection.getResponseCode());
            connection.disconnect();
          } catch (Exception e) {
            Logger.error(TAG, "track error: " + url, e);
          }
        }
      });
    }
  }
}
