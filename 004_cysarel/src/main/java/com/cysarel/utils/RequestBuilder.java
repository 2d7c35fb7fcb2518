/*
 * Builds the URL-encoded query string for an ad request from the app id, unit id and device
 * values.
 */
package com.cysarel.utils;

import android.content.Context;
import android.util.DisplayMetrics;

import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class RequestBuilder {
    private final static String TAG = "RequestBuilder";

    /**
     * @return 广告请求参数(query string)，构建失败时返回null
     */
    public static String buildParams(Context appContext, String appId, String adUnitId) {
        // HashMap order is unspecified, so the parameter order in the string can vary.
        Map<String, String> params = new HashMap<>();
        try {
            DisplayMetrics dm = appContext.getResources().getDisplayMetrics();
            params.put("app_id", appId);
            params.put("ad_unit_id", adUnitId);
            params.put("sdk_version", "2.0.2");
            params.put("app_bundle_id", appContext.getPackageName());
            params.put("os_version", DeviceInfo.getAndroidVersion());
            params.put("language", Locale.getDefault().getLanguage());
            params.put("dpi", String.valueOf(dm.densityDpi));
            params.put("width", String.valueOf(dm.widthPixels));
            params.put("height", String.valueOf(dm.heightPixels));
            params.put("user_agent", DeviceInfo.getUserAgent(appContext));
            return toQueryString(params);
        } catch (Exception e) {
            // Any failure while gathering values is logged and returns null, so callers must check
            // the result.
            Logger.log(TAG, e.getMessage());
            return null;
        }
    }

    private static String toQueryString(Map<String, String> params) throws Exception {
        StringBuilder str = new StringBuilder();
        for (String key : params.keySet()) {
            if (str.length() > 0) {
                str.append("&");
            }
            // Values are form-encoded, so a/b c becomes a%2Fb+c; a null value is sent empty, as
            // app_id=, and & goes only between pairs.
            str.append(key).append("=").append(URLEncoder.encode(params.get(key) == null ? "" : params.get(key), "UTF-8"));
        }
        return str.toString();
    }
}
