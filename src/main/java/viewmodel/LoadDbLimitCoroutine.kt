/*
 * Reads the stored limit entity from the Room limit DAO; the result may be null.
 */
package viewmodel

import com.obleza.webplayer.db.WebPlayerRoomUtils
import com.obleza.webplayer.db.entity.LimitEntity

class LoadDbLimitCoroutine {
    suspend operator fun invoke(): LimitEntity? =
        WebPlayerRoomUtils.getInstance().limitDao.limit
}
