/*
 * Plays the downloaded episodes of one album in a full-screen player, with an episode picker, an
 * interstitial ad at each episode start and a banner in the player's pause-ad slot. initData reads
 * the launched DownloadEntity, loads the album's tasks, mirrors them into index-aligned
 * EpisodesResponse rows and starts the matching episode. Episode switches from startup, from the
 * picker and from the player's next-episode request all go through playEpisode. playEpisode saves
 * the old episode's position, picks the new source and keeps its parameters for error retries.
 * Watch positions are written back to the entity, persisted and broadcast as a WatchEvent on every
 * switch and on pause.
 */
package com.obleza.webplayer

import playerlistener.OnChangeEpisodeListener
import listener.OnLoadPauseAdListener
import playerlistener.OnVodCompleteListener
import playerlistener.OnVodErrorListener
import listener.OnVodPreparedListener
import download.manager.DownloadManagers
import androidx.annotation.OptIn
import androidx.media3.common.util.UnstableApi
import android.content.pm.ActivityInfo
import android.os.Build
import android.os.Bundle
import android.text.TextUtils
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import app.ad.utils.CommonAdTools
import app.tools.DownloadTitleFormatter
import app.tools.LogHelper
import app.tools.RxTimerHelper
import com.rabbit.videoplayer.MixPlayerView
import com.obleza.download.WBDownloadUtils
import com.obleza.download.db.DownloadEntity
import com.obleza.webplayer.base.BaseActivity
import com.obleza.webplayer.event.WatchEvent
import com.obleza.webplayer.network.response.EpisodesResponse
import com.obleza.webplayer.widget.ControlEpisodeListView
import callback.EpisodeSelectCallback
import org.greenrobot.eventbus.EventBus
import adcallback.AdCallback
import viewmodel.DownloadAlbums

class DownloadPlayerActivity : BaseActivity() {

    private lateinit var videoPlayer: MixPlayerView
    private lateinit var fullEpisodeView: ControlEpisodeListView
    /**
     * Start position passed to playVideo. Together with the four fields below, it describes the
     * current episode's source, so onRetry can replay it without reading the entity again.
     */
    private var playPosition: Long = 0
    private var useLocalSource: Boolean = false
    private var cacheKey: String? = null
    private var videoUrl: String? = null
    private var sourceType = 0
    private var bannerAd: CommonAdTools? = null
    private var interstitialAd: CommonAdTools? = null

    /**
     * Album tasks in the order getAlbumByVideoId returns them. episodeResponses holds one row per
     * entry at the same index, and playEpisode reads downloadList[index] while walking
     * episodeResponses, so the two lists must be rebuilt together.
     */
    private val downloadList: ArrayList<DownloadEntity> by lazy {
        ArrayList<DownloadEntity>()
    }

    private val episodeResponses: ArrayList<EpisodesResponse> by lazy {
        ArrayList<EpisodesResponse>()
    }

    private val downloadViewModel: DownloadAlbums by lazy {
        getViewModel(DownloadAlbums::class.java)
    }

    /**
     * Returns the first row flagged isPlaying, or -1 when none is, as before the album callback
     * has filled the list.
     */
    private fun findPlayingIndex(): Int {
        episodeResponses.forEachIndexed { index, ep ->
            if (ep.isPlaying) return index
        }
        return -1
    }


    private fun doNothing() {
    }

    /**
     * Sets the immersive-sticky, hidden-navigation and fullscreen flags on the decor view; any
     * exception is printed and not rethrown.
     */
    fun hideSystemUi() {
        try {
            window.decorView.systemUiVisibility =
                (View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_FULLSCREEN)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * The base style is applied first, so the immersive flags are the last ones set.
     */
    override fun applyStatusBarStyle() {
        super.applyStatusBarStyle()
        hideSystemUi()
    }

    /**
     * Runs after each successful start in playEpisode; the previous loader is destroyed before a
     * new CommonAdTools is created, so the field holds only the latest loader.
     */
    private fun showInterstitialAd() {
        interstitialAd?.destroyAdLoader()
        interstitialAd = CommonAdTools()
        interstitialAd?.requestAd(
            this, 1100000007L, object : AdCallback() {
                override fun onAdShown(adNetworkId: Any?, vararg tag: Int) {
                    super.onAdShown(adNetworkId, *tag)
                    if (isActivityGone()) {
                        return
                    }
                    // The video stays paused while the ad is up and is restarted by either
                    // onAdClosed or onAdFinished.
                    videoPlayer.pause()
                    // The timer callback calls resumeAd only while the activity is still alive.
                    RxTimerHelper.subscribeInterval(500) {
                        if (isActivityGone()) {
                            return@subscribeInterval
                        }
                        interstitialAd?.resumeAd(this@DownloadPlayerActivity)
                    }
                }

                override fun onAdClosed(errorCode: Int) {
                    super.onAdClosed(errorCode)
                    LogHelper.logDebug("InterstitialAd -> showAd 插屏广告关闭 errorCode=" + errorCode)

                    if (isActivityGone()) {
                        return
                    }
                    videoPlayer.start()
                }

                override fun onAdFinished() {
                    super.onAdFinished()
                    if (isActivityGone()) {
                        return
                    }
                    videoPlayer.start()
                }

            })
    }

    /**
     * Runs when the player asks for a pause ad. The loader is created once and reused; a shown ad
     * goes into the player's pause-ad container and is skipped when the player returns no
     * container.
     */
    private fun showBannerAd() {
        if (bannerAd == null) {
            bannerAd = CommonAdTools()
        }
        bannerAd?.requestAd(
            this,
            1100000002L,
            object : AdCallback() {
                override fun onAdShown(adNetworkId: Any?, vararg tag: Int) {
                    super.onAdShown(adNetworkId, *tag)
                    val parent: ViewGroup = videoPlayer.getPauseAdContainer() ?: return
                    bannerAd?.showAd(parent)
                }

                // Closing the banner also hides the player's pause-ad area.
                override fun onAdClosed(errorCode: Int) {
                    super.onAdClosed(errorCode)
                    videoPlayer.hidePauseAd()
                }
            })
    }

    override fun getLayoutId(): Int {
        return ResourceIds.LayoutResIds.activity_download_player
    }

    /**
     * Needs a DownloadEntity under the videoDownload extra; without it an error dialog closes the
     * activity. The album is fetched by videoId, and the task to start is matched on both sourceId
     * and episode.
     */
    override fun initData(savedInstanceState: Bundle?) {
        val videoDownload: DownloadEntity? =
            intent?.getParcelableExtra("videoDownload")
        if (videoDownload == null) {
            showErrorDialog("下载文件出错，无法正常播放！", "返回") {
                finish()
            }
            return
        }

        downloadViewModel.getAlbumByVideoId(videoDownload.videoId) { tasks ->
            val playIndex: Int = tasks.indexOfFirst {
                it.sourceId == videoDownload.sourceId && it.episode == videoDownload.episode
            }
            if (playIndex < 0) {
                val errorMessage = "下载文件出错，无法正常播放！"
                showErrorDialog(errorMessage, "返回") {
                    finish()
                }
                return@getAlbumByVideoId
            }

            // This callback uses fullEpisodeView, so it relies on initViews having assigned it.
            downloadList.clear()
            downloadList.addAll(tasks)
            fullEpisodeView.setCategory(videoDownload.category)

            episodeResponses.clear()
            // Each row starts as playing only for the matched task, as played when its watchTime
            // is above zero, and with no lock ad.
            downloadList.forEachIndexed { index, it ->
                val ep = EpisodesResponse()
                ep.isPlaying = index == playIndex
                ep.isPlayed = it.watchTime > 0
                ep.isShowLockAd = false
                ep.title = it.episodeName
                episodeResponses.add(ep)
            }

            fullEpisodeView.setData(episodeResponses)
            // An old index of -1 tells playEpisode there is no previous episode to save.
            playEpisode(-1, playIndex)
        }
    }

    override fun initViews() {
        fullEpisodeView = findViewById(ResourceIds.IdIds.full_episode_view)
        videoPlayer = findViewById(ResourceIds.IdIds.video_player)
        // 隐藏状态栏和导航栏，无法获取控制器时改用全屏标志
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            val controller = ViewCompat.getWindowInsetsController(videoPlayer)
            if (controller != null) {
                controller.hide(WindowInsetsCompat.Type.statusBars())
                controller.hide(WindowInsetsCompat.Type.navigationBars())
            } else {
                window.setFlags(
                    WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN
                )
            }
        } else {
            window.setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN
            )
        }

        // Skits use model 3 with sensor portrait; everything else uses model 2 with sensor
        // landscape. Orientation is assigned only when it differs from the current request.
        val isSkits = intent?.getBooleanExtra(
            "videoDownload_skits", false
        ) ?: false
        if (isSkits) {
            videoPlayer.setVideoModel(3)
            if (requestedOrientation != ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT) {
                requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT
            }
        } else {
            videoPlayer.setVideoModel(2)
            if (requestedOrientation != ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE) {
                requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
            }
        }
    }

    /**
     * Saves the old episode, recomputes every row's isPlayed from the stored watchTime and moves
     * isPlaying to newIndex, then resets the player before choosing a source. Going from 2 to 3
     * writes row 2's position, marks row 2 played when that position is above zero, and flags row
     * 3 as playing.
     */
    @OptIn(UnstableApi::class)
    private fun playEpisode(oldIndex: Int, newIndex: Int) {
        if (oldIndex >= 0) {
            saveWatchProgress(oldIndex)
        }
        episodeResponses.forEachIndexed { index, ep ->
            ep.isPlayed = downloadList[index].watchTime > 0
            ep.isPlaying = index == newIndex
        }
        fullEpisodeView.scrollToPlayingEpisode()
        videoPlayer.reset()

        // An index outside downloadList shows the error and finishes the activity at once.
        val downloadEntity = downloadList.getOrNull(newIndex)
        if (downloadEntity == null) {
            val errorMessage = "下载文件出错，无法正常播放！"
            showErrorDialog(errorMessage, getString(ResourceIds.StyleIds.back))
            finish()
            return
        }
        // Type 0 plays filePath as a non-local source, type 1 plays filePath as local, and type 2
        // plays url through the download cache's media source factory. Other types leave the three
        // fields as the previous episode set them.
        when (downloadEntity.type) {
            0 -> {
                useLocalSource = false
                sourceType = 0
                videoUrl = downloadEntity.filePath
            }

            1 -> {
                useLocalSource = true
                sourceType = 1
                videoUrl = downloadEntity.filePath
            }

            2 -> {
                useLocalSource = true
                videoPlayer.setMediaSourceFactory(DownloadManagers.getCacheMediaSourceFactory(this))
                sourceType = 2
                videoUrl = downloadEntity.url
            }
        }

        // An empty path or url only shows the error and leaves the player reset; onRetry then does
        // nothing, because it checks the same empty videoUrl.
        if (TextUtils.isEmpty(videoUrl)) {
            val errorMessage = "下载文件出错，无法正常播放！"
            showErrorDialog(errorMessage, getString(ResourceIds.StyleIds.back))
            return
        }
        // The episode resumes from its stored watchTime. That same value is reused by the
        // error retry.
        playPosition = downloadEntity.watchTime
        // cacheKey is the formatted download title. setEpisodeInfo gives the player the index and
        // total count before playVideo starts it.
        cacheKey = DownloadTitleFormatter.formatDownloadTitle(downloadEntity)
        videoPlayer.setEpisodeInfo(newIndex, downloadList.size)
        videoPlayer.playVideo(videoUrl!!, cacheKey, playPosition, true, null, sourceType, useLocalSource)
        showInterstitialAd()
    }

    private fun saveWatchProgress(oldIndex: Int) {
        val downloadEntity = downloadList.getOrNull(oldIndex) ?: return
        var watchProgress = videoPlayer.currentPosition
        val duration: Long = videoPlayer.duration
        // When less than 10_000 remains, the saved position is pulled back to 10_000 before the
        // end and floored at 0. With duration 600_000 and position 595_000, 590_000 is stored;
        // with duration 8_000, 0 is stored.
        if (duration > 0 && duration - watchProgress < 10_000) {
            watchProgress = (duration - 10_000).coerceAtLeast(0)
        }
        downloadEntity.watchTime = watchProgress
        // The entity is persisted first, then a WatchEvent with its url and position is posted on
        // the default EventBus.
        WBDownloadUtils.saveTask(downloadEntity)
        EventBus.getDefault().post(WatchEvent(downloadEntity.url, watchProgress))
    }

    override fun initListeners() {
        fullEpisodeView.setEpisodeClickCallback(object : EpisodeSelectCallback {
            override fun onEpisodeSelected(oldIndex: Int, selectedIndex: Int) {
                playEpisode(oldIndex, selectedIndex)
            }

        })

        videoPlayer.setVodChangeEpisodeListener(object : OnChangeEpisodeListener {
            override fun onEpisodeListShown() {
                fullEpisodeView.show()
            }

            // Returns false on the last row: with five rows and row 4 playing, 4 >= 4 stops. With
            // no playing row, row 0 starts and nothing is saved.
            override fun onNextEpisode(): Boolean {
                val playIndex: Int = findPlayingIndex()
                if (playIndex >= episodeResponses.size - 1) {
                    return false
                }
                playEpisode(playIndex, playIndex + 1)
                return true
            }

            override fun onPause() {
            }

        })
        videoPlayer.setVodCompleteListener(object : OnVodCompleteListener {
            // True only when the playing row is the last one, such as row 4 of 5; an empty list
            // also gives true, since -1 >= -1.
            override fun onVodComplete(): Boolean {
                val totalCount: Int = episodeResponses.size
                val playIndex: Int =
                    episodeResponses.indexOfFirst { item -> item.isPlaying }
                return playIndex >= totalCount - 1
            }
        })
        videoPlayer.setVodPreparedListener(object : OnVodPreparedListener {
            // Playback starts as soon as the player reports it is prepared.
            override fun onPrepared() {
                videoPlayer.start()
            }
        })
        videoPlayer.setVodErrorListener(object : OnVodErrorListener {
            // Replays the stored source from playPosition, the episode's stored start position,
            // not the point where playback failed. playVideo runs 500 after stopPlayback through
            // the player view's postDelayed.
            override fun onRetry() {
                if (TextUtils.isEmpty(videoUrl)) {
                    return
                }
                videoPlayer.stopPlayback()
                videoPlayer.postDelayed(
                    {
                        videoPlayer.playVideo(videoUrl!!, cacheKey, playPosition, true, null, sourceType, useLocalSource)
                    },
                    500
                )
            }

            override fun onVodError(errorMessage: String?): Boolean {
                return true
            }
        })

        videoPlayer.setOnLoadPauseAdListener(object : OnLoadPauseAdListener {
            override fun onLoadPauseAd() {
                showBannerAd()
            }
        })
    }

    /**
     * The player is released after the base teardown, then both ad loaders are destroyed.
     */
    override fun onDestroy() {
        super.onDestroy()
        videoPlayer.release()
        interstitialAd?.destroyAdLoader()
        bannerAd?.destroyAdLoader()
    }

    override fun onPause() {
        super.onPause()
        // The playing episode's position is saved on every pause; if no row is playing yet, the -1
        // index makes saveWatchProgress return without writing.
        videoPlayer.onActivityPause()
        val playIndex: Int = findPlayingIndex()
        saveWatchProgress(playIndex)
    }

    override fun onResume() {
        super.onResume()
        // Resume only notifies the player; no position is reloaded and playEpisode is not called.
        videoPlayer.onActivityResume()
    }
}
