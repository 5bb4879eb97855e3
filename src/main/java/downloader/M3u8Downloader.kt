/*
 * Runs a download in two stages. First M3u8Parser parses the url asynchronously, and
 * CacheM3U8Utils caches the resulting playlist under the task's downloadTag. Then a runnable is
 * chosen by the shape of the playlist: M3u8DownloadTask for segments, MultiThreadSegmentTask for a
 * single file of known length, and SingleThreadDownloadTask otherwise. Adapter passes the
 * runnable's callbacks on under the task url. cancelDownload sets cancelled, and nothing resets
 * it. From then on, parse results and runnable callbacks are dropped, so a cancelled instance
 * can't be started again.
 */
package downloader

import app.download.base.BaseDownloadTask
import app.download.runnable.M3u8DownloadTask
import app.download.runnable.MultiThreadSegmentTask
import app.download.runnable.SingleThreadDownloadTask
import app.download.utils.CacheM3U8Utils
import app.download.utils.M3u8Parser
import app.download.utils.PathUtils
import com.obleza.download.db.DownloadEntity
import core.Downloader
import download.listener.DownloadListener
import download.listener.ParseCallback
import m3u8.M3u8Playlist
import java.io.File

/**
 * Download type 0 (默认): parses the url with M3u8Parser into the task directory, then fetches the
 * segments with M3u8DownloadTask (played through the local proxy playlist), or a single file with
 * MultiThreadSegmentTask / SingleThreadDownloadTask into final.mp4.
 */
class M3u8Downloader : Downloader {

    private var parser: M3u8Parser? = null
    private var runningTask: BaseDownloadTask? = null

    /**
     * It is volatile because the parse and runnable callbacks may read it on threads other than
     * the one that calls cancelDownload.
     */
    @Volatile
    private var cancelled = false

    override fun startDownload(task: DownloadEntity, listener: DownloadListener) {
        val rootPath = task.fileRootPath
        // Without a root path nothing can be written, so the task fails at once, before any
        // parsing.
        if (rootPath.isNullOrEmpty()) {
            listener.onError(task.url, "无法创建下载文件！")
            return
        }
        val m3u8Parser = M3u8Parser()
        parser = m3u8Parser
        m3u8Parser.parseUrl(task.url, rootPath, task.downloadTag, object : ParseCallback {
            override fun onSuccess(playlist: M3u8Playlist) {
                // A parse that finishes after cancelDownload must not start a runnable or report
                // anything.
                if (cancelled) return
                parser = null
                CacheM3U8Utils.saveM3u8(task.downloadTag, playlist)
                startTask(task, rootPath, playlist, listener)
            }

            override fun onFailure(errMsg: String) {
                if (cancelled) return
                parser = null
                listener.onError(task.url, "URL解析失败，无法下载！")
            }
        }, task.header)
    }

    private fun startTask(task: DownloadEntity, rootPath: String, playlist: M3u8Playlist, listener: DownloadListener) {
        val url = task.url
        if (!playlist.isSingleFile()) {
            // The scale is 1 because the playlist task already reports in the 0..100 range.
            val m3u8Task = M3u8DownloadTask(url, playlist, rootPath, Adapter(url, listener, 1f), task.downloadTag, task.header)
            runningTask = m3u8Task
            m3u8Task.startTask(0)
            return
        }
        val totalLength = playlist.getTotalLength()
        // A positive total length allows ranged requests across several threads. A length of zero
        // or less falls back to a single stream into final.mp4.
        if (totalLength > 0) {
            val rangeTask = MultiThreadSegmentTask(url, rootPath, Adapter(url, listener, 100f), task.header)
            runningTask = rangeTask
            rangeTask.startTask(totalLength)
        } else {
            val finalFile = PathUtils.getFinalVideoFile(rootPath)
            // When getFinalVideoFile gives no file, the error is reported and no runnable starts.
            if (finalFile == null) {
                listener.onError(url, "下载文件创建失败！")
                return
            }
            val fileTask = SingleThreadDownloadTask(url, finalFile.absolutePath, Adapter(url, listener, 100f), task.header, tag = task.downloadTag)
            runningTask = fileTask
            fileTask.startTask(0)
        }
    }

    override fun cancelDownload() {
        // The flag is set first so that callbacks already in flight are dropped while the parser
        // and the runnable are being stopped.
        cancelled = true
        parser?.cancel()
        parser = null
        runningTask?.cancelTask()
        runningTask = null
    }

    override fun removeDownload(task: DownloadEntity) {
        // Everything is stopped first so that no runnable keeps writing into the directory that is
        // about to be deleted.
        cancelDownload()
        CacheM3U8Utils.removeM3u8(task.downloadTag)
        // When the root path is null, there is nothing on disk to delete.
        task.fileRootPath?.let { File(it).deleteRecursively() }
    }

    /**
     * Passes the runnables' callbacks on under the task url; percentScale turns their share
     * (0..1 for a file, already 0..100 for a playlist) into a percentage.
     */
    private inner class Adapter(
        private val taskUrl: String,
        private val listener: DownloadListener,
        private val percentScale: Float
    ) : app.download.listener.DownloadListener {
        override fun onStart(url: String) {
            if (!cancelled) listener.onStart(taskUrl)
        }

        override fun onProgress(url: String, progress: Long, downloaded: Long, total: Float) {
            // The two Long values are passed on in the same order, and only the Float share is
            // scaled. For example, a file runnable reporting 0.42 gives 42, a playlist runnable
            // reporting 42 stays at 42, and coerceIn caps any overshoot at 100.
            if (!cancelled) listener.onProgress(taskUrl, progress, downloaded, (total * percentScale).coerceIn(0f, 100f))
        }

        override fun onSuccess(url: String, downloaded: Long, absolutePath: String?) {
            // A null path becomes an empty string because onComplete takes a non-null path.
            if (!cancelled) listener.onComplete(taskUrl, downloaded, absolutePath ?: "")
        }

        override fun onError(url: String, errorMsg: String) {
            if (!cancelled) listener.onError(taskUrl, errorMsg)
        }
    }
}
