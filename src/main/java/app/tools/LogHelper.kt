/*
 * Sends debug and error text to the Logger library and installs an adapter whose filter rejects
 * every message, so that adapter prints nothing.
 */
package app.tools

import com.orhanobut.logger.AndroidLogAdapter
import com.orhanobut.logger.Logger
import com.orhanobut.logger.PrettyFormatStrategy

/**
 * 日志工具类
 */
object LogHelper {

    fun logDebug(obj: Any) {
        // The object is turned into text with toString, so any value can be logged.
        Logger.d(obj.toString())
    }

    fun logError(obj: Any) {
        Logger.e(obj.toString())
    }

    /**
     * 初始化日志配置
     */
    fun initLogger() {
        val config = PrettyFormatStrategy.newBuilder()
            .showThreadInfo(false)
            .tag("web_player")
            .methodCount(0)
            .methodOffset(7)
            .build()

        // Each call adds another adapter to Logger.
        Logger.addLogAdapter(LogFilter(config))
    }

    /**
     * 自定义日志过滤器，对所有日志返回 false
     */
    class LogFilter(config: PrettyFormatStrategy) : AndroidLogAdapter(config) {

        /**
         * Returning false for every level and message means this adapter never writes output.
         */
        override fun isLoggable(logLevel: Int, msg: String?): Boolean {
            return false
        }
    }
}
