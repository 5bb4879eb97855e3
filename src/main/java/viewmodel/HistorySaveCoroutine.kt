package viewmodel

import app.db.dao.HistoryDao

/**
 * 保存播放历史
 */
suspend fun VideoDetailViewModel.historySaveCoroutine(historyDao: HistoryDao) {
    // Saves the view model's history entity as it is at call time.
    historyDao.insert(getHistory())
}
