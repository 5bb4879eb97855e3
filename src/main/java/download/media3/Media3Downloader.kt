/*
 * Runs one download at a time through the Media3 download manager. startDownload goes straight to
 * the download service when the task already carries playlist segments; otherwise it first parses
 * the task URL with M3u8Parser, caches the parsed playlist and then adds the download. Once a
 * request is sent, a one-second polling loop reads that request's state from the manager and turns
 * it into listener progress, error or completion calls. The fields currentTask, listener, parser,
 * cancelled and lastDownloadedBytes are shared by these paths, and cancelPolling sets cancelled so
 * that late parse callbacks stop before reaching the service. A DownloadHelper path looks for
 * Widevine DRM data and obtains a license before track selection.
 */
package download.media3

import android.net.Uri
import android.util.Log
import androidx.annotation.OptIn
import androidx.media3.common.C
import androidx.media3.common.DrmInitData
import androidx.media3.common.Format
import androidx.media3.common.MediaItem
import androidx.media3.common.TrackGroup
import androidx.media3.common.Tracks
import androidx.media3.common.util.UnstableApi
import androidx.media3.exoplayer.DefaultRenderersFactory
import androidx.media3.exoplayer.drm.DrmSession
import androidx.media3.exoplayer.offline.Download
import androidx.media3.exoplayer.offline.DownloadHelper
import androidx.media3.exoplayer.offline.DownloadRequest
import androidx.media3.exoplayer.offline.DownloadService
import androidx.media3.exoplayer.source.TrackGroupArray
import app.download.utils.CacheM3U8Utils
import app.download.utils.M3u8Parser
import app.download.utils.PathUtils
import com.google.common.collect.ImmutableList
import com.obleza.downloader.utils.ContextProvider
import com.obleza.download.db.DownloadEntity
import com.obleza.download.service.Media3DownloadService
import core.Downloader
import download.listener.DownloadListener
import download.listener.ParseCallback
import download.manager.DownloadManagers
import download.manager.DrmDownloadSession
import m3u8.M3u8Playlist
import io.reactivex.Flowable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import java.io.IOException
import java.util.concurrent.TimeUnit

@OptIn(markerClass = [UnstableApi::class])
class Media3Downloader : Downloader {

    /**
     * Holds the running poll interval. It is null or disposed when no polling is active;
     * startPolling replaces it and cancelPolling disposes and clears it.
     */
    private var progressSubscription: Disposable? = null
    /**
     * Set only by prepareDownload, and only when a track format carries Widevine init data with
     * payload.
     */
    private var drmSession: DrmDownloadSession? = null
    private val logTag = "Media3Download"
    /**
     * Stop reason passed to setStopReason by cancelDownload. In Media3 any non-zero stop reason
     * keeps a download in the stopped state until the reason is cleared.
     */
    private val defaultStopReason = 99

    /**
     * Obtained once when the object is built. Polling reads both its currentDownloads and its
     * downloadIndex.
     */
    private val downloadManager = DownloadManagers.getDownloadManager(ContextProvider.getContext())
    private var listener: DownloadListener? = null
    private var currentTask: DownloadEntity? = null
    private var parser: M3u8Parser? = null
    /**
     * Set to false at the start of startDownload and to true by cancelPolling. Parse callbacks
     * check it before starting the service.
     */
    private var cancelled = false

    // 我们关心的音轨类型
    private val allowedTrackTypes: ImmutableList<Int> =
        ImmutableList.of(C.TRACK_TYPE_VIDEO, C.TRACK_TYPE_AUDIO, C.TRACK_TYPE_TEXT, C.TRACK_TYPE_IMAGE)
    /**
     * The order matters: cancelling the parser stops pending callbacks, cancelPolling sets
     * cancelled, and only then is the stop reason set on the current tag. With no current task the
     * id is null, which Media3 applies to all downloads. Exceptions are printed and swallowed.
     */
    override fun cancelDownload() {
        try {
            parser?.cancel()
            cancelPolling()
            downloadManager.setStopReason(currentTask?.downloadTag, defaultStopReason)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Asks the manager to remove the download by its tag, then deletes the task's files through
     * PathUtils.
     */
    override fun removeDownload(task: DownloadEntity) {
        val s = task.downloadTag
        removeDownloadTask(s)
        PathUtils.deleteTaskFiles(task)
    }

    /**
     * Records the task and listener for the polling loop, then either starts the service directly
     * or parses the URL first. Any exception raised during setup stops polling and reports a
     * generic error to the listener.
     */
    override fun startDownload(task: DownloadEntity, listener: DownloadListener) {
        currentTask = task
        this@Media3Downloader.listener = listener
        cancelled = false
        try {
            // A parse left over from an earlier call is cancelled, so its callbacks see
            // isCancelled and return.
            parser?.cancel()
            // 此任务中存在选择tracks，也会走
            val trackList = task.m3u8?.getSegments()
            // When segments are already present, parsing is skipped and the download is added at
            // once.
            if (!trackList.isNullOrEmpty()) {
                if (cancelled) return
                startDownloadService(task, listener)
                return
            }
            val m3u8Parser = M3u8Parser()
            parser = m3u8Parser
            m3u8Parser.parseUrl(
                task.url,// 是一个播放地址,可能是m3u8或者
                task.fileRootPath ?: "",
                task.downloadTag,
                object : ParseCallback {
                    override fun onSuccess(m3u8: M3u8Playlist) {
                        Log.e("ExchangeManager","readyToDownload -> "+task.downloadTag+" -> 解析成功....")
                        Log.d("NewVideoDownload", "${task.downloadTag} -> onParseSuccess...是否是MP4:${m3u8.isSingleFile()}")
                        // Checks the parser currently held in the field. Clearing the field
                        // afterwards means a later cancelDownload has no parser to cancel.
                        if (parser?.isCancelled() == true) return
                        parser = null
                        // The playlist is cached under the download tag before the download
                        // request is sent.
                        CacheM3U8Utils.saveM3u8(task.downloadTag, m3u8)

                        if (cancelled) return
                        startDownloadService(task, listener)
                    }

                    // A parse failure still starts the service with the raw task URL, unless this
                    // parser or the task was cancelled.
                    override fun onFailure(errMsg: String) {
                        android.util.Log.e("NewVideoDownload", "${task.downloadTag} -> onParseFail...$errMsg")
                        if(parser?.isCancelled() == true) return
                        parser = null
                        if (cancelled) return
                        startDownloadService(task, listener)
                    }
                },
                task.header,
            )
        }catch (e: Exception){
            e.printStackTrace()
            cancelPolling()
            listener.onError(task.url, "出现未知错误，无法下载！")

        }
    }

    private fun removeDownloadTask(s: String){
        downloadManager.removeDownload(s)
    }

    /**
     * Builds the request with the download tag as its id and the task URL as its uri. The request
     * is sent to Media3DownloadService without foreground mode, onStart is reported, and then
     * polling begins.
     */
    private fun startDownloadService(
        entity: DownloadEntity,
        downloadListener: DownloadListener
    ) {
        val request = DownloadRequest.Builder(entity.downloadTag, Uri.parse(entity.url)).build()
        DownloadService.sendAddDownload(
            ContextProvider.getContext(),
            Media3DownloadService::class.java,
            request,
            /* foreground= */ false
        )
        downloadListener.onStart(entity.url)
        startPolling()
    }

    private fun logError(e: Throwable?) {
        e?.printStackTrace()

    }

    // 检查是否包含关心的音轨类型
    private fun hasDialogTracks(tracks: Tracks): Boolean {
        for (e in tracks.groups) {
            if (allowedTrackTypes.contains(e.type))
                return true
        }
        return false
    }

    /**
     * The helper prepares the media. onPrepared then looks for a DRM format: with none, tracks are
     * selected directly; with a non-Widevine scheme, it only logs; otherwise a DrmDownloadSession
     * fetches an offline license and calls selectTracks when the license is ready. A failed
     * license or a failed prepare is reported to the listener.
     */
    private fun prepareDownload(
        entity: DownloadEntity,
        downloadListener: DownloadListener
    ) {
        //DRM支持提前获取
        val downloadHelper = DownloadHelper.forMediaItem(
            ContextProvider.getContext(),
            MediaItem.fromUri(entity.url),
            DefaultRenderersFactory(ContextProvider.getContext()),
            DownloadManagers.getDataSourceFactory()
        )
        val callback = object : DownloadHelper.Callback {
            override fun onPrepared(helper: DownloadHelper, tracksInfoAvailable: Boolean) {
                val format = findDrmFormat(helper)
                if (format == null) {
                    selectTracks(helper, entity, downloadListener)
                    return
                }
                // Some format detected with DrmInitData
                if (!hasSupportedScheme(format.drmInitData)) {
                    Log.e(
                        logTag,
                        "不支持下载DRM方案数据不在清单中的内容"
                    )
                    return
                }
                val mediaItem =
                    MediaItem.fromUri(entity.url)
                drmSession = DrmDownloadSession(
                    format,
                    mediaItem.localConfiguration?.drmConfiguration,
                    DownloadManagers.getDataSourceFactory(),
                    downloadHelper,
                    object : DrmDownloadSession.DrmLicenseListener {
                        override fun onLicenseFailed(throwable: DrmSession.DrmSessionException?) {
                            downloadListener.onError(
                                entity.url,
                                "无法获取离线DRM许可证"
                            )
                        }

                        override fun onLicenseReady(downloadHelper: DownloadHelper, keySetId: ByteArray?) {
                            selectTracks(downloadHelper, entity, downloadListener)
                        }
                    })
                drmSession?.start()
            }

            // Live content gets its own message. Every other IOException maps to one generic
            // message.
            override fun onPrepareError(helper: DownloadHelper, e: IOException) {
                val msg = when (e) {
                    is DownloadHelper.LiveContentUnsupportedException -> "不支持下载直播内容！"
                    else -> "无法正常下载"
                }
                downloadListener.onError(entity.url, msg)
            }
        }
        downloadHelper.prepare(callback)
    }


    /**
     * Scans periods, then renderers, then track groups, then tracks, in that order, and returns
     * the first format with drmInitData. For example, with no DRM in period 0 and DRM on an audio
     * track in period 1, the period 1 audio format is returned. If no track has DRM data, it
     * returns null.
     */
    private fun findDrmFormat(helper: DownloadHelper): Format? {
        for (i in 0 until helper.periodCount) {
            val mappedTrackInfo = helper.getMappedTrackInfo(i)
            for (r in 0 until mappedTrackInfo.rendererCount) {
                val trackGroups: TrackGroupArray = mappedTrackInfo.getTrackGroups(r)
                for (k in 0 until trackGroups.length) {
                    val trackGroup: TrackGroup = trackGroups.get(k)

                    for (ix in 0 until trackGroup.length) {
                        val trackFormat: Format = trackGroup.getFormat(ix)
                        if (trackFormat.drmInitData != null) return trackFormat
                    }
                }
            }
        }
        return null
    }

    /**
     * True only if some scheme entry matches the Widevine UUID and also holds data. A null input
     * or a list with no matching entry gives false.
     */
    private fun hasSupportedScheme(`data`: DrmInitData?): Boolean {
        if (`data` == null) return false

        for (r in 0 until `data`.schemeDataCount) {
            val schemeData: DrmInitData.SchemeData = `data`.get(r)
            if (schemeData.matches(C.WIDEVINE_UUID) && schemeData.hasData()) return true
        }
        return false
    }

    // 无周期或无关心的音轨时下载整个流，否则仅按类型收集音轨组
    private fun selectTracks(
        helper: DownloadHelper,
        entity: DownloadEntity,
        downloadListener: DownloadListener
    ) {
        // No periods found. Download the entire stream.
        if (helper.periodCount == 0) {
            Log.d(logTag, "No periods found. Downloading entire stream.")
            startDownloadService(entity, downloadListener)
            // The helper is released only after the request has been sent, because nothing further
            // is read from it on this path.
            helper.release()
            return
        }
        // Only the tracks of period 0 are checked, even when there are several periods.
        val tracks = helper.getTracks(0 /* period index */)
        if (!hasDialogTracks(tracks)) {
            Log.d(logTag, "No dialog content. Downloading entire stream.")
            startDownloadService(entity, downloadListener)
            helper.release()
            return
        }
        for (i in allowedTrackTypes.indices) {
            val trackType = allowedTrackTypes[i]
            val l = ArrayList<Tracks.Group>()
            for (e in tracks.groups) {
                if (e.type == trackType) {
                    l.add(e)
                }
            }
        }
    }

    /**
     * The previous subscription is disposed first, so only one interval is ever polling. Ticks
     * start one second after subscribing, run on the io scheduler and are delivered on the main
     * thread. Stream errors are only logged.
     */
    private fun startPolling() {
        progressSubscription?.dispose()
        progressSubscription = Flowable.interval(1000L, TimeUnit.MILLISECONDS)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                { pollDownloadState(it) },
                { logError(it) }
            )
    }

    /**
     * Looks up the download among the active downloads first and then in the persisted index. If
     * neither has it, the tick is skipped and polling continues.
     */
    private fun pollDownloadState(tick: Long) {
        // Guards against a tick that was already queued on the main thread before the subscription
        // was disposed.
        if(progressSubscription?.isDisposed == true) return
        if(currentTask==null){
            progressSubscription?.dispose()
            return
        }
        val item = downloadManager.currentDownloads.find { it.request.id == currentTask?.downloadTag }
            ?: downloadManager.downloadIndex.getDownload(currentTask!!.downloadTag) ?: return
        val s = item.request.uri.toString()
        when(item.state){
            // Stopped and removing states end polling without calling the listener.
            Download.STATE_STOPPED -> {
                Log.d(logTag, "state -> STATE_STOPPED")
                cancelPolling()
            }
            Download.STATE_REMOVING -> {
                cancelPolling()
                Log.d(logTag, "state -> STATE_REMOVING")
            }
            Download.STATE_FAILED -> {
                Log.d(logTag, "STATE_FAILED -> 。。。")
                cancelPolling()
                listener?.onError(s, "出现未知错误，无法下载！")
            }
            Download.STATE_COMPLETED -> {
                Log.d(logTag, "STATE_COMPLETED -> 。。。")
                cancelPolling()
                this.listener?.also { l ->
                    l.onComplete(s, item.bytesDownloaded, s)
                }
            }
            // startPolling disposes this subscription and starts a fresh one, whose first tick
            // comes one second later.
            Download.STATE_RESTARTING -> {
                Log.d(logTag, "state -> STATE_RESTARTING")
                startPolling()
            }
            Download.STATE_DOWNLOADING -> {
                // A negative byte count is reported as 0.
                var normalizer = item.bytesDownloaded
                normalizer = if (normalizer < 0) 0 else normalizer
                // Speed is the bytes gained since the previous tick, which is about bytes per
                // second at a one-second interval. For example, 2,500,000 now minus 2,000,000
                // before gives 500,000. While lastDownloadedBytes is 0 the speed is 0, and a drop,
                // such as 3,000,000 followed by 1,000,000, is clamped to 0.
                var speed =
                    if (lastDownloadedBytes > 0) {
                        item.bytesDownloaded - lastDownloadedBytes
                    } else 0L

                lastDownloadedBytes = item.bytesDownloaded
                speed = if (speed < 0) 0 else speed
                // Stops here if a listener call made during this tick disposed polling.
                if (progressSubscription?.isDisposed == true)
                    return
                this.listener?.also { l ->
                    val s2 = item.request.uri.toString()
                    l.onProgress(s2, speed, normalizer, item.percentDownloaded)
                }
            }
            else -> {

            }
        }
    }

    /**
     * Bytes seen at the previous downloading tick. It is used only to work out the speed.
     */
    private var lastDownloadedBytes = 0L

    private fun cancelPolling() {
        // cancelled is set back to false only when startDownload begins, so after polling has been
        // cancelled (pause, failure, completion or an exception in start), pending parse callbacks
        // return before reaching startDownloadService.
        cancelled = true
        progressSubscription?.dispose()
        progressSubscription = null
    }

    companion object {
        /**
         * Sends a remove request for the id to Media3DownloadService without foreground mode. It
         * can be called without a downloader instance.
         */
        fun stopService(id: String) {
            DownloadService.sendRemoveDownload(ContextProvider.getContext(), Media3DownloadService::class.java, id, false)
        }
    }
}
