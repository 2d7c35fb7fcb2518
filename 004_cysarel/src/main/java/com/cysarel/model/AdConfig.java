/*
 * Holds one ad's URLs, tracker lists, store details and button delays, and can travel in a Parcel.
 * The public constructor starts every list empty and both delays at zero; setters and add methods
 * fill it, and writeToParcel and the private Parcel constructor copy every field in one fixed
 * order. Getters return the live lists, not copies.
 */
package com.cysarel.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.util.ArrayList;

public class AdConfig implements Parcelable {

    /**
     * Remote entry page, loaded when localPath is empty.
     */
    private String url;
    private ArrayList<String> impressionUrls = null;
    private ArrayList<String> videoEndTrackers = null;
    private String localPath;

    /**
     * Remote end page, shown after the video when endLocalPath is empty.
     */
    private String endUrl;
    private ArrayList<String> afterVideoTrackers = null;

    private ArrayList<String> closeTrackers = null;

    private ArrayList<String> progressTrackers = null; // progress tracker

    private ArrayList<String> completeTrackers = null; // complete tracker

    private ArrayList<String> clickTrackers = null; // click tracker

    private String endLocalPath;

    private String trackingUrl;

    /**
     * Compared with "builtin_system" by isBuiltinSystem.
     */
    private String type;

    private String fileName;

    private String marketUrl;

    private ArrayList<String> installUrls; // 点击安装时上报的URL

    /**
     * In seconds; the activity multiplies by 1000 and skips the timer when the value is 0 or less.
     */
    private int closeDelay; // 关闭按钮展示的延时时间

    private int installButtonDelay; // 安装按钮展示的延时时间

    public AdConfig() {
        // Every list starts non-null, so the add methods and callers iterating the getters need no
        // null checks.
        impressionUrls = new ArrayList<>();
        videoEndTrackers = new ArrayList<>();
        afterVideoTrackers = new ArrayList<>();
        closeTrackers = new ArrayList<>();
        progressTrackers = new ArrayList<>();
        completeTrackers = new ArrayList<>();
        clickTrackers = new ArrayList<>();
        installUrls = new ArrayList<>();
        closeDelay = 0;
        installButtonDelay = 0;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The order here must match the Parcel constructor field for field; moving or adding one
        // on only one side shifts every later value. Note type comes before trackingUrl.
        dest.writeString(url);
        dest.writeStringList(impressionUrls);
        dest.writeStringList(videoEndTrackers);
        dest.writeString(localPath);
        dest.writeString(endUrl);
        dest.writeStringList(afterVideoTrackers);
        dest.writeStringList(closeTrackers);
        dest.writeStringList(progressTrackers);
        dest.writeStringList(completeTrackers);
        dest.writeStringList(clickTrackers);
        dest.writeString(endLocalPath);
        dest.writeString(type);
        dest.writeString(trackingUrl);
        dest.writeString(fileName);
        dest.writeString(marketUrl);
        dest.writeStringList(installUrls);
        dest.writeInt(closeDelay);
        dest.writeInt(installButtonDelay);
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public void addImpressionUrl(String url) {
        // Adds to the list getImpressionUrls returns, so items may be added after a caller has
        // fetched it.
        impressionUrls.add(url);
    }

    public void addVideoEndTracker(String trackers) {
        videoEndTrackers.add(trackers);
    }

    public void setLocalPath(String localPath) {
        this.localPath = localPath;
    }

    public void setEndUrl(String endUrl) {
        this.endUrl = endUrl;
    }

    public void addAfterVideoTracker(String trackers) {
        afterVideoTrackers.add(trackers);
    }

    public void addCloseTracker(String tracker) {
        closeTrackers.add(tracker);
    }

    public void addProgressTracker(String tracker) {
        progressTrackers.add(tracker);
    }

    public ArrayList<String> getClickTrackers() {
        return clickTrackers;
    }

    public void addClickTracker(String tracker) {
        clickTrackers.add(tracker);
    }

    public void addCompleteTracker(String tracker) {
        completeTrackers.add(tracker);
    }

    public void setEndLocalPath(String endLocalPath) {
        this.endLocalPath = endLocalPath;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setTrackingUrl(String trackingUrl) {
        this.trackingUrl = trackingUrl;
    }

    public void addInstallUrl(String url) {
        this.installUrls.add(url);
    }

    public ArrayList<String> getInstallUrls() {
        return installUrls;
    }

    public String getUrl() {
        return url;
    }

    public ArrayList<String> getImpressionUrls() {
        return impressionUrls;
    }

    public ArrayList<String> getVideoEndTrackers() {
        return videoEndTrackers;
    }

    public String getLocalPath() {
        return localPath;
    }

    public String getEndUrl() {
        return endUrl;
    }

    public ArrayList<String> getAfterVideoTrackers() {
        return afterVideoTrackers;
    }

    public ArrayList<String> getCloseTrackers() {
        return closeTrackers;
    }

    public String getEndLocalPath() {
        return endLocalPath;
    }

    public String getTrackingUrl() {
        return trackingUrl;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public boolean isBuiltinSystem() {
        // Exact, case-sensitive match; a null type gives false.
        return TextUtils.equals(type, "builtin_system");
    }

    public void setMarketUrl(String url) {
        this.marketUrl = url;
    }

    public String getMarketUrl() {
        return marketUrl;
    }

    public int getCloseDelay() {
        return closeDelay;
    }

    public void setCloseDelay(int closeDelay) {
        this.closeDelay = closeDelay;
    }

    public int getInstallButtonDelay() {
        return installButtonDelay;
    }

    public void setInstallButtonDelay(int installButtonDelay) {
        this.installButtonDelay = installButtonDelay;
    }

    /**
     * Required by Parcelable; builds instances through the private Parcel constructor.
     */
    public static final Parcelable.Creator<AdConfig> CREATOR = new Creator<AdConfig>() {

        @Override
        public AdConfig createFromParcel(Parcel source) {
            return new AdConfig(source);
        }

        @Override
        public AdConfig[] newArray(int size) {
            return new AdConfig[size];
        }

    };

    private AdConfig(Parcel source) {
        url = source.readString();
        // createStringArrayList gives null for a list written as null; lists from the public
        // constructor are never written that way.
        impressionUrls = source.createStringArrayList();
        videoEndTrackers = source.createStringArrayList();
        localPath = source.readString();
        endUrl = source.readString();
        afterVideoTrackers = source.createStringArrayList();
        closeTrackers = source.createStringArrayList();
        progressTrackers = source.createStringArrayList();
        completeTrackers = source.createStringArrayList();
        clickTrackers = source.createStringArrayList();
        endLocalPath = source.readString();
        type = source.readString();
        trackingUrl = source.readString();
        fileName = source.readString();
        marketUrl = source.readString();
        installUrls = source.createStringArrayList();
        // Both delays are read last, as they are written last.
        closeDelay = source.readInt();
        installButtonDelay = source.readInt();
    }
}
