/*
 * Stand-in for the ad server, its CDN and its tracking endpoints, for tests and examples only.
 * It is not the real server: it runs in-process on a free loopback port (JDK HTTP server) and
 * answers the calls that the SDK modules make, with ads built from the request's unit id.
 */
package com.cysarel.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AdServerStub {

    private static final Pattern JSON_PAIR = Pattern.compile("\"([^\"]*)\"\\s*:\\s*(\"((?:[^\"\\\\]|\\\\.)*)\"|[^,}\\s]+)");

    private final List<Map<String, String>> requests = Collections.synchronizedList(new ArrayList<Map<String, String>>());
    private final List<String> trackerHits = Collections.synchronizedList(new ArrayList<String>());
    private HttpServer server;

    public static AdServerStub start() throws IOException {
        AdServerStub stub = new AdServerStub();
        stub.server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        stub.server.createContext("/v1/android/ads", stub::ad);
        stub.server.createContext("/previewer/android/ad/", stub::preview);
        stub.server.createContext("/static/", stub::page);
        stub.server.createContext("/track/", stub::track);
        stub.server.start();
        return stub;
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** The parameters of each ad request, in the order received. */
    public List<Map<String, String>> requests() {
        synchronized (requests) {
            return new ArrayList<>(requests);
        }
    }

    /** The whole URL of each tracker hit, in the order received. */
    public List<String> trackerHits() {
        synchronized (trackerHits) {
            return new ArrayList<>(trackerHits);
        }
    }

    public void stop() {
        server.stop(0);
    }

    private void ad(HttpExchange exchange) throws IOException {
        Map<String, String> params = parseQuery(exchange.getRequestURI().getRawQuery());
        String body = new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8).trim();
        if (body.startsWith("{")) {
            Matcher m = JSON_PAIR.matcher(body);
            while (m.find()) {
                params.put(m.group(1), m.group(3) != null ? m.group(3) : m.group(2));
            }
        } else {
            params.putAll(parseQuery(body));
        }
        requests.add(params);
        String unit = params.get("ad_unit_id");
        if (unit == null || unit.startsWith("nofill")) {
            send(exchange, 204, null, null);
            return;
        }
        send(exchange, 200, "application/json", adJson(unit));
    }

    private String adJson(String unit) {
        String base = baseUrl();
        String page = base + "/static/" + unit;
        boolean apk = unit.startsWith("apk");
        return "{\"video\":{\"url\":\"" + page + "/video.html\","
                + "\"video_start_playing_trackers\":[" + trackers(unit, "video_start") + "],"
                + "\"click_trackers\":[" + trackers(unit, "click") + "],"
                + "\"video_ended_playing_trackers\":[" + trackers(unit, "video_end") + "],"
                + "\"show_close_button_countdown\":5,\"show_install_button_countdown\":3,\"force_close_button\":5,"
                + "\"direct_close\":" + unit.startsWith("direct") + "},"
                + "\"landing_page\":{\"url\":\"" + page + "/landing.html\","
                + "\"landing_page_presented_trackers\":[" + trackers(unit, "landing_presented") + "],"
                + "\"landing_page_dismissed_trackers\":[" + trackers(unit, "landing_dismissed") + "],"
                + "\"click_to_action\":{\"action\":\"" + (apk ? "builtin_system" : "market") + "\","
                + "\"url\":\"" + base + "/track/redirect?unit=" + unit + "\","
                + "\"app_name\":\"Example Game\","
                + "\"file_name\":\"example_game.apk\","
                + "\"target_url\":\"" + (apk ? page + "/app.apk" : "https://play.google.com/store/apps/details?id=com.example.game") + "\"},"
                + "\"download_start_trackers\":[" + trackers(unit, "download_start") + "],"
                + "\"download_finished_trackers\":[" + trackers(unit, "download_finished") + "],"
                + "\"app_launched_trackers\":[" + trackers(unit, "app_launched") + "]},"
                + "\"tracker\":{\"download_start\":\"" + base + "/track/download_state?unit=" + unit + "\","
                + "\"download_end\":\"" + base + "/track/download_end?unit=" + unit + "\","
                + "\"force_close\":\"" + base + "/track/force_close?unit=" + unit + "\","
                + "\"behavior_trajectory\":\"" + base + "/track/behavior_trajectory?unit=" + unit + "\"},"
                + "\"interval\":{\"no_content\":30,\"default\":10}}";
    }

    private String trackers(String unit, String event) {
        return "\"" + baseUrl() + "/track/" + event + "?unit=" + unit + "\"";
    }

    private void preview(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String id = path.substring(path.lastIndexOf('/') + 1);
        if (id.isEmpty() || id.startsWith("missing")) {
            send(exchange, 404, null, null);
            return;
        }
        String page = baseUrl() + "/static/preview/" + id;
        send(exchange, 200, "application/json", "{\"video_page_url\":\"" + page + "/video.html\","
                + "\"landing_page_url\":\"" + page + "/landing.html\","
                + "\"target_url\":\"https://play.google.com/store/apps/details?id=com.example.game\"}");
    }

    private void page(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String dir = baseUrl() + path.substring(0, path.lastIndexOf('/') + 1);
        if (path.endsWith(".js")) {
            send(exchange, 200, "application/javascript", "window.adReady = true;\n");
        } else if (path.endsWith(".png")) {
            send(exchange, 200, "image/png", "PNG");
        } else if (path.endsWith(".apk")) {
            send(exchange, 200, "application/vnd.android.package-archive", "APK");
        } else {
            send(exchange, 200, "text/html", "<html><head><script src=\"" + dir + "game.js\"></script></head>"
                    + "<body><img src=\"" + dir + "logo.png\"><p>" + path + "</p>"
                    + "<a href=\"" + baseUrl() + "/store/details?id=com.example.game\">install</a></body></html>");
        }
    }

    private void track(HttpExchange exchange) throws IOException {
        trackerHits.add(baseUrl() + exchange.getRequestURI().toString());
        send(exchange, 200, "text/plain", "ok");
    }

    private static void send(HttpExchange exchange, int code, String type, String body) throws IOException {
        readAll(exchange.getRequestBody());
        if (body == null) {
            exchange.sendResponseHeaders(code, -1);
            exchange.close();
            return;
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static Map<String, String> parseQuery(String query) throws UnsupportedEncodingException {
        Map<String, String> params = new LinkedHashMap<>();
        if (query == null || query.isEmpty()) {
            return params;
        }
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
            params.put(key, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
        return params;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        int n;
        while ((n = in.read(buf)) != -1) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }
}
