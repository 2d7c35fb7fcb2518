/*
 * Builds the form-encoded body of an ad request from the app key, unit id, package, build and
 * display values. A LinkedHashMap keeps the fields in insertion order, and they are joined as
 * key=value pairs with "&", e.g. "app_id=key&ad_unit_id=demo_unit&…", matching the body
 * AdRequestTask.execute posts with a form content type.
 */
package com.cysarel.utils;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.DisplayMetrics;

import java.net.URLEncoder;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Builds the ad request's form: the app's key and unit id, the app and the device.
 */
public class RequestBuilder {

    /**
     * Null when the app's package cannot be read.
     */
    public static String build(Context context, String appKey, String unitId) {
        // Any exception, such as NameNotFoundException for the app's own package, is logged and
        // the whole body becomes null.
        try {
            PackageManager manager = context.getPackageManager();
            PackageInfo packageInfo = manager.getPackageInfo(context.getPackageName(), 0);
            DisplayMetrics dm = context.getResources().getDisplayMetrics();
            Map<String, String> params = new LinkedHashMap<>();
            params.put("app_id", appKey);
            params.put("ad_unit_id", unitId);
            params.put("app_name", manager.getApplicationLabel(context.getApplicationInfo()).toString());
            params.put("app_version", packageInfo.versionName);
            params.put("app_bundle_id", context.getPackageName());
            params.put("os_version", Build.VERSION.RELEASE);
            params.put("device_model", Build.MODEL);
            params.put("manufacturer", Build.MANUFACTURER);
            params.put("brand", Build.BRAND);
            params.put("language", Locale.getDefault().getLanguage());
            params.put("dpi", String.valueOf(dm.densityDpi));
            params.put("width", String.valueOf(dm.widthPixels));
            params.put("height", String.valueOf(dm.heightPixels));
            params.put("user_agent", NetworkUtils.getUserAgent(context));
            StringBuilder query = new StringBuilder();
            for (Map.Entry<String, String> param : params.entrySet()) {
                if (query.length() > 0) {
                    query.append("&");
                }
                // A null value, such as a missing versionName, is sent as an empty value, e.g.
                // "app_version=".
                String value = param.getValue() == null ? "" : param.getValue();
                // Only values are encoded, with spaces as '+', so "My App" is sent as
                // "app_name=My+App"; keys are fixed literals.
                query.append(param.getKey()).append("=").append(URLEncoder.encode(value, "UTF-8"));
            }
            return query.toString();
        } catch (Exception e) {
            Logger.log("RequestBuilder", e.getMessage());
            return null;
        }
    }
}
