/*
 * Cancels every notification this app has posted whenever a broadcast arrives, and does nothing
 * when the context is null or the notification service is unavailable.
 */
package com.obleza.download;

import org.jetbrains.annotations.Nullable;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * 接收通知消息
 */
public final class NotificationReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(@Nullable Context context, @Nullable Intent intent) {
        NotificationManager service =
                (NotificationManager) (context == null ? null : context.getSystemService(Context.NOTIFICATION_SERVICE));
        if (service != null) {
            service.cancelAll();
        }
    }
}
