/*
 * Turns the ad server's JSON into an AdData. The video, landing_page and click_to_action objects
 * are required: getJSONObject throws when one is missing, and the catch-all turns that and any
 * malformed input into a null result. Everything else is read with opt methods, so absent strings
 * become empty, absent numbers 0 (or -1 for the close countdown) and absent flags false.
 */
package com.cysarel.util;

import com.cysarel.model.AdData;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class AdInfoParser {

    /**
     * 解析广告服务器返回的广告, 解析失败返回 null
     */
    public static AdData parse(String json) {
        try {
            AdData adData = new AdData();
            JSONObject root = new JSONObject(json);
            JSONObject video = root.getJSONObject("video");
            JSONObject landingPage = root.getJSONObject("landing_page");
            JSONObject clickToAction = landingPage.getJSONObject("click_to_action");

            adData.setAdPageUrl(video.optString("url"));
            addAll(adData.getPlayTrackingUrls(), video.optJSONArray("video_start_playing_trackers"));
            addAll(adData.getClickUrls(), video.optJSONArray("click_trackers"));
            addAll(adData.getVideoFinishUrls(), video.optJSONArray("video_ended_playing_trackers"));
            adData.setShowCloseTime(video.optInt("show_close_button_countdown", -1));
            adData.setShowInstallTime(video.optInt("show_install_button_countdown"));
            adData.setCloseCount(video.optInt("force_close_button"));
            adData.setDirectClose(video.optBoolean("direct_close"));

            adData.setEndCardUrl(landingPage.optString("url"));
            addAll(adData.getEndCardShowUrls(), landingPage.optJSONArray("landing_page_presented_trackers"));
            addAll(adData.getCloseTrackingUrls(), landingPage.optJSONArray("landing_page_dismissed_trackers"));
            addAll(adData.getDownloadStartUrls(), landingPage.optJSONArray("download_start_trackers"));

            // Any other action, including a missing one, leaves apkDownload false.
            adData.setApkDownload("builtin_system".equals(clickToAction.optString("action")));
            // Added even when absent, so after parsing this list holds exactly one entry, possibly
            // the empty string.
            adData.getEndCardClickUrls().add(clickToAction.optString("url"));
            adData.setAppName(clickToAction.optString("app_name"));
            adData.setClickTargetUrl(clickToAction.optString("target_url"));

            // tracker is optional; without it the close address and the touch events base stay
            // null.
            JSONObject tracker = root.optJSONObject("tracker");
            if (tracker != null) {
                adData.setCloseUrl(tracker.optString("force_close"));
                adData.setTouchEventsUrl(tracker.optString("behavior_trajectory"));
            }
            return adData;
        } catch (Exception e) {
            Logger.debug("AdInfoParser", "json parse error", e);
            return null;
        }
    }

    private static void addAll(List<String> list, JSONArray array) {
        // A null array adds nothing; non-string entries are converted by optString, e.g. the
        // number 5 becomes "5".
        for (int i = 0; array != null && i < array.length(); i++) {
            list.add(array.optString(i));
        }
    }
}
