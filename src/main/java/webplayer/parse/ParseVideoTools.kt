/*
 * Runs one parser for each configured analysis source of a video at one resolution, all sharing a
 * single Listener. Successful results go into a shared cache in the order they arrive. The first
 * success goes to the caller at once and later ones are kept as backups. Failure is reported only
 * when every parser has finished and none succeeded. pendingCount, resultCache and parserTasks are
 * singleton state: each parseVideo call resets them, and callers then use getFirstResult and
 * dropFirstResult to move on to backup sources.
 */
package webplayer.parse

import android.content.Context

import app.tools.AppHelper
import app.tools.LogHelper

import com.obleza.webplayer.db.WebPlayerRoomUtils


object ParseVideoTools {
    /**
     * Index 0 is the result that was passed to the callback.
     */
    private val resultCache by lazy { arrayListOf<ParseResult>() }
    private val parserTasks by lazy { arrayListOf<BaseParser>() }

    /**
     * 待解析的数量
     */
    @Volatile
    private var pendingCount = 0

    /**
     * 总共的数量
     */
    private var totalCount = 0

    /**
     * 是否需要解析
     */
    var needParse = false

    /**
     * 判断否在解析中
     */
    val parsing: Boolean
        get() = pendingCount > 0

    /**
     * 取消所有正在解析的任务
     */
    fun cancelAll() {
        // Cancels every running parser and empties the shared state.
        pendingCount = 0
        resultCache.clear()
        parserTasks.forEach { it.cancel() }
        parserTasks.clear()
    }

    class ParseResult {
        var title: String? = null
        var url: String? = null
        var headers: MutableMap<String, String>? = null
        var sourceName: String? = null
    }

    fun dropFirstResult() {
        if (resultCache.isEmpty()) return
        // Removes the head and decrements pendingCount together, so the comparison in onFailure
        // stays aligned. For example, pending 3 with 2 cached becomes pending 2 with 1 cached.
        if (pendingCount == 0) return
        resultCache.removeAt(0)
        pendingCount--
    }

    fun getFirstResult(): ParseResult? =
        resultCache.run { if (isEmpty()) null else first() }

    fun getFirstSourceName(): String? =
        resultCache.run { if (isEmpty()) null else first()?.sourceName }

    fun reset() {
        pendingCount = 0
        resultCache.clear()
        parserTasks.forEach { it.cancel() }
        parserTasks.clear()
    }

    fun parseVideo(context: Context, resolution: Int, videoId: String, title: String?, episode: String?, callback: ParseCallback) {
        reset()
        // No stored home config (null or empty list) gives null: the URL needs no parsing.
        val configItem = WebPlayerRoomUtils.getInstance().homeDao.all?.lastOrNull()
        // Null when there is no stored config, no entry whose sourceId equals the resolution, or
        // an empty URL list.
        val analysises =
            configItem?.analysis?.find { it.sourceId == resolution }?.analysisUrl?.takeIf { !it.isNullOrEmpty() }
        if (analysises == null) {
            LogHelper.logError("parse -> 无需解析，直接返回..." + AppHelper.getResolutionLabel(resolution) + ", " + videoId)
            needParse = false
            //给前端提示
            callback.onSuccess("", videoId)
            return
        }
        needParse = true
        // Starts at the number of sources; only onFailure and dropFirstResult lower it.
        pendingCount = analysises.size
        totalCount = pendingCount

        val listener = Listener(title, episode, resolution, callback)
        analysises.forEach {
            // Sources with id 4 go to WebViewParser and all others to CommonHttpParse; each parser
            // is kept in parserTasks so reset can cancel it.
            if (it.id == 4) {
                WebViewParser().apply {
                    parse(context, videoId, resolution, it, listener)
                    parserTasks.add(this)
                }
            } else {
                CommonHttpParse().apply {
                    parse(context, videoId, resolution, it, listener)
                    parserTasks.add(this)
                }
            }
        }
    }

    class Listener(private val title: String?, private val episode: String?, private val sourceId: Int, private val callback: ParseCallback) :
        ParseCallback {
        override fun onSuccess(sourceName: String?, url: String, headers: MutableMap<String, String>?) {
            LogHelper.logError("parse -> ${sourceName}解析成功..." + url)
            ParseResult().run {
                this.sourceName = sourceName
                this.url = url
                this.title = "$title"+" "+episode
                this.headers = headers
                resultCache.add(this)
            }
            // Only the first success, when the cache size is 1, reaches the callback; later ones
            // stay cached as backups.
            if (resultCache.size > 1) {
                LogHelper.logError("parse -> 备用源解析成功，直接加入缓存列表..." + url)
                return
            }
            LogHelper.logError("parse -> ${sourceName} -> 最先解析成功，直接返回前端播放...")
            var header: MutableMap<String, String>? = headers
            // sourceId holds the resolution from parseVideo; when it is 4, the parser headers sent
            // to the callback are replaced by a map holding only a fixed user-agent, while the
            // cached result keeps the original headers.
            if (sourceId == 4) {
                header = HashMap()
                header["user-agent"] =
                    " Mozilla/5.0 (Windows NT 10.0; WOW64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/86.0.4240.198 Safari/537.36"
            }
            callback.onSuccess(sourceName, url, header)
        }

        override fun onFailure(sourceName: String?) {
            // Successes never decrement pendingCount, so it equals the cache size only when every
            // parser has reported. For example, with 3 sources and 1 success, two failures take it
            // 3→2→1, which matches the cache size of 1; if all 3 fail it reaches 0.
            pendingCount--
            if (pendingCount != resultCache.size) { //全部解析完成才需要回调
                LogHelper.logError("parse -> 等待其他源解析，看是否有成功解析...")
                return
            }
            LogHelper.logError("parse -> 所有解析都执行完成...")
            // If anything succeeded, the success was already delivered, so no failure is sent.
            if (resultCache.isEmpty()) {
                LogHelper.logError("parse -> 没有可用的源，反馈前端失败...")
                callback.onFailure(sourceName)
            }
        }
    }

}
