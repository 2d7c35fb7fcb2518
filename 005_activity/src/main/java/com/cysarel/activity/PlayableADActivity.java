/*
 * Plays an HTML playable ad for one campaign in a full-screen WebView, started through start with
 * the campaign id in the intent extras. onCreate builds the views, looks up the campaign, fires
 * its show trackers and loads either the local file or the remote URL. PageClient reveals the page
 * when the landing URL finishes and then drives its JavaScript, while JsBridge receives the page's
 * calls for video start and end, install clicks and closing. After the campaign's force-close
 * delay a native close button appears and opens CloseDialog, whose Close path finishes the
 * activity. The rotation field is written by the orientation listener and read both for the dialog
 * and for where the close button is placed.
 */
package com.cysarel.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.hardware.SensorManager;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.OrientationEventListener;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ConsoleMessage;
import android.webkit.JavascriptInterface;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.cysarel.StatusReporter;
import com.cysarel.manager.CampaignManager;
import com.cysarel.model.Campaign;
import com.cysarel.constants.StatusCode;
import com.cysarel.utils.TrackingManager;
import com.cysarel.utils.StorageHelper;
import com.cysarel.utils.Logger;
import com.cysarel.utils.DeviceUtils;
import com.cysarel.utils.PrefsManager;

import java.io.IOException;
import java.io.InputStream;

public class PlayableADActivity extends Activity implements View.OnClickListener {
  private static final String TAG = "PlayableADActivity";

  private static final String EXTRA_PARC = "extra_parc";

  /**
   * Kept invisible behind the spinner until PageClient sees the landing URL finish.
   */
  WebView webView;
  View loadingView;
  ImageView closeButton;

  CloseDialog closeDialog;

  Campaign campaign;
  String campaignId;
  /**
   * Rotation code from the orientation listener, 0 to 3. It starts at 0 and keeps its last value
   * while the device angle is between two ranges.
   */
  int rotation = 0;

  OrientationEventListener orientationListener;
  float density;

  /**
   * Set once the end page is loaded, so closeWebView fires the end-page close trackers instead of
   * the normal close trackers.
   */
  boolean videoFinished;

  /**
   * While true, onKeyDown stops routing the back key into the page and lets the activity handle
   * it.
   */
  private boolean loadFailed;

  @Override
  @SuppressLint({"SetJavaScriptEnabled", "AddJavascriptInterface"})
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    density = getResources().getDisplayMetrics().density;

    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
      Logger.debug(TAG, "web contents debugging enable");
      WebView.setWebContentsDebuggingEnabled(Logger.debugEnabled);
    }

    FrameLayout.LayoutParams flp =
            new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.MATCH_PARENT);

    FrameLayout root = new FrameLayout(this);
    root.setBackgroundColor(Color.BLACK);
    root.setLayoutParams(flp);

    // FrameLayout draws later children on top, so this order puts the spinner and the close button
    // above the WebView.
    setupWebView(root);
    setupLoadingView(root);
    setupCloseButton(root);

    setupDialog();

    setContentView(root, flp);

    campaignId = getIntent().getStringExtra(EXTRA_PARC);
    campaign = CampaignManager.getInstance().getCampaign(campaignId);
    // The activity is finished and UNKNOWN is reported before any page is loaded, because every
    // later step reads the campaign.
    if (campaign == null) {
      finish();
      StatusReporter.getInstance().reportStatus(campaignId, StatusCode.UNKNOWN);
      return;
    }

    TrackingManager.getInstance().track(campaign.getShowTrackers());

    // A stored local file takes precedence over the remote URL. isLandingUrl accepts both forms,
    // so either load later reveals the page.
    if (TextUtils.isEmpty(campaign.getPlayableFilePath())) {
      webView.loadUrl(campaign.getPlayableUrl());
    } else {
      webView.loadUrl("file://" + campaign.getPlayableFilePath());
    }

    int forceCloseDelay = campaign.getForceCloseDelay();
    // The delay is in seconds plus 200 ms, so 3 gives 3200 ms and 0 gives 200 ms. A negative value
    // never shows the native close button.
    if (forceCloseDelay >= 0) {
      new Handler().postDelayed(new Runnable() {
        @Override
        public void run() {
          showCloseButton();
        }
      }, forceCloseDelay * 1000 + 200);
    }

    // Maps the device angle to a rotation code (0: portrait, 1, 2, 3) used for the dialog and close button.
    orientationListener = new OrientationEventListener(this, SensorManager.SENSOR_DELAY_NORMAL) {
      @Override
      public void onOrientationChanged(int orientation) {
        if (orientation == ORIENTATION_UNKNOWN) {
          return;
        }

        // For example, an angle of 90 gives code 2, so the dialog turns 270 degrees and a later
        // showCloseButton puts the button at the top left. Angles in the gaps, such as 45, leave
        // rotation unchanged.
        if (60 <= orientation && orientation <= 120) {
          rotation = 2;
          closeDialog.rotateContent(2);
        } else if (150 <= orientation && orientation <= 210) {
          rotation = 3;
          closeDialog.rotateContent(3);
        } else if (240 <= orientation && orientation <= 300) {
          rotation = 1;
          closeDialog.rotateContent(1);
        } else if (330 <= orientation || orientation <= 30) {
          rotation = 0;
          closeDialog.rotateContent(0);
        }
      }
    };
  }

  private void setupWebView(ViewGroup parent) {
    webView = new WebView(this);
    webView.setVisibility(View.INVISIBLE);
    webView.getSettings().setJavaScriptEnabled(true);
    // The page reaches the JsBridge methods through a global object of this name.
    webView.addJavascriptInterface(new JsBridge(), "CysaRel");
    webView.setWebViewClient(new PageClient());
    webView.setWebChromeClient(new ChromeClient());

    parent.addView(webView);

    // 记录UA
    PrefsManager.getInstance(this).saveUserAgent(webView.getSettings().getUserAgentString());
  }

  private void setupLoadingView(ViewGroup parent) {
    final int loadingViewSize = (int) (25 * density);

    loadingView = new ProgressBar(this);

    FrameLayout.LayoutParams flp =
            new FrameLayout.LayoutParams(loadingViewSize, loadingViewSize);
    flp.gravity = Gravity.CENTER;

    parent.addView(loadingView, flp);
  }

  private void setupCloseButton(ViewGroup parent) {
    closeButton = new ImageView(this);
    closeButton.setScaleType(ImageView.ScaleType.CENTER_CROP);

    // The asset icon is used when it can be opened; otherwise the platform's close drawable is
    // shown.
    Bitmap bitmap = loadCloseIcon();
    if (bitmap != null) {
      closeButton.setImageBitmap(bitmap);
    } else {
      // fallback system drawable
      closeButton.setImageResource(android.R.drawable.ic_menu_close_clear_cancel);
    }

    FrameLayout.LayoutParams closeParams = new FrameLayout.LayoutParams((int) (30 * density),
            (int) (30 * density));
    final int margin = (int) (5 * density);
    closeParams.setMargins(margin, margin, margin, margin);
    closeButton.setLayoutParams(closeParams);
    // Stays hidden until the force-close delay in onCreate calls showCloseButton.
    closeButton.setVisibility(View.GONE);
    closeButton.setOnClickListener(this);
    parent.addView(closeButton);
  }

  private void setupDialog() {
    closeDialog = new CloseDialog(this);
    // The listener reads campaign only when Close is tapped, which is after onCreate has confirmed
    // the campaign is non-null.
    closeDialog.setCloseListener(new CloseDialog.CloseListener() {
      @Override
      public void onClose() {
        campaign.setPresentState(3);
        campaign.setCloseType(3);
        StatusReporter.getInstance().reportStatus(campaignId, StatusCode.PRESENT_SUCCESSFUL);
        TrackingManager.getInstance().track(campaign.getCloseTrackers());
        finish();
      }
    });
  }

  private String buildMarketUrl(String clickTargetUrl) {
    if (TextUtils.isEmpty(clickTargetUrl)) {
      Logger.error(TAG, "parse clickTargetUrl error");
      return "";
    }
    String packageName = extractPackageName(clickTargetUrl);
    return "market://details?id=" + packageName;
  }

  private String extractPackageName(String clickTargetUrl) {
    String packageName = "";
    try {
      // Without an '=' the index is -1, so substring(0) keeps the whole trimmed URL as the package
      // name.
      int index = clickTargetUrl.indexOf("=");
      packageName = clickTargetUrl.substring(index + 1);
      packageName = packageName.trim();
    } catch (Exception ex) {
      Logger.error(TAG, "getPackageNameByUrl error:", ex);
    }
    return packageName;
  }

  @Override
  public void onClick(View v) {
    if (v == closeButton) {
      closeDialog.show();
    }
  }

  private void handleInstall() {
    TrackingManager.getInstance().track(campaign.getClickTrackers());
    // Click trackers always fire. A direct-download campaign enqueues the click URL with
    // DownloadManager, and any other campaign fires redirect trackers and opens the market link.
    if (campaign.isDirectDownload()) {
      String link = campaign.getClickUrl();
      if (!TextUtils.isEmpty(link)) {
        startDownload(link);
      }
    } else {
      TrackingManager.getInstance().track(campaign.getRedirectTrackers(), PrefsManager.getInstance(this).getUserAgent("nil"));
      try {
        String marketUrl = buildMarketUrl(campaign.getClickUrl());
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(marketUrl)));
      } catch (Exception e) {
        Toast.makeText(this, "Open App Market failed", Toast.LENGTH_SHORT).show();
        Logger.error(TAG, "open appsflyer 302 jump with location error", e);
      }
    }
    // Reported after either branch, including when the market could not be opened or the download
    // was not started.
    StatusReporter.getInstance().reportStatus(campaignId, StatusCode.PRESENT_LANDING_PAGE_INSTALL_BTN_CLICKED);
  }

  private void showCloseButton() {
    closeButton.setVisibility(View.VISIBLE);

    // Places the button in a corner chosen by the rotation at the time of the call. For example,
    // code 1 gives the bottom right and 0 gives the top right; later rotation changes do not move
    // it.
    switch (rotation) {
      case 1:
        FrameLayout.LayoutParams params1 =
                ((FrameLayout.LayoutParams) closeButton.getLayoutParams());
        params1.gravity = Gravity.RIGHT | Gravity.BOTTOM;
        closeButton.setLayoutParams(params1);
        break;
      case 2:
        FrameLayout.LayoutParams params2 =
                ((FrameLayout.LayoutParams) closeButton.getLayoutParams());
        params2.gravity = Gravity.LEFT | Gravity.TOP;
        closeButton.setLayoutParams(params2);
        break;
      case 3:
        FrameLayout.LayoutParams params3 =
                ((FrameLayout.LayoutParams) closeButton.getLayoutParams());
        params3.gravity = Gravity.LEFT | Gravity.BOTTOM;
        closeButton.setLayoutParams(params3);
        break;
      default:
        FrameLayout.LayoutParams params =
                ((FrameLayout.LayoutParams) closeButton.getLayoutParams());
        params.gravity = Gravity.RIGHT | Gravity.TOP;
        closeButton.setLayoutParams(params);
        break;
    }
  }

  private void hideCloseButton() {
    closeButton.setVisibility(View.GONE);
  }

  private boolean isLandingUrl(String url) {
    return !TextUtils.isEmpty(url) && (TextUtils.equals(url, "file://" + campaign.getPlayableFilePath())
            || TextUtils.equals(url, campaign.getPlayableUrl()));
  }

  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event) {
    // While the spinner shows or the load was denied, keys get default handling, so back finishes
    // the activity. Once the page is shown, back steps through the WebView history when allowed
    // and is otherwise swallowed.
    if (loadingView.getVisibility() == View.VISIBLE || loadFailed) {
      return super.onKeyDown(keyCode, event);
    } else if (keyCode == KeyEvent.KEYCODE_BACK && canWebViewGoBack()) {
      webView.goBack();
      return true;
    } else {
      return keyCode == KeyEvent.KEYCODE_BACK || super.onKeyDown(keyCode, event);
    }
  }

  private boolean canWebViewGoBack() {
    String url = webView.getUrl();

    final String endPageUrl = campaign.getEndPageUrl();

    return !TextUtils.equals(url, ("file://" + campaign.getEndPageFilePath())) && !TextUtils
            .equals(url, endPageUrl) && webView.canGoBack();
  }

  @Override
  protected void onResume() {
    super.onResume();
    // These script calls resume the page's media when the activity comes back. The orientation
    // listener runs only between onResume and onPause.
    webView.loadUrl("javascript:resumeVideoAudio()");
    webView.loadUrl("javascript:$('#bgMusicPlayer').get(0).play()");
    orientationListener.enable();
  }

  @Override
  protected void onPause() {
    super.onPause();
    webView.loadUrl("javascript:pauseVideoAudio()");
    webView.loadUrl("javascript:$('#bgMusicPlayer').get(0).pause()");
    orientationListener.disable();
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
    webView.destroy();
  }

  private void startDownload(String url) {
    // An empty storage path only reports REQUIRE_STORAGE_PERMISSION, and nothing is enqueued.
    if (TextUtils.isEmpty(StorageHelper.getInstance(null).getStoragePath())) {
      StatusReporter.getInstance().reportStatus(campaignId, StatusCode.REQUIRE_STORAGE_PERMISSION);
      return;
    }

    final DownloadManager mgr = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
    DownloadManager.Request req = new DownloadManager.Request(Uri.parse(url));
    req.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE);
    req.setTitle(campaign.getAppName());

    if (mgr != null) {
      try {
        // The returned id is stored through PrefsManager. On a SecurityException the method asks
        // for the storage permission and returns before the redirect trackers and the toast.
        long id = mgr.enqueue(req);
        PrefsManager.getInstance(this).saveDownloadId(id);
        TrackingManager.getInstance().track(campaign.getDownloadStartTrackers());
      } catch (SecurityException se) {
        // 调用无缓存权限的方法
        Log.d(TAG, "No permission to write to external storage");
        DeviceUtils.requestStoragePermission(this);
        return;
      }
    }

    TrackingManager.getInstance().track(campaign.getRedirectTrackers(), PrefsManager.getInstance(this).getUserAgent("nil"));

    Toast.makeText(this, "downloading: " + campaign.getAppName(), Toast.LENGTH_SHORT).show();
  }

  public static void start(Context context, String campaignId) {
    Intent intent = new Intent(context, PlayableADActivity.class);
    // Starting an activity from a non-Activity context requires FLAG_ACTIVITY_NEW_TASK.
    if (!(context instanceof Activity)) {
      intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    }
    Bundle bundle = new Bundle();
    bundle.putString(EXTRA_PARC, campaignId);
    intent.putExtras(bundle);
    context.startActivity(intent);
  }

  /**
   * Returns null when the asset cannot be opened, which makes setupCloseButton fall back to a
   * system drawable. An error while closing the stream is ignored.
   */
  Bitmap loadCloseIcon() {
    String closeIconAsset = "zp_force_close_button.png";
    AssetManager am = getAssets();
    InputStream stream;
    try {
      stream = am.open(closeIconAsset);
    } catch (IOException e) {
      return null;
    }
    Bitmap icon = BitmapFactory.decodeStream(stream);
    try {
      stream.close();
    } catch (IOException e) {
    }
    return icon;
  }

  /**
   * The WebView calls these methods on its own background thread, not the UI thread, which is why
   * mediationEnd posts its WebView work.
   */
  private class JsBridge {
    @JavascriptInterface
    public void mediationStart() {
      Log.d(TAG, "mediationStart: ");
      StatusReporter.getInstance().reportStatus(campaignId, StatusCode.PRESENT_VIDEO_START);
    }

    @JavascriptInterface
    public void mediationEnd() {
      Log.d(TAG, "mediationEnd: ");
      StatusReporter.getInstance().reportStatus(campaignId, StatusCode.PRESENT_VIDEO_FINISHED);

      // The end page loads on the UI thread through post, while the video-finish trackers below
      // fire right away on the bridge thread.
      webView.post(new Runnable() {
        @Override
        public void run() {
          if (TextUtils.isEmpty(campaign.getEndPageFilePath())) {
            webView.loadUrl(campaign.getEndPageUrl());
          } else {
            webView.loadUrl("file://" + campaign.getEndPageFilePath());
          }

          videoFinished = true;
          TrackingManager.getInstance().track(campaign.getEndPageShowTrackers());
          hideCloseButton();
        }
      });

      TrackingManager.getInstance().track(campaign.getVideoFinishTrackers());
    }

    @JavascriptInterface
    public void closeWebView() {
      Log.d(TAG, "closeWebView: ");
      StatusReporter.getInstance().reportStatus(campaignId, StatusCode.PRESENT_SUCCESSFUL);

      // videoFinished is true only after the posted end-page runnable has run, and it selects
      // which tracker list is fired on close.
      if (videoFinished) {
        TrackingManager.getInstance().track(campaign.getEndPageCloseTrackers());
      } else {
        TrackingManager.getInstance().track(campaign.getCloseTrackers());
      }

      finish();
    }

    @JavascriptInterface
    public void goInstallApp() {
      Log.d(TAG, "goInstallApp: ");
      handleInstall();
    }

    @JavascriptInterface
    public void MediapageClose() {
      closeWebView();
    }

    @JavascriptInterface
    public void MediapageClick() {
      Log.d(TAG, "MediapageClick: ");
      handleInstall();
    }
  }

  private class PageClient extends WebViewClient {
    @Override
    public void onPageFinished(WebView view, String url) {
      if (isLandingUrl(url)) {
        webView.setVisibility(View.VISIBLE);
        loadingView.setVisibility(View.GONE);

        // After 500 ms the page receives the Android version and SDK version number and is told to
        // start the ad.
        new Handler().postDelayed(new Runnable() {
          @Override
          public void run() {
            webView.loadUrl("javascript:setAndroidVersion('" + DeviceUtils.getAndroidVersion() + "')");
            webView.loadUrl("javascript:setSdkVersionNumber('2.0.6')");
            webView.loadUrl("javascript:startAd()");
          }
        }, 500);

        // Both delays are in seconds, and only values above zero schedule the page's own close and
        // install buttons.
        if (campaign.getCloseButtonDelay() > 0) {
          new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
              webView.loadUrl("javascript:showCloseButton()");
            }
          }, campaign.getCloseButtonDelay() * 1000);
        }

        if (campaign.getInstallButtonDelay() > 0) {
          new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
              webView.loadUrl("javascript:showInstallButton()");
            }
          }, campaign.getInstallButtonDelay() * 1000);
        }
      }
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
      // Every navigation is loaded inside this same WebView and never handed to another app.
      webView.loadUrl(url);
      return true;
    }

    @Override
    public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
      super.onReceivedError(view, request, error);
      Log.d(TAG, "onReceivedError: ");

      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && error.getDescription() != null) {
        String msg = error.getDescription().toString();
        // Only runs on API 23 and above. Each error overwrites the flag, so a later error without
        // ERR_ACCESS_DENIED clears it again.
        loadFailed = msg.contains("ERR_ACCESS_DENIED");
      }
    }

    @Override
    public void onReceivedSslError(WebView view, final SslErrorHandler handler, SslError error) {
      final AlertDialog.Builder builder = new AlertDialog.Builder(PlayableADActivity.this);

      String message = "SSL Certificate error.";
      switch (error.getPrimaryError()) {
        case SslError.SSL_UNTRUSTED:
          message = "The certificate authority is not trusted.";
          break;
        case SslError.SSL_EXPIRED:
          message = "The certificate has expired.";
          break;
        case SslError.SSL_IDMISMATCH:
          message = "The certificate Hostname mismatch.";
          break;
        case SslError.SSL_NOTYETVALID:
          message = "The certificate is not yet valid.";
          break;
      }

      builder.setTitle("SSL Certificate Error");
      builder.setMessage(message);
      // The dialog offers only a cancel button, so the only outcome it gives for the certificate
      // error is a cancel.
      builder.setNegativeButton("cancel", new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
          handler.cancel();
        }
      });

      final AlertDialog dialog = builder.create();
      dialog.show();
    }
  }

  private class ChromeClient extends WebChromeClient {
    @Override
    public boolean onConsoleMessage(ConsoleMessage msg) {
      super.onConsoleMessage(msg);

      // Returning true marks the message as handled and hides it from the default console log.
      // With debugging enabled, false lets WebView log it.
      return !Logger.debugEnabled;
    }
  }
}
