package viewmodel

import com.obleza.adutils.db.AdRoomUtils
import v9.AdInfo2

suspend fun loadFirstAdRecord(): AdInfo2? {
    // Looks up the ad record stored under this fixed id, which may be absent.
    return AdRoomUtils.getInstance().adInfoDao().queryAdInfo(1100000006L)
}
