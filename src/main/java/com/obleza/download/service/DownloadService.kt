/*
 * Runs download commands from start intents and keeps the process in the foreground until
 * WBDownloadUtils.tasks is empty. onCreate posts notification 1001 as foreground before any
 * command arrives. onStartCommand reads an integer "action" extra, passes the matching call to
 * WBDownloadUtils.dao, and then starts a one-minute timer if none exists yet. Each tick runs on
 * the main thread and calls checkPendingTasks, which disposes the timer and calls stopSelf once no
 * tasks remain; onDestroy then cancels the notification. timerDisposable is the only state here:
 * it is created once and disposed either on the tick that stops the service or in onDestroy.
 */
package com.obleza.download.service

import io.reactivex.Flowable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import androidx.core.app.NotificationCompat
import com.obleza.webplayer.R
import io.reactivex.schedulers.Schedulers
import com.obleza.download.NotificationReceiver
import com.obleza.download.WBDownloadUtils
import com.obleza.download.db.DownloadEntity

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder
import android.util.Log

import java.util.concurrent.TimeUnit

class DownloadService : Service() {

    /**
     * Stays null until the first command with a non-negative action, and while it is non-null
     * onStartCommand never starts a second timer.
     */
    @JvmField
    var timerDisposable: Disposable? = null

    companion object {
        /**
         * Called with the service and the tick count; only the task list decides the outcome.
         */
        private fun checkPendingTasks(
            downloadService: DownloadService,
            aLong: Long?
        ) {
            val isAllEmpty = WBDownloadUtils.tasks.isEmpty()
            Log.d("下载服务", "检查是否有可用任务 -> ${!isAllEmpty}...")
            if (isAllEmpty) {
                // The timer is disposed before stopSelf so that no later tick reaches a service
                // that is shutting down.
                downloadService.timerDisposable?.dispose()
                downloadService.stopSelf()
            }
        }
    }

    /**
     * Called from onCreate, so the service is in the foreground before any command is handled.
     */
    fun startForegroundNotification() {
        val receiverIntent = Intent()
        receiverIntent.setClass(this, NotificationReceiver::class.java)
        // The same broadcast PendingIntent, with request code 0, serves as both the content intent
        // and the delete intent.
        val activity: PendingIntent =
            if (Build.VERSION.SDK_INT >= 26) {
                PendingIntent.getBroadcast(
                    this,
                    0,
                    receiverIntent,
                    PendingIntent.FLAG_IMMUTABLE
                )
            } else {
                PendingIntent.getBroadcast(
                    this,
                    0,
                    receiverIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT
                )
            }
        val manager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // From API 26 a notification must name a channel, so the channel is created on every call;
        // creating a channel with an existing id leaves it in place.
        val builder: NotificationCompat.Builder = if (Build.VERSION.SDK_INT >= 26) {
            val channel =
                NotificationChannel("com.obleza.download.id", "Download", NotificationManager.IMPORTANCE_MIN)
            channel.enableLights(false)
            channel.setShowBadge(true)
            channel.lockscreenVisibility = Notification.VISIBILITY_SECRET
            manager.createNotificationChannel(channel)
            NotificationCompat.Builder(
                this
            ).setChannelId(channel.id)
        } else {
            NotificationCompat.Builder(this)
        }
        builder
            .setVibrate(null)
            .setSound(null)
            .setLights(0, 0, 0)
            .setContentTitle("下载服务")
            .setContentText("正在下载中...")
            .setWhen(System.currentTimeMillis())
            .setSmallIcon(R.drawable.ic_download_notification)
            .setContentIntent(activity)
            .setAutoCancel(true)
            .setDeleteIntent(activity)
            .setOngoing(false)
        val notification = builder.build()
        // From API 29 the notification is started with the data-sync foreground service type.
        if (Build.VERSION.SDK_INT >= 29) {
            startForeground(1001, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC)
        } else {
            startForeground(1001, notification)
        }
    }

    override fun onCreate() {
        super.onCreate()
        startForegroundNotification()
    }

    override fun onDestroy() {
        Log.e("DownloadService", "下载服务关闭....")
        (getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager?)?.cancel(1001)
        super.onDestroy()
        timerDisposable?.dispose()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // A null intent runs no command and starts no timer.
        if (intent == null) {
            return super.onStartCommand(intent, flags, startId)
        }
        val action = intent.getIntExtra("action", -1)
        // A missing "action" extra reads as -1, so nothing runs and no timer is started.
        if (action <= -1) {
            return super.onStartCommand(intent, flags, startId)
        }
        // Codes are 0 resume all, 1 start, 2 pause, 3 resume and 4 remove. Other non-negative codes
        // do nothing here but still reach the timer setup.
        when (action) {
            1 -> {
                // If the intent carries no "task" parcelable, nothing is added, but the timer is
                // still set up.
                val task: DownloadEntity? = intent.getParcelableExtra("task")
                if (task != null) {
                    WBDownloadUtils.dao.addDownloadTask(task)
                }
            }
            3 -> {
                val downloadUrl: String? = intent.getStringExtra("download_url")
                downloadUrl?.let { WBDownloadUtils.dao.resumeTask(it) }
            }
            2 -> {
                val downloadUrl: String? = intent.getStringExtra("download_url")
                downloadUrl?.let { WBDownloadUtils.dao.pauseTask(it) }
            }
            4 -> {
                val downloadUrl: String? = intent.getStringExtra("download_url")
                downloadUrl?.let { WBDownloadUtils.dao.deleteTask(it) }
            }
            0 -> {
                WBDownloadUtils.dao.resumeAll()
            }
        }

        // The first tick comes one minute after the first valid command, so the service runs for
        // at least that long even when there are no tasks.
        if (timerDisposable == null) {
            timerDisposable = Flowable.interval(1, TimeUnit.MINUTES)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    checkPendingTasks(this, it)
                }, {
                    it?.printStackTrace()
                })
        }

        return super.onStartCommand(intent, flags, startId)
    }

    /**
     * Binding is not supported, so clients reach the service only through start intents.
     */
    override fun onBind(intent: Intent?): IBinder? {
        return null
    }

}
