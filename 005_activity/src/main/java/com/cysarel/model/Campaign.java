/*
 * Plain mutable holder with no validation: setters store values as given, and each tracker list
 * grows only through its add method.
 */
package com.cysarel.model;

import java.util.ArrayList;
import java.util.List;

/**
 * One ad as the screen plays it: its pages (remote URL, or local path when cached), trackers and delays in seconds.
 */
public class Campaign {
  private String playableUrl;
  private String playableFilePath;
  /**
   * Same remote and local pair for the page shown after the video ends.
   */
  private String endPageUrl;
  private String endPageFilePath;
  /**
   * Target of the install action; the tests use a Play Store URL, or a direct .apk link when
   * directDownload is set.
   */
  private String clickUrl;
  private String appName;
  private boolean directDownload;
  /**
   * The three delays are whole seconds and stay 0 until set.
   */
  private int forceCloseDelay;
  private int closeButtonDelay;
  private int installButtonDelay;
  /**
   * Both ints default to 0; the activity test expects 3 in each after a forced close.
   */
  private int presentState;
  private int closeType;
  /**
   * Tracker lists are final, created empty and never null, so firing a list that was never filled
   * sends nothing.
   */
  private final List<String> showTrackers = new ArrayList<>();
  private final List<String> closeTrackers = new ArrayList<>();
  private final List<String> clickTrackers = new ArrayList<>();
  private final List<String> redirectTrackers = new ArrayList<>();
  private final List<String> downloadStartTrackers = new ArrayList<>();
  private final List<String> videoFinishTrackers = new ArrayList<>();
  private final List<String> endPageShowTrackers = new ArrayList<>();
  private final List<String> endPageCloseTrackers = new ArrayList<>();

  public String getPlayableUrl() {
    return playableUrl;
  }

  public void setPlayableUrl(String playableUrl) {
    this.playableUrl = playableUrl;
  }

  public String getPlayableFilePath() {
    return playableFilePath;
  }

  public void setPlayableFilePath(String playableFilePath) {
    this.playableFilePath = playableFilePath;
  }

  public String getEndPageUrl() {
    return endPageUrl;
  }

  public void setEndPageUrl(String endPageUrl) {
    this.endPageUrl = endPageUrl;
  }

  public String getEndPageFilePath() {
    return endPageFilePath;
  }

  public void setEndPageFilePath(String endPageFilePath) {
    this.endPageFilePath = endPageFilePath;
  }

  public String getClickUrl() {
    return clickUrl;
  }

  public void setClickUrl(String clickUrl) {
    this.clickUrl = clickUrl;
  }

  public String getAppName() {
    return appName;
  }

  public void setAppName(String appName) {
    this.appName = appName;
  }

  public boolean isDirectDownload() {
    return directDownload;
  }

  public void setDirectDownload(boolean directDownload) {
    this.directDownload = directDownload;
  }

  public int getForceCloseDelay() {
    return forceCloseDelay;
  }

  public void setForceCloseDelay(int forceCloseDelay) {
    this.forceCloseDelay = forceCloseDelay;
  }

  public int getCloseButtonDelay() {
    return closeButtonDelay;
  }

  public void setCloseButtonDelay(int closeButtonDelay) {
    this.closeButtonDelay = closeButtonDelay;
  }

  public int getInstallButtonDelay() {
    return installButtonDelay;
  }

  public void setInstallButtonDelay(int installButtonDelay) {
    this.installButtonDelay = installButtonDelay;
  }

  public int getPresentState() {
    return presentState;
  }

  public void setPresentState(int presentState) {
    this.presentState = presentState;
  }

  public int getCloseType() {
    return closeType;
  }

  public void setCloseType(int closeType) {
    this.closeType = closeType;
  }

  /**
   * Getters hand out the live list, not a copy, so a caller's changes alter the campaign.
   */
  public List<String> getShowTrackers() {
    return showTrackers;
  }

  /**
   * Add methods append without checking for null or duplicates; TrackingManager sends one request
   * per element, so a duplicated URL is requested twice.
   */
  public void addShowTracker(String url) {
    showTrackers.add(url);
  }

  public List<String> getCloseTrackers() {
    return closeTrackers;
  }

  public void addCloseTracker(String url) {
    closeTrackers.add(url);
  }

  public List<String> getClickTrackers() {
    return clickTrackers;
  }

  public void addClickTracker(String url) {
    clickTrackers.add(url);
  }

  public List<String> getRedirectTrackers() {
    return redirectTrackers;
  }

  public void addRedirectTracker(String url) {
    redirectTrackers.add(url);
  }

  public List<String> getDownloadStartTrackers() {
    return downloadStartTrackers;
  }

  public void addDownloadStartTracker(String url) {
    downloadStartTrackers.add(url);
  }

  public List<String> getVideoFinishTrackers() {
    return videoFinishTrackers;
  }

  public void addVideoFinishTracker(String url) {
    videoFinishTrackers.add(url);
  }

  public List<String> getEndPageShowTrackers() {
    return endPageShowTrackers;
  }

  public void addEndPageShowTracker(String url) {
    endPageShowTrackers.add(url);
  }

  public List<String> getEndPageCloseTrackers() {
    return endPageCloseTrackers;
  }

  public void addEndPageCloseTracker(String url) {
    endPageCloseTrackers.add(url);
  }
}
