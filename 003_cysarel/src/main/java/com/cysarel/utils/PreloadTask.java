/*
 * Runs once per record whose config has already been parsed. doInBackground mirrors the video page
 * and the landing page, with their absolute resource urls, into the record's cache folder and
 * stores the local page paths on the config. onPostExecute then hands the tag and the resulting
 * status to EventDispatcher on the main thread. A failure in either page ends the task with that
 * status.
 */
package com.cysarel.utils;

import android.os.AsyncTask;
import android.text.TextUtils;

import com.cysarel.EventDispatcher;
import com.cysarel.constants.StatusCode;
import com.cysarel.model.AdConfig;
import com.cysarel.model.AdRecord;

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
 * 广告预加载任务: downloads the video page and the landing page with their resources into the
 * record's cache folder, points the config at the local copies and reports the outcome.
 */
public class PreloadTask extends AsyncTask<AdRecord, Void, StatusCode> {

    // absolute URLs loaded by script, img, link, audio, video and source tags
    private static final Pattern RESOURCE = Pattern.compile(
            "<(?:script|img|link|audio|video|source)\\b[^>]*?\\b(?:src|href)\\s*=\\s*[\"'](https?://[^\"']+)[\"']",
            Pattern.CASE_INSENSITIVE);

    /**
     * Set in doInBackground and read in onPostExecute; AsyncTask runs these in that order, so no
     * other field carries the tag.
     */
    private String tag;

    @Override
    protected StatusCode doInBackground(AdRecord... records) {
        AdRecord record = records[0];
        tag = record.getTag();
        AdConfig config = record.getConfig();
        String cacheDir = CacheManager.getInstance().getCacheDir();
        // An unusable cache dir and a folder that cannot be made both report
        // REQUIRE_STORAGE_PERMISSION.
        if (TextUtils.isEmpty(cacheDir)) {
            return StatusCode.REQUIRE_STORAGE_PERMISSION;
        }
        File dir = new File(cacheDir, record.getCacheKey());
        if (!dir.isDirectory() && !dir.mkdirs()) {
            return StatusCode.REQUIRE_STORAGE_PERMISSION;
        }
        try {
            // The video page goes first; if it fails, the landing page is not fetched and neither
            // path is set.
            config.setVideoPath(downloadPage(dir, config.getUrl()));
            config.setLocalUrl(downloadPage(dir, config.getRemoteUrl()));
            return StatusCode.PRELOAD_FINISHED;
        } catch (IOException e) {
            Logger.log("PreloadTask", e.getMessage());
            return StatusCode.NETWORK_ERROR;
        } catch (Exception e) {
            Logger.log("PreloadTask", e.getMessage());
            return StatusCode.UNKNOWN;
        }
    }

    @Override
    protected void onPostExecute(StatusCode statusCode) {
        EventDispatcher.getInstance().sendPreloadEvent(tag, statusCode);
    }

    /**
     * Saves the page with its absolute resource urls rewritten to the local files and returns its
     * path.
     */
    private static String downloadPage(File dir, String pageUrl) throws IOException {
        String html = new String(download(pageUrl, null), "UTF-8");
        String local = html;
        Matcher matcher = RESOURCE.matcher(html);
        // Matching runs on the original html while rewrites go into the copy, so replacements
        // never shift or hide later matches.
        while (matcher.find()) {
            String url = matcher.group(1);
            File file = new File(dir, url.substring(url.lastIndexOf('/') + 1).replaceAll("[?#].*", ""));
            download(url, file);
            // Replaces every occurrence of that url text, not only the matched attribute.
            local = local.replace(url, "file://" + file.getPath());
        }
        // Named from the page url's hash in hex, so the same url always maps to the same file
        // name.
        File page = new File(dir, Integer.toHexString(pageUrl.hashCode()) + ".html");
        FileOutputStream out = new FileOutputStream(page);
        out.write(local.getBytes("UTF-8"));
        out.close();
        return page.getPath();
    }

    /**
     * Returns the bytes, and also writes them into the file when one is given.
     */
    private static byte[] download(String url, File file) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        // Asks for an uncompressed body so its size can be checked against Content-Length below.
        connection.setRequestProperty("Accept-Encoding", "identity");
        connection.setConnectTimeout(8000);
        connection.setReadTimeout(8000);
        InputStream in = connection.getInputStream();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buf = new byte[2048];
        int read;
        while ((read = in.read(buf)) != -1) {
            bytes.write(buf, 0, read);
        }
        in.close();
        connection.disconnect();
        // getContentLength is -1 when the header is absent, which skips the check; otherwise a
        // short or long body throws.
        if (connection.getContentLength() >= 0 && bytes.size() != connection.getContentLength()) {
            throw new IOException("content-length != file length: " + url);
        }
        if (file != null) {
            FileOutputStream out = new FileOutputStream(file);
            bytes.writeTo(out);
            out.close();
        }
        return bytes.toByteArray();
    }
}
