/*
 * Posts one form body to the ad server synchronously on the caller's thread. The host comes from
 * the "cysarel.host" system property, with a built-in default. A 200 stores the body as the
 * record's payload and reports PRELOAD_PAYLOAD_SUCCESS, and a 204 reports PRELOAD_NO_AD. Any other
 * code reports UNKNOWN, and any exception reports NETWORK_ERROR. Every path sets the status, so
 * each execute call sends one preload event.
 */
package com.cysarel.utils.task;

import android.content.Context;

import com.cysarel.EventDispatcher;
import com.cysarel.cache.AdCache;
import com.cysarel.constants.StatusCode;
import com.cysarel.utils.Logger;
import com.cysarel.utils.NetworkUtils;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Asks the ad server for one ad on the calling (background) thread, keeps the answer on the
 * record and reports the outcome through EventDispatcher.
 */
public class AdRequestTask {

    private final Context context;
    private final String tag;

    public AdRequestTask(Context context, String tag) {
        this.context = context;
        this.tag = tag;
    }

    public void execute(String param) {
        StatusCode status;
        try {
            // Read on every call, so a test can redirect requests by setting the property before
            // requesting.
            URL url = new URL(System.getProperty("cysarel.host", "https://engine.ads.example") + "/v1/android/ads");
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            connection.setRequestProperty("User-Agent", NetworkUtils.getUserAgent(context));
            connection.setConnectTimeout(8000);
            connection.setReadTimeout(8000);
            OutputStream out = connection.getOutputStream();
            out.write(param.getBytes("UTF-8"));
            out.close();
            // The body is read only on 200, since the input stream throws for error codes.
            int code = connection.getResponseCode();
            if (code == HttpURLConnection.HTTP_OK) {
                ByteArrayOutputStream stream = new ByteArrayOutputStream();
                byte[] bytes = new byte[1024];
                InputStream in = connection.getInputStream();
                int length;
                while ((length = in.read(bytes)) != -1) {
                    stream.write(bytes, 0, length);
                }
                in.close();
                // The record must already be in AdCache under this tag; if it is gone, the null
                // lookup throws and the outcome is reported as NETWORK_ERROR.
                AdCache.getInstance().getRecord(tag).setPayload(new String(stream.toByteArray(), "UTF-8"));
                status = StatusCode.PRELOAD_PAYLOAD_SUCCESS;
            } else if (code == HttpURLConnection.HTTP_NO_CONTENT) {
                status = StatusCode.PRELOAD_NO_AD;
            } else {
                Logger.log("AdRequestTask", "response code " + code);
                status = StatusCode.UNKNOWN;
            }
            connection.disconnect();
        } catch (Exception e) {
            Logger.log("AdRequestTask", e.getMessage());
            status = StatusCode.NETWORK_ERROR;
        }
        // Sent from the thread that ran execute, not the main thread.
        EventDispatcher.getInstance().sendPreloadEvent(tag, status);
    }
}
