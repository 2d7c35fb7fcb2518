/*
 * End-to-end tests of the CysaRel facade against the local ad server. They cover init and request
 * parameters, caching of pages and their resources, failure codes, presentation checks,
 * auto-loading, reward on close, and the deprecated preview calls. Results are checked through
 * recorded listener events, tracker hits and the request parameters the server received.
 */
package com.cysarel;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.sun.net.httpserver.HttpServer;

import com.cysarel.constants.StatusCode;
import com.cysarel.manager.AdManager;
import com.cysarel.model.AdInfo;
import com.cysarel.model.AdUnit;
import com.cysarel.network.AppStorage;
import com.cysarel.network.UrlPinger;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Map;
import java.util.concurrent.Callable;

public class CysaRelTest extends Base {

    private Map<String, String> last;

    /**
     * Counts the requests for one unit and leaves the latest one in last, because ++n > 0 holds on
     * every match. For requests p1, x, p1 it returns 2, and last is the third request.
     */
    private int requests(String unit) {
        int n = 0;
        for (Map<String, String> r : stub.requests()) if (unit.equals(r.get("ad_unit_id")) && ++n > 0) last = r;
        return n;
    }

    private ConnectivityManager net() {
        return (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    @Test
    public void initAndRequestParams() throws Exception {
        // startSdk's init logs the SDK version as its first CysaRel line.
        assertTrue(ShadowLog.getLogsForTag("CysaRel").get(0).msg.contains("version: 2.0.7"));
        // A second init returns the same instance. The request below shows that it still takes the
        // new app id.
        assertSame(sdk, CysaRel.init(app, "app2"));
        sdk.setChannelId("ch1");
        // A null versionName must be sent as "".
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionName = null;
        load("p1");
        requests("p1");
        assertEquals("", last.get("app_version"));
        assertEquals("app2", last.get("app_id"));
        assertEquals("ch1", last.get("channel_id"));
        // Requests made by the caller are marked "user". Automatic ones are marked "sdk", as
        // autoLoad checks.
        assertEquals("user", last.get("request_type"));
    }

    @Test
    public void autoRequestPermissions() {
        sdk.destroy();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Initialising with an Activity and auto permissions on lets the request trigger a
        // permission prompt. A null listener is accepted.
        CysaRel.init(activity, "app").enableAutoRequestPermissions(true);
        CysaRel.getInstance().requestCysaRel("nofill_perm", null);
        assertNotNull(shadowOf(activity).getLastRequestedPermission());
    }

    @Test
    public void loadCachesPagesAndTheirResources() throws Exception {
        assertFalse(sdk.canPresentAd("c1"));
        load("c1");
        assertTrue(sdk.canPresentAd("c1"));
        AdInfo info = AdManager.getInstance().getAvailableAd("c1").getAdInfo();
        File landing = new File(info.getLandingPageLocalPath());
        String html = new String(Files.readAllBytes(landing.toPath()), "UTF-8");
        // The cached landing page is rewritten so its script points at the local copy beside it,
        // and no server /static/ URL is left.
        assertTrue(html.contains("src=\"file://" + landing.getParent() + "/game.js\""));
        assertFalse(html.contains(stub.baseUrl() + "/static/"));
        awaitHit("download_end?unit=c1&download_state=ok");
        // Raising the limit to 3 and requesting once more fills the cache. The two added ads
        // report download_state=cache.
        sdk.setCacheCountPerUnitId(3);
        sdk.requestCysaRel("c1", pre("c1"));
        await(new Callable<Boolean>() {
            public Boolean call() { return hits("unit=c1&download_state=cache") == 2; }
        });
        assertEquals(3, AdManager.getInstance().getCachedCount("c1"));
    }

    @Test
    public void loadFailuresReachListenersAndDropTheAd() throws Exception {
        sdk.setMultiPreloadingListener(new MultiPlayPreloadingListener() {
            public void onLoadFinished(String u) { events.add("multi:" + u); }
            public void onLoadFailed(String u, int code, String msg) { events.add("multi:" + u + ":" + code); }
        });
        sdk.requestCysaRel("nofill_1", pre("nofill_1"));
        // Units whose id starts with nofill get no ad and fail with 2005, both to the unit
        // listener and to the multi listener.
        awaitEvent("nofill_1:failed:2005");
        assertTrue(events.contains("multi:nofill_1:2005"));
        // a payload that does not parse, and pages that cannot be fetched
        String base = stub.baseUrl();
        // Port 1 has no listener, so both pages in this payload cannot be fetched.
        String dead = "{\"video\":{\"url\":\"http://127.0.0.1:1/v.html\"},\"landing_page\":{\"url\":\"http://127.0.0.1:1/l.html\","
                + "\"click_to_action\":{}},\"tracker\":{\"download_start\":\"" + base + "/track/x?\",\"download_end\":\"" + base + "/track/x?\"}}";
        // a page whose script is not found
        HttpServer web = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Every path except .js gets a page whose only resource is gone.js on the same server. .js
        // paths get 404.
        web.createContext("/", x -> {
            byte[] b = ("<script src=\"http://127.0.0.1:" + x.getLocalAddress().getPort() + "/gone.js\"></script>").getBytes();
            x.sendResponseHeaders(x.getRequestURI().getPath().endsWith(".js") ? 404 : 200, b.length);
            x.getResponseBody().write(b);
            x.close();
        });
        web.start();
        String gone = dead.replace("127.0.0.1:1/", "127.0.0.1:" + web.getAddress().getPort() + "/");
        for (String[] p : new String[][]{{"bad", "{}"}, {"dead", dead}, {"gone", gone}}) {
            // Registers each unit directly and sends the success event, so parsing and caching run
            // without a server request.
            AdUnit ad = new AdUnit(AdUnit.createTag(p[0]));
            ad.setPayload(p[1]);
            AdManager.getInstance().addAd(ad);
            EventDispatcher.getInstance().sendPreloadEvent(ad.getTag(), StatusCode.PRELOAD_PAYLOAD_SUCCESS);
        }
        // "{}" fails parsing with 2001. An unreachable page and a missing script both fail with
        // 5002.
        awaitEvent("multi:bad:2001");
        awaitEvent("multi:dead:5002");
        awaitEvent("multi:gone:5002");
        web.stop(0);
        // A failed download reports download_state=error to the tracker.
        awaitHit("x?&download_state=error");
        // A plain file is not a directory, so the storage path becomes "" and the next load fails
        // with 4001.
        File notADir = File.createTempFile("storage", "");
        AppStorage.getInstance(notADir.getPath()).initialize();
        sdk.requestCysaRel("st1", pre("st1"));
        awaitEvent("st1:failed:4001");
        // No failed unit may stay in the cache.
        for (String u : new String[]{"nofill_1", "bad", "dead", "gone", "st1"}) assertEquals(0, AdManager.getInstance().getCachedCount(u));
        // With no active network, loading fails with 5002.
        shadowOf(net()).setActiveNetworkInfo(null);
        sdk.requestCysaRel("nn", pre("nn"));
        awaitEvent("nn:failed:5002");
        sdk.setMultiPreloadingListener(null);
    }

    @Test
    public void presentChecks() throws Exception {
        // Presenting a unit that was never loaded gives 3004 and no closed callback.
        sdk.presentPlayableAD("none", show("none"));
        awaitEvent("none:error:3004");
        assertFalse(events.contains("none:closed"));
        load("pr");
        NetworkInfo up = net().getActiveNetworkInfo();
        // Presenting while offline reports 5002 and then closes.
        shadowOf(net()).setActiveNetworkInfo(null);
        sdk.presentPlayableAD("pr", show("pr"));
        awaitEvent("pr:closed");
        assertTrue(events.contains("pr:error:5002"));
        shadowOf(net()).setActiveNetworkInfo(up);
        // The intent extra holds the unit's tag. getUnitId gets the unit id back from it.
        assertEquals("pr", AdUnit.getUnitId(open("pr").getIntent().getStringExtra("extra_parc")));
        // Presenting the same unit while its screen is open gives 3006.
        sdk.presentPlayableAD("pr", show("pr"));
        awaitEvent("pr:error:3006");
    }

    @Test
    public void autoLoad() throws Exception {
        // Retry after 1 s. Advancing the looper by that second triggers the automatic second
        // request, marked "sdk".
        EventDispatcher.getInstance().setAutoLoadDelay(1);
        sdk.setAutoLoadAd(true);
        sdk.requestCysaRel("nofill_a", pre("nofill_a"));
        awaitEvent("nofill_a:failed:2005");
        ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
        await(new Callable<Boolean>() { public Boolean call() { return requests("nofill_a") == 2; } });
        assertEquals("sdk", last.get("request_type"));
        load("au");
        final Object bridge = bridge(open("au"));
        // Starting playback of a shown ad triggers an automatic reload of the same unit.
        js(bridge, "mediationStart");
        await(new Callable<Boolean>() { public Boolean call() { return requests("au") == 2; } });
        assertEquals("sdk", last.get("request_type"));
        // After auto-load is turned off, neither a failed load nor a new playback start makes
        // another request.
        sdk.setAutoLoadAd(false);
        js(bridge, "mediationStart");
        sdk.requestCysaRel("nofill_off", pre("nofill_off"));
        awaitEvent("nofill_off:failed:2005");
        ShadowLooper.idleMainLooper(2, java.util.concurrent.TimeUnit.SECONDS);
        Thread.sleep(300);
        assertEquals(1, requests("nofill_off"));
        assertEquals(2, requests("au"));
        sdk.destroy();
        // destroy clears the singleton.
        assertNull(CysaRel.getInstance());
    }

    @Test
    public void closeAfterPlayRewardsThenCloses() throws Exception {
        sdk.setMultiLoadingListener(new MultiPlayLoadingListener() {
            public void onVideoStart(String u) { }
            public void onVideoFinished(String u) { }
            public void cysaRelIncentive(String u) { events.add("multi:" + u + ":reward"); }
            public void onLandingPageInstallBtnClicked(String u) { }
            public void onAdClosed(String u) { }
            public void onAdsError(String u, int code, String msg) { }
        });
        load("rw");
        // Closing after play gives the reward before closed. Index > 0 requires an earlier event,
        // and the unit leaves the cache.
        js(bridge(open("rw")), "closeWebView");
        awaitEvent("rw:closed");
        assertTrue(events.indexOf("rw:reward") > 0 && events.indexOf("rw:reward") < events.indexOf("rw:closed"));
        assertTrue(events.contains("multi:rw:reward"));
        assertEquals(0, AdManager.getInstance().getCachedCount("rw"));
        sdk.setMultiLoadingListener(null);
    }

    @Test
    public void deprecatedPreview() throws Exception {
        // The deprecated overload takes the listener first and an id or URL second. An unknown id
        // gives -1.
        sdk.requestCysaRel(pre("missing"), "missing1");
        awaitEvent("missing:failed:-1");
        try {
            sdk.requestCysaRel(pre("url"), stub.baseUrl() + "/static/preview/p/video.html");
            awaitEvent("url:loaded");
            sdk.presentPlayableAd(show("test"));
            // Preview ads are presented under the fixed tag "test_2uid_test".
            assertEquals("test_2uid_test", shadowOf(app).getNextStartedActivity().getStringExtra("extra_parc"));
            sdk.requestCysaRel(pre("id"), "42");
            awaitEvent("id:loaded");
            // A numeric id is turned into a preview URL that ends in /preview/<id>/video.html.
            assertTrue(AdManager.getInstance().getAdInfo("test_2uid_test").getVideoUrl().endsWith("/preview/42/video.html"));
        } finally {
            // preview ads have no trackers: their "null" pings retry for a minute on the pinger's 4 threads
            Field f = UrlPinger.class.getDeclaredField("instance");
            f.setAccessible(true);
            f.set(null, null);
        }
    }
}
