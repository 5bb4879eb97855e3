/*
 * Downloads one file over HTTP in three byte ranges at once. Each range is handled by a
 * SingleThreadDownloadTask that writes into the same final file at its own offset. startTask needs
 * the total size from the caller; it splits that size and submits one runnable per range to the
 * shared executor. Each range's listener feeds bytes into this task's counters, counts finished
 * ranges and retries failures. reportProgress turns the downloaded count into a fraction of the
 * total and zeroes the pending bytes.
 */
package app.download.runnable

import android.util.Log
import app.download.base.BaseDownloadTask
import app.download.listener.DownloadListener
import app.download.utils.NetworkUtils
import app.download.utils.PathUtils

/**
 * --------------------------------------------------------------------
 * 分片下载任务
 * --------------------------------------------------------------------
 */
class MultiThreadSegmentTask(
    private val url: String,
    private val filePath: String?,
    private val listener: DownloadListener?,
    private val headers: Map<String, String>? = null
) : BaseDownloadTask(false) {
    // 当前下载任务的重试次数
    @Volatile
    private var retryCount = 0

    // 当前下载任务的大小
    private var totalSize: Long = 0L

    // 线程数
    private var threadCount = 3

    // 已完成的分片数
    private val finishedRanges = java.util.concurrent.atomic.AtomicInteger()

    /**
     * 向主线程或UI线程报告总体进度
     */
    override fun reportProgress() {
        // 取消当前任务
        if (isCancelled()) return

        // 回调进度
        listener?.onProgress(url, getProgress(), getDownloaded(),
            getDownloaded() * 1f / totalSize
        )
        // Progress is zeroed after each report, so each callback carries only the bytes since the
        // previous one.
        addProgress(0)
    }

    /**
     * 开始多段下载（需要外部先获取文件大小）
     */
    override fun startTask(fileSize: Long) {
        // A size of zero or less ends the task with an error before anything is queued.
        if (fileSize <= 0) {
            listener?.onError(url, "文件大小获取失败！")
            return
        }
        totalSize = fileSize  // 保存总文件大小
        // The finished count restarts at zero, so a second startTask on this object needs all
        // three ranges to finish again.
        finishedRanges.set(0)

        // 分片下载
        val segmentSize = fileSize / threadCount
        // With fileSize 10 and threadCount 3, segmentSize is 3 and the ranges are 0-2, 3-5 and
        // 6-9. The last range takes the remainder left by integer division. Ends are inclusive,
        // matching the bytes=start-end header the range task sends.
        for (i in 0 until threadCount) {
            val startPosition = i * segmentSize

            // 计算当前分片的结束位置
            val nextStart = (i + 1) * segmentSize
            var endPosition = nextStart - 1

            // 最后一个分片
            if (i == threadCount - 1) {
                // 最后一个分片取文件末尾
                endPosition = fileSize - 1
            }

            // 调试日志输出
            Log.e(
                "NewVideoDownload", "startPosition: $startPosition" +
                        " - " + "endPosition:$endPosition"
            )

            // 创建文件保存路径
            val finalFile = PathUtils.getFinalVideoFile(this.filePath)
            // A null file stops the loop, so any range submitted in an earlier pass keeps running.
            if (finalFile == null) {
                listener?.onError(url, "下载文件创建失败！")
                return
            }

            // 创建单线程下载任务
            val task = SingleThreadDownloadTask(url,
                finalFile.absolutePath,
                object : DownloadListener {
                    override fun onStart(url: String) {}

                    // Each delta feeds both the pending progress, which reportProgress sends and
                    // zeroes, and the running downloaded total that reportProgress divides by
                    // totalSize.
                    override fun onProgress(
                        url: String,
                        progress: Long,
                        downloaded: Long,
                        total: Float
                    ) {
                        // 单次进度增加
                        addProgress(getProgress() + progress)
                        // 累加已下载量
                        addDownloaded(getDownloaded() + progress)
                    }

                    // The counter is atomic because ranges finish on different threads. Only the
                    // call that brings it to threadCount reports success, and it reports the full
                    // fileSize rather than the bytes of one range.
                    override fun onSuccess(url: String, downloaded: Long, absolutePath: String?) {
                        // Success is reported once every range has finished.
                        if (finishedRanges.incrementAndGet() == threadCount) {
                            if (isCancelled()) return

                            finishTask()
                            listener?.onSuccess(url, fileSize, finalFile.absolutePath)
                        }
                    }

                    // retryCount is one counter for all three ranges, so three failures in total,
                    // in any ranges, use up the budget, and the fourth failure ends the whole
                    // task.
                    override fun onError(url: String, errorMsg: String) {
                        // 下载完成/取消 -> 放弃下载
                        if (isCancelled()) return

                        // 错误重试机制
                        if (retryCount < 3) {
                            // The retry passes this same listener object, so the retried range's
                            // success or error comes back through these handlers and still counts
                            // toward finishedRanges.
                            retryCount += 1
                            if (isCancelled()) return
                            // 检测网络链接是否可用
                            if (!NetworkUtils.isNetworkAvailable()) {
                                retryCount = 0
                                finishTask()
                                listener?.onError(url, errorMsg)
                                return
                            }
                            // A retry restarts only the range that failed.
                            getExecutor().submit(SingleThreadDownloadTask(url, finalFile.absolutePath,
                                this, headers, startPosition, endPosition).createRunnable())
                        }
                        // 多次重试皆无效 -> 报告错误者
                        else {
                            retryCount = 0
                            // 下载完成/取消 -> 放弃下载
                            if (isCancelled()
                            ) return
                            finishTask()
                            listener?.onError(url, errorMsg)
                        }
                    }
                }, headers, startPosition, endPosition
            )

            // 提交下载任务
            if (getExecutor().isTerminated || getExecutor().isShutdown) {
                // Once the executor is closed, the task is marked cancelled and the loop stops,
                // and handlers of ranges already queued then return early.
                setCancelled(true)
                break
            }
            getExecutor().submit(task.createRunnable())

            // 开始监听任务
            startMonitoring()
        }
    }
}
