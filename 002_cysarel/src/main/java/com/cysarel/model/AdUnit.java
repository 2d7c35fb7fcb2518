package com.cysarel.model;

import android.text.TextUtils;

import com.cysarel.network.AppStorage;
import com.cysarel.utils.HashUtils;

import java.io.File;
import java.util.UUID;

/**
 * One ad of a unit id, from its request to its display. Its tag is the unit id plus "_2uid_" and
 * a short random id. State: 16 loading, 17 loaded.
 */
public class AdUnit {

    private final String tag;

    private AdInfo adInfo;

    private String payload;

    private int state;

    public AdUnit(String tag) {
        this.tag = tag;
    }

    public String getTag() {
        return tag;
    }

    /**
     * The full id that events of this ad are sent with, the same as its tag.
     */
    public String getAdUnitId() {
        return tag;
    }

    public AdInfo getAdInfo() {
        return adInfo;
    }

    public void setAdInfo(AdInfo adInfo) {
        this.adInfo = adInfo;
    }

    public String getPayload() {
        return payload;
    }

    public void setPayload(String payload) {
        this.payload = payload;
    }

    public int getState() {
        return state;
    }

    public void setState(int state) {
        this.state = state;
    }

    /**
     * Greater than 0 when the ad was closed by force (close button or exit dialog).
     */
    public int getSkipCount() {
        return adInfo.getSkipCount();
    }

    /**
     * Cache folder of this ad's pages, named after its video page so a later load of the same ad
     * finds its files. Empty when there is no storage.
     */
    public String getCachePath() {
        String root = AppStorage.getInstance(null).getStoragePath();
        return TextUtils.isEmpty(root) ? "" : root + File.separator + HashUtils.hash(adInfo.getVideoUrl());
    }

    public static String createTag(String unitId) {
        String uuid = UUID.randomUUID().toString();
        return unitId + "_2uid_" + uuid.substring(0, 8);
    }

    public static String getUnitId(String tag) {
        String split[] = tag.split("_2uid_");
        if (split.length != 2) {
            return "";
        } else {
            return split[0];
        }
    }
}
