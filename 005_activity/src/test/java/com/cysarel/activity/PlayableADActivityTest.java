/*
 * Robolectric tests that drive PlayableADActivity through ScreenTestBase: each test stores a
 * campaign, starts the screen, then acts as the WebView and its page by calling the WebViewClient
 * and the CysaRel JavaScript bridge. Assertions check the URLs the WebView loaded, view
 * visibility, the statuses the listener collected and which tracker requests reached the
 * AdServerStub server. Status callbacks are posted to the main looper, so checks on them come
 * after idle() or js().
 */
package com.cysarel.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.ContextWrapper;
import android.net.http.SslCertificate;
import android.net.http.SslError;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.SslErrorHandler;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import com.cysarel.model.Campaign;
import com.cysarel.utils.PrefsManager;
import com.cysarel.utils.StorageHelper;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDownloadManager;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class PlayableADActivityTest extends ScreenTestBase {

  /**
   * The force-close delay is 1 s (from store), the close delay 2 s and the install delay 3 s,
   * checked against the running looper clock: startAd by 0.5 s, force-close button shown between
   * 0.5 s and 1.5 s, showCloseButton by 2 s and showInstallButton by 3 s.
   */
  @Test
  public void startShowsStoredCampaignAndRunsItsDelays() throws Exception {
    Campaign c = store("s1");
    c.setCloseButtonDelay(2);
    c.setInstallButtonDelay(3);
    create("s1");
    assertEquals(c.getPlayableUrl(), lastUrl());
    // The show tracker is expected after create() alone, before start or any page load.
    awaitHits("s1", "show");
    controller.start().postCreate(null).resume().visible();
    // Simulates the page load finishing, which should swap the loading view for the WebView.
    shadowOf(activity.webView).getWebViewClient().onPageFinished(activity.webView, c.getPlayableUrl());
    assertEquals(View.VISIBLE, activity.webView.getVisibility());
    assertEquals(View.GONE, activity.loadingView.getVisibility());
    idle(500);
    assertEquals("javascript:startAd()", lastUrl());
    assertEquals(View.GONE, activity.closeButton.getVisibility());
    idle(1000);
    assertEquals(View.VISIBLE, activity.closeButton.getVisibility());
    idle(500);
    assertEquals("javascript:showCloseButton()", lastUrl());
    idle(1000);
    assertEquals("javascript:showInstallButton()", lastUrl());
  }

  @Test
  public void localPageIsPreferredAndUnknownIdFinishes() {
    store("s2").setPlayableFilePath("/data/ad/s2/index.html");
    create("s2");
    assertEquals("file:///data/ad/s2/index.html", lastUrl());
    // No campaign is stored under this id; idle(0) lets the posted UNKNOWN status and the finish
    // take effect.
    create("nope");
    idle(0);
    assertTrue(activity.isFinishing());
    assertEquals(Arrays.asList("nope:UNKNOWN"), statuses);
  }

  @Test
  public void forceCloseButtonOpensTurningDialog() throws Exception {
    Campaign c = store("f1");
    open("f1");
    // A reading of 90 degrees should put the close button at the top left; idle(1200) gets past
    // the 1 s force-close delay.
    activity.orientationListener.onOrientationChanged(90);
    idle(1200);
    assertEquals(View.VISIBLE, activity.closeButton.getVisibility());
    assertEquals(Gravity.LEFT | Gravity.TOP, ((FrameLayout.LayoutParams) activity.closeButton.getLayoutParams()).gravity);
    activity.closeButton.performClick();
    assertTrue(activity.closeDialog.isShowing());
    ViewGroup content = activity.closeDialog.findViewById(android.R.id.content);
    // Turning to 270 while the dialog shows should rotate its content by 90.
    activity.orientationListener.onOrientationChanged(270);
    assertEquals(90f, content.getChildAt(0).getRotation(), 0f);
    // Continue dismisses the dialog and keeps the screen; the next click reopens it, and Close
    // ends the screen.
    assertTrue(click(content, "Continue"));
    assertFalse(activity.closeDialog.isShowing());
    assertFalse(activity.isFinishing());
    activity.closeButton.performClick();
    assertTrue(click(content, "Close"));
    idle(0);
    assertTrue(activity.isFinishing());
    assertEquals(Arrays.asList("f1:PRESENT_SUCCESSFUL"), statuses);
    // A forced close is expected to set both fields to 3 and fire the close tracker.
    assertEquals(3, c.getPresentState());
    assertEquals(3, c.getCloseType());
    awaitHits("f1", "close");
  }

  @Test
  public void bridgePlaysVideoEndPageAndClose() throws Exception {
    Campaign c = store("b1");
    open("b1");
    // Past the 1 s force-close delay, so the GONE check below shows that loading the end page
    // hides the button again.
    idle(1200);
    js("mediationStart");
    js("mediationEnd");
    assertEquals(c.getEndPageUrl(), lastUrl());
    assertEquals(View.GONE, activity.closeButton.getVisibility());
    js("closeWebView");
    assertTrue(activity.isFinishing());
    assertEquals(Arrays.asList("b1:PRESENT_VIDEO_START", "b1:PRESENT_VIDEO_FINISHED", "b1:PRESENT_SUCCESSFUL"), statuses);
    awaitHits("b1", "show", "video_end", "end_show", "end_close");
    // Leaving through the end page fires end_close and not close.
    assertFalse(hit("b1", "close"));

    store("b2");
    open("b2");
    // b2 closes from the playable page without reaching the end page, so close fires and end_close
    // does not.
    js("MediapageClose");
    awaitHits("b2", "close");
    assertFalse(hit("b2", "end_close"));
  }

  @Test
  public void installOpensMarketWithSavedUserAgent() throws Exception {
    store("m1");
    open("m1");
    js("goInstallApp");
    // The expected market URI reuses the id parameter of the stored Play Store click URL.
    assertEquals("market://details?id=com.example.game", shadowOf(activity).getNextStartedActivity().getDataString());
    // The WebView's user agent is expected to be saved in preferences by the install action.
    assertEquals(activity.webView.getSettings().getUserAgentString(), PrefsManager.getInstance(app).getUserAgent("nil"));
    assertEquals(Arrays.asList("m1:PRESENT_LANDING_PAGE_INSTALL_BTN_CLICKED"), statuses);
    awaitHits("m1", "click", "redirect");
  }

  @Test
  public void directDownloadNeedsStorage() throws Exception {
    // Gives StorageHelper a real external files directory, so a storage path is available for the
    // download.
    StorageHelper.getInstance(app);
    Campaign c = store("d1");
    c.setDirectDownload(true);
    c.setClickUrl(stub.baseUrl() + "/static/d1/app.apk");
    open("d1");
    js("MediapageClick");
    ShadowDownloadManager downloads = shadowOf((DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE));
    assertEquals(1, downloads.getRequestCount());
    // The id saved under cysarel_prefs/download_id must name an enqueued request; the default of
    // -1 means nothing was saved.
    assertNotNull(downloads.getRequest(app.getSharedPreferences("cysarel_prefs", 0).getLong("download_id", -1)));
    awaitHits("d1", "click", "download_start", "redirect");

    // Replacing the singleton with a context that has no external files directory leaves a null
    // storage path; the second click then enqueues nothing and reports REQUIRE_STORAGE_PERMISSION
    // after the click status.
    StorageHelper.getInstance(new ContextWrapper(app) {
      @Override
      public File getExternalFilesDir(String type) {
        return null;
      }
    });
    js("MediapageClick");
    assertEquals(1, downloads.getRequestCount());
    assertEquals(Arrays.asList("d1:PRESENT_LANDING_PAGE_INSTALL_BTN_CLICKED", "d1:REQUIRE_STORAGE_PERMISSION",
            "d1:PRESENT_LANDING_PAGE_INSTALL_BTN_CLICKED"), statuses);
  }

  /**
   * Shadow whose enqueue throws SecurityException, as when storage permission is missing.
   */
  @Implements(DownloadManager.class)
  public static class DeniedDownloads extends ShadowDownloadManager {
    @Implementation
    @Override
    protected long enqueue(DownloadManager.Request request) {
      throw new SecurityException("denied");
    }
  }

  @Test
  @Config(shadows = DeniedDownloads.class)
  public void directDownloadWithoutPermissionAsksForIt() throws Exception {
    StorageHelper.getInstance(app);
    store("d2").setDirectDownload(true);
    open("d2");
    // The expected reaction is a runtime request for WRITE_EXTERNAL_STORAGE, with no
    // REQUIRE_STORAGE_PERMISSION status.
    js("goInstallApp");
    assertArrayEquals(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
            shadowOf(activity).getLastRequestedPermission().requestedPermissions);
    assertEquals(Arrays.asList("d2:PRESENT_LANDING_PAGE_INSTALL_BTN_CLICKED"), statuses);
  }

  @Test
  public void backKeySslDialogAndMedia() {
    Campaign c = store("k1");
    open("k1");
    WebViewClient client = shadowOf(activity.webView).getWebViewClient();
    shadowOf(activity.webView).setCanGoBack(true);
    KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
    // Before onPageFinished the back key must not move the WebView back.
    activity.onKeyDown(KeyEvent.KEYCODE_BACK, back);
    assertEquals(0, shadowOf(activity.webView).getGoBackInvocations());
    client.onPageFinished(activity.webView, c.getPlayableUrl());
    // After the load, with history available, back is consumed and goes back exactly once.
    assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, back));
    assertEquals(1, shadowOf(activity.webView).getGoBackInvocations());
    activity.webView.loadUrl(c.getEndPageUrl());
    // On the end page back is still consumed, but it neither goes back nor finishes the screen.
    assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, back));
    assertEquals(1, shadowOf(activity.webView).getGoBackInvocations());
    assertFalse(activity.isFinishing());

    final List<String> ssl = new ArrayList<>();
    SslErrorHandler handler = new SslErrorHandler() {
      @Override
      public void proceed() {
        ssl.add("proceed");
      }

      @Override
      public void cancel() {
        ssl.add("cancel");
      }
    };
    SslCertificate cert = new SslCertificate("a", "b", "c", "d");
    // An expired certificate should open a dialog with only the negative button visible, and
    // pressing that button must cancel the handler.
    client.onReceivedSslError(activity.webView, handler, new SslError(SslError.SSL_EXPIRED, cert, c.getPlayableUrl()));
    AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
    assertEquals("The certificate has expired.", shadowOf(dialog).getMessage().toString());
    assertEquals(View.GONE, dialog.getButton(AlertDialog.BUTTON_POSITIVE).getVisibility());
    dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
    idle(0);
    assertEquals(Arrays.asList("cancel"), ssl);

    // Pausing and resuming the activity should pause and play the page's background music element
    // through JavaScript.
    controller.pause();
    assertEquals("javascript:$('#bgMusicPlayer').get(0).pause()", lastUrl());
    controller.resume();
    assertEquals("javascript:$('#bgMusicPlayer').get(0).play()", lastUrl());
  }
}
