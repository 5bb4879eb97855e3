/*
 * Fetches the ad record with another fixed id from the ad DAO.
 */
package viewmodel

import com.obleza.adutils.db.AdRoomUtils
import model.AdInfo2

suspend fun loadSecondAdRecord(): AdInfo2? {
    return AdRoomUtils.getInstance().adDao().findByAdId(1100000005L)
}
