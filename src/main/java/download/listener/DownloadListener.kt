package download.listener

/**
 * Progress of one download engine task (M3u8Downloader, ProxyDownloader, Media3Downloader),
 * reported to DefaultDownloadManager by url.
 */
interface DownloadListener {
    fun onStart(url: String)

    /** speed in bytes per poll, downloadedSize in bytes, progress in percent (0..100). */
    fun onProgress(url: String, totalSize: Long, downloadedSize: Long, progress: Float)

    fun onComplete(url: String, size: Long, path: String)

    fun onError(url: String, error: String)
}
