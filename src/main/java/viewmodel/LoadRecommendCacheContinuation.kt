/*
 * Reads the cached recommendation entity for one genre id from its DAO, or null when nothing is
 * stored.
 */
package viewmodel

import com.obleza.webplayer.db.entity.VideoRecommendEntity
import app.db.dao.VideoRecommendDao

/**
 * 从本地缓存加载推荐视频（协程版）
 */
internal class LoadRecommendCacheContinuation(
    private val dao: VideoRecommendDao,
    private val genreId: Int
) {
    suspend fun execute(): VideoRecommendEntity? {
        return dao.getByGenreId(genreId)
    }
}
