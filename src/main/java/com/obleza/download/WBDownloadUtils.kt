/*
 * Keeps the download queue and its settings and sends download requests to the service. On init it
 * registers for connection events, sets up the database and loads stored tasks off the main
 * thread. It drops some statuses, resets some tasks, sorts the rest by createTime and installs
 * them in the lazily created DefaultDownloadManager before calling back. Start, add and resume
 * requests go to DownloadService as an Intent with an "action" extra. If startService throws, the
 * same work runs directly on the manager. Shared state is `dao`, the `loaded` flag and the pending
 * reconnect timer.
 */
package com.obleza.download

import io.reactivex.Observable
import io.reactivex.ObservableEmitter
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import listener.CoverListener
import reporting.ErrorReporter
import app.download.db.DatabaseManager2
import app.download.utils.CacheM3U8Utils
import utils.ConnectionManager
import app.download.utils.PathUtils
import app.download.utils.RxJavaUtils
import app.download.utils.VideoDownloadSpUtil
import com.obleza.download.db.DownloadEntity
import com.obleza.download.service.DownloadService
import com.obleza.downloader.utils.ContextProvider
import android.app.Application
import android.app.ForegroundServiceStartNotAllowedException
import android.content.Intent
import android.os.Build
import android.text.TextUtils
import java.io.File

/**
 * Being a ConnectionManager.Callback lets a reconnect resume errored tasks after a delay.
 */
object WBDownloadUtils : ConnectionManager.Callback {

    const val newVideoDownloadTag = "NewVideoDownload"
    /**
     * Set to true once saveAndNotify or setTasks has installed a queue, even an empty one after a
     * failed load.
     */
    var loaded = false
        private set
    /**
     * Timer started by onConnected; each new connection event replaces it, and it is cleared after
     * it fires.
     */
    private var pendingDelay: Disposable? = null
    /**
     * Built on first access, so every method here shares one DefaultDownloadManager.
     */
    val dao by lazy { createDao() }

    /**
     * Each read calls the manager again instead of caching, so two reads can differ.
     */
    val tasks: ArrayList<DownloadEntity> get() = dao.getIncompleteTasks()
    val incompleteTasks: ArrayList<DownloadEntity> get() = dao.getUnfinishedTasks()
    val isWifiOnly: Boolean get() = VideoDownloadSpUtil.getInstance().isDownloadOnlyWifi

    /**
     * Reads the isUseSdcardDownload preference, the same one setAutoResume writes.
     */
    val isAutoResume: Boolean get() = VideoDownloadSpUtil.getInstance().isUseSdcardDownload
    /**
     * Returns the manager's speed-limit value, the same value setMaxTasks writes.
     */
    val taskCount: Int
        get() = dao.getSpeedLimit()

    private fun createDao(): DefaultDownloadManager {
        return DefaultDownloadManager()
    }

    /**
     * The subscription is not stored, so the load cannot be cancelled; returns this for chaining.
     */
    fun init(application: Application, callback: (ArrayList<DownloadEntity>) -> Unit): WBDownloadUtils {
        ConnectionManager.register(this)
        initManager(application)
        // Load the stored tasks on the io scheduler and deliver them on the main thread
        Observable.create<ArrayList<DownloadEntity>> { emitter -> loadDownloadList(emitter) }
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ deliverList(callback, it) }, { error -> handleLoadError(callback, error) }).isDisposed
        return this
    }

    /**
     * When the query gives null or an empty list, an empty list is emitted instead. For example,
     * stored statuses [1, 7, 3, 8] leave two tasks.
     */
    private fun loadDownloadList(emitter: ObservableEmitter<ArrayList<DownloadEntity>>) {
        val all = DatabaseManager2.getInstance()?.queryList(null, null, true)
        if (all.isNullOrEmpty()) {
            if (!emitter.isDisposed) {
                emitter.onNext(arrayListOf())
            }
            return
        }
        // States 7 and 8 are left out of the restored queue
        val active = all.filterTo(arrayListOf()) { it.status != 7 && it.status != 8 }
        active.forEach { entity ->
            if (DefaultDownloadManager.isCoverMissing(entity)) {
                // Tasks that DefaultDownloadManager.isCoverMissing reports are reset to status 1
                // before being queued.
                entity.status = 1
            }
        }
        // sortedWith is stable, so tasks with equal createTime keep their stored order.
        emitter.onNext(ArrayList(active.sortedWith(TaskOrderComparator())))
    }

    private fun deliverList(callback: (ArrayList<DownloadEntity>) -> Unit, list: ArrayList<DownloadEntity>) {
        saveAndNotify(list, callback)
    }

    /**
     * A failed load still installs an empty queue and calls back, so callers always get a list and
     * loaded becomes true.
     */
    private fun handleLoadError(callback: (ArrayList<DownloadEntity>) -> Unit, error: Throwable?) {
        error?.printStackTrace()
        saveAndNotify(arrayListOf(), callback)
    }

    /**
     * Installs a queue supplied by the caller without loading from the database.
     */
    fun setTasks(tasks: ArrayList<DownloadEntity>) {
        dao.replaceQueue(tasks)
        loaded = true
        ConnectionManager.register(this)
    }

    fun initManager(application: Application) {
        DatabaseManager2.initializeInstance2(application)
    }

    /**
     * Returns true whatever the database does, and saves nothing when getInstance returns null.
     */
    fun saveTask(task: DownloadEntity, block: Boolean = false): Boolean {
        DatabaseManager2.getInstance()?.saveEntity(task, block)
        return true
    }

    /**
     * Hands saveTask to RxJavaUtils.runAsync so the caller does not wait for the write.
     */
    fun saveTaskInBackground(task: DownloadEntity, block: Boolean = false) {
        RxJavaUtils.runAsync { saveTask(task, block) }
    }

    fun setWifiOnly(enabled: Boolean) {
        VideoDownloadSpUtil.getInstance().isDownloadOnlyWifi = enabled
    }

    fun setAutoResume(enabled: Boolean) {
        VideoDownloadSpUtil.getInstance().isUseSdcardDownload = enabled
    }

    fun resumeAllDownloads() {
        // Does not start the service when the manager has no incomplete tasks.
        if (tasks.isEmpty()) return
        val intent = Intent(ContextProvider.getContext(), DownloadService::class.java)
        intent.putExtra("action", 0)
        startServiceSafely(intent) { resumeAllTasks() }
    }

    fun setMaxTasks(count: Int) {
        dao.setSpeedLimit(count)
    }

    /**
     * Sends action 3 with the URL; the fallback resumes that URL on the manager directly.
     */
    fun addDownloadByUrl(url: String) {
        val intent = Intent(ContextProvider.getContext(), DownloadService::class.java)
        intent.putExtra("download_url", url)
        intent.putExtra("action", 3)
        startServiceSafely(intent) { startTaskByUrl(url) }
    }

    fun startDownload(task: DownloadEntity) {
        val intent = Intent(ContextProvider.getContext(), DownloadService::class.java)
        // putExtra needs DownloadEntity to be Parcelable or Serializable for this call to compile.
        intent.putExtra("task", task)
        intent.putExtra("action", 1)
        startServiceSafely(intent) { startTask(task) }
    }

    // Runs the fallback in-process when the service cannot be started
    fun startServiceSafely(intent: Intent, fallback: () -> Unit) {
        // On Android 12 and later, ForegroundServiceStartNotAllowedException is also passed to
        // ErrorReporter; any other exception only prints its stack trace before the fallback.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            try {
                ContextProvider.getContext().startService(intent)
            } catch (e: ForegroundServiceStartNotAllowedException) {
                ErrorReporter.report(e)
                fallback()
            } catch (e: Exception) {
                e.printStackTrace()
                fallback()
            }
        } else {
            try {
                ContextProvider.getContext().startService(intent)
            } catch (e: Exception) {
                e.printStackTrace()
                fallback()
            }
        }
    }

    /**
     * Stops every task not in status 7 and cancels all, then waits 2 s before deleting cache
     * entries and files. It waits 1 s more before clearing the database and the download folder.
     * The sleeps block the thread, which is why it only runs through cleanupAsync.
     */
    private fun stopAndCleanup(): Boolean {
        val list = DatabaseManager2.getInstance()?.queryList()
        if (list.isNullOrEmpty()) {
            PathUtils.deleteAllDownloads()
            return true
        }
        list.forEach { if (it.status != 7) dao.stopDownloader(it.url) }
        dao.cancelAll()
        Thread.sleep(2000)
        list.forEach { item ->
            CacheM3U8Utils.removeM3u8(item.downloadTag)
            // An empty path skips only the file deletion, since the M3U8 cache entry was already
            // removed.
            if (TextUtils.isEmpty(item.filePath)) return@forEach
            val d = File(item.filePath)
            if (!d.exists()) return@forEach
            // deleteRecursively removes either a single file or a whole directory.
            d.deleteRecursively()
        }
        Thread.sleep(1000)
        DatabaseManager2.getInstance()?.deleteAll()
        PathUtils.deleteAllDownloads()
        return true
    }

    fun pauseTask(url: String) {
        dao.pauseTask(url)
    }

    private fun startTaskByUrl(url: String) {
        dao.resumeTask(url)
    }

    private fun startTask(task: DownloadEntity) {
        dao.addDownloadTask(task)
    }

    fun checkTaskStatus(url: String, callback: (Boolean, String?) -> Unit) {
        dao.checkAndAdd(url, callback)
    }

    // Only the last connection event within 5 seconds triggers the resume
    override fun onConnected(info: ConnectionManager.Info?) {
        pendingDelay?.dispose()
        pendingDelay = RxJavaUtils.runDelayed(5000L) { releaseAfterDelay(it) }
    }

    /**
     * Resumes errored tasks, then clears the timer so the next event starts a fresh one.
     */
    private fun releaseAfterDelay(time: Long) {
        dao.resumeErrored()
        pendingDelay?.dispose()
        pendingDelay = null
    }

    override fun onDisconnected() {
    }

    fun removeByUrl(url: String) {
        dao.deleteTask(url)
    }

    fun cleanupAsync(complete: () -> Unit) {
        // complete runs after both success and error, so callers hear back even if cleanup throws.
        RxJavaUtils.subscribeAsync({ stopAndCleanup() }, { runComplete(complete, it) }, { runCompleteOnError(complete) })
    }

    private fun runComplete(complete: () -> Unit, result: Boolean) {
        complete()
    }

    private fun runCompleteOnError(complete: () -> Unit) {
        complete()
    }

    fun queryTasks(complete: (ArrayList<DownloadEntity>) -> Unit) {
        // Results come through the manager's callback, so the thread they arrive on is set by
        // loadCompleted.
        dao.loadCompleted(complete)
    }

    /**
     * Reads the database directly, not the manager's queue; returns null when DatabaseManager2 has
     * no instance.
     */
    fun queryTasksByFilter(column: String?, args: Array<String>?, unfinished: Boolean = false): ArrayList<DownloadEntity>? {
        return DatabaseManager2.getInstance()?.queryList(column, args, unfinished)
    }

    fun setCoverListener(listener: CoverListener?) {
        dao.coverListener = listener
    }

    private fun resumeAllTasks() {
        dao.resumeAll()
    }

    fun deleteTasks(urls: List<DownloadEntity>, complete: () -> Unit) {
        dao.deleteTasks(urls, complete)
    }

    private fun saveAndNotify(list: ArrayList<DownloadEntity>, callback: (ArrayList<DownloadEntity>) -> Unit) {
        // The queue is installed before the flag is set and the callback runs, so the callback
        // sees the new queue.
        dao.replaceQueue(list)
        loaded = true
        callback(list)
    }

    private class TaskOrderComparator : Comparator<DownloadEntity> {
        override fun compare(left: DownloadEntity, right: DownloadEntity): Int {
            // compareValues sorts ascending and treats null as smaller than any value.
            return compareValues(left.createTime, right.createTime)
        }

    }
}
