package com.cysarel.utils;

import android.os.AsyncTask;

import com.cysarel.PlayableEventDispatcher;
import com.cysarel.constants.StatusCode;
import com.cysarel.model.AdConfig;
import com.cysarel.model.AdEntry;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.ProtocolException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.SSLException;

/**
 * 广告载荷任务: 下载广告页与结束页及其资源文件到缓存目录
 */
public class PayloadTask extends AsyncTask<AdEntry, Void, StatusCode> {

    // absolute URLs loaded by script, img, link, audio, video and source tags
    private static final Pattern RESOURCE_URL = Pattern.compile(
            "<(?:script|img|link|audio|video|source)\\b[^>]*?\\b(?:src|href)\\s*=\\s*[\"'](https?://[^\"']+)[\"']",
            Pattern.CASE_INSENSITIVE);

    /**
     * Set in doInBackground and read in onPostExecute, which AsyncTask runs on the main thread
     * after the background work.
     */
    private AdEntry adEntry;

    @Override
    protected StatusCode doInBackground(AdEntry... entries) {
        adEntry = entries[0];
        // 广告文件缓存目录
        File rootDir = new File(adEntry.getCachePath());
        // mkdir creates only the last level, so the parent cache directory must already exist;
        // failure reports 4001.
        if (!rootDir.exists() && !rootDir.mkdir()) {
            return StatusCode.REQUIRE_STORAGE_PERMISSION;
        }
        AdConfig adConfig = adEntry.getConfig();
        try {
            // The end page is fetched only after the ad page succeeded; both share rootDir, so a
            // resource saved for the first is reused by the second.
            adConfig.setLocalPath(downloadResources(rootDir, adConfig.getUrl()));
            adConfig.setEndLocalPath(downloadResources(rootDir, adConfig.getEndUrl()));
            return StatusCode.PRELOAD_FINISHED;
        } catch (SocketTimeoutException | ConnectException | SSLException | UnknownHostException | ProtocolException e) {
            // 网络原因失败
            return StatusCode.NETWORK_ERROR;
        } catch (IOException e) {
            // 存储失败
            Logger.log("PayloadTask", e.getMessage());
            // Other IO failures, such as writing files, count as a storage problem; the network
            // exceptions above are IOException subclasses and are caught first.
            return StatusCode.REQUIRE_STORAGE_PERMISSION;
        } catch (Exception e) {
            Logger.log("PayloadTask", e.getMessage());
            // Everything else, including a failed rename or a length mismatch from fetch, reports
            // UNKNOWN.
            return StatusCode.UNKNOWN;
        }
    }

    @Override
    protected void onPostExecute(StatusCode statusCode) {
        PlayableEventDispatcher.getInstance().sendPreloadEvent(adEntry.getSlotKey(), statusCode);
    }

    /**
     * 下载页面和页面引用的资源, 资源地址替换为本地路径
     *
     * @return 本地html文件路径
     */
    private String downloadResources(File rootDir, String homeUrl) throws Exception {
        String html = new String(fetch(homeUrl, null), "UTF-8");
        // Matching runs over the untouched html while replacements accumulate in page.
        String page = html;
        Matcher matcher = RESOURCE_URL.matcher(html);
        while (matcher.find()) {
            String netPath = matcher.group(1);
            String name = netPath.substring(netPath.lastIndexOf("/"));
            File file = new File(rootDir, name);
            if (!file.exists()) {
                // Downloading into a .tmp file and renaming means a partly written file never
                // appears under the final name.
                File tempFile = new File(file.getAbsolutePath() + ".tmp");
                fetch(netPath, tempFile);
                if (!tempFile.renameTo(file)) {
                    throw new Exception("download file rename failed.");
                }
            } else {
                Logger.log("PayloadTask", "hit the src: " + name);
            }
            // 替换指定的url为本地url
            page = page.replace(netPath, "file://" + file.getPath());
        }
        // The page file is named by the MD5 of its URL, and an existing copy is kept instead of
        // being rewritten.
        File htmlFile = new File(rootDir, HashUtils.hash(homeUrl) + ".html");
        if (!htmlFile.exists()) {
            FileWriter fileWriter = new FileWriter(htmlFile);
            fileWriter.write(page);
            fileWriter.close();
        } else {
            Logger.log("PayloadTask", "hit the html doc.");
        }
        return htmlFile.getPath();
    }

    /**
     * 下载url内容; 指定文件时写入文件并校验长度, 否则返回内容
     */
    private static byte[] fetch(String netPath, File file) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(netPath).openConnection();
        // Asking for identity encoding keeps the body uncompressed so the Content-Length check
        // below compares like with like.
        connection.setRequestProperty("Accept-Encoding", "identity");
        connection.setUseCaches(false);
        connection.setConnectTimeout(8000);
        connection.setReadTimeout(8000);
        if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
            connection.disconnect();
            // 服务器未返回内容, 按网络原因失败
            throw new ProtocolException("response code " + connection.getResponseCode());
        }
        InputStream in = connection.getInputStream();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[2048];
        int read;
        while ((read = in.read(buf)) != -1) {
            out.write(buf, 0, read);
        }
        in.close();
        connection.disconnect();
        if (file != null) {
            // A length of -1 means unknown and skips the check; the file is written only after the
            // body is complete and verified.
            if (connection.getContentLength() >= 0 && out.size() != connection.getContentLength()) {
                // 文件大小不正确, 加载失败
                throw new Exception("connect-length != file length");
            }
            FileOutputStream fos = new FileOutputStream(file);
            out.writeTo(fos);
            fos.close();
        }
        return out.toByteArray();
    }
}
