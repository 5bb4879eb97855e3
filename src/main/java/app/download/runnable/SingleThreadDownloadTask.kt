/*
 * Downloads one URL with OkHttp, either the whole body or an inclusive byte range, writes it to
 * filePath and tells the listener whether the byte count matched. createRunnable resets this
 * task's counters and returns the runnable that sends the request, checks the response and hands
 * the body stream to writeStream. startTask instead submits that runnable itself and starts the
 * progress monitor. writeStream either reports each chunk to the listener directly or only
 * accumulates it for reportProgress, depending on getPendingProgress(). Range requests write
 * through a RandomAccessFile positioned at rangeStart, so several tasks can fill one file.
 */
package app.download.runnable

import android.util.Log
import app.download.base.BaseDownloadTask
import app.download.listener.DownloadListener
import app.download.utils.HttpClientUtils
import okhttp3.Request
import java.io.BufferedOutputStream
import java.io.File
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.RandomAccessFile

/**
 * --------------------------------------------------------------------
 * 单线程下载任务
 * --------------------------------------------------------------------
 */
class SingleThreadDownloadTask(
    val url: String,
    val filePath: String,
    val listener: DownloadListener?,
    private val headers: Map<String, String>? = null,
    private var rangeStart: Long = 0,     // 分段下载起始位置
    private var rangeEnd: Long = 0,       // 分段下载结束位置
    var tag: String? = null
) : BaseDownloadTask(true) {
    // 文件下载流
    private var randomAccessFile: RandomAccessFile? = null
    private var fileOutputStream: FileOutputStream? = null
    private var bufferedOutputStream: BufferedOutputStream? = null

    // 文件总长度
    private var contentLength = -1L
    /**
     * This is computed once, on first use. A range is used only when rangeEnd is above zero, so
     * the default 0 and 0 mean a plain full request.
     */
    private val isRangeRequest by lazy { hasValidRange() }
    private fun hasValidRange(): Boolean = rangeEnd > 0 && rangeStart >= 0

    /**
     * 写入流
     */
    private fun writeStream(stream: InputStream) {
        // 1. 创建文件
        var file = File(filePath)

        // 确保文件存在
        if (!file.exists() && !file.createNewFile()) throw FileNotFoundException()

        // 缓冲区大小
        val buffer = ByteArray(4096)

        // 2. 根据请求类型初始化对应的文件写入器
        if (isRangeRequest) {
            // 使用随机访问文件（支持多线程分段写入）
            randomAccessFile = RandomAccessFile(filePath, "rw").also {
                // Seeking to rangeStart in rw mode, without truncating, keeps the bytes that other
                // range tasks have written to the same file.
                it.seek(rangeStart)
            }
        } else {
            // 普通顺序写入
            fileOutputStream = FileOutputStream(file)
            // The non-range path opens FileOutputStream without append, so any existing content of
            // filePath is replaced.
            bufferedOutputStream = BufferedOutputStream(fileOutputStream)
        }

        // 3. 读取流数据并写入文件
        try {
        while (true) {
            // 读取流数据
            val len = stream.read(buffer)
            // End of stream and cancellation both leave the loop. After a cancel, the finally
            // block still closes the file, and the checks further down return without any
            // callback.
            if (len == -1) break

            // 检查是否取消下载任务
            if (isCancelled()) break

            // 向文件写入流数据
            if (isRangeRequest) randomAccessFile?.write(buffer, 0, len)
            else bufferedOutputStream?.write(buffer, 0, len)

            // 累加当前任务已满载进度值
            addDownloaded(getDownloaded() + len)

            // 如果不是外部处理，则进行内部回调
            if (getPendingProgress() <= 0L) {
                // 回调当前进度 (0.00 - 1.00)
                val progress = getDownloaded() * 1f / contentLength
                // The listener gets the chunk size as progress and downloaded/contentLength as the
                // fraction; for example, 40960 of 102400 bytes gives 0.4.
                listener?.onProgress(url, len.toLong(), getDownloaded(), progress)
            }
            // 外部处理进度 -> 仅累加进度
            else {
                // Otherwise bytes pile up for reportProgress, which sends the sum and zeroes it.
                addProgress(getProgress() + len)
            }
        }
        } finally {
            // Closing the buffered stream flushes it and closes the FileOutputStream under it.
            // This runs even when a read or write throws.
            bufferedOutputStream?.close()
            randomAccessFile?.close()
        }

        // 4. 验证文件完整性
        when {
            // 无法获取文件总大小 -> 未知大小
            contentLength < 0 -> {
                // 取消当前任务
                if (isCancelled()) return

                // 完成当前任务
                finishTask()

                // 回调任务完成
                listener?.onSuccess(url, getDownloaded(), filePath)
            }

            // 下载完成 -> 文件大小一致
            getDownloaded() == contentLength -> {
                // 取消当前任务
                if (isCancelled()) return

                // 完成当前任务
                finishTask()

                // 回调任务完成
                listener?.onSuccess(url, getDownloaded(), filePath)
            }

            // 下载完成 -> 文件大小不一致
            else -> {
                // 是否指定了下载范围
                if (rangeEnd > 0) Log.d(
                    "NewVideoDownload", "$tag -> 下载完成后与指定文件大小不一致" +
                            " -> start - end: $rangeStart - ${rangeEnd}"
                ) else Log.d(
                    "NewVideoDownload",
                    "$tag -> 下载完成后与指定文件大小不一致"
                )

                // 取消当前任务
                if (isCancelled()) return

                // 完成当前任务
                finishTask()

                // 回调错误
                listener?.onError(url, "无法下载，请删除后重试！")
            }
        }
    }

    /**
     * 向主线程或UI线程报告总体进度
     */
    override fun reportProgress() {
        // 取消当前任务
        if (isCancelled()) return

        // 当前单一任务的下载进度
        val progress = getDownloaded() * 1f / contentLength

        // 回调当前单一任务的下载进度
        listener?.onProgress(url, getProgress(), getDownloaded(), progress)
        // Zeroing after each report makes the progress argument a per-interval delta.
        addProgress(0)
    }

    /**
     * 启动单一下载任务
     */
    override fun startTask(fileSize: Long) {
        // 向线程池提交下载任务
        // 1. 如果线程池已关闭，立即取消任务
        // 2. 如果线程池正常，提交新任务
        // 3. 启动进度监控任务
        if (getExecutor().isTerminated || getExecutor().isShutdown) {
            // If the executor is already closed, the task is marked cancelled and nothing is
            // submitted or monitored.
            setCancelled(true)
            return
        }

        // 提交下载任务
        getExecutor().submit(createRunnable())

        // 设置延迟时间
        setDelay(1000L)

        // 启动进度监控任务
        startMonitoring()
    }

    /**
     * 创建单线程下载任务
     */
    fun createRunnable(): Runnable {
        // 重置当前任务
        setCancelled(false)
        reset()

        // 不延时检查进度
        setDelay(0L)

        // 重置进度值
        addProgress(0)
        // The counters restart when the runnable is built, not when it runs. startTask calls
        // setDelay(1000L) after this, so its monitor uses 1000, while a runnable built alone keeps
        // the 0 set here.
        addDownloaded(0)

        // The request runs on whichever thread executes this runnable, and onStart is called on
        // that thread before sending.
        return Runnable {
            // 回调开始下载状态
            listener?.onStart(url)

            // 创建请求构建器
            val builder = Request.Builder().url(url)

            // 添加请求头
            headers?.forEach { (headerKey, headerValue) ->
                if (headerValue == null) return@forEach
                // Each header is added without replacing earlier ones, so the Range header added
                // below sits beside any caller headers.
                builder.addHeader(headerKey, headerValue)
            }

            // 使用分片下载功能 -> 使用分片请求头
            if (isRangeRequest) builder.addHeader("RANGE", "bytes=$rangeStart-$rangeEnd")

            // 获取文件请求（分片 || 全局）
            val response = HttpClientUtils.executeRequest(builder.build())

            // 请求失败 -> 回调错误
            if (response == null) {
                // A null response from HttpClientUtils is reported as an error, and nothing is
                // written.
                listener?.onError(url, "URL请求出错！")
                return@Runnable
            }

            // A range request succeeds only with status 206, so a 200 reply carrying the whole
            // body is reported as an error instead of being written at rangeStart. The expected
            // length is rangeEnd - rangeStart + 1; for example, 3 to 5 gives 3 bytes. Without a
            // range it is the body length, where OkHttp gives -1 when unknown, and writeStream
            // then reports success with any byte count.
            try {
            // 请求成功 -> 处理下载流（分片请求需返回 206）
            if (response.isSuccessful && !(isRangeRequest && response.code != 206)) {
                // 设置分片下载的总大小（RANGE 的结束位置包含在内）
                contentLength =
                    if (isRangeRequest) rangeEnd - rangeStart + 1 else response.body?.contentLength()
                        ?: 0L

                // 获取下载流
                val inputStream = response.body?.byteStream()

                // 下载流为空 -> 回调错误
                if (inputStream == null) {
                    listener?.onError(url, "URL请求出错！")
                    return@Runnable
                }

                // 处理下载流
                writeStream(inputStream)
            } else listener?.onError(url, "URL请求出错！")
            } catch (e: IOException) {
                // IOExceptions from the stream or the file, including FileNotFoundException from
                // writeStream, end the task with an error unless it was cancelled.
                if (!isCancelled()) {
                    finishTask()
                    listener?.onError(url, "URL请求出错！")
                }
            } finally {
                // The response is closed on every path once the request has returned, which
                // releases its connection.
                response.close()
            }
        }
    }
}
