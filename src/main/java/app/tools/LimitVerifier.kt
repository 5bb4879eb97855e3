package app.tools

import com.blankj.utilcode.util.AppUtils
import com.blankj.utilcode.util.SPUtils
import com.obleza.webplayer.db.entity.LimitEntity

/**
 * The limit ("restricted", 影视模式受限) decision, taken from the server's limit answer.
 */
object LimitVerifier {

    /**
     * True when the app runs restricted: no answer, the server flags the caller's region (ip), or
     * one of the server's limit entries names this build (channel and version code; an empty
     * channel or version 0 names all). A keyword the server verified lifts it.
     */
    fun checkLimit(limit: LimitEntity?): Boolean {
        if (limit == null) return true
        if (SPUtils.getInstance().getBoolean(AppConstants.VERIFY_NUM_RESULT_KEY, false)) return false
        if (limit.ip) return true
        val channel = AppHelper.getChannelValue()
        val versionCode = AppUtils.getAppVersionCode()
        return limit.limit?.data?.any {
            (it.channel.isNullOrEmpty() || it.channel == channel) && (it.versionCode == 0 || it.versionCode == versionCode)
        } ?: false
    }

    /** True once the app was let into the full mode (not restricted, or unlocked). */
    fun isCacheFlagSet(): Boolean = SPUtils.getInstance().getBoolean(AppConstants.APP_MODE_KEY, false)
}
