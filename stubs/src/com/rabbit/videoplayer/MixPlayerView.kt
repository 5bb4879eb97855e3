/*
 * Stand-in for com.rabbit.videoplayer.MixPlayerView, the app maker's private player module (several
 * player kernels with native code, its own control overlay, lock/pause-ad/setting views). It is in no
 * registry, so this plain view keeps what the screens hand it (source, start position, player type,
 * play order, episode info, video model) and fires the screens' listeners: the source is checked
 * (an http(s) URL is requested, a local path must exist), then "prepared" or an error code; while
 * "playing" the position advances with the clock, and the end of a known duration (HLS playlist
 * or MP4 header) fires "complete". Nothing is decoded or drawn.
 */
package com.rabbit.videoplayer

import android.content.Context
import android.graphics.Color
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import androidx.media3.exoplayer.source.MediaSource
import listener.OnLoadPauseAdListener
import listener.OnVodPreparedListener
import playerlistener.OnChangeEpisodeListener
import playerlistener.OnControlViewStatusListener
import playerlistener.OnFullScreenStatusListener
import playerlistener.OnUnlockAdListener
import playerlistener.OnVodCompleteListener
import playerlistener.OnVodErrorListener
import java.io.File
import java.net.HttpURLConnection
import java.net.URL

class MixPlayerView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr) {

    companion object {
        /** Player kernel used when a screen names none (set once by the Application). */
        @JvmStatic
        var defaultPlayerType = 0
            private set

        @JvmStatic
        var isPreload = false
            private set

        @JvmStatic
        fun init(context: Context, playerType: Int, preload: Boolean) {
            defaultPlayerType = playerType
            isPreload = preload
        }
    }

    private val mainHandler = Handler(Looper.getMainLooper())

    // What the screen handed over
    var videoModel = 0
        private set
    var playUrl: String? = null
        private set
    var title: String? = null
        private set
    var headers: Map<String, String>? = null
        private set
    var sourceType = 0
        private set
    var useCache = false
        private set
    var skipTime = 0L
        private set
    var playerType = defaultPlayerType
        private set
    var playOrder = 0
        private set
    var episodeIndex = 0
        private set
    var episodeCount = 0
        private set
    var coverUrl: String? = null
        private set
    var mediaSourceFactory: MediaSource.Factory? = null
        private set
    var playOptions = intArrayOf(0, 0)
        private set

    // State
    var isPrepared = false
        private set
    var isPlaying = false
        private set
    var isFullScreen = false
        private set
    var isLockAdShowing = false
        private set
    var isSettingShowing = false
        private set
    var errorMessage: String? = null
        private set
    private var autoPlay = true
    private var basePosition = 0L
    private var playStartedAt = 0L
    private var knownDuration = 0L
    private var loadToken = 0

    // Listeners
    private var preparedListener: OnVodPreparedListener? = null
    private var completeListener: OnVodCompleteListener? = null
    private var errorListener: OnVodErrorListener? = null
    private var changeEpisodeListener: OnChangeEpisodeListener? = null
    private var controlViewStatusListener: OnControlViewStatusListener? = null
    private var fullScreenStatusListener: OnFullScreenStatusListener? = null
    private var unlockAdListener: OnUnlockAdListener? = null
    private var pauseAdListener: OnLoadPauseAdListener? = null

    // Overlays
    private val controlView = LinearLayout(context)
    private val lockAdView = TextView(context)
    private val errorView = TextView(context)
    private val pauseAdContainer = FrameLayout(context)
    private var controlShowing = false

    init {
        setBackgroundColor(Color.BLACK)
        controlView.orientation = LinearLayout.HORIZONTAL
        controlView.gravity = Gravity.BOTTOM
        controlView.addView(TextView(context).apply {
            text = "选集"
            setOnClickListener { changeEpisodeListener?.onEpisodeListShown() }
        })
        controlView.addView(TextView(context).apply {
            text = "下一集"
            setOnClickListener { playNextEpisode() }
        })
        controlView.addView(TextView(context).apply {
            text = "全屏"
            setOnClickListener { setFullScreen(!isFullScreen) }
        })
        controlView.visibility = View.GONE
        addView(controlView, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        lockAdView.text = "观看广告解锁本集"
        lockAdView.gravity = Gravity.CENTER
        lockAdView.visibility = View.GONE
        lockAdView.setOnClickListener { unlockAdListener?.onUnlockAd() }
        addView(lockAdView, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        errorView.gravity = Gravity.CENTER
        errorView.visibility = View.GONE
        errorView.setOnClickListener {
            errorView.visibility = View.GONE
            errorListener?.onRetry()
        }
        addView(errorView, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        pauseAdContainer.visibility = View.GONE
        addView(pauseAdContainer, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER))
        setOnClickListener { toggleControls() }
    }

    // ---- setup ----

    fun setVideoModel(model: Int) {
        videoModel = model
    }

    fun setPlayOptions(first: Int, second: Int) {
        playOptions = intArrayOf(first, second)
    }

    fun setEpisodeInfo(index: Int, count: Int) {
        episodeIndex = index
        episodeCount = count
    }

    fun setCoverUrl(url: String?) {
        coverUrl = url
    }

    fun setMediaSourceFactory(factory: MediaSource.Factory?) {
        mediaSourceFactory = factory
    }

    // ---- playback ----

    /** Plays [url] from [position] ms (skits and downloaded files). */
    fun play(
        url: String,
        title: String?,
        position: Long,
        autoPlay: Boolean = true,
        videoType: Int = 0,
        useCache: Boolean = false,
        skipTime: Long = 0L
    ) {
        this.sourceType = videoType
        this.useCache = useCache
        this.skipTime = skipTime
        this.headers = null
        load(url, title, maxOf(position, skipTime), autoPlay)
    }

    /** Plays [url] from [position] ms with optional request [headers] and a source/player [type]. */
    fun playVideo(
        url: String,
        title: String?,
        position: Long,
        autoPlay: Boolean,
        headers: Map<String, String>?,
        type: Int,
        useLocalSource: Boolean = false
    ) {
        this.headers = headers
        this.sourceType = type
        this.useCache = useLocalSource
        load(url, title, position, autoPlay)
    }

    private fun load(url: String, title: String?, position: Long, autoPlay: Boolean) {
        this.playUrl = url
        this.title = title
        this.basePosition = maxOf(0L, position)
        this.autoPlay = autoPlay
        isPrepared = false
        isPlaying = false
        knownDuration = 0L
        errorMessage = null
        errorView.visibility = View.GONE
        val token = ++loadToken
        val requestHeaders = headers
        Thread {
            val result = checkSource(url, requestHeaders)
            mainHandler.post {
                if (token != loadToken) return@post
                if (result.errorCode != null) {
                    onError(result.errorCode)
                } else {
                    knownDuration = result.duration
                    isPrepared = true
                    preparedListener?.onPrepared()
                    if (this.autoPlay && !isPlaying && !isLockAdShowing) start()
                }
            }
        }.start()
    }

    private class SourceCheck(val errorCode: String?, val duration: Long)

    private fun checkSource(url: String, headers: Map<String, String>?): SourceCheck {
        if (url.isEmpty()) return SourceCheck("ERROR_CODE_IO_INVALID_URL", 0)
        if (!url.startsWith("http://") && !url.startsWith("https://")) {
            val file = File(url.removePrefix("file://"))
            if (!file.exists()) return SourceCheck("ERROR_CODE_IO_FILE_NOT_FOUND", 0)
            return SourceCheck(null, file.inputStream().use { readDuration(url, readHead(it)) })
        }
        return try {
            val conn = URL(url).openConnection() as HttpURLConnection
            conn.connectTimeout = 10_000
            conn.readTimeout = 10_000
            headers?.forEach { (k, v) -> conn.setRequestProperty(k, v) }
            try {
                val code = conn.responseCode
                if (code == 403) return SourceCheck("ERROR_NETWORK_HTTP_403", 0)
                if (code !in 200..299) return SourceCheck("ERROR_CODE_IO_BAD_HTTP_STATUS", 0)
                SourceCheck(null, conn.inputStream.use { readDuration(url, readHead(it)) })
            } finally {
                conn.disconnect()
            }
        } catch (e: Exception) {
            SourceCheck("ERROR_CODE_IO_NETWORK_CONNECTION_FAILED", 0)
        }
    }

    private fun readHead(input: java.io.InputStream): ByteArray {
        val buf = ByteArray(1 shl 16)
        var n = 0
        while (n < buf.size) {
            val r = input.read(buf, n, buf.size - n)
            if (r < 0) break
            n += r
        }
        return buf.copyOf(n)
    }

    /** Duration in ms from an HLS media playlist (sum of #EXTINF) or an MP4 'mvhd' box; 0 if unknown. */
    private fun readDuration(url: String, head: ByteArray): Long {
        val text = String(head, Charsets.ISO_8859_1)
        if (text.startsWith("#EXTM3U") || url.contains(".m3u8")) {
            return (Regex("#EXTINF:([0-9.]+)").findAll(text).sumOf { it.groupValues[1].toDouble() } * 1000).toLong()
        }
        val at = text.indexOf("mvhd")
        if (at < 0 || at + 24 >= head.size) return 0L
        fun u32(i: Int) = ((head[i].toLong() and 0xff) shl 24) or ((head[i + 1].toLong() and 0xff) shl 16) or
            ((head[i + 2].toLong() and 0xff) shl 8) or (head[i + 3].toLong() and 0xff)
        val version = head[at + 4].toInt()
        if (version != 0) return 0L
        val timescale = u32(at + 16)
        val duration = u32(at + 20)
        return if (timescale > 0) duration * 1000 / timescale else 0L
    }

    private fun onError(code: String) {
        isPrepared = false
        stopClock()
        val handled = errorListener?.onVodError(code) ?: true
        if (handled) showErrorView(code)
    }

    fun start() {
        if (!isPrepared || isPlaying) return
        isPlaying = true
        playStartedAt = SystemClock.uptimeMillis()
        scheduleCompletion()
    }

    fun pause() {
        if (!isPlaying) return
        stopClock()
        changeEpisodeListener?.onPause()
        pauseAdListener?.onLoadPauseAd()
    }

    fun stopPlay() {
        stopClock()
        isPrepared = false
    }

    fun stopPlayback() = stopPlay()

    fun reset() {
        loadToken++
        stopClock()
        isPrepared = false
        basePosition = 0L
        knownDuration = 0L
        errorMessage = null
        errorView.visibility = View.GONE
    }

    fun resetPlayer() = reset()

    fun release() {
        reset()
        playUrl = null
    }

    /** Switches the player kernel and plays the current source again from where it was. */
    fun switchPlayer(type: Int) {
        playerType = type
        replay()
    }

    /** Switches the line order (decoder/kernel order) and plays the current source again. */
    fun switchPlayOrder(order: Int) {
        playOrder = order
        replay()
    }

    private fun replay() {
        val url = playUrl ?: return
        load(url, title, currentPosition, true)
    }

    val currentPosition: Long
        get() {
            val pos = if (isPlaying) basePosition + (SystemClock.uptimeMillis() - playStartedAt) else basePosition
            val d = knownDuration
            return if (d > 0) minOf(pos, d) else pos
        }

    /** Known duration in ms; Long.MAX_VALUE while it is unknown. */
    val duration: Long
        get() = if (knownDuration > 0) knownDuration else Long.MAX_VALUE

    private fun stopClock() {
        if (isPlaying) basePosition = currentPosition
        isPlaying = false
        mainHandler.removeCallbacks(completion)
    }

    private val completion = Runnable {
        if (!isPlaying) return@Runnable
        basePosition = knownDuration
        isPlaying = false
        val last = completeListener?.onVodComplete() ?: true
        if (!last) playNextEpisode()
    }

    private fun scheduleCompletion() {
        mainHandler.removeCallbacks(completion)
        if (knownDuration > 0) {
            mainHandler.postDelayed(completion, maxOf(0L, knownDuration - basePosition))
        }
    }

    private fun playNextEpisode() {
        changeEpisodeListener?.onNextEpisode()
    }

    // ---- overlays ----

    fun showSettingView() {
        isSettingShowing = true
    }

    fun showSettingDialog() {
        isSettingShowing = true
    }

    fun showErrorView(message: String) {
        errorMessage = message
        errorView.text = message
        errorView.visibility = View.VISIBLE
    }

    fun showLockAdView() {
        isLockAdShowing = true
        stopClock()
        lockAdView.visibility = View.VISIBLE
    }

    fun hideLockAdView() {
        isLockAdShowing = false
        lockAdView.visibility = View.GONE
    }

    fun getPauseAdContainer(): ViewGroup? {
        pauseAdContainer.visibility = View.VISIBLE
        return pauseAdContainer
    }

    fun hidePauseAd() {
        pauseAdContainer.removeAllViews()
        pauseAdContainer.visibility = View.GONE
    }

    private fun toggleControls() {
        controlShowing = !controlShowing
        controlView.visibility = if (controlShowing) View.VISIBLE else View.GONE
        controlViewStatusListener?.onStatusChanged(controlShowing)
    }

    private fun setFullScreen(full: Boolean) {
        isFullScreen = full
        fullScreenStatusListener?.onFullScreenChanged(full)
    }

    // ---- lifecycle ----

    fun onActivityResume() {
        if (isPrepared && autoPlay && !isLockAdShowing) start()
    }

    fun onActivityPause() {
        stopClock()
    }

    fun onActivityDestroy() = release()

    fun onHostResume() = onActivityResume()

    fun onHostPause() = onActivityPause()

    // ---- listeners ----

    fun setVodPreparedListener(listener: OnVodPreparedListener?) {
        preparedListener = listener
    }

    fun setVodCompleteListener(listener: OnVodCompleteListener?) {
        completeListener = listener
    }

    fun setVodErrorListener(listener: OnVodErrorListener?) {
        errorListener = listener
    }

    fun setVodChangeEpisodeListener(listener: OnChangeEpisodeListener?) {
        changeEpisodeListener = listener
    }

    fun setOnControlViewStatusListener(listener: OnControlViewStatusListener?) {
        controlViewStatusListener = listener
    }

    fun setFullScreenStatusListener(listener: OnFullScreenStatusListener?) {
        fullScreenStatusListener = listener
    }

    fun setOnLoadUnlockAdListener(listener: OnUnlockAdListener?) {
        unlockAdListener = listener
    }

    fun setOnLoadPauseAdListener(listener: OnLoadPauseAdListener?) {
        pauseAdListener = listener
    }
}
