package app.tools

import android.text.TextUtils
import app.ads.AdManager
import com.blankj.utilcode.util.ConvertUtils
import com.blankj.utilcode.util.D0_2
import com.blankj.utilcode.util.I_2
import com.blankj.utilcode.util.l0_2
import com.obleza.webplayer.base.BaseApplication
import com.obleza.webplayer.db.WebPlayerRoomUtils
import com.obleza.webplayer.db.entity.HomeEntity
import io.reactivex.ObservableEmitter
import java.io.File

object StoreUtils {

    /**
     * The File is rebuilt on every access, and the directory is not created here.
     */
    val jsonCacheDir: File get() = File(BaseApplication.getInstance().externalCacheDir, "json")

    val videoCacheDir: File get() = File(BaseApplication.getInstance().externalCacheDir, "videoLocalCache")

    val dataFreeSize get() = I_2.W(l0_2.D())

    val dataTotalSize get() = I_2.X(l0_2.D())

    val externalFreeSize get() = I_2.W(secondaryStoragePath)

    val secondaryStorageTotal get() = I_2.X(secondaryStoragePath)

    /**
     * This is true when D0_2.h() holds or the app has more than one external cache dir.
     */
    val hasExternalCache: Boolean
        get() {
            if (D0_2.h())
                return true
            return BaseApplication.getInstance().externalCacheDirs.size > 1
        }

    val externalCachePath: String
        get() {
            val paths = BaseApplication.getInstance().externalCacheDirs
            val path = ub.p_2.Rb(paths).absolutePath
            return path
        }

    val imageCacheDir: File
        get() {
            // Reading this property creates the directory if it is missing.
            val path = externalCachePath + File.separatorChar + "imageCache"
            val selectedDir = File(path)
            if (!selectedDir.exists()) {
                selectedDir.mkdirs()
            }
            return selectedDir
        }

    /**
     * This returns null when there is only one external files dir, when the second entry is null,
     * or on any exception. It creates the directory when absent.
     */
    val secondaryStoragePath: String?
        get() {
            var path: String? = null
            try {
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

    fun formatSize(size: Long, digits: Int = 0): String = ConvertUtils.byte2FitMemorySize(size, digits)

    fun getSourceFilePath(sourceId: Long): String {
        val dir = BaseApplication.getInstance().getExternalFilesDir("SourceInfo")
        // For example, sourceId 42 gives "<SourceInfo dir>/sourceFile_42.tpt".
        return "${dir?.absolutePath}${File.separator}sourceFile_$sourceId.tpt"
    }

    fun clearAllAsync() {
        // clearAllData runs on an io thread, and its exceptions are dropped by the empty fail
        // handler.
        RxTimerHelper.subscribeCallback {
            StoreUtils.clearAllData(it)
        }
    }

    /**
     * This does blocking file and database work, so call it off the main thread, as clearAllAsync
     * does.
     */
    fun clearAllData(observableEmitter: ObservableEmitter<*>) {
        //删除文件缓存
        Kb.q_2.Y(StoreUtils.jsonCacheDir)
        Kb.q_2.Y(StoreUtils.imageCacheDir)
        Kb.q_2.Y(StoreUtils.videoCacheDir)
        AdManager.clearAdCache()
        //清空数据缓存
        WebPlayerRoomUtils.getInstance().noticeDetailDao.deleteAll()
        WebPlayerRoomUtils.getInstance().specialTopicDao.deleteAll()
        WebPlayerRoomUtils.getInstance().unlockMoreDao.deleteAll()
        WebPlayerRoomUtils.getInstance().commonVideoDao.deleteAll()
        WebPlayerRoomUtils.getInstance().specialTopicDao.deleteAll()
        WebPlayerRoomUtils.getInstance().hotSearchDao.deleteAll()
        // For each play-history id, both its source file and its PlayInfoCache entry are removed.
        val ids = WebPlayerRoomUtils.getInstance().videoPlayHistoryDao.allIds
        ids?.forEach {
            val sourcePath = StoreUtils.getSourceFilePath(it)
            if (!TextUtils.isEmpty(sourcePath)) {
                val sourceFile = File(sourcePath)
                if (sourceFile.exists()) {
                    Kb.q_2.Y(sourceFile)
                }
            }
            PlayInfoCache.removePlayInfo(it)
        }
        WebPlayerRoomUtils.getInstance().webPlayListDao.deleteAll()
        WebPlayerRoomUtils.getInstance().historyDao.deleteAll()
        val homeDao = WebPlayerRoomUtils.getInstance().homeDao
        // The home rows are read before deleteAll so that aoe and analysis from ub.E_2.v3 carry
        // over. The table ends with only the new default row, whose fields are null when there
        // were no rows.
        val homes = homeDao.all
        val homeData = if (homes != null) {
            ub.E_2.v3(homes)
        } else {
            null
        }
        homeDao.deleteAll()
        val homeDefault = HomeEntity(0, homeData?.aoe, 0, null,homeData?.analysis)
        homeDao.insert(homeDefault)
    }
}
