/*
 * Locates the app's cache and storage directories, reports free and total space on the primary and
 * secondary volumes, and wipes cached files and database tables. clearAllAsync hands clearAllData
 * to RxTimerHelper, so the deletions run on an io thread and not on the caller's thread. The
 * directory properties are recomputed on each access, and of these only imageCacheDir creates its
 * folder.
 */
package app.tools

import android.text.TextUtils
import app.ads.AdManager
import com.blankj.utilcode.util.ConvertUtils
import com.blankj.utilcode.util.FileUtils
import com.blankj.utilcode.util.PathUtils
import com.blankj.utilcode.util.SDCardUtils
import com.obleza.webplayer.base.BaseApplication
import com.obleza.webplayer.db.WebPlayerRoomUtils
import com.obleza.webplayer.db.entity.HomeEntity
import io.reactivex.ObservableEmitter
import java.io.File

object StoreUtils {

    val jsonCacheDir: File get() = File(BaseApplication.getInstance().externalCacheDir, "json")

    val videoCacheDir: File get() = File(BaseApplication.getInstance().externalCacheDir, "videoLocalCache")

    fun getDataFreeSize() = FileUtils.getFsAvailableSize(PathUtils.getExternalStoragePath())

    fun getDataTotalSize() = FileUtils.getFsTotalSize(PathUtils.getExternalStoragePath())

    /**
     * getSecondaryStoragePath returns null when there is only one volume, and that null is passed
     * on to FileUtils as it is.
     */
    fun getExternalFreeSize() = FileUtils.getFsAvailableSize(getSecondaryStoragePath())

    fun getSecondaryStorageTotal() = FileUtils.getFsTotalSize(getSecondaryStoragePath())

    /**
     * This is true when the SD card is mounted or the app has more than one external cache dir.
     */
    fun hasExternalCache(): Boolean {
            if (SDCardUtils.isSDCardEnableByEnvironment())
                return true
            // More than one entry means a second volume, such as a removable card, has its own
            // cache dir.
            return BaseApplication.getInstance().externalCacheDirs.size > 1
        }

    val externalCachePath: String
        get() {
            val paths = BaseApplication.getInstance().externalCacheDirs
            // first() throws when the array is empty; otherwise index 0 is the primary external
            // volume.
            val path = paths.first().absolutePath
            return path
        }

    val imageCacheDir: File
        get() {
            val path = externalCachePath + File.separatorChar + "imageCache"
            val selectedDir = File(path)
            if (!selectedDir.exists()) {
                selectedDir.mkdirs()
            }
            return selectedDir
        }

    fun getSecondaryStoragePath(): String? {
            var path: String? = null
            try {
                // Index 0 is the primary volume and index 1 the first secondary one; any failure
                // is printed and leaves path null.
                val dirs = BaseApplication.getInstance().getExternalFilesDirs(null)
                if (dirs == null || dirs.isEmpty()) {
                    return null
                }
                if (dirs.size <= 1) {
                    return null
                }
                val extDir = dirs[1] ?: return null
                if (!extDir.exists()) {
                    extDir.mkdirs()
                }
                path = extDir.absolutePath
            } catch (e: Exception) {
                e.printStackTrace()
            }

            return path
        }

    /**
     * digits sets how many decimal places are shown after the byte count is converted to the
     * best-fitting unit.
     */
    fun formatSize(size: Long, digits: Int = 0): String = ConvertUtils.byte2FitMemorySize(size, digits)

    fun getSourceFilePath(sourceId: Long): String {
        val dir = BaseApplication.getInstance().getExternalFilesDir("SourceInfo")
        // If the directory is unavailable, the template writes "null", so the result is never
        // empty; for sourceId 42 the file name is sourceFile_42.tpt.
        return "${dir?.absolutePath}${File.separator}sourceFile_$sourceId.tpt"
    }

    fun clearAllAsync() {
        RxTimerHelper.subscribeCallback {
            // clearAllData returns Unit, which is non-null, so it is emitted once to the empty
            // success lambda.
            StoreUtils.clearAllData(it)
        }
    }

    fun clearAllData(observableEmitter: ObservableEmitter<*>) {
        //删除文件缓存
        StoreUtils.jsonCacheDir.deleteRecursively()
        StoreUtils.imageCacheDir.deleteRecursively()
        StoreUtils.videoCacheDir.deleteRecursively()
        AdManager.clearAdCache()
        //清空数据缓存
        WebPlayerRoomUtils.getInstance().noticeDetailDao.deleteAll()
        WebPlayerRoomUtils.getInstance().specialTopicDao.deleteAll()
        WebPlayerRoomUtils.getInstance().unlockMoreDao.clearAll()
        // The ids must be read before deleteAll, because the loop below uses them to delete each
        // video's source file and cached play info.
        val ids = WebPlayerRoomUtils.getInstance().videoDetailDao.allVideoIds
        WebPlayerRoomUtils.getInstance().videoDetailDao.deleteAll()
        WebPlayerRoomUtils.getInstance().specialTopicDao.deleteAll()
        WebPlayerRoomUtils.getInstance().hotSearchDao.clearAll()
        ids?.forEach {
            val sourcePath = StoreUtils.getSourceFilePath(it)
            if (!TextUtils.isEmpty(sourcePath)) {
                val sourceFile = File(sourcePath)
                if (sourceFile.exists()) {
                    sourceFile.deleteRecursively()
                }
            }
            PlayInfoCache.removePlayInfo(it)
        }
        WebPlayerRoomUtils.getInstance().webPlayListDao.deleteAll()
        WebPlayerRoomUtils.getInstance().historyDao.deleteAll()
        val homeDao = WebPlayerRoomUtils.getInstance().homeDao
        // The home rows are read before deleteAll so that aoe and analysis of the first row carry
        // over. The table ends with only the new default row, whose fields are null when there
        // were no rows.
        val homes = homeDao.all
        val homeData = if (homes != null) {
            homes.firstOrNull()
        } else {
            null
        }
        homeDao.deleteAll()
        val homeDefault = HomeEntity(0, homeData?.aoe, 0, null,homeData?.analysis)
        homeDao.insert(homeDefault)
    }
}
