/*
 * Runs each download in two stages: parse the task's playlist with RxM3U8Parser, then hand it to
 * TsListDownloader for segment lists or to FenmeRoTask otherwise. Running parsers and downloaders
 * sit in two url-keyed maps, so stop and delete requests can find and cancel them. Listener
 * callbacks clear the map entry, then report to BaseDownloadManager via onStart2, updateProgress,
 * markCompleted or onErrorStatus. Segment downloads retry up to
 * DownloadParams.INSTANCE.maxRetryTimes before reporting an error. Plain HTTP downloads report at
 * once.
 */
package app.download.multi

import core.DownloadListener
import core.DownloadTask
import listener.M3u8ParseListener
import download.AsyncRunner
import parse.RxM3U8Parser
import m3u8.tsdownload.TsListDownloader
import fenmero.FenmeRoTask
import android.text.TextUtils
import android.util.Log
import com.blankj.utilcode.util.NetworkUtils
import com.obleza.downloader.db.DownloadEntity
import com.obleza.downloader.model.DownloadParams
import com.obleza.downloader.model.M3U8
import com.obleza.downloader.utils.DownloadPaths
import java.io.File

class MultiDownloadManager2 : BaseDownloadManager() {

    // 解析任务集合
    private val parseTasks by lazy { HashMap<String, RxM3U8Parser>() }
    /**
     * Holds both FenmeRoTask and TsListDownloader instances, keyed by task url; one url has at
     * most one entry, as a new put replaces the old one.
     */
    private val downloadTasks by lazy { HashMap<String, DownloadTask>() }

    override fun getMaxDownloadCount() = 0

    /** 删除封面和根目录 */
    override fun deleteFile(task: DownloadEntity) {
        if (TextUtils.isEmpty(task.fileDirPath)) return
        // Deletion runs off the caller's thread and waits one second before removing the whole
        // directory; the trailing 1 is only the block's result value.
        AsyncRunner.runAsync {
            Thread.sleep(1000)
            val fileDirPath = task.fileDirPath
            val dir = File(fileDirPath!!)
            if (dir.exists()) {
                dir.deleteRecursively()
            }
            1
        }
    }

    /** 开始下载 */
    override fun startDownload(task: DownloadEntity) {
        // 第一步是解析m3u8文件
        val m3u8PasrseTask = RxM3U8Parser(task)
        // The parser is put in parseTasks only after parse() is called, so the listener can later
        // remove it by url.
        m3u8PasrseTask.parse(object : M3u8ParseListener {
            override fun onSuccess(m3U8: M3U8?) {
                val tsSize = m3U8?.tsList?.size ?: 0
                Log.d("MultiDownload", "解析完成 => tsSize => $tsSize")
                // Removing the parser also cancels it, even though it has already finished.
                removeParseTask(task.url)

                // 中途删除任务时，只需要删除下载中的分片，解析后续不进行
                if (task.state == 8) {
                    return
                }
                task.m3u8 = m3U8

                // 停止下载时，只需要保存解析的m3u8文件，不需要请求后续的ts分片
                if (task.state == 5) {
                    saveTask(task)
                    return
                }

                // 解析完成，开始请求ts分片
                if (task.m3u8?.isM3U8 == true) {
                    // restartM3u8Download first cancels any downloader still held for this url, so
                    // two downloaders never run for one task.
                    restartM3u8Download(task)
                } else {
                    startHttpDownload(task)
                }
            }

            override fun onError(error: String) {
                Log.e("MultiDownload", "解析失败 => 错误信息：$error")
                removeParseTask(task.url)
                // 解析失败，检测目录是否已被删除
                AsyncRunner.runAsync {
                    // The proxy dir, local m3u file and keys dir are recreated in the background
                    // whatever the task state.
                    DownloadPaths.createProxyDir(task.fileDirPath)
                    DownloadPaths.createLocalM3uFile(task.fileDirPath)
                    DownloadPaths.createKeysDir(task.fileDirPath)
                    true
                }

                // States 8 and 5 get no error report; the others clear m3u8 so the next start
                // parses again.
                if (task.state != 8 && task.state != 5) {
                    if (NetworkUtils.isConnected()) {
                        task.errorMsg = error
                        task.m3u8 = null
                        onErrorStatus(task)
                    } else {
                        // 网络链接断开
                        task.setNetworkError(true)
                        task.errorMsg = "请检查您的网络链接！"
                        task.m3u8 = null
                        onErrorStatus(task, false)
                    }
                }
            }
        })
        parseTasks[task.url] = m3u8PasrseTask
    }

    /** 下载封面 */
    private fun downloadCover(task: DownloadEntity) {
        try {
            if (TextUtils.isEmpty(task.coverUrl)) return
            val coverPath = DownloadPaths.getCoverPath(task.fileDirPath) ?: return
            val file = File(coverPath)
            // A regular file over 100 bytes counts as an existing cover, so the download is
            // skipped.
            if (file.exists() && file.isFile && file.length() > 100) {
                return
            }
            // Uses download.DownloadTask (not the core one) on a new raw thread; its callback
            // deletes the file on failure.
            Thread(download.DownloadTask(task.coverUrl!!, coverPath, CoverDeleteCallback(file))).start()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /** 开始http任务 */
    private fun startHttpDownload(task: DownloadEntity) {
        val httpTask = FenmeRoTask(task, object : DownloadListener {

            override fun onStart(url: String) {
                this@MultiDownloadManager2.onStart2(url)
            }

            override fun onProgress(url: String, downloadedBytes: Long, progress: Float, totalBytes: Long) {
                updateProgress(url, downloadedBytes, progress, totalBytes)
            }

            override fun onComplete(task: DownloadEntity) {
                Log.d("MultiDownload", "onSuccess...下载成功")
                removeDownloadTask(task.url)
                markCompleted(task)
            }

            // Plain HTTP downloads are not retried; the first error is reported.
            override fun onError(url: String, errorMsg: String) {
                Log.e("MultiDownload", "onError..." + errorMsg + "  停止下载")
                removeDownloadTask(url)
                if (!NetworkUtils.isConnected()) {
                    task.setNetworkError(true)
                    task.errorMsg = "请检查您的网络链接！"
                    onErrorStatus(task, false)
                } else {
                    task.errorMsg = errorMsg
                    onErrorStatus(task)
                }
            }
        })
        downloadTasks[task.url] = httpTask
    }

    /** 开始m3u8视频下载 */
    private fun startM3u8Download(task: DownloadEntity) {
        val m3u8Downloader = TsListDownloader(task, object : DownloadListener {
            override fun onStart(url: String) {
                this@MultiDownloadManager2.onStart2(url)
            }

            override fun onProgress(url: String, downloadedBytes: Long, progress: Float, totalBytes: Long) {
                updateProgress(url, downloadedBytes, progress, totalBytes)
            }

            override fun onComplete(task: DownloadEntity) {
                Log.e("MultiDownload", "onSuccess...下载成功")
                removeDownloadTask(task.url)
                markCompleted(task)
            }

            override fun onError(url: String, errorMsg: String) {
                Log.e("MultiDownload", "onError..." + errorMsg + "，errorTimes: " + task.retryTime)
                // Example with maxRetryTimes 3: errors at retryTime 0, 1 and 2 start new
                // downloaders (retryTime becomes 1, 2, 3); the next error is reported.
                if (task.retryTime < DownloadParams.INSTANCE.maxRetryTimes) {
                    task.retryTime = task.retryTime + 1
                    removeDownloadTask(url)
                    Log.e("ReOkHttpTsV2", task.fileName + " -> 下载失败，准备进行第" + task.retryTime + "次重试...")
                    // Each retry creates a new TsListDownloader, which replaces the map entry for
                    // this url.
                    startM3u8Download(task)
                } else {
                    removeDownloadTask(url)
                    task.errorMsg = errorMsg
                    // The second argument is the inverse of the task's network-error flag.
                    onErrorStatus(task, !task.isNetworkError)
                }
            }
        })
        downloadTasks[task.url] = m3u8Downloader
    }

    private fun removeParseTask(url: String?) {
        // url may be null; HashMap accepts a null key, so the lookup simply misses.
        if (parseTasks.containsKey(url)) {
            val task = parseTasks.remove(url)
            task?.cancel()
        }
    }

    private fun removeDownloadTask(url: String) {
        if (downloadTasks.containsKey(url)) {
            val task = downloadTasks.remove(url)
            task?.cancel()
        }
    }

    /**
     * 删除列表前停止下载任务
     */
    override fun beforeDelete(url: String) {
        if (parseTasks.containsKey(url)) {
            val task = parseTasks.remove(url)
            task?.cancel()
        }
        if (downloadTasks.containsKey(url)) {
            val task = downloadTasks.remove(url)
            task?.cancel()
        }
    }

    /**
     * 手动停止下载任务
     */
    override fun cancelDownload(url: String) {
        if (parseTasks.containsKey(url)) {
            val task = parseTasks.remove(url)
            task?.cancel()
        }
        if (downloadTasks.containsKey(url)) {
            // The downloader is cancelled but left in downloadTasks, where a later
            // removeDownloadTask or restartM3u8Download finds it.
            val task = downloadTasks[url]
            task?.cancel()
        }
    }

    /** 封面下载失败时删除文件 */
    private class CoverDeleteCallback constructor(private val file: File) : download.DownloadTask.DownloadListener {

        override fun onProgress(url: String, progress: Int) {

        }

        override fun onSuccess(url: String, length: Long) {

        }

        /**
         * Only failure acts: the partial cover is deleted, so the size check in downloadCover
         * fails next time.
         */
        override fun onError(url: String, msg: String) {
            file.delete()
        }

    }

    /** 重新启动m3u8下载任务 */
    private fun restartM3u8Download(task: DownloadEntity) {
        removeDownloadTask(task.url)
        startM3u8Download(task)
    }

}
