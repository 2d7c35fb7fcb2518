package com.cysarel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;

import com.cysarel.activity.PlayableADActivity;
import com.cysarel.manager.AdManager;
import com.cysarel.model.AdData;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CysaRelTest extends TestBase {

    @Test
    public void initKeepsOneInstanceAndTakesNewAppId() throws Exception {
        CysaRel first = CysaRel.getInstance();
        assertSame(first, CysaRel.init(app, "app2"));
        load("u_init");
        assertEquals("app2", stub.requests().get(0).get("app_id"));
        assertEquals("u_init", stub.requests().get(0).get("ad_unit_id"));
    }

    @Test
    public void requestDownloadsAdPagesAndReportsLoaded() throws Exception {
        load("u_load");
        AdData ad = AdManager.getInstance().getAvailableAd("u_load").getInfo();
        assertTrue(new File(ad.getLocalAdPagePath()).isFile());
        String endCard = new String(java.nio.file.Files.readAllBytes(new File(ad.getLocalEndCardPath()).toPath()), "UTF-8");
        assertTrue(endCard, endCard.contains("file://") && !endCard.contains(stub.baseUrl()));
    }

    @Test
    public void requestFailuresReachListenerAndReleaseAd() throws Exception {
        setNetwork(false);
        CysaRel.getInstance().requestCysaRel("u_net", new Rec("u_net"));
        waitForEvent("u_net failed 5002");
        setNetwork(true);

        File blocker = new File(Environment.getExternalStorageDirectory(), "cysarel");
        blocker.delete();
        assertTrue(blocker.createNewFile());
        CysaRel.getInstance().requestCysaRel("u_store", new Rec("u_store"));
        waitForEvent("u_store failed 4001");
        assertTrue(blocker.delete());

        load("u_fill");
        CysaRel.getInstance().requestCysaRel("u_fill", new Rec("u_fill"));
        waitForEvent("u_fill failed 2004");

        CysaRel.getInstance().requestCysaRel("nofill_1", new Rec("nofill_1"));
        waitForEvent("nofill_1 failed 2005");

        System.setProperty("cysarel.host", stub.baseUrl() + "/static/html");
        CysaRel.getInstance().requestCysaRel("u_parse", new Rec("u_parse"));
        waitForEvent("u_parse failed 2001");
        System.setProperty("cysarel.host", stub.baseUrl());


        for (String unit : new String[]{"nofill_1", "u_parse", "u_store"}) {
            assertEquals(unit, 0, AdManager.getInstance().getAdCount(unit));
        }
    }

    @Test
    public void presentStartsAdScreenForLoadedAd() throws Exception {
        CysaRel.getInstance().presentPlayableAD("u_show", new Rec("u_show"));
        waitForEvent("u_show error 3004");
        assertFalse(CysaRel.getInstance().canPresentAd("u_show"));

        load("u_show");
        assertTrue(CysaRel.getInstance().canPresentAd("u_show"));
        setNetwork(false);
        CysaRel.getInstance().presentPlayableAD("u_show", new Rec("u_show"));
        waitForEvent("u_show error 5002");
        setNetwork(true);
        assertNull(shadowOf(app).getNextStartedActivity());

        CysaRel.getInstance().presentPlayableAD("u_show", new Rec("u_show"));
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(PlayableADActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(AdManager.getInstance().getAvailableAd("u_show").getTag(), started.getStringExtra("extra_parc"));
    }

    @Test
    public void multiListenersHearEveryUnit() throws Exception {
        CysaRel.getInstance().setMultiPreloadingListener(new Rec("multi"));
        CysaRel.getInstance().setMultiLoadingListener(new SimpleMultiPlayLoadingListener() {
            @Override
            public void onAdsError(String adId, int errorCode, String message) {
                events.add("multi error " + adId + " " + errorCode);
            }
        });
        CysaRel.getInstance().requestCysaRel("u_multi", null);
        CysaRel.getInstance().requestCysaRel("nofill_multi", null);
        CysaRel.getInstance().presentPlayableAD("u_none", null);
        waitFor(() -> events.size() == 3);
        assertTrue(events.toString(), events.contains("multi loaded u_multi")
                && events.contains("multi failed nofill_multi 2005") && events.contains("multi error u_none 3004"));
    }

    @Test
    public void cacheCountKeepsThatManyAdsPerUnit() throws Exception {
        CysaRel.getInstance().setCacheCountPerUnitId(2);
        CysaRel.getInstance().requestCysaRel("u_two", new Rec("u_two"));
        waitFor(() -> events.size() == 2 && events.get(1).equals("u_two loaded"));
        assertEquals(2, AdManager.getInstance().getAdCount("u_two"));
        assertEquals(2, stub.requests().size());
        CysaRel.getInstance().requestCysaRel("u_two", new Rec("u_two"));
        waitForEvent("u_two failed 2004");
    }

    @Test
    @SuppressWarnings("deprecation")
    public void deprecatedPreviewLoadsPageUrlOrIdThenPresents() throws Exception {
        CysaRel.getInstance().requestCysaRel(new Rec("url"), stub.baseUrl() + "/static/p/video.html");
        waitForEvent("url loaded");
        assertEquals(stub.baseUrl() + "/static/preview.html", AdManager.getInstance().getAdData("test_2uid_test").getEndCardUrl());

        CysaRel.getInstance().requestCysaRel(new Rec("id"), "42");
        waitForEvent("id loaded");
        assertEquals(stub.baseUrl() + "/static/preview/42/video.html", AdManager.getInstance().getAdData("test_2uid_test").getAdPageUrl());

        CysaRel.getInstance().requestCysaRel(new Rec("missing"), "missing_1");
        waitForEvent("missing failed -1");

        CysaRel.getInstance().presentPlayableAd(new Rec("test"));
        assertEquals("test_2uid_test", shadowOf(app).getNextStartedActivity().getStringExtra("extra_parc"));
    }
}
