/*
 * Fetches an ad page over HTTP and finds the absolute resource URLs it loads, so those files can
 * be cached alongside the page. readString is also used by AdRequestTask to read the ad server's
 * reply body.
 */
package com.cysarel.network;

import com.cysarel.constants.BusinessConstants;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class HtmlParser {

    // absolute URLs loaded by script, img, link, audio, video and source tags
    private static final Pattern RESOURCE = Pattern.compile(
            "<(?:script|img|link|audio|video|source)\\b[^>]*?\\b(?:src|href)\\s*=\\s*[\"'](https?://[^\"']+)[\"']",
            Pattern.CASE_INSENSITIVE);

    /**
     * The page's HTML, or null when the server does not answer 200.
     */
    public static String fetchHtml(String pageUrl) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(pageUrl).openConnection();
        // CONNECTION_OUT_TIME is in seconds. Multiplying by 1000 gives the milliseconds these
        // setters expect.
        connection.setConnectTimeout(BusinessConstants.CONNECTION_OUT_TIME * 1000);
        connection.setReadTimeout(BusinessConstants.CONNECTION_OUT_TIME * 1000);
        try {
            // Any status other than 200, for example 404, returns null rather than throwing.
            // Connection and read failures still throw IOException.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return null;
            }
            return readString(connection.getInputStream());
        } finally {
            // Runs on both the null path and the success path.
            connection.disconnect();
        }
    }

    /**
     * The resource URLs the page loads, or null for no page.
     */
    public static Set<String> extractResourceUrls(String html) {
        if (html == null) {
            return null;
        }
        // A LinkedHashSet keeps the order of first appearance and drops repeats, so a script
        // included twice is fetched only once.
        Set<String> urls = new LinkedHashSet<>();
        Matcher matcher = RESOURCE.matcher(html);
        while (matcher.find()) {
            urls.add(matcher.group(1));
        }
        return urls;
    }

    public static String readString(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[2048];
        int read;
        while ((read = in.read(buf)) != -1) {
            out.write(buf, 0, read);
        }
        in.close();
        // Reads until end of stream, closes the stream, and decodes the whole body as UTF-8.
        return out.toString("UTF-8");
    }
}
