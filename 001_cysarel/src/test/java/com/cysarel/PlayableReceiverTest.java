package com.cysarel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.DownloadManager;
import android.content.ComponentName;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;

@RunWith(RobolectricTestRunner.class)
public class PlayableReceiverTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void packageAddedOpensThatAppsLaunchActivityButNotOnUpdate() {
        ComponentName main = new ComponentName("com.example.game", "com.example.game.Main");
        ShadowPackageManager pm = shadowOf(app.getPackageManager());
        pm.addActivityIfNotPresent(main);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        pm.addIntentFilterForActivity(main, filter);

        // Robolectric drops the manifest filter's data scheme, so this one is delivered by hand
        new PlayableReceiver().onReceive(app, new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.example.game")));
        assertEquals(main, shadowOf(app).getNextStartedActivity().getComponent());
        // an update of an installed app opens nothing
        new PlayableReceiver().onReceive(app, new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.example.game"))
                .putExtra(Intent.EXTRA_REPLACING, true));
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void downloadCompleteOpensTheFileButNotAFailedOne() {
        final Uri file = Uri.parse("content://downloads/all_downloads/3");
        // Robolectric's DownloadManager gives no file URI, so this one stands in for a finished download
        final DownloadManager dm = new DownloadManager(app) {
            @Override
            public Uri getUriForDownloadedFile(long id) {
                return file;
            }
        };
        new PlayableReceiver().onReceive(new ContextWrapper(app) {
            @Override
            public Object getSystemService(String name) {
                return dm;
            }
        }, new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 3L));
        Intent view = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(file, view.getData());
        // Robolectric's DownloadManager keeps no media type, so the receiver's fallback shows
        assertEquals("*/*", view.getType());

        // a failed download has no file: the download manager gives a null URI for it, as for this unknown id
        app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 7L));
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(app).getNextStartedActivity());
    }
}
