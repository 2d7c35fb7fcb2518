/*
 * Robolectric tests that drive PlayableADActivity end to end through the SDK. A test loads and
 * presents a unit, then builds the activity from the intent the SDK started. It plays the ad
 * page's side by calling the "CysaRel" JavaScript bridge methods by reflection, firing
 * onPageFinished and answering evaluateJavascript callbacks with JSON. Finally it checks tracker
 * URLs on the stub, listener events, close-button placement and whether the activity finishes. The
 * helpers rely on the activity's package-visible webView, closeButton, dialog and adData fields.
 */
package com.cysarel.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.Intent;
import android.net.http.SslCertificate;
import android.net.http.SslError;
import android.os.Environment;
import android.os.Looper;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.SslErrorHandler;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.cysarel.TestBase;
import com.cysarel.manager.AdManager;

import java.lang.reflect.Method;
import java.time.Duration;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PlayableADActivityTest extends TestBase {
    private ActivityController<PlayableADActivity> controller;
    private PlayableADActivity activity;

    /**
     * Every test assigns controller, through open, openStarted or directly, so this pauses the
     * last activity the test built.
     */
    @After
    public void pause() {
        controller.pause();
    }

    /** Loads and presents the unit, opens the ad screen the SDK started; returns the URL it loaded first. */
    private String open(String unit) throws Exception {
        load(unit);
        present(unit);
        return openStarted();
    }

    private String openStarted() {
        // getNextStartedActivity returns the intent the SDK fired on present. The URL is read
        // right after create and before start and resume, so it is the page loaded during
        // creation.
        controller = Robolectric.buildActivity(PlayableADActivity.class, shadowOf(app).getNextStartedActivity()).create();
        activity = controller.get();
        String url = shadowOf(activity.webView).getLastLoadedUrl();
        controller.start().postCreate(null).resume().visible();
        return url;
    }

    private void js(String method) throws Exception {
        Object bridge = shadowOf(activity.webView).getJavascriptInterface("CysaRel");
        // Bridge methods are looked up by name and made accessible before invoking; idling
        // afterwards runs whatever the call posted to the main thread.
        Method m = bridge.getClass().getMethod(method);
        m.setAccessible(true);
        m.invoke(bridge);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void pageFinished(String path) {
        shadowOf(activity.webView).getWebViewClient().onPageFinished(activity.webView, "file://" + path);
    }

    private void answerJs(String value) {
        // Answers the most recent evaluateJavascript call with the given JSON string.
        shadowOf(activity.webView).getLastEvaluatedJavascriptCallback().onReceiveValue(value);
    }

    private int closeGravity() {
        return ((FrameLayout.LayoutParams) activity.closeButton.getLayoutParams()).gravity;
    }

    /**
     * Finishes loading the ad page and answers the orientation query. A click right after that
     * must return false from performClick, meaning no click listener is attached yet. idleFor then
     * advances the main looper clock by 5 seconds so the countdown can complete.
     */
    private void countDownClose(String orientation) {
        pageFinished(activity.adData.getLocalAdPagePath());
        answerJs("{\"orientation\":\"" + orientation + "\",\"angle\":90}");
        assertTrue(activity.closeButton.getVisibility() == View.VISIBLE && !activity.closeButton.performClick());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
    }

    private boolean back() {
        // Only the ACTION_DOWN result is returned; the matching ACTION_UP is sent so the key pair
        // is complete.
        boolean handled = activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        return handled;
    }

    private static View find(View view, String text) {
        // Depth-first search that stops at the first TextView whose text equals the given string,
        // or returns null.
        View found = view instanceof TextView && text.contentEquals(((TextView) view).getText()) ? view : null;
        for (int i = 0; found == null && view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            found = find(((ViewGroup) view).getChildAt(i), text);
        }
        return found;
    }

    @Test
    public void playsLocalPageThroughEndCardInstallAndClose() throws Exception {
        String loaded = open("u_play");
        assertEquals("file://" + activity.adData.getLocalAdPagePath(), loaded);
        waitForHit("video_start?unit=u_play&replay_num=0&client_timestamp=");
        js("mediationStart");
        js("replay");
        waitForHit("video_start?unit=u_play&replay_num=1&");
        js("mediationEnd");
        assertEquals("file://" + activity.adData.getLocalEndCardPath(), shadowOf(activity.webView).getLastLoadedUrl());
        answerJs("{\"events\":[{\"center\":{\"x\":1,\"y\":2},\"videoTime\":3}]}");
        waitForHit("behavior_trajectory?unit=u_play&touch_events=x,y,t:1.0,2.0,3.0:&replay_num=1&");
        waitForHit("video_end?unit=u_play&replay_num=1&");
        waitForHit("landing_presented?unit=u_play&replay_num=1&landing_page=rigid&");
        pageFinished(activity.adData.getLocalEndCardPath());
        assertEquals(View.GONE, activity.closeButton.getVisibility());
        js("goInstallApp");
        assertEquals("market://details?id=com.example.game", shadowOf(app).getNextStartedActivity().getDataString());
        waitForHit("redirect?unit=u_play&replay_num=1&landing_page=rigid&");
        js("closeWebView");
        waitForHit("landing_dismissed?unit=u_play&replay_num=1&landing_page=rigid&");
        assertEquals("[u_play loaded, u_play start, u_play finished, u_play error 3005, u_play incentive]", events.toString());
        assertTrue(activity.isFinishing());
        assertEquals(0, AdManager.getInstance().getAdCount("u_play"));
    }

    @Test
    @SuppressWarnings("deprecation")
    public void previewWithoutCloseTrackerClosesBeforeEndCard() throws Exception {
        // Deprecated overloads take the listener first and an ad id, and present without a unit;
        // MediapageClose ends a preview at once with the reward callback.
        sdk().requestCysaRel(new Rec("preview"), "42");
        waitForEvent("preview loaded");
        sdk().presentPlayableAd(new Rec("preview"));
        openStarted();
        js("MediapageClose");
        assertTrue(events.contains("preview incentive") && activity.isFinishing());
    }

    @Test
    public void animatedEndCardPlacesCloseForOrientationAndCloses() throws Exception {
        open("u_anim");
        js("animatedEndCard");
        waitForHit("landing_presented?unit=u_anim&replay_num=0&landing_page=animated&");
        // A LANDSCAPE answer with angle -90 puts the close button at top left, and the button then
        // has a click listener.
        answerJs("{\"orientation\":\"LANDSCAPE\",\"angle\":-90}");
        assertEquals(Gravity.TOP | Gravity.LEFT, closeGravity());
        assertTrue(activity.closeButton.performClick());
        waitForHit("landing_dismissed?unit=u_anim&replay_num=0&landing_page=animated&");
        assertTrue(events.contains("u_anim finished") && events.contains("u_anim incentive") && activity.isFinishing());
    }

    @Test
    public void closeCountsDownThenAsksBeforeClosingAndBackKeyStays() throws Exception {
        open("u_close");
        countDownClose("PORTRAIT");
        // In portrait after the countdown the button sits top right. Back is consumed without
        // finishing. Once the WebView can go back, back calls goBack exactly once.
        assertEquals(Gravity.TOP | Gravity.RIGHT, closeGravity());
        assertTrue(back() && !activity.isFinishing());
        shadowOf(activity.webView).setCanGoBack(true);
        back();
        assertEquals(1, shadowOf(activity.webView).getGoBackInvocations());

        assertTrue(activity.closeButton.performClick() && activity.dialog.isShowing());
        // Choosing "Close" in the exit dialog force-closes. Answering "{}" with no touch events
        // reports the trajectory as -1,-1,-1, and the reward callback still fires.
        find(activity.dialog.getWindow().getDecorView(), "Close").performClick();
        answerJs("{}");
        waitForHit("force_close?unit=u_close&client_timestamp=");
        waitForHit("behavior_trajectory?unit=u_close&touch_events=x,y,t:-1,-1,-1:&replay_num=0&");
        assertTrue(events.contains("u_close incentive") && activity.isFinishing());
    }

    @Test
    public void directCloseSkipsTheDialog() throws Exception {
        open("direct_1");
        countDownClose("LANDSCAPE");
        // For this unit a landscape answer puts the button bottom right, and a click closes
        // directly without showing the exit dialog.
        assertEquals(Gravity.BOTTOM | Gravity.RIGHT, closeGravity());
        activity.closeButton.performClick();
        assertFalse(activity.dialog.isShowing());
        waitForHit("force_close?unit=direct_1&");
        assertTrue(events.contains("direct_1 incentive") && activity.isFinishing());
    }

    @Test
    public void apkInstallDownloadsOnlyWithStorage() throws Exception {
        open("apk_1");
        js("MediapageClick");
        // Without mounted external storage a click reports error 4001, the storage status, and
        // enqueues no download.
        waitForEvent("apk_1 error 4001");
        waitForHit("click?unit=apk_1&replay_num=0&");
        DownloadManager dm = activity.getSystemService(DownloadManager.class);
        assertEquals(0, shadowOf(dm).getRequestCount());

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        js("goInstallApp");
        // Once storage is mounted the APK at the stub's /static/apk_1/app.apk path is enqueued in
        // DownloadManager.
        assertEquals(stub.baseUrl() + "/static/apk_1/app.apk", shadowOf(shadowOf(dm).getRequest(0)).getUri().toString());
        waitForHit("download_start?unit=apk_1&replay_num=0&");
    }

    @Test
    public void videoFailureAndMissingAdFinishWithUnknown() throws Exception {
        open("u_fail");
        js("videoDidFailLoading");
        // A failing video reports error -1, the UNKNOWN status, and finishes the screen.
        waitForEvent("u_fail error -1");
        assertTrue(activity.isFinishing());

        present("gone");
        controller = Robolectric.buildActivity(PlayableADActivity.class,
                new Intent(app, PlayableADActivity.class).putExtra("extra_parc", "gone_2uid_1")).setup();
        waitForEvent("gone error -1");
        assertTrue(controller.get().isFinishing());
    }

    @Test
    public void sslErrorCancelsAndBackLeavesWhileLoading() throws Exception {
        open("u_ssl");
        final boolean[] cancelled = new boolean[1];
        SslErrorHandler handler = new SslErrorHandler() {
            @Override
            public void cancel() {
                cancelled[0] = true;
            }
        };
        // An expired-certificate error shows a dialog with only the negative button visible;
        // clicking it must cancel the SslErrorHandler.
        shadowOf(activity.webView).getWebViewClient().onReceivedSslError(activity.webView, handler,
                new SslError(SslError.SSL_EXPIRED, (SslCertificate) null, "https://x"));
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals("The certificate has expired.", shadowOf(dialog).getMessage());
        assertEquals(View.GONE, dialog.getButton(AlertDialog.BUTTON_POSITIVE).getVisibility());
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(cancelled[0]);

        // Back at this point finishes the activity instead of being consumed.
        back();
        assertTrue(activity.isFinishing());
    }
}
