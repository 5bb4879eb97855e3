package viewmodel

import com.obleza.webplayer.db.WebPlayerRoomUtils

/**
 * Only the first stored row counts; an empty or null list gives 0.
 */
class LocalNoticeVersionCoroutine {
    // Version of the stored notice, or 0 when none is stored
    suspend operator fun invoke(): Long =
        WebPlayerRoomUtils.getInstance().noticeDetailDao.all?.firstOrNull()?.version ?: 0L
}
