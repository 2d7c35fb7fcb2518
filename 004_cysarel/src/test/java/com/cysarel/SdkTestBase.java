/*
 * Shared Robolectric base for the SDK tests. It starts one AdServerStub per test class and makes a
 * fresh CysaRel per test, aimed at the stub through the "cysarel.host" property. Its Rec listener
 * turns every callback into a string. Tests wait with waitUntil, which keeps idling the main
 * looper so posted callbacks run. Helpers load and present units, switch connectivity, call the
 * page's JavaScript bridge and block the cache directory.
 */
package com.cysarel;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.webkit.WebView;

import com.cysarel.activity.PlayableADActivity;
import com.cysarel.stubs.AdServerStub;
import com.cysarel.utils.SdkInitializer;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.lang.reflect.Method;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

/** Stand-in, a fresh CysaRel on this test's application, and a listener that records every callback. */
@RunWith(RobolectricTestRunner.class)
public abstract class SdkTestBase {
    protected static AdServerStub stub;
    protected Application app;
    protected CysaRel sdk;
    /**
     * CopyOnWriteArrayList lets the test thread iterate in count and contains while callbacks add
     * to the list, without ConcurrentModificationException.
     */
    protected final List<String> events = new CopyOnWriteArrayList<>();
    protected final Rec rec = new Rec();

    @BeforeClass
    public static void startStub() throws Exception {
        stub = AdServerStub.start();
    }

    @AfterClass
    public static void stopStub() {
        stub.stop();
    }

    @Before
    public void setUpSdk() {
        // Reset before every test, because some tests point the property elsewhere and leave it
        // that way.
        System.setProperty("cysarel.host", stub.baseUrl());
        app = RuntimeEnvironment.getApplication();
        // CysaRel keeps the first context it gets; each test has a new application
        ReflectionHelpers.setStaticField(CysaRel.class, "instance", null);
        sdk = CysaRel.init(app, "app1");
        // Auto-load starts off so retries and reloads add no unexpected requests; the tests that
        // need it turn it on.
        sdk.setAutoLoadAd(false);
    }

    protected void waitUntil(Callable<Boolean> done) throws Exception {
        // Polls up to 500 rounds 20 ms apart, about 10 seconds, running pending main-looper tasks
        // each round; the final assert fails the test on timeout.
        for (int i = 0; i < 500 && !done.call(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertTrue(done.call());
    }

    protected void await(final String event) throws Exception {
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return events.contains(event);
            }
        });
    }

    protected void awaitHit(final String path) throws Exception {
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return stub.trackerHits().contains(stub.baseUrl() + path);
            }
        });
    }

    protected int requests(String unit) {
        int n = 0;
        for (Map<String, String> r : stub.requests()) {
            n += unit.equals(r.get("ad_unit_id")) ? 1 : 0;
        }
        return n;
    }

    protected int count(String event) {
        int n = 0;
        for (String e : events) {
            n += e.equals(event) ? 1 : 0;
        }
        return n;
    }

    protected void awaitCount(final String event, final int n) throws Exception {
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return count(event) >= n;
            }
        });
    }

    protected void load(String unit) throws Exception {
        // Waits for one more "finished" than before, so earlier finishes from other units do not
        // count; a load that fails makes this time out.
        int before = count("finished");
        sdk.requestCysaRel(unit, rec);
        awaitCount("finished", before + 1);
    }

    protected ActivityController<PlayableADActivity> present(String unit) throws Exception {
        load(unit);
        sdk.presentPlayableAD(unit, rec);
        // Builds but does not create the ad screen from the intent that presentPlayableAD started,
        // leaving the lifecycle steps to the caller.
        return Robolectric.buildActivity(PlayableADActivity.class, shadowOf(app).getNextStartedActivity());
    }

    protected PlayableADActivity open(String unit) throws Exception {
        return present(unit).setup().get();
    }

    private NetworkInfo network;

    protected void setNetwork(boolean on) {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Turning off saves the active NetworkInfo in this field so a later call with true can
        // restore it; true with no earlier off call installs the field's initial null.
        network = on ? network : cm.getActiveNetworkInfo();
        shadowOf(cm).setActiveNetworkInfo(on ? network : null);
    }

    protected static WebView webView(PlayableADActivity activity) {
        return ReflectionHelpers.getField(activity, "webView");
    }

    protected static void js(PlayableADActivity activity, String call) throws Exception {
        // Gets the object the screen registered for JavaScript under "CysaRel" and invokes the
        // named no-argument method, as the page script would.
        Object bridge = shadowOf(webView(activity)).getJavascriptInterface("CysaRel");
        Method method = bridge.getClass().getMethod(call);
        method.setAccessible(true);
        method.invoke(bridge);
    }

    /** A plain file where the cache dir belongs, as when external storage cannot be written. */
    protected void blockCacheDir() throws Exception {
        // getCacheDir must still be non-null here. Re-running init once a plain file sits at the
        // path makes mkdirs fail, so the cache dir becomes null and storage-dependent steps report
        // 4001.
        File cache = new File(SdkInitializer.getInstance().getCacheDir());
        delete(cache);
        assertTrue(cache.createNewFile());
        SdkInitializer.getInstance().init();
    }

    private static void delete(File file) {
        File[] children = file.listFiles();
        // Children are deleted first because File.delete cannot remove a non-empty directory;
        // listFiles returns null for a plain file, which ends the recursion.
        for (int i = 0; children != null && i < children.length; i++) {
            delete(children[i]);
        }
        file.delete();
    }

    /**
     * One object serves all four listener interfaces. The multi-unit callbacks record with a
     * "multi:" prefix and the unit id, and several of them record nothing.
     */
    protected class Rec implements PlayPreloadingListener, PlayLoadingListener, MultiPlayPreloadingListener, MultiPlayLoadingListener {
        public void onLoadFinished() { events.add("finished"); }
        public void onLoadFailed(int code, String msg) { events.add("failed:" + code + ":" + msg); }
        public void onVideoStart() { events.add("start"); }
        public void onVideoFinished() { events.add("end"); }
        public void cysaRelIncentive() { events.add("incentive"); }
        public void onAdsError(int code, String msg) { events.add("error:" + code); }
        public void onLandingPageInstallBtnClicked() { events.add("install"); }
        public void onAdClosed() { events.add("closed"); }
        public void onLoadFinished(String unitId) { events.add("multi:finished:" + unitId); }
        public void onLoadFailed(String unitId, int code, String msg) { events.add("multi:failed:" + unitId + ":" + code); }
        public void onVideoStart(String unitId) { events.add("multi:start:" + unitId); }
        public void onVideoFinished(String unitId) { }
        public void cysaRelIncentive(String unitId) { }
        public void onAdsError(String unitId, int code, String msg) { }
        public void onLandingPageInstallBtnClicked(String unitId) { }
        public void onAdClosed(String unitId) { }
    }
}
