package core

import com.obleza.downloader.db.DownloadEntity

/**
 * Progress of one old-downloader task, reported by url to MultiDownloadManager2.
 */
interface DownloadListener {
    fun onStart(url: String)

    /** bytes since the last report, percent 0..100, total or downloaded bytes. */
    fun onProgress(url: String, downloadedBytes: Long, progress: Float, totalBytes: Long)

    fun onComplete(task: DownloadEntity)

    fun onError(url: String, errorMsg: String)
}
