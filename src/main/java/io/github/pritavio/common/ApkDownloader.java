/*
 * Queues a download with DownloadManager into AppUtils.getDownloadDir() and registers a receiver
 * on the application context for completion broadcasts. downloadId is the shared state: enqueue
 * sets it, the receiver matches against it, and it returns to -1 once the matching broadcast
 * arrives, which is what isDownloading reports. On completion the receiver unregisters itself and,
 * if a file exists, starts the package installer.
 */
package io.github.pritavio.common;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;

import java.io.File;

import io.github.pritavio.magnetsearch.utils.AppUtils;

/**
 * Downloads an APK with the system DownloadManager into the app's download folder and, when the
 * download completes, opens the installer for it. One download at a time.
 */
public class ApkDownloader {
    private Activity activity;
    /**
     * -1 means no download in progress; the receiver also uses -1 as the default when a broadcast
     * carries no id.
     */
    private long downloadId = -1;

    public ApkDownloader(Activity activity) {
        this.activity = activity;
    }

    public boolean isDownloading() {
        return downloadId != -1;
    }

    public void download(String url, String fileName) {
        final DownloadManager manager = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
        request.setTitle(fileName);
        request.setDestinationUri(Uri.fromFile(new File(AppUtils.getDownloadDir(), fileName)));
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
        downloadId = manager.enqueue(request);
        // The application context outlives the activity, so the receiver still fires if the
        // activity is closed before the download ends.
        activity.getApplicationContext().registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                long id = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
                // Broadcasts for other downloads are ignored and the receiver stays registered for
                // this one.
                if (id != downloadId) {
                    return;
                }
                context.unregisterReceiver(this);
                downloadId = -1;
                // A failed download also ends here, with no file to install.
                Uri apk = manager.getUriForDownloadedFile(id);
                if (apk == null) {
                    return;
                }
                Intent install = new Intent(Intent.ACTION_VIEW);
                install.setDataAndType(apk, "application/vnd.android.package-archive");
                // NEW_TASK is needed because this context is not an activity; the read grant lets
                // the installer open the file URI.
                install.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
                context.startActivity(install);
            }
        }, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
    }
}
