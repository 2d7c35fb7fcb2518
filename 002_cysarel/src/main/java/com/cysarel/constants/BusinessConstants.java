/*
 * Holds the SDK version, the server base address and a connection timeout; the base address can be
 * overridden with the cysarel.host system property.
 */
package com.cysarel.constants;

public class BusinessConstants {

    public final static String VERSION = "2.0.7";

    static String HOST = System.getProperty("cysarel.host", "https://engine.example");

    public static String HOST_AD() {
        return HOST + "/v1/android/ads";
    }

    public static String HOST_SRC_ID() {
        return HOST + "/previewer/android/ad";
    }

    public final static int CONNECTION_OUT_TIME = 8;

}
