/*
 * Exposes one download API that puts a chosen download engine, a shared parameter object, database
 * queries and a background service behind a single singleton. `init` picks the engine and must run
 * first, because most members read the `downloadManager` field it fills. Tuning setters write to
 * the global `DownloadParams.INSTANCE` instead. Asynchronous queries run through `RxHelper` and
 * always answer their callback with a list or null, never an error. Start, stop, resume and delete
 * commands go to `DownloadService` as intents, while `deleteAllTasks` calls the engine directly.
 */
package com.obleza.downloader

import io.reactivex.ObservableEmitter
import android.app.Application
import android.content.Intent
import android.text.TextUtils
import androidx.annotation.IntRange
import com.blankj.utilcode.util.Utils
import com.obleza.downloader.db.DatabaseUtils
import com.obleza.downloader.db.DownloadEntity
import com.obleza.downloader.model.DownloadParams
import com.obleza.downloader.service.DownloadService
import com.obleza.downloader.utils.DownloadPaths
import download.RxHelper
import app.download.callback.DownloadCallback
import app.download.multi.BaseDownloadManager
import app.download.multi.MultiDownloadManager2
import app.download.multi.TencentDownloadManager
import proxy.ProxyServer

object MultiDownloadManager {
    const val TAG = "MultiDownload"


    /**
     * Holds the engine chosen by `init`. Reading it earlier throws
     * `UninitializedPropertyAccessException`, and that includes the type check in `getPlayPath`.
     */
    private lateinit var downloadManager: BaseDownloadManager
    /**
     * Built only on first use, so a process that only uses the Tencent engine never creates a
     * proxy server.
     */
    private val proxyServer by lazy {
        (ProxyServer())
    }

    /**
     * Type 2 selects the Tencent engine and any other value selects `MultiDownloadManager2`. A
     * second call swaps in a fresh engine, so listeners and flags should be set again after each
     * call.
     */
    fun init(application: Application, type: Int): MultiDownloadManager {
        downloadManager =//判断是否是腾讯代理回调
             if (type == 2) {
                 TencentDownloadManager()
            } else {
                 MultiDownloadManager2()
             }
        // The engine is initialised before `this` is returned, so chained setters always see a
        // ready engine.
        downloadManager.init(application)
        return this
    }



    fun setNetworkTimeOut(
        @IntRange(
            from = 1000,
            to = 60000
        ) networkTimeOut: Int
    ): MultiDownloadManager {
        DownloadParams.INSTANCE.setNetworkTimeOut(networkTimeOut)
        return this
    }

    fun setMaxRetryTimes(@IntRange(from = 1, to = 5) maxRetryTimes: Int): MultiDownloadManager {
        DownloadParams.INSTANCE.setMaxRetryTimes(maxRetryTimes)
        return this
    }

    fun setMaxErrorTsCount(@IntRange(from = 0, to = 20) maxErrorTsCount: Int): MultiDownloadManager {
        DownloadParams.INSTANCE.setMaxErrorTsCount(maxErrorTsCount)
        return this
    }

    fun setMaxThreadNumber(@IntRange(from = 1, to = 10) maxThreadNumber: Int): MultiDownloadManager {
        DownloadParams.INSTANCE.setMaxThreadNumber(maxThreadNumber)
        return this
    }

    fun setMaxDownloadQueueCount(@IntRange(from = 1, to = 10) maxDownloadQueueCount: Int): MultiDownloadManager {
        DownloadParams.INSTANCE.setMaxDownloadQueueCount(maxDownloadQueueCount)
        return this
    }

    fun setMaxDownloadStackCount(@IntRange(from = 1, to = 30) maxDownloadStackCount: Int): MultiDownloadManager {
        DownloadParams.INSTANCE.setMaxDownloadStackCount(maxDownloadStackCount)
        return this
    }

    /**
     * Goes to the current engine, so it must follow `init`.
     */
    fun setDownloadListener(listener: DownloadCallback): MultiDownloadManager {
        downloadManager.setCallback(listener)
        return this
    }

    fun setOnlyWifiDownload(isOnlyWifiDownload: Boolean) {
        downloadManager.setOnlyWifi(isOnlyWifiDownload)
    }

    val isOnlyWifiDownload: Boolean
        get() = downloadManager.isOnlyWifi()

    fun setDownloadSdcard(isDownloadSdcard: Boolean) {
        downloadManager.setUseCard(isDownloadSdcard)
    }

    val isDownloadSdcard: Boolean
        get() = downloadManager.isUseCard()

    fun isAllowAddNewTask(): Boolean {
        return downloadManager.canAddTask()
    }

    /**
     * 获取当前的下载映射
     */
    fun getDownloadManager(): BaseDownloadManager {
        return downloadManager
    }

    /**
     * A URL the engine has no task for counts as not running. Otherwise the engine's own
     * `isActive` check decides.
     */
    fun isTaskRunning(url: String): Boolean {
        val entity = downloadManager.findTask(url)
        return if (entity == null) {
            false
        } else downloadManager.isActive(entity)
    }


    /**
     * Reads the database on the calling thread. Avoid calling it from the main thread.
     */
    fun getTaskByUrlSync(url: String): DownloadEntity? {
        return DatabaseUtils.getTaskByUrl(url)
    }

    /**
     * 获取当前正在下载和等待的任务（不包含暂停的）
     */
    fun getDownloadingTask(): ArrayList<DownloadEntity> {
        return downloadManager.getPendingTasks()
    }

    /**
     * Both ids are bound as strings. For example, video 42 and source 3 give the arguments `["42",
     * "3"]`.
     */
    fun getTasksByVideoIdAndSourceSync(videoId: Long, sourceId: Int): List<DownloadEntity>? {
        return DatabaseUtils.getTasks(
            "videoId=? AND sourceId=? ",
            arrayOf<String>(videoId.toString(), sourceId.toString())
        )
    }

    /**
     * 获取指定视频ID和状态的下载任务
     */
    fun getTaskByVideoIdAndStatus(
        videoId: Long,
        status: Int,
        complete: (tasks: ArrayList<DownloadEntity>) -> Unit
    ) {
        // A null or empty result is turned into an error on purpose. Both that path and the error
        // path hand `complete` an empty list, so callers cannot tell "no rows" from a failed
        // query.
        RxHelper.requestWithFail(
            { emitter: ObservableEmitter<ArrayList<DownloadEntity>?> ->
                val downloaderEntities = DatabaseUtils.getTasks(
                    "videoId=? AND state=?", arrayOf(
                        videoId.toString(), status.toString(),
                    )
                )
                if (!downloaderEntities.isNullOrEmpty()) {
                    emitter.onNext(downloaderEntities)
                } else {
                    emitter.onError(NullPointerException())
                }
            },
            { tasks ->
                if (tasks != null && !tasks.isEmpty()) {
                    // The rows are copied into a new `ArrayList` before being handed to the
                    // caller.
                    complete(ArrayList(tasks))
                } else {
                    complete(arrayListOf())
                }
            },
            {
                complete(arrayListOf())
            },
        )
    }

    /**
     * 获取指定视频ID、剧集和状态的下载任务
     */
    fun getTaskByVideoIdAndEpisodeAndStatus(
        videoId: Long,
        episode: Int,
        status: Int,
        success: (tasks: ArrayList<DownloadEntity>) -> Unit
    ) {
        // Follows the same rule as the query above. For video 42, episode 5 and state 2, the bound
        // arguments are `["42", "5", "2"]`, and no matching row yields an empty list.
        RxHelper.requestWithFail(
            { emitter: ObservableEmitter<ArrayList<DownloadEntity>?> ->
                val downloaderEntities = DatabaseUtils.getTasks(
                    "videoId=? AND episode=? AND state=?", arrayOf(
                        videoId.toString(),
                        episode.toString(),
                        status.toString()
                    )
                )
                if (!downloaderEntities.isNullOrEmpty()) {
                    emitter.onNext(downloaderEntities)
                } else {
                    emitter.onError(NullPointerException())
                }
            },
            { tasks ->
                if (tasks != null && !tasks.isEmpty()) {
                    success(ArrayList(tasks))
                } else {
                    success(arrayListOf())
                }
            },
            {
                success(arrayListOf())
            },
        )
    }

    /**
     * 根据下载状态查询下载列表
     *
     * @param status
     */
    fun getTasksByStatus(
        status: Int,
        complete: (tasks: ArrayList<DownloadEntity>) -> Unit
    ) {
        // Filters on the state column only. Any status with no rows yields an empty list through
        // the error path.
        RxHelper.requestWithFail(
            { emitter: ObservableEmitter<ArrayList<DownloadEntity>?> ->
                val downloaderEntities = DatabaseUtils.getTasks(
                    "state=?",
                    arrayOf<String>(status.toString())
                )
                if (!downloaderEntities.isNullOrEmpty()) {
                    emitter.onNext(downloaderEntities)
                } else {
                    emitter.onError(NullPointerException())
                }
            },
            { tasks ->
                if (tasks != null && !tasks.isEmpty()) {
                    complete(ArrayList(tasks))
                } else {
                    complete(arrayListOf())
                }
            },
            {
                complete(arrayListOf())
            },
        )
    }

    /**
     * Returns a single row, not a list. A missing row or a failed query both call
     * `complete(null)`.
     */
    fun getTasksByVideoAndSourceIdAndEpisode(
        videoId: Long,
        sourceId: Int,
        episode: Int,
        complete: (task: DownloadEntity?) -> Unit
    ) {
        RxHelper.requestWithFail(
            { emitter: ObservableEmitter<DownloadEntity?> ->
                val downloaderEntities = DatabaseUtils.getTask(
                    "videoId=? AND episode=? AND sourceId=?", arrayOf(
                        videoId.toString(),
                        episode.toString(),
                        sourceId.toString()
                    )
                )
                if (downloaderEntities == null) {
                    emitter.onError(NullPointerException())
                } else {
                    emitter.onNext(downloaderEntities)
                }
            },

            { tasks ->
                complete(tasks)
            },
            {
                complete(null)
            },
        )
    }

    /**
     * Runs the same single-row query as the method above, but blocks the caller.
     */
    fun getTasksByVideoAndSourceIdAndEpisodeSync(
        videoId: Long,
        sourceId: Int,
        episode: Int
    ): DownloadEntity? {
        return DatabaseUtils.getTask(
            "videoId=? AND episode=? AND sourceId=?", arrayOf(
                videoId.toString(),
                episode.toString(),
                sourceId.toString(),
            )
        )
    }

    /**
     * 查询所有下载任务
     */
    fun getAllDownloadTasks(complete: (tasks: ArrayList<DownloadEntity>) -> Unit) {
        // Null selection and arguments apply no filter, so this loads every stored task.
        RxHelper.requestWithFail(
            { emitter: ObservableEmitter<ArrayList<DownloadEntity>?> ->
                val downloaderEntities = DatabaseUtils.getTasks(null, null)
                if (!downloaderEntities.isNullOrEmpty()) {
                    emitter.onNext(downloaderEntities)
                } else {
                    emitter.onError(NullPointerException())
                }
            },
            { tasks ->
                if (tasks != null && !tasks.isEmpty()) {
                    complete(ArrayList(tasks))
                } else {
                    complete(arrayListOf())
                }
            },
            {
                complete(arrayListOf())
            },
        )
    }

    // 类型 2 直接播放本地路径，其余类型经本地代理播放
    fun getPlayPath(path: String ): String? {
        // The choice follows the engine's runtime class, not the `type` value remembered
        // elsewhere.
        if (downloadManager is TencentDownloadManager) {
            return path
           }else{
            return  proxyServer.getProxyUrl(path)
        }
    }

    fun getPlayPath(task: DownloadEntity): String? {
        // The same rule applies here, using the task's stored file path.
        return if (downloadManager is TencentDownloadManager)
               task.filePath
        else{
              proxyServer.getProxyUrl(task.filePath)
    }
      }

    /**
     * 获取缓存的封面地址
     */
    fun getCoverImagePath(coverUrl: String?): String? {
        // A null or empty cover URL returns null without consulting `DownloadPaths`.
        return if (TextUtils.isEmpty(coverUrl)) {
            null
        } else DownloadPaths.getCoverPath(coverUrl)
    }


    fun hasDownloadingTask(): Boolean {
        return downloadManager.hasActiveTasks()
    }

    /**
     * 停止所有任务
     */
    fun stopAllDownload() {
        // Each command method only sends an intent and returns. The service acts later,
        // asynchronously, so effects are not visible right after the call.
        val intent = Intent(Utils.getApp(), DownloadService::class.java)
        // Action codes must match what `DownloadService` reads. Stop-all sends 5, resume-all sends
        // 0, start sends 1, stop sends 2, resume sends 3 and delete sends 4.
        intent.putExtra("action", 5)
        Utils.getApp().startService(intent)
    }

    /**
     * 恢复所有任务下载
     */
    fun resumeAllDownload() {
        val intent = Intent(Utils.getApp(), DownloadService::class.java)
        intent.putExtra("action", 0)
        Utils.getApp().startService(intent)
    }

    /**
     * 删除所有任务下载
     */
    fun deleteAllTasks(complete: (flag: Boolean) -> Unit) {
        // Unlike the other commands, this deletes through the engine directly on the Rx worker
        // rather than via the service.
        RxHelper.requestWithFail(
            { ob: ObservableEmitter<Boolean> ->
                val downloaderEntities: List<DownloadEntity>? = DatabaseUtils.getTasks(null, null)
                // A null task list skips the loop but still reports success, as does an empty
                // table.
                if (downloaderEntities != null) {
                    for (downloaderEntity in downloaderEntities) {

                        // Each stored row is deleted by URL with `false` as the second argument. A
                        // throw partway through leaves the earlier rows already deleted.
                        downloadManager.deleteDownload(downloaderEntity.url, false)
                    }
                }
                ob.onNext(true)
            },
            { complete(true) },
            { complete(false) })
    }

    /**
     * 开始下载
     *
     * @param task
     */
    fun startDownload(task: DownloadEntity) {
        val intent = Intent(Utils.getApp(), DownloadService::class.java)
        // Putting the entity into an intent extra requires `DownloadEntity` to be `Parcelable` or
        // `Serializable`.
        intent.putExtra("task", task)
        intent.putExtra("action", 1)
        Utils.getApp().startService(intent)
    }

    /**
     * 删除下载
     *
     * @param url
     */
    fun deleteDownload(url: String) {
        val intent = Intent(Utils.getApp(), DownloadService::class.java)
        // Single-task commands identify the task by its URL under the `download_url` key.
        intent.putExtra("download_url", url)
        intent.putExtra("action", 4)
        Utils.getApp().startService(intent)
    }

    /**
     * 暂停下载
     *
     * @param url
     */
    fun stopDownload(url: String) {
        val intent = Intent(Utils.getApp(), DownloadService::class.java)
        intent.putExtra("download_url", url)
        intent.putExtra("action", 2)
        Utils.getApp().startService(intent)
    }

    /**
     * 恢复下载
     *
     * @param url
     */
    fun resumeDownload(url: String) {
        val intent = Intent(Utils.getApp(), DownloadService::class.java)
        intent.putExtra("download_url", url)
        intent.putExtra("action", 3)
        Utils.getApp().startService(intent)
    }

    /**
     * 更新任务并发送消息
     *
     * @param task
     */
    fun updateTaskAndSendMessage(task: DownloadEntity) {
        // Delegates only to the engine's `persistTask`. Any message sending happens inside the
        // engine, if at all.
        downloadManager.persistTask(task)
    }

}
