/*
 * Collects the device, network and location facts that go with an ad request, and asks for the
 * runtime permissions needed to read some of them. Every method is static and reads fresh values
 * on each call, so nothing is cached between requests. Lookups that depend on a system service or
 * a permission catch failures and return "" or zeroed values instead of throwing. Permission
 * requests happen only when the given context is an Activity.
 */
package com.cysarel.network;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Device facts sent with the ad request. A fact that cannot be read is sent as "".
 */
public class DeviceInfo {

    /**
     * Coordinates of the last known fix. All four fields stay 0 when there is no fix or the lookup
     * fails.
     */
    public static class LocationInfo {
        public double latitude;
        public double longitude;
        public double horizontalAccuracy;
        public double verticalAccuracy;
    }

    public static String getOsVersion() {
        return Build.VERSION.RELEASE;
    }

    public static String getAndroidVersion() {
        return Build.VERSION.RELEASE;
    }

    public static String getDeviceModel() {
        return Build.MODEL;
    }

    public static String getManufacturer() {
        return Build.MANUFACTURER;
    }

    public static String getBrand() {
        return Build.BRAND;
    }

    /**
     * Reads Build.SERIAL directly, with no try and no permission check.
     */
    @SuppressLint("HardwareIds")
    public static String getSerial() {
        return Build.SERIAL;
    }

    public static String getLanguage() {
        return Locale.getDefault().getLanguage();
    }

    /**
     * Masking screenLayout leaves only the size class. Both LARGE and XLARGE count as "tablet",
     * for example XLARGE (4) >= LARGE (3). SMALL, NORMAL and UNDEFINED give "phone".
     */
    public static String getDeviceType(Context context) {
        int size = context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
        return size >= Configuration.SCREENLAYOUT_SIZE_LARGE ? "tablet" : "phone";
    }

    /**
     * Only ORIENTATION_LANDSCAPE gives "landscape". Every other value, including undefined, is
     * reported as "portrait".
     */
    public static String getOrientation(Context context) {
        return context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE
                ? "landscape" : "portrait";
    }

    public static String getUserAgent(Context context) {
        // Returns the JVM's http.agent system property, or "" when that property is not set.
        return System.getProperty("http.agent", "");
    }

    public static boolean isNetworkAvailable(Context context) {
        // False when the connectivity service or the active network is missing, or when the active
        // network is not yet connected.
        NetworkInfo info = getNetworkInfo(context);
        return info != null && info.isConnected();
    }

    public static String getNetworkConnectionType(Context context) {
        NetworkInfo info = getNetworkInfo(context);
        // "none" only when there is no active network info. A network that is still connecting is
        // still reported by its type.
        if (info == null) {
            return "none";
        }
        // Any type other than Wi-Fi, such as Ethernet, is reported as "mobile".
        return info.getType() == ConnectivityManager.TYPE_WIFI ? "wifi" : "mobile";
    }

    private static NetworkInfo getNetworkInfo(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Null when the connectivity service is unavailable. Both callers check for null.
        return manager == null ? null : manager.getActiveNetworkInfo();
    }

    @SuppressLint({"HardwareIds", "MissingPermission"})
    public static String getMacAddress(Context context) {
        // Any failure gives "", such as a null WifiManager or a SecurityException, and so does a
        // null address.
        try {
            WifiManager wifi = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            return orEmpty(wifi.getConnectionInfo().getMacAddress());
        } catch (Exception e) {
            return "";
        }
    }

    @SuppressLint({"HardwareIds", "MissingPermission"})
    public static String getImei(Context context) {
        try {
            // getDeviceId needs READ_PHONE_STATE. A missing permission or a null TelephonyManager
            // ends up in the catch and gives "".
            return orEmpty(getTelephony(context).getDeviceId());
        } catch (Exception e) {
            return "";
        }
    }

    @SuppressLint({"HardwareIds", "MissingPermission"})
    public static String getImsi(Context context) {
        try {
            return orEmpty(getTelephony(context).getSubscriberId());
        } catch (Exception e) {
            return "";
        }
    }

    public static String getPlmn(Context context) {
        try {
            // getNetworkOperator returns the numeric MCC+MNC of the registered network. It can be
            // empty when the device is not registered.
            return orEmpty(getTelephony(context).getNetworkOperator());
        } catch (Exception e) {
            return "";
        }
    }

    @SuppressLint("HardwareIds")
    public static String getAndroidId(Context context) {
        // Not wrapped in a try, unlike the telephony lookups. A null setting becomes "".
        return orEmpty(Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID));
    }

    @SuppressLint("MissingPermission")
    public static LocationInfo getLocation(Context context) {
        LocationInfo info = new LocationInfo();
        try {
            LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            // The passive provider returns only a fix that some other request has already
            // produced. It starts no new location request.
            Location location = manager.getLastKnownLocation(LocationManager.PASSIVE_PROVIDER);
            if (location != null) {
                info.latitude = location.getLatitude();
                info.longitude = location.getLongitude();
                info.horizontalAccuracy = location.getAccuracy();
                // Vertical accuracy exists only from API 26. On older devices it stays 0.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    info.verticalAccuracy = location.getVerticalAccuracyMeters();
                }
            }
        } catch (Exception e) {
            // Failures such as a missing permission are logged, and the zeroed LocationInfo is
            // still returned.
            Logger.log("DeviceInfo", e.getMessage());
        }
        return info;
    }

    /**
     * Asks for the runtime permissions behind the device facts and the download, when the context
     * is an Activity.
     */
    public static void requestPermissions(Context context) {
        // All four permissions that are not yet granted go to the user in a single request.
        requestMissing(context, Manifest.permission.READ_PHONE_STATE, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    public static void requestStoragePermission(Activity activity) {
        requestMissing(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    private static void requestMissing(Context context, String... permissions) {
        // Only an Activity can show the permission dialog, and runtime permissions exist only from
        // API 23. Any other context or an older API does nothing.
        if (!(context instanceof Activity) || Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return;
        }
        List<String> missing = new ArrayList<>();
        for (String permission : permissions) {
            // Keeps only the permissions that are not yet granted, so granted ones are never asked
            // for again.
            if (context.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                missing.add(permission);
            }
        }
        // When everything is granted, no dialog is shown. Both callers use request code 0, so a
        // result callback cannot tell them apart.
        if (!missing.isEmpty()) {
            ((Activity) context).requestPermissions(missing.toArray(new String[0]), 0);
        }
    }

    private static TelephonyManager getTelephony(Context context) {
        // May return null. Every caller catches the resulting exception.
        return (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
    }

    private static String orEmpty(String value) {
        return value == null ? "" : value;
    }
}
