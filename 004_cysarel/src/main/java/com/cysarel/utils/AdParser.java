/*
 * Turns the ad server's JSON into an AdConfig: the video block gives the page URL, trackers and
 * countdowns, landing_page gives the end page and its trackers, and click_to_action gives the
 * action type, URLs and file name.
 */
package com.cysarel.utils;

import com.cysarel.model.AdConfig;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * 解析广告服务器返回的广告数据
 */
public class AdParser {

    /**
     * @return 广告配置，解析失败时返回null
     */
    public static AdConfig parse(String json) {
        // Any exception, including a missing required object, is logged and yields null, so
        // callers must check the result.
        try {
            AdConfig adConfig = new AdConfig();
            JSONObject root = new JSONObject(json);
            // getJSONObject throws when a key is absent or not an object; a payload like
            // {"video":1} fails here.
            JSONObject video = root.getJSONObject("video");
            JSONObject landingPage = root.getJSONObject("landing_page");
            JSONObject clickToAction = landingPage.getJSONObject("click_to_action");

            // optString gives an empty string, not null, for a missing field.
            adConfig.setUrl(video.optString("url"));
            for (String url : getStrings(video, "video_start_playing_trackers")) {
                adConfig.addImpressionUrl(url);
            }
            for (String url : getStrings(video, "click_trackers")) {
                adConfig.addClickTracker(url);
            }
            for (String url : getStrings(video, "video_ended_playing_trackers")) {
                adConfig.addVideoEndTracker(url);
            }
            // optInt gives 0 when a countdown is missing or not a number.
            adConfig.setCloseDelay(video.optInt("show_close_button_countdown"));
            adConfig.setInstallButtonDelay(video.optInt("show_install_button_countdown"));

            adConfig.setEndUrl(landingPage.optString("url"));
            for (String url : getStrings(landingPage, "landing_page_presented_trackers")) {
                adConfig.addAfterVideoTracker(url);
            }
            for (String url : getStrings(landingPage, "landing_page_dismissed_trackers")) {
                adConfig.addCloseTracker(url);
            }
            for (String url : getStrings(landingPage, "download_start_trackers")) {
                adConfig.addInstallUrl(url);
            }

            adConfig.setType(clickToAction.optString("action"));
            adConfig.setTrackingUrl(clickToAction.optString("url"));
            adConfig.setFileName(clickToAction.optString("file_name"));
            adConfig.setMarketUrl(clickToAction.optString("target_url"));
            return adConfig;
        } catch (Exception e) {
            Logger.log("AdParser", "json parse error");
            return null;
        }
    }

    /**
     * optJSONArray returns null for a missing key or a non-array value, giving an empty list so
     * the caller's loop adds nothing.
     */
    private static List<String> getStrings(JSONObject jsonObject, String key) throws Exception {
        List<String> list = new ArrayList<>();
        JSONArray array = jsonObject.optJSONArray(key);
        for (int i = 0; array != null && i < array.length(); i++) {
            list.add(array.getString(i));
        }
        return list;
    }
}
