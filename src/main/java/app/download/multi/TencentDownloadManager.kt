/*
 * Hands downloads to the singleton TXVodDownloadManager and converts its listener callbacks into
 * BaseDownloadManager status calls. init must run first: it configures the SDK, sets its cache
 * folder and registers this object as the listener. Start, cancel and delete requests find the
 * SDK's media info by url. Progress, finish, error and stop events are then matched back to tasks
 * by url.
 */
package app.download.multi

import android.app.Application
import android.util.Log
import com.tencent.rtmp.TXLiveBase
import com.tencent.rtmp.TXPlayerGlobalSetting
import com.tencent.rtmp.downloader.ITXVodDownloadListener
import com.tencent.rtmp.downloader.TXVodDownloadManager
import com.tencent.rtmp.downloader.TXVodDownloadMediaInfo
import com.obleza.downloader.db.DownloadEntity
import com.obleza.downloader.utils.DownloadPaths

class TencentDownloadManager : BaseDownloadManager(), ITXVodDownloadListener {

    /**
     * Passed as the second argument of startDownloadUrl for every task.
     */
    private val resolutionPixels = 2073600L

    private var downloadManager = TXVodDownloadManager.getInstance()

    override fun getMaxDownloadCount() = 2

    override fun init(application: Application) {
        // The base initialisation runs before the SDK is configured.
        super.init(application)
        TXLiveBase.setGlobalEnv("GDPR")
        TXLiveBase.setLogLevel(3)
        val downloadDir = DownloadPaths.getExternalOblezaDir()
        // The SDK cache goes in a tx_download folder under the external download dir.
        TXPlayerGlobalSetting.setCacheFolderPath("$downloadDir/tx_download")
        Log.e("TXDownloadManager", "下载目录 -> $downloadDir")
        // Without this registration none of the on* callbacks below would reach this manager.
        downloadManager.setListener(this)

    }

    override fun cancelDownload(url: String) {
        // A url with no matching media info makes the call a no-op.
        val mediaInfo = downloadManager.downloadMediaInfoList.find {
            it.url == url
        } ?: return
        downloadManager.stopDownload(mediaInfo)
    }

    override fun hlsKeyVerify(mediaInfo: TXVodDownloadMediaInfo, url: String?, body: ByteArray?): Int {
        // Returns 0 for every key request, whatever the url or body.
        return 0
    }

    override fun deleteFile(task: DownloadEntity) {
        val mediaInfo = downloadManager.downloadMediaInfoList.find {
            it.url == task.url
        } ?: return
        // Only the SDK's media record is deleted; a url it doesn't know leaves nothing to delete.
        downloadManager.deleteDownloadMediaInfo(mediaInfo)
    }

    override fun startDownload(task: DownloadEntity) {
        // The task's file name goes in as the SDK's third argument.
        downloadManager.startDownloadUrl(task.url, resolutionPixels, task.fileName)
    }

    override fun onDownloadError(mediaInfo: TXVodDownloadMediaInfo, code: Int, msg: String) {
        val url = mediaInfo.url
        // Errors for urls with no known task are ignored.
        val task = findTask(url) ?: return
        // Known SDK codes get a readable message.
        val errorMsg = when (code) {
            -5005 -> {
                //网络断开
                "网络断开，建议检查网络是否正常。"
            }

            -5004 -> {
                //文件格式
                "下载文件格式不支持。"
            }

            -5003 -> {
                //清晰度
                "无此清晰度文件。"
            }

            -5001 -> {
                //请求视频信息失败
                "向云点播控制台请求视频信息失败，建议检查fileId、psign参数是否正确。"
            }

            -5006 -> {
                //HLS 解密 Key 获取失败
                "获取 HLS 解密 Key 失败。"
            }

            -5007 -> {
                //访问下载目录失败
                "下载目录访问失败，建议检查是否有访问下载目录的权限。"
            }

            -5008 -> {
                //鉴权信息不通过
                "请求下载时，鉴权信息不通过，建议检查签名(psign) 是否已过期。"
            }

            else -> {
                "下载成功。"
            }
        }
        task.errorMsg = errorMsg
        onErrorStatus(task)
    }

    override fun onDownloadFinish(mediaInfo: TXVodDownloadMediaInfo) {
        val url = mediaInfo.url
        val task = findTask(url) ?: return
        // The SDK's play path is stored before completion is recorded, so the completed task
        // carries it.
        task.filePath = mediaInfo.playPath
        markCompleted(task)
    }

    override fun onDownloadProgress(mediaInfo: TXVodDownloadMediaInfo) {
        val url = mediaInfo.url
        // Progress is scaled by 100, so 0.42 reaches updateProgress as 42.0. The speed value is
        // multiplied by 1024 before being passed, and downloadSize goes in as the last argument.
        updateProgress(url, 1024L * mediaInfo.speed, mediaInfo.progress * 100, mediaInfo.downloadSize)
    }

    override fun onDownloadStart(mediaInfo: TXVodDownloadMediaInfo) {
        onStart2(mediaInfo.url)
    }

    override fun onDownloadStop(mediaInfo: TXVodDownloadMediaInfo) {
        // A stop requested through cancelDownload arrives here and is reported with false as the
        // second argument.
        onStopStatus(mediaInfo.url, false)
    }


}
