/*
 * Offers a hook for registering success and failure callbacks against a download tag.
 */
package app.download.utils

object DownloadCallbacks {
    fun registerCallbacks(downloadTag: String,success: (String) -> Unit,fail: () -> Unit){
        // 当前不做任何处理
    }
}
