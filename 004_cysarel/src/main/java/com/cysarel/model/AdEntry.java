/*
 * Ties one ad's slot key to its AdConfig, raw JSON and type code, and supplies the slot-key format
 * the cache depends on. A slot key is a unit id plus "_2uid_" plus eight UUID characters, and
 * extractBaseId reverses that to group entries by unit.
 */
package com.cysarel.model;

import android.text.TextUtils;

import com.cysarel.utils.HashUtils;
import com.cysarel.utils.SdkInitializer;

import java.io.File;
import java.util.UUID;

/**
 * 广告从拉取到投放所处的整个周期
 */
public class AdEntry {

    /**
     * Final, so an entry stays under the key it was created with.
     */
    private final String slotKey;

    private AdConfig config;

    private String adJson;

    private int type;

    public AdEntry(String slotKey) {
        this.slotKey = slotKey;
        this.config = new AdConfig();
    }

    public String getSlotKey() {
        return slotKey;
    }

    public AdConfig getConfig() {
        return config;
    }

    public String getCachePath() {
        // Path in the SDK cache directory whose name comes from the entry-page URL, so entries
        // with the same URL map to the same file.
        return SdkInitializer.getInstance().getCacheDir() + File.separator + buildCacheName();
    }

    private String buildCacheName() {
        // The literal "null" is hashed when there is no config or URL, so all such entries share
        // one name.
        String url = "null";
        if (config != null && !TextUtils.isEmpty(config.getUrl())) {
            url = config.getUrl();
        }
        // Takes the first nine characters of the hash, so the hash must be at least nine
        // characters long.
        return HashUtils.hash(url).substring(0, 9);
    }

    public void setConfig(AdConfig config) {
        this.config = config;
    }

    public void setAdJson(String adJson) {
        this.adJson = adJson;
    }

    public String getAdJson() {
        return adJson;
    }

    public void setType(int type){
        this.type = type;
    }

    public int getType(){
        return type;
    }

    public static String extractBaseId(String slotKey) {
        String split[] = slotKey.split("_2uid_");
        // Only a key with exactly one marker splits into two parts; "abc_2uid_1234abcd" gives
        // "abc", and a key with no marker or with more than one gives "".
        if (split.length != 2) {
            return "";
        } else {
            return split[0];
        }
    }

    public static String appendUid(String unitId) {
        String uuid = UUID.randomUUID().toString();
        // The first eight characters of a random UUID, so two calls for the same unit id almost
        // always give different keys.
        return unitId + "_2uid_" + uuid.substring(0, 8);
    }

}
