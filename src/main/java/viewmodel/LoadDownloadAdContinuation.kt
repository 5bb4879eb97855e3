/*
 * Reads the stored configuration for one fixed ad id from the ad database, or null.
 */
package viewmodel

import model.AdInfo2
import com.obleza.adutils.db.AdRoomUtils

/**
 * 获取下载广告配置（协程版）
 */
internal class LoadDownloadAdContinuation {
    suspend fun execute(): AdInfo2? {
        return AdRoomUtils.getInstance().adDao().findByAdId(1100000006)
    }
}
