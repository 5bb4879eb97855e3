/*
 * Holds the Chinese messages shown for download errors and in the download notification, the key
 * names for passing a task, an action and a URL, and a byte-count formatter that scales by powers
 * of 1024.
 */
package app.download.utils

import android.annotation.SuppressLint

/**
 * 下载常量配置类
 *
 * 包含下载功能使用的常量
 */
object DownloadConstants {
    // 错误信息常量
    const val MSG_URL_REQUEST_ERROR = "URL请求出错！"
    const val MSG_DELETE_RETRY = "无法下载，请删除后重试！"
    const val MSG_FILE_SIZE_FAILED = "文件大小获取失败！"
    const val MSG_CREATE_FILE_FAILED = "下载文件创建失败！"
    const val MSG_TS_DIR_FAILED = "Ts目录文件创建失败！"
    const val MSG_NO_NETWORK = "无网络链接，请检查您的网络！"
    const val MSG_EMPTY_URL = "URL为空，无法下载！"
    const val MSG_MAX_COUNT_REACHED = "已达到最大下载数量，请等“下载中”列表的剧集下载完成后，再添加下载，谢谢！"
    const val MSG_TRAFFIC_NOT_ALLOWED = "不允许使用流量下载！"
    const val MSG_TASK_IN_QUEUE = "任务已在队列中，无法再次添加！"
    const val MSG_TASK_EXISTS = "任务已存在，无法再次添加！"
    const val MSG_URL_PARSE_FAILED = "URL解析失败，无法下载！"
    const val MSG_UNKNOWN_ERROR = "出现未知错误，无法下载！"

    // 通知相关常量
    const val DOWNLOAD_SERVICE_NAME = "下载服务"
    const val DOWNLOADING_TEXT = "正在下载中..."

    // 下载支持的数据键名
    const val TASK_KEY = "task"
    const val ACTION_KEY = "action"
    const val URL_KEY = "download_url"

    /**
     * String.format follows the device default locale, so the decimal separator can differ between
     * locales; the lint check for this is suppressed.
     */
    @SuppressLint("DefaultLocale")
    fun formatSize(byteSize: Long, precision: Int): String {
        // Both checks throw IllegalArgumentException. precision is spliced into the pattern, so 2
        // gives %.2f.
        require(precision >= 0) { "precision shouldn't be less than zero!" }
        require(byteSize >= 0) { "byteSize shouldn't be less than zero!" }
        val formattedSize: String
        // The smallest unit whose limit is not reached wins: at precision 0, 1023 gives 1023B; at
        // precision 1, 1536 gives 1.5KB and 1048576 gives 1.0MB.
        formattedSize = if (byteSize < 1024) {
            String.format("%." + precision + "fB", byteSize.toDouble())
        } else if (byteSize < 1048576) {
            String.format("%." + precision + "fKB", byteSize.toDouble() / 1024)
        } else if (byteSize < 1073741824) {
            String.format("%." + precision + "fMB", byteSize.toDouble() / 1048576)
        } else {
            String.format("%." + precision + "fGB", byteSize.toDouble() / 1073741824)
        }
        return formattedSize
    }
}
