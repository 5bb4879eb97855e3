/*
 * Returns the favorites DAO's nullable result for the given video id.
 */
package viewmodel

import com.obleza.webplayer.db.WebPlayerRoomUtils

suspend fun lookupFavorite(vodId: Long): Long? {
    return WebPlayerRoomUtils.getInstance().favoriteDao.queryFavorite(vodId)
}
