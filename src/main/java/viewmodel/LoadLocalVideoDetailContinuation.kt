/*
 * Rebuilds a video's detail from local storage: it reads the stored detail row, deletes the file
 * at that video's source path if one exists, and, when a cached play-info JSON string exists,
 * replaces the entity's source play list with the list Gson parses from it.
 */
package viewmodel

import android.text.TextUtils
import com.google.gson.Gson
import com.obleza.webplayer.db.WebPlayerRoomUtils
import com.obleza.webplayer.db.entity.CommonVideoEntity
import com.obleza.webplayer.network.response.PlayInfoResponse
import java.io.File
import app.tools.PlayInfoCache
import app.tools.StoreUtils

/**
 * 加载本地缓存的视频详情（协程版）
 */
internal class LoadLocalVideoDetailContinuation(private val videoId: Long) {
    suspend fun execute(): CommonVideoEntity? {
        val dao = WebPlayerRoomUtils.getInstance().videoDetailDao
        // Returns before any file work, so the source file is only deleted when a detail row
        // exists.
        val entity = dao.getVideoDetailById(videoId) ?: return null
        val sourceFile = File(StoreUtils.getSourceFilePath(videoId))
        if (sourceFile.exists()) sourceFile.delete()
        val playInfo = PlayInfoCache.getPlayInfo(videoId)
        // A null or empty cached string keeps the play list from the database row.
        if (!TextUtils.isEmpty(playInfo)) {
            entity.sourcePlayList =
                Gson().fromJson<Any>(playInfo, LocalSourcePlayListType().type) as ArrayList<PlayInfoResponse>
        }
        return entity
    }
}
