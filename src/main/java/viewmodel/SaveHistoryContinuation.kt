/*
 * Inserts the view model's current history object through the history DAO as a suspend call.
 */
package viewmodel

import app.db.dao.HistoryDao

/**
 * 保存播放历史到本地数据库
 */
internal class SaveHistoryContinuation(
    private val dao: HistoryDao,
    private val viewModel: VideoDetailViewModel
) {
    suspend fun execute() {
        dao.insert(viewModel.getHistory())
    }
}
