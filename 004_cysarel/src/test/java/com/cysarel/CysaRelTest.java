/*
 * Robolectric tests of the CysaRel entry points against the AdServerStub set up by SdkTestBase.
 * They cover init and the app id, loading per unit with a cache count limit, and how load failures
 * map to listener codes. They also cover auto-load retries and reloads, presenting a loaded ad,
 * and the deprecated preview calls. Each test drives the SDK with the shared Rec listener. It then
 * polls the recorded event strings and the stub's request log, so the expected values are strings
 * in Rec's format.
 */
package com.cysarel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.cysarel.activity.PlayableADActivity;
import com.cysarel.cache.AdCache;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.Map;
import java.util.concurrent.Callable;

public class CysaRelTest extends SdkTestBase {

    @Test
    public void initLogsVersionAndLaterInitTakesNewAppId() throws Exception {
        // The setUp init wrote the first log under the "CysaRel" tag; a second init returns the
        // same instance, yet the next request carries "app2".
        assertEquals("version: 2.0.2", ShadowLog.getLogsForTag("CysaRel").get(0).msg);
        assertSame(sdk, CysaRel.init(app, "app2"));
        assertSame(sdk, CysaRel.getInstance());
        load("u_init");
        Map<String, String> request = stub.requests().get(stub.requests().size() - 1);
        assertEquals("u_init", request.get("ad_unit_id"));
        assertEquals("app2", request.get("app_id"));
    }

    @Test
    public void requestLoadsAdForBothListenersAndFillsCachePerUnit() throws Exception {
        sdk.setMultiPreloadingListener(rec);
        assertFalse(sdk.canPresentAd("u_load"));
        load("u_load");
        await("multi:finished:u_load");
        assertTrue(sdk.canPresentAd("u_load"));
        String page = AdCache.getInstance().findLoadedEntry("u_load").getConfig().getLocalPath();
        String html = new String(Files.readAllBytes(Paths.get(page)), "UTF-8");
        assertTrue(html.contains("<a href=\"" + stub.baseUrl() + "/store/details?id=com.example.game\">"));

        sdk.requestCysaRel("u_load", rec);
        // With one entry loaded and the default per-unit count, a second request fails with 2004
        // without reaching the server, as the request count still at 1 shows.
        await("failed:2004:ads has filled");
        assertEquals(1, requests("u_load"));

        // A per-unit count of 2 lets the same unit load a second entry, so the server sees a
        // second request and the cache holds two entries.
        sdk.setCacheCountPerUnitId(2);
        load("u_load");
        assertEquals(2, requests("u_load"));
        assertEquals(2, AdCache.getInstance().countEntries("u_load"));
        sdk.setMultiPreloadingListener(null);
    }

    @Test
    public void loadFailuresReachListenerAndDropTheEntry() throws Exception {
        sdk.requestCysaRel("nofill_fail", rec);
        await("failed:2005:no ad");

        // a 200 answer that is no ad JSON
        System.setProperty("cysarel.host", stub.baseUrl() + "/static/bad");
        // This host sends the ad request to a static path that answers 200 with a body that is no
        // ad; the next line restores the host for later requests.
        sdk.requestCysaRel("u_bad", rec);
        await("failed:2001:preload payload success");
        System.setProperty("cysarel.host", stub.baseUrl());

        blockCacheDir();
        sdk.requestCysaRel("u_storage", rec);
        await("failed:4001:required storage permission");
        // All three failures, from no fill, a bad payload and blocked storage, leave no cache
        // entry behind.
        assertEquals(0, AdCache.getInstance().countEntries("nofill_fail")
                + AdCache.getInstance().countEntries("u_bad") + AdCache.getInstance().countEntries("u_storage"));

        // With no active network the request fails with 5002 before any server call, so the stub
        // records nothing for this unit.
        setNetwork(false);
        sdk.requestCysaRel("u_offline", rec);
        await("failed:5002:network error");
        assertEquals(0, requests("u_offline"));
    }

    @Test
    public void autoLoadOnRetriesFailuresButNotFilledAndReloadsAfterClose() throws Exception {
        sdk.setAutoLoadAd(true);
        sdk.requestCysaRel("nofill_auto", rec);
        await("failed:2005:no ad");
        // Idling 5 seconds of looper time runs the delayed retry that auto-load schedules after
        // the 2005 failure, which brings the second request.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return requests("nofill_auto") == 2;
            }
        });

        PlayableADActivity activity = open("u_auto");
        sdk.requestCysaRel("u_auto", rec);
        await("failed:2004:ads has filled");
        // The same 5 seconds show that a 2004 "filled" failure is not retried: exactly one such
        // event is recorded.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals(1, count("failed:2004:ads has filled"));
        js(activity, "closeWebView");
        awaitCount("finished", 2);
        assertEquals(2, requests("u_auto"));
    }

    @Test
    public void autoLoadOffNeitherRetriesNorReloads() throws Exception {
        sdk.requestCysaRel("nofill_off", rec);
        await("failed:2005:no ad");
        PlayableADActivity activity = open("u_off");
        // offline, a retry or a reload would fail at once with 5002
        setNetwork(false);
        js(activity, "closeWebView");
        await("closed");
        // Six seconds cover any delayed retry or reload; offline, either would have recorded a
        // 5002 failure, so its absence shows neither ran.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        assertFalse(events.contains("failed:5002:network error"));
    }

    @Test
    public void presentStartsAdScreenOnlyForLoadedAdWithNetwork() throws Exception {
        sdk.presentPlayableAD("u_present", rec);
        await("error:3004");
        load("u_present");
        setNetwork(false);
        sdk.presentPlayableAD("u_present", rec);
        await("error:5002");
        assertEquals(null, shadowOf(app).getNextStartedActivity());

        setNetwork(true);
        sdk.presentPlayableAD("u_present", rec);
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(PlayableADActivity.class.getName(), intent.getComponent().getClassName());
        assertTrue(intent.getStringExtra(PlayableADActivity.WEBVIEW_ZONE_BUNDLE).startsWith("u_present_2uid_"));
    }

    @Test
    public void deprecatedPreviewLoadsPageUrlOrIdThenPresents() throws Exception {
        sdk.requestCysaRel(rec, stub.baseUrl() + "/static/pv/video.html");
        await("finished");
        sdk.requestCysaRel(rec, "p1");
        awaitCount("finished", 2);
        sdk.presentPlayableAd(rec);
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals("test_2uid_test", intent.getStringExtra(PlayableADActivity.WEBVIEW_ZONE_BUNDLE));
        assertNotNull(AdCache.getInstance().getConfig("test_2uid_test").getEndLocalPath());

        sdk.requestCysaRel(rec, "missing1");
        await("failed:-1:ads id error.");
        System.setProperty("cysarel.host", "http://nohost.invalid");
        sdk.requestCysaRel(rec, "p2");
        await("failed:5002:network error");
        // a page that is not found is a network failure too
        events.clear();
        sdk.requestCysaRel(rec, stub.baseUrl() + "/gone/video.html");
        await("failed:5002:network error");
    }

}
