package app.tools

import com.blankj.utilcode.util.SPUtils

/**
 * Per-video cache of the decrypted play info (the JSON list of play sources and episodes), kept
 * in its own SharedPreferences file and keyed by video id. Written when a detail's playInfo is
 * decrypted, read when a detail is loaded from the local table, removed when a cached detail is
 * evicted or the caches are cleared.
 */
object PlayInfoCache {
    private const val SP_NAME = "play_info_cache"

    private fun sp(): SPUtils = SPUtils.getInstance(SP_NAME)

    fun getPlayInfo(videoId: Long): String? = sp().getString(videoId.toString(), null)

    fun savePlayInfo(videoId: Long, playInfo: String) {
        sp().put(videoId.toString(), playInfo)
    }

    fun removePlayInfo(videoId: Long) {
        sp().remove(videoId.toString())
    }
}
