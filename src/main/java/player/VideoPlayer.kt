package player

import android.content.Context
import android.view.View
import listener.OnVodPreparedListener
import listener.PlayerCompletionListener
import listener.PlayerErrorListener
import listener.PlayerInfoListener
import listener.PlayerLoadingStatusListener
import listener.PlayerRenderingStartListener
import listener.PlayerStateChangedListener
import listener.PlayerVideoSizeListener

/**
 * One player engine (kernel) behind the player view: VodPlayerView is the ExoPlayer one. The
 * view creates it, hands it the source with initialize(url, startPosition, headers?, …) and drives
 * it; the engine reports back through the listeners and the event hooks.
 */
interface VideoPlayer {
    // lifecycle
    fun initialize(vararg init: Any): Boolean
    fun createView(context: Context): View
    fun start()
    fun pause()
    fun stop()
    fun release()
    fun stopPlayback()
    fun seekTo(position: Long)

    // settings
    fun setSpeed(speed: Float)
    fun getSpeed(): Float
    fun setLoop(loop: Boolean)
    fun getLoop(): Boolean
    fun setScaleMode(mode: Int)
    fun getScaleMode(): Int
    fun setAutoPlay(play: Boolean)
    fun setEnableHardDecoder(enable: Boolean)

    // queries
    fun isPlaying(): Boolean
    fun getCurrentPosition(): Long
    fun getDuration(): Long
    fun getBufferedPosition(): Long
    fun getCurrentDownloadSpeed(): Long
    fun getPlayerType(): Int
    fun checkReady(): Boolean
    fun isLive(): Boolean

    // listeners
    fun setOnCompletionListener(listener: PlayerCompletionListener)
    fun setOnErrorListener(listener: PlayerErrorListener)
    fun setOnInfoListener(listener: PlayerInfoListener)
    fun setOnLoadingStatusListener(listener: PlayerLoadingStatusListener)
    fun setOnPreparedListener(listener: OnVodPreparedListener)
    fun setOnRenderingStartListener(listener: PlayerRenderingStartListener)
    fun setOnStateChangedListener(listener: PlayerStateChangedListener)
    fun setOnVideoSizeChangedListener(listener: PlayerVideoSizeListener)

    // event hooks from the player view
    fun onHiddenChanged(hidden: Boolean)
    fun onCustomEvent(vararg params: Any)
    fun onStatusEvent(vararg params: Any)
    fun onBlankEvent(vararg params: Any)
    fun onPrepareEvent(vararg prepared: Any)
    fun onLoadingEmpty(vararg params: Any)
    fun onTimelineEmpty()
    fun onTimelineEmptyAll()
    fun onSurfaceEmpty()
    fun onPlayerReady()
    fun onPlayerReleased()
    fun onLoadingStart()
    fun onSeekProcessed()
    fun onPlayRequested()
    fun onPauseRequested()
}
