/*
 * Loads the play-history row for the entity's id through the history DAO, returning null when no
 * history row exists.
 */
package viewmodel

import com.obleza.webplayer.db.entity.CommonVideoEntity
import com.obleza.webplayer.db.entity.HistoryEntity
import app.db.dao.HistoryDao

/**
 * 加载播放历史（协程版）
 */
internal class LoadHistoryContinuation(
    private val dao: HistoryDao,
    private val entity: CommonVideoEntity
) {
    suspend fun execute(): HistoryEntity? {
        return dao.getByVideoId(entity.id)
    }
}
