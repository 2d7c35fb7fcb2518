package com.cysarel.model;

import java.util.UUID;

/**
 * One ad from its request to its presentation. The tag is the unit id, "_2uid_" and a short
 * random id; status 16 while its request runs, 17 once loaded.
 */
public class AdRecord {

    private final String tag;

    private int status;

    private String payload;

    private AdConfig config;

    public AdRecord(String tag) {
        this.tag = tag;
    }

    public String getTag() {
        return tag;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public String getPayload() {
        return payload;
    }

    public void setPayload(String payload) {
        this.payload = payload;
    }

    public AdConfig getConfig() {
        return config;
    }

    public void setConfig(AdConfig config) {
        this.config = config;
    }

    /**
     * Name of this record's folder under the cache dir.
     */
    public String getCacheKey() {
        return tag;
    }

    public static String toTag(String unitId) {
        return unitId + "_2uid_" + UUID.randomUUID().toString().substring(0, 8);
    }

    public static String toUnitId(String tag) {
        String[] split = tag.split("_2uid_");
        if (split.length != 2) {
            return "";
        }
        return split[0];
    }
}
