package core

import com.obleza.download.db.DownloadEntity
import download.listener.DownloadListener

/**
 * One download engine of the new downloader; DefaultDownloadManager picks one by the task type
 * (0 M3u8Downloader, 1 ProxyDownloader, else Media3Downloader).
 */
interface Downloader {
    fun startDownload(task: DownloadEntity, listener: DownloadListener)

    /** Stops the running download; what was fetched stays for a later resume. */
    fun cancelDownload()

    /** Stops the download and removes what it fetched. */
    fun removeDownload(task: DownloadEntity)
}
