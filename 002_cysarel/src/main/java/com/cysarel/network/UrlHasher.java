/*
 * Hashes a URL with HashUtils.hash, giving MD5 hex or "".
 */
package com.cysarel.network;

import com.cysarel.utils.HashUtils;

public class UrlHasher {

    public static String hash(String url) {
        return HashUtils.hash(url);
    }
}
