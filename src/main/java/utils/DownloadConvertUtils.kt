package utils

import com.obleza.downloader.db.DownloadEntity

/**
 * Values carried from the old downloader's tasks into the new ones.
 */
object DownloadConvertUtils {

    /** When the task was first created: its stored creation time, or now when it has none. */
    fun getFirstCreateTime(entity: DownloadEntity): Long =
        if (entity.createTime > 0) entity.createTime else System.currentTimeMillis()
}
