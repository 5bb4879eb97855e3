package app.download.utils

/**
 * Network state checks of the downloader.
 */
object NetworkUtils {
    fun isNetworkAvailable(): Boolean = com.blankj.utilcode.util.NetworkUtils.isConnected()

    fun isMobileNetwork(): Boolean = com.blankj.utilcode.util.NetworkUtils.isMobileData()
}
