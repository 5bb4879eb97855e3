package app.download.callback

import com.obleza.downloader.db.DownloadEntity

/** Told by BaseDownloadManager each time a task's state or progress was saved. */
interface DownloadCallback {
    fun onTaskChanged(entity: DownloadEntity)
}
