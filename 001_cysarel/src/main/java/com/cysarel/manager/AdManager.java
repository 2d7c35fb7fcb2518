/*
 * Process-wide pool of ads keyed by tag, kept in insertion order by a LinkedHashMap. Every
 * accessor except getAdData locks on the instance, and getAdData goes through the locked getAd.
 * Lookups by ad unit strip the unique suffix from each tag with AdItem.getAdId, so one unit can
 * hold several ads at once.
 */
package com.cysarel.manager;

import android.text.TextUtils;

import com.cysarel.model.AdData;
import com.cysarel.model.AdItem;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 缓存池, 按 tag 保存广告
 */
public class AdManager {

    private static AdManager instance;

    private final Map<String, AdItem> ads = new LinkedHashMap<>();

    public static synchronized AdManager getInstance() {
        if (instance == null) {
            instance = new AdManager();
        }
        return instance;
    }

    public synchronized void addAd(AdItem ad) {
        // A second ad with the same tag replaces the first and keeps its position.
        ads.put(ad.getTag(), ad);
    }

    public synchronized AdItem getAd(String tag) {
        return ads.get(tag);
    }

    public synchronized void removeAd(String tag) {
        ads.remove(tag);
    }

    /**
     * 已加载完成(17)的广告
     */
    public synchronized AdItem getAvailableAd(String adId) {
        for (AdItem ad : ads.values()) {
            // Only ads in state 17 match, and the scan follows insertion order, so the earliest
            // added match of the unit is returned.
            if (TextUtils.equals(adId, AdItem.getAdId(ad.getTag())) && ad.getState() == 17) {
                return ad;
            }
        }
        return null;
    }

    /**
     * 计算缓存池中属于该广告位的广告数量
     */
    public synchronized int getAdCount(String adId) {
        int count = 0;
        for (AdItem ad : ads.values()) {
            // Counts every ad of the unit whatever its state, so ads still loading count toward
            // the total.
            if (TextUtils.equals(adId, AdItem.getAdId(ad.getTag()))) {
                count++;
            }
        }
        return count;
    }

    public AdData getAdData(String tag) {
        AdItem ad = getAd(tag);
        return ad == null ? null : ad.getInfo();
    }
}
