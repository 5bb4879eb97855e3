package viewmodel

import app.db.dao.HistoryDao

/**
 * 保存播放历史
 */
suspend fun VideoDetailViewModel.historySaveCoroutine(historyDao: HistoryDao) {
    // The entity is built at call time, so it reflects current state.
    historyDao.insert(createHistoryEntity())
}
