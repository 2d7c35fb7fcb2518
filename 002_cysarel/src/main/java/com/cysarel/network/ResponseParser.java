/*
 * Turns an ad server's JSON reply into an AdInfo. parseAdResponse reads the required video and
 * landing_page objects and copies their URLs, countdowns and click action. It appends every
 * tracker array to the matching AdInfo list, then reads the optional tracker and interval
 * sections, and the interval values go to AdPreferences. Any failure in the required part yields
 * null rather than a partly filled AdInfo.
 */
package com.cysarel.network;

import android.text.TextUtils;

import com.cysarel.model.AdInfo;

import org.json.JSONArray;
import org.json.JSONObject;

public class ResponseParser {

    public static AdInfo parseAdResponse(String json) {
        AdInfo adInfo = null;
        try {
            adInfo = new AdInfo();
            // getJSONObject throws when "video" or "landing_page" is missing or not an object,
            // which sends control to the outer catch and returns null.
            JSONObject root = new JSONObject(json);
            JSONObject video = root.getJSONObject("video");
            JSONObject landingPage = root.getJSONObject("landing_page");

            adInfo.setVideoUrl(video.optString("url"));

            // Each array is read as its JSON text and parsed again. A missing key becomes "[]", so
            // the loop runs zero times, while a non-array value such as 5 makes the JSONArray
            // constructor throw and fails the whole parse.
            String js_video_start_playing_trackers = getJsonArrayOrEmpty(video, "video_start_playing_trackers");
            JSONArray videoStartPlaying = new JSONArray(js_video_start_playing_trackers);
            for (int i = 0; i < videoStartPlaying.length(); i++) {
                adInfo.addVideoStartTracker(videoStartPlaying.getString(i));
            }

            String js_click_trackers = getJsonArrayOrEmpty(video, "click_trackers");
            JSONArray clickTrackers = new JSONArray(js_click_trackers);
            for (int i = 0; i < clickTrackers.length(); i++) {
                adInfo.addClickTracker(clickTrackers.getString(i));
            }

            String js_video_ended_playing_trackers = getJsonArrayOrEmpty(video, "video_ended_playing_trackers");
            JSONArray videoEndedPlaying = new JSONArray(js_video_ended_playing_trackers);
            for (int i = 0; i < videoEndedPlaying.length(); i++) {
                adInfo.addVideoEndedTracker(videoEndedPlaying.getString(i));
            }
            // optInt returns 0 when a countdown is absent, which leaves hasCountdown false.
            adInfo.setShowCloseButtonCountdown(video.optInt("show_close_button_countdown"));
            adInfo.setShowInstallButtonCountdown(video.optInt("show_install_button_countdown"));

            // Falls back to -1, the same value AdInfo starts with.
            adInfo.setForceCloseButton(video.optInt("force_close_button", -1));

            adInfo.setLandingPageUrl(landingPage.optString("url"));

            String js_landing_page_presented_trackers = getJsonArrayOrEmpty(landingPage, "landing_page_presented_trackers");
            JSONArray landingPagePresentedTrackers = new JSONArray(js_landing_page_presented_trackers);
            for (int i = 0; i < landingPagePresentedTrackers.length(); i++) {
                adInfo.addLandingPagePresentedTracker(landingPagePresentedTrackers.getString(i));
            }

            String js_landing_page_dismissed_trackers = getJsonArrayOrEmpty(landingPage, "landing_page_dismissed_trackers");
            JSONArray landingPageDismissedTrackers = new JSONArray(js_landing_page_dismissed_trackers);
            for (int i = 0; i < landingPageDismissedTrackers.length(); i++) {
                adInfo.addLandingPageDismissedTracker(landingPageDismissedTrackers.getString(i));
            }

            // click_to_action is in effect required: optString gives "" when it is missing, new
            // JSONObject("") throws, and the ad is rejected.
            String js_clickToAction = landingPage.optString("click_to_action");
            JSONObject clickToAction = new JSONObject(js_clickToAction);
            adInfo.setClickAction(clickToAction.optString("action"));
            adInfo.setClickUrl(clickToAction.optString("url"));
            adInfo.setAppName(clickToAction.optString("app_name"));
            adInfo.setTargetUrl(clickToAction.optString("target_url"));

            String js_downloadStartTrackers = getJsonArrayOrEmpty(landingPage, "download_start_trackers");
            JSONArray downloadStartTrackers = new JSONArray(js_downloadStartTrackers);
            for (int i = 0; i < downloadStartTrackers.length(); i++) {
                adInfo.addDownloadStartTracker(downloadStartTrackers.getString(i));
            }

            String js_download_finished_trackers = getJsonArrayOrEmpty(landingPage, "download_finished_trackers");
            JSONArray downloadFinishedTrackers = new JSONArray(js_download_finished_trackers);
            for (int i = 0; i < downloadFinishedTrackers.length(); i++) {
                adInfo.addDownloadFinishedTracker(downloadFinishedTrackers.getString(i));
            }

            String js_app_launched_trackers = getJsonArrayOrEmpty(landingPage, "app_launched_trackers");
            JSONArray appLaunchedTrackers = new JSONArray(js_app_launched_trackers);
            for (int i = 0; i < appLaunchedTrackers.length(); i++) {
                adInfo.addAppLaunchedTracker(appLaunchedTrackers.getString(i));
            }

            // The tracker section is optional; if it is missing, the four single tracker URLs stay
            // null and parsing continues.
            try {
                JSONObject tracker = root.getJSONObject("tracker");
                adInfo.setTrackerDownloadStart(tracker.optString("download_start"));
                adInfo.setTrackerDownloadEnd(tracker.optString("download_end"));
                adInfo.setTrackerForceClose(tracker.optString("force_close"));
                adInfo.setTrackerBehaviorTrajectory(tracker.optString("behavior_trajectory"));
            } catch (Exception e) { /* ignore this exception*/ }

            // The interval section is optional too, and a missing key inside it stores 0 through
            // optInt. A failure here does not undo the fields already set.
            try {
                JSONObject interval = root.getJSONObject("interval");
                int noContentInterval = interval.optInt("no_content");
                AdPreferences.getInstance(null).setNoContentInterval(noContentInterval);

                int defaultInterval = interval.optInt("default");
                AdPreferences.getInstance(null).setDefaultInterval(defaultInterval);
            } catch (Exception e) { /* ignore this exception*/ }

        } catch (Exception e) {
            Logger.log("ResponseParser", "json parse error");
            adInfo = null;
        }
        return adInfo;
    }

    /**
     * Returns the key's value as text, or "[]" when the object is null or the key is missing or
     * empty, so the caller always has non-empty input for JSONArray.
     */
    private static String getJsonArrayOrEmpty(JSONObject jsonObject, String key) {
        if (jsonObject == null) {
            return "[]";
        }
        String json = jsonObject.optString(key);
        if (TextUtils.isEmpty(json)) {
            return "[]";
        }
        return json;
    }
}
