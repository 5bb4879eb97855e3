/*
 * Downloads every segment of an M3u8Playlist into a ts directory under dirPath, then reports one
 * success or one error for the whole playlist. startTask resets state, creates the directory and
 * submits one SingleThreadDownloadTask runnable per unfinished segment to the shared executor.
 * Each segment's listener sends errors to retrySegment, successes to onCompleteOrRestart and byte
 * deltas into this task's progress. onCompleteOrRestart decides whether to wait, resubmit leftover
 * segments or finish, while reportProgress turns the share of done segments into a percentage and
 * caches the playlist. The progress and downloaded counters are shared by worker threads and
 * updated under a lock on this task.
 */
package app.download.runnable

import android.text.TextUtils
import android.util.Log
import app.download.base.BaseDownloadTask
import app.download.listener.DownloadListener
import m3u8.M3u8Playlist
import m3u8.M3u8Segment
import app.download.utils.CacheM3U8Utils
import app.download.utils.NetworkUtils
import app.download.utils.PathUtils
import java.io.File
import java.io.FileNotFoundException
import java.util.concurrent.RejectedExecutionException

class M3u8DownloadTask(
    val url: String,
    private val m3u8: M3u8Playlist,
    val dirPath: String?,
    val listener: DownloadListener,
    val tag: String,
    val headers: Map<String, String>? = null
) : BaseDownloadTask(false) {

    // 进度通知计数器（用于缓存M3U8文件）
    private var notifyCount = 0

    // 成功回调是否已发出
    private var successReported = false

    /**
     * 是否有更多的下载任务 || 是否重新下载
     */
    private fun onCompleteOrRestart(
        segment: M3u8Segment, downloadCompleteCount: Long, tsCacheDir: File
    ) {
        // Setting isDone and clearing the retry state means a later resubmission pass skips
        // this segment.
        segment.retryCount = 0
        segment.isDone = true
        segment.isDone.apply { if (this) Log.d("NewVideoDownload", "${segment.name} -> 完成下载...") }
        segment.isRetrying = false

        // 累加当前片段的下载大小到已下载总量
        segment.downloaded = downloadCompleteCount
        // segment.downloaded is set just above, so this adds this segment's byte count to the
        // total that startTask began from the segments that were already done.
        synchronized(this) { addDownloaded(getDownloaded() + segment.downloaded) }

        // 检查是否还有未完成的片段
        if (m3u8.segments.any { !it.isDone }) {
            // 检查线程池队列是否还有任务
            val executor = getExecutor()
            // While runnables are still queued or other segments still run (this one is active
            // too), a later completion will run this check again, so resubmission waits.
            if (executor.queue?.isNotEmpty() == true || executor.activeCount > 1) return // 队列中还有任务，继续下载

            // 筛选出所有未完成的片段
            val segments = m3u8.segments
                .filter { !it.isDone }

            // 检测网络链接是否可用
            if (!NetworkUtils.isNetworkAvailable()) {
                // With no network, the retry state of each unfinished segment is cleared, so none
                // carries a used-up count, and the whole task ends with a single error.
                segments.forEach { seg ->
                    seg.retryCount = 0
                    seg.isRetrying = false
                }
                finishTask()
                listener.onError(url, "无网络链接，请检查您的网络！")
                return
            } else Log.e(
                "NewVideoDownload",
                "$tag -> 此时没有新的下载任务，需要处理此情况，否则可能会出现卡在99.00%的情况..."
            )

            // 将未完成的片段重新提交到线程池
            segments.forEach { seg ->
                (seg.isDone).let { isFinished ->
                    // 未完成 -> 重新下载
                    if (!isFinished) {
                        // This pass is reached only when nothing is queued and this segment is the
                        // only active worker, so every segment still not done is treated as
                        // dropped and submitted again. Its count is the same one retrySegment
                        // checks against 3; for example, a segment raised here to 2 gets only one
                        // more retry there.
                        seg.retryCount += 1
                        seg.isRetrying = true
                        Log.d(
                            "NewVideoDownload",
                            "${seg.name} -> 下载出错，准备第${seg.retryCount}次重试！"
                        )

                        getExecutor().submit(
                            createSegmentRunnable(
                                seg, tsCacheDir
                            )
                        )
                    }
                    // 任务进行中或已完成 -> 跳过
                    else {
                        Log.e("NewVideoDownload", "${seg.name} -> 下载中，等待完成！")
                    }
                }
            }

            return
        }

        // 处理下载完成的逻辑
        if (isCancelled()) return
        // Several segments can finish close together, and each may see every segment done. The
        // flag is tested and set under the lock, so only the first caller finishes the task and
        // reports success.
        synchronized(this) {
            if (successReported) return
            successReported = true
        }
        Log.d("NewVideoDownload", "$tag -> 所有的任务都成功完成...")
        finishTask()
        // The success callback gives the proxy playlist path from PathUtils, not a ts file path;
        // if that file is null, null is passed on.
        val proxyPlaylistFile = PathUtils.getProxyPlaylistFile(this.dirPath)
        listener.onSuccess(url, getDownloaded(), proxyPlaylistFile?.absolutePath)
    }

    /**
     * 片段重试机制（网络错误/下载失败时自动重试）
     */
    private fun retrySegment(segment: M3u8Segment, errorMsg: String, tsCacheDir: File) {
        // A segment that fails with counts 0, 1 and 2 is resubmitted with counts 1, 2 and 3. The
        // next failure, at 3, ends the whole task with that error, so a segment gets at most four
        // attempts.
        if (segment.retryCount < 3) {
            if (isCancelled()) return
            // 检测网络链接是否可用
            if (!NetworkUtils.isNetworkAvailable()) {
                // Without a network the task ends at once instead of spending retries, and the
                // segment keeps no partial count.
                segment.retryCount = 0
                segment.isRetrying = false
                finishTask()
                listener.onError(url, errorMsg)
                return
            }
            // 增加重试计数
            segment.retryCount++
            Log.d(
                "NewVideoDownload", "${segment.name} -> 下载出错, 进行第${segment.retryCount}次重试..."
            )

            // 重新提交下载任务
            if (isCancelled()) return
            getExecutor().submit(createSegmentRunnable(segment, tsCacheDir))
        } else {
            // The count is cleared before the error is reported, so the segment keeps no used-up
            // budget.
            segment.retryCount = 0
            // 错误回调
            if (isCancelled()) return
            finishTask()
            listener.onError(url, errorMsg)
        }
    }

    /**
     * 创建片段下载任务
     */
    private fun createSegmentRunnable(segment: M3u8Segment, tsCacheDir: File): Runnable {
        // 获取当前ts文件名
        val tsFileName = segment.name

        // 获取ts文件保存路径
        val tsFilePath = tsCacheDir.absolutePath + File.separator + tsFileName

        // 获取当前片段地址
        val currentSegmentUrl = segment.url
            ?: throw FileNotFoundException()

        // 创建下载任务
        return SingleThreadDownloadTask(currentSegmentUrl,
            tsFilePath,
            object : DownloadListener {
                // Each segment gets its own listener that closes over segment and tsCacheDir, so
                // errors and successes reach the retry and completion logic for that exact
                // segment.
                override fun onError(url: String, errorMsg: String) {
                    // 重新下载
                    retrySegment(segment, errorMsg, tsCacheDir)
                }

                override fun onStart(url: String) {}

                override fun onSuccess(url: String, downloaded: Long, absolutePath: String?) {
                    // 是否有更多的下载任务 || 是否重新下载
                    onCompleteOrRestart(segment, downloaded, tsCacheDir)
                }

                /**
                 * url: 当前片段下载地址
                 * progress: 本次新增下载大小
                 * downloaded: 当前片段已下载大小
                 * total: 当前片段下载进度 (0.00 - 1.00)
                 */
                override fun onProgress(
                    url: String, progress: Long, downloaded: Long, total: Float
                ) {
                    // 单次进度增加ts分片大小
                    synchronized(this@M3u8DownloadTask) {
                        // Several worker threads call this at once, so each byte delta is added
                        // under the task lock; reportProgress later reads this pending sum and
                        // zeroes it.
                        val mProgress = getProgress() + progress
                        addProgress(mProgress)
                    }
                }
            },
            headers,
            tag = tag
        ).createRunnable()
    }

    /**
     * 向主线程或UI线程报告总体进度
     */
    override fun reportProgress() {
        // 计算当前下载任务的总体进度
        val progress = ((m3u8.segments
            .filter { it.isDone }).let { if (m3u8.segments.isNotEmpty()) it.size * 1f / m3u8.segments.size else 0f } * 100
                )

        // 回调进度
        if (isCancelled()) return
        // Reading and zeroing under one lock keeps bytes that workers add in between from being
        // lost. The callback gets only the bytes since the last report, plus the percentage of
        // done segments: 3 of 12 done gives 25.0, and an empty list gives 0.
        val reportedProgress = synchronized(this) {
            getProgress().also { addProgress(0) }
        }
        listener.onProgress(url, reportedProgress, getDownloaded(), progress)

        // 增加进度通知计数
        notifyCount++

        // 缓存M3U8文件
        if (notifyCount >= 2) {
            // On every second report, the playlist object, whose segments carry the done flags set
            // in onCompleteOrRestart, is handed to CacheM3U8Utils under tag.
            if (isCancelled()) return
            CacheM3U8Utils.saveM3u8(tag, m3u8)
            notifyCount = 0
        }
    }

    /**
     * 初始化
     */
    override fun startTask(fileSize: Long) {
        // 重置已下载量
        setCancelled(false)
        // The loop below adds the saved byte counts of done segments back in, so the total
        // restarts at zero to keep them from being counted twice.
        addDownloaded(0)
        successReported = false

        // 创建 Ts 文件存储目录
        val tsCacheDir = File(PathUtils.getTsListDir(this.dirPath))
        // mkdirs is tried only when the directory is missing; if it fails, an error is reported
        // and monitoring never starts.
        if (!tsCacheDir.exists() && !tsCacheDir.mkdirs()) {
            listener.onError(url, "Ts目录文件创建失败！")
            return
        }

        // 调用开始下载回调方法
        if (isCancelled()) return
        listener.onStart(url)

        // 启动进度监控任务
        if (isCancelled()) return
        // Monitoring starts before any segment is queued, so reportProgress can run while
        // submission is still going on.
        startMonitoring()

        try {
            // Segments are queued in playlist order. Those with an empty name are not submitted,
            // and those already done only add their bytes.
            for (i in m3u8.segments.indices) {
                // 检查是否取消了当前下载任务
                if (isCancelled()) break

                // 获取当前 Ts 片段
                val segment = m3u8.segments[i]

                // 跳过 key 为空的片段
                if (TextUtils.isEmpty(segment.name)) continue

                // 跳过已完成的片段
                if (segment.isDone) {
                    // 仍然累加已下载量
                    synchronized(this) { addDownloaded(getDownloaded() + segment.downloaded) }
                    continue
                }

                // 检查是否取消了下载
                if (isCancelled()) break

                // 向线程池提交下载任务
                // 1. 如果线程池已关闭，立即取消任务
                // 2. 如果线程池正常，提交新任务
                if (getExecutor().isShutdown || getExecutor().isTerminated) {
                    // When the executor is closed, the task marks itself cancelled and stops
                    // queuing, and the callbacks that check isCancelled then return without
                    // reporting.
                    setCancelled(true)
                    break
                }
                // 向线程池提交新任务
                getExecutor().submit(createSegmentRunnable(segment, tsCacheDir))
            }
        } catch (e: RejectedExecutionException) {
            // A rejection from submit is only printed; no error reaches the listener.
            e.printStackTrace()
        } catch (e: Exception) {
            e.printStackTrace()
            // Other exceptions, such as the FileNotFoundException that createSegmentRunnable
            // throws for a segment with a null url, become one listener error unless the task was
            // cancelled or the executor is closed.
            if (isCancelled() || getExecutor().isShutdown || getExecutor().isTerminated) return
            listener.onError(url, "下载出现异常！")
        }
    }
}
