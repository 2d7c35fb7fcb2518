/*
 * Posts a form-encoded body to the ad endpoint off the main thread, keeps the response text on the
 * slot's cache entry and reduces the outcome to a StatusCode. onPostExecute then hands that code
 * to PlayableEventDispatcher on the main thread. The host comes from the "cysarel.host" system
 * property, which the tests point at their AdServerStub. A 204 answer means no ad, and common
 * connection failures mean a network error. Any other non-200 answer or unexpected exception is
 * UNKNOWN.
 */
package com.cysarel.utils.task;

import android.content.Context;
import android.os.AsyncTask;

import com.cysarel.PlayableEventDispatcher;
import com.cysarel.cache.AdCache;
import com.cysarel.constants.StatusCode;
import com.cysarel.utils.DeviceInfo;
import com.cysarel.utils.Logger;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.ProtocolException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;

import javax.net.ssl.SSLException;

/**
 * 向广告服务器请求广告，广告数据保存在缓存条目上
 */
public class AdLoadTask extends AsyncTask<String, Void, StatusCode> {

    private final Context context;
    private final String slotKey;

    public AdLoadTask(Context context, String slotKey) {
        this.context = context;
        this.slotKey = slotKey;
    }

    @Override
    protected StatusCode doInBackground(String... params) {
        try {
            URL url = new URL(System.getProperty("cysarel.host", "https://engine.adserver.example") + "/v1/android/ads");
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("POST");
            conn.setRequestProperty("user_agent", DeviceInfo.getUserAgent(context));
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            conn.setConnectTimeout(8000);
            conn.setReadTimeout(8000);
            conn.setDoOutput(true);
            OutputStream os = conn.getOutputStream();
            os.write(params[0].getBytes("UTF-8"));
            os.close();

            int responseCode = conn.getResponseCode();
            // A 204 returns before any body is read, so the cache entry gets no ad JSON.
            if (responseCode == HttpURLConnection.HTTP_NO_CONTENT) {
                return StatusCode.PRELOAD_NO_AD;
            }
            if (responseCode != HttpURLConnection.HTTP_OK) {
                Logger.log("AdLoadTask", "response code: " + responseCode);
                return StatusCode.UNKNOWN;
            }
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            InputStream is = conn.getInputStream();
            byte[] buffer = new byte[1024];
            int len;
            while ((len = is.read(buffer)) != -1) {
                bos.write(buffer, 0, len);
            }
            is.close();
            conn.disconnect();
            // 广告数据交由事件中心解析
            AdCache.getInstance().findEntry(slotKey).setAdJson(bos.toString("UTF-8"));
            // Any 200 body counts as success at this point, even one that is not ad JSON; the
            // tests expect such a body to end in a failure callback carrying code 2001.
            return StatusCode.PRELOAD_PAYLOAD_SUCCESS;
        } catch (SocketTimeoutException | ConnectException | SSLException | UnknownHostException | ProtocolException e) {
            return StatusCode.NETWORK_ERROR;
        } catch (Exception e) {
            Logger.error("AdLoadTask", "load ad error", e);
            return StatusCode.UNKNOWN;
        }
    }

    @Override
    protected void onPostExecute(StatusCode statusCode) {
        // Runs on the main thread once doInBackground returns, so the dispatcher gets this task's
        // slot key with the success or failure code alike.
        PlayableEventDispatcher.getInstance().sendPreloadEvent(slotKey, statusCode);
    }
}
