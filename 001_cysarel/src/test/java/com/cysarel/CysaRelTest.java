/*
 * Robolectric tests that drive the SDK against the stub from TestBase and check the codes
 * listeners receive, what stays in AdManager and which activity starts. Expected codes are the
 * StatusCode numbers, e.g. 5002 network error, 4001 storage, 2005 no ad, 3004 not preloaded, 2004
 * filled and -1 unknown.
 */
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

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CysaRelTest extends TestBase {

    @Test
    public void initKeepsOneInstanceAndTakesNewAppId() throws Exception {
        // init on an existing SDK returns the same object, yet the next request carries the new
        // app id.
        assertSame(sdk(), CysaRel.init(app, "app2"));
        load("u_init");
        assertEquals("app2", stub.requests().get(0).get("app_id"));
    }

    @Test
    public void requestDownloadsPagesThenReportsLoaded() throws Exception {
        load("u_load");
        assertTrue(sdk().canPresentAd("u_load"));
        File endCard = new File(AdManager.getInstance().getAvailableAd("u_load").getInfo().getLocalEndCardPath());
        String html = new String(Files.readAllBytes(endCard.toPath()), "UTF-8");
        assertTrue(html, html.contains("file://") && !html.contains(stub.baseUrl() + "/static/")
                && html.contains("<a href=\"" + stub.baseUrl() + "/store/details?id=com.example.game\">"));
    }

    @Test
    public void requestFailuresReachListenerAndReleaseAd() throws Exception {
        setNetwork(false);
        request("u_net");
        waitForEvent("u_net failed 5002");
        setNetwork(true);

        // A plain file in place of the cache root makes the cache directory impossible to create,
        // which ResourceDownloadTask reports as 4001.
        File blocker = new File(Environment.getExternalStorageDirectory(), "cysarel");
        assertTrue(blocker.delete() && blocker.createNewFile());
        request("u_store");
        waitForEvent("u_store failed 4001");
        assertTrue(blocker.delete());

        request("nofill_1");
        waitForEvent("nofill_1 failed 2005");

        // Pointing the host at an HTML page gives a 200 response that is not ad JSON, so the
        // request succeeds but parsing fails; the failure is expected with code 2001.
        System.setProperty("cysarel.host", stub.baseUrl() + "/static/html");
        request("u_parse");
        waitForEvent("u_parse failed 2001");

        // No failed request may leave an ad of its unit in the pool.
        for (String unit : new String[]{"nofill_1", "u_parse", "u_store"}) {
            assertEquals(unit, 0, AdManager.getInstance().getAdCount(unit));
        }
    }

    @Test
    public void presentStartsAdScreenForLoadedAd() throws Exception {
        present("u_show");
        waitForEvent("u_show error 3004");
        assertFalse(sdk().canPresentAd("u_show"));

        // Once loaded, presenting offline must report 5002 and start nothing; online it starts
        // PlayableADActivity with the ad's tag in extra_parc.
        load("u_show");
        assertTrue(sdk().canPresentAd("u_show"));
        setNetwork(false);
        present("u_show");
        waitForEvent("u_show error 5002");
        assertNull(shadowOf(app).getNextStartedActivity());

        setNetwork(true);
        present("u_show");
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(PlayableADActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(AdManager.getInstance().getAvailableAd("u_show").getTag(), started.getStringExtra("extra_parc"));
    }

    @Test
    public void multiListenersHearEveryUnit() throws Exception {
        sdk().setMultiPreloadingListener(new Rec("multi"));
        sdk().setMultiLoadingListener(new SimpleMultiPlayLoadingListener() {
            @Override
            public void onAdsError(String adId, int errorCode, String message) {
                events.add("multi error " + adId + " " + errorCode);
            }
        });
        // Two requests and one present for a unit never loaded must yield exactly three events on
        // the multi listeners, each naming its unit.
        sdk().requestCysaRel("u_multi", null);
        sdk().requestCysaRel("nofill_multi", null);
        sdk().presentPlayableAD("u_none", null);
        waitFor(() -> events.size() == 3);
        assertTrue(events.toString(), events.contains("multi loaded u_multi")
                && events.contains("multi failed nofill_multi 2005") && events.contains("multi error u_none 3004"));
    }

    @Test
    public void cacheCountKeepsThatManyAdsPerUnit() throws Exception {
        sdk().setCacheCountPerUnitId(2);
        request("u_two");
        // With a count of 2, one request fills the pool with two ads of the unit, so the test
        // waits for the second loaded event.
        waitFor(() -> events.size() == 2 && events.get(1).equals("u_two loaded"));
        assertEquals(2, AdManager.getInstance().getAdCount("u_two"));
        request("u_two");
        waitForEvent("u_two failed 2004");
        // A request while the unit already holds two ads fails with 2004 without reaching the
        // server, so the stub still has only two requests.
        assertEquals(2, stub.requests().size());
    }

    @Test
    @SuppressWarnings("deprecation")
    public void deprecatedPreviewLoadsPageUrlOrIdThenPresents() throws Exception {
        // The deprecated request takes a page URL or an id and stores the preview ad under the
        // fixed tag test_2uid_test, whose unit id is test.
        sdk().requestCysaRel(new Rec("url"), stub.baseUrl() + "/static/p/video.html");
        waitForEvent("url loaded");
        assertEquals(stub.baseUrl() + "/static/preview.html", AdManager.getInstance().getAdData("test_2uid_test").getEndCardUrl());

        sdk().requestCysaRel(new Rec("id"), "42");
        waitForEvent("id loaded");
        assertEquals(stub.baseUrl() + "/static/preview/42/video.html", AdManager.getInstance().getAdData("test_2uid_test").getAdPageUrl());

        sdk().requestCysaRel(new Rec("missing"), "missing_1");
        // An unknown id fails with -1, UNKNOWN.
        waitForEvent("missing failed -1");

        // The deprecated present takes no unit and starts the activity with the preview ad's tag.
        sdk().presentPlayableAd(new Rec("test"));
        assertEquals("test_2uid_test", shadowOf(app).getNextStartedActivity().getStringExtra("extra_parc"));
    }
}
