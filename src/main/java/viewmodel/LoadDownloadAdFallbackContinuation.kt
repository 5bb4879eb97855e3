/*
 * Looks up a second fixed ad id in the ad database, returning null when no row is stored.
 */
package viewmodel

import model.AdInfo2
import com.obleza.adutils.db.AdRoomUtils

/**
 * 获取下载广告配置（协程版）
 */
internal class LoadDownloadAdFallbackContinuation {
    suspend fun execute(): AdInfo2? {
        return AdRoomUtils.getInstance().adDao().findByAdId(1100000005)
    }
}
