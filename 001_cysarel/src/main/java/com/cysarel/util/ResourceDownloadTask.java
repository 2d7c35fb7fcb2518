package com.cysarel.util;

import android.os.AsyncTask;

import com.cysarel.CysaRelEventHandler;
import com.cysarel.constants.StatusCode;
import com.cysarel.model.AdData;
import com.cysarel.model.AdItem;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 广告预加载任务: 下载广告页和结束页及其资源文件到缓存目录
 */
public class ResourceDownloadTask extends AsyncTask<AdItem, Void, StatusCode> {

    // absolute URLs loaded by script, img, link, audio, video and source tags
    private static final Pattern RESOURCE_URL = Pattern.compile(
            "<(?:script|img|link|audio|video|source)\\b[^>]*?\\b(?:src|href)\\s*=\\s*[\"'](https?://[^\"']+)[\"']",
            Pattern.CASE_INSENSITIVE);

    /**
     * Saved in doInBackground so onPostExecute can tell which ad the result belongs to.
     */
    private String tag;

    @Override
    protected StatusCode doInBackground(AdItem... items) {
        AdItem item = items[0];
        tag = item.getTag();
        AdData adData = item.getInfo();

        File dir = CacheManager.getInstance().getCacheDirectory(item.getCacheKey());
        // A directory that cannot be created, e.g. because a plain file sits at the root path, is
        // reported as a permission problem before any download.
        if (!dir.isDirectory() && !dir.mkdirs()) {
            return StatusCode.REQUIRE_STORAGE_PERMISSION;
        }
        try {
            adData.setLocalAdPagePath(downloadPage(dir, adData.getAdPageUrl()));
            adData.setLocalEndCardPath(downloadPage(dir, adData.getEndCardUrl()));
            return StatusCode.PRELOAD_FINISHED;
        } catch (IOException e) {
            Logger.debug("ResourceDownloadTask", "download error", e);
            return StatusCode.NETWORK_ERROR;
        } catch (Exception e) {
            Logger.debug("ResourceDownloadTask", "download error", e);
            return StatusCode.UNKNOWN;
        }
    }

    @Override
    protected void onPostExecute(StatusCode result) {
        CysaRelEventHandler.getInstance().sendPreloadEvent(tag, result);
    }

    /**
     * 下载页面和它引用的资源, 把资源地址替换为本地路径, 返回本地页面路径
     */
    private String downloadPage(File dir, String pageUrl) throws Exception {
        String html = new String(download(pageUrl), "UTF-8");
        Matcher matcher = RESOURCE_URL.matcher(html);
        while (matcher.find()) {
            String url = matcher.group(1);
            File file = new File(dir, url.substring(url.lastIndexOf('/') + 1));
            write(file, download(url));
            // replace swaps every occurrence of that URL in the page; the matcher keeps scanning
            // the original text, which the reassignment does not touch.
            html = html.replace(url, "file://" + file.getPath());
        }
        // Named by the hex hash of the page URL, so the ad page and the end card normally get
        // separate files.
        File page = new File(dir, Integer.toHexString(pageUrl.hashCode()) + ".html");
        write(page, html.getBytes("UTF-8"));
        return page.getPath();
    }

    private static byte[] download(String url) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        // Asking for identity encoding keeps the body uncompressed so its byte count can match
        // Content-Length in the check below, which is skipped when the length is -1.
        connection.setRequestProperty("Accept-Encoding", "identity");
        connection.setConnectTimeout(8000);
        connection.setReadTimeout(8000);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        InputStream in = connection.getInputStream();
        byte[] buf = new byte[2048];
        int read;
        while ((read = in.read(buf)) != -1) {
            out.write(buf, 0, read);
        }
        in.close();
        connection.disconnect();
        if (connection.getContentLength() >= 0 && out.size() != connection.getContentLength()) {
            // 文件大小不正确, 加载失败
            throw new Exception("content-length != file length");
        }
        return out.toByteArray();
    }

    private static void write(File file, byte[] data) throws IOException {
        FileOutputStream fos = new FileOutputStream(file);
        fos.write(data);
        fos.close();
    }
}
