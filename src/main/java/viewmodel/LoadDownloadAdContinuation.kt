package viewmodel

import ad.AdInfo
import com.obleza.adutils.db.AdRoomUtils

/**
 * 获取下载广告配置（协程版）
 */
internal class LoadDownloadAdContinuation {
    suspend fun execute(): AdInfo? {
        // Looks up one fixed ad record by id and returns null if it is absent.
        return AdRoomUtils.getInstance().getAdInfoDao().getById(1100000006)
    }
}
