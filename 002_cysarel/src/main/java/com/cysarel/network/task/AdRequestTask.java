/*
 * Runs on an AsyncTask worker. It POSTs the form-encoded body in params[0] to the ad host and
 * turns the HTTP reply into a StatusCode. On success, the raw payload is stored on the AdUnit
 * registered under the tag. onPostExecute then reports every outcome on the main thread as a
 * preload event for the same tag.
 */
package com.cysarel.network.task;

import android.content.Context;
import android.os.AsyncTask;

import com.cysarel.EventDispatcher;
import com.cysarel.constants.BusinessConstants;
import com.cysarel.constants.StatusCode;
import com.cysarel.manager.AdManager;
import com.cysarel.network.DeviceInfo;
import com.cysarel.network.HtmlParser;
import com.cysarel.network.Logger;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Asks the ad server for one ad with the request params and keeps the answer on the ad unit.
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
            HttpURLConnection connection = (HttpURLConnection) new URL(BusinessConstants.HOST_AD()).openConnection();
            connection.setRequestMethod("POST");
            connection.setConnectTimeout(BusinessConstants.CONNECTION_OUT_TIME * 1000);
            connection.setReadTimeout(BusinessConstants.CONNECTION_OUT_TIME * 1000);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            // The JVM http.agent value is sent in a header named "user_agent".
            connection.setRequestProperty("user_agent", DeviceInfo.getUserAgent(context));
            connection.setDoOutput(true);
            OutputStream out = connection.getOutputStream();
            out.write(params[0].getBytes("UTF-8"));
            out.close();

            int code = connection.getResponseCode();
            // 204 means the server has no ad. The unit's payload is left untouched.
            if (code == HttpURLConnection.HTTP_NO_CONTENT) {
                return StatusCode.PRELOAD_NO_AD;
            } else if (code != HttpURLConnection.HTTP_OK) {
                Logger.log("AdRequestTask", "response code " + code);
                return StatusCode.UNKNOWN;
            }
            String payload = HtmlParser.readString(connection.getInputStream());
            connection.disconnect();

            // The unit must already be registered in AdManager under this tag before the task
            // runs.
            AdManager.getInstance().getAdByTag(tag).setPayload(payload);
            return StatusCode.PRELOAD_PAYLOAD_SUCCESS;
        } catch (IOException e) {
            Logger.log("AdRequestTask", e.getMessage());
            return StatusCode.NETWORK_ERROR;
        }
    }

    @Override
    protected void onPostExecute(StatusCode statusCode) {
        // Runs on the main thread, so preload listeners are called there.
        EventDispatcher.getInstance().sendPreloadEvent(tag, statusCode);
    }
}
