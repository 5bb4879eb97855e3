package viewmodel

import com.obleza.webplayer.db.WebPlayerRoomUtils
import com.obleza.webplayer.db.entity.HomeEntity

// 查询首页数据实体
suspend fun homeEntityQueryCoroutine(): HomeEntity? {
    // When getAll returns null, the result is null and firstOrNull is not called.
    return WebPlayerRoomUtils.getInstance().homeDao.all?.let { it.firstOrNull() }
}
