/*
 * Holds one ad's URLs, file paths, type and tracking URL lists, and can be passed through a
 * Parcel. The public constructor starts every list empty so the add methods can append straight
 * away, while the private constructor rebuilds each field from a parcel. writeToParcel and that
 * constructor must handle the same fields in the same order for a round trip to work. List getters
 * return the stored lists themselves, so callers' changes alter this config.
 */
package com.cysarel.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.util.ArrayList;

public class AdConfig implements Parcelable {

    private String url;
    /**
     * Tracking URL lists; PlayableADActivity fires the start, end, video end, close, click and
     * install lists at the matching points of the ad.
     */
    private ArrayList<String> startTrackers = null;
    private ArrayList<String> endTrackers = null;
    private String videoPath;
    private String remoteUrl;
    private ArrayList<String> videoEndTrackers = null;
    private ArrayList<String> closeTrackers = null;
    private ArrayList<String> progressTrackers = null;
    private ArrayList<String> downloadTrackers = null;
    private ArrayList<String> clickTrackers = null;
    private String localUrl;
    private String marketUrl;
    /**
     * Compared with "builtin_system" by isBuiltinSystem to decide whether the store page opens
     * inside the WebView.
     */
    private String adType;
    private String downloadFileName;
    private String appStoreUrl;
    private ArrayList<String> installUrls;

    /**
     * Every list starts empty rather than null, so add methods and getters work on a fresh config.
     */
    public AdConfig() {
        startTrackers = new ArrayList<String>();
        endTrackers = new ArrayList<String>();
        videoEndTrackers = new ArrayList<String>();
        closeTrackers = new ArrayList<String>();
        progressTrackers = new ArrayList<String>();
        downloadTrackers = new ArrayList<String>();
        clickTrackers = new ArrayList<String>();
        installUrls = new ArrayList<String>();
    }

    /**
     * The order here is the wire format: strings via writeString, lists via writeStringList.
     * adType is written before marketUrl, the reverse of their declaration order, and the reader
     * follows the write order.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(url);
        dest.writeStringList(startTrackers);
        dest.writeStringList(endTrackers);
        dest.writeString(videoPath);
        dest.writeString(remoteUrl);
        dest.writeStringList(videoEndTrackers);
        dest.writeStringList(closeTrackers);
        dest.writeStringList(progressTrackers);
        dest.writeStringList(downloadTrackers);
        dest.writeStringList(clickTrackers);
        dest.writeString(localUrl);
        dest.writeString(adType);
        dest.writeString(marketUrl);
        dest.writeString(downloadFileName);
        dest.writeString(appStoreUrl);
        dest.writeStringList(installUrls);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Parcelable requires this static field named CREATOR, which rebuilds instances from a parcel.
     */
    public static final Creator<AdConfig> CREATOR = new Creator<AdConfig>() {
        @Override
        public AdConfig createFromParcel(Parcel source) {
            return new AdConfig(source);
        }

        @Override
        public AdConfig[] newArray(int size) {
            return new AdConfig[size];
        }
    };

    /**
     * Reads fields back in exactly the order writeToParcel wrote them; a list written as null
     * comes back as null.
     */
    private AdConfig(Parcel parcel) {
        url = parcel.readString();
        startTrackers = parcel.createStringArrayList();
        endTrackers = parcel.createStringArrayList();
        videoPath = parcel.readString();
        remoteUrl = parcel.readString();
        videoEndTrackers = parcel.createStringArrayList();
        closeTrackers = parcel.createStringArrayList();
        progressTrackers = parcel.createStringArrayList();
        downloadTrackers = parcel.createStringArrayList();
        clickTrackers = parcel.createStringArrayList();
        localUrl = parcel.readString();
        adType = parcel.readString();
        marketUrl = parcel.readString();
        downloadFileName = parcel.readString();
        appStoreUrl = parcel.readString();
        installUrls = parcel.createStringArrayList();
    }

    public void setUrl(String url) {
        this.url = url;
    }

    /**
     * Duplicates are kept, so a URL added twice is requested twice when its list fires.
     */
    public void addStartTracker(String startTracker) {
        startTrackers.add(startTracker);
    }

    public void addEndTracker(String endTracker) {
        endTrackers.add(endTracker);
    }

    public void setVideoPath(String videoPath) {
        this.videoPath = videoPath;
    }

    public void setRemoteUrl(String remoteUrl) {
        this.remoteUrl = remoteUrl;
    }

    public void addVideoEndTracker(String videoEndTracker) {
        videoEndTrackers.add(videoEndTracker);
    }

    public void addCloseTracker(String closeTraker) {
        closeTrackers.add(closeTraker);
    }

    public void addProgressTracker(String progressTracker) {
        progressTrackers.add(progressTracker);
    }

    /**
     * Returns the live list, not a copy.
     */
    public ArrayList<String> getClickTrackers() {
        return clickTrackers;
    }

    public void addClickTracker(String clickTracker) {
        this.clickTrackers.add(clickTracker);
    }

    public void addDownloadTracker(String downloadTracker) {
        this.downloadTrackers.add(downloadTracker);
    }

    public void setLocalUrl(String localUrl) {
        this.localUrl = localUrl;
    }

    public void setAdType(String adType) {
        this.adType = adType;
    }

    public void setMarketUrl(String marketUrl) {
        this.marketUrl = marketUrl;
    }

    public void addInstallUrl(String installUrl) {
        this.installUrls.add(installUrl);
    }

    public ArrayList<String> getInstallUrls() {
        return this.installUrls;
    }

    public String getUrl() {
        return url;
    }

    public ArrayList<String> getStartTrackers() {
        return startTrackers;
    }

    public ArrayList<String> getEndTrackers() {
        return endTrackers;
    }

    public String getVideoPath() {
        return videoPath;
    }

    public String getRemoteUrl() {
        return remoteUrl;
    }

    public ArrayList<String> getVideoEndTrackers() {
        return videoEndTrackers;
    }

    public ArrayList<String> getCloseTrackers() {
        return closeTrackers;
    }

    public String getLocalUrl() {
        return localUrl;
    }

    public String getMarketUrl() {
        return marketUrl;
    }

    /**
     * File name used for the DownloadManager destination and the download toast; null if never
     * set.
     */
    public String getDownloadFileName() {
        return downloadFileName;
    }

    public void setDownloadFileName(String downloadFileName) {
        this.downloadFileName = downloadFileName;
    }

    /**
     * Exact, case-sensitive match; a null adType gives false.
     */
    public boolean isBuiltinSystem() {
        return TextUtils.equals(adType, "builtin_system");
    }

    public void setAppStoreUrl(String appStoreUrl) {
        this.appStoreUrl = appStoreUrl;
    }

    public String getAppStoreUrl() {
        return appStoreUrl;
    }
}
