/*
 * Keeps every AdRecord in one process-wide, lazily created map keyed by tag. Each method is
 * synchronized on the instance, so request threads and the main thread can share it. Insertion
 * order is kept, so lookups by unit id find the oldest matching record first.
 */
package com.cysarel.cache;

import android.text.TextUtils;

import com.cysarel.model.AdConfig;
import com.cysarel.model.AdRecord;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 缓存池, records by tag
 */
public class AdCache {

    /**
     * The unit id is not stored in the key; it is recovered from the tag with AdRecord.toUnitId.
     */
    private final Map<String, AdRecord> records = new LinkedHashMap<>();

    private static AdCache INSTANCE;

    private AdCache() {
    }

    public static synchronized AdCache getInstance() {
        if (INSTANCE == null) {
            INSTANCE = new AdCache();
        }
        return INSTANCE;
    }

    /**
     * A record with the same tag is replaced.
     */
    public synchronized void addRecord(AdRecord record) {
        records.put(record.getTag(), record);
    }

    public synchronized AdRecord getRecord(String tag) {
        return records.get(tag);
    }

    public synchronized AdConfig getAdConfig(String tag) {
        AdRecord record = records.get(tag);
        return record == null ? null : record.getConfig();
    }

    public synchronized void removeRecord(String tag) {
        records.remove(tag);
    }

    /**
     * The first loaded (status 17) record of the unit.
     */
    public synchronized AdRecord findRecord(String unitId) {
        for (AdRecord record : records.values()) {
            // A tag without exactly one "_2uid_" part yields "", so it only matches an empty unit
            // id.
            if (TextUtils.equals(unitId, AdRecord.toUnitId(record.getTag())) && record.getStatus() == 17) {
                return record;
            }
        }
        return null;
    }

    /**
     * Records of the unit, loading or loaded.
     */
    public synchronized int countAds(String unitId) {
        int count = 0;
        // Status is ignored here, so one loading (16) and one loaded (17) record of a unit count
        // as 2.
        for (AdRecord record : records.values()) {
            if (TextUtils.equals(unitId, AdRecord.toUnitId(record.getTag()))) {
                count++;
            }
        }
        return count;
    }
}
