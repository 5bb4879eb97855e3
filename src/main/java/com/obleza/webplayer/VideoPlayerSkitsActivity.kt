/*
 * Plays the episodes of one short-drama video and recovers from playback failures. The video id
 * comes from the launch intent. The view model loads the detail and resolves a source, which fills
 * sourceList and episodeList, and then playEpisode hands a URL to MixPlayerView. From then on,
 * player callbacks drive the flow: finishing or skipping moves to the next episode, lock-ad
 * episodes wait for an unlock ad, and errors either switch to another source, try another parsed
 * URL or change play order. The isPlaying flag inside episodeList marks the current episode, and
 * most methods read it through findPlayingEpisodeIndex. playEpisode reads the resume position from
 * the view model, so callers store that position before calling it.
 */
package com.obleza.webplayer

import adcallback.AdCallback
import app.ad.utils.AdManager2
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import android.view.View
import android.widget.TextView
import androidx.constraintlayout.widget.Group
import com.blankj.utilcode.util.NetworkUtils
import com.rabbit.videoplayer.MixPlayerView
import com.obleza.webplayer.base.BaseActivity
import com.obleza.webplayer.db.entity.CommonVideoEntity
import com.obleza.webplayer.network.response.EpisodesResponse
import com.obleza.webplayer.network.response.PlayInfoResponse
import com.obleza.webplayer.widget.LoadingView
import app.dialog.VideoEpisodeDialog
import app.dialog.VideoSourceDialog
import callback.EpisodeSelectCallback
import listener.NoDoubleClickListener
import network.ResultCallback
import webplayer.parse.ParseVideoTools
import playerlistener.OnChangeEpisodeListener
import playerlistener.OnControlViewStatusListener
import playerlistener.OnFullScreenStatusListener
import playerlistener.OnUnlockAdListener
import playerlistener.OnVodCompleteListener
import playerlistener.OnVodErrorListener
import app.tools.AppHelper
import app.tools.LogHelper
import app.tools.PermissionUtils
import viewmodel.VideoDetailViewModel
import listener.OnVodPreparedListener

class VideoPlayerSkitsActivity : BaseActivity(), NoDoubleClickListener {

    /**
     * Local copy of the detail's source list, whose isSelected flags mark the source currently in
     * use.
     */
    private val sourceList: ArrayList<PlayInfoResponse> by lazy {
        ArrayList()
    }

    /**
     * Episodes of the current source. The item flagged isPlaying is the current episode for
     * progress saving, next-episode logic and source switching.
     */
    private val episodeList: ArrayList<EpisodesResponse> by lazy {
        ArrayList()
    }

    private val viewModel: VideoDetailViewModel by lazy {
        getViewModel(VideoDetailViewModel::class.java)
    }

    private lateinit var loadingView: LoadingView
    private lateinit var videoPlayer: MixPlayerView
    private lateinit var videoControlGroup: Group
    private lateinit var btnFavorite: View
    private lateinit var btnShare: View
    private lateinit var btnEpisodeSelect: View
    private lateinit var btnSourceSelect: View
    private lateinit var btnVideoDownload: View
    private lateinit var tvSourceName: TextView
    private lateinit var btnVideoSetting: View
    private var sourceDialog: VideoSourceDialog? = null
    private var episodeDialog: VideoEpisodeDialog? = null
    /**
     * -1 means no id was supplied; initData rejects any value of 0 or less.
     */
    private var videoId = -1L
    private var videoName: String? = null
    private var videoPic: String? = null
    /**
     * Updated by the full-screen listener, and read so that the control group stays hidden while
     * full screen.
     */
    private var fullScreen = false

    companion object {
        /**
         * The extra keys here must match those read back in initData and initViews.
         */
        fun start(context: Context, videoId: Long, videoName: String?, videoPic: String?) {
            val intent = Intent(context, VideoPlayerSkitsActivity::class.java)
            intent.putExtra("videoId", videoId)
            intent.putExtra("videoName", videoName)
            intent.putExtra("videoPic", videoPic)
            context.startActivity(intent)
        }
    }

    override fun getLayoutId(): Int {
        return R.layout.activity_video_player_skits
    }

    override fun initData(savedInstanceState: Bundle?) {
        // Falls back to -1 when the intent or the extra is missing, which leads to the
        // invalid-video dialog.
        videoId = intent?.getLongExtra("videoId", -1) ?: -1
        videoName = intent?.getStringExtra("videoName")
        if (videoId <= 0L) {
            showInvalidDialog()
            return
        }
        loadVideoInfo()
        // Prepares an ad while the detail loads; the ad callbacks pause the player or start it
        // again.
        playAfterAd()
    }

    override fun initViews() {
        super.initViews()
        loadingView = findViewById(R.id.loading_view)
        videoPlayer = findViewById(R.id.video_player)
        videoControlGroup = findViewById(R.id.video_control_group)
        btnFavorite = findViewById(R.id.btn_favorite)
        btnShare = findViewById(R.id.btn_share)
        btnEpisodeSelect = findViewById(R.id.btn_episode_select)
        btnSourceSelect = findViewById(R.id.btn_source_select)
        btnVideoDownload = findViewById(R.id.btn_video_download)
        tvSourceName = findViewById(R.id.tv_source_name)
        btnVideoSetting = findViewById(R.id.btn_video_setting)
        loadingView.showLoading()
        videoPic = intent?.getStringExtra("videoPic")
        videoPlayer.setVideoModel(3)
        if (!TextUtils.isEmpty(videoPic)) {
            videoPlayer.setCoverUrl(videoPic!!)
        }
    }

    override fun initListeners() {
        super.initListeners()
        videoPlayer.setOnControlViewStatusListener(object : OnControlViewStatusListener {
            override
            fun onStatusChanged(statusShow: Boolean) {
                // Controls are shown only when the player reports them shown and the screen is not
                // full screen.
                videoControlGroup.visibility = if (statusShow && !fullScreen) {
                    View.VISIBLE
                } else {
                    View.GONE
                }
            }
        })
        videoPlayer.setVodPreparedListener(object : OnVodPreparedListener {
            override fun onPrepared() {
                videoControlGroup.visibility = View.VISIBLE
                videoPlayer.start()
            }
        })
        videoPlayer.setFullScreenStatusListener(object : OnFullScreenStatusListener {
            override
            fun onFullScreenChanged(fullScreenStatus: Boolean) {
                fullScreen = fullScreenStatus
                if (fullScreen) {
                    videoControlGroup.visibility = View.GONE
                } else {
                    videoControlGroup.visibility = View.VISIBLE
                }
            }
        })
        videoPlayer.setVodCompleteListener(object : OnVodCompleteListener {
            override
            fun onVodComplete(): Boolean {
                val position = findPlayingEpisodeIndex()
                // True only when the playing index is the last one or beyond. With 5 episodes,
                // index 4 gives true and index 3 gives false. An empty list gives true, because
                // index 0 >= -1.
                return (position >= (episodeList.size - 1))
            }
        })
        videoPlayer.setVodChangeEpisodeListener(object : OnChangeEpisodeListener {
            override fun onEpisodeListShown() {
                // ignore
            }

            // With 3 episodes and index 2 playing, this returns false. With index 1 playing, it
            // calls onEpisodeClicked(1, 2) and returns true.
            override fun onNextEpisode(): Boolean {
                val episodeSize = episodeList.size
                val oldPlayPosition = findPlayingEpisodeIndex()
                if (oldPlayPosition >= (episodeSize - 1)) {
                    return false
                }
                val newPlayPosition = oldPlayPosition + 1
                onEpisodeClicked(oldPlayPosition, newPlayPosition)
                return true
            }

            override fun onPause() {
                // Stores the current episode's progress whenever the player pauses.
                savePlaybackPosition(findPlayingEpisodeIndex())
            }
        })
        videoPlayer.setOnLoadUnlockAdListener(object : OnUnlockAdListener {
            override
            fun onUnlockAd() {
                // Hides the lock view first and loads the unlock ad. Only after the ad callback is
                // the lock flag cleared and the episode restarted.
                videoPlayer.hideLockAdView()
                viewModel.loadAdThenPlay(this@VideoPlayerSkitsActivity, 0) {
                    if (isActivityGone()) return@loadAdThenPlay
                    viewModel.clearLockAdFlag()
                    // Creates the episode dialog if needed, so that later selections from it go
                    // through onEpisodeClicked.
                    if (episodeDialog == null) {
                        episodeDialog = VideoEpisodeDialog(this@VideoPlayerSkitsActivity).apply {
                            setOnEpisodeSelectedListener(object : EpisodeSelectCallback {
                                override fun onEpisodeSelected(oldPlayPosition: Int, newPlayPosition: Int) {
                                    onEpisodeClicked(oldPlayPosition, newPlayPosition)
                                }
                            })
                        }
                    }
                    // 当前剧集为空
                    val curEpisodeModel = viewModel.getPlayingEpisode()
                    if (curEpisodeModel == null) {
                        showLineTipDialog()
                        return@loadAdThenPlay
                    }
                    // Stops and resets the player before playing, so the unlocked episode starts
                    // in a fresh session.
                    videoPlayer.stopPlay()
                    videoPlayer.resetPlayer()
                    playEpisode(curEpisodeModel)
                }
            }
        })
        videoPlayer.setVodErrorListener(object : OnVodErrorListener {
            override
            fun onRetry() {
                val playInfo = viewModel.getCurrentPlayInfo()
                val episodes = playInfo?.episodes
                // 当前剧集为空
                if (episodes != null && episodes.isEmpty()) {
                    playNextAvailableSource()
                    return
                }
                videoPlayer.resetPlayer()
                // Waits 500 ms after the reset before replaying the flagged episode, provided it
                // has a URL.
                videoPlayer.postDelayed({
                    val playingEpisode = episodes?.find { it.isPlaying }
                    if (playingEpisode != null && !TextUtils.isEmpty(playingEpisode.url)) {
                        playEpisode(playingEpisode)
                    } else {
                        playNextAvailableSource()
                    }
                }, 500)
            }

            override
            fun onVodError(errorCode: String?): Boolean {
                LogHelper.logError("player -> onVodError -> $errorCode")
                // When not connected, true is returned with no progress saved and no source
                // change.
                if (!NetworkUtils.isConnected()) {
                    return true
                }
                // 保存 (当前线路 + 剧集) 播放进度
                val oldPlayPosition = findPlayingEpisodeIndex()
                val playPosition = savePlaybackPosition(oldPlayPosition)
                viewModel.setPlaybackPosition(playPosition)
                // These three codes try another parsed URL or source, and that result is returned.
                // Every other code changes play order through restoreLastLine and returns false.
                if (errorCode == "-2301" || errorCode == "ERROR_CODE_IO_BAD_HTTP_STATUS" || errorCode == "ERROR_NETWORK_HTTP_403") {
                    return playNextAvailableSource()
                }
                restoreLastLine()
                return false
            }
        })
        btnFavorite.setOnClickListener(this)
        btnShare.setOnClickListener(this)
        btnEpisodeSelect.setOnClickListener(this)
        btnSourceSelect.setOnClickListener(this)
        btnVideoSetting.setOnClickListener(this)
        btnVideoDownload.setOnClickListener(this)
    }

    /**
     * Compares the clicked view with each button field and runs the matching action.
     */
    override fun onNoDoubleClick(view: View?) {
        super.onNoDoubleClick(view)
        if (view == btnFavorite) {
            // toggleFavorite returns the new state, and the icon is drawn from it.
            val ret = viewModel.toggleFavorite(true)
            updateFavoriteButton(ret)
        } else if (view == btnShare) {
            AppHelper.shareAppLink(this)
        } else if (view == btnEpisodeSelect) {
            showEpisodeDialog()
        } else if (view == btnSourceSelect) {
            showSourceSelect()
        } else if (view == btnVideoSetting) {
            videoPlayer.showSettingView()
        } else if (view == btnVideoDownload) {
            // Pauses before the battery-optimization request. The download screen opens only in
            // the callback, with the current source id.
            videoPlayer.pause()
            PermissionUtils.requestIgnoreBatteryOptimization(this) {
                val intent = Intent(this, VideoDownloadActivity::class.java)
                intent.putExtra("videoId", videoId)
                intent.putExtra("videoSourceId", viewModel.getCurrentSourceId())
                intent.putExtra("videoDownload_skits", true)
                startActivity(intent)
            }
        }
    }

    override fun onPause() {
        super.onPause()
        videoPlayer.onActivityPause()
    }

    override fun onResume() {
        super.onResume()
        videoPlayer.onActivityResume()
    }

    override fun onStop() {
        super.onStop()
        // Stores progress whenever the activity leaves the screen.
        savePlaybackPosition(findPlayingEpisodeIndex())
    }

    override fun onDestroy() {
        super.onDestroy()
        // Clears view-model state, releases the player and ads, and then dismisses and drops both
        // dialogs so they are not shown again after destroy.
        viewModel.reset()
        videoPlayer.onActivityDestroy()
        AdManager2.release()
        sourceDialog?.dismiss()
        sourceDialog = null
        episodeDialog?.dismiss()
        episodeDialog = null
    }

    /**
     * 切换为下一条可用线路
     *
     * @return false 表示【切换成功】, true 表示【切换失败】
     */
    private fun switchToNextSource(): Boolean {
        // When not connected, the error view shows the network_unavailable text and the call
        // counts as failed.
        if (!NetworkUtils.isConnected()) {
            // Shows the network_unavailable text in the player's error view and reports failure.
            val s1 = getString(R.string.network_unavailable)
            videoPlayer.showErrorView(s1)
            return true
        }
        // 如果没发现剧集内容... 自动播放下一条可用线路
        val videoDetailModel = viewModel.getVideoDetailModel()
        val sourceList = videoDetailModel?.sourcePlayList
        if (sourceList.isNullOrEmpty()) {
            return true
        }
        val sourceListSize = sourceList.size
        // The current source is found by matching its id with the view model's current source id.
        // If none matches, the index is -1.
        val currentSourceIndex = sourceList.indexOfFirst {
            it.id == viewModel.getCurrentSourceId()
        }
        // 获取索引位置和索引范围的有效性
        if (currentSourceIndex < 0 || currentSourceIndex >= sourceListSize - 1) {
            return true
        }
        var nextSource: PlayInfoResponse? = null
        // Every source after the current one that has at least playingEpisodeIndex + 1 episodes
        // overwrites nextSource. For example, with sources A, B, C and D, current B and episode
        // index 3 playing, C with 2 episodes is skipped and D with 5 is chosen. If none qualifies,
        // the result is failure (true).
        sourceList.forEachIndexed { index, source ->
            // 当前索引位置之后的线路
            if (index > currentSourceIndex) {
                val sourceEpisodes = source.episodes
                val episodeSize = sourceEpisodes?.size ?: 0
                val playingEpisodeIndex = findPlayingEpisodeIndex()
                // 取剧集数足够的最后一条线路
                if (playingEpisodeIndex < episodeSize) {
                    nextSource = source
                }
            }
        }
        val targetSource = nextSource ?: return true
        applySourceResponse(targetSource)
        return false
    }

    /**
     * Moves playback to the given source at the same episode index. If the source has no episodes,
     * or none at that index, an error dialog appears and nothing else changes. Otherwise the
     * source replaces episodeList, the flags and dialogs are updated, and the episode restarts at
     * the old time.
     */
    fun applySourceResponse(source: PlayInfoResponse) {
        var currentEpisode: EpisodesResponse
        val sourceEpisodes = source.episodes
        if (sourceEpisodes.isNullOrEmpty()) {
            showErrorDialog(
                "当前线路未发现内容，请尝试切换其他线路播放！",
                getString(R.string.got_it),
                { dismissErrorDialog() }
            )
            return
        }
        // 当前剧集索引
        val playingEpisodeIndex = findPlayingEpisodeIndex()
        val episodeSize = source.episodes.size
        // With episode index 4 playing and a source of only 3 episodes, getOrNull returns null,
        // and the dialog reports episode 5 as missing.
        currentEpisode = sourceEpisodes.getOrNull(playingEpisodeIndex) ?: run {
            showErrorDialog(
                "当前线路没有第${playingEpisodeIndex + 1}集，请尝试切换其他线路播放！",
                getString(R.string.got_it),
                { dismissErrorDialog() }
            )
            return
        }
        // 重置剧集
        episodeList.clear()
        episodeList.addAll(source.episodes)
        // A position above 0 is stored, so the new source resumes at the same time. Otherwise the
        // view model keeps its earlier value.
        val playbackPosition = videoPlayer.currentPosition
        if (playbackPosition > 0) {
            viewModel.setPlaybackPosition(playbackPosition)
        }
        viewModel.setCurrentPlayInfo(source)
        tvSourceName.text = AppHelper.getResolutionLabel(source.id)
        sourceList.forEach {
            it.isSelected = (it.id == source.id)
        }
        sourceDialog?.refreshList()
        // The same index is flagged isPlaying in the new list, which keeps findPlayingEpisodeIndex
        // consistent after the switch. isPlayed mirrors the view model's history for each index.
        episodeList.forEachIndexed { index, response ->
            response.isPlaying = (index == playingEpisodeIndex)
            val hasEpisodeInHistory = viewModel.hasEpisodeInHistory(index)
            response.isPlayed = hasEpisodeInHistory
        }
        episodeDialog?.updatePlaying(playingEpisodeIndex)
        videoPlayer.setEpisodeInfo(playingEpisodeIndex, episodeSize)
        videoPlayer.stopPlay()
        videoPlayer.resetPlayer()
        playEpisode(currentEpisode)
    }

    /**
     * Requests the detail by videoId. On error, Retry shows loading and calls this method again
     * after 1000 ms. Both callbacks return early once the activity is gone.
     */
    private fun loadVideoInfo() {
        viewModel.getVideoDetail(videoId, object : ResultCallback<CommonVideoEntity> {
            override
            fun onError(msg: String) {
                if (isActivityGone()) {
                    return
                }
                loadingView.hideLoadingView()
                showErrorDialog(
                    "视频信息请求失败，请重试！", getString(R.string.retry),
                    {
                        loadingView.showLoading()
                        loadingView.postDelayed({
                            loadVideoInfo()
                        }, 1000)
                    }
                )
            }

            override
            fun onSuccess(videoInfo: CommonVideoEntity) {
                if (isActivityGone()) {
                    return
                }
                updateFavoriteButton(videoInfo.isInFavorite)
                playVideoEntity(videoInfo)
            }
        })
    }

    /**
     * Resolves the playable source for a loaded detail. On error, Retry repeats this method after
     * 1000 ms.
     */
    private fun playVideoEntity(videoInfo: CommonVideoEntity) {
        viewModel.getSourceInfo(videoInfo, object : ResultCallback<CommonVideoEntity> {
            override
            fun onError(msg: String) {
                loadingView.hideLoadingView()
                showErrorDialog(
                    msg, getString(R.string.retry),
                    {
                        loadingView.showLoading()
                        loadingView.postDelayed({
                            playVideoEntity(videoInfo)
                        }, 1000)
                    }
                )
            }

            override
            fun onSuccess(resultData: CommonVideoEntity) {
                loadingView.hideLoadingView()
                val playInfo = viewModel.getCurrentPlayInfo()
                if (playInfo == null) {
                    showPlayFailDialog()
                    return
                }
                tvSourceName.text = AppHelper.getResolutionLabel(playInfo.id)
                // 当前剧集索引
                val playingEpisodeIndex = (playInfo.episodes?.indexOfFirst { it.isPlaying } ?: 0).coerceAtLeast(0)
                val episode = playInfo.episodes?.getOrNull(playingEpisodeIndex)
                // A missing episode or an empty URL skips this source and tries the next one.
                if (episode == null || TextUtils.isEmpty(episode.url)) {
                    switchToNextSource()
                    return
                }
                // 更新视频源
                sourceList.clear()
                // The source list is copied only after a playable episode is confirmed, and the
                // isSelected flags mark the resolved source.
                sourceList.addAll(viewModel.getVideoDetailModel()?.sourcePlayList!!)
                sourceList.forEach {
                    it.isSelected = (it.id == playInfo.id)
                }
                // 更新剧集
                episodeList.clear()
                episodeList.addAll(playInfo.episodes)
                videoPlayer.setEpisodeInfo(playingEpisodeIndex, episodeList.size)
                playEpisode(episode)
            }
        })
    }

    private fun updateFavoriteButton(isFavorite: Boolean) {
        val res = if (isFavorite) {
            R.drawable.ic_favorite_selected
        } else {
            R.drawable.ic_favorite_normal
        }
        btnFavorite.setBackgroundResource(res)
    }

    /**
     * Called for dialog selections and for next-episode requests. An out-of-range target or an
     * empty URL tries another source instead. Otherwise progress is saved for the old index, the
     * flags move, and the resume position becomes the view model's watched start.
     */
    private fun onEpisodeClicked(oldPlayPosition: Int, newPlayPosition: Int) {
        LogHelper.logError("onEpisodeClicked -> oldPlayPosition=$oldPlayPosition, newPlayPosition=$newPlayPosition")
        val episodeModel = episodeList.getOrNull(newPlayPosition)
        if (episodeModel == null || TextUtils.isEmpty(episodeModel.url)) {
            switchToNextSource()
            return
        }
        // 保存 (当前线路 + 剧集) 播放进度
        savePlaybackPosition(oldPlayPosition)
        videoPlayer.stopPlay()
        videoPlayer.resetPlayer()

        // Both indices are used directly, so oldPlayPosition must be inside episodeList.
        episodeList[oldPlayPosition].isPlaying = false
        episodeList[newPlayPosition].isPlaying = true
        viewModel.setPlaybackPosition(viewModel.getWatchedStartPosition())
        videoPlayer.setEpisodeInfo(newPlayPosition, episodeList.size)
        episodeDialog?.updatePlaying(newPlayPosition)

        // 锁定广告
        if (episodeModel.isShowLockAd()) {
            videoPlayer.showLockAdView()
            return
        }
        // Prepares an ad right before playback; its callbacks may pause and then restart the
        // player.
        playAfterAd()
        playEpisode(episodeModel)
    }

    private fun showEpisodeDialog() {
        // The dialog is built once and reused. Its episodes are refreshed from the current play
        // info each time it opens.
        if (episodeDialog == null) {
            episodeDialog = VideoEpisodeDialog(this).apply {
                setOnEpisodeSelectedListener(object : EpisodeSelectCallback {
                    override fun onEpisodeSelected(oldPlayPosition: Int, newPlayPosition: Int) {
                        onEpisodeClicked(oldPlayPosition, newPlayPosition)
                    }
                })
            }
        }
        episodeDialog?.apply {
            val videoPlayInfo = viewModel.getCurrentPlayInfo()
            setEpisodes(2, videoPlayInfo?.episodes)
        }
        episodeDialog?.show()
    }

    private fun showSourceSelect() {
        // Does nothing until the video detail has loaded.
        val videoInfo = viewModel.getVideoDetailModel() ?: return
        if (sourceDialog == null) {
            sourceDialog = VideoSourceDialog(this).apply {
                setOnSourceClickListener(object : VideoSourceDialog.OnSourceClickListener {
                    override fun onSourceClick(source: PlayInfoResponse) {
                        applySourceResponse(source)
                    }
                })
            }
        }
        sourceDialog?.updateSources(videoInfo.sourcePlayList)
        sourceDialog?.show()
    }

    /**
     * The only action is finish(), so the screen closes once the dialog is confirmed.
     */
    private fun showInvalidDialog() {
        showErrorDialog("当前视频已失效，请返回！", "返回", {
            finish()
        })
    }

    private fun showLineTipDialog() {
        showErrorDialog(
            "点击“线路”可切换不同线路，不同线路播放速度不同！",
            getString(R.string.confirm),
            { dismissErrorDialog() }
        )
    }

    fun showPlayFailDialog() {
        showErrorDialog(
            "视频播放失败，请联系管理员尝试解决此问题！",
            getString(R.string.confirm),
            { dismissErrorDialog() }
        )
    }

    /**
     * Returns the saved position, or 0 without saving when less than 500 ms has played. A position
     * at or past the end is pulled back: with a duration of 60000 and a position of 60000, 50000
     * is stored.
     */
    private fun savePlaybackPosition(oldPlayPosition: Int): Long {
        var currentPosition = videoPlayer.currentPosition
        if (currentPosition < 500) {
            return 0
        }
        val duration = videoPlayer.duration
        if (currentPosition >= duration) {
            // 已经播放完，进度回退10秒
            currentPosition = duration - 10000
        }
        viewModel.updateVideoHistory(oldPlayPosition, currentPosition, true)
        return currentPosition
    }

    /**
     * When an ad shows, the player pauses and the ad is displayed 500 ms later. Completion or an
     * error starts the player again. Each callback returns early if the activity is gone.
     */
    private fun playAfterAd() {
        AdManager2.prepare(this, object : AdCallback() {
            override
            fun onAdComplete() {
                super.onAdComplete()
                if (isActivityGone()) {
                    return
                }
                LogHelper.logError("newShowStyle -> 广告展示完成...")
                videoPlayer.start()
            }

            override
            fun onAdShow(ad: Any?, vararg tag: Int) {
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
                    AdManager2.show(this@VideoPlayerSkitsActivity)
                }, 500)
            }

            override
            fun onAdError(code: Int) {
                super.onAdError(code)
                LogHelper.logError("newShowStyle -> 有广告缓存，并且没有广告展示, 但是出现错误..." + code)
                if (isActivityGone()) {
                    return
                }
                videoPlayer.start()
            }
        })
    }

    private fun playEpisode(episodeModel: EpisodesResponse) {
        LogHelper.logError("skitsUrl -> ${episodeModel.url}")
        // A null URL is passed as an empty string. The start position and skip time both come from
        // the view model.
        videoPlayer.play(
            episodeModel.url ?: "",
            episodeModel.videoTitle,
            viewModel.getPlaybackPosition(),
            skipTime = viewModel.getSkipTime()
        )
    }

    /**
     * Returns the first isPlaying index, or 0 when no episode is flagged or the list is empty.
     */
    private fun findPlayingEpisodeIndex(): Int {
        val found = episodeList.indexOfFirst { it.isPlaying }
        if (found >= 0) {
            return found
        }
        return 0
    }

    /**
     * Returns false when another parsed URL was applied. Otherwise it returns switchToNextSource's
     * result, where true means no source could be switched to.
     */
    fun playNextAvailableSource(): Boolean {
        val currentEpisode = viewModel.getPlayingEpisode()
        if (currentEpisode == null) {
            return switchToNextSource()
        }

        if (applyAdUrl(currentEpisode)) {
            return switchToNextSource()
        }
        return false
    }

    /**
     * Drops the current first parse result and plays the next one in the same episode. Returns
     * true when no result remains, so the caller falls back to source switching.
     */
    fun applyAdUrl(currentEpisode: EpisodesResponse): Boolean {
        ParseVideoTools.dropFirstResult()
        val firstResult = ParseVideoTools.getFirstResult() ?: return true
        currentEpisode.url = firstResult.url
        playEpisode(currentEpisode)
        return false
    }

    /**
     * Pops the next play order from the view model. -1 means none is left: the order list is reset
     * and another URL or source is tried. Any other value is passed to the player.
     */
    fun restoreLastLine() {
        val nextSourceOrder = viewModel.popNextSourceOrder()
        if (nextSourceOrder == -1) {
            viewModel.resetSourceOrder()
            playNextAvailableSource()
            return
        }
        videoPlayer.switchPlayOrder(nextSourceOrder)
    }
}
