/*
 * Wraps an ExoPlayer in a FrameLayout that hosts a PlayerView without controls, and implements
 * VideoPlayer on top of it. It registers itself as the player's Player.Listener. createView must
 * run before anything else, because it assigns the lateinit player and view that every other
 * method reads. Player callbacks are turned into the registered listener calls, and isReady tells
 * the first ready state (prepared) apart from later ones (loading ended). While playing, a
 * main-looper handler reports position and buffered position through onInfo every second.
 * initialize can rebuild the player with request headers, carrying over autoplay, repeat mode and
 * speed.
 */
package app.player.view

import listener.OnVodPreparedListener
import listener.PlayerCompletionListener
import listener.PlayerErrorListener
import listener.PlayerInfoListener
import listener.PlayerLoadingStatusListener
import listener.PlayerRenderingStartListener
import listener.PlayerStateChangedListener
import listener.PlayerVideoSizeListener
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.text.TextUtils
import android.util.Log
import android.view.View
import android.widget.FrameLayout
import androidx.annotation.OptIn
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.PlaybackParameters
import androidx.media3.common.Player
import androidx.media3.common.VideoSize
import androidx.media3.common.util.UnstableApi
import androidx.media3.datasource.DefaultHttpDataSource
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import androidx.media3.exoplayer.source.MediaSource
import androidx.media3.ui.AspectRatioFrameLayout
import androidx.media3.ui.PlayerView
import player.VideoPlayer
import java.lang.ref.WeakReference
import java.net.CookieHandler
import java.net.CookieManager
import java.net.CookiePolicy

/**
 * 基于ExoPlayer的播放器视图。
 */
@OptIn(UnstableApi::class)
class VodPlayerView(context: Context) : FrameLayout(context), VideoPlayer,
    Player.Listener {
    /**
     * Becomes true at the first STATE_READY and is reset on idle, ended and error, so it decides
     * whether the next READY is reported as onPrepared or as onLoadingEnd.
     */
    private var isReady = false        // 是否已缓冲
    /**
     * Assigned in createView and replaced in initialize when a header map is passed; reading it
     * before createView throws UninitializedPropertyAccessException.
     */
    private lateinit var vodPlayer: ExoPlayer
    private lateinit var playerView: PlayerView

    /**
     * Each listener is a single nullable slot: setting one replaces the previous one, and the
     * callback is skipped while it is null.
     */
    private var onInfoListener: PlayerInfoListener? = null
    private var onErrorListener: PlayerErrorListener? = null
    private var onPreparedListener: OnVodPreparedListener? = null
    private var onCompletionListener: PlayerCompletionListener? = null
    private var onStateChangedListener: PlayerStateChangedListener? = null
    private var onLoadingStatusListener: PlayerLoadingStatusListener? = null
    private var onRenderingStartListener: PlayerRenderingStartListener? = null
    private var onVideoSizeChangedListener: PlayerVideoSizeListener? = null

    /**
     * The last reported dimensions, kept so onVideoSizeChanged calls the listener only when width
     * or height actually differs.
     */
    private var videoWidth = 0   // 视频宽度
    private var videoHeight = 0  // 视频高度

    // 访问流的headers
    private val headers: HashMap<String, String> by lazy { HashMap() }

    // 定时更新播放进度的Handler
    private val updatePositionHandler: UpdatePositionHandler by lazy { UpdatePositionHandler(this) }

    /**
     * Kept here so a player rebuilt in initialize gets the same rate, and so getSpeed does not
     * have to query the player.
     */
    private var speed = 1f         // 播放速度
    /**
     * Starts at 10 to match the RESIZE_MODE_FILL that createView sets; setScaleMode maps 10 to
     * fill and every other value to fit.
     */
    private var scaleMode = 10 // 显示模式

    /**
     * Only a playing player is stopped; stop moves ExoPlayer to STATE_IDLE, which also clears
     * isReady through onPlaybackStateChanged.
     */
    override fun onHiddenChanged(hidden: Boolean) {
        if (hidden && isPlaying()) {
            this.stop()
        }
    }

    override fun onCustomEvent(vararg params: Any) {

    }

    /**
     * The [Player.State] of the player has changed.
     *
     * @param playbackState The new [Player.State] of the player.
     */
    override fun onPlaybackStateChanged(playbackState: Int) {
        super.onPlaybackStateChanged(playbackState)
        when (playbackState) {
            Player.STATE_IDLE -> {
                isReady = false
            }

            Player.STATE_BUFFERING -> {
                // Also fires for the initial buffering before the first READY, so a loading begin
                // may be followed by onPrepared instead of onLoadingEnd.
                onLoadingStatusListener?.onLoadingBegin()
            }

            Player.STATE_READY -> {
                // Example: IDLE→BUFFERING→READY gives onLoadingBegin and then onPrepared; a later
                // BUFFERING→READY gives onLoadingBegin and then onLoadingEnd.
                if (!isReady) {
                    isReady = true
                    onPreparedListener?.onPrepared()
                } else {
                    onLoadingStatusListener?.onLoadingEnd()
                }
            }

            Player.STATE_ENDED -> {
                // Polling is stopped before onCompletion, so no position ticks arrive after
                // completion is reported.
                isReady = false
                stopUpdatingPosition()
                onCompletionListener?.onCompletion()
            }
        }
    }

    private fun stopUpdatingPosition() {
        // handleMessage reschedules itself only when it runs, so removing the pending message ends
        // the loop.
        updatePositionHandler.removeMessages(UPDATE_POSITION_MSG)
    }

    private fun startUpdatingPosition() {
        // Clearing first keeps repeated start calls from stacking several one-second loops; the
        // first tick is sent without delay.
        updatePositionHandler.removeMessages(UPDATE_POSITION_MSG)
        updatePositionHandler.sendEmptyMessage(UPDATE_POSITION_MSG)
    }

    /**
     * Expects init[0] URL String and init[1] start position Long in milliseconds; optionally
     * init[2] a header map, init[3] a Boolean flag and init[4] a MediaSource.Factory. Wrong types
     * throw ClassCastException, and fewer than two arguments return false without touching the
     * player.
     */
    @OptIn(UnstableApi::class)
    override fun initialize(vararg init: Any): Boolean {
        if (init.size < 2) {
            return false
        }
        val url = init[0] as String
        val startPos = init[1] as Long
        // 要访问流的headers
        if (init.size >= 3) {
            // Keys whose string form is empty are skipped, and values are stringified, so a null
            // value is stored as "null"; entries accumulate in this.headers across calls because
            // the map is never cleared.
            val headers = init[2] as Map<Any?, Any?>?
            if (headers != null) {
                // 设置headers
                for (key in headers.keys) {
                    if (!TextUtils.isEmpty(key.toString())) {
                        this.headers[key.toString()] = headers[key].toString()
                    }
                }
                // A non-null map always rebuilds the player, even when it ends up adding no
                // headers; in that case the default data source factory is used.
                val dataSourceFactory = DefaultHttpDataSource.Factory()
                if (this.headers.isNotEmpty()) {
                    dataSourceFactory.setDefaultRequestProperties(this.headers)
                }
                val mediaSourceFactory = DefaultMediaSourceFactory(context)
                mediaSourceFactory.setDataSourceFactory(dataSourceFactory)

                // 释放旧的播放器
                val playWhenReady = vodPlayer.playWhenReady
                // Read before release so the new player keeps the old autoplay and repeat
                // settings.
                val repeatMode = vodPlayer.repeatMode
                vodPlayer.release()
                vodPlayer = ExoPlayer.Builder(context)
                    .setMediaSourceFactory(mediaSourceFactory)
                    .build()
                vodPlayer.playWhenReady = playWhenReady
                vodPlayer.repeatMode = repeatMode
                vodPlayer.playbackParameters = PlaybackParameters(speed, 1f)
                // 注册播放器状态监听
                vodPlayer.addListener(this)
                playerView.player = vodPlayer
            }
        }
        // 是否使用媒体源工厂
        val combine = if (init.size >= 4) init[3] as Boolean else false
        // 构建播放器资源
        val mediaItem = MediaItem.fromUri(url)
        // 是否使用媒体源工厂
        if (combine && init.size >= 5) {
            // 媒体源工厂
            val factory = init[4] as MediaSource.Factory?
            if (factory != null) {
                // 通过媒体源工厂创建资源
                val mediaSource = factory.createMediaSource(mediaItem)
                // Loads the single factory-built source at index 0, starting at startPos; a null
                // factory or a false flag falls back to setMediaItem with the same start position.
                this.vodPlayer.setMediaSources(listOf(mediaSource), 0, startPos)
            } else {
                // 单个视频
                this.vodPlayer.setMediaItem(mediaItem, startPos)
            }
        } else {
            // 单个视频
            this.vodPlayer.setMediaItem(mediaItem, startPos)
        }
        // 准备好资源
        this.vodPlayer.prepare()
        // Returns false on this path too, so callers cannot tell success from missing arguments by
        // the return value.
        return false
    }

    override fun onPlayerReady() {

    }

    override fun onStatusEvent(vararg params: Any) {

    }

    override fun onBlankEvent(vararg params: Any) {

    }

    override fun onLoadingEmpty(vararg params: Any) {

    }

    override fun onTimelineEmpty() {

    }

    override fun onTimelineEmptyAll() {

    }

    override fun onSurfaceEmpty() {

    }

    /**
     * 设置是否自动播放
     *
     * @param play 是否自动播放(true:自动播放,false:手动播放)
     */
    override fun setAutoPlay(play: Boolean) {
        // With true, playback begins on its own once the player reaches READY; with false, start
        // must be called.
        this.vodPlayer.playWhenReady = play
    }

    /**
     * 设置播放完成监听器
     *
     * @param listener 播放完成监听器
     */
    override fun setOnCompletionListener(listener: PlayerCompletionListener) {
        this.onCompletionListener = listener
    }

    /**
     * 设置播放器错误监听器
     *
     * @param listener 播放器错误监听器
     */
    override fun setOnErrorListener(listener: PlayerErrorListener) {
        this.onErrorListener = listener
    }

    /**
     * 设置播放器信息监听器
     *
     * @param listener 播放器信息监听器
     */
    override fun setOnInfoListener(listener: PlayerInfoListener) {
        this.onInfoListener = listener
    }

    override fun setOnLoadingStatusListener(listener: PlayerLoadingStatusListener) {
        this.onLoadingStatusListener = listener
    }

    override fun onLoadingStart() {

    }

    /**
     * 设置播放器准备监听器
     *
     * @param listener 播放器准备监听器
     */
    override fun setOnPreparedListener(listener: OnVodPreparedListener) {
        this.onPreparedListener = listener
    }

    /**
     * 设置播放器渲染监听器
     *
     * @param listener 播放器渲染监听器
     */
    override fun setOnRenderingStartListener(listener: PlayerRenderingStartListener) {
        this.onRenderingStartListener = listener
    }

    /**
     * 设置播放器状态变化监听器
     *
     * @param listener 播放器状态变化监听器
     */
    override fun setOnStateChangedListener(listener: PlayerStateChangedListener) {
        this.onStateChangedListener = listener
    }

    /**
     * 设置播放器视频大小变化监听器
     *
     * @param listener 播放器视频大小变化监听器
     */
    override fun setOnVideoSizeChangedListener(listener: PlayerVideoSizeListener) {
        this.onVideoSizeChangedListener = listener
    }

    /**
     * 设置是否启用硬解码(此播放器不处理)
     *
     * @param enable 是否启用硬解码
     */
    override fun setEnableHardDecoder(enable: Boolean) {
    }

    /**
     * 设置视频播放模式
     *
     * @param mode 视频播放模式
     */
    @OptIn(UnstableApi::class)
    override fun setScaleMode(mode: Int) {
        this.scaleMode = mode
        // 更新UI: 模式10为填充,其余为适中
        this.playerView.resizeMode = if (mode == 10) {
            AspectRatioFrameLayout.RESIZE_MODE_FILL
        } else {
            AspectRatioFrameLayout.RESIZE_MODE_FIT
        }
    }

    /**
     * 设置是否循环播放
     *
     * @param loop 是否循环播放(true:循环播放,false:不循环播放)
     */
    override fun setLoop(loop: Boolean) {
        // Looping repeats the current item only; getLoop reports true for any mode other than
        // REPEAT_MODE_OFF.
        this.vodPlayer.repeatMode = if (loop) Player.REPEAT_MODE_ONE else Player.REPEAT_MODE_OFF
    }

    /**
     * 设置播放速度
     *
     * @param speed 播放速度
     */
    override fun setSpeed(speed: Float) {
        this.speed = speed
        // Pitch stays fixed at 1, so only the playback rate changes.
        this.vodPlayer.playbackParameters = PlaybackParameters(speed, 1f)
    }

    override fun seekTo(position: Long) {
        // The position is in milliseconds within the current item.
        this.vodPlayer.seekTo(position)
    }

    override fun onPlayerReleased() {

    }

    override fun onPrepareEvent(vararg prepared: Any) {

    }

    override fun stopPlayback() {
        stop()
    }

    override fun onSeekProcessed() {

    }

    override fun onPlayRequested() {
        start()
    }

    override fun onPauseRequested() {
        pause()
    }

    /**
     * Called periodically to update the current playback position.
     */
    private class UpdatePositionHandler(exoPlayerView: VodPlayerView) :
        Handler(Looper.getMainLooper()) {
        /**
         * A weak reference lets the view be collected while a delayed message is still pending;
         * after that, handleMessage returns without rescheduling.
         */
        private val playerRef: WeakReference<VodPlayerView> = WeakReference(exoPlayerView)

        /**
         * Each tick sends code 101 with the current position, then code 102 with the buffered
         * position, then queues the next tick UPDATE_POSITION_DELAY ms later, until
         * stopUpdatingPosition removes it.
         */
        override fun handleMessage(msg: Message) {
            super.handleMessage(msg)
            val va = playerRef.get() ?: return
            // 获取当前播放位置
            val currentPosition = va.getCurrentPosition()
            // 通知当前播放位置
            va.onInfoListener?.onInfo(101, currentPosition)

            // 获取当前缓存位置
            val bufferedPosition = va.getBufferedPosition()
            // 通知当前缓存位置
            va.onInfoListener?.onInfo(102, bufferedPosition)

            // 继续更新
            sendEmptyMessageDelayed(UPDATE_POSITION_MSG, UPDATE_POSITION_DELAY.toLong())
        }
    }

    /**
     * 停止播放
     */
    override fun stop() {
        // 停止播放
        this.vodPlayer.stop()
        // 停止更新播放进度
        stopUpdatingPosition()
    }

    override fun start() {
        // play() sets playWhenReady; the polling loop starts at the same time, even if the player
        // is still buffering.
        this.vodPlayer.play()
        startUpdatingPosition()
    }

    override fun pause() {
        this.vodPlayer.pause()
        // Polling stops on pause, so onInfo position updates freeze until start is called again.
        stopUpdatingPosition()
    }

    override fun release() {
        // stop runs first so the position loop ends before the player is released.
        stop()
        this.vodPlayer.release()
    }

    override fun isPlaying(): Boolean {
        return this.vodPlayer.isPlaying
    }

    override fun getBufferedPosition(): Long {
        return this.vodPlayer.bufferedPosition
    }

    override fun getCurrentDownloadSpeed(): Long {
        // Always 0; this player does not measure download speed.
        return 0L
    }

    override fun getCurrentPosition(): Long {
        return this.vodPlayer.currentPosition
    }

    override fun getDuration(): Long {
        // Media3 returns C.TIME_UNSET while the duration is not yet known.
        return this.vodPlayer.duration
    }

    override fun getLoop(): Boolean {
        return this.vodPlayer.repeatMode != Player.REPEAT_MODE_OFF
    }

    override fun getPlayerType(): Int {
        // Fixed type code for this implementation.
        return 2
    }

    override fun getScaleMode(): Int {
        return scaleMode
    }

    override fun getSpeed(): Float {
        return speed
    }

    override fun checkReady(): Boolean {
        return isReady
    }

    override fun isLive(): Boolean {
        // Always false; live streams are not distinguished here.
        return false
    }

    /**
     * Builds the player and an internal PlayerView, binds them and returns this FrameLayout rather
     * than playerView. The context argument is used for the player and view, while the FrameLayout
     * itself keeps its constructor context.
     */
    override fun createView(context: Context): View {
        Log.e("mixPlayer", "Google播放器初始化...")
        // 1.设置CookieHandler
        val cookieManager = CookieManager()
        cookieManager.setCookiePolicy(CookiePolicy.ACCEPT_ORIGINAL_SERVER)
        // Installs a process-wide default CookieHandler that accepts cookies only from the
        // original server; it affects every java.net HTTP connection in the process, not just this
        // player.
        CookieHandler.setDefault(cookieManager)
        // 2.设置ExoPlayer参数
        this.vodPlayer = ExoPlayer.Builder(context).build()
        // 设置默认为停止播放
        this.vodPlayer.playWhenReady = false

        // 创建ExoPlayer播放器视图
        this.playerView = PlayerView(context)
        // 添加到父布局
        addView(this.playerView, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))

        // 关联ExoPlayer到播放器视图
        this.playerView.player = vodPlayer
        // 缩放模式;
        this.playerView.resizeMode = AspectRatioFrameLayout.RESIZE_MODE_FILL
        // 隐藏PlayerView的控制面板
        this.playerView.useController = false

        // 注册播放器状态监听
        this.vodPlayer.addListener(this)

        // 返回视图
        return this
    }

    /**
     * Called when one or more player states changed.
     *
     * @param player The [Player] whose state changed.
     * @param events The [Player.Events] that happened in this iteration.
     */
    override fun onEvents(player: Player, events: Player.Events) {
        super.onEvents(player, events)
        // Only EVENT_IS_PLAYING_CHANGED is handled. State 3 is sent when playing with
        // playWhenReady set, and the early return skips the remaining events. State 4 is sent only
        // when both are false, so a stall with playWhenReady still true reports nothing.
        val size = events.size()
        for (i in 0..<size) {
            val event = events.get(i)
            if (event == Player.EVENT_IS_PLAYING_CHANGED) {
                // 开始播放
                if (isPlaying() && this.vodPlayer.playWhenReady) {
                    this.onStateChangedListener?.onStateChanged(3)
                    return
                }
                // 停止播放
                if (!isPlaying() && !this.vodPlayer.playWhenReady) {
                    this.onStateChangedListener?.onStateChanged(4)
                }
            }
        }
    }

    /**
     * Called when an error occurs.
     *
     * @param error The error.
     */
    override fun onPlayerError(error: PlaybackException) {
        super.onPlayerError(error)
        // The ready flag and polling are reset so a later READY counts as a fresh prepare; the
        // listener receives only the error code name string.
        isReady = false
        stopUpdatingPosition()
        onErrorListener?.onError(error.errorCodeName)
    }

    /**
     * Called when the video size changes.
     *
     * @param videoSize The new video size.
     */
    override fun onVideoSizeChanged(videoSize: VideoSize) {
        super.onVideoSizeChanged(videoSize)
        // 视频大小发生变化
        if (this.videoWidth != videoSize.width || this.videoHeight != videoSize.height) {
            this.videoWidth = videoSize.width
            this.videoHeight = videoSize.height
            this.onVideoSizeChangedListener?.onVideoSizeChanged(this.videoWidth, this.videoHeight)
        }
    }

    /**
     * Called when a frame is rendered for the first time.
     */
    override fun onRenderedFirstFrame() {
        super.onRenderedFirstFrame()
        // Media3 calls this when a frame is first rendered after the surface or media changes, not
        // just once per player.
        onRenderingStartListener?.onRenderingStart()
    }

    companion object {
        /**
         * Message id shared by the position handler and the start and stop helpers.
         */
        private const val UPDATE_POSITION_MSG = 1
        /**
         * Delay between position ticks, in milliseconds.
         */
        private const val UPDATE_POSITION_DELAY = 1_000 // 1秒
    }
}
