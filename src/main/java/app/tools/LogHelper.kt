package app.tools

import x8.a_2
import x8.j_2
import x8.l_2

/**
 * 日志工具类
 */
object LogHelper {

    fun logDebug(obj: Any) {
        j_2.d(obj.toString())
    }

    fun logError(obj: Any) {
        j_2.e(obj.toString())
    }

    /**
     * 初始化日志配置
     */
    fun initLogger() {
        val config = l_2.k()
            .e(false)
            .f("web_player")
            .c(0)
            .d(7)
            .a()

        j_2.a(LogFilter(config))
    }

    /**
     * 自定义日志过滤器，对所有日志返回 false
     */
    class LogFilter(config: l_2) : a_2(config) {

        override fun b(logLevel: Int, msg: String?): Boolean {
            return false
        }
    }
}
