/*
 * Holds everything one parsed ad needs: remote and local addresses of the ad page and end card,
 * the click target, reporting address lists and countdown settings. AdInfoParser fills the remote
 * fields and the tracker lists, and ResourceDownloadTask later fills the two local paths.
 * macroPair builds the key/value pairs that TaskExecutor.report appends to each address as query
 * parameters.
 */
package com.cysarel.model;

import android.util.Pair;

import java.util.ArrayList;
import java.util.List;

/**
 * 一条广告的全部数据: 广告页和结束页的地址与本地路径, 上报地址, 时间设置
 */
public class AdData {
    private String adPageUrl;
    private String localAdPagePath;
    private String endCardUrl;
    private String localEndCardPath;
    /**
     * Read from click_to_action.target_url.
     */
    private String clickTargetUrl;
    private String appName;
    /**
     * Read from the optional tracker object's force_close entry; stays null when the response has
     * no tracker object.
     */
    private String closeUrl;
    /**
     * Base address for trajectory reports; it is never returned directly, only used by
     * buildTouchEventsUrl.
     */
    private String touchEventsUrl;
    /**
     * True only when the click action is builtin_system.
     */
    private boolean apkDownload;
    private boolean directClose;
    /**
     * Starts at -1, and AdInfoParser also defaults to -1, so an absent countdown stays distinct
     * from a countdown of 0.
     */
    private int showCloseTime = -1;
    /**
     * Read from force_close_button, 0 when absent.
     */
    private int closeCount;
    /**
     * Read from show_install_button_countdown, 0 when absent.
     */
    private int showInstallTime;
    private int state;
    private int playState;

    /**
     * The lists start empty, have no setters and are returned by reference, so the parser adds to
     * them through the getters and none of them is ever null.
     */
    private List<String> playTrackingUrls = new ArrayList<>();
    private List<String> clickUrls = new ArrayList<>();
    private List<String> videoFinishUrls = new ArrayList<>();
    private List<String> videoErrorUrls = new ArrayList<>();
    private List<String> endCardShowUrls = new ArrayList<>();
    private List<String> endCardClickUrls = new ArrayList<>();
    private List<String> closeTrackingUrls = new ArrayList<>();
    private List<String> downloadStartUrls = new ArrayList<>();

    /**
     * Converts any value with String.valueOf, so macroPair("t", 5) gives the pair ("t", "5") and a
     * null value becomes the text "null".
     */
    public static Pair<String, String> macroPair(String key, Object value) {
        return new Pair<>(key, String.valueOf(value));
    }

    public String getAdPageUrl() {
        return adPageUrl;
    }

    public void setAdPageUrl(String adPageUrl) {
        this.adPageUrl = adPageUrl;
    }

    public String getLocalAdPagePath() {
        return localAdPagePath;
    }

    public void setLocalAdPagePath(String localAdPagePath) {
        this.localAdPagePath = localAdPagePath;
    }

    public String getEndCardUrl() {
        return endCardUrl;
    }

    public void setEndCardUrl(String endCardUrl) {
        this.endCardUrl = endCardUrl;
    }

    public String getLocalEndCardPath() {
        return localEndCardPath;
    }

    public void setLocalEndCardPath(String localEndCardPath) {
        this.localEndCardPath = localEndCardPath;
    }

    public String getClickTargetUrl() {
        return clickTargetUrl;
    }

    public void setClickTargetUrl(String clickTargetUrl) {
        this.clickTargetUrl = clickTargetUrl;
    }

    public String getAppName() {
        return appName;
    }

    public void setAppName(String appName) {
        this.appName = appName;
    }

    public String getCloseUrl() {
        return closeUrl;
    }

    public void setCloseUrl(String closeUrl) {
        this.closeUrl = closeUrl;
    }

    public void setTouchEventsUrl(String touchEventsUrl) {
        this.touchEventsUrl = touchEventsUrl;
    }

    public String buildTouchEventsUrl(String touchEvents) {
        return touchEventsUrl + "&touch_events=" + touchEvents;
    }

    public boolean isApkDownload() {
        return apkDownload;
    }

    public void setApkDownload(boolean apkDownload) {
        this.apkDownload = apkDownload;
    }

    public boolean isDirectClose() {
        return directClose;
    }

    public void setDirectClose(boolean directClose) {
        this.directClose = directClose;
    }

    public int getShowCloseTime() {
        return showCloseTime;
    }

    public void setShowCloseTime(int showCloseTime) {
        this.showCloseTime = showCloseTime;
    }

    public int getCloseCount() {
        return closeCount;
    }

    public void setCloseCount(int closeCount) {
        this.closeCount = closeCount;
    }

    public int getShowInstallTime() {
        return showInstallTime;
    }

    public void setShowInstallTime(int showInstallTime) {
        this.showInstallTime = showInstallTime;
    }

    public void setState(int state) {
        this.state = state;
    }

    public void setPlayState(int playState) {
        this.playState = playState;
    }

    public List<String> getPlayTrackingUrls() {
        return playTrackingUrls;
    }

    public List<String> getClickUrls() {
        return clickUrls;
    }

    public List<String> getVideoFinishUrls() {
        return videoFinishUrls;
    }

    public List<String> getVideoErrorUrls() {
        return videoErrorUrls;
    }

    public List<String> getEndCardShowUrls() {
        return endCardShowUrls;
    }

    public List<String> getEndCardClickUrls() {
        return endCardClickUrls;
    }

    public List<String> getCloseTrackingUrls() {
        return closeTrackingUrls;
    }

    public List<String> getDownloadStartUrls() {
        return downloadStartUrls;
    }
}
