/*
 * Process-wide singleton holding the AdEntry objects, found by slot key or by the base unit id
 * taken from it. The instance is created lazily under the class lock, and every instance method is
 * synchronized, so reads and changes of the set from different threads are serialized.
 */
package com.cysarel.cache;

import android.text.TextUtils;

import com.cysarel.model.AdConfig;
import com.cysarel.model.AdEntry;

import java.util.HashSet;
import java.util.Set;

/**
 * 缓存池
 */
public class AdCache {

    private Set<AdEntry> entries = new HashSet<>();

    private static AdCache instance;

    private AdCache() {
    }

    public static synchronized AdCache getInstance() {
        if (instance == null) {
            instance = new AdCache();
        }
        return instance;
    }

    public synchronized void addEntry(AdEntry entry) {
        if (entry != null) {
            entries.add(entry);
        }
    }

    public synchronized AdConfig getConfig(String slotKey) {
        // Linear scan; if several entries share a slot key, which one is found depends on the
        // HashSet's iteration order. Returns null when none matches.
        for (AdEntry entry : entries) {
            if (TextUtils.equals(slotKey, entry.getSlotKey())) {
                return entry.getConfig();
            }
        }
        return null;
    }

    public synchronized boolean removeEntry(String slotKey) {
        AdEntry entry = findEntry(slotKey);
        // False when no entry has this key.
        return entry != null && entries.remove(entry);
    }

    public synchronized AdEntry findEntry(String slotKey) {
        for (AdEntry entry : entries) {
            if (TextUtils.equals(slotKey, entry.getSlotKey())) {
                return entry;
            }
        }
        return null;
    }

    public synchronized AdEntry findLoadedEntry(String unitId){
        for (AdEntry entry : entries) {
            // Matches on the base unit id and on entry type code 17.
            if (TextUtils.equals(unitId, AdEntry.extractBaseId(entry.getSlotKey())) &&
                    entry.getType() == 17) {
                return entry;
            }
        }
        return null;
    }

    /**
     * 计算缓存池中属于该广告位的条目数量
     */
    public synchronized int countEntries(String unitId) {
        int count = 0;
        for (AdEntry entry : entries) {
            // An entry such as "abc_2uid_1a2b3c4d" counts for unit id "abc"; keys without the
            // marker yield "" and count only for an empty unit id.
            if (TextUtils.equals(unitId, AdEntry.extractBaseId(entry.getSlotKey()))) {
                count++;
            }
        }
        return count;
    }
}
