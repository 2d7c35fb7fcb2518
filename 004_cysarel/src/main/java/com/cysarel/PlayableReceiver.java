/*
 * Handles two system broadcasts. After a first install of a package (not a replacement), it opens
 * that app's launcher activity. After a DownloadManager download completes, it opens the file with
 * an ACTION_VIEW intent, but only when the download id matches the one held by DownloadSession.
 * Both handlers catch every exception and only log it.
 */
package com.cysarel;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.cysarel.utils.DownloadSession;

public class PlayableReceiver extends BroadcastReceiver {
    private final static String TAG = "PlayableReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {
         // The EXTRA_REPLACING check excludes updates of an already installed package, so only
         // first installs open the app.
         if (TextUtils.equals(Intent.ACTION_PACKAGE_ADDED, intent.getAction()) && !intent.getBooleanExtra(Intent.EXTRA_REPLACING, false)) {
            receivedPackageAdd(context, intent);
        }
        if (TextUtils.equals(DownloadManager.ACTION_DOWNLOAD_COMPLETE, intent.getAction())) {
            receivedDownloadComplete(context, intent);
        }
    }

    /**
     * 接受开始包安装完毕广播后, 开始执行打开包名操作
     */
    private void receivedPackageAdd(Context context, Intent intent) {
        try {
            PackageManager packageManager = context.getPackageManager();

            if (TextUtils.isEmpty(intent.getDataString())) {
                Log.e(TAG, "receivedPackageAdd: Data String is null");
                return;
            }

            // The data string has the form package:name, so the part after the last colon is taken
            // as the package name.
            String[] pkgs = intent.getDataString().split(":");
            String appPkgName = pkgs[pkgs.length -1];
            if (!TextUtils.isEmpty(appPkgName)) {
                Intent launchIntent = packageManager.getLaunchIntentForPackage(appPkgName);
                if (null == launchIntent) {
                    return;
                }

                ComponentName componentName = launchIntent.resolveActivity(packageManager);
                if (componentName != null) {
                    // The receiver's context is not an Activity, so the new-task flag is needed to
                    // start one from it.
                    launchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(launchIntent);
                }
            }
        } catch (Exception e) {
            Log.d(TAG, "receivedPackageAdd: error");
        }
    }

    /**
     * 接收下载完成事件
     */
    private void receivedDownloadComplete(Context context, Intent intent) {
        try {
            // -1 is the fallback when the extra is missing, and it then matches only if
            // DownloadSession also holds -1.
            long downloadId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
            // 仅处理与当前记录的下载任务ID一致的事件
            if (downloadId != DownloadSession.getInstance(context).getDownloadId()) {
                Log.d(TAG, "receivedDownloadComplete: ignore");
                return;
            }

            DownloadManager downloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);

            if (downloadManager == null) {
                Log.e(TAG, "receivedDownloadComplete: download manage is null");
                return;
            }

            String type = downloadManager.getMimeTypeForDownloadedFile(downloadId);
            if (TextUtils.isEmpty(type)) {
                type = "*/*";
            }

            // A null URI means the downloaded file is not available, so nothing is opened.
            Uri uri = downloadManager.getUriForDownloadedFile(downloadId);
            if (uri == null) {
                Log.e(TAG, "receivedDownloadComplete: download failed");
                return;
            }
            Intent install = new Intent(Intent.ACTION_VIEW);
            install.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            install.setDataAndType(uri, type);
            context.startActivity(install);
        } catch (Exception e) {
            Log.d(TAG, "receivedDownloadComplete: error");
        }
    }

}
