/*
 * Tests the CysaRel entry point against the stub ad server from AdTestBase: init and the
 * singleton, loading pages into the cache, canPresentAd, failure codes sent to onLoadFailed, the
 * network check on request and present, starting PlayableADActivity, several ads per unit and the
 * listener-first preview calls. Results are read from Recorder event strings such as label, unit,
 * outcome, code and message, and from the AdCache and CacheManager singletons that all tests
 * share.
 */
package com.cysarel;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Environment;

import com.cysarel.activity.PlayableADActivity;
import com.cysarel.cache.AdCache;
import com.cysarel.constants.StatusCode;
import com.cysarel.model.AdConfig;
import com.cysarel.model.AdRecord;
import com.cysarel.utils.CacheManager;

import org.junit.Test;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.util.Map;

public class CysaRelTest extends AdTestBase {

    /**
     * Scans every request the stub received and returns the key's value from the last one whose
     * ad_unit_id matches, or null when none does; later matches overwrite earlier ones, so the
     * newest request wins.
     */
    private String lastParam(String unitId, String key) {
        String value = null;
        for (Map<String, String> request : stub.requests()) {
            if (unitId.equals(request.get("ad_unit_id"))) value = request.get(key);
        }
        return value;
    }

    @Test
    public void initKeepsOneInstanceAndTakesTheNewKey() throws Exception {
        CysaRel first = CysaRel.getInstance();
        // Calling init again returns the existing instance instead of a new one, yet the following
        // load must already send key2 as app_id.
        assertSame(first, CysaRel.init(app, "key2"));
        assertSame(first, CysaRel.getInstance());
        load("unitInit");
        assertEquals("key2", lastParam("unitInit", "app_id"));
    }

    @Test
    public void requestLoadsTheAdPagesIntoTheCache() throws Exception {
        CysaRel.getInstance().setMultiPreloadingListener(new Recorder("multi"));
        load("unitLoad");
        waitFor("multi unitLoad loaded");
        AdConfig config = AdCache.getInstance().findRecord("unitLoad").getConfig();
        File page = new File(config.getVideoPath());
        // The page sits in a per-record folder directly under the cache directory, so its
        // grandparent is the cache directory itself.
        assertTrue(page.getParentFile().getParent().equals(CacheManager.getInstance().getCacheDir()));
        assertTrue(new File(page.getParentFile(), "game.js").isFile());
        String html = new String(java.nio.file.Files.readAllBytes(page.toPath()), "UTF-8");
        assertTrue(html.contains("file://" + page.getParent() + "/logo.png"));
        assertTrue(html.contains("<a href=\"" + stub.baseUrl() + "/store/details?id=com.example.game\">"));
        assertTrue(new File(config.getLocalUrl()).isFile());
    }

    @Test
    public void canPresentAdOnlyOnceLoaded() throws Exception {
        assertFalse(CysaRel.getInstance().canPresentAd("unitCan"));
        load("unitCan");
        assertTrue(CysaRel.getInstance().canPresentAd("unitCan"));
    }

    @Test
    public void failuresReachOnLoadFailedAndDiscardTheRecord() throws Exception {
        CysaRel.getInstance().requestCysaRel("nofillUnit", new Recorder("nofillUnit"));
        // The stub gives this unit no fill, so the failure carries PRELOAD_NO_AD and the record is
        // dropped.
        waitFor("nofillUnit failed 2005 no ad");
        assertEquals(0, AdCache.getInstance().countAds("nofillUnit"));

        // A hand-made record whose payload has a numeric video and no landing_page, so
        // AdParser.parse returns null for it.
        AdRecord bad = new AdRecord(AdRecord.toTag("unitBad"));
        bad.setPayload("{\"video\":1}");
        AdCache.getInstance().addRecord(bad);
        // With a record for the unit already cached, the request is expected to report 2004 rather
        // than load.
        CysaRel.getInstance().requestCysaRel("unitBad", new Recorder("unitBad"));
        waitFor("unitBad failed 2004 ads has filled");
        // Sending the payload-success event by hand for this record must end in onLoadFailed with
        // that event's own code and remove the record.
        EventDispatcher.getInstance().sendPreloadEvent(bad.getTag(), StatusCode.PRELOAD_PAYLOAD_SUCCESS);
        waitFor("unitBad failed 2001 preload payload success");
        assertNull(AdCache.getInstance().getRecord(bad.getTag()));

        // Unmounted external storage makes the request fail with 4001 and leaves nothing cached.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        CysaRel.getInstance().requestCysaRel("unitStorage", new Recorder("unitStorage"));
        waitFor("unitStorage failed 4001 required storage permission");
        assertEquals(0, AdCache.getInstance().countAds("unitStorage"));
    }

    @Test
    public void withoutNetworkRequestAndPresentFail() throws Exception {
        load("unitNet");
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        CysaRel.getInstance().requestCysaRel("unitNet", null);
        waitFor("unitNet failed 5002 network error");
        // Present checks the network too: the loaded ad is not shown, the error comes through
        // onAdsError and no activity starts.
        CysaRel.getInstance().presentPlayableAD("unitNet", new Recorder("unitNet"));
        waitFor("unitNet error 5002");
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void presentStartsTheAdScreenOfALoadedAd() throws Exception {
        // Nothing is loaded for this unit, so present reports PRESENT_ERROR_NOT_PRELOADED.
        CysaRel.getInstance().presentPlayableAD("unitNone", new Recorder("unitNone"));
        waitFor("unitNone error 3004");
        load("unitShow");
        CysaRel.getInstance().presentPlayableAD("unitShow", null);
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(PlayableADActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(AdCache.getInstance().findRecord("unitShow").getTag(), intent.getStringExtra("extra_parc"));
    }

    @Test
    public void cacheCountKeepsThatManyAdsPerUnit() throws Exception {
        // With a count of two, one request keeps loading until two ads for the unit are cached,
        // each announced to the multi listener.
        CysaRel.getInstance().setCacheCountPerUnitId(2);
        CysaRel.getInstance().setMultiPreloadingListener(new Recorder("multi"));
        CysaRel.getInstance().requestCysaRel("unitTwo", null);
        waitUntil(() -> events.size() == 2);
        assertEquals("[multi unitTwo loaded, multi unitTwo loaded]", events.toString());
        assertEquals(2, AdCache.getInstance().countAds("unitTwo"));
    }

    @Test
    public void deprecatedPreviewByIdOrUrl() throws Exception {
        CysaRel cysaRel = CysaRel.getInstance();
        // The listener-first overloads take an ad id or a page URL and store the result under the
        // fixed key test_2uid_test; an id the stub does not know fails with -1.
        cysaRel.requestCysaRel(new Recorder("test"), "missing7");
        waitFor("test failed -1 ads id error.");
        cysaRel.requestCysaRel(new Recorder("test"), "ad42");
        waitFor("test loaded");
        assertTrue(AdCache.getInstance().getAdConfig("test_2uid_test").getUrl().endsWith("/preview/ad42/video.html"));
        // Clearing the events keeps the next waitFor from matching the earlier test loaded entry.
        events.clear();
        cysaRel.requestCysaRel(new Recorder("test"), stub.baseUrl() + "/static/page/video.html");
        waitFor("test loaded");
        AdConfig config = AdCache.getInstance().getAdConfig("test_2uid_test");
        assertTrue(new File(config.getLocalUrl()).isFile());
        cysaRel.presentPlayableAd(new Recorder("test"));
        assertEquals("test_2uid_test", shadowOf(app).getNextStartedActivity().getStringExtra("extra_parc"));

        // Nothing is expected to listen on loopback port 1, so loading fails with 5002 and the
        // record's cache folder is removed.
        cysaRel.requestCysaRel(new Recorder("test"), "http://127.0.0.1:1/video.html");
        waitFor("test failed 5002 network error");
        assertFalse(new File(CacheManager.getInstance().getCacheDir(), "test_2uid_test").exists());
    }
}
