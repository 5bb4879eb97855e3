/*
 * Downloads one URL to a file path on whatever thread runs it, reporting through an optional
 * DownloadListener. run replaces the target file and fetches the response via HttpClientUtils. It
 * then streams the body into the file in 4 KB chunks and compares the byte count with the declared
 * length. Each failure path ends in onError and returns, except interruptions, which return with
 * no callback at all.
 */
package download

import app.download.utils.HttpClientUtils
import com.blankj.utilcode.util.CloseUtils
import com.blankj.utilcode.util.FileUtils
import java.io.FileOutputStream
import java.io.InterruptedIOException
import okhttp3.Response
import okhttp3.internal.closeQuietly

class DownloadTask(
    val url: String,
    fileNamePath: String,
    val listener: DownloadListener?,
    val headers: Map<String, String>? = null
) : Runnable {
    val filePath: String

    init {
        this.filePath = fileNamePath
    }

    interface DownloadListener {
        fun onSuccess(url: String, size: Long)

        /**
         * current is the byte count of the latest chunk, not a running total. run first sends 0,
         * so listeners must add the values up themselves.
         */
        fun onProgress(url: String, current: Int)

        fun onError(url: String, msg: String)
    }

    override fun run() {
        //创建文件
        if (!FileUtils.createFileByDeleteOldFile(filePath)) {
            listener?.onError(url, "下载文件创建失败！")
            return
        }

        listener?.onProgress(url, 0)
        var response: Response? = null
        try {
            response = HttpClientUtils.requestUrl(url, headers)
        } catch (e: Exception) {
            if (e is InterruptedIOException) return
            listener?.onError(url, "下载文件请求出错")
            return
        }
        val body = response?.body
        if (body == null) {
            if (response != null) response.closeQuietly()
            listener?.onError(url, "下载文件请求出错")
            return
        }
        var totalSize = body.contentLength()

        val buffer = ByteArray(1024 * 4)
        var sumLength: Long = 0

        val inputStream = body.byteStream()
        var outputStream: FileOutputStream? = null
        try {
            outputStream = FileOutputStream(filePath)
            var length: Int
            // read may return fewer bytes than the buffer holds: a 10,000-byte body could arrive
            // as 4096, 4096 and 1808, each reported separately.
            while ((inputStream.read(buffer).also { length = it }) != -1) {
                sumLength += length.toLong()
                outputStream.write(buffer, 0, length)
                listener?.onProgress(url, length)
            }
            // contentLength is -1 when the server declares no length, so the size check is skipped
            // in that case.
            if (totalSize != -1L && sumLength != totalSize) {
                listener?.onError(url, "文件下载大小异常！")
            } else {
                listener?.onSuccess(url, sumLength)
            }
        } catch (e: Exception) {
            if (e is InterruptedIOException) return
            listener?.onError(url, "下载文件出错！")
        } finally {
            CloseUtils.closeIOQuietly(response, inputStream, outputStream)
        }
    }
}
