package com.obleza.download.service;

import L1.H_2;
import L1.Z_2;
import L1.n0_2;

import R1.k1_2;

import android.app.Notification;
import android.content.Context;

import b2.q_2;
import b2.t_2;
import b2.v_2;

import c2.g_2;

import icons.NotificationIcons;

import j.O_2;
import j.Q_2;
import j.T_2;

import java.util.List;

@T_2(markerClass = Z_2.class)
public class Media3DownloadService extends v_2 {

    public static final int NOTIFICATION_ID = 1;
    /**
     * Both ids are 1, so they refer to the same notification.
     */
    public static final int FOREGROUND_NOTIFICATION_ID = 1;


    public Media3DownloadService() {
        super(
                FOREGROUND_NOTIFICATION_ID,
                1000L,
                "download_channel",
                k1_2.h_2.e,
                0);
    }

    @O_2
    @Override
    public q_2 r() {
        q_2 downloadManager = util.DownloadManagers.getDownloadManager(this);
        t_2 notificationHelper = util.DownloadManagers.getDownloadNotificationHelper(this);
        // Completion notifications start at id 2, so they never replace the foreground
        // notification on id 1.
        downloadManager.e(new DownloadNotificationListener(this, notificationHelper, 2));
        return downloadManager;
    }

    @O_2
    @Override
    public Notification s(@O_2 List<b2.b_2> downloadItems, int notMetRequirements) {
        // Progress notification with no content intent and no message.
        return util.DownloadManagers.getDownloadNotificationHelper(this).e(
                this,
                NotificationIcons.Drawables.downloading,
                /* contentIntent= */ null,
                /* message= */ null,
                downloadItems,
                notMetRequirements);
    }

    @Override
    public g_2 v() {
        return new c2.b_2(this, 1);
    }


    public static final class DownloadNotificationListener implements q_2.d_2 {

        public final Context appContext;
        public final t_2 notificationHelper;

        public int nextNotificationId;

        public DownloadNotificationListener(Context context, t_2 notificationHelper, int nextNotificationId) {
            // Keeps the application context, so the listener does not hold on to the service.
            appContext = context.getApplicationContext();
            this.notificationHelper = notificationHelper;
            this.nextNotificationId = nextNotificationId;
        }

        @Override
        public void c(
                @O_2 q_2 downloadManager, b2.b_2 download, @Q_2 Exception finalException) {
            Notification notification;
            // Only states 3 and 4 post a notification; every other state returns with nothing
            // shown.
            if (download.b == 3) {
                notification =
                        notificationHelper.a(
                                appContext,
                                NotificationIcons.Drawables.finished,
                                /* contentIntent= */ null,
                                n0_2.T(download.a.g));
            } else if (download.b == 4) {
                notification =
                        notificationHelper.b(
                                appContext,
                                NotificationIcons.Drawables.finished,
                                /* contentIntent= */ null,
                                n0_2.T(download.a.g));
            } else {
                return;
            }
            // Each posted notification takes a new id, so earlier ones stay visible instead of
            // being replaced.
            H_2.b(appContext, nextNotificationId++, notification);
        }
    }

}
