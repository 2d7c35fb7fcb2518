/*
 * Builds the JSON body of an ad request from the app id, the ad unit and device facts: OS version,
 * model, language, display metrics and the user agent from DeviceUtils.
 */
package com.cysarel.util;

import android.content.Context;
import android.os.Build;
import android.util.DisplayMetrics;

import java.util.Locale;

import org.json.JSONObject;

public class RequestParamBuilder {
    private final static String TAG = "RequestParamBuilder";

    /**
     * 广告请求参数, JSON 格式
     */
    public static String build(Context context, String appId, String adUnitId) {
        JSONObject params = new JSONObject();
        // If any step throws, the fields added so far are still returned; the result is never
        // null, at worst "{}".
        try {
            DisplayMetrics dm = context.getResources().getDisplayMetrics();
            params.put("app_id", appId);
            params.put("ad_unit_id", adUnitId);
            params.put("sdk_version", "2.1.1");
            params.put("app_bundle_id", context.getPackageName());
            params.put("os_version", DeviceUtils.getAndroidVersion());
            params.put("device_model", Build.MODEL);
            params.put("manufacturer", Build.MANUFACTURER);
            params.put("language", Locale.getDefault().getLanguage());
            // Display metrics are sent as strings, e.g. a width of 1080 pixels becomes "1080".
            params.put("dpi", String.valueOf(dm.densityDpi));
            params.put("width", String.valueOf(dm.widthPixels));
            params.put("height", String.valueOf(dm.heightPixels));
            params.put("user_agent", DeviceUtils.getUserAgent(context));
        } catch (Exception e) {
            Logger.debug(TAG, "build request params error", e);
        }
        return params.toString();
    }
}
