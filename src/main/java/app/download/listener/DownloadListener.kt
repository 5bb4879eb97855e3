package app.download.listener

/**
 * Callbacks of the download runnables (SingleThreadDownloadTask, MultiThreadSegmentTask,
 * M3u8DownloadTask).
 */
interface DownloadListener {
    fun onStart(url: String)

    /** progress: bytes since the last report; downloaded: bytes so far; total: share done. */
    fun onProgress(url: String, progress: Long, downloaded: Long, total: Float)

    fun onSuccess(url: String, downloaded: Long, absolutePath: String?)

    fun onError(url: String, errorMsg: String)
}
