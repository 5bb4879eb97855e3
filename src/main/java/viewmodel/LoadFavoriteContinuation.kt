/*
 * Returns the Long the favorite DAO stores for this video id, or null when it finds none.
 */
package viewmodel

import com.obleza.webplayer.db.WebPlayerRoomUtils

/**
 * 检查收藏状态（协程版）
 */
internal class LoadFavoriteContinuation(private val videoId: Long) {
    suspend fun execute(): Long? {
        return WebPlayerRoomUtils.getInstance().favoriteDao.queryFavorite(videoId)
    }
}
