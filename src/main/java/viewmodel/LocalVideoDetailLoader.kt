/*
 * Loads a video's detail row from the Room database and deletes the video's stored source file. If
 * a cached play info string exists, it replaces sourcePlayList with the list parsed from it by
 * Gson.
 */
package viewmodel

import android.text.TextUtils
import com.obleza.webplayer.db.WebPlayerRoomUtils
import com.obleza.webplayer.db.entity.CommonVideoEntity
import com.obleza.webplayer.network.response.PlayInfoResponse
import com.google.gson.Gson
import app.tools.PlayInfoCache
import app.tools.StoreUtils
import java.io.File

suspend fun loadVideoDetailFromLocal(vodId: Long): CommonVideoEntity? {
    // When no row exists, this returns null before any file or cache is touched.
    val videoEntity = WebPlayerRoomUtils.getInstance().videoDetailDao.getVideoDetailById(vodId) ?: return null
    // 清除源文件
    val sourceFile = File(StoreUtils.getSourceFilePath(vodId))
    if (sourceFile.exists()) {
        sourceFile.delete()
    }
    // 读取播放缓存
    val playInfo = PlayInfoCache.getPlayInfo(vodId)
    if (!TextUtils.isEmpty(playInfo)) {
        val converter = Gson()
        val token = SourcePlayListTypeToken()
        // The type token keeps the generic element type, so Gson builds PlayInfoResponse items
        // rather than plain maps.
        videoEntity.sourcePlayList = converter.fromJson<Any>(playInfo, token.type) as ArrayList<PlayInfoResponse>
    }
    return videoEntity
}
