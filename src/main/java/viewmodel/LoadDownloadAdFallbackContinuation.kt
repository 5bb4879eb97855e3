package viewmodel

import ad.AdInfo
import com.obleza.adutils.db.AdRoomUtils

/**
 * 获取下载广告配置（协程版）
 */
internal class LoadDownloadAdFallbackContinuation {
    /**
     * Same lookup as the download ad config, but with a different fixed id.
     */
    suspend fun execute(): AdInfo? {
        return AdRoomUtils.getInstance().getAdInfoDao().getById(1100000005)
    }
}
