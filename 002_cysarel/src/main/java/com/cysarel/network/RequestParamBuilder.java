/*
 * Builds the URL-encoded query string sent with an ad request: app identity, device and screen
 * data, network and orientation, location, hashed hardware identifiers and the advertising ID.
 * buildRequestParams gathers these into a map, buildLocationParams supplies the location values,
 * and toQueryString joins them as key=value pairs. Failures are logged rather than thrown, so
 * callers always get a string, possibly with fewer parameters.
 */
package com.cysarel.network;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;

import com.cysarel.constants.BusinessConstants;
import com.cysarel.utils.HashUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class RequestParamBuilder {
    private final static String TAG = "BuildRequestParams";

    /**
     * Everything is collected inside one try block. If a step throws, for example
     * getApplicationInfo for an unknown package, the parameters added before it are still sent and
     * the rest are left out.
     */
    public static String buildRequestParams(Context appContext, String appId, String adUnitId, String requestType, String channelId) {
        Map<String, String> params = new HashMap<>();
        try {
            Context context = appContext.getApplicationContext();
            PackageManager manager = context.getPackageManager();
            ApplicationInfo info = manager.getApplicationInfo(appContext.getPackageName(), 0);
            PackageInfo packageInfo = manager.getPackageInfo(appContext.getPackageName(), 0);
            DisplayMetrics dm = appContext.getResources().getDisplayMetrics();
            int dpi = dm.densityDpi;
            int w = dm.widthPixels;
            int h = dm.heightPixels;

            // Fetched before any parameter is added; it catches its own errors and always returns
            // an object.
            JSONObject locationParams = buildLocationParams(appContext);
            params.put("app_id", appId);
            params.put("ad_unit_id", adUnitId);
            params.put("sdk_version", BusinessConstants.VERSION);
            params.put("app_name", manager.getApplicationLabel(info).toString());
            params.put("app_version", packageInfo.versionName);
            params.put("app_bundle_id", appContext.getPackageName());

            params.put("os_version", DeviceInfo.getOsVersion());
            params.put("device_type", DeviceInfo.getDeviceType(appContext));
            params.put("device_model", DeviceInfo.getDeviceModel());
            params.put("language", DeviceInfo.getLanguage());
            params.put("dpi", String.valueOf(dpi));
            params.put("width", String.valueOf(w));
            params.put("height", String.valueOf(h));
            params.put("network_connection_type", DeviceInfo.getNetworkConnectionType(appContext));
            params.put("orientation", DeviceInfo.getOrientation(appContext));

            params.put("request_type", requestType);
            // A null or empty channel becomes "", and surrounding spaces are removed from any
            // other value.
            params.put("channel_id", trimToEmpty(channelId));

            // optDouble returns NaN for a missing key, so if buildLocationParams stopped early the
            // value sent is "NaN"; otherwise it is the number's string form, such as "0.0".
            params.put("latitude", locationParams.optDouble("latitude") + "");
            params.put("longitude", locationParams.optDouble("longitude") + "");
            params.put("horizontal_accuracy", locationParams.optDouble("horizontal_accuracy") + "");
            params.put("vertical_accuracy", locationParams.optDouble("vertical_accuracy") + "");
            params.put("user_agent", DeviceInfo.getUserAgent(appContext));
            params.put("manufacturer", DeviceInfo.getManufacturer());
            params.put("brand", DeviceInfo.getBrand());
            // These four identifiers pass through HashUtils.hash before being added; plmn, serial
            // and the advertising ID are sent as returned.
            params.put("mac_address", HashUtils.hash(DeviceInfo.getMacAddress(appContext)));
            params.put("imei", HashUtils.hash(DeviceInfo.getImei(appContext)));
            params.put("imsi", HashUtils.hash(DeviceInfo.getImsi(appContext)));
            params.put("android_id", HashUtils.hash(DeviceInfo.getAndroidId(appContext)));
            params.put("plmn", DeviceInfo.getPlmn(appContext));
            // The stored advertising ID is read with "" as the fallback.
            String gaid = AdPreferences.getInstance(appContext).getAdvertisingId("");
            params.put("advertising_id", gaid);
            params.put("serial", DeviceInfo.getSerial());

        } catch (Exception e) {
            Logger.log(TAG, e.getMessage());
        }
        return toQueryString(params);
    }

    private static String trimToEmpty(String src) {
        if (TextUtils.isEmpty(src)) {
            return "";
        }
        return src.trim();
    }

    /**
     * Keys are appended as given and only values are URL-encoded, with a null value becoming "".
     * HashMap order means the parameters come in no fixed order. For {a=1, b=x y} the result is
     * "a=1&b=x+y" (or the reverse order) once the trailing "&" is cut, and an empty map gives "".
     */
    private static String toQueryString(Map<String, String> params) {
        StringBuilder str = new StringBuilder();
        for (String key : params.keySet()) {
            try {
                str.append(key)
                .append("=")
                .append(URLEncoder.encode(params.get(key) == null ? "" : params.get(key), "UTF-8"))
                .append("&");
            } catch (UnsupportedEncodingException e) {
                Logger.log(TAG, e.getMessage());
            }
        }
        String res = str.toString();
        if (res.endsWith("&")) {
            res = res.substring(0, res.length() - 1);
        }
        return res;
    }

    /**
     * The location is read only when the app's manifest requests both the coarse and the fine
     * location permission. requestedPermissions lists declared permissions, not granted ones.
     * Otherwise all four fields are 0.0.
     */
    private static JSONObject buildLocationParams(Context context) {
        JSONObject locationParams = new JSONObject();
        try {
            PackageManager packageManager = context.getPackageManager();
            PackageInfo packageInfo = null;
            try {
                // GET_PERMISSIONS is needed for requestedPermissions to be filled in; a failure
                // here leaves packageInfo null, and the location stays zeroed.
                packageInfo = packageManager.getPackageInfo(context.getPackageName(), PackageManager.GET_PERMISSIONS);
            } catch (Exception e) {
                Logger.log(TAG, e.getMessage());
            }
            String[] permArr = null;
            if (packageInfo != null) {
                permArr = packageInfo.requestedPermissions;
            }
            boolean hasCoarsePerm = false;
            boolean hasFinePerm = false;
            if (permArr != null) {
                for (String perm : permArr) {
                    if ("android.permission.ACCESS_COARSE_LOCATION".equals(perm)) {
                        hasCoarsePerm = true;
                    }
                    if ("android.permission.ACCESS_FINE_LOCATION".equals(perm)) {
                        hasFinePerm = true;
                    }
                }
            }
            if (hasFinePerm && hasCoarsePerm) {
                // If getLocation throws or a put fails, the catch below leaves the object partly
                // filled, and buildRequestParams then sends NaN for the missing values.
                DeviceInfo.LocationInfo locationInfo =  DeviceInfo.getLocation(context);
                locationParams.put("latitude", locationInfo.latitude);
                locationParams.put("longitude", locationInfo.longitude);
                locationParams.put("horizontal_accuracy", locationInfo.horizontalAccuracy);
                locationParams.put("vertical_accuracy", locationInfo.verticalAccuracy);

            } else {
                locationParams.put("latitude", 0.0);
                locationParams.put("longitude", 0.0);
                locationParams.put("horizontal_accuracy", 0.0);
                locationParams.put("vertical_accuracy", 0.0);
            }
        }catch (Exception e) {
            Logger.log(TAG, e.getMessage());
        }
        return locationParams;
    }
}
