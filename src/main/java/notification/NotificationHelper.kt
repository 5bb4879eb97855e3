/*
 * Builds and posts push notifications whose tap opens SplashActivity with the video id as a string
 * extra. A caller first gets a PendingIntent from createPendingIntent, then passes it to
 * showNotification or showNotificationWithUri, and both go through show. show resolves the channel
 * id and, on Android O and later, creates the channel if the system has none under that id. It
 * posts each notification under a fresh id from a shared counter, so new notifications stack
 * instead of replacing earlier ones.
 */
package notification

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.media.AudioAttributes
import android.net.Uri
import android.os.Build
import androidx.core.app.NotificationCompat
import com.obleza.webplayer.R
import com.obleza.webplayer.SplashActivity
import java.util.concurrent.atomic.AtomicInteger

/**
 * Push notifications. A tap starts the app from SplashActivity, which passes the start checks and
 * then opens the target screen for the "videoId" extra.
 */
object NotificationHelper {

    private const val VIDEO_ID = "videoId"

    /**
     * Shared across calls and threads; the first notification gets id 1001, the next 1002, and so
     * on.
     */
    private val notificationId = AtomicInteger(1000)

    /**
     * The intent opens SplashActivity with the video id as a string extra; the splash routes to
     * target (VideoPlayerActivity) once its checks pass.
     */
    fun createPendingIntent(context: Context, target: Class<*>, videoId: Long): PendingIntent {
        val intent = Intent(context, SplashActivity::class.java)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
            .putExtra(VIDEO_ID, videoId.toString())
        // The request code is the video id cut to an Int, so two notifications for the same video
        // share one PendingIntent, and FLAG_UPDATE_CURRENT refreshes its extras instead of making
        // a second one.
        return PendingIntent.getActivity(
            context,
            videoId.toInt(),
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
    }

    fun showNotification(
        context: Context,
        pendingIntent: PendingIntent,
        channelId: String?,
        title: String?,
        body: String?
    ) {
        show(context, pendingIntent, channelId, title, body, null)
    }

    fun showNotificationWithUri(
        context: Context,
        pendingIntent: PendingIntent,
        channelId: String?,
        title: String?,
        body: String?,
        soundPath: String?
    ) {
        show(context, pendingIntent, channelId, title, body, soundPath?.let { Uri.parse(it) })
    }

    private fun show(
        context: Context,
        pendingIntent: PendingIntent,
        channelId: String?,
        title: String?,
        body: String?,
        sound: Uri?
    ) {
        val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // A null or empty channelId falls back to the app's default push channel id.
        val channel = if (channelId.isNullOrEmpty()) context.getString(R.string.push_channel_id) else channelId
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && manager.getNotificationChannel(channel) == null) {
            val notificationChannel = NotificationChannel(
                channel,
                context.getString(R.string.push_channel_name),
                NotificationManager.IMPORTANCE_HIGH
            )
            // A channel's sound is fixed when the channel is created, so a sound only takes effect
            // here for a channel that did not exist yet.
            if (sound != null) {
                notificationChannel.setSound(
                    sound,
                    AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_NOTIFICATION).build()
                )
            }
            manager.createNotificationChannel(notificationChannel)
        }
        val builder = NotificationCompat.Builder(context, channel)
            .setSmallIcon(R.drawable.ic_push_notification)
            .setContentTitle(title)
            .setContentText(body)
            .setContentIntent(pendingIntent)
            .setAutoCancel(true)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
        if (sound != null) {
            // On versions before O the sound comes from the notification itself rather than from
            // the channel.
            builder.setSound(sound)
        }
        manager.notify(notificationId.incrementAndGet(), builder.build())
    }
}
