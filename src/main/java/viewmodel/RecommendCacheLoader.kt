/*
 * Reads cached recommendations for one genre id from the recommendation DAO.
 */
package viewmodel

import app.db.dao.VideoRecommendDao

suspend fun loadRecommendCache(recommendDao: VideoRecommendDao, genreId: Int) =
    recommendDao.getByGenreId(genreId)
