/*
 * Runs media3 downloads as a foreground service. The constructor fixes the foreground notification
 * id, a one-second refresh interval and the download channel. getForegroundNotification builds the
 * ongoing progress notification, and getScheduler lets the platform job scheduler restart the
 * service once requirements are met. getDownloadManager fetches the shared manager and attaches a
 * listener that posts a separate notification whenever a download completes or fails, numbering
 * them from 2 so they never replace the foreground notification with id 1.
 */
package com.obleza.download.service;

import androidx.media3.common.util.NotificationUtil;
import androidx.media3.common.util.UnstableApi;
import androidx.media3.common.util.Util;

import android.app.Notification;
import android.content.Context;

import androidx.media3.exoplayer.offline.Download;
import androidx.media3.exoplayer.offline.DownloadManager;
import androidx.media3.exoplayer.offline.DownloadNotificationHelper;
import androidx.media3.exoplayer.offline.DownloadService;

import androidx.media3.exoplayer.scheduler.PlatformScheduler;
import androidx.media3.exoplayer.scheduler.Scheduler;

import com.obleza.webplayer.R;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.OptIn;

import java.util.List;

@OptIn(markerClass = UnstableApi.class)
public class Media3DownloadService extends DownloadService {

    public static final int NOTIFICATION_ID = 1;
    public static final int FOREGROUND_NOTIFICATION_ID = 1;


    public Media3DownloadService() {
        // 1000 ms is how often the progress notification is refreshed while downloads run; the
        // final 0 means no channel description resource.
        super(
                FOREGROUND_NOTIFICATION_ID,
                1000L,
                "download_channel",
                androidx.media3.exoplayer.R.string.exo_download_notification_channel_name,
                0);
    }

    @NonNull
    @Override
    public DownloadManager getDownloadManager() {
        DownloadManager downloadManager = download.manager.DownloadManagers.getDownloadManager(this);
        DownloadNotificationHelper notificationHelper = download.manager.DownloadManagers.getDownloadNotificationHelper(this);
        // Starting the listener at id 2 keeps completion and failure notifications apart from the
        // foreground notification, which uses id 1.
        downloadManager.addListener(new DownloadNotificationListener(this, notificationHelper, 2));
        return downloadManager;
    }

    @NonNull
    @Override
    public Notification getForegroundNotification(@NonNull List<Download> downloadItems, int notMetRequirements) {
        // A null content intent and null message leave the notification without a tap action or
        // custom text; notMetRequirements lets the helper show why downloads are paused.
        return download.manager.DownloadManagers.getDownloadNotificationHelper(this).buildProgressNotification(
                this,
                R.drawable.ic_download_notification,
                /* contentIntent= */ null,
                /* message= */ null,
                downloadItems,
                notMetRequirements);
    }

    @Override
    public Scheduler getScheduler() {
        // Job id 1 identifies the scheduled job that restarts the service when download
        // requirements become satisfied.
        return new PlatformScheduler(this, 1);
    }


    public static final class DownloadNotificationListener implements DownloadManager.Listener {

        public final Context appContext;
        public final DownloadNotificationHelper notificationHelper;

        /**
         * Advanced after each posted notification, so each completed or failed download gets its
         * own id instead of replacing the previous one.
         */
        public int nextNotificationId;

        public DownloadNotificationListener(Context context, DownloadNotificationHelper notificationHelper, int nextNotificationId) {
            appContext = context.getApplicationContext();
            this.notificationHelper = notificationHelper;
            this.nextNotificationId = nextNotificationId;
        }

        @Override
        public void onDownloadChanged(
                @NonNull DownloadManager downloadManager, Download download, @Nullable Exception finalException) {
            Notification notification;
            // State 3 is Download.STATE_COMPLETED and 4 is STATE_FAILED; the request's custom data
            // bytes are decoded as UTF-8 and shown as the notification text.
            if (download.state == 3) {
                notification =
                        notificationHelper.buildDownloadCompletedNotification(
                                appContext,
                                R.drawable.ic_download_finished,
                                /* contentIntent= */ null,
                                Util.fromUtf8Bytes(download.request.data));
            } else if (download.state == 4) {
                notification =
                        notificationHelper.buildDownloadFailedNotification(
                                appContext,
                                R.drawable.ic_download_finished,
                                /* contentIntent= */ null,
                                Util.fromUtf8Bytes(download.request.data));
            } else {
                // Other states, such as queued, downloading or removing, post nothing.
                return;
            }
            // Post-increment uses the current id and then advances it, so the first notification
            // gets 2 and the next one 3.
            NotificationUtil.setNotification(appContext, nextNotificationId++, notification);
        }
    }

}
