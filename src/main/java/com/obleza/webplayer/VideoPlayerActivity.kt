/*
 * Drives one video's detail screen from an id. initData checks the id; the detail request fills
 * the header; the source request picks the current source and rebuilds the episode list;
 * playEpisode then resolves the episode URL through ParseVideoTools and hands it to the player.
 * Which episode is playing is kept only as the isPlaying flag inside episodeList, which
 * findPlayingEpisodeIndex reads, while the current source, the start position and the lock state
 * sit in VideoDetailViewModel. Player errors walk a fallback chain: other parse results of the
 * same episode, then later sources that still have that episode, or the player's next line order.
 * Positions go into the view model's history on player pause, on stop, on episode change and on
 * error, and the next play starts from them.
 */
package com.obleza.webplayer

import adcallback.AdCallback
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.ad.utils.AdManager2
import app.dialog.CastScreenDialog
import app.dialog.VideoEpisodeDialog
import app.dialog.VideoFullScreenSourceDialog
import app.dialog.VideoInfoDialog
import app.dialog.VideoSourceDialog
import app.tools.AppHelper
import app.tools.ImageUtils
import app.tools.LogHelper
import app.tools.PermissionUtils
import callback.EpisodeSelectCallback
import com.blankj.utilcode.util.NetworkUtils
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.obleza.webplayer.adapter.VideoDetailEpisodeAdapter
import com.obleza.webplayer.base.BaseActivity
import com.obleza.webplayer.db.entity.CommonVideoEntity
import com.obleza.webplayer.db.entity.VideoRecommendEntity
import com.obleza.webplayer.network.response.EpisodesResponse
import com.obleza.webplayer.network.response.PlayInfoResponse
import com.obleza.webplayer.tools.WrapLinearLayoutManager
import com.obleza.webplayer.widget.ControlEpisodeListView
import com.obleza.webplayer.widget.FullScreenChangeSourceView
import com.obleza.webplayer.widget.LoadingView
import com.rabbit.videoplayer.MixPlayerView
import listener.CastListener
import listener.NoDoubleClickListener
import listener.OnVodPreparedListener
import network.ResultCallback
import playerlistener.OnChangeEpisodeListener
import playerlistener.OnFullScreenStatusListener
import playerlistener.OnUnlockAdListener
import playerlistener.OnVodCompleteListener
import playerlistener.OnVodErrorListener
import viewmodel.VideoDetailViewModel
import webplayer.parse.ParseCallback
import webplayer.parse.ParseVideoTools
import widget.EpisodeAnimView
import widget.MovieInfoView

/**
 * The regular video detail and player screen (VideoPlayerSkitsActivity is the short-drama one):
 * the player on top, below it name, info, favourite, share, download and cast, the source and
 * the episodes, then the recommendations. The episode URL of the chosen source is resolved by
 * ParseVideoTools and handed to the player; a failing source moves to the next one; a locked
 * episode plays after the unlock ads.
 */
class VideoPlayerActivity : BaseActivity(), NoDoubleClickListener {

    /**
     * Copy of the detail's sourcePlayList whose isSelected flags mirror the current source; it is
     * rebuilt in playVideoEntity, re-flagged in applySourceResponse and fed to the full-screen
     * source view.
     */
    private val sourceList: ArrayList<PlayInfoResponse> by lazy { ArrayList() }
    /**
     * Episodes of the current source, replaced as a whole whenever the source changes; the entry
     * with isPlaying set is the episode this screen treats as playing, and every index passed to
     * onEpisodeClicked, the player and the dialogs refers to this list.
     */
    private val episodeList: ArrayList<EpisodesResponse> by lazy { ArrayList() }

    private val viewModel: VideoDetailViewModel by lazy {
        getViewModel(VideoDetailViewModel::class.java)
    }

    private lateinit var loadingView: LoadingView
    private lateinit var videoPlayer: MixPlayerView
    private lateinit var detailLayout: View
    private lateinit var tvVideoName: TextView
    private lateinit var tvVideoInfo: TextView
    private lateinit var btnVideoIntro: View
    private lateinit var btnFavorite: View
    private lateinit var btnShare: View
    private lateinit var btnVideoDownload: View
    private lateinit var btnCast: View
    private lateinit var btnSourceSelect: View
    private lateinit var tvSourceName: TextView
    private lateinit var btnEpisodeMore: View
    private lateinit var episodeAnimView: EpisodeAnimView
    private lateinit var rvEpisode: RecyclerView
    private lateinit var rvRecommend: RecyclerView
    private lateinit var fullEpisodeView: ControlEpisodeListView
    private lateinit var fullSourceView: FullScreenChangeSourceView
    private lateinit var movieInfoView: MovieInfoView

    private val episodeAdapter by lazy { VideoDetailEpisodeAdapter(ArrayList()) }
    private val recommendAdapter by lazy { RecommendAdapter() }

    private var sourceDialog: VideoSourceDialog? = null
    private var fullSourceDialog: VideoFullScreenSourceDialog? = null
    private var episodeDialog: VideoEpisodeDialog? = null
    private var infoDialog: VideoInfoDialog? = null
    private var castDialog: CastScreenDialog? = null

    /**
     * Stays -1 until initData reads the extra; it is also used to drop this video from the
     * recommendations and is passed on to the download screen.
     */
    private var videoId = -1L
    /**
     * Mirrors the player's last full-screen report and decides whether episodes, sources and info
     * open as in-player overlays or as dialogs.
     */
    private var fullScreen = false

    /** The URL the player was last given (what the cast dialog sends to the TV). */
    private var playingUrl: String? = null

    companion object {
        /**
         * The extra key must match the one read in initData (push and splash use it too).
         */
        fun start(context: Context, videoId: Long) {
            val intent = Intent(context, VideoPlayerActivity::class.java)
            intent.putExtra("videoId", videoId)
            // A context that is not an Activity (for example the application context) has no task
            // to start into, so Android requires FLAG_ACTIVITY_NEW_TASK there.
            if (context !is android.app.Activity) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            context.startActivity(intent)
        }
    }

    override fun getLayoutId(): Int {
        return R.layout.activity_video_player
    }

    override fun initData(savedInstanceState: Bundle?) {
        // A missing extra reads as -1, so it is rejected together with non-positive ids.
        videoId = intent?.getLongExtra("videoId", -1) ?: -1
        if (videoId <= 0L) {
            showInvalidDialog()
            return
        }
        // The detail request and the ad preparation run side by side; the ad callbacks only pause
        // or start the player, whatever the detail request has reached by then.
        loadVideoInfo()
        playAfterAd()
    }

    override fun initViews() {
        super.initViews()
        loadingView = findViewById(R.id.loading_view)
        videoPlayer = findViewById(R.id.video_player)
        detailLayout = findViewById(R.id.detail_layout)
        tvVideoName = findViewById(R.id.tv_video_name)
        tvVideoInfo = findViewById(R.id.tv_video_info)
        btnVideoIntro = findViewById(R.id.btn_video_intro)
        btnFavorite = findViewById(R.id.btn_favorite)
        btnShare = findViewById(R.id.btn_share)
        btnVideoDownload = findViewById(R.id.btn_video_download)
        btnCast = findViewById(R.id.btn_cast)
        btnSourceSelect = findViewById(R.id.btn_source_select)
        tvSourceName = findViewById(R.id.tv_source_name)
        btnEpisodeMore = findViewById(R.id.btn_episode_more)
        episodeAnimView = findViewById(R.id.episode_anim_view)
        rvEpisode = findViewById(R.id.rv_episode)
        rvRecommend = findViewById(R.id.rv_recommend)
        fullEpisodeView = findViewById(R.id.full_episode_view)
        fullSourceView = findViewById(R.id.full_source_view)
        movieInfoView = findViewById(R.id.movie_info_view)
        // The loading view stays up until the source request answers (playVideoEntity) or the
        // detail request fails (loadVideoInfo).
        loadingView.showLoading()
        videoPlayer.setVideoModel(2)
        episodeAdapter.layoutMode = 1
        rvEpisode.layoutManager = WrapLinearLayoutManager(this, RecyclerView.HORIZONTAL, false)
        rvEpisode.adapter = episodeAdapter
        rvRecommend.layoutManager = WrapLinearLayoutManager(this, RecyclerView.VERTICAL, false)
        rvRecommend.adapter = recommendAdapter
        fullEpisodeView.setCategory(2)
    }

    override fun initListeners() {
        super.initListeners()
        // Playback begins only once the player reports it is prepared, so every playVideo call
        // ends here.
        videoPlayer.setVodPreparedListener(object : OnVodPreparedListener {
            override fun onPrepared() {
                episodeAnimView.startAnimations()
                videoPlayer.start()
            }
        })
        videoPlayer.setFullScreenStatusListener(object : OnFullScreenStatusListener {
            override fun onFullScreenChanged(fullScreenStatus: Boolean) {
                fullScreen = fullScreenStatus
                // The detail area below the player is hidden while in full screen; leaving full
                // screen also closes the overlay episode list and source view so they do not stay
                // over the small player.
                detailLayout.visibility = if (fullScreen) View.GONE else View.VISIBLE
                if (!fullScreen) {
                    fullEpisodeView.hideEpisodeList()
                    fullSourceView.hide()
                }
            }
        })
        videoPlayer.setVodCompleteListener(object : OnVodCompleteListener {
            override fun onVodComplete(): Boolean {
                // True only for the last episode, so the player then stays on its end view.
                return findPlayingEpisodeIndex() >= (episodeList.size - 1)
            }
        })
        videoPlayer.setVodChangeEpisodeListener(object : OnChangeEpisodeListener {
            // Full screen shows the in-player list filled from episodeList; otherwise the episode
            // dialog opens.
            override fun onEpisodeListShown() {
                if (fullScreen) {
                    fullEpisodeView.setData(episodeList)
                    fullEpisodeView.show()
                } else {
                    showEpisodeDialog()
                }
            }

            override fun onNextEpisode(): Boolean {
                // Example: 5 episodes, index 2 playing, so episode 3 is started through
                // onEpisodeClicked(2, 3) and true is returned; at index 4 nothing changes and
                // false is returned.
                val oldPlayPosition = findPlayingEpisodeIndex()
                if (oldPlayPosition >= (episodeList.size - 1)) {
                    return false
                }
                onEpisodeClicked(oldPlayPosition, oldPlayPosition + 1)
                return true
            }

            override fun onPause() {
                // Saves the position of the playing episode each time the player reports a pause.
                savePlaybackPosition(findPlayingEpisodeIndex())
            }
        })
        videoPlayer.setOnLoadUnlockAdListener(object : OnUnlockAdListener {
            override fun onUnlockAd() {
                videoPlayer.hideLockAdView()
                // The unlock ads come first; the episode plays once they are done (or failed).
                viewModel.loadAdThenPlay(this@VideoPlayerActivity, 0) {
                    // The ads can finish after the screen is gone, so nothing is touched then.
                    if (isActivityGone()) return@loadAdThenPlay
                    viewModel.clearLockAdFlag()
                    // Redraws the episode list after the view model clears the lock flag, so the
                    // lock mark goes away.
                    episodeAdapter.notifyDataSetChanged()
                    // The episode comes from the view model's state, not from episodeList; without
                    // one the user only gets the tip about switching lines.
                    val curEpisodeModel = viewModel.getPlayingEpisode()
                    if (curEpisodeModel == null) {
                        showLineTipDialog()
                        return@loadAdThenPlay
                    }
                    // Stop and reset come before playEpisode so the new URL starts from a cleared
                    // player.
                    videoPlayer.stopPlay()
                    videoPlayer.resetPlayer()
                    playEpisode(curEpisodeModel)
                }
            }
        })
        videoPlayer.setVodErrorListener(object : OnVodErrorListener {
            override fun onRetry() {
                val episodes = viewModel.getCurrentPlayInfo()?.episodes
                // A source that exists but has an empty episode list goes straight to the fallback
                // chain; a null list falls through to the delayed branch, where no episode is
                // found.
                if (episodes != null && episodes.isEmpty()) {
                    playNextAvailableSource()
                    return
                }
                // After the reset the playing episode is looked up again 500 ms later and replayed
                // if it has a URL; otherwise the fallback chain takes over.
                videoPlayer.resetPlayer()
                videoPlayer.postDelayed({
                    val playingEpisode = episodes?.find { it.isPlaying }
                    if (playingEpisode != null && !TextUtils.isEmpty(playingEpisode.url)) {
                        playEpisode(playingEpisode)
                    } else {
                        playNextAvailableSource()
                    }
                }, 500)
            }

            override fun onVodError(errorCode: String?): Boolean {
                LogHelper.logError("player -> onVodError -> $errorCode")
                // Offline, nothing is saved or switched and true goes back to the player.
                if (!NetworkUtils.isConnected()) {
                    return true
                }
                // 保存 (当前线路 + 剧集) 播放进度
                val playPosition = savePlaybackPosition(findPlayingEpisodeIndex())
                // A non-zero saved position becomes the start position, so whatever plays next
                // through the fallback resumes at that point; 0 (under 500 ms) leaves it as it
                // was.
                if (playPosition > 0) viewModel.setPlaybackPosition(playPosition)
                // These codes move to another source; any other code retries the next line order.
                if (errorCode == "-2301" || errorCode == "ERROR_CODE_IO_BAD_HTTP_STATUS" || errorCode == "ERROR_NETWORK_HTTP_403") {
                    // Passes on the fallback's result: false once another parse result or source
                    // is being played, true when none is left.
                    return playNextAvailableSource()
                }
                restoreLastLine()
                // The line-order path always answers false.
                return false
            }
        })
        episodeAdapter.setOnItemClickListener { _, _, position ->
            val oldPlayPosition = findPlayingEpisodeIndex()
            // Tapping the episode that is already playing does nothing.
            if (oldPlayPosition == position) return@setOnItemClickListener
            onEpisodeClicked(oldPlayPosition, position)
        }
        fullEpisodeView.setEpisodeClickCallback(object : EpisodeSelectCallback {
            override fun onEpisodeSelected(oldPosition: Int, newPosition: Int) {
                // The overlay's own old position is ignored; the screen's flag index is used
                // instead.
                onEpisodeClicked(findPlayingEpisodeIndex(), newPosition)
            }
        })
        fullSourceView.videoSourceClickListener = object : FullScreenChangeSourceView.OnSourceClickListener {
            override fun onSourceSelected(data: PlayInfoResponse) {
                // Picking a source in the full-screen overlay goes the same way as the dialogs,
                // through applySourceResponse.
                applySourceResponse(data)
            }
        }
        recommendAdapter.setOnItemClickListener { _, _, position ->
            val item = recommendAdapter.getItem(position)
            // Opens another instance of this screen for the recommended video on top of this one.
            start(this, item.id)
        }
        // All these buttons go through onNoDoubleClick, which tells them apart by view identity.
        btnVideoIntro.setOnClickListener(this)
        btnFavorite.setOnClickListener(this)
        btnShare.setOnClickListener(this)
        btnVideoDownload.setOnClickListener(this)
        btnCast.setOnClickListener(this)
        btnSourceSelect.setOnClickListener(this)
        btnEpisodeMore.setOnClickListener(this)
    }

    override fun onNoDoubleClick(view: View?) {
        super.onNoDoubleClick(view)
        when (view) {
            // The icon follows the value toggleFavorite returns, not a state read back afterwards.
            btnFavorite -> updateFavoriteButton(viewModel.toggleFavorite(false))
            btnShare -> AppHelper.shareAppLink(this)
            btnVideoIntro -> showVideoInfo()
            btnEpisodeMore -> showEpisodeDialog()
            btnSourceSelect -> showSourceSelect()
            btnCast -> showCastDialog()
            btnVideoDownload -> {
                // The current source goes along so the download uses the same source.
                videoPlayer.pause()
                PermissionUtils.requestIgnoreBatteryOptimization(this) {
                    val intent = Intent(this, VideoDownloadActivity::class.java)
                    intent.putExtra("videoId", videoId)
                    intent.putExtra("videoSourceId", viewModel.getCurrentSourceId())
                    startActivity(intent)
                }
            }
        }
    }

    override fun onPause() {
        super.onPause()
        // The player gets the activity's pause and resume so it can react to leaving and returning
        // to the screen.
        videoPlayer.onActivityPause()
    }

    override fun onResume() {
        super.onResume()
        videoPlayer.onActivityResume()
    }

    override fun onStop() {
        super.onStop()
        // Leaving the screen records the playing episode's position in the history.
        savePlaybackPosition(findPlayingEpisodeIndex())
    }

    override fun onBackPressed() {
        // Back closes the overlays first: the episode list when onDismiss reports it handled the
        // press, then the source view, and only then the activity.
        if (fullEpisodeView.onDismiss()) return
        if (fullSourceView.isShowing) {
            fullSourceView.hide()
            return
        }
        super.onBackPressed()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Cancels pending URL parses so no parse callback arrives for this screen after it is
        // gone; the view model, player and ad manager are released next.
        ParseVideoTools.cancelAll()
        viewModel.reset()
        videoPlayer.onActivityDestroy()
        AdManager2.release()
        // Each lazily built dialog is dismissed and dropped so none outlives the activity window.
        sourceDialog?.dismiss()
        sourceDialog = null
        fullSourceDialog?.dismiss()
        fullSourceDialog = null
        episodeDialog?.dismiss()
        episodeDialog = null
        infoDialog?.dismiss()
        infoDialog = null
        castDialog?.dismiss()
        castDialog = null
    }

    private fun loadVideoInfo() {
        viewModel.getVideoDetail(videoId, object : ResultCallback<CommonVideoEntity> {
            override fun onError(msg: String) {
                if (isActivityGone()) return
                loadingView.hideLoadingView()
                // Retry shows the loading view again and repeats the detail request after one
                // second.
                showErrorDialog("视频信息请求失败，请重试！", getString(R.string.retry), {
                    loadingView.showLoading()
                    loadingView.postDelayed({ loadVideoInfo() }, 1000)
                })
            }

            override fun onSuccess(t: CommonVideoEntity) {
                if (isActivityGone()) return
                // On success the order is header, favourite icon, then the source request, with
                // the recommendations loaded last.
                bindVideoInfo(t)
                updateFavoriteButton(t.isInFavorite)
                playVideoEntity(t)
                loadRecommend()
            }
        })
    }

    private fun bindVideoInfo(videoInfo: CommonVideoEntity) {
        tvVideoName.text = videoInfo.name
        // Only present, non-empty parts are joined by two spaces; for example year "2020", score
        // null and progress "Ep 12" give "2020  Ep 12".
        tvVideoInfo.text = listOfNotNull(videoInfo.year, videoInfo.score, videoInfo.update_progress)
            .filter { it.isNotEmpty() }.joinToString("  ")
        movieInfoView.bindData(videoInfo.name, videoInfo.director, videoInfo.actor, videoInfo.description)
        // The cover is only set when the detail has a picture.
        if (videoInfo.pic != null) videoPlayer.setCoverUrl(videoInfo.pic)
    }

    private fun playVideoEntity(videoInfo: CommonVideoEntity) {
        // getSourceInfo settles which source is current in the view model; the lists below are
        // rebuilt from that choice.
        viewModel.getSourceInfo(videoInfo, object : ResultCallback<CommonVideoEntity> {
            override fun onError(msg: String) {
                if (isActivityGone()) return
                loadingView.hideLoadingView()
                showErrorDialog(msg, getString(R.string.retry), {
                    loadingView.showLoading()
                    // Retry repeats only the source request with the detail already in hand, one
                    // second later.
                    loadingView.postDelayed({ playVideoEntity(videoInfo) }, 1000)
                })
            }

            override fun onSuccess(t: CommonVideoEntity) {
                if (isActivityGone()) return
                loadingView.hideLoadingView()
                val playInfo = viewModel.getCurrentPlayInfo()
                // Without a current source nothing can play, so the play-failure dialog is shown.
                if (playInfo == null) {
                    showPlayFailDialog()
                    return
                }
                tvSourceName.text = AppHelper.getResolutionLabel(playInfo.id)
                sourceList.clear()
                viewModel.getVideoDetailModel()?.sourcePlayList?.let { sourceList.addAll(it) }
                // Marks only the current source as selected for the lists that show sources.
                sourceList.forEach { it.isSelected = (it.id == playInfo.id) }
                episodeList.clear()
                playInfo.episodes?.let { episodeList.addAll(it) }
                episodeAdapter.setList(episodeList)
                fullSourceView.setData(sourceList)
                // Reads the isPlaying flags that came with the new episodes, falling back to index
                // 0 when none is set.
                val playingEpisodeIndex = findPlayingEpisodeIndex()
                val episode = episodeList.getOrNull(playingEpisodeIndex)
                // A missing episode or one without a URL moves straight to the next source that
                // has it.
                if (episode == null || TextUtils.isEmpty(episode.url)) {
                    switchToNextSource()
                    return
                }
                rvEpisode.scrollToPosition(playingEpisodeIndex)
                videoPlayer.setEpisodeInfo(playingEpisodeIndex, episodeList.size)
                // A locked episode waits behind the lock view; the unlock listener plays it after
                // the ads.
                if (episode.isShowLockAd) {
                    videoPlayer.showLockAdView()
                    return
                }
                playEpisode(episode)
            }
        })
    }

    private fun loadRecommend() {
        viewModel.getVideoRecommend(videoId.toInt(), object : ResultCallback<VideoRecommendEntity> {
            override fun onSuccess(t: VideoRecommendEntity) {
                if (isActivityGone()) return
                // The current video is filtered out of its own recommendations; a null list is
                // passed on as it is.
                recommendAdapter.setList(t.data?.filter { it.id != videoId })
            }

            override fun onError(msg: String) {
                // A failing recommendation request is only logged; the rest of the screen is
                // unaffected.
                LogHelper.logError("recommend -> $msg")
            }
        })
    }

    private fun updateFavoriteButton(isFavorite: Boolean) {
        btnFavorite.setBackgroundResource(
            if (isFavorite) R.drawable.ic_favorite_selected else R.drawable.ic_favorite_normal
        )
    }

    /**
     * Plays the episode of the current source: its URL goes through the source's parsers first
     * (ParseVideoTools answers at once when the source needs none).
     */
    private fun playEpisode(episodeModel: EpisodesResponse) {
        // With no current source nothing is played and no callback fires.
        val source = viewModel.getCurrentPlayInfo() ?: return
        // A null episode URL is handed to the parser as an empty string.
        val episodeUrl = episodeModel.url ?: ""
        LogHelper.logError("playUrl -> $episodeUrl")
        ParseVideoTools.parseVideo(
            this,
            source.id,
            episodeUrl,
            viewModel.getVideoDetailModel()?.name,
            episodeModel.title,
            object : ParseCallback {
                override fun onSuccess(sourceName: String?, url: String, headers: MutableMap<String, String>?) {
                    if (isActivityGone()) return
                    // The resolved URL, not the episode's raw URL, is kept for casting.
                    playingUrl = url
                    // The start position is whatever the view model holds at this moment (set by
                    // errors, source switches and episode changes).
                    videoPlayer.playVideo(url, episodeModel.videoTitle, viewModel.getPlaybackPosition(), true, headers, 0)
                }

                override fun onFailure(sourceName: String?) {
                    if (isActivityGone()) return
                    // A failed parse goes on to the fallback chain rather than showing an error.
                    playNextAvailableSource()
                }
            }
        )
    }

    private fun onEpisodeClicked(oldPlayPosition: Int, newPlayPosition: Int) {
        LogHelper.logError("onEpisodeClicked -> oldPlayPosition=$oldPlayPosition, newPlayPosition=$newPlayPosition")
        val episodeModel = episodeList.getOrNull(newPlayPosition)
        // An index outside the current list moves to another source instead of playing.
        if (episodeModel == null) {
            switchToNextSource()
            return
        }
        // The old episode's position is saved first, before stopPlay and resetPlayer act on the
        // player.
        savePlaybackPosition(oldPlayPosition)
        videoPlayer.stopPlay()
        videoPlayer.resetPlayer()
        // The old episode is marked as played and the new one as playing, so
        // findPlayingEpisodeIndex reports the new index from here on.
        episodeList.getOrNull(oldPlayPosition)?.let {
            it.isPlaying = false
            it.isPlayed = true
        }
        episodeModel.isPlaying = true
        // The new episode starts from its own watched position.
        viewModel.setPlaybackPosition(viewModel.getWatchedStartPosition())
        // The player, the inline list, the overlay list and the open dialog are all told of the
        // new index.
        videoPlayer.setEpisodeInfo(newPlayPosition, episodeList.size)
        episodeAdapter.notifyDataSetChanged()
        fullEpisodeView.refreshEpisodes()
        episodeDialog?.updatePlaying(newPlayPosition)
        // Checked after the flags moved, so switchToNextSource looks for a source that has the new
        // episode.
        if (TextUtils.isEmpty(episodeModel.url)) {
            switchToNextSource()
            return
        }
        if (episodeModel.isShowLockAd) {
            videoPlayer.showLockAdView()
            return
        }
        playEpisode(episodeModel)
    }

    private fun showEpisodeDialog() {
        // The dialog is built once and kept; its episodes and grid mode are set again each time it
        // opens.
        if (episodeDialog == null) {
            episodeDialog = VideoEpisodeDialog(this).apply {
                setOnEpisodeSelectedListener(object : EpisodeSelectCallback {
                    override fun onEpisodeSelected(oldPosition: Int, newPosition: Int) {
                        // The dialog has already moved the playing flag; the screen's own index
                        // is the old position.
                        onEpisodeClicked(oldPosition, newPosition)
                    }
                })
            }
        }
        // 3 = two-column grid for variety shows (titles are long), else the six-column grid.
        val mode = if (viewModel.getVideoCategory() == 3) 3 else 2
        // The dialog gets the episodes of the view model's current source rather than episodeList.
        episodeDialog?.setEpisodes(mode, viewModel.getCurrentPlayInfo()?.episodes)
        episodeDialog?.show()
    }

    private fun showSourceSelect() {
        val videoInfo = viewModel.getVideoDetailModel() ?: return
        // Full screen on a tablet uses a dialog, full screen on a phone uses the in-player
        // overlay, and outside full screen the regular source dialog opens; each dialog is built
        // once and reused.
        if (fullScreen) {
            if (isTablet) {
                if (fullSourceDialog == null) {
                    fullSourceDialog = VideoFullScreenSourceDialog(this).apply {
                        setOnSourceSelectedListener(object : VideoFullScreenSourceDialog.OnSourceSelectedListener {
                            override fun onSourceSelected(source: PlayInfoResponse) {
                                applySourceResponse(source)
                            }
                        })
                    }
                }
                // The tablet dialog also gets the video id and the current source id, so it can
                // mark the selection itself.
                fullSourceDialog?.updateSources(videoId, viewModel.getCurrentSourceId(), videoInfo.sourcePlayList)
                fullSourceDialog?.show()
            } else {
                fullSourceView.setData(videoInfo.sourcePlayList)
                fullSourceView.show()
            }
            return
        }
        if (sourceDialog == null) {
            sourceDialog = VideoSourceDialog(this).apply {
                setOnSourceClickListener(object : VideoSourceDialog.OnSourceClickListener {
                    override fun onSourceClick(item: PlayInfoResponse) {
                        applySourceResponse(item)
                    }
                })
            }
        }
        sourceDialog?.updateSources(videoInfo.sourcePlayList)
        sourceDialog?.show()
    }

    private fun showVideoInfo() {
        val videoInfo = viewModel.getVideoDetailModel() ?: return
        // In full screen the in-player info view, already filled by bindVideoInfo, is shown;
        // otherwise the dialog is rebound with the latest detail each time.
        if (fullScreen) {
            movieInfoView.show()
            return
        }
        if (infoDialog == null) infoDialog = VideoInfoDialog(this)
        infoDialog?.bindInfo(videoInfo.name, videoInfo.director, videoInfo.actor, videoInfo.description, videoInfo.update_progress)
        infoDialog?.show()
    }

    private fun showCastDialog() {
        val url = playingUrl
        // Casting needs a URL that has already been resolved and handed to the player; before that
        // the line tip is shown instead.
        if (TextUtils.isEmpty(url)) {
            showLineTipDialog()
            return
        }
        if (castDialog == null) {
            castDialog = CastScreenDialog.createDialog(this).apply {
                setListener(object : CastListener {
                    override fun onStart() {
                        // The local player pauses when casting starts and again when the device
                        // connection finishes, so the video does not play in both places.
                        videoPlayer.pause()
                    }

                    override fun onPause() {}

                    override fun onError(msg: String) {
                        LogHelper.logError("cast -> $msg")
                    }

                    override fun onConnectFinished() {
                        videoPlayer.pause()
                    }

                    override fun onDeviceSelected(address: String) {}

                    override fun onPositionUpdate(position: Long) {}
                })
            }
        }
        // The title comes from the view model's playing episode, and the duration from the local
        // player.
        castDialog?.startCasting(url!!, viewModel.getPlayingEpisode()?.videoTitle, videoPlayer.duration, 10)
    }

    /**
     * 切换为下一条可用线路
     *
     * @return false 表示【切换成功】, true 表示【切换失败】
     */
    private fun switchToNextSource(): Boolean {
        if (!NetworkUtils.isConnected()) {
            // Offline, the player shows the network error and no source is tried.
            videoPlayer.showErrorView(getString(R.string.network_unavailable))
            return true
        }
        val sources = viewModel.getVideoDetailModel()?.sourcePlayList
        if (sources.isNullOrEmpty()) return true
        val currentSourceIndex = sources.indexOfFirst { it.id == viewModel.getCurrentSourceId() }
        // A current source that is not in the list, or is the last one, leaves nothing to switch
        // to.
        if (currentSourceIndex < 0 || currentSourceIndex >= sources.size - 1) return true
        val playingEpisodeIndex = findPlayingEpisodeIndex()
        // The next source (in weight order) that has the playing episode.
        val nextSource = sources.drop(currentSourceIndex + 1)
            .firstOrNull { playingEpisodeIndex < (it.episodes?.size ?: 0) } ?: return true
        applySourceResponse(nextSource)
        return false
    }

    private fun applySourceResponse(source: PlayInfoResponse) {
        val sourceEpisodes = source.episodes
        // A source without episodes only raises a dialog; the current source and the player stay
        // as they were.
        if (sourceEpisodes.isNullOrEmpty()) {
            showErrorDialog("当前线路未发现内容，请尝试切换其他线路播放！", getString(R.string.got_it), { dismissErrorDialog() })
            return
        }
        val playingEpisodeIndex = findPlayingEpisodeIndex()
        // The new source must have the episode at the playing index; otherwise the dialog names it
        // one-based, for example "第5集" for index 4.
        val currentEpisode = sourceEpisodes.getOrNull(playingEpisodeIndex) ?: run {
            showErrorDialog(
                "当前线路没有第${playingEpisodeIndex + 1}集，请尝试切换其他线路播放！",
                getString(R.string.got_it),
                { dismissErrorDialog() }
            )
            return
        }
        // The new source resumes at the same point.
        val playbackPosition = videoPlayer.currentPosition
        // Taken before the player is reset below; 0 leaves the stored start position as it was.
        if (playbackPosition > 0) viewModel.setPlaybackPosition(playbackPosition)
        viewModel.setCurrentPlayInfo(source)
        // Cancels parses still running for the old source so their results cannot start it again.
        ParseVideoTools.cancelAll()
        tvSourceName.text = AppHelper.getResolutionLabel(source.id)
        sourceList.forEach { it.isSelected = (it.id == source.id) }
        sourceDialog?.refreshList()
        fullSourceView.refreshData()
        episodeList.clear()
        episodeList.addAll(sourceEpisodes)
        // The playing index carries over to the new list, and played marks come from the view
        // model's history by index.
        episodeList.forEachIndexed { index, response ->
            response.isPlaying = (index == playingEpisodeIndex)
            response.isPlayed = viewModel.hasEpisodeInHistory(index)
        }
        episodeAdapter.setList(episodeList)
        episodeDialog?.updatePlaying(playingEpisodeIndex)
        videoPlayer.setEpisodeInfo(playingEpisodeIndex, episodeList.size)
        // The old stream is stopped and the player reset before the new episode plays or the lock
        // view shows.
        videoPlayer.stopPlay()
        videoPlayer.resetPlayer()
        if (currentEpisode.isShowLockAd) {
            videoPlayer.showLockAdView()
            return
        }
        playEpisode(currentEpisode)
    }

    private fun showInvalidDialog() {
        // The only way out of this dialog is finishing the screen.
        showErrorDialog("当前视频已失效，请返回！", "返回", { finish() })
    }

    private fun showLineTipDialog() {
        showErrorDialog("点击“线路”可切换不同线路，不同线路播放速度不同！", getString(R.string.confirm), { dismissErrorDialog() })
    }

    private fun showPlayFailDialog() {
        showErrorDialog("视频播放失败，请联系管理员尝试解决此问题！", getString(R.string.confirm), { dismissErrorDialog() })
    }

    /**
     * Returns the saved position in ms; positions under 500 ms are neither saved nor returned.
     */
    private fun savePlaybackPosition(oldPlayPosition: Int): Long {
        var currentPosition = videoPlayer.currentPosition
        // Example: at 300 ms nothing is saved and 0 is returned.
        if (currentPosition < 500) return 0
        val duration = videoPlayer.duration
        if (currentPosition >= duration) {
            // 已经播放完，进度回退10秒
            currentPosition = maxOf(0L, duration - 10000)
        }
        // The position is stored against the episode index given by the caller, so callers pass
        // the index from before any flag change.
        viewModel.updateVideoHistory(oldPlayPosition, currentPosition, false)
        return currentPosition
    }

    private fun playAfterAd() {
        // Ad preparation runs beside playback: showing an ad pauses the player, and completion or
        // an ad error starts it again.
        AdManager2.prepare(this, object : AdCallback() {
            override fun onAdComplete() {
                super.onAdComplete()
                if (isActivityGone()) return
                videoPlayer.start()
            }

            override fun onAdShow(ad: Any?, vararg tag: Int) {
                super.onAdShow(ad, *tag)
                if (isActivityGone()) return
                videoPlayer.pause()
                // The ad is shown 500 ms after the pause, and only if the screen still exists.
                videoPlayer.postDelayed({
                    if (isActivityGone()) return@postDelayed
                    AdManager2.show(this@VideoPlayerActivity)
                }, 500)
            }

            override fun onAdError(errorCode: Int) {
                super.onAdError(errorCode)
                if (isActivityGone()) return
                videoPlayer.start()
            }
        })
    }

    /**
     * Falls back to 0 when no episode is flagged as playing.
     */
    private fun findPlayingEpisodeIndex(): Int {
        // Example: flags false, true, false give 1; all false, or an empty list, give 0.
        val found = episodeList.indexOfFirst { it.isPlaying }
        return if (found >= 0) found else 0
    }

    /**
     * Another parse result of the same episode first, then the next source. Returns false once
     * something is being played.
     */
    private fun playNextAvailableSource(): Boolean {
        // Without a playing episode in the view model, the next source is tried straight away.
        val currentEpisode = viewModel.getPlayingEpisode() ?: return switchToNextSource()
        // The first stored parse result is the one that just failed, so it is dropped before the
        // next one is read.
        ParseVideoTools.dropFirstResult()
        // When no parse result or URL is left, the return value of switchToNextSource is passed
        // back (false when a source was applied).
        val nextResult = ParseVideoTools.getFirstResult() ?: return switchToNextSource()
        val url = nextResult.url ?: return switchToNextSource()
        playingUrl = url
        // The next result plays directly with its own headers, without parsing again, starting at
        // the view model's position.
        videoPlayer.playVideo(url, currentEpisode.videoTitle, viewModel.getPlaybackPosition(), true, nextResult.headers, 0)
        return false
    }

    private fun restoreLastLine() {
        // -1 means no line order is left, so the orders are reset and the parse-result and source
        // fallback runs instead.
        val nextSourceOrder = viewModel.popNextSourceOrder()
        if (nextSourceOrder == -1) {
            viewModel.resetSourceOrder()
            playNextAvailableSource()
            return
        }
        // Otherwise the player itself retries the same episode with the next line order.
        videoPlayer.switchPlayOrder(nextSourceOrder)
    }

    /** The recommended videos under the detail. */
    private class RecommendAdapter :
        BaseQuickAdapter<CommonVideoEntity, BaseViewHolder>(R.layout.item_video_recommend) {
        override fun convert(holder: BaseViewHolder, item: CommonVideoEntity) {
            holder.setText(R.id.tv_recommend_name, item.name)
            // The info line prefers update_progress, then subtitle, and is otherwise empty.
            holder.setText(R.id.tv_recommend_info, item.update_progress ?: item.subtitle ?: "")
            ImageUtils.loadImage(holder.getView<ImageView>(R.id.iv_recommend_cover), item.pic)
        }
    }
}
