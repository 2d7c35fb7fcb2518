/*
 * Hosts a playable HTML ad in a full-screen WebView, looked up from AdCache by the slot key passed
 * to launch. A spinner covers the WebView until the entry page finishes loading; then page
 * functions are called to start the ad and, after configured delays, to show the close and install
 * buttons. The page calls back through the JsBridge object, which reports tracking URLs through
 * TaskExecutor, sends status events through PlayableEventDispatcher, swaps to the end page, opens
 * the app market or closes the activity. File downloads started by the page go to the system
 * DownloadManager.
 */
package com.cysarel.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.DownloadListener;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.cysarel.PlayableEventDispatcher;
import com.cysarel.cache.AdCache;
import com.cysarel.constants.StatusCode;
import com.cysarel.model.AdConfig;
import com.cysarel.utils.DeviceInfo;
import com.cysarel.utils.DownloadSession;
import com.cysarel.utils.Logger;
import com.cysarel.utils.SdkInitializer;
import com.cysarel.utils.TaskExecutor;

import java.io.File;
import java.util.List;

public class PlayableADActivity extends Activity {

    /**
     * Read once when the class loads: WebView remote debugging is on only if a file named
     * debug.enable exists in the SDK root directory.
     */
    static final boolean debugEnabled = new File(SdkInitializer.getInstance().getRootDir(),"debug.enable").exists();

    WebView webView;

    AdConfig adConfig;

    /**
     * Slot key from the launch intent; it is both the AdCache lookup key and the id attached to
     * every status event this activity sends.
     */
    String entryId;

    View loadingView;

    /**
     * Exposed to page script as the global object CysaRel. These methods run on a WebView
     * background thread, not the UI thread, so any WebView call they make is posted to the
     * WebView.
     */
    private class JsBridge {

        @JavascriptInterface
        public void mediationStart() {
            Log.d("PlayableADActivity", "mediationStart: ");
            // Marks the start of the video and reports the impression URLs.
            PlayableEventDispatcher.getInstance().sendLoadingEvent(entryId, StatusCode.PRESENT_VIDEO_START);
            TaskExecutor.getInstance().reportUrls(adConfig.getImpressionUrls());
        }

        @JavascriptInterface
        public void mediationEnd() {
            Log.d("PlayableADActivity", "mediationEnd: ");
            PlayableEventDispatcher.getInstance().sendLoadingEvent(entryId, StatusCode.PRESENT_VIDEO_FINISHED);
            // loadUrl must run on the UI thread, hence the post. The end page prefers the local
            // copy and falls back to the remote end URL when no local path is set.
            webView.post(new Runnable() {
                @Override
                public void run() {
                    if (TextUtils.isEmpty(adConfig.getEndLocalPath())) {
                        webView.loadUrl(adConfig.getEndUrl());
                    } else {
                        webView.loadUrl("file://" + adConfig.getEndLocalPath());
                    }
                    TaskExecutor.getInstance().reportUrls(adConfig.getAfterVideoTrackers());
                }
            });
            // Video-end trackers are reported at once, while the after-video trackers are reported
            // only when the posted end-page load runs.
            TaskExecutor.getInstance().reportUrls(adConfig.getVideoEndTrackers());
        }

        @JavascriptInterface
        public void closeWebView() {
            Log.d("PlayableADActivity", "closeWebView: ");
            PlayableEventDispatcher.getInstance().sendLoadingEvent(entryId, StatusCode.PRESENT_SUCCESSFUL);
            // finish only schedules the close, so the close trackers below are still reported.
            finish();
            TaskExecutor.getInstance().reportUrls(adConfig.getCloseTrackers());
        }

        @JavascriptInterface
        public void goInstallApp() {
            Log.d("PlayableADActivity", "goInstallApp: ");
            // Reports the install URLs, then follows the same market path as a page click.
            openLandingPage(adConfig.getInstallUrls());
        }

        @JavascriptInterface
        public void MediapageClose() {
            // Alias the page may call instead of closeWebView, with the same event and trackers.
            closeWebView();
        }

        @JavascriptInterface
        public void MediapageClick() {
            Log.d("PlayableADActivity", "MediapageClick: ");
            openLandingPage(adConfig.getClickTrackers());
        }
    }

    @SuppressLint({"SetJavaScriptEnabled", "AddJavascriptInterface"})
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The WebView starts invisible and is shown by AdWebViewClient once the entry page has
        // finished loading.
        webView = new WebView(this);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            Logger.debug("PlayableADActivity","已打开WebView debug模式");
            // The log line is written on every KITKAT-or-later device, but whether debugging is
            // actually enabled depends on debugEnabled.
            WebView.setWebContentsDebuggingEnabled(debugEnabled);
        }
        final FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);

        FrameLayout layout = new FrameLayout(this);
        layout.setBackgroundColor(Color.BLACK);
        layout.setLayoutParams(layoutParams);
        layout.addView(webView);
        webView.setVisibility(View.INVISIBLE);

        loadingView = new ProgressBar(this);
        float scale = getResources().getDisplayMetrics().density;
        // The spinner is 25 dp converted to pixels; at density 2.0 it is 50 px square.
        int size = (int) (25 * scale);
        FrameLayout.LayoutParams loadingParams = new FrameLayout.LayoutParams(size, size);
        loadingParams.gravity = Gravity.CENTER;
        layout.addView(loadingView, loadingParams);

        setContentView(layout, layoutParams);

        entryId = getIntent().getStringExtra(WEBVIEW_ZONE_BUNDLE);
        // AdCache must already hold an entry for this slot key; the config is used without a null
        // check below.
        adConfig = AdCache.getInstance().getConfig(entryId);
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webView.addJavascriptInterface(new JsBridge(), "CysaRel");

        webView.setWebViewClient(new AdWebViewClient());
        webView.setWebChromeClient(new WebChromeClient());
        // The WebView's user agent is stored so later download reports can send it.
        DownloadSession.getInstance(this).setUserAgent(webSettings.getUserAgentString());
        // The local copy of the entry page is preferred; the remote URL is loaded only when no
        // local path is set.
        if (TextUtils.isEmpty(adConfig.getLocalPath())) {
            webView.loadUrl(adConfig.getUrl());
        } else {
            webView.loadUrl("file://" + adConfig.getLocalPath());
        }
        webView.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
                // 没有授权写入外部存储失败
                if(TextUtils.isEmpty(SdkInitializer.getInstance().getCacheDir())){
                    // With no cache directory, the host is asked for storage permission and
                    // nothing is downloaded.
                    PlayableEventDispatcher.getInstance().sendLoadingEvent(entryId, StatusCode.REQUIRE_STORAGE_PERMISSION);
                    return;
                }
                DownloadManager downloadManager = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
                DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
                request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
                // The file goes to the public Downloads folder under the config's file name,
                // whatever name the server offers.
                request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, adConfig.getFileName());
                if (downloadManager != null) {
                    long downloadId = downloadManager.enqueue(request);
                    // The download id is kept in DownloadSession.
                    DownloadSession.getInstance(PlayableADActivity.this).addDownloadId(downloadId);
                }
                // The download report is sent even if the DownloadManager service was unavailable
                // and nothing was queued; "nil" is the user agent used when none is stored.
                TaskExecutor.getInstance().reportDownload(adConfig.getTrackingUrl(), DownloadSession.getInstance(PlayableADActivity.this).getUserAgent("nil"));
                Toast.makeText(PlayableADActivity.this, "downloading: " + adConfig.getFileName(), Toast.LENGTH_SHORT).show();
            }
        });

    }

    private String buildMarketUrl(String clickTargetUrl) {
        if (TextUtils.isEmpty(clickTargetUrl)) {
            Logger.error("PlayableADActivity", "解析clickTargetUrl错误");
            return "";
        }
        // URL 如果是 https://play.google.com/store/apps/details?id=com.example.app，将返回 market://details?id=com.example.app。
        return "market://" + clickTargetUrl.substring(clickTargetUrl.indexOf("details"));
    }

    /**
     * Shared by the install and click bridge calls, which differ only in the tracker list reported
     * first.
     */
    private void openLandingPage(List<String> trackers) {
        TaskExecutor.getInstance().reportUrls(trackers);
        // 低于 Android 7.0 且为 builtin_system 类型时，直接在 WebView 中加载市场链接
        if (adConfig.isBuiltinSystem() && Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            final String marketUrl = adConfig.getMarketUrl();
            if (TextUtils.isEmpty(marketUrl)) {
                // With no market URL on this path, nothing else happens and no click event is
                // sent.
                return;
            }
            webView.post(new Runnable() {
                @Override
                public void run() {
                    // Posted because this runs on the bridge thread.
                    webView.loadUrl(marketUrl);
                }
            });
        } else {
            TaskExecutor.getInstance().reportDownload(adConfig.getTrackingUrl(), DownloadSession.getInstance(this).getUserAgent("nil"));
            try {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(buildMarketUrl(adConfig.getMarketUrl()))));
            } catch (Exception e1) {
                Toast.makeText(this, "Open App Market failed", Toast.LENGTH_SHORT).show();
                Logger.error("PlayableADActivity", "打开appsflyer302跳转中携带的location链接时出错", e1);
            }
        }
        // 点击安装按钮
        PlayableEventDispatcher.getInstance().sendLoadingEvent(entryId, StatusCode.PRESENT_LANDING_PAGE_INSTALL_BTN_CLICKED);
    }

    /**
     * Reveals and drives the ad page once it has loaded, and keeps every navigation inside this
     * WebView.
     */
    private class AdWebViewClient extends WebViewClient {

        @Override
        public void onPageFinished(WebView view, String url) {
            // Only the entry page counts, so loading the end page or other links does not restart
            // the ad or re-arm the button timers.
            if (isLandingUrl(url)) {
                webView.setVisibility(View.VISIBLE);
                loadingView.setVisibility(View.GONE);
                // The page's setup functions run 500 ms after load, in this order: Android
                // version, SDK version, then startAd.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        webView.loadUrl("javascript:setAndroidVersion('" + DeviceInfo.getAndroidVersion() + "')");
                        webView.loadUrl("javascript:setSdkVersionNumber('2.0.2')");
                        webView.loadUrl("javascript:startAd()");
                    }
                }, 500);

                if (adConfig.getCloseDelay() > 0) {
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            webView.loadUrl("javascript:showCloseButton()");
                        }
                    }, adConfig.getCloseDelay() * 1000);
                }

                if (adConfig.getInstallButtonDelay() > 0) {
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            webView.loadUrl("javascript:showInstallButton()");
                        }
                    }, adConfig.getInstallButtonDelay() * 1000);
                }
            }
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Returning true after loading it here keeps every link inside the ad's WebView rather
            // than handing it to another app.
            webView.loadUrl(url);
            return true;
        }
    }

    /**
     * Checks against both the local-file form and the remote form of the entry page, because
     * onCreate may load either.
     */
    private boolean isLandingUrl(String url) {
        if(TextUtils.isEmpty(url)) return false;
        return TextUtils.equals(url, "file://" + adConfig.getLocalPath())
                || TextUtils.equals(url, adConfig.getUrl());
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // While the spinner is still showing, keys get default handling, so Back closes the
        // activity.
        if (loadingView.getVisibility() == View.VISIBLE) {
            return super.onKeyDown(keyCode, event);
        }
        if (keyCode == KeyEvent.KEYCODE_BACK && canGoBackInAd()) {
            webView.goBack();
            return true;
        }
        // Once the ad is visible, Back never closes the activity: it goes back in history where
        // allowed and is otherwise consumed. Other keys fall through.
        return keyCode == KeyEvent.KEYCODE_BACK || super.onKeyDown(keyCode, event);
    }

    /**
     * False on the end page, in either its local or remote form, so Back cannot return from the
     * end page into the ad.
     */
    private boolean canGoBackInAd() {
        String currentUrl = webView.getUrl();
        String url = adConfig.getEndUrl();
        String localPath = adConfig.getEndLocalPath();
        return !TextUtils.equals(currentUrl, "file://" + localPath)
                && !TextUtils.equals(currentUrl, url)
                && webView.canGoBack();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Asks the page to resume its media, including the element with id bgMusicPlayer through a
        // jQuery selector; the pause calls mirror these.
        webView.loadUrl("javascript:resumeVideoAudio()");
        webView.loadUrl("javascript:$('#bgMusicPlayer').get(0).play()");
    }

    @Override
    protected void onPause() {
        super.onPause();
        webView.loadUrl("javascript:pauseVideoAudio()");
        webView.loadUrl("javascript:$('#bgMusicPlayer').get(0).pause()");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Releases the WebView, which this activity creates and alone holds.
        webView.destroy();
    }

    public static final String WEBVIEW_ZONE_BUNDLE = "extra_parc";

    /**
     * Starting an activity from a context that is not an Activity needs FLAG_ACTIVITY_NEW_TASK.
     * The slot key travels as the WEBVIEW_ZONE_BUNDLE extra that onCreate reads.
     */
    public static void launch(Context context, String slotKey) {
        Intent adIntent = new Intent(context, PlayableADActivity.class);
        if (!(context instanceof Activity)) {
            adIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        Bundle extras = new Bundle();
        extras.putString(WEBVIEW_ZONE_BUNDLE, slotKey);
        adIntent.putExtras(extras);
        context.startActivity(adIntent);
    }

}
