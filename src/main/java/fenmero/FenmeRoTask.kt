/*
 * Downloads an mp4 file in parallel byte ranges, one per entry of the entity's segment list,
 * writing each range into its place in a single file. Building the object starts the download at
 * once: start() sizes the file from the last segment, counts bytes already fetched and submits one
 * pool task per segment. Each task runs downloadSegment, which resumes from the segment's stored
 * contentLength and updates shared counters under a lock on this object, while reportProgress
 * throttles listener updates and saves the entity. cancel() sets a volatile flag that the workers
 * check between steps, and shuts the pool down.
 */
package fenmero

import app.download.utils.HttpClientUtils
import core.DownloadListener
import core.DownloadTask
import exception.DownloadException
import android.text.TextUtils
import android.util.Log
import com.blankj.utilcode.util.CloseUtils
import com.blankj.utilcode.util.ThreadUtils
import com.obleza.downloader.db.DatabaseUtils
import com.obleza.downloader.db.DownloadEntity
import com.obleza.downloader.model.DownloadParams
import com.obleza.downloader.model.M3U8Seg
import com.obleza.downloader.utils.DownloadPaths
import java.io.RandomAccessFile
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.Deferred

class FenmeRoTask(
    val task: DownloadEntity,
    val listener: DownloadListener
) : DownloadTask {

    /**
     * Whole file size, set in start() to the last segment's mp4EndIndex + 1; the progress
     * percentage divides by it.
     */
    private var totalLength = 0L
    private var lastReportTime: Long = 0
    private var downloadedBytes = 0L
    /**
     * Bytes gathered since the last onProgress call, reset to zero after each report.
     */
    private var bytesSinceReport = 0L
    @Volatile
    private var cancelled = false
    private var filePath: String? = null
    private val finishedSegments = AtomicInteger(0)
    private val tag = "Mp4下载"

    /**
     * Minimum gap between progress reports; cancel() drops it to 0.
     */
    private var reportIntervalMs = 1000

    /**
     * Core and maximum sizes are both maxThreadNumber and the queue is unbounded, so segments
     * beyond the thread count wait in the queue instead of being rejected.
     */
    private val threadPool by lazy {
        ThreadPoolExecutor(
            DownloadParams.INSTANCE.maxThreadNumber,
            DownloadParams.INSTANCE.maxThreadNumber,
            0,
            TimeUnit.MILLISECONDS,
            LinkedBlockingQueue()
        )
    }
    val cancellables by lazy { ArrayList<Deferred<Boolean>>() }

    /**
     * start() runs inside the constructor, after the fields above are initialised, so onStart or
     * onError can fire before construction returns.
     */
    init {
        start()
    }

    override fun cancel() {
        cancelled = true
        reportIntervalMs = 0
        totalLength = 0
        lastReportTime = 0
        downloadedBytes = 0
        bytesSinceReport = 0
        cancellables.forEach { task ->
            if (!task.isCancelled) {
                task.cancel()
            }
        }
        cancellables.clear()
        // shutdownNow interrupts running workers, which is why InterruptedException is treated as
        // a quiet stop in downloadSegment, onFail and start.
        threadPool.shutdownNow()
        filePath = null
    }

    private fun downloadSegment(segment: M3U8Seg): M3U8Seg {
        // A finished segment has nothing left to fetch: its remaining range would start past its end.
        if (segment.complete) return segment
        // Copies the entity's headers so the range header added below stays out of the shared map.
        val headers: MutableMap<String, String> = HashMap(task.header ?: HashMap())
        // Request only this segment's byte range of the mp4 file
        headers["RANGE"] = "bytes=" + (segment.mp4StartIndex + segment.contentLength) + "-" + segment.mp4EndIndex
        // Adding contentLength to the start makes a resumed segment skip bytes it already wrote:
        // start 1000, end 1999 and contentLength 300 give "bytes=1300-1999".
        val connection = HttpClientUtils.requestUrl(task.url, headers)
        // The request blocks, so cancellation is checked afterwards; the segment comes back
        // unchanged with complete still false.
        if (cancelled) {
            connection?.close()
            return segment
        }
        if (connection == null) {
            listener.onError(task.url, "下载链接请求失败！")
            return segment
        }
        val response = connection.body
        val inputStream = response?.byteStream()
        if (cancelled) {
            connection.close()
            return segment
        }
        if (inputStream == null) {
            listener.onError(task.url, "下载链接请求失败！")
            return segment
        }
        var file: RandomAccessFile? = null
        var e: Exception? = null
        try {
            file = RandomAccessFile(filePath, "rw")
            // Seeks to the same offset the range request began at, so this segment's bytes land in
            // their own region while other threads write theirs through separate handles.
            file.seek(segment.mp4StartIndex + segment.contentLength)
            if (cancelled) {
                return segment
            }
            val buffer = ByteArray(1024 * 4)
            var len: Int
            while (inputStream.read(buffer).also { len = it } != -1) {
                if (cancelled) {
                    break
                }
                file.write(buffer, 0, len)
                val length = len.toLong()
                // Many pool threads add to the shared counters, and reportProgress has no locking
                // of its own.
                synchronized(this) {
                    downloadedBytes += length
                    segment.contentLength = segment.contentLength + length
                    reportProgress(len)
                }
            }
            // A break caused by cancellation leaves complete false, so a later run resumes from
            // the stored contentLength.
            if (!cancelled) {
                segment.complete = true
            }
        } catch (e2: Exception) {
            e = e2
        } finally {
            CloseUtils.closeIOQuietly(file, inputStream)
        }
        // Errors caused by cancellation or interruption are dropped; any other one is rethrown as
        // DownloadException and reaches onFail.
        e?.let {
            if (!(cancelled || it is InterruptedException)) {
                it.printStackTrace()
                throw DownloadException("下载失败！")
            }
        }
        return segment
    }

    private fun reportProgress(byteCount: Int) {
        bytesSinceReport += byteCount.toLong()
        // With a 1000 ms interval, a report fires once more than a second has passed; 250 of 1000
        // bytes gives 25f.
        if (System.currentTimeMillis() > lastReportTime + reportIntervalMs && !cancelled) {
            listener.onProgress(
                task.url,
                bytesSinceReport,
                downloadedBytes * 100f / totalLength,
                totalLength
            )
            lastReportTime = System.currentTimeMillis()
            bytesSinceReport = 0

            // Hands the entity, with its updated segment contentLength values, to
            // DatabaseUtils.insertOrUpdateTask on each report.
            DatabaseUtils.insertOrUpdateTask(task) {}
        }
    }

    fun start() {
        cancelled = false
        finishedSegments.set(0)
        try {
            val m3u8 = task.m3u8
            val tsList = m3u8?.tsList
            if (tsList == null || tsList.isEmpty()) {
                if (!cancelled) {
                    listener.onError(task.url, "Mp4下载数据出错!")
                }
                return
            }
            filePath = DownloadPaths.getFinalMp4Path(task.fileDirPath)
            if (TextUtils.isEmpty(filePath)) {
                if (!cancelled) {
                    listener.onError(task.url, "创建mp4FileDirPath失败")
                }
                return
            }
            Log.d(tag, "${task.fileName} -> 准备下载mp4...")
            if (cancelled) {
                return
            }
            val lastTs = tsList[tsList.size - 1]
            // A last segment ending at index 9999 gives a totalLength of 10000 bytes.
            totalLength = lastTs.mp4EndIndex + 1
            listener.onStart(task.url)
            tsList.forEachIndexed { index: Int, seg: M3U8Seg ->
                Log.e(
                    tag,
                    "第${index + 1}个线程的下载区间为:${seg.mp4StartIndex}-${seg.mp4EndIndex}"
                )
                // Bytes kept from earlier runs are counted before submission, so the percentage
                // starts at the resumed point.
                synchronized(this) {
                    this.downloadedBytes += seg.contentLength
                    reportProgress(seg.contentLength.toInt())
                }
                threadPool.submit(object : ThreadUtils.Task<M3U8Seg>() {
                    override fun doInBackground(): M3U8Seg {
                        return downloadSegment(seg)
                    }

                    override fun onCancel() {}

                    // The first failure cancels the whole download; because cancelled is then set,
                    // later failures skip both cancel() and onError.
                    override fun onFail(e: Throwable?) {
                        if (!cancelled && e !is InterruptedException) {
                            cancel()
                            listener.onError(
                                task.url,
                                e?.message ?: "下载内部出现异常！"
                            )
                        }
                    }

                    override fun onSuccess(t: M3U8Seg?) {
                        if (cancelled) {
                            return
                        }
                        // Every segment is done once one success has been counted per segment
                        if (finishedSegments.incrementAndGet() == tsList.size) {
                            task.filePath = filePath
                            Log.e(tag, "${task.fileName} -> 下载循环执行完成...")
                            listener.onComplete(task)
                        }
                    }
                })
            }
        } catch (e: Exception) {
            // Exceptions raised after a cancel or an interrupt end start() without reporting an
            // error.
            if (cancelled || e is InterruptedException) {
                return
            }
            e.printStackTrace()
            listener.onError(task.url, e.message ?: "下载内部出现异常")
        }
    }
}
