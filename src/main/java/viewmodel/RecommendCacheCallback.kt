/*
 * Wraps a result callback: on success the result is stamped with the genre id, saved through the
 * DAO, then passed on, while errors pass straight through.
 */
package viewmodel

import com.obleza.webplayer.db.entity.VideoRecommendEntity
import app.db.dao.VideoRecommendDao
import network.ResultCallback

internal class RecommendCacheCallback(
    private val genreId: Int,
    private val dao: VideoRecommendDao,
    private val callback: ResultCallback<VideoRecommendEntity>
) : ResultCallback<VideoRecommendEntity> {
    override fun onError(msg: String) {
        callback.onError(msg)
    }

    override fun onSuccess(t: VideoRecommendEntity) {
        t.genreId = genreId
        dao.insert(t)
        callback.onSuccess(t)
    }
}
