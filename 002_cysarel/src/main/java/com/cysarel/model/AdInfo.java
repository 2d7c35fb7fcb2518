/*
 * Mutable holder for one parsed ad: video and landing-page addresses, local cached paths, the
 * click action, countdowns and many lists of tracker URLs. ResponseParser fills it through the
 * setters and add methods. DownloadTask later stores the local file paths in it and reads the
 * tracker and download-state URLs. The constructor creates every list field, so the add methods
 * never see a null list, and the getters hand back those same live lists rather than copies. The
 * build methods join the single tracker strings with query fragments to form reporting URLs.
 */
package com.cysarel.model;

import android.text.TextUtils;

import java.util.ArrayList;

public class AdInfo {
    /**
     * Base URLs for single reports; the build methods append "&key=value" to them directly and
     * never add a "?".
     */
    private String trackerDownloadStart;
    private String trackerDownloadEnd;
    private String trackerForceClose;
    private String trackerBehaviorTrajectory;

    /**
     * These lists start as null here, but the constructor replaces each with an empty list;
     * clickTrackers has no initializer and relies on the constructor alone.
     */
    private ArrayList<String> videoStartTrackers = null;
    private ArrayList<String> videoEndedTrackers = null;
    private ArrayList<String> landingPagePresentedTrackers = null;
    private ArrayList<String> landingPageDismissedTrackers = null;
    private ArrayList<String> downloadStartTrackers = null;
    private ArrayList<String> downloadFinishedTrackers = null;
    private ArrayList<String> appLaunchedTrackers = null;
    private ArrayList<String> clickTrackers;
    private String videoUrl;
    private String videoFilePath;
    private String landingPageUrl;
    private String landingPageLocalPath;
    private String clickUrl;
    private String clickAction;
    private String appName;
    private String targetUrl;
    /**
     * Countdown values taken from the response; both start at 0, and hasCountdown is true only
     * when both are positive.
     */
    private int showCloseButtonCountdown;
    private int showInstallButtonCountdown;
    /**
     * -1 is the default, the same fallback ResponseParser uses when the response omits
     * force_close_button.
     */
    private int forceCloseButton = -1;
    /**
     * Set by both updateForceTouch and updateCloseCase, so whichever of them runs last decides the
     * value.
     */
    private int skipCount;

    public AdInfo() {
        videoStartTrackers = new ArrayList<>();
        videoEndedTrackers = new ArrayList<>();
        landingPagePresentedTrackers = new ArrayList<>();
        landingPageDismissedTrackers = new ArrayList<>();
        appLaunchedTrackers = new ArrayList<>();
        downloadFinishedTrackers = new ArrayList<>();
        downloadStartTrackers = new ArrayList<>();
        clickTrackers = new ArrayList<>();

        showCloseButtonCountdown = 0;
        showInstallButtonCountdown = 0;
    }

    public void setVideoUrl(String videoUrl) {
        this.videoUrl = videoUrl;
    }

    public void addVideoStartTracker(String videoStartTracker) {
        this.videoStartTrackers.add(videoStartTracker);
    }

    public void addVideoEndedTracker(String videoEndedTracker) {
        this.videoEndedTrackers.add(videoEndedTracker);
    }

    public void setVideoFilePath(String videoFilePath) {
        this.videoFilePath = videoFilePath;
    }

    public void setLandingPageUrl(String landingPageUrl) {
        this.landingPageUrl = landingPageUrl;
    }

    public void addLandingPagePresentedTracker(String landingPagePresentedTracker) {
        this.landingPagePresentedTrackers.add(landingPagePresentedTracker);
    }

    public void addLandingPageDismissedTracker(String landingPageDismissedTracker) {
        this.landingPageDismissedTrackers.add(landingPageDismissedTracker);
    }

    public void addDownloadFinishedTracker(String downloadFinishedTracker) {
        this.downloadFinishedTrackers.add(downloadFinishedTracker);
    }

    /**
     * Returns the internal list itself, so adding to the returned list changes this ad's trackers.
     */
    public ArrayList<String> getDownloadStartTrackers() {
        return downloadStartTrackers;
    }

    public void addDownloadStartTracker(String downloadStartTracker) {
        this.downloadStartTrackers.add(downloadStartTracker);
    }

    public void addAppLaunchedTracker(String appLaunchedTracker) {
        this.appLaunchedTrackers.add(appLaunchedTracker);
    }

    public void setLandingPageLocalPath(String landingPagePath) {
        this.landingPageLocalPath = landingPagePath;
    }

    public void setClickAction(String clickAction) {
        this.clickAction = clickAction;
    }

    public void setClickUrl(String clickUrl) {
        this.clickUrl = clickUrl;
    }

    public void addClickTracker(String clickTracker) {
        this.clickTrackers.add(clickTracker);
    }

    public ArrayList<String> getClickTrackers() {
        return clickTrackers;
    }

    public String getVideoUrl() {
        return videoUrl;
    }

    public ArrayList<String> getVideoStartTrackers() {
        return videoStartTrackers;
    }

    public ArrayList<String> getVideoEndedTrackers() {
        return videoEndedTrackers;
    }

    public String getVideoFilePath() {
        return videoFilePath;
    }

    public String getLandingPageUrl() {
        return landingPageUrl;
    }

    public ArrayList<String> getLandingPagePresentedTrackers() {
        return landingPagePresentedTrackers;
    }

    public ArrayList<String> getLandingPageDismissedTrackers() {
        return landingPageDismissedTrackers;
    }

    public String getLandingPageLocalPath() {
        return landingPageLocalPath;
    }

    public String getClickUrl() {
        return clickUrl;
    }

    public String getAppName() {
        return appName;
    }

    public void setAppName(String appName) {
        this.appName = appName;
    }

    /**
     * True only when the click action is exactly "builtin_system"; TextUtils.equals treats a null
     * action as unequal, so a missing action gives false.
     */
    public boolean isBuiltinSystem() {
        return TextUtils.equals(clickAction, "builtin_system");
    }

    public void setTargetUrl(String targetUrl) {
        this.targetUrl = targetUrl;
    }

    public String getTargetUrl() {
        return targetUrl;
    }

    public int getShowCloseButtonCountdown() {
        return showCloseButtonCountdown;
    }

    /**
     * Both countdowns must be positive: with close set to 5 and install left at 0, this returns
     * false.
     */
    public boolean hasCountdown() {
        return this.showCloseButtonCountdown > 0 && this.showInstallButtonCountdown > 0;
    }

    public void setShowCloseButtonCountdown(int showCloseButtonCountdown) {
        this.showCloseButtonCountdown = showCloseButtonCountdown;
    }

    public int getShowInstallButtonCountdown() {
        return showInstallButtonCountdown;
    }

    public void setShowInstallButtonCountdown(int showInstallButtonCountdown) {
        this.showInstallButtonCountdown = showInstallButtonCountdown;
    }

    public int getForceCloseButton() {
        return forceCloseButton;
    }

    public void setForceCloseButton(int forceCloseButton) {
        this.forceCloseButton = forceCloseButton;
    }

    public void setTrackerDownloadStart(String trackerDownloadStart) {
        this.trackerDownloadStart = trackerDownloadStart;
    }

    public String getTrackerDownloadStart() {
        return trackerDownloadStart;
    }

    public void setTrackerDownloadEnd(String trackerDownloadEnd) {
        this.trackerDownloadEnd = trackerDownloadEnd;
    }

    /**
     * Appends the state to the download-end tracker: a base "…?id=7" with "ok" gives
     * "…?id=7&download_state=ok". DownloadTask calls this first with "error" and again with the
     * merged state.
     */
    public String buildDownloadStateUrl(String downloadState) {
        return trackerDownloadEnd + buildQueryParam("download_state", downloadState);
    }

    public void setTrackerForceClose(String trackerForceClose) {
        this.trackerForceClose = trackerForceClose;
    }

    public String getTrackerForceClose() {
        return trackerForceClose;
    }

    public void setTrackerBehaviorTrajectory(String trackerBehaviorTrajectory) {
        this.trackerBehaviorTrajectory = trackerBehaviorTrajectory;
    }

    /**
     * Same pattern as buildDownloadStateUrl, but on the behavior-trajectory tracker with the key
     * engine_events; the value is appended exactly as given.
     */
    public String buildEngineEventsUrl(String engineEvents) {
        return trackerBehaviorTrajectory + buildQueryParam("engine_events", engineEvents);
    }

    public void updateForceTouch(int forceTouch) {
        this.skipCount = forceTouch;
    }

    public void updateCloseCase(int closeCase) {
        this.skipCount = closeCase;
    }

    public int getSkipCount() {
        return skipCount;
    }

    /**
     * Joins key and value as "&key=value" with no URL encoding of either part.
     */
    private String buildQueryParam(String key, String value) {
        return "&" + key + "=" + value;
    }
}
