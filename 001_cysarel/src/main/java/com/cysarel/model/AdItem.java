/*
 * One ad's record in the pool: a fixed tag, a numeric state, the raw server payload and the parsed
 * AdData. Tags are the ad id, the separator _2uid_ and the first eight characters of a random
 * UUID, and getAdId reverses that.
 */
package com.cysarel.model;

import java.util.UUID;

/**
 * 广告从拉取到展示所处的整个周期, tag 为广告位 id 加唯一后缀
 */
public class AdItem {

    private final String tag;

    private int state;

    private AdData info;

    private String payload;

    public AdItem(String tag) {
        this.tag = tag;
    }

    public static String createTag(String adId) {
        return adId + "_2uid_" + UUID.randomUUID().toString().substring(0, 8);
    }

    public static String getAdId(String tag) {
        // Keeps the text before the first separator; "test_2uid_test" maps to "test", and a tag
        // without the separator is returned whole.
        return tag.split("_2uid_")[0];
    }

    public String getTag() {
        return tag;
    }

    public int getState() {
        return state;
    }

    public void setState(int state) {
        this.state = state;
    }

    public AdData getInfo() {
        return info;
    }

    public void setInfo(AdData info) {
        this.info = info;
    }

    public String getPayload() {
        return payload;
    }

    public void setPayload(String payload) {
        this.payload = payload;
    }

    /**
     * The tag doubles as cache key, so each ad gets its own cache directory.
     */
    public String getCacheKey() {
        return tag;
    }
}
