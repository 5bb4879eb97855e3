/*
 * Plays one video full screen, either a web address or a local file given as a URI, both passed in
 * through intent extras. initViews finds the player and hides the system bars, and initListeners
 * wires the playback callbacks so playback starts once the source is prepared. initData resolves
 * the source and asks the player to play it. When the native player library cannot be loaded, it
 * moves through a shrinking list of player types before showing an error. Unless that switch
 * returns early, an ad is then loaded: playback pauses while the ad shows and resumes when the ad
 * closes or fails.
 */
package com.obleza.webplayer

import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.text.TextUtils
import android.view.View
import android.view.WindowManager
import app.ad.utils.AdManager2
import app.tools.LogHelper
import playerlistener.OnChangeEpisodeListener
import playerlistener.OnVodCompleteListener
import playerlistener.OnVodErrorListener
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import listener.OnVodPreparedListener
import com.blankj.utilcode.util.NetworkUtils
import com.blankj.utilcode.util.UriUtils
import com.rabbit.videoplayer.MixPlayerView
import com.obleza.webplayer.base.BaseActivity
import adcallback.AdCallback

class WebVideoPlayerActivity : BaseActivity() {
    private lateinit var videoPlayer: MixPlayerView

    /**
     * Defaults to true. When false, the path is read as a URI to a local file, which must exist
     * before playback is tried.
     */
    private var isWeb = true
    /**
     * Candidate player types. switchToNextPlayerType removes each type that fails, and
     * resetPlayerTypes restores all three.
     */
    private val playerTypes = ArrayList<Int>().apply {
        add(0)
        add(1)
        add(2)
    }

    override fun applyStatusBarStyle() {
        super.applyStatusBarStyle()
        // Hides the navigation and status bars in addition to whatever status bar styling the base
        // activity applies.
        hideSystemUi()
    }

    private fun hideSystemUi() {
        try {
            // With IMMERSIVE_STICKY a swipe shows the bars only briefly, and they then hide again
            // while the flags stay set.
            window.decorView.systemUiVisibility =
                View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_FULLSCREEN or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    override fun initListeners() {
        videoPlayer.setVodChangeEpisodeListener(EpisodeChangeListener())
        videoPlayer.setVodCompleteListener(PlaybackCompleteListener())
        videoPlayer.setVodErrorListener(PlaybackErrorListener())
        videoPlayer.setVodPreparedListener(object : OnVodPreparedListener {
            override fun onPrepared() {
                // Playback starts as soon as the source is prepared. The ad callbacks in
                // bindPlayerCallbacks may later pause it and start it again.
                videoPlayer.start()
            }
        })
    }

    override fun onDestroy() {
        super.onDestroy()
        // videoPlayer is lateinit, so each of these lifecycle forwards throws
        // UninitializedPropertyAccessException if initViews has not assigned it yet.
        videoPlayer.onActivityDestroy()
    }

    override fun onPause() {
        super.onPause()
        videoPlayer.onActivityPause()
    }

    override fun onResume() {
        super.onResume()
        videoPlayer.onActivityResume()
    }

    override fun getLayoutId(): Int {
        return R.layout.activity_web_video_player
    }

    override fun initData(bundle: Bundle?) {
        val videoPath = intent?.getStringExtra("webUriString")
        val controllerTitle = intent?.getStringExtra("webName")
        // Comparing with != false turns a null intent into true, which matches the extra's own
        // default.
        isWeb = intent?.getBooleanExtra("isWeb", true) != false
        // TextUtils.isEmpty catches both a missing extra (null) and an empty string. The dialog's
        // button closes the activity.
        if (TextUtils.isEmpty(videoPath)) {
            showErrorDialog("文件出错，无法正常播放！", "返回", {
                finish()
            })
            return
        }
        val dataSourcePath: String?
        if (isWeb) {
            dataSourcePath = videoPath
        } else {
            val localFile = UriUtils.uri2File(Uri.parse(videoPath))
            // Only a file that exists on disk reaches the player. Otherwise the same error dialog
            // ends the activity.
            dataSourcePath = if (localFile.exists()) {
                localFile.absolutePath
            } else {
                showErrorDialog("文件出错，无法正常播放！", "返回", {
                    finish()
                })
                return
            }
        }
        try {
            videoPlayer.setPlayOptions(0, 1)
            // The !! holds because each branch above either sets a non-empty path or returns.
            videoPlayer.playVideo(dataSourcePath!!, controllerTitle, 0L, isWeb.not(), null, getFirstPlayerType())
        } catch (e: UnsatisfiedLinkError) {
            LogHelper.logError("error -> ${e.message}, ${e.localizedMessage}")
            val nextPlayerType = switchToNextPlayerType()
            if (nextPlayerType != -1) {
                videoPlayer.switchPlayer(nextPlayerType)
                return
            } else {
                // With no type left, the list is refilled so a later attempt starts again from the
                // full set.
                resetPlayerTypes()
                showErrorDialog("当前视频格式无法播放!", "请尝试切换其他线路播放", {
                    dismissErrorDialog()
                })
            }
        } catch (e: Exception) {
            e.printStackTrace()
            showErrorDialog("当前视频格式无法播放!", "请尝试切换其他线路播放", {
                dismissErrorDialog()
            })
        }

        bindPlayerCallbacks()
    }

    override fun initViews() {
        videoPlayer = findViewById(R.id.video_player)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // From API 30, if getWindowInsetsController gives null, the same window fullscreen flag used on older
            // versions is applied.
            ViewCompat.getWindowInsetsController(videoPlayer)?.run {
                hide(WindowInsetsCompat.Type.statusBars())
                hide(WindowInsetsCompat.Type.navigationBars())
            } ?: window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN)
        } else {
            window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN)
        }
        videoPlayer.setVideoModel(2)
    }

    private fun bindPlayerCallbacks() {
        AdManager2.loadAd(this, object : AdCallback() {
            override fun onAdClosed() {
                super.onAdClosed()
                // Each callback returns early when isActivityGone() reports true, so a late ad
                // result does not drive the player.
                if (isActivityGone()) return
                videoPlayer.start()
            }

            override fun onAdFailed(number: Int) {
                super.onAdFailed(number)
                if (isActivityGone()) return
                videoPlayer.start()
            }

            override fun onAdLoaded(context: Any?, vararg tag: Int) {
                super.onAdLoaded(context, *tag)
                if (isActivityGone()) return
                // Playback is paused first. The ad is shown 500 ms later through the player view's
                // message queue, and the activity state is checked again at that point because it
                // may have ended during the delay.
                videoPlayer.pause()
                videoPlayer.postDelayed({ showAdIfActive(this@WebVideoPlayerActivity) }, 500L)
            }
        })
    }

    private fun showAdIfActive(activity: WebVideoPlayerActivity) {
        if (activity.isActivityGone()) return
        AdManager2.showAd(activity)
    }

    /**
     * 获取下一个播放器类型
     */
    private fun switchToNextPlayerType(): Int {
        // Example: with [0, 1, 2] and current type 0, the 0 is removed, leaving [1, 2], and 2 is
        // returned. A further failure on 2 leaves [1] and returns 1. After that, -1 is returned.
        if (playerTypes.isNotEmpty()) {
            val currentPlayerType = videoPlayer.playerType
            playerTypes.remove(currentPlayerType)
            if (playerTypes.isNotEmpty()) {
                LogHelper.logError("切换播放器 -> 尚有可用播放器使用, 当前的播放器：$currentPlayerType")
                val lastType = playerTypes.last()
                return lastType
            }
        }
        LogHelper.logError("切换播放器 -> 已经没有可用播放器切换了")
        return -1
    }

    private fun getFirstPlayerType(): Int {
        // Returns -1 only for an empty list. The list starts full and resetPlayerTypes refills it,
        // so the result is then 0.
        return if (playerTypes.isEmpty()) -1 else playerTypes[0]
    }

    private fun resetPlayerTypes() {
        playerTypes.clear()
        playerTypes.add(0)
        playerTypes.add(1)
        playerTypes.add(2)
    }

    /**
     * Episode switching does nothing here: the callbacks are empty and onNextEpisode always
     * returns false.
     */
    class EpisodeChangeListener : OnChangeEpisodeListener {
        override fun onEpisodeListShown() {

        }

        override fun onNextEpisode(): Boolean {

            return false
        }

        override fun onPause() {

        }
    }

    class PlaybackCompleteListener : OnVodCompleteListener {
        override fun onVodComplete(): Boolean {

            return true
        }
    }

    class PlaybackErrorListener : OnVodErrorListener {
        override fun onRetry() {

        }

        override fun onVodError(message: String?): Boolean {
            NetworkUtils.isConnected()

            return true
        }
    }
}
