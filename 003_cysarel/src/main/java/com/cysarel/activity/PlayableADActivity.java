/*
 * Shows an ad from AdCache in a full-screen WebView and reports its progress. start() passes an ad
 * id as the "extra_parc" extra, and onCreate uses it to look up the matching AdConfig. It then
 * loads either the local video file or the ad URL, keeping a spinner over the hidden WebView until
 * that page finishes. Page script then drives the flow through the JsBridge callbacks, which send
 * status events for the id, fire tracking URLs in the background, open the end page or the store,
 * or close the screen. File downloads started by the page go to DownloadManager, and parcId and
 * adConfig are shared by all these callbacks.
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

import com.cysarel.EventDispatcher;
import com.cysarel.cache.AdCache;
import com.cysarel.constants.StatusCode;
import com.cysarel.utils.AdSettings;
import com.cysarel.utils.BackgroundExecutor;
import com.cysarel.utils.CacheManager;
import com.cysarel.model.AdConfig;

import java.util.List;

public class PlayableADActivity extends Activity {

    WebView webView;
    AdConfig adConfig;
    /**
     * Ad id read from the launching intent; it is the AdCache key and the id passed with every
     * event sent through EventDispatcher here.
     */
    String parcId;
    /**
     * Spinner shown until the ad page finishes; while it is visible, onKeyDown falls back to
     * default key handling, so Back can still leave the screen.
     */
    View loadingView;

    @SuppressLint({"SetJavaScriptEnabled", "AddJavascriptInterface"})
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // 设置webView的展示view
        webView = new WebView(this);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(android.view.ViewGroup.LayoutParams.MATCH_PARENT,
                android.view.ViewGroup.LayoutParams.MATCH_PARENT);
        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(Color.BLACK);
        root.setLayoutParams(params);
        root.addView(webView);
        // Kept hidden until onPageFinished sees one of the ad URLs, so only the spinner on black
        // shows while the page loads.
        webView.setVisibility(View.INVISIBLE);
        
        // 设置loading状态
        loadingView = new ProgressBar(this);
        float density = getResources().getDisplayMetrics().density;
        // 25dp converted to pixels, e.g. density 2.0 gives a 50 x 50 px spinner.
        int dp25 = (int) (25 * density);
        FrameLayout.LayoutParams loadingParams = new FrameLayout.LayoutParams(dp25, dp25);
        loadingParams.gravity = Gravity.CENTER;
        root.addView(loadingView, loadingParams);
        setContentView(root, params);
        
        // 获取AdConfig数据
        parcId = getIntent().getStringExtra("extra_parc");
        // Precondition: AdCache must already hold a config for this id, because adConfig is
        // dereferenced below without a check.
        adConfig = AdCache.getInstance().getAdConfig(parcId);
        
        // 设置webView的基本属性
        WebSettings webSettings = webView.getSettings();
        webSettings.setUseWideViewPort(true);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setJavaScriptEnabled(true);
        // Exposes the JsBridge methods to page script as the global object CysaRel.
        webView.addJavascriptInterface(new JsBridge(), "CysaRel");
        webView.setWebViewClient(new AdWebViewClient());
        webView.setWebChromeClient(new WebChromeClient());
        // 保存WebView的UserAgent
        AdSettings.getInstance(this).setUserAgent(webView.getSettings().getUserAgentString());
        // A non-empty video path means the ad content is on local storage and is loaded as a file
        // URL; isAdUrl recognises exactly these two forms.
        if(TextUtils.isEmpty(adConfig.getVideoPath())){
            webView.loadUrl(adConfig.getUrl());
        }else{
            webView.loadUrl("file://"+adConfig.getVideoPath());
        }
        
        // 处理下载请求
        webView.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype,
                                        long contentLength) {  
            	String cache = CacheManager.getInstance().getCacheDir();
            	// An empty cache dir is treated as missing storage access: nothing is downloaded
            	// and REQUIRE_STORAGE_PERMISSION is reported for this ad instead.
            	if(TextUtils.isEmpty(cache)){
            		EventDispatcher.getInstance().sendPresentEvent(parcId, StatusCode.REQUIRE_STORAGE_PERMISSION);
            	}else{
                	DownloadManager downloadManager = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
                    DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
                    request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
                    // Saves into the public Downloads folder under the configured file name; the
                    // notification remains after completion.
                    request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS,
                            adConfig.getDownloadFileName());
                    if (downloadManager != null) {
                        downloadManager.enqueue(request);
                    }
                    // The market URL is requested as a tracker whenever this branch runs, even if
                    // the DownloadManager service was unavailable and nothing was enqueued.
                    BackgroundExecutor.getInstance().trackUrl(adConfig.getMarketUrl(),
                            AdSettings.getInstance(PlayableADActivity.this).getUserAgent("nil"));
                    Toast.makeText(PlayableADActivity.this, "downloading: " + adConfig.getDownloadFileName(), Toast.LENGTH_SHORT).show();
            	}
            	
            }
        });
    }
    /**
     * Sends the user toward installing the advertised app, then fires the given trackers.
     * builtin_system ads on Android below 7.0 load the app store URL inside this WebView; all
     * others open the market URL with an ACTION_VIEW intent. If the chosen URL is empty the method
     * returns early and the trackers are not fired.
     */
    private void openInstallPage(List<String> trackers) {
        if (adConfig.isBuiltinSystem() && Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            final String appStoreUrl = adConfig.getAppStoreUrl();
            if (TextUtils.isEmpty(appStoreUrl)) {
                return;
            }
            // Posted because JsBridge methods run on a WebView background thread, while the
            // WebView must be driven from the UI thread.
            webView.post(new Runnable() {
                @Override
                public void run() {
                    webView.loadUrl(appStoreUrl);
                }
            });
            BackgroundExecutor.getInstance().trackUrls(trackers);
        } else {
            String marketUrl = adConfig.getMarketUrl();
            if (TextUtils.isEmpty(marketUrl)) {
                return;
            }
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(marketUrl)));
            BackgroundExecutor.getInstance().trackUrls(trackers);
        }
    }
    /**
     * True only for the two entry URLs loaded in onCreate, so other pages neither reveal the
     * WebView again nor call startAd.
     */
    private boolean isAdUrl(String url) {
        return !TextUtils.isEmpty(url) && (TextUtils.equals(url, "file://" + adConfig.getVideoPath()) || TextUtils.equals(url, adConfig.getUrl()));
    }
    /**
     * Methods page script calls through CysaRel to report start, end, close and clicks; WebView
     * loads inside them are posted to the UI thread.
     */
    private class JsBridge {

        @JavascriptInterface
        public void mediationStart() {
            Log.d("PlayableADActivity", "mediationStart: ");
            EventDispatcher.getInstance().sendPresentEvent(parcId,
                    StatusCode.PRESENT_VIDEO_START);
            BackgroundExecutor.getInstance().trackUrls(adConfig.getStartTrackers());
        }

        @JavascriptInterface
        public void mediationEnd() {
            Log.d("PlayableADActivity", "mediationEnd: ");
            EventDispatcher.getInstance().sendPresentEvent(parcId,
                    StatusCode.PRESENT_VIDEO_FINISHED);
            // Switches to the end page, the local file if a path is set, else the remote URL;
            // video-end trackers fire after that load is started, while end trackers below fire
            // immediately.
            webView.post(new Runnable() {
                @Override
                public void run() {
                    if(TextUtils.isEmpty(adConfig.getLocalUrl())) {
                        webView.loadUrl(adConfig.getRemoteUrl());
                    }else {
                        webView.loadUrl("file://" + adConfig.getLocalUrl());
                    }
                    BackgroundExecutor.getInstance().trackUrls(adConfig.getVideoEndTrackers());
                }
            });
            BackgroundExecutor.getInstance().trackUrls(adConfig.getEndTrackers());
        }

        @JavascriptInterface
        public void mediationEndLoading() {

        }

        @JavascriptInterface
        public void MediapageClose() {
        	Log.d("PlayableADActivity", "MediapageClose: ");
            EventDispatcher.getInstance().sendPresentEvent(parcId,
                    StatusCode.PRESENT_SUCCESSFUL);
            // finish() only schedules the close, so the close trackers below still run.
            finish();
            BackgroundExecutor.getInstance().trackUrls(adConfig.getCloseTrackers());
        }

        @JavascriptInterface
        public void MediapageClick() {
            Log.d("PlayableADActivity", "MediapageClick: ");
            openInstallPage(adConfig.getClickTrackers());
        }

        @JavascriptInterface
        public void goInstallApp() {
            openInstallPage(adConfig.getInstallUrls());
        }
    }

    private class AdWebViewClient extends WebViewClient {
        @Override
        public void onPageFinished(WebView view, String url) {
            // Reveals the ad and, 500 ms later, calls the page's global startAd(); the Handler is
            // bound to the UI looper because this callback runs there.
            if (isAdUrl(url)) {
                webView.setVisibility(View.VISIBLE);
                loadingView.setVisibility(View.GONE);
            		new Handler().postDelayed(new Runnable(){
                        public void run() {
                        	webView.loadUrl("javascript:startAd()");
                        }
                    }, 500);
            }
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
        	// Every navigation stays in this WebView instead of going to another app; returning
        	// true cancels the original load, which loadUrl restarts here.
        	webView.loadUrl(url);
            return true;
        }
    }

    /**
     * While loading, keys get default handling, so Back closes the activity. Once the ad shows,
     * Back walks WebView history when canGoBackInWebView allows and is otherwise consumed, so Back
     * alone cannot leave the ad.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (loadingView.getVisibility() == View.VISIBLE) {
            return super.onKeyDown(keyCode, event);
        }
        if (keyCode == KeyEvent.KEYCODE_BACK && canGoBackInWebView()) {
            webView.goBack();
            return true;
        }
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Refuses to go back from the end page, local or remote, so the user cannot return from it to
     * the ad; elsewhere it follows WebView history.
     */
    private boolean canGoBackInWebView() {
        String webViewUrl = webView.getUrl();
        String adRemoteUrl = adConfig.getRemoteUrl();
        return !TextUtils.equals(webViewUrl, "file://" + adConfig.getLocalUrl()) && !TextUtils.equals(webViewUrl, adRemoteUrl) && webView.canGoBack();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Resumes the page's #bgMusicPlayer element through jQuery; onPause pauses the same
        // element, so the page must define both $ and that element.
        webView.loadUrl("javascript:$('#bgMusicPlayer').get(0).play()");
    }

    @Override
    protected void onPause() {
        super.onPause();
        webView.loadUrl("javascript:$('#bgMusicPlayer').get(0).pause()");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        webView.destroy();
    }

    /**
     * Launches the activity for an ad id; a non-Activity context needs FLAG_ACTIVITY_NEW_TASK to
     * start an activity.
     */
    public static void start(Context context, String parcId) {
        Intent intent = new Intent(context, PlayableADActivity.class);
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        Bundle bundle = new Bundle();
        bundle.putString("extra_parc", parcId);
        intent.putExtras(bundle);
        context.startActivity(intent);
    }
}
