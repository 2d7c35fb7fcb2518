/*
 * Preloads one ad in the background. For one AdUnit it creates the cache directory and fires the
 * download-start tracker. It then downloads the landing page and after that the video page, each
 * with the resources its HTML references, and records their local paths in the AdInfo.
 * doInBackground delegates to downloadAdResources, which returns a three-element result.
 * onPostExecute passes that result to reportResult on the UI thread, which fires the
 * download-state URL and tells EventDispatcher whether the preload finished or why it failed.
 * downloadResources turns network, storage and other failures into the short codes the result
 * carries, and checks isCancelled between resources.
 */
package com.cysarel.network;

import android.os.AsyncTask;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.cysarel.EventDispatcher;
import com.cysarel.constants.StatusCode;
import com.cysarel.model.AdInfo;
import com.cysarel.model.AdUnit;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.ProtocolException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import javax.net.ssl.SSLException;

/**
 * 广告预加载任务
 */
public final class DownloadTask extends AsyncTask<AdUnit, Void, String[]> {
    /**
     * 下载广告的html和资源文件
     *
     * @param adUnits 广告单元列表
     * @return 结果内容, String[3], 第一个为广告位id, 第二个为to表示通过, 否则为错误码, 第三个为下载状态上报地址
     */
    protected String[] downloadAdResources(AdUnit... adUnits) {
        // Only the first unit is processed; any further arguments are ignored, and an empty array
        // throws.
        AdUnit adUnit = adUnits[0];
        String[] result = new String[3];
        result[0] = adUnit.getAdUnitId();
        result[1] = "to";
        // The default report URL carries "error", so every early return reports failure; it is
        // replaced only after both downloads succeed.
        result[2] = adUnit.getAdInfo().buildDownloadStateUrl("error");

        // 广告文件缓存目录
        File rootDir = new File(adUnit.getCachePath());
        if (!rootDir.exists()) {
            // mkdir creates only the last directory, so a missing parent makes this fail and the
            // task returns the storage-failure code before any network traffic.
            boolean created = rootDir.mkdir();
            if (!created) {
                result[1] = "tsf";
                return result;
            }
        }

        AdInfo adInfo = adUnit.getAdInfo();
        // Fired before any download, so the start is reported even if the downloads later fail;
        // the request runs on UrlPinger's pool and does not block this task.
        UrlPinger.getInstance().fireUrl(adUnit.getAdInfo().getTrackerDownloadStart(), true);
        // The landing page comes first, and the video is tried only after it succeeds; a failure
        // code in slot 0 is copied straight into result[1].
        String[] landingResult = downloadResources(rootDir.getPath(), adInfo.getLandingPageUrl());
        String landingPage = landingResult[0];
        if (TextUtils.equals(landingPage, "tsf")) {
            result[1] = "tsf";
            return result;
        } else if (TextUtils.equals(landingPage, "tte")) {
            result[1] = "tte";
            return result;
        } else if (TextUtils.equals(landingPage, "tne")) {
            result[1] = "tne";
            return result;
        }
        adInfo.setLandingPageLocalPath(landingPage);

        String[] videoResult = downloadResources(rootDir.getPath(), adInfo.getVideoUrl());
        String videoPage = videoResult[0];
        if (TextUtils.equals(videoPage, "tsf")) {
            result[1] = "tsf";
            return result;
        } else if (TextUtils.equals(videoPage, "tte")) {
            result[1] = "tte";
            return result;
        } else if (TextUtils.equals(videoPage, "tne")) {
            result[1] = "tne";
            return result;
        }
        adInfo.setVideoFilePath(videoPage);

        // Merges the two states: landing "cache" with video "ok" gives "ok", and both "cache"
        // gives "cache".
        String downloadState = mergeStatus(landingResult[1], videoResult[1]);
        result[2] = adUnit.getAdInfo().buildDownloadStateUrl(downloadState);
        return result;
    }

    protected void reportResult(String[] result) {
        // 上报广告位请求加载结果
        String adUnitId = result[0];
        String errorCode = result[1];
        // The download-state URL is fired for success and failure alike, so the server receives
        // "error" for every failed preload.
        UrlPinger.getInstance().fireUrl(result[2], true);
        Logger.log("DownloadTask", "onPostExecute: " + Arrays.toString(result));
        // Any code other than "to" counts as failure, and the ad is removed from EventDispatcher
        // before the status event is sent.
        if (TextUtils.equals(errorCode, "to")) {
            // 广告加载完成,事件通知完成结果
            EventDispatcher.getInstance().sendPreloadEvent(adUnitId, StatusCode.PRELOAD_FINISHED);
        } else {
            // 加载失败
            EventDispatcher.getInstance().removeAd(adUnitId);
            if (TextUtils.equals(errorCode, "tsf")) {
                // sd卡权限失败
                EventDispatcher.getInstance().sendPreloadEvent(
                        adUnitId, StatusCode.REQUIRE_STORAGE_PERMISSION
                );
            } else if (TextUtils.equals(errorCode, "tte") || TextUtils.equals(errorCode, "tne")) {
                // 网络原因失败
                EventDispatcher.getInstance().sendPreloadEvent(
                        adUnitId, StatusCode.NETWORK_ERROR
                );
            } else {
                // 未知原因导致加载失败
                EventDispatcher.getInstance().sendPreloadEvent(
                        adUnitId, StatusCode.UNKNOWN
                );
            }
        }
    }

    @Override
    protected void onCancelled() {
        super.onCancelled();
    }

    /**
     * 下载广告的主页和资源文件
     *
     * @param adUnitCachePath 广告资源根目录
     * @param homeUrl         广告主页地址
     * @return 返回的String[]包含两个元素,第一个元素为tte(超时或网络异常)、tsf(存储失败)或tne(其他错误)时表示下载失败,
     * 下载成功返回本地路径;
     * 第二个元素表示下载状态, cache表示从缓存中加载, ok表示通过网络下载, error表示失败
     */
    private String[] downloadResources(String adUnitCachePath, String homeUrl) {
        // The defaults describe a generic failure, so a null resource set, a non-200 response or a
        // cancellation all return "tne" with "error".
        String[] result = new String[2];
        result[0] = "tne";
        result[1] = "error";
        try {
            String html = HtmlParser.fetchHtml(homeUrl);
            Set<String> resSet = HtmlParser.extractResourceUrls(html);
            Map<String, String> resMap = new HashMap<>();

            if (resSet == null) {
                return result;
            }
            boolean isFromNet = false; // 是否从网络下载

            // Each referenced resource is cached under its last path segment, so a file already
            // present from an earlier ad is reused without a request.
            for (String netPath : resSet) {
                if (isCancelled()) {
                    return result;
                }

                // With no "/" in the URL, lastIndexOf returns -1 and substring throws; the generic
                // catch turns that into "tne".
                String name = netPath.substring(netPath.lastIndexOf("/"));
                File file = new File(adUnitCachePath + File.separator + name);
                // Data is written to a ".tmp" sibling and renamed only after the length check, so
                // an interrupted download never leaves a file that the exists check would take as
                // complete.
                File tempFile = new File(file.getAbsolutePath() + ".tmp");
                if (!file.exists()) {
                    isFromNet = true; // 设置为从网络下载
                    URL url = new URL(netPath);
                    HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                    connection.setRequestProperty("Accept-Encoding", "identity");
                    connection.setUseCaches(false);
                    connection.setConnectTimeout(1000);
                    if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                        connection.disconnect();
                        return result;
                    }
                    InputStream in = connection.getInputStream();
                    byte[] buf = new byte[2048];
                    int read;
                    FileOutputStream fos = new FileOutputStream(tempFile);
                    while ((read = in.read(buf)) != -1) {
                        fos.write(buf, 0, read);
                    }
                    fos.flush();
                    fos.close();
                    in.close();
                    connection.disconnect();
                    // getContentLength is -1 when the server sends no length, and in that case the
                    // size is not checked.
                    if (connection.getContentLength() != -1 && tempFile.length() != connection.getContentLength()) {
                        // 文件大小不正确, 加载失败
                        throw new Exception("connect-length != file length");
                    }
                    if (!tempFile.renameTo(file)) {
                        // 保存的文件名后缀移除失败
                        throw new Exception("download file rename filed.");
                    }
                } else {
                    Logger.log("DownloadTask", "hit the src: " + name);
                }
                // The original URL is mapped to the local path for both fresh and cached files, so
                // rewriteResourceUrls replaces every reference.
                resMap.put(netPath, file.getPath());
            }

            if (isCancelled()) {
                return result;
            }
            // 替换指定的url为本地url
            html = rewriteResourceUrls(html, resMap);
            // The HTML file is named by a hash of the page URL; if that file already exists it is
            // kept, and the newly rewritten HTML is discarded.
            String htmlPath = adUnitCachePath + File.separator + UrlHasher.hash(homeUrl) + ".html";
            if (!new File(htmlPath).exists()) {
                FileWriter fileWriter = new FileWriter(htmlPath);
                try {
                    fileWriter.write(html);
                } finally {
                    fileWriter.close();
                }
            } else {
                Logger.log("DownloadTask", "hit the html doc.");
            }
            result[0] = htmlPath;
            // "ok" if at least one resource came from the network during this call, otherwise
            // "cache".
            result[1] = isFromNet ? "ok" : "cache";
        } catch (SocketTimeoutException e) {
            result[0] = "tte"; // tte(timeout exception)
            return result;
        } catch (SSLException | UnknownHostException | ProtocolException | SocketException e) {
            result[0] = "tte"; // tte(网络异常)
            return result;
        } catch (IOException e) {
            Logger.log("DownloadTask", e.getMessage());
            result[0] = "tsf"; // tsf(存储失败)
            return result;
        } catch (Exception e) {
            Logger.log("DownloadTask", e.getMessage());
            result[0] = "tne"; //表示下载失败
            return result;
        }
        return result;
    }

    private String mergeStatus(String status1, String status2) {
        if (TextUtils.equals(status1, status2)) {
            return status1; // 如果状态一致为当前状态
        }
        // 如果有一个为失败就为失败
        if (TextUtils.equals(status1, "error") || TextUtils.equals(status2, "error")) {
            return "error";
        }
        // 否则为成功
        return "ok";
    }

     /**
     * 将资源url重写到本地跟路径下
     *
     * @param html   html主页
     * @param resMap url与本地路径的映射
     * @return 重写后的html文件内容
     */
    private static String rewriteResourceUrls(@NonNull String html, Map<String, String> resMap) {
        // Each URL is replaced by plain string replacement, so every occurrence in the page, in
        // any attribute or script, points to the local file; the replacement order follows HashMap
        // iteration.
        for (String url : resMap.keySet()) {
            html = html.replace(url, "file://" + resMap.get(url));
        }
        return html;
    }

    @Override
    protected void onPostExecute(String[] result) {
        // Runs on the UI thread after doInBackground, so the event callbacks are delivered there;
        // AsyncTask does not call it when the task was cancelled.
        reportResult(result);
    }

    @Override
    protected String[] doInBackground(AdUnit... adUnits) {
        return downloadAdResources(adUnits);
    }
}
