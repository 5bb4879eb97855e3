/*
 * Wraps a result callback so that a successful recommendation is tagged with the genre id and
 * stored before being passed on, while errors pass straight through.
 */
package viewmodel

import com.obleza.webplayer.db.entity.VideoRecommendEntity
import app.db.dao.VideoRecommendDao
import network.ResultCallback

class RecommendSaveCallback(
    private val genreId: Int,
    private val recommendDao: VideoRecommendDao,
    private val callback: ResultCallback<VideoRecommendEntity>
) : ResultCallback<VideoRecommendEntity> {

    override fun onError(msg: String) {
        callback.onError(msg)
    }

    override fun onSuccess(data: VideoRecommendEntity) {
        // The genre id is set before insert so that the stored row can later be found by genre.
        data.genreId = genreId
        recommendDao.insert(data)
        callback.onSuccess(data)
    }
}
