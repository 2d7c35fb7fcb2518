/*
 * First stage of preloading: POSTs the JSON body given as params[0] to the ad server's ads
 * endpoint and stores the response text as the payload of the pooled AdItem with this tag. The
 * resulting StatusCode goes with the tag to CysaRelEventHandler on the main thread.
 */
package com.cysarel.util.task;

import android.content.Context;
import android.os.AsyncTask;

import com.cysarel.CysaRelEventHandler;
import com.cysarel.constants.StatusCode;
import com.cysarel.manager.AdManager;
import com.cysarel.model.AdItem;
import com.cysarel.util.DeviceUtils;
import com.cysarel.util.Logger;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 向广告服务器请求广告, 返回内容保存在 AdItem 上
 */
public class AdRequestTask extends AsyncTask<String, Void, StatusCode> {

    private final Context context;
    private final String tag;

    public AdRequestTask(Context context, String tag) {
        this.context = context;
        this.tag = tag;
    }

    @Override
    protected StatusCode doInBackground(String... params) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(
                    System.getProperty("cysarel.host", "https://engine.ads.example") + "/v1/android/ads").openConnection();
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "application/json");
            connection.setRequestProperty("User-Agent", DeviceUtils.getUserAgent(context));
            connection.setConnectTimeout(8000);
            connection.setReadTimeout(8000);
            connection.setDoOutput(true);
            OutputStream os = connection.getOutputStream();
            os.write(params[0].getBytes("UTF-8"));
            os.close();

            int code = connection.getResponseCode();
            // 204 means the server has no ad; any other non-200 code is UNKNOWN, while connect and
            // read failures reach the catch as NETWORK_ERROR.
            if (code == HttpURLConnection.HTTP_NO_CONTENT) {
                return StatusCode.PRELOAD_NO_AD;
            } else if (code != HttpURLConnection.HTTP_OK) {
                return StatusCode.UNKNOWN;
            }
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            InputStream is = connection.getInputStream();
            byte[] buf = new byte[1024];
            int len;
            while ((len = is.read(buf)) != -1) {
                bos.write(buf, 0, len);
            }
            is.close();
            connection.disconnect();
            // The item is looked up by tag here on the worker thread; if it is no longer pooled,
            // the resulting exception is also reported as NETWORK_ERROR.
            AdManager.getInstance().getAd(tag).setPayload(bos.toString("UTF-8"));
            return StatusCode.PRELOAD_PAYLOAD_SUCCESS;
        } catch (Exception e) {
            Logger.debug("AdRequestTask", "request error", e);
            return StatusCode.NETWORK_ERROR;
        }
    }

    @Override
    protected void onPostExecute(StatusCode result) {
        CysaRelEventHandler.getInstance().sendPreloadEvent(tag, result);
    }
}
