/*
 * MD5 hex digest of a string's UTF-8 bytes, used by PayloadTask to name cached pages.
 */
package com.cysarel.utils;

import java.security.MessageDigest;

public class HashUtils {

    /**
     * @return 字符串的MD5值(32位小写十六进制)
     */
    public static String hash(String src) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(src.getBytes("UTF-8"));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) {
                // Masking with 0xff keeps negative bytes in 0-255, so byte -1 prints as ff.
                hex.append(String.format("%02x", b & 0xff));
            }
            return hex.toString();
        } catch (Exception e) {
            Logger.error("HashUtils", e.getMessage());
            return "";
        }
    }
}
