/*
 * Maps the ad server's JSON answer onto an AdConfig. The video page, its trackers and the landing
 * page with its call-to-action fields are copied field by field. The "video", "landing_page" and
 * "landing_page.click_to_action" objects are required; every string field and tracker array is
 * optional.
 */
package com.cysarel.utils;

import com.cysarel.model.AdConfig;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads the ad server's answer into an AdConfig.
 */
public class AdInfoParser {

    /**
     * Null when the payload is not an ad.
     */
    public static AdConfig parse(String payload) {
        // Any exception, whether the text is not JSON or a required object is missing, ends in the
        // catch and yields null.
        try {
            AdConfig config = new AdConfig();
            JSONObject root = new JSONObject(payload);
            // getJSONObject throws when the key is absent or not an object, while optString below
            // gives "" for an absent key.
            JSONObject video = root.getJSONObject("video");
            JSONObject landingPage = root.getJSONObject("landing_page");
            JSONObject clickToAction = landingPage.getJSONObject("click_to_action");

            config.setUrl(video.optString("url"));
            for (String url : list(video, "video_start_playing_trackers")) {
                config.addStartTracker(url);
            }
            for (String url : list(video, "click_trackers")) {
                config.addClickTracker(url);
            }
            for (String url : list(video, "video_ended_playing_trackers")) {
                config.addVideoEndTracker(url);
            }

            config.setRemoteUrl(landingPage.optString("url"));
            for (String url : list(landingPage, "landing_page_presented_trackers")) {
                config.addEndTracker(url);
            }
            for (String url : list(landingPage, "landing_page_dismissed_trackers")) {
                config.addCloseTracker(url);
            }
            // The download start trackers are kept as the config's install urls.
            for (String url : list(landingPage, "download_start_trackers")) {
                config.addInstallUrl(url);
            }

            config.setAdType(clickToAction.optString("action"));
            config.setMarketUrl(clickToAction.optString("url"));
            config.setAppStoreUrl(clickToAction.optString("target_url"));
            config.setDownloadFileName(clickToAction.optString("file_name"));
            return config;
        } catch (Exception e) {
            Logger.log("AdInfoParser", "json parse error");
            return null;
        }
    }

    /**
     * An absent or non-array key gives an empty list, so a missing tracker array adds nothing
     * rather than failing the parse.
     */
    private static List<String> list(JSONObject object, String key) throws JSONException {
        List<String> list = new ArrayList<>();
        JSONArray array = object.optJSONArray(key);
        for (int i = 0; array != null && i < array.length(); i++) {
            list.add(array.getString(i));
        }
        return list;
    }
}
