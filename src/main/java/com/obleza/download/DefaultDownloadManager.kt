/*
 * Keeps an in-memory queue of download tasks and a map from URL to the running Downloader,
 * allowing at most three running tasks and twenty pending-or-running ones. Tasks enter through
 * addDownloadTask, which waits for checkAndAdd's checks and database lookup, then either parks the
 * task as pending or starts it. startDownload picks a downloader by task.type and sends its
 * listener callbacks into the mark*, onComplete and onError methods. Each of these sets the
 * status, usually persists the task, and posts it on EventBus. After a task completes, fails, is
 * paused or is deleted, scheduleNext starts the oldest pending task, or stops DownloadService once
 * the queue is empty.
 */
package com.obleza.download

import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import listener.CoverListener
import download.listener.DownloadListener
import app.download.utils.NetworkUtils
import app.download.utils.PathUtils
import app.download.utils.RxJavaUtils
import app.download.utils.VideoDownloadSpUtil
import app.download.db.DatabaseManager2
import downloader.M3u8Downloader
import download.media3.Media3Downloader
import downloader.ProxyDownloader
import io.reactivex.schedulers.Schedulers
import org.greenrobot.eventbus.EventBus
import core.Downloader
import com.obleza.download.db.DownloadEntity
import com.obleza.download.service.DownloadService
import com.obleza.downloader.utils.ContextProvider
import android.content.Intent
import android.text.TextUtils
import android.util.Log

class DefaultDownloadManager {

    /**
     * One Downloader per URL: startDownload stops any existing entry for the URL before putting
     * the new one here.
     */
    private val downloaders by lazy { hashMapOf<String, Downloader>() }

    /**
     * Holds every task not yet completed or deleted. onComplete, removeTask and cancelAll take
     * tasks out, and all the count and filter helpers scan this list.
     */
    private val downloadQueue by lazy { arrayListOf<DownloadEntity>() }

    fun setSpeedLimit(rate: Int) {
        VideoDownloadSpUtil.getInstance().currentDownloadType = rate
    }

    fun getSpeedLimit(): Int {
        return VideoDownloadSpUtil.getInstance().currentDownloadType
    }

    /**
     * Swaps only the queue contents. Running downloaders and task statuses are left as they are.
     */
    fun replaceQueue(tasks: ArrayList<DownloadEntity>) {
        downloadQueue.clear()
        downloadQueue.addAll(tasks)
    }


    /**
     * 回调获取网络封面地址使用
     */
    var coverListener: CoverListener? = null

    /**
     * 添加下载任务
     */
    @Synchronized
    fun addDownloadTask(entity: DownloadEntity) {
        val url = entity.url
        // checkAndAdd can answer later on the main thread, after its database lookup. By then the
        // @Synchronized lock on this method has been released, and the body below runs without it.
        // When the check fails, errorMsg is dropped here.
        checkAndAdd(url) { canDownload, errorMsg ->
            if (!canDownload) return@checkAndAdd
            entity.updateTime = System.currentTimeMillis()
            entity.fileRootPath = PathUtils.getTagDir(entity.downloadTag)
            if (TextUtils.isEmpty(entity.fileRootPath)) {
                onError(entity, "无法创建下载文件！")
                return@checkAndAdd
            }
            // The task is posted as pending without being saved. It is saved only if it must wait,
            // e.g. when three tasks are already at status 2–4. A new task at status 1 is not
            // counted by countRunning.
            markPending(entity, false)
            downloadQueue.add(entity)
            if (countRunning() >= 3) {
                markPending(entity, true)
                return@checkAndAdd
            }
            markPreparing(entity)
            startDownload(entity)
        }
    }

    /**
     * 校验任务能否添加
     */
    fun checkAndAdd(url: String, onResult: (Boolean, errorMsg: String?) -> Unit) {

        // Checks run in this order: empty URL, then no network, then mobile data while
        // WBDownloadUtils.isWifiOnly is set. The first failure's message is returned.
        val checkResult = validateDownload(url)
        if (!TextUtils.isEmpty(checkResult)) {
            onResult(false, checkResult)

            return
        }

        // countActive counts statuses 1–4, so pending tasks count toward the cap of 20, but paused
        // (5) and failed (6) tasks do not.
        val activeCount = countActive()
        if (activeCount >= 20) {
            onResult(false, "已达到最大下载数量，请等“下载中”列表的剧集下载完成后，再添加下载，谢谢！")
            return
        }

        if (isQueued(url)) {
            onResult(false, "任务已在队列中，无法再次添加！")
            return
        }

        // Runs the database lookup on the io scheduler and delivers the result on the main thread.
        // Any stored row with this url, whatever its state, makes the emitted value false.
        Observable.create<Boolean> { emitter ->
            val queryEntity = DatabaseManager2.getInstance()
                ?.queryEntity("url=?", arrayOf(url))
            val isExist = queryEntity != null
            if (isExist) {
                queryEntity?.errorMessage = "任务已存在，无法再次添加！"
            }
            emitter.onNext(isExist.not())
        }.subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ result ->
                var errorMsg: String? = null
                if (!result) {
                    errorMsg = "任务已在队列中，无法再次添加！"
                }
                onResult(result, errorMsg)
            }, {
                // A failed query reports false with no message.
                onResult(false, null)
            }).isDisposed

    }

    /**
     * Does nothing when no downloader is registered for the URL. Otherwise the entry leaves the
     * map before cancelDownload runs.
     */
    fun stopDownloader(url: String?) {
        if (downloaders.containsKey(url)) {
            val remove = downloaders.remove(url)
            remove?.cancelDownload()
        }
    }

    /**
     * Returns null when the URL may be downloaded. Callers treat any non-empty result as a
     * refusal.
     */
    private fun validateDownload(url: String): String? {
        if (TextUtils.isEmpty(url)) {
            return "URL为空，无法下载！"
        }
        if (!NetworkUtils.isNetworkAvailable()) {
            return "无网络链接，请检查您的网络！"
        }
        if (NetworkUtils.isMobileNetwork() && WBDownloadUtils.isWifiOnly) {
            return "不允许使用流量下载！"
        }
        return null
    }

    private fun persistEntity(entity: DownloadEntity) {
        RxJavaUtils.runAsync {
            DatabaseManager2.getInstance()?.saveEntity(entity, false)
        }

    }

    /**
     * 停止所有下载 并删除列表所有下载任务
     */
    fun cancelAll() {
        // 停止当前下载
        for (url in downloaders.keys) {
            // Every downloader is cancelled and each queued task is posted with status 8. The
            // database rows are neither updated nor removed, and scheduleNext is not called.
            downloaders[url]?.cancelDownload()
        }
        downloaders.clear()
        for (task in downloadQueue) {
            task.status = 8
            postEvent(task)
        }
        downloadQueue.clear()

    }

    /**
     * findTask may finish asynchronously from the database. scheduleNext runs even when no task is
     * found.
     */
    @Synchronized
    fun deleteTask(url: String) {
        findTask(url) { task ->
            if (task == null) {
                scheduleNext()
                return@findTask
            }
            removeTask(task)
            markDeleted(task)
            scheduleNext()
        }
    }

    /**
     * Each removal is posted to the main thread, with a 100 ms pause between posts on the
     * background thread, so 5 tasks take about 500 ms. When all are posted, every given task is
     * broadcast with status 8 and the next pending task is scheduled. The failure path still calls
     * complete and scheduleNext.
     */
    @Synchronized
    fun deleteTasks(deleteTasks: List<DownloadEntity>,complete:()->Unit) {
        RxJavaUtils.subscribeAsync({
            deleteTasks.forEach { item ->
                AndroidSchedulers.mainThread().scheduleDirect {
                    val findTask = findTaskByUrl(item.url) ?: return@scheduleDirect
                    removeTask(findTask)
                }
                Thread.sleep(100)
            }
            true
        }, {
            deleteTasks.forEach { task ->
                task.status = 8
                postEvent(task)
            }
            complete.invoke()
            scheduleNext()
        }, {
            complete.invoke()
            scheduleNext()
        })
    }


    /**
     * A registered downloader does its own removal. Files are then deleted here only when
     * task.type is not 0. Without a downloader, type 1 stops the proxy service by URL, type 2
     * stops the Media3 service by downloadTag, and the files are always deleted. In both cases the
     * task leaves the queue and its database row is removed.
     */
    private fun removeTask(task: DownloadEntity) {
        if (downloaders.containsKey(task.url)) {
            val remove = downloaders.remove(task.url)
            remove?.removeDownload(task)
            if (task.type != 0) {
                PathUtils.deleteTaskFiles(task)
            }
        } else {
            when (task.type) {
                1 -> {
                    ProxyDownloader.stopService(task.url)
                }

                2 -> {
                    Media3Downloader.stopService(task.downloadTag)
                }
            }
            PathUtils.deleteTaskFiles(task)
        }
        downloadQueue.remove(task)
        DatabaseManager2.getInstance()?.deleteByUrl(task.url)
    }


    /**
     * Statuses 1–4 only, the same set countActive counts. Paused and failed tasks are left out.
     */
    fun getUnfinishedTasks(): ArrayList<DownloadEntity> {
        val array = arrayListOf<DownloadEntity>()
        for (task in downloadQueue) {
            when (task.status) {
                1, 2, 3, 4 ->
                    array.add(task)
            }
        }
        return array
    }

    private fun countActive(): Int {
        var count = 0
        for (task in downloadQueue) {
            when (task.status) {
                1, 2, 3, 4 -> {
                    count++
                }
            }
        }
        return count
    }

    /**
     * Counts statuses 2, 3 and 4 through isActiveStatus. This is the figure compared with the
     * limit of three.
     */
    private fun countRunning(): Int {
        return getRunningTasks().size
    }

    private fun getRunningTasks(): ArrayList<DownloadEntity> {
        val list = arrayListOf<DownloadEntity>()
        for (task in downloadQueue) {
            if (isActiveStatus(task)) {
                list.add(task)
            }
        }
        return list
    }


    /**
     * Reads completed rows (state "7") from the database on a background thread. On error the
     * callback gets an empty list.
     */
    fun loadCompleted(complete: (ArrayList<DownloadEntity>) -> Unit) {
        RxJavaUtils.subscribeAsync({
            DatabaseManager2.getInstance()
                ?.queryList("state=?", arrayOf("7"))
        }, { data ->
            complete.invoke(data)
        }, {
            complete.invoke(arrayListOf())
        })
    }

    /**
     * 查找下载任务。
     */
    private fun findTask(url: String, complete: (DownloadEntity?) -> Unit) {
        // An in-memory match answers at once. Otherwise the callback runs later, after the
        // database query, so callers must not assume it has run when findTask returns.
        var found = downloadQueue.firstOrNull { it.url == url }
        if (found == null) {
            RxJavaUtils.subscribeAsync({

                DatabaseManager2.getInstance()
                    ?.queryEntity("url=?", arrayOf(url))
            }, { data ->
                complete.invoke(data)
            }, {
                complete.invoke(null)
            })
            return
        } else {
            complete.invoke(found)
        }


    }

    /**
     * Unlike findTask, this queries the database on the calling thread when the queue has no
     * match. The download listener callbacks use this to look up their task.
     */
    fun findTaskByUrl(url: String?): DownloadEntity? {
        if (url == null) return null
        var found: DownloadEntity? = downloadQueue.firstOrNull { it.url == url }
        if (found != null) {
            return found
        }
        found =
            DatabaseManager2.getInstance()?.queryEntity("url=?", arrayOf(url)) ?: return null
        return found
    }

    /**
     * Leaves out statuses 0, 7 and 8. Unlike getUnfinishedTasks, it keeps paused (5) and failed
     * (6) tasks.
     */
    fun getIncompleteTasks(): ArrayList<DownloadEntity> {
        val list = arrayListOf<DownloadEntity>()
        for (task in downloadQueue) {
            when (task.status) {
                0, 7, 8 -> continue
                else -> list.add(task)
            }
        }
        return list
    }


    /**
     * 启动下一个等待中的任务。
     */
    private fun scheduleNext() {
        // 1. 校验：如果当前正在下载的任务呢个数已经达到最大并发数，则直接返回
        if (countRunning() >= 3) {
            return
        }
        // 2. 需取处于等待状态的任务
        val waitingTasks = downloadQueue.filter { it.status == 1 }
        // 3. 从等待中的任务列表中，找出 updateTime 最小的任务，作为下一个要执行的任务。
        val nextTask = waitingTasks.minByOrNull { it.updateTime }

        // No pending task is left. With an empty queue, DownloadService is stopped. Otherwise the
        // remaining tasks are running, paused or failed.
        if (nextTask == null) {
            if (downloadQueue.isEmpty()) {
                Log.e("NewVideoDownload", "所有任务都已经完成...")
                ContextProvider.getContext()
                    .stopService(
                        Intent(
                            ContextProvider.getContext(),
                            DownloadService::class.java
                        )
                    )
            } else {
                Log.e("NewVideoDownload", "没有可继续执行的任务...")
            }
            return
        }
        // If the network check fails, the task stays at status 1 and is not retried here.
        if (!TextUtils.isEmpty(validateDownload(nextTask.url))) {
            return
        }
        markPreparing(nextTask)
        startDownload(nextTask)

    }


    /**
     * 检查给定任务是否已在队列中。
     */
    private fun isQueued(url: String): Boolean {
        return downloadQueue.any { it.url == url }
    }


    /**
     * No persist here: removeTask has already deleted the row. The parsed m3u8 segments are
     * cleared before the reference is dropped.
     */
    private fun markDeleted(task: DownloadEntity) {
        Log.e("NewVideoDownload", "${task.downloadTag} -> onDeleteStatus...${task.url}")
        task.status = 8
        task.m3u8?.segments?.clear()
        task.m3u8 = null
        postEvent(task)
    }

    /**
     *  下载中
     */
    private fun markDownloading(task: DownloadEntity) {
        // Runs on every progress callback, so each update causes an async database save and an
        // EventBus post.
        task.status = 4
        persistEntity(task)
        postEvent(task)
    }

    /**
     * The downloader is stopped first. With no network, the task goes back to pending with
     * needsResume set and nothing new is scheduled; resumeErrored restarts such tasks later. Any
     * other error stores the message, sets status 6 and frees the slot for the next task.
     */
    private fun onError(task: DownloadEntity, error: String) {
        Log.d("NewVideoDownload", "${task.downloadTag} -> onError...$error")
        stopDownloader(task.url)
        // 检查网络状态。如果网络不可用，则重置任务
        if (!NetworkUtils.isNetworkAvailable()) {
            task.status = 1
            task.needsResume = true
            persistEntity(task)
            postEvent(task)
            return
        }
        task.errorMessage = error
        task.status = 6
        persistEntity(task)
        postEvent(task)
        scheduleNext()
    }

    /**
     * 等待下载
     */
    private fun markPending(task: DownloadEntity, persist: Boolean) {
        // With persist false, the status change is only broadcast. addDownloadTask uses this
        // before the queue check.
        Log.d("NewVideoDownload", "${task.downloadTag} -> onPending...")
        task.status = 1
        if (persist) {
            persistEntity(task)
        }
        postEvent(task)
    }

    /**
     * 准备下载
     */
    private fun markPreparing(task: DownloadEntity) {
        Log.d("NewVideoDownload", "${task.downloadTag} -> onPrepare...")
        task.status = 2
        persistEntity(task)
        postEvent(task)
    }

    private fun onStart3(task: DownloadEntity) {
        Log.d("NewVideoDownload", "${task.downloadTag} -> onStart...")
        task.status = 3
        persistEntity(task)
        postEvent(task)
    }

    private fun markPaused(task: DownloadEntity) {
        task.status = 5
        persistEntity(task)
        postEvent(task)
    }

    /**
     * The task leaves the queue before scheduleNext runs. When it was the last one, the
     * empty-queue check there stops DownloadService.
     */
    private fun onComplete(task: DownloadEntity) {
        Log.d("NewVideoDownload", "${task.downloadTag} -> onComplete...${task.filePath}")
        task.status = 7
        task.percent = 100f
        downloadQueue.remove(task)
        scheduleNext()
        persistEntity(task)
        postEvent(task)

    }

    /**
     * startDownload is a private method responsible for starting the download process for a given task.
     * It checks the task type, chooses an appropriate downloader based on the task type, sets up download progress listeners,
     * and adds the downloader to the downloaders map.
     */
    private fun startDownload(task: DownloadEntity) {
        // If the task has a cover URL, the cover is fetched first. The existing downloader for
        // this URL is stopped before a new one is made: type 0 gives M3u8Downloader, 1 gives
        // ProxyDownloader, and any other value gives Media3Downloader. Each callback looks the
        // task up again by URL and returns early if it is no longer found.
        if (TextUtils.isEmpty(task.fileRootPath)) {
            onError(task, "无法创建下载文件！")
            return
        }
        if (task.coverUrl.isNullOrEmpty().not()) {
            downloadCoverIfMissing(task)
        }
        stopDownloader(task.url)
        val downloader: Downloader = when (task.type) {
            0 -> M3u8Downloader()
            1 -> ProxyDownloader()
            else -> Media3Downloader()
        }
        downloader.startDownload(task, object : DownloadListener {
            override fun onProgress(
                url: String,
                totalSize: Long,
                downloadedSize: Long,
                progress: Float
            ) {
                val task1 = findTaskByUrl(url) ?: return
                task1.speed = totalSize
                task1.percent = progress
                task1.fileSize = downloadedSize
                markDownloading(task1)

            }

            override fun onComplete(url: String, size: Long, path: String) {
                val task1 = findTaskByUrl(url) ?: return
                task1.filePath = path
                task1.fileSize = size
                onComplete(task1)
            }

            override fun onError(url: String, error: String) {
                val task1 = findTaskByUrl(url) ?: return
                this@DefaultDownloadManager.onError(task1, error)
            }

            override fun onStart(url: String) {
                val task1 = findTaskByUrl(url) ?: return
                onStart3(task1)
            }
        })

        // Registering under task.url lets stopDownloader and removeTask find this downloader
        // later.
        downloaders[task.url] = downloader
    }


    /**
     * 下载封面
     */
    private fun downloadCoverIfMissing(task: DownloadEntity) {
        // Skipped when a non-empty cover file already exists. If coverListener is null, nothing is
        // fetched.
        val coverFile = PathUtils.getCoverImageFile(task.fileRootPath) ?: return
        if (coverFile.exists() && coverFile.length() > 0) return
        RxJavaUtils.runAsync {
            coverListener?.downloadCover(task.coverUrl ?: "", coverFile)
            true
        }

    }

    /**
     * 重启所有未完成的任务
     */
    @Synchronized
    fun resumeAll() {
        // Free slots are 3 minus the running count. With one running, the two pending tasks with
        // the smallest updateTime are tried. A task that fails validation still uses up one of
        // those picks.
        var needCount = 3 - countRunning()
        if (needCount < 0) return
        downloadQueue.filter { it.status == 1 }
            .sortedBy { it.updateTime }
            .take(needCount)
            .forEach { task ->
                val taskUrl = task.url
                if (TextUtils.isEmpty(validateDownload(taskUrl))) {
                    Log.e(
                        "ExchangeManager",
                        "resumeAllDownloads ：准备启动任务 -> ${task.downloadTag}...."
                    )
                    markPreparing(task)
                    startDownload(task)
                } else {
                    Log.e(
                        "ExchangeManager",
                        "resumeAllDownloads ：无法启动 -> ${task.downloadTag}...."
                    )
                }
            }
    }

    @Synchronized
    fun resumeTask(url: String) {
        // With a free slot, the task starts directly. Otherwise the running task with the largest
        // createTime is stopped and saved as pending, and this task takes its slot. The lookup may
        // finish after the lock has been released.
        findTask(url) { task ->
            if (task == null) return@findTask
            val checkResult = validateDownload(url)
            if (!TextUtils.isEmpty(checkResult)) return@findTask
            if (countRunning() < 3) {
                markPreparing(task)
                startDownload(task)
                return@findTask
            }
            val nextTask = getRunningTasks().maxByOrNull { it.createTime }

            nextTask?.let {
                stopDownloader(it.url)
                markPending(it, true)
                markPreparing(task)
                startDownload(task)
            }
        }

    }

    /**
     * Starts every task that onError flagged when the network dropped. countRunning is not
     * checked, so all of them start at once.
     */
    fun resumeErrored() {
        val erroredTasks = downloadQueue.filter { it.needsResume }
        erroredTasks.forEach { task ->
            task.needsResume = false
            markPreparing(task)
            startDownload(task)
        }
    }

    /**
     * The downloader is stopped before the lookup, so the download halts even if findTask finishes
     * later.
     */
    @Synchronized
    fun pauseTask(url: String) {
        stopDownloader(url)
        findTask(url) { task ->
            if (task == null) {
                scheduleNext()
                return@findTask
            }
            markPaused(task)
            scheduleNext()
        }
    }

    private fun postEvent(data: DownloadEntity) {
        // With no subscriber registered for DownloadEntity, the update is dropped rather than
        // posted.
        if (EventBus.getDefault().hasSubscriberForEvent(DownloadEntity::class.java)) {
            EventBus.getDefault().post(data)
        }
    }

    companion object {
        /**
         * A task whose network cover has no local file yet; it is queued again (1) so that its
         * start fetches the cover.
         */
        fun isCoverMissing(task: DownloadEntity): Boolean {
            // Returns false when there is no cover URL or fileRootPath is null. Otherwise the
            // cover counts as missing when its file is absent or zero bytes long.
            if (task.coverUrl.isNullOrEmpty()) return false
            val coverFile = java.io.File(task.fileRootPath ?: return false, PathUtils.COVER_IMAGE_NAME)
            return !coverFile.exists() || coverFile.length() == 0L
        }

        /**
         * A task that was running (preparing, started, downloading) when the app stopped goes back
         * to pending.
         */
        fun shouldResetState(task: DownloadEntity): Boolean {
            return isActiveStatus(task)
        }

        // 准备中、已开始、下载中的任务视为正在运行
        fun isActiveStatus(task: DownloadEntity): Boolean {
            return task.status == 2 ||
                    task.status == 3 ||
                    task.status == 4
        }
    }
}
