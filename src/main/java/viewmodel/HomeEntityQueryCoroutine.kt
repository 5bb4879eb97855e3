package viewmodel

import com.obleza.webplayer.db.WebPlayerRoomUtils
import com.obleza.webplayer.db.entity.HomeEntity
import ub.E_2

// 查询首页数据实体
suspend fun homeEntityQueryCoroutine(): HomeEntity? {
    // When getAll returns null, the result is null and E_2.v3 is not called.
    return WebPlayerRoomUtils.getInstance().getLimitDao().getAll()?.let { E_2.v3(it) }
}
