/*
 * Downloads every segment file of a parsed M3U8 playlist into a ts directory on a fixed-size
 * thread pool, and starts as soon as the object is built. startDownload checks the URL, segment
 * list and directory, calls onStart, starts a progress timer and submits one task per file. Each
 * file's callbacks update shared counters under a lock on this instance. When every segment in the
 * list is complete, finishDownload reports 100%, sets the proxy m3u8 path, stops the pool and
 * calls onComplete. The cancelled flag is checked before each step, so callbacks that arrive after
 * cancel are dropped.
 */
package m3u8.tsdownload

import io.reactivex.Flowable
import io.reactivex.disposables.Disposable
import core.DownloadListener
import core.DownloadTask
import android.text.TextUtils
import android.util.Log
import androidx.lifecycle.ViewModel
import com.blankj.utilcode.util.NetworkUtils
import com.obleza.downloader.MultiDownloadManager
import com.obleza.downloader.db.DatabaseUtils
import com.obleza.downloader.db.DownloadEntity
import com.obleza.downloader.model.DownloadParams
import com.obleza.downloader.model.M3U8Seg
import com.obleza.downloader.utils.DownloadPaths
import java.io.InterruptedIOException
import java.util.Collections
import java.util.IdentityHashMap
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit

class TsListDownloader(private val task: DownloadEntity, private val listener: DownloadListener) : ViewModel(), DownloadTask {

    /**
     * Counts segments whose media file is done, including ones already complete at start;
     * init-file downloads never add to it.
     */
    @Volatile
    private var completedSegments = 0               // 已完成的 ts 数
    /**
     * Used as the percent denominator; startDownload returns before starting the timer when the
     * list is empty, so it is not zero while the timer runs.
     */
    private var totalSegments = 0                   // 总共的 ts 数

    @Volatile
    private var downloadedBytes = 0L                // 本次下载完成的ts大小

    /**
     * Core and max size are equal and the queue is unbounded, so extra submits wait in the queue
     * rather than being rejected until the pool is shut down.
     */
    private val executor by lazy { ThreadPoolExecutor(
        DownloadParams.INSTANCE.maxThreadNumber, DownloadParams.INSTANCE.maxThreadNumber,
        0L, TimeUnit.MILLISECONDS,
        LinkedBlockingQueue()
    )}
    /**
     * Bytes read since the last timer tick; the timer reads it and resets it to 0.
     */
    @Volatile
    private var pendingBytes = 0L                   // 本次下载已累计下载多少字节的ts

    @Volatile
    private var cancelled = false

    // 含 init 分段的 ts 中，已完成其中一个文件的分段
    private val partlyDoneSegments: MutableSet<M3U8Seg> = Collections.newSetFromMap(IdentityHashMap<M3U8Seg, Boolean>())

    private var tsFilePath: String? = null                          // ts存放的目录

    private var progressDisposable: Disposable? = null

    private val logTag: String = "ReOkHttpTsV2"

    private var progressIntervalMillis = 1000L                         // 用于通知进度回调的时间间隔

    /**
     * Runs after every property above is initialized, because they are all declared before this
     * block.
     */
    init {
        startDownload()
    }

    fun getTask(): DownloadEntity {
        return task
    }

    fun getListener(): DownloadListener {
        return listener
    }

    /**
     * The flag is set first so callbacks already running on pool threads see it before the pool is
     * interrupted.
     */
    override fun cancel() {
        cancelled = true
        progressDisposable?.dispose()
        progressDisposable = null
        if (!executor.isShutdown) {
            executor.shutdownNow()
        }
    }

    // 如果所有的ts分段下载全部完成，会走这里
    private fun finishDownload() {
        // Reports a final 100% with 0 new bytes, then releases the timer and pool.
        listener.onProgress(task.url, 0, 100f, downloadedBytes)
        progressDisposable?.dispose()
        task.percent = 100f
        task.filePath = DownloadPaths.getProxyM3u8Path(task.fileDirPath)
        Log.d("ReOkHttpTsV2", "所有任务下载完成 -> ${task.filePath}")
        progressDisposable = null
        if (!executor.isShutdown) executor.shutdownNow()
        listener.onComplete(task)
    }

    // 执行全部尚未下载的ts分段下载
    private fun submitSegments(tsItems: ArrayList<M3U8Seg>) {
        // Segments already marked complete are counted but not submitted; if all are complete
        // (e.g. 3 of 3), the third one brings the count to 3 and finishes at once.
        tsItems.forEach {
            if (cancelled) return
            if (it.complete) {
                Log.d("ReOkHttpTsV2", "当前任务已完成...")
                completedSegments++
                downloadedBytes += it.tsSize
                if (completedSegments >= tsItems.size) {
                    finishDownload()
                    return
                }
                // Skips to the next segment without submitting anything for it.
                return@forEach
            }

            if (cancelled) return
            // Segments with an init file get two tasks, init then media, which may finish in
            // either order.
            if (it.hasInitSegment) {
                val url = it.initSegmentUri
                val fileName = it.initSegmentName
                val task = createDownloadTask(it, url, fileName)
                if (cancelled) return
                executor.submit(task)
            }

            if (cancelled) return
            val url = it.url
            val fileName = it.indexName
            val task = createDownloadTask(it, url, fileName)
            if (cancelled) return
            executor.submit(task)
        }
    }

    /**
     * Returns true and reports an error when there is no connection, or when on mobile data while
     * wifi-only download is set.
     */
    private fun handleNetworkFailure(): Boolean {
        if (!NetworkUtils.isConnected() ||
            (NetworkUtils.isMobileData() && MultiDownloadManager.isOnlyWifiDownload)) {
            cancel()
            task.isNetworkError = true
            // Connectivity is checked again to pick which message to show.
            val error = if (!NetworkUtils.isConnected()) "请检查您的网络链接！" else "不允许流量下载！"
            // Retry counters are reset so a later restart begins fresh.
            task.m3u8?.tsList?.forEach { seg ->
                seg.retryCount = 0
                seg.segmentRetryTimes = 0
            }
            listener.onError(task.url, error)
            return true
        }
        return false
    }

    /**
     * Wraps one file download to a path under tsFilePath and adapts its callbacks to this
     * downloader's state.
     */
    private fun createDownloadTask(seg: M3U8Seg, url: String, fileName: String): Runnable {
        return download.DownloadTask(url,
            DownloadPaths.buildTsFilePath(tsFilePath, fileName),
            object : download.DownloadTask.DownloadListener {
                // The first error cancels the whole download; later errors hit the cancelled check
                // and are ignored.
                override fun onError(url: String, errorMsg: String) {
                    if (cancelled) {
                        Log.e(logTag, "下载报错，不在处理...")
                        return
                    }
                    Log.e(logTag, "onError -> ${task.fileName} -> $fileName 下载出错，停止下载，反馈给前端..." + errorMsg)
                    cancel()
                    listener.onError(task.url, errorMsg)
                }

                override fun onProgress(url: String, bytesRead: Int) {
                    if (cancelled) return
                    // Same lock as the timer, so no bytes are lost between a read and its reset.
                    synchronized(this@TsListDownloader) { pendingBytes += bytesRead }
                }

                override fun onSuccess(url: String, size: Long) {
                    if (cancelled) return
                    // A success counts as the init file only when its file name matches the
                    // segment's init name.
                    val isInit = seg.hasInitSegment && fileName == seg.initSegmentName
                    synchronized(this@TsListDownloader) {
                        // Checked again inside the lock because cancel may have run while waiting.
                        if (cancelled) return
                        if (!isInit) completedSegments++
                        downloadedBytes += size
                        // For the complete flag below: a segment with no init file is complete at
                        // once; with one, the first finished file adds it to partlyDoneSegments,
                        // add returns true and complete stays false; the second finds it present
                        // and sets complete to true.
                        Log.d("ReOkHttpTsV2", "onComplete -> ${task.fileName} -> $fileName 已完成下载, 当前已下载：${completedSegments}，总任务数：${totalSegments}")
                        // 更新下载段落信息
                        seg.complete = !seg.hasInitSegment || !partlyDoneSegments.add(seg)
                        seg.isError = false
                        // The size comes only from the media file.
                        if (!isInit) seg.tsSize = size

                        if (task.m3u8?.tsList?.all { ts -> ts.complete } == true) {
                            // finishDownload shuts down the pool, so a later success under the
                            // same lock sees isShutdown and cannot finish twice.
                            if (cancelled || executor.isShutdown) return
                            finishDownload()
                        }
                    }
                }
            }, task.header)
    }

    /**
     * Each failed check reports its own message and stops; no timer or tasks are started in those
     * cases.
     */
    private fun startDownload() {
        try {
            progressDisposable?.dispose()
            if (TextUtils.isEmpty(task.url)) {
                if (cancelled) return
                listener.onError(task.url, "Url为空，无法正常下载！")
                return
            }
            // 检查 M3U8 解析数据
            val tsItems = task.m3u8?.tsList
            if (tsItems.isNullOrEmpty()) {
                if (cancelled) return
                listener.onError(task.url, "下载解析失败!")
                return
            }
            // 检查文件基础路径
            if (TextUtils.isEmpty(task.fileDirPath)) {
                if (cancelled) return
                listener.onError(task.url, "文件根路径创建失败！")
                return
            }
            // 构建与创建 ts 文件列表目录
            tsFilePath = DownloadPaths.getTsListDirPath(task.fileDirPath!!)
            if (TextUtils.isEmpty(tsFilePath)) {
                if (cancelled) return
                listener.onError(task.url, "${task.fileName} -> 创建tsFileDirPath失败")
                return
            }
            Log.e(logTag, "${task.fileName} -> 准备下载ts列表...")
            totalSegments = task.m3u8?.tsList?.size ?: 0
            if (cancelled) return
            listener.onStart(task.url)
            // The timer starts before submitting, so downloads that finish quickly are still
            // counted in the reports.
            startProgressTimer()
            submitSegments(task.m3u8?.tsList!!)
        } catch (e: Exception) {
            // 如果出现了异常，关闭线程池释放资源
            if (!executor.isShutdown) {
                // Exceptions thrown while setting up or submitting land here and stop all work.
                executor.shutdownNow()
            }
            progressDisposable?.dispose()
            progressDisposable = null
            // Nothing is reported when cancelled or on an interrupted I/O; network causes get a
            // specific message first.
            if (!cancelled && e !is InterruptedIOException) {
                if (handleNetworkFailure()) {
                    Log.e(logTag, "${task.fileName} -> 下载出错，网络导致")
                    return
                }
                e.printStackTrace()
                Log.e(logTag, "${task.fileName} -> 下载请求失败！")
                listener.onError(task.url, "下载请求失败！")
            }
        }
    }

    /**
     * Every progressIntervalMillis the timer takes and clears pendingBytes, then reports percent
     * as completed times 100 over total: 30 of 120 segments gives 25%.
     */
    private fun startProgressTimer() {
        progressDisposable?.dispose()
        progressDisposable = Flowable.interval(progressIntervalMillis, TimeUnit.MILLISECONDS).subscribe({
            // 通知下载进度
            val bytes = synchronized(this@TsListDownloader) { pendingBytes.also { pendingBytes = 0 } }
            listener.onProgress(task.url, bytes, completedSegments * 100f / totalSegments, downloadedBytes)
            // pendingBytes holds only the bytes since the previous tick, so each report gives the
            // amount for one interval.
            // 每次进度更新时，写入数据库
            DatabaseUtils.insertOrUpdateTask(task, {})
        }, {
            // 打印错误
            it?.printStackTrace()
        })
    }
}
