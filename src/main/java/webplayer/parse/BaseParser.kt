package webplayer.parse

import task.DelayedTask

import android.content.Context
import android.text.TextUtils

import app.tools.LogHelper

import com.blankj.utilcode.util.NetworkUtils
import com.obleza.webplayer.network.response.SourceItemResponse

abstract class BaseParser {
    var disposable: DelayedTask? = null

    /**
     * 记录解析的开始时间
     */
    var startTime: Long = 0

    /**
     * Reports failure by source name when the URL is empty or the network is behind a proxy. Otherwise it stamps
     * startTime and disposes any previous task.
     */
    open fun parse(
        context: Context,
        url: String,
        resolution: Int,
        source: SourceItemResponse,
        callback: ParseCallback
    ) {
        if (TextUtils.isEmpty(source.url)) {
            callback.onFailure(source.sourceName)
            return
        }
        if (NetworkUtils.isBehindProxy()) {
            callback.onFailure(source.sourceName)
            return
        }
        startTime = System.currentTimeMillis()
        disposable?.dispose()
        LogHelper.logDebug("parse -> " + source.sourceName + "解析准备...")
    }

    open fun onStart() {}
    open fun onFinish() {}

    /**
     * 计算解析耗时
     *
     * @param time 以s为单位
     */
    fun formatDuration(time: Long): String {
        // Covers 0 to 10 inclusive, e.g. 7 gives "7s". 11 and any negative value give "10+s".
        return when (time) {
            in 0..10 -> "${time}s"
            else -> "10+s"
        }
    }

    open fun cancel() {
        disposable?.dispose()
    }
}
