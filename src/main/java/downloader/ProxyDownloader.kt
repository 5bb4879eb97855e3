/*
 * Runs downloads through the Tencent VOD download manager and passes its callbacks to each task's
 * DownloadListener. startDownload points the player cache folder at the download directory, makes
 * the companion the manager's listener, stores the task's listener under its url and starts the
 * fetch. The companion's callbacks then look that listener up by mediaInfo.url. Every instance
 * shares the companion's map, and finish, error and stopService remove the entry, so later
 * callbacks for that url are dropped.
 */
package downloader

import app.download.utils.PathUtils
import com.obleza.download.db.DownloadEntity
import com.tencent.rtmp.TXPlayerGlobalSetting
import com.tencent.rtmp.downloader.ITXVodDownloadListener
import com.tencent.rtmp.downloader.TXVodDownloadManager
import com.tencent.rtmp.downloader.TXVodDownloadMediaInfo
import core.Downloader
import download.listener.DownloadListener
import java.util.concurrent.ConcurrentHashMap

/**
 * Download type 1 (腾讯): the Tencent VOD download manager fetches the stream into its TXDownload
 * folder and gives a local play path (played through the player's local proxy).
 */
class ProxyDownloader : Downloader {

    /**
     * Holds only the url this instance started most recently, so cancelDownload stops that one and
     * no other.
     */
    private var currentUrl: String? = null

    override fun startDownload(task: DownloadEntity, listener: DownloadListener) {
        // When there is no download directory, the method stops here with an error callback and
        // leaves currentUrl and the listener map untouched.
        val manager = manager() ?: run {
            listener.onError(task.url, "无法创建下载文件！")
            return
        }
        currentUrl = task.url
        // Starting the same url again replaces the earlier listener in the shared map.
        listeners[task.url] = listener
        manager.startDownloadUrl(task.url, RESOLUTION_PIXELS, task.downloadTag)
    }

    override fun cancelDownload() {
        currentUrl?.let { stopService(it) }
    }

    override fun removeDownload(task: DownloadEntity) {
        stopService(task.url)
        val manager = TXVodDownloadManager.getInstance()
        // stopService runs first and drops the listener, then only the first media info with the
        // same url is deleted.
        manager.downloadMediaInfoList.find { it.url == task.url }?.let { manager.deleteDownloadMediaInfo(it) }
    }

    companion object : ITXVodDownloadListener {
        private const val RESOLUTION_PIXELS = 2073600L
        private val listeners = ConcurrentHashMap<String, DownloadListener>()

        private fun manager(): TXVodDownloadManager? {
            val dir = PathUtils.getTxDownloadDir() ?: return null
            TXPlayerGlobalSetting.setCacheFolderPath(dir)
            return TXVodDownloadManager.getInstance().also { it.setListener(this) }
        }

        /** Stops the download of url; its listener gets no further callbacks. */
        fun stopService(url: String) {
            listeners.remove(url)
            val manager = TXVodDownloadManager.getInstance()
            // The listener is already gone even when the manager holds no media info for this url.
            val mediaInfo = manager.downloadMediaInfoList.find { it.url == url } ?: return
            manager.stopDownload(mediaInfo)
        }

        override fun onDownloadStart(mediaInfo: TXVodDownloadMediaInfo) {
            listeners[mediaInfo.url]?.onStart(mediaInfo.url)
        }

        override fun onDownloadProgress(mediaInfo: TXVodDownloadMediaInfo) {
            // Speed is scaled by 1024 and the progress fraction by 100, so speed 300 and progress
            // 0.42 are reported as 307200 and 42.
            listeners[mediaInfo.url]?.onProgress(
                mediaInfo.url, 1024L * mediaInfo.speed, mediaInfo.downloadSize, mediaInfo.progress * 100
            )
        }

        override fun onDownloadStop(mediaInfo: TXVodDownloadMediaInfo) {
        }

        override fun onDownloadFinish(mediaInfo: TXVodDownloadMediaInfo) {
            // remove hands back the listener, so completion reaches it only once; a null playPath
            // is passed on as an empty string.
            listeners.remove(mediaInfo.url)?.onComplete(mediaInfo.url, mediaInfo.downloadSize, mediaInfo.playPath ?: "")
        }

        override fun onDownloadError(mediaInfo: TXVodDownloadMediaInfo, error: Int, reason: String) {
            listeners.remove(mediaInfo.url)?.onError(mediaInfo.url, "下载出错($error)：$reason")
        }

        override fun hlsKeyVerify(mediaInfo: TXVodDownloadMediaInfo, url: String?, data: ByteArray?): Int {
            return 0
        }
    }
}
