/*
 * Base for SDK tests under Robolectric. Before each test it starts the AdServerStub if needed and
 * points the SDK's host property at it. It also marks external storage mounted, resets the CysaRel
 * singleton and initialises a fresh one. Callbacks arrive through Recorder as plain strings in
 * events. The wait helpers pump the main looper until an event or tracker hit shows up, then
 * assert on it.
 */
package com.cysarel;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Environment;
import android.os.Looper;

import com.cysarel.stubs.AdServerStub;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

/** Shared stand-in, a fresh CysaRel on each test's application, and a recording listener. */
@RunWith(RobolectricTestRunner.class)
public abstract class AdTestBase {
    /**
     * Static, so the server is started at most once while this class is loaded and is reused by
     * later tests.
     */
    protected static AdServerStub stub;
    /**
     * Synchronized because callbacks may add from other threads while waitUntil scans the list.
     */
    protected final List<String> events = Collections.synchronizedList(new ArrayList<String>());
    protected Application app;

    @Before
    public void setUpCysaRel() throws Exception {
        if (stub == null) {
            stub = AdServerStub.start();
        }
        System.setProperty("cysarel.host", stub.baseUrl());
        app = RuntimeEnvironment.getApplication();
        // Without a mounted state, getCacheDir returns "" and every preload would report
        // REQUIRE_STORAGE_PERMISSION.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Clears the static INSTANCE field so the init below does not meet the previous test's
        // CysaRel.
        Field instance = CysaRel.class.getDeclaredField("INSTANCE");
        instance.setAccessible(true);
        instance.set(null, null);
        CysaRel.init(app, "key");
        // No multi listener receives events unless the test sets one.
        CysaRel.getInstance().setMultiPreloadingListener(null);
        CysaRel.getInstance().setMultiLoadingListener(null);
    }

    /**
     * Up to 500 rounds of 20 ms (about 10 s), idling the main looper so main-thread callbacks run;
     * it does not fail by itself.
     */
    protected void waitUntil(Callable<Boolean> done) throws Exception {
        for (int i = 0; i < 500 && !done.call(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    /**
     * The assertion after the wait turns a timeout into a failure whose message lists the events
     * seen so far.
     */
    protected void waitFor(String event) throws Exception {
        waitUntil(() -> events.contains(event));
        assertTrue(event + " in " + events, events.contains(event));
    }

    protected void waitForHit(String part) throws Exception {
        // Searches the whole hits list's text, so the part may match anywhere in any hit.
        waitUntil(() -> stub.trackerHits().toString().contains(part));
        assertTrue(part + " in " + stub.trackerHits(), stub.trackerHits().toString().contains(part));
    }

    /**
     * Fails the test unless the unit reports loaded within the wait.
     */
    protected void load(String unitId) throws Exception {
        CysaRel.getInstance().requestCysaRel(unitId, new Recorder(unitId));
        waitFor(unitId + " loaded");
    }

    protected static void call(Object target, String method) throws Exception {
        Method m = target.getClass().getMethod(method);
        m.setAccessible(true);
        m.invoke(target);
    }

    /**
     * Implements all four listener types, so one object can serve as a single or multi listener.
     * Single-unit events read "name loaded", and multi events add the unit, e.g. Recorder("m") on
     * a demo_unit load records "m demo_unit loaded". The single onAdsError drops the message.
     */
    public class Recorder implements PlayPreloadingListener, PlayLoadingListener,
            MultiPlayPreloadingListener, MultiPlayLoadingListener {
        private final String name;

        public Recorder(String name) {
            this.name = name;
        }

        public void onLoadFinished() { events.add(name + " loaded"); }
        public void onLoadFailed(int code, String message) { events.add(name + " failed " + code + " " + message); }
        public void onVideoStart() { events.add(name + " start"); }
        public void onVideoFinished() { events.add(name + " end"); }
        public void cysaRelIncentive() { events.add(name + " incentive"); }
        public void onAdsError(int code, String message) { events.add(name + " error " + code); }
        public void onLoadFinished(String unitId) { events.add(name + " " + unitId + " loaded"); }
        public void onLoadFailed(String unitId, int code, String message) { events.add(name + " " + unitId + " failed " + code); }
        public void onVideoStart(String unitId) { events.add(name + " " + unitId + " start"); }
        public void onVideoFinished(String unitId) { events.add(name + " " + unitId + " end"); }
        public void cysaRelIncentive(String unitId) { events.add(name + " " + unitId + " incentive"); }
        public void onAdsError(String unitId, int code, String message) { events.add(name + " " + unitId + " error " + code); }
    }
}
