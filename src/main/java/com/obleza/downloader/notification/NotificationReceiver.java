/*
 * Handles any broadcast it receives by cancelling the notification posted with id 1.
 */
package com.obleza.downloader.notification;

import org.jetbrains.annotations.Nullable;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public final class NotificationReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(@Nullable Context context, @Nullable Intent intent) {
        // 取消ID为1的通知
        NotificationManager manager = (NotificationManager) (context != null ? context.getSystemService(
                Context.NOTIFICATION_SERVICE) : null);
        // A null context gives a null manager, and the broadcast is then ignored.
        if (manager != null) {
            // Removes only the notification posted with id 1 and no tag; other ids are left
            // showing.
            manager.cancel(1);
        }
    }
}
