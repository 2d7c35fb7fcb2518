package com.cysarel.manager;

import android.text.TextUtils;

import com.cysarel.model.AdInfo;
import com.cysarel.model.AdUnit;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds the ads of every unit id, from their request until they are shown or fail.
 */
public class AdManager {

    private final List<AdUnit> ads = new ArrayList<>();

    private static AdManager instance;

    private AdManager() {
    }

    public static synchronized AdManager getInstance() {
        if (instance == null) {
            instance = new AdManager();
        }
        return instance;
    }

    public synchronized void addAd(AdUnit ad) {
        if (ad != null) {
            ads.add(ad);
        }
    }

    public synchronized void removeAd(String tag) {
        ads.remove(getAdByTag(tag));
    }

    public synchronized AdUnit getAdByTag(String tag) {
        for (AdUnit ad : ads) {
            if (TextUtils.equals(tag, ad.getTag())) {
                return ad;
            }
        }
        return null;
    }

    public AdUnit findAd(String tag) {
        return getAdByTag(tag);
    }

    public AdInfo getAdInfo(String tag) {
        AdUnit ad = getAdByTag(tag);
        return ad == null ? null : ad.getAdInfo();
    }

    /**
     * Counts the ads of this unit id, loading or loaded.
     */
    public synchronized int getCachedCount(String unitId) {
        int count = 0;
        for (AdUnit ad : ads) {
            if (TextUtils.equals(unitId, AdUnit.getUnitId(ad.getTag()))) {
                count++;
            }
        }
        return count;
    }

    /**
     * The first loaded ad of this unit id, or null.
     */
    public synchronized AdUnit getAvailableAd(String unitId) {
        for (AdUnit ad : ads) {
            if (TextUtils.equals(unitId, AdUnit.getUnitId(ad.getTag())) && ad.getState() == 17) {
                return ad;
            }
        }
        return null;
    }
}
