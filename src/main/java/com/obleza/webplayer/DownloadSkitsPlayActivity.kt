/*
 * Plays episodes that were downloaded earlier. It takes a DownloadEntity from the intent, loads
 * every download that shares its videoId, and builds an EpisodesResponse for each one for the
 * episode dialog. downloadTasks and episodeList are parallel lists: index i in one is the same
 * episode in the other, and the currently playing episode is whichever entry has isPlaying set.
 * Before playback moves to another episode, saveProgress stores the episode being left into its
 * entity's watchTime. Each play call is followed by playAfterAd, whose callbacks pause or start
 * the same player.
 */
package com.obleza.webplayer

import adcallback.AdCallback
import app.ad.utils.AdManager2
import android.os.Bundle
import android.text.TextUtils
import android.view.View
import android.widget.TextView
import androidx.annotation.OptIn
import androidx.constraintlayout.widget.Group
import androidx.media3.common.util.UnstableApi
import callback.EpisodeSelectCallback
import listener.NoDoubleClickListener
import com.rabbit.videoplayer.MixPlayerView
import com.obleza.download.WBDownloadUtils
import com.obleza.download.db.DownloadEntity
import com.obleza.webplayer.base.BaseActivity
import com.obleza.webplayer.event.WatchEvent
import com.obleza.webplayer.network.response.EpisodesResponse
import com.obleza.webplayer.widget.LoadingView
import app.dialog.VideoEpisodeDialog
import download.manager.DownloadManagers
import org.greenrobot.eventbus.EventBus
import playerlistener.OnChangeEpisodeListener
import playerlistener.OnControlViewStatusListener
import playerlistener.OnVodCompleteListener
import playerlistener.OnVodErrorListener
import listener.OnVodPreparedListener
import app.tools.DownloadTitleFormatter
import app.tools.LogHelper
import viewmodel.DownloadAlbums

/**
 * 本地下载剧集播放页面
 *
 */

class DownloadSkitsPlayActivity : BaseActivity(),NoDoubleClickListener {



    private lateinit var loadingView: LoadingView

    private lateinit var videoPlayer: MixPlayerView
    private lateinit var videoControlGroup: Group
    private lateinit var btnEpisodeSelect: View
    private lateinit var titleView: TextView
    private lateinit var btnVideoSetting: View

    /**
     * 是否使用视频缓存
     */
    private var useCache = false

    /**
     * 视频播放的key
     */
    private var playKey: String? = null

    /**
     * 视频播放的path
     */
    private var videoPath: String? = null

    /**
     * 视频播放的进度
     */
    private var playPosition = 0L

    /**
     * 视频下载的类型
     */
    private var downloadType = 0

    /**
     * Created on the first episode-button click, reused after that, and dismissed in onDestroy.
     */
    private var episodeDialog: VideoEpisodeDialog? = null

    /**
     * Filled once, in the album callback of playEntity, in the same order as episodeList.
     */
    private val downloadTasks: ArrayList<DownloadEntity> by lazy {
        ArrayList()
    }

    /**
     * 全部剧集数据
     */
    private val episodeList: ArrayList<EpisodesResponse> by lazy {
        ArrayList()
    }



    /**
     * The "videoDownload" extra is required. Without it, the only way out of the dialog is its
     * button, which finishes the activity.
     */
    override fun initData(savedInstanceState: Bundle?) {
        val downloadEntity = intent?.getParcelableExtra<DownloadEntity?>("videoDownload")
        if (downloadEntity == null) {
            showErrorDialog(
                "下载文件出错，无法正常播放！",
                "返回",
                { finish() }
            )
            return
        }

        playEntity(downloadEntity)
    }

    private val repository: DownloadAlbums by lazy { getViewModel(DownloadAlbums::class.java) }

    /**
     * Shows loading, sets the local cover if there is one, then asks the repository for the
     * downloads of this videoId. Everything after that happens in the callback. The opened
     * entity's index is found by matching sourceId and episode. For example, if the album holds
     * episodes 1, 2 and 3 and the intent carried episode 2, then videoIndex is 1.
     */
    private fun playEntity(entity: DownloadEntity) {
        loadingView.showLoadingView()
        if (!TextUtils.isEmpty(entity.coverFilePath)) {
            videoPlayer.setCoverUrl(entity.coverFilePath)
        }

        repository.getAlbumByVideoId(entity.videoId) {
            loadingView.hideLoadingView()
            val videoIndex = it.indexOfFirst { task ->
                task.sourceId == entity.sourceId && task.episode == entity.episode
            }

            // Stops when the entity's sourceId and episode pair is not among the album's
            // tasks, because there would be no valid index to play.
            if (videoIndex < 0) {
                showErrorDialog(
                    "下载文件出错，无法正常播放！",
                    "返回",
                    {
                        finish()
                    }
                )
                return@getAlbumByVideoId
            }

            // episodeList is built in the same loop, so each response sits at the same index as
            // its task.
            downloadTasks.addAll(it)

            for (i in downloadTasks.indices) {
                val downloadEntity = downloadTasks[i]
                val episodeResponse = EpisodesResponse()
                episodeResponse.setPlaying(i == videoIndex)
                // An episode is marked as played as soon as any watch position has been stored for
                // it.
                episodeResponse.setPlayed(downloadEntity.watchTime > 0)
                episodeResponse.setShowLockAd(false)
                episodeResponse.setTitle(downloadEntity.episodeName)

                episodeList.add(episodeResponse)
            }
            // preIndex -1 means nothing has played yet, so playEpisode skips saveProgress.
            playEpisode(-1, videoIndex)
        }
    }




    /**
     * Falls back to 0 when no entry is flagged, such as before the album loads. With empty lists,
     * saveProgress(0) then does nothing, because getOrNull returns null.
     */
    private val playingIndex: Int
        get() {
            val index =
                episodeList.indexOfFirst {
                    it.isPlaying
                }
            return if (index >= 0) {
                index
            } else 0
        }

    /**
     * Plays only if the target response has a non-empty url. It reuses the videoPath, playKey,
     * type and cache settings that the last playEpisode call set, and only changes the index, the
     * flags and the start position.
     */
    private fun switchEpisode(preIndex: Int, toIndex: Int) {
        val episode = episodeList.getOrNull(toIndex)
        if (episode != null && !TextUtils.isEmpty(episode.url)) {
            episodeList.forEachIndexed { index, item ->
                item.setPlaying(toIndex == index)
                item.setPlayed(downloadTasks[index].watchTime > 0)
            }
            saveProgress(preIndex)
            playPosition = downloadTasks[toIndex].watchTime
            videoPlayer.setEpisodeInfo(toIndex, episodeList.size)
            videoPlayer.reset()
            videoPlayer.stopPlay()
            playAfterAd()
            videoPlayer.play(
                videoPath!!, playKey, playPosition, true, videoType = downloadType, useCache = useCache
            )
            return
        }
        showErrorDialog(
            "当前下载内容无法播放!",
            getString(R.string.confirm),
            { dismissErrorDialog() }
        )
    }

    @OptIn(UnstableApi::class)
    private fun playEpisode(preIndex: Int, toIndex: Int) {
        if (preIndex >= 0)
            saveProgress(preIndex)
        val downloadEntity = downloadTasks.getOrNull(toIndex)
        if (downloadEntity == null) {
            showErrorDialog(
                "下载文件出错，无法正常播放！",
                getString(R.string.confirm),
                { dismissErrorDialog() }
            )
            return
        }
        for (i in episodeList.indices) {
            episodeList[i].setPlayed(downloadTasks[i].watchTime > 0)
            episodeList[i].setPlaying(i == toIndex)
        }

        videoPlayer.reset()
        // Type 0 plays the local file without cache, and type 1 plays the file path with cache on.
        // Type 2 streams the url through the cache media source factory from DownloadManagers. Any
        // other type leaves the previous values in place. On first play videoPath is still null,
        // so the empty check below stops playback.
        when (downloadEntity.type) {
            0 -> {
                useCache = false
                downloadType = 0
                videoPath = downloadEntity.filePath
            }

            1 -> {
                useCache = true
                downloadType = 1
                videoPath = downloadEntity.filePath
            }

            2 -> {
                useCache = true
                val factory = DownloadManagers.getCacheMediaSourceFactory(this)
                videoPlayer.setMediaSourceFactory(factory)
                downloadType = 2
                videoPath = downloadEntity.url
            }
        }


        if (TextUtils.isEmpty(videoPath)) {
            showErrorDialog(
                "下载文件出错，无法正常播放！",
                getString(R.string.confirm)
            )
            return
        }
        // Playback resumes from the stored watchTime, which saveProgress keeps at least 10 s
        // before the end whenever the duration was known.
        playPosition = downloadEntity.watchTime
        playKey = DownloadTitleFormatter.formatDownloadTitle(downloadEntity)

        videoPlayer.setEpisodeInfo(toIndex, downloadTasks.size)
        videoPlayer.play(
            videoPath!!, playKey, playPosition, true, videoType = downloadType, useCache = useCache
        )
        // The ad callback starts the player once an ad finishes or fails, and pauses it while an
        // ad is shown.
        playAfterAd()
    }


    override fun initListeners() {
        super.initListeners()
        // The activity's own control group is shown and hidden together with the player's control
        // view.
        videoPlayer.setOnControlViewStatusListener(object : OnControlViewStatusListener {
            override fun onStatusChanged(isDisplay: Boolean) {
                videoControlGroup.visibility = if (isDisplay) View.VISIBLE else View.GONE
            }
        })

        videoPlayer.setVodPreparedListener(object : OnVodPreparedListener {
            override fun onPrepared() {
                videoControlGroup.visibility = View.VISIBLE

                // 直接开始播放
                videoPlayer.start()
            }
        })
        videoPlayer.setVodCompleteListener(object : OnVodCompleteListener {
            // Is true only while the last episode plays. With 3 episodes, playingIndex 2 >= 2
            // gives true, and index 1 gives false.
            override fun onVodComplete(): Boolean {
                return playingIndex >= episodeList.size - 1
            }
        })

        videoPlayer.setVodChangeEpisodeListener(object : OnChangeEpisodeListener {
            // Returns false on the last episode. Otherwise it plays the next index, and
            // playEpisode saves the current episode first. The local val shadows the property, so
            // it is read once.
            override fun onNextEpisode(): Boolean {
                val totalSize = episodeList.size
                val playingIndex = playingIndex
                if (playingIndex >= totalSize - 1) {
                    return false
                }
                playEpisode(playingIndex, playingIndex + 1)
                return true
            }


            override fun onEpisodeListShown() {

            }

            override fun onPause() {
                // The qualified name reaches the activity's property from inside the anonymous
                // listener.
                saveProgress(this@DownloadSkitsPlayActivity.playingIndex)
            }
        })

        videoPlayer.setVodErrorListener(object : OnVodErrorListener {
            override fun onRetry() {
                videoPlayer.stopPlay()
                // Retries the same path, key and position after 500 ms. onVodError returning true
                // reports the error as handled here.
                videoPlayer.postDelayed({
                    videoPlayer.play(
                        videoPath!!, playKey, playPosition, true, videoType = downloadType, useCache = useCache
                    )
                }, 500)
            }

            override fun onVodError(error: String?): Boolean {
                return true
            }
        })

        btnEpisodeSelect.setOnClickListener(this)
        btnVideoSetting.setOnClickListener(this)

    }


    override fun getLayoutId(): Int =
        R.layout.activity_download_skits_play


    /**
     * The lateinit views must be assigned here before initListeners or initData use them. Reading
     * one earlier throws UninitializedPropertyAccessException.
     */
    override fun initViews() {
        super.initViews()
        loadingView = findViewById(R.id.loadingView)

        videoPlayer = findViewById(R.id.videoPlayer)
        videoControlGroup = findViewById(R.id.videoControlGroup)
        btnEpisodeSelect = findViewById(R.id.player_episodeSelect)
        titleView = findViewById(R.id.player_title)
        btnVideoSetting = findViewById(R.id.player_settings)

        //设置为下载的视频
        videoPlayer.setVideoModel(3)

    }


    /**
     * Loads an ad through AdManager2. When it is shown, the player is paused and the ad appears
     * 500 ms later. When it completes or errors, the player starts. Every callback first checks
     * isActivityGone, so nothing touches the player after the activity is gone.
     */
    private fun playAfterAd() {
        val myCallback =
            object : AdCallback() {
                override fun onAdComplete() {
                    super.onAdComplete()
                    if (isActivityGone()) {
                        return
                    }
                    LogHelper.logError("newShowStyle -> 广告展示完成...")
                    videoPlayer.start()
                }

                override fun onAdError(overTime: Int) {
                    super.onAdError(overTime)
                    LogHelper.logError("newShowStyle -> 有广告缓存，并且没有广告展示, 但是出现错误..." + overTime)
                    if (isActivityGone()) {
                        return
                    }
                    videoPlayer.start()
                }

                override fun onAdShow(ad: Any?, vararg tag: Int) {
                    super.onAdShow(ad, *tag)
                    if (isActivityGone()) {
                        return
                    }
                    LogHelper.logError("newShowStyle -> 显示广告...")
                    videoPlayer.pause()
                    videoPlayer.postDelayed({
                        if (isActivityGone()) {
                            return@postDelayed
                        }
                        AdManager2.showAd(this@DownloadSkitsPlayActivity)
                    }, 500)
                }
            }

        AdManager2.loadAd(this, myCallback)
    }

    /**
     * Releases the player and the ad manager and closes any open episode dialog.
     */
    override fun onDestroy() {
        super.onDestroy()
        videoPlayer.release()
        AdManager2.release()
        episodeDialog?.dismiss()
    }


    /**
     * Clicks come through NoDoubleClickListener, and the view is matched by identity against the
     * two buttons.
     */
    override fun onNoDoubleClick(view: View?) {
        super.onNoDoubleClick(view)
        when (view) {
            btnEpisodeSelect -> {
                showEpisodeDialog()
            }

            btnVideoSetting -> {
                videoPlayer.showSettingDialog()
            }
        }
    }


    /**
     * The dialog's selection listener calls playEpisode with the dialog's previous and new index.
     * setEpisodes runs on every show, so the dialog gets the current playing and played flags.
     */
    private fun showEpisodeDialog() {
        if (episodeDialog == null) {
            episodeDialog = VideoEpisodeDialog(this)
            episodeDialog?.setOnEpisodeSelectedListener(object : EpisodeSelectCallback {
                override fun onEpisodeSelected(
                    preIndex: Int,
                    toIndex: Int
                ) {
                    //选中剧集
                    playEpisode(preIndex, toIndex)
                }
            })
        }
        episodeDialog?.setEpisodes(
            2,
            episodeList
        )
        episodeDialog?.show()
    }

    /**
     * Forwards host lifecycle to the player so it can pause and resume with the screen.
     */
    override fun onPause() {
        super.onPause()
        videoPlayer.onHostPause()
    }

    override fun onResume() {
        super.onResume()
        videoPlayer.onHostResume()
    }

    /**
     * Saves the current episode whenever the activity leaves the screen, including before it is
     * destroyed.
     */
    override fun onStop() {
        super.onStop()
        saveProgress(playingIndex)
    }

    /**
     * Does nothing for an index outside downloadTasks. A position within 10 s of a known duration
     * is pulled back to 10 s before the end, then clamped at 0. For example, with duration 600000
     * and position 595000 the stored value is 590000. With duration 5000 and position 2000 the
     * result is -5000, which becomes 0. The entity is saved in the background, and a WatchEvent
     * carries its url and the position out to other screens.
     */
    private fun saveProgress(index: Int) {
        val oldDownloadEntity = downloadTasks.getOrNull(index)
        if (oldDownloadEntity != null) {
            var position = videoPlayer.currentPosition
            val duration = videoPlayer.duration
            if (duration > 0 && duration - position < 10000) {
                position = duration - 10000
            }
            position = position.coerceAtLeast(0L)

            oldDownloadEntity.watchTime = position

            WBDownloadUtils.saveTaskInBackground(oldDownloadEntity)

            // 告诉外面的界面刷新数据哦...
            EventBus.getDefault().post(WatchEvent(oldDownloadEntity.url, position))
        }
    }
}
