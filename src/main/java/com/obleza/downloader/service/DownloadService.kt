/*
 * Runs downloads as a foreground service that is driven by start intents. onCreate fetches the
 * shared BaseDownloadManager from MultiDownloadManager and posts a quiet notification so the
 * service runs in the foreground. Each later startService call reaches onStartCommand. It reads an
 * integer "action" extra and forwards it to one manager call, adding "download_url" or a
 * serialized "task" where that call needs one. The service keeps no download state of its own; the
 * manager holds it.
 */
package com.obleza.downloader.service

import app.download.multi.BaseDownloadManager

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Intent
import android.os.Build
import android.os.IBinder
import android.util.Log

import androidx.core.app.NotificationCompat

import com.obleza.downloader.MultiDownloadManager
import com.obleza.downloader.db.DownloadEntity
import com.obleza.downloader.notification.NotificationReceiver
import com.obleza.webplayer.R

class DownloadService : Service() {

    /**
     * Set in onCreate, which Android runs before any onStartCommand, so the command handlers use
     * it without a check.
     */
    lateinit var downloadManager: BaseDownloadManager

    /**
     * Returns null, so clients can start this service but cannot bind to it.
     */
    override fun onBind(intent: Intent?): IBinder? {
        return null
    }

    fun showForegroundNotification() {
        val intent = Intent()
        intent.setClass(this, NotificationReceiver::class.java)
        // SDK_INT > 25 gives API 26 and up an immutable intent, while older releases use
        // FLAG_UPDATE_CURRENT. Tapping and dismissing the notification both send the same
        // broadcast to NotificationReceiver.
        val pendingIntent: PendingIntent = if (Build.VERSION.SDK_INT > 25) {
            PendingIntent.getBroadcast(this, 0, intent, PendingIntent.FLAG_IMMUTABLE)
        } else {
            PendingIntent.getBroadcast(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT)
        }
        val notificationManager =
            getSystemService(NOTIFICATION_SERVICE) as NotificationManager

        val builder: NotificationCompat.Builder
        // Channels exist from API 26 on. Re-creating the same channel id on a later onCreate adds
        // no second channel. IMPORTANCE_MIN and VISIBILITY_SECRET keep the notification quiet and
        // off the lock screen.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channelId = "com.obleza.downloader1"
            val notificationChannel = NotificationChannel(
                channelId,
                "Download",
                NotificationManager.IMPORTANCE_MIN
            )
            notificationChannel.enableLights(false)
            notificationChannel.setShowBadge(true)
            notificationChannel.lockscreenVisibility = Notification.VISIBILITY_SECRET
            notificationManager.createNotificationChannel(notificationChannel)
            builder = NotificationCompat.Builder(this).setChannelId(channelId)
        } else {
            builder = NotificationCompat.Builder(this)
        }

        val notification = builder
            .setVibrate(null)
            .setSound(null)
            .setLights(0, 0, 0)
            .setContentTitle("下载")
            .setContentText("启动下载服务！")
            .setWhen(System.currentTimeMillis())
            .setSmallIcon(R.drawable.ic_download_notification)
            .setContentIntent(pendingIntent)
            .setAutoCancel(true)
            .setDeleteIntent(pendingIntent)
            .setOnlyAlertOnce(true)
            .build()


        // Plain assignment, so this replaces the flags the builder computed instead of adding to
        // them.
        notification.flags = Notification.FLAG_AUTO_CANCEL
        startForeground(1, notification)
    }

    override fun onCreate() {
        super.onCreate()
        Log.e("MultiDownload", "onCreate...下载器初始化")
        downloadManager = MultiDownloadManager.getDownloadManager()
        showForegroundNotification()
    }

    override fun onDestroy() {
        super.onDestroy()
        Log.e("MultiDownload", "下载服务关闭....")
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // A null intent can arrive when the system restarts the service; it is passed to the base
        // class and nothing else happens.
        if (intent == null) {
            return super.onStartCommand(null, flags, startId)
        }
        val action = intent.getIntExtra("action", -1)
        // A missing or negative action code does nothing. Codes above 5 also match no branch and
        // fall through.
        if (action <= -1) {
            return super.onStartCommand(intent, flags, startId)
        }
        when (action) {
            2 -> {
                // Actions 2, 3 and 4 need "download_url". Without it the command is dropped and
                // the manager is not called.
                val url = intent.getStringExtra("download_url")
                    ?: return super.onStartCommand(intent, flags, startId)
                downloadManager.stopDownload(url)
            }

            3 -> {
                val url = intent.getStringExtra("download_url")
                    ?: return super.onStartCommand(intent, flags, startId)
                downloadManager.startTaskByUrl(url)
            }

            4 -> {
                val url = intent.getStringExtra("download_url")
                    ?: return super.onStartCommand(intent, flags, startId)
                downloadManager.deleteDownload(url)
            }

            1 -> {
                // A missing "task" extra gives null and the command is dropped. A value that is
                // not a DownloadEntity makes the cast throw.
                val task = intent.getSerializableExtra("task") as DownloadEntity?
                    ?: return super.onStartCommand(intent, flags, startId)
                downloadManager.addTask(task)
            }

            0 -> {
                downloadManager.startQueuedTasks()
            }

            5 -> {
                downloadManager.stopAll()
            }
        }
        // Every path returns the base class's result, so the restart behaviour is Service's
        // default.
        return super.onStartCommand(intent, flags, startId)
    }
}
