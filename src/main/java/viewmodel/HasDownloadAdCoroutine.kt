/*
 * Reads stored ad records on the IO dispatcher and reports through onResult whether an ad may be
 * shown.
 */
package viewmodel

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 查询广告记录，判断是否允许展示广告，结果通过回调返回
 */
suspend fun VideoDetailViewModel.hasDownloadAdCoroutine(onResult: (Boolean) -> Unit) {
    try {
        val adInfo = withContext(Dispatchers.IO) { loadSecondAdRecord() }
            ?: withContext(Dispatchers.IO) { loadFirstAdRecord() }
        
        // The result is true only if the first config's expireTime has passed. A missing record or
        // an empty list gives false.
        val isAllowShowAd = adInfo?.adInfo?.let { configs ->
            configs.isNotEmpty() && System.currentTimeMillis() >= configs.first().expireTime
        } ?: false
        
        onResult(isAllowShowAd)
    } catch (e: Exception) {
        e.printStackTrace()
        onResult(false)
    }
}
