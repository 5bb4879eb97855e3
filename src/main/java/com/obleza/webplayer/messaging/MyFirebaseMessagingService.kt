/*
 * Turns incoming Firebase Cloud Messaging messages into notifications that open a video when
 * tapped. onMessageReceived runs several early-return checks: notification permission, a
 * notification payload, and a positive numeric videoId in the data map. It then builds a
 * PendingIntent for VideoPlayerActivity and passes the title, body, channel and optional sound to
 * NotificationHelper. onNewToken only logs the refreshed token.
 */
package com.obleza.webplayer.messaging

import android.Manifest
import android.content.pm.PackageManager
import android.text.TextUtils
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import com.obleza.webplayer.VideoPlayerActivity
import com.obleza.webplayer.base.BaseApplication
import androidx.core.content.ContextCompat
import notification.NotificationHelper
import app.tools.AppHelper
import app.tools.LogHelper

class MyFirebaseMessagingService : FirebaseMessagingService() {

    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        super.onMessageReceived(remoteMessage)
        try {
            LogHelper.logError("Message onMessageReceived " + remoteMessage.data)
            if (BaseApplication.isPrivacyAccepted) {
                return
            }

            // Without the notification permission nothing could be displayed, so the message is
            // dropped silently rather than posted.
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
                return
            }
            // Data-only messages with no notification block are ignored, because the title, body,
            // channel and sound all come from that block.
            val notification = remoteMessage.notification ?: return
            val data = remoteMessage.data
            // An empty data map has no video to open, so nothing is shown.
            if (data.isNotEmpty()) {
                val videoIdStr = remoteMessage.data["videoId"]
                if (TextUtils.isEmpty(videoIdStr)) {
                    LogHelper.logDebug("应用内收到云消息，但是没有videoId, 当做废弃通知处理...")
                    return
                }
                // Non-numeric text such as "abc" gives null from toLongOrNull and falls back to 0,
                // which the next check rejects; "42" becomes 42 and proceeds.
                val videoId = videoIdStr?.toLongOrNull() ?: 0L
                if (videoId <= 0L) {
                    LogHelper.logDebug("应用内收到云消息，但是没有videoId, 当做废弃通知处理...")
                    return
                }

                val pendingIntent =
                    NotificationHelper.createPendingIntent(
                        applicationContext,
                        VideoPlayerActivity::class.java,
                        videoId
                    )
                val sound = notification.sound
                val soundPath = sound?.toString()

                // Falls back to the app's configured channel value when the payload names no
                // channel.
                var channelId = notification.channelId
                if (channelId == null) {
                    channelId = AppHelper.getChannelValue()
                }


                // A sound URI in the payload selects the variant that plays that sound; otherwise
                // the plain notification is posted.
                if (TextUtils.isEmpty(soundPath)) {
                    NotificationHelper.showNotification(
                        applicationContext,
                        pendingIntent,
                        channelId,
                        notification.title,
                        notification.body
                    )
                } else {
                    NotificationHelper.showNotificationWithUri(
                        applicationContext,
                        pendingIntent,
                        channelId,
                        notification.title,
                        notification.body,
                        soundPath
                    )
                }
            }
        } catch (e: Exception) {
            // Any exception while parsing or posting is only printed, so a malformed message does
            // not crash the service.
            e.printStackTrace()
        }
    }

    override fun onNewToken(s: String) {
        super.onNewToken(s)
        // The new token is only logged here and is not sent anywhere by this code.
        LogHelper.logError("token -> $s")
    }

}
