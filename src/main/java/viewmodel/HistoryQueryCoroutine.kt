/*
 * Looks up the stored play history for one video id through the given dao.
 */
package viewmodel

import app.db.dao.HistoryDao
import com.obleza.webplayer.db.entity.HistoryEntity

/**
 * 按 id 查询播放历史
 */
suspend fun historyQueryCoroutine(historyDao: HistoryDao, videoId: Long): HistoryEntity? {
    return historyDao.getByVideoId(videoId)
}
