/*
 * Writes the limit entity held in a shared reference into the Room limit DAO.
 */
package viewmodel

import com.obleza.webplayer.db.WebPlayerRoomUtils
import com.obleza.webplayer.db.entity.LimitEntity
import kotlin.jvm.internal.Ref

/**
 * The element is read only when invoked, so the caller may set it after construction.
 */
class SaveLimitCoroutine(private val limit: Ref.ObjectRef<LimitEntity?>) {
    suspend operator fun invoke() {
        WebPlayerRoomUtils.getInstance().limitDao.insert(limit.element)
    }
}
