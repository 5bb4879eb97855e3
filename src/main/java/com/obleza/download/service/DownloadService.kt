package com.obleza.download.service

import Ja.l_2
import Ma.a_2
import Oa.c_2
import b0.E_2
import resources.NotificationResources
import ob.b_2
import com.obleza.download.NotificationReceiver
import com.obleza.download.DownloadUtils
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

    @JvmField
    var timerDisposable: c_2? = null

    companion object {
        /**
         * Runs on every timer tick; the tick value is ignored. When no tasks remain, the timer is
         * disposed before stopSelf, so onDestroy disposes an already disposed handle.
         */
        private fun checkPendingTasks(
            downloadService: DownloadService,
            aLong: Long?
        ) {
            val isAllEmpty = DownloadUtils.getTasks().isEmpty()
            Log.d("下载服务", "检查是否有可用任务 -> ${!isAllEmpty}...")
            if (isAllEmpty) {
                downloadService.timerDisposable?.dispose()
                downloadService.stopSelf()
            }
        }
    }

    /**
     * Builds the foreground notification. Id 1001 here must match the cancel in onDestroy.
     */
    fun startForegroundNotification() {
        val receiverIntent = Intent()
        receiverIntent.setClass(this, NotificationReceiver::class.java)
        // Request code 0 with the same explicit intent yields one shared PendingIntent. API 26+
        // gets FLAG_IMMUTABLE and older versions get FLAG_UPDATE_CURRENT.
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
        // API 26+ needs a channel. Creating an existing channel id again does not change its
        // importance.
        val builder: E_2.n_2 = if (Build.VERSION.SDK_INT >= 26) {
            val channel =
                NotificationChannel("com.obleza.download.id", "Download", NotificationManager.IMPORTANCE_MIN)
            channel.enableLights(false)
            channel.setShowBadge(true)
            channel.lockscreenVisibility = Notification.VISIBILITY_SECRET
            manager.createNotificationChannel(channel)
            E_2.n_2(
                this
            ).G(channel.id)
        } else {
            E_2.n_2(this)
        }
        builder
            .F0(null)
            .x0(null)
            .d0(0, 0, 0)
            .O("下载服务")
            .N("正在下载中...")
            .H0(System.currentTimeMillis())
            .t0(NotificationResources.Icons.smallIcon)
            .M(activity)
            .C(true)
            .T(activity)
            .i0(false)
        val notification = builder.h()
        // API 29+ also declares the data-sync foreground type.
        if (Build.VERSION.SDK_INT >= 29) {
            startForeground(1001, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC)
        } else {
            startForeground(1001, notification)
        }
    }

    override fun onCreate() {
        super.onCreate()
        // Foreground starts once per instance, before any onStartCommand.
        startForegroundNotification()
    }

    override fun onDestroy() {
        Log.e("DownloadService", "下载服务关闭....")
        (getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager?)?.cancel(1001)
        super.onDestroy()
        timerDisposable?.dispose()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // A null intent, such as on a system restart, skips both the actions and the timer setup.
        if (intent == null) {
            return super.onStartCommand(intent, flags, startId)
        }
        val action = intent.getIntExtra("action", -1)
        // A missing or negative action returns before the timer is set up.
        if (action <= -1) {
            return super.onStartCommand(intent, flags, startId)
        }
        // Codes are 0 pause all, 1 start, 2 pause, 3 resume and 4 remove. Other non-negative codes
        // do nothing here but still reach the timer setup.
        when (action) {
            1 -> {
                val task: DownloadEntity? = intent.getParcelableExtra("task")
                if (task != null) {
                    DownloadUtils.getDao().startTask(task)
                }
            }
            3 -> {
                val downloadUrl: String? = intent.getStringExtra("download_url")
                downloadUrl?.let { DownloadUtils.getDao().resumeTask(it) }
            }
            2 -> {
                val downloadUrl: String? = intent.getStringExtra("download_url")
                downloadUrl?.let { DownloadUtils.getDao().pauseTask(it) }
            }
            4 -> {
                val downloadUrl: String? = intent.getStringExtra("download_url")
                downloadUrl?.let { DownloadUtils.getDao().removeByUrl(it) }
            }
            0 -> {
                DownloadUtils.getDao().pauseAll()
            }
        }

        // Only one timer subscription per instance; later start commands reuse it.
        if (timerDisposable == null) {
            timerDisposable = l_2.r3(1, TimeUnit.MINUTES)
                .n6(b_2.d())
                .n4(a_2.c())
                .i6({
                    checkPendingTasks(this, it)
                }, {
                    it?.printStackTrace()
                })
        }

        return super.onStartCommand(intent, flags, startId)
    }

    override fun onBind(intent: Intent?): IBinder? {
        return null
    }

}
