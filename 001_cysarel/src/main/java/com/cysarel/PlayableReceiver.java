/*
 * Reacts to two system broadcasts: when a package is newly installed, not replaced by an update,
 * it opens that app's launcher activity, and when a DownloadManager download finishes it opens the
 * downloaded file with ACTION_VIEW. Both start activities from a receiver context, so both set
 * FLAG_ACTIVITY_NEW_TASK.
 */
package com.cysarel;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

public class PlayableReceiver extends BroadcastReceiver {

    private static final String TAG = "PlayableReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d(TAG, "onReceive: " + intent.getAction());
        // EXTRA_REPLACING is true when an update replaces an installed package, so updates are
        // skipped and only first installs launch the app. The two ifs are independent, but an
        // intent carries one action, so at most one branch runs.
        if (TextUtils.equals(Intent.ACTION_PACKAGE_ADDED, intent.getAction()) && !intent.getBooleanExtra(Intent.EXTRA_REPLACING, false)) {
            receivedPackageAdd(context, intent);
        }

        if (TextUtils.equals(DownloadManager.ACTION_DOWNLOAD_COMPLETE, intent.getAction())) {
            receivedDownloadComplete(context, intent);
        }
    }

    private void receivedPackageAdd(Context context, Intent intent) {
        PackageManager packageManager = context.getPackageManager();
        if (TextUtils.isEmpty(intent.getDataString())) {
            Log.e(TAG, "receivedPackageAdd: Data String is null");
            return;
        }
        // The data string has the form package:name; for package:com.example.app, split gives
        // package and com.example.app, and the last element is the package name.
        String[] data = intent.getDataString().split(":");
        String packageName = data[data.length - 1];

        if (!TextUtils.isEmpty(packageName)) {
            Intent launchIntent = packageManager.getLaunchIntentForPackage(packageName);
            if (launchIntent != null) {
                // getLaunchIntentForPackage returns null for a package without a launcher
                // activity; both checks keep startActivity from being called with nothing to
                // launch.
                if (launchIntent.resolveActivity(packageManager) != null) {
                    launchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(launchIntent);
                }
            }
        }

    }

    private void receivedDownloadComplete(Context context, Intent intent) {
        // -1 is the fallback when the broadcast carries no download id.
        long downloadId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);

        DownloadManager mDownloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);

        if (mDownloadManager == null) {
            Log.e(TAG, "receivedDownloadComplete: download manage is null");
            return;
        }

        String mimeType = mDownloadManager.getMimeTypeForDownloadedFile(downloadId);

        if (TextUtils.isEmpty(mimeType)) {
            mimeType = "*/*";
        }

        Uri downloadUri = mDownloadManager.getUriForDownloadedFile(downloadId);

        // DownloadManager returns a null URI when the download did not succeed, and then nothing
        // is opened.
        if (downloadUri == null) {
            Log.e(TAG, "receivedDownloadComplete: download failed");
            return;
        }

        Intent intentDownLoad = new Intent(Intent.ACTION_VIEW);

        intentDownLoad.setDataAndType(downloadUri, mimeType);

        intentDownLoad.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        context.startActivity(intentDownLoad);
    }

}
