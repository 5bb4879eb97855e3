/*
 * Keeps the state of one video's detail screen and loads what it needs: the video detail, its
 * playable sources, the watch history, the favorite flag and a chain of ads before playback.
 * getVideoDetail fills videoDetail from the local row, or from a signed network request when that
 * row is incomplete. getSourceInfo then refreshes the sources, orders them by weight, and picks
 * currentPlayInfo and playbackPosition from the latest history entry. Playback progress comes back
 * through updateVideoHistory, which edits the same history object that getSourceInfo or
 * initiatePlayInfoByHistory loaded. Network calls answered with code 444 log in again and retry;
 * if that login gives no data, they return a placeholder entity carrying code 444. reset clears
 * the per-video playback state and also runs from onCleared.
 */
package viewmodel

import adcallback.AdCallback
import app.ad.utils.CommonAdTools
import android.app.Activity
import android.text.TextUtils
import androidx.lifecycle.viewModelScope
import network.ApiService
import network.ResultCallback
import network.RetrofitUtils
import com.blankj.utilcode.util.NetworkUtils
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.obleza.adutils.db.AdRoomUtils
import com.obleza.webplayer.R
import com.obleza.webplayer.base.BaseApplication
import com.obleza.webplayer.db.WebPlayerRoomUtils
import com.obleza.webplayer.db.entity.CommonVideoEntity
import com.obleza.webplayer.db.entity.FavoriteEntity
import com.obleza.webplayer.db.entity.HistoryEntity
import com.obleza.webplayer.db.entity.VideoEpisodeEntity
import com.obleza.webplayer.db.entity.VideoRecommendEntity
import com.obleza.webplayer.network.request.VideoDetailRequest
import com.obleza.webplayer.network.response.EpisodesResponse
import com.obleza.webplayer.network.response.PartVideoDetailResponse
import com.obleza.webplayer.network.response.PlayInfoResponse
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.launch
import app.tools.AppHelper
import app.tools.CryptoUtils
import app.tools.PlayInfoCache
import java.util.ArrayList

/**
 * 视频详情页 ViewModel
 * 管理播放、源切换、历史记录、收藏等核心业务
 */
class VideoDetailViewModel : BaseViewModel() {

    companion object {
        const val MODE_NORMAL = 0
        const val MODE_HISTORY = 1
    }

    /**
     * Detail of the video on screen. getVideoDetail and getSourceInfo set it; toggleFavorite and
     * clearLockAdFlag read it. reset leaves it in place.
     */
    private var videoDetail: CommonVideoEntity? = null
    /**
     * Source being played. It stays null until getSourceInfo, initiatePlayInfoByHistory or
     * setCurrentPlayInfo picks one, and its id is what history records as sourceId.
     */
    private var currentPlayInfo: PlayInfoResponse? = null
    /**
     * History row of this video. Null means nothing has been saved yet, and updateVideoHistory
     * then builds a new row on its first save.
     */
    private var history: HistoryEntity? = null
    /**
     * Start position taken from the latest history entry. It uses the same unit as the pos passed
     * to updateVideoHistory.
     */
    private var playbackPosition: Long = 0
    /**
     * Queue of source attempt orders. The first element is the current order, and
     * popNextSourceOrder drops it to move on; reset and resetSourceOrder refill it with 0, 1, 2.
     */
    private val sourceOrder = arrayListOf(0, 1, 2)

    /**
     * Only setInitialized sets this flag and only reset clears it; nothing else in the class reads
     * it.
     */
    private var initialized = false
    /**
     * Both loaders are replaced with a new instance on every ad request, so the getters and reset
     * only reach the latest one.
     */
    private var rewardAd: CommonAdTools? = null
    private var interstitialAd: CommonAdTools? = null
    /**
     * The flag written by setAdRewarded; loadAdThenPlay and reset set it back to false.
     */
    private var sourceSwitching = false

    /** The loader of the unlock/download reward ad and of the interstitial after it (read by AdVideoCallback / AdShowCallback). */
    val rewardAdTools: CommonAdTools? get() = rewardAd
    val adTools: CommonAdTools? get() = interstitialAd

    /** Set once the reward ad has failed and the flow moved on; a reward ad loading late is then not shown. */
    fun setAdRewarded(rewarded: Boolean) { sourceSwitching = rewarded }

    /**
     * Returns the flag from setAdRewarded, so true means the reward ad already failed and the flow
     * has moved on.
     */
    fun shouldSkipAd(): Boolean = sourceSwitching

    // ══════════════════════════════════════════════════════════
    // 公开 API
    // ══════════════════════════════════════════════════════════

    fun getVideoCategory(): Int = videoDetail?.category ?: 2

    /**
     * Same value as getCurrentPlayInfo.
     */
    fun getSelectedPlayInfo(): PlayInfoResponse? = currentPlayInfo

    /**
     * Returns 0 when no source has been chosen yet.
     */
    fun getCurrentSourceId(): Int = currentPlayInfo?.id ?: 0

    /**
     * Null when no source is chosen or no episode of that source is flagged isPlaying.
     */
    fun getPlayingEpisode(): EpisodesResponse? =
        currentPlayInfo?.episodes?.find { it.isPlaying }

    /**
     * Falls back to 0 when no episode is flagged. For example, a flag on index 3 gives 3, and no
     * flag at all gives 0, the first episode.
     */
    fun getPlayingEpisodeIndex(): Int {
        val index = currentPlayInfo?.episodes?.indexOfFirst { it.isPlaying } ?: -1
        return if (index >= 0) index else 0
    }

    fun getVideoDetailModel(): CommonVideoEntity? = videoDetail

    fun getHistory(): HistoryEntity? = history

    /** Where the player starts: the watched position restored for the playing episode. */
    fun getSkipTime(): Long = playbackPosition

    /** Whether the server marks episodes of this video as ad-locked (lockEps = how many). */
    fun isLockEps(lockEps: Int): Boolean = lockEps > 0

    /**
     * Matches the history entry by episode index only, without comparing sourceId, so an entry
     * saved while watching another source also counts. Returns 0 when there is no history or no
     * matching entry.
     */
    fun getWatchedStartPosition(): Long {
        return history?.episodeList
            ?.find { it.episode == getPlayingEpisodeIndex() }
            ?.startPosition ?: 0L
    }

    fun getPlaybackPosition(): Long = playbackPosition

    fun getCurrentPlayInfo(): PlayInfoResponse? = currentPlayInfo

    fun isInitialized(): Boolean = initialized

    fun setInitialized(v: Boolean) { initialized = v }

    fun setPlaybackPosition(pos: Long) { playbackPosition = pos }

    /**
     * getSourceInfo checks this value for null to decide whether history already chose a source.
     */
    fun setCurrentPlayInfo(info: PlayInfoResponse?) { currentPlayInfo = info }

    fun setVideoDetailModel(model: CommonVideoEntity?) { videoDetail = model }

    // ══════════════════════════════════════════════════════════
    // 广告管理
    // ══════════════════════════════════════════════════════════

    private fun isAdReady(position: Int): Boolean {
        // Zero or a negative position is never ready. Any positive position gives the same answer:
        // true when either of two ad records is stored in the ad database.
        if (position <= 0) return false
        // The query runs on the calling thread; applyEpisodeLockState calls this from
        // Dispatchers.IO.
        val dao = AdRoomUtils.getInstance().adDao()
        return dao.findByAdId(1100000003L) != null || dao.findByAdId(1100000004L) != null
    }

    /**
     * Tries the reward ad first. If it fails, the interstitial is requested instead, and
     * loadComplete runs when whichever ad closes or when the interstitial also fails. adType 0
     * selects one pair of ad ids; any other value selects the other pair.
     */
    fun loadAdThenPlay(activity: Activity, adType: Int, loadComplete: () -> Unit) {
        sourceSwitching = false
        loadRewardAd(
            activity,
            adType,
            { loadInterstitialAd(activity, adType, loadComplete) },
            { loadComplete() }
        )
    }

    // 第一个广告加载失败时改为加载第二个广告
    private fun loadRewardAd(
        activity: Activity,
        adType: Int,
        onFailed: (Int) -> Unit,
        loadComplete: () -> Unit
    ) {
        // A new loader on each call; the request passes a different ad id depending on adType.
        rewardAd = CommonAdTools()
        rewardAd!!.requestAd(
            activity,
            if (adType == 0) 1100000003L else 1100000005L,
            object : AdCallback() {
                override fun onAdLoaded() {
                    // Shows the ad as soon as it loads, on the activity that was passed in.
                    rewardAd?.resumeAd(activity)
                }

                override fun onAdFailed(code: Int) {
                    // The failure code goes to onFailed. loadAdThenPlay's handler ignores the code
                    // and moves on to the interstitial.
                    onFailed(code)
                }

                override fun onAdClosed() {
                    // Closing the reward ad ends the chain, so no interstitial follows a reward ad
                    // that was shown.
                    loadComplete()
                }
            }
        )
    }

    private fun loadInterstitialAd(activity: Activity, adType: Int, loadComplete: () -> Unit) {
        interstitialAd = CommonAdTools()
        interstitialAd!!.requestAd(
            activity,
            if (adType == 0) 1100000004L else 1100000006L,
            object : AdCallback() {
                override fun onAdLoaded() {
                    interstitialAd?.resumeAd(activity)
                }

                override fun onAdFailed(code: Int) {
                    // A failed interstitial still calls loadComplete, so playback starts even when
                    // neither ad could be loaded.
                    loadComplete()
                }

                override fun onAdClosed() {
                    loadComplete()
                }
            }
        )
    }

    // ══════════════════════════════════════════════════════════
    // 视频详情 (网络层)
    // ══════════════════════════════════════════════════════════

    fun getVideoDetail(videoId: Long, callback: ResultCallback<CommonVideoEntity>) {
        // Runs in viewModelScope, so the work is cancelled when the ViewModel is cleared, and the
        // callback is invoked on the main dispatcher.
        viewModelScope.launch {
            try {
                var videoModel = getLocalVideoDetail(videoId)
                // 本地缓存不完整时请求完整详情
                if (videoModel == null || videoModel.version == 0 || videoModel.sourcePlayList.isNullOrEmpty()) {
                    // The row counts as incomplete when it is missing, has version 0, or has no
                    // sources. For example, a row with version 1 but an empty sourcePlayList still
                    // goes to the network. The result is null when offline.
                    videoModel = getFullVideoDetail(videoId)
                }
                // Both a null result (offline, no response or an exception) and the 444
                // placeholder end in load_failed.
                if (videoModel == null || videoModel.code == 444) {
                    callback.onError(AppHelper.getStringResource(R.string.load_failed))
                    return@launch
                }
                // The favorite state is not taken from the cached row; it is counted again from
                // the favorite table on every call.
                val favoriteCount = withContext(Dispatchers.IO) {
                    WebPlayerRoomUtils.getInstance().favoriteDao.countByVideoId(videoId)
                }
                // A null count is treated as not favorite.
                videoModel.isInFavorite = (favoriteCount ?: 0L) > 0L
                setVideoDetailModel(videoModel)
                callback.onSuccess(videoModel)
            } catch (e: Exception) {
                e.printStackTrace()
                callback.onError(AppHelper.getStringResource(R.string.load_failed))
            }
        }
    }

    /**
     * Refreshes the sources of an already loaded detail, then chooses the source, episode and
     * start position, updates lock flags and stores the model. The callback receives the entity
     * returned by getVideoDetailPart.
     */
    fun getSourceInfo(videoModel: CommonVideoEntity, callback: ResultCallback<CommonVideoEntity>) {
        viewModelScope.launch {
            try {
                // This is the same object as videoModel, updated in place, except when re-login
                // fails. Then it is a new entity with code 444 and no sources, which ends in
                // no_play_source below.
                val videoDetail = getVideoDetailPart(videoModel)
                val sourcePlayList = videoDetail.sourcePlayList
                // Fails when no source has any episode; for example, three sources that all have
                // empty episode lists.
                if (sourcePlayList.isNullOrEmpty() || sourcePlayList.all { it.episodes.isNullOrEmpty() }) {
                    callback.onError(AppHelper.getStringResource(R.string.no_play_source))
                    return@launch
                }
                sortSourceByWeight(sourcePlayList)
                val historyDao = WebPlayerRoomUtils.getInstance().historyDao
                var currentEpisodePosition = 0
                // History is loaded again on each call, replacing any earlier value of the field.
                history = withContext(Dispatchers.IO) { historyDao.getByVideoId(videoModel.id) }
                val episodeList = history?.episodeList
                if (!episodeList.isNullOrEmpty()) {
                    // The entry with the newest updateTime decides what resumes; maxBy is safe
                    // here because the list was checked for emptiness.
                    val lastEpisode = episodeList.maxBy { it.updateTime }
                    // The episode exists only if its source id is still present and the stored
                    // index is within that source's episode list.
                    val episode = sourcePlayList.firstOrNull { it.id == lastEpisode.sourceId }
                        ?.episodes?.getOrNull(lastEpisode.episode)
                    if (episode == null) {
                        // 历史记录中的源已失效，改用集数足够的源并删除该条记录
                        val source = sourcePlayList.firstOrNull { lastEpisode.episode < it.episodes.size }
                        if (source != null) {
                            setCurrentPlayInfo(source)
                            currentEpisodePosition = lastEpisode.episode
                            setPlaybackPosition(lastEpisode.startPosition)
                        }
                        // The stale entry is removed and the row saved even when a replacement
                        // source was found.
                        history?.episodeList?.remove(lastEpisode)
                        withContext(Dispatchers.IO) { historyDao.insert(history) }
                    } else {
                        currentEpisodePosition = lastEpisode.episode
                        setPlaybackPosition(lastEpisode.startPosition)
                        setCurrentPlayInfo(sourcePlayList.firstOrNull { it.id == lastEpisode.sourceId })
                    }
                }
                // Runs when history chose nothing, whether there was no history or no source was
                // long enough. The first source with episodes is used, and currentEpisodePosition
                // stays 0.
                if (getCurrentPlayInfo() == null) {
                    setCurrentPlayInfo(sourcePlayList.firstOrNull { !it.episodes.isNullOrEmpty() })
                }
                dealWithEpisodeInfo(videoModel, this@VideoDetailViewModel, currentEpisodePosition)
                // Lock flags are recomputed only for the episode at currentEpisodePosition, then
                // the model is written to the cache.
                applyEpisodeLockState(currentEpisodePosition, videoModel)
                setVideoDetailModel(videoModel)
                callback.onSuccess(videoDetail)
            } catch (e: Exception) {
                e.printStackTrace()
                callback.onError(AppHelper.getStringResource(R.string.load_failed))
            }
        }
    }

    private suspend fun getLocalVideoDetail(videoId: Long): CommonVideoEntity? {
        return withContext(Dispatchers.IO) {
            // The row, with its sources restored from PlayInfoCache.
            loadVideoDetailFromLocal(videoId)
        }
    }

    private suspend fun getFullVideoDetail(videoId: Long): CommonVideoEntity? {
        // Offline or proxied connections return null without making a request.
        if (NetworkUtils.isBehindProxy() || !NetworkUtils.isConnected()) return null
        try {
            val appId = getAppId()
            val timestamp = getServerTime()
            // The signature covers videoId, app id, secret, server time and salt;
            // getVideoDetailPart also includes the version.
            val sign = AppHelper.md5Lowercase(videoId, appId, getAppSecret(), timestamp, getSignSalt())
            val request = VideoDetailRequest(appId, timestamp, sign)
            request.id = videoId
            val response = withContext(Dispatchers.IO) {
                RetrofitUtils.getInstance().createService(ApiService::class.java)
                    .fetchVideoDetail(videoId, buildCommonRequest(request))
            } ?: return null
            if (response.code != 444) {
                val videoDetail = decodeResponse(
                    getLogPrefix(18),
                    response,
                    CommonVideoEntity::class.java
                ) ?: return null
                // The sources come with the full detail, encrypted in playInfo.
                videoDetail.sourcePlayList = parsePlayInfoList(videoId, videoDetail.playInfo)
                // The encrypted string is dropped once it is parsed. Version 1 marks the row as
                // complete, so getVideoDetail will not fetch it again while it has sources.
                videoDetail.playInfo = null
                videoDetail.version = 1
                saveVideoToCache(videoDetail)
                return videoDetail
            }
            // 444 表示需要重新登录，登录成功后重试
            val loginResponse = parseLoginResponse(getTokenResponse())
            // Empty login data produces the 444 placeholder; any other result leads to one more
            // attempt of the whole request.
            if (TextUtils.isEmpty(loginResponse?.data)) {
                val expired = CommonVideoEntity()
                expired.code = 444
                return expired
            }
            return getFullVideoDetail(videoId)
        } catch (e: Exception) {
            e.printStackTrace()
            return null
        }
    }

    private suspend fun getVideoDetailPart(localVideoDetail: CommonVideoEntity): CommonVideoEntity {
        // Offline or proxied connections return the local detail unchanged.
        if (NetworkUtils.isBehindProxy() || !NetworkUtils.isConnected()) return localVideoDetail
        try {
            val appId = getAppId()
            val timestamp = getServerTime()
            val videoId = localVideoDetail.id
            val version = localVideoDetail.version
            // The cached version goes into both the signature and the request body.
            val sign = AppHelper.md5Lowercase(videoId, version, appId, getAppSecret(), timestamp, getSignSalt())
            val request = VideoDetailRequest(appId, timestamp, sign)
            request.id = videoId
            request.version = version
            val result = withContext(Dispatchers.IO) {
                RetrofitUtils.getInstance().createService(ApiService::class.java)
                    .getVideoDetailPart(buildCommonRequest(request))
            } ?: return localVideoDetail
            if (result.code != 444) {
                val partDetail = decodeResponse(
                    getLogPrefix(19),
                    result,
                    PartVideoDetailResponse::class.java
                ) ?: return localVideoDetail
                // errCode -1 leaves the local fields as they were and skips the save. Any other
                // code overwrites sources, version, eps, subtitle, progress and lockEps; sources
                // become null if playInfo is empty or cannot be decrypted.
                if (partDetail.errCode != -1) {
                    localVideoDetail.sourcePlayList = parsePlayInfoList(videoId, partDetail.data?.playInfo)
                    localVideoDetail.version = partDetail.vodVersion
                    localVideoDetail.eps = partDetail.data?.eps ?: 0
                    localVideoDetail.subtitle = partDetail.data?.subtitle
                    localVideoDetail.update_progress = partDetail.data?.update_progress
                    localVideoDetail.lockEps = partDetail.data?.lockEps ?: 0
                    saveVideoToCache(localVideoDetail)
                }
                return localVideoDetail
            }
            // 444 表示需要重新登录，登录成功后重试
            val loginResponse = parseLoginResponse(getTokenResponse())
            if (TextUtils.isEmpty(loginResponse?.data)) {
                val expired = CommonVideoEntity()
                expired.code = 444
                return expired
            }
            return getVideoDetailPart(localVideoDetail)
        } catch (e: Exception) {
            // Any exception returns the local detail, so callers carry on with the cached sources.
            return localVideoDetail
        }
    }

    private suspend fun saveVideoToCache(entity: CommonVideoEntity) {
        withContext(Dispatchers.IO) {
            // At most 50 details are kept; the sources live in PlayInfoCache.
            updateVideoDetailVersionCoroutine(entity)
        }
    }

    /**
     * Restores source, position and isPlaying flags from the newest history entry without a
     * network call. Unlike getSourceInfo, it does not fall back to another source when that entry
     * is stale; it only deletes the entry.
     */
    suspend fun initiatePlayInfoByHistory(videoModel: CommonVideoEntity) {
        val historyDao = WebPlayerRoomUtils.getInstance().historyDao
        history = withContext(Dispatchers.IO) { historyDao.getByVideoId(videoModel.id) }
        val episodeList = history?.episodeList
        if (episodeList.isNullOrEmpty()) return
        val lastEpisode = episodeList.maxBy { it.updateTime }
        val episode = videoModel.sourcePlayList?.firstOrNull { it.id == lastEpisode.sourceId }
            ?.episodes?.getOrNull(lastEpisode.episode)
        if (episode != null) {
            playbackPosition = lastEpisode.startPosition
            val source = videoModel.sourcePlayList?.firstOrNull { it.id == lastEpisode.sourceId }
            currentPlayInfo = source
            // Only the chosen source has its flags rewritten. For example, a stored episode of 2
            // makes index 2 true and every other index false.
            source?.episodes?.forEachIndexed { index, ep ->
                ep.isPlaying = index == lastEpisode.episode
            }
            return
        }
        // 历史记录中的集已不存在，删除该条记录
        history?.episodeList?.remove(lastEpisode)
        withContext(Dispatchers.IO) { historyDao.insert(history) }
    }

    /**
     * position is the episode index and pos the playback position. Each episode index holds at
     * most one entry, and the source id stored with it is always the current one.
     */
    fun updateVideoHistory(position: Int, pos: Long, isShortVideo: Boolean = false) {
        viewModelScope.launch {
            try {
                // The first save builds the row from the current detail; videoId is 0 if no detail
                // is loaded.
                if (history == null) {
                    history = HistoryEntity()
                    history?.videoId = getVideoDetailModel()?.id ?: 0L
                    history?.name = getVideoDetailModel()?.name
                    history?.pic = getVideoDetailModel()?.pic
                    history?.skitsStatus = if (isShortVideo) 1 else 0
                    history?.episodeList = ArrayList()
                    val ep = VideoEpisodeEntity()
                    ep.sourceId = getCurrentPlayInfo()?.id ?: 0
                    ep.episode = position
                    ep.startPosition = pos
                    ep.updateTime = System.currentTimeMillis()
                    history?.episodeList?.add(ep)
                } else {
                    // Entries are looked up by episode index alone. For example, watching episode
                    // 3 on another source overwrites that entry's sourceId rather than adding a
                    // second entry.
                    val ep = history?.episodeList?.firstOrNull { it.episode == position }
                    if (ep == null) {
                        val newEp = VideoEpisodeEntity()
                        newEp.sourceId = getCurrentPlayInfo()?.id ?: 0
                        newEp.episode = position
                        newEp.startPosition = pos
                        newEp.updateTime = System.currentTimeMillis()
                        history?.episodeList?.add(newEp)
                    } else {
                        ep.sourceId = getCurrentPlayInfo()?.id ?: 0
                        ep.episode = position
                        ep.startPosition = pos
                        ep.updateTime = System.currentTimeMillis()
                    }
                }
                // Row-level fields repeat the values of the latest save.
                history?.watchedSourceId = getCurrentPlayInfo()?.id ?: 0
                history?.watchedTime = pos
                history?.watchedEpisodePos = position
                history?.updateTime = System.currentTimeMillis()
                WebPlayerRoomUtils.getInstance().historyDao.insert(history)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    /**
     * The first lambda returns 444 when the version check answers 444, null when an upgrade is
     * flagged, and otherwise the cached recommendation. That cached value is already sent to the
     * callback there, and a network result, if one arrives, is sent again through the wrapper
     * below.
     */
    fun getVideoRecommend(videoId: Int, callback: ResultCallback<VideoRecommendEntity>) {
        val recommendDao = WebPlayerRoomUtils.getInstance().videoRecommendDao
        doBaseHttp(
            17,
            {
                val versionResponse = getVersion(1000400003)
                if (versionResponse.code == 444) return@doBaseHttp 444
                if (versionResponse.isUpgrade) return@doBaseHttp null
                val recommend = withContext(Dispatchers.IO) { recommendDao.getByGenreId(videoId) }
                if (recommend != null) {
                    callback.onSuccess(recommend)
                }
                recommend
            },
            {
                val appId = getAppId()
                val timestamp = getServerTime()
                val sign = AppHelper.md5Lowercase(videoId, appId, getAppSecret(), timestamp, getSignSalt())
                val detailRequest = VideoDetailRequest(appId, timestamp, sign)
                // videoId is an Int in this method and is widened to Long for the request.
                detailRequest.id = videoId.toLong()
                RetrofitUtils.getInstance().createService(ApiService::class.java)
                    .getVideoRecommend(videoId, buildCommonRequest(detailRequest))
            },
            object : ResultCallback<VideoRecommendEntity> {
                override fun onSuccess(data: VideoRecommendEntity) {
                    // The network result is stored in the recommend table before it is passed on.
                    recommendDao.insert(data)
                    callback.onSuccess(data)
                }

                override fun onError(msg: String) {
                    callback.onError(msg)
                }
            }
        )
    }

    /**
     * Whether the download screen must show its ad first (the download ad slots' next show time
     * has come), as hasDownloadAdCoroutine decides from the stored ad records.
     */
    fun checkAppVersion(success: (Boolean) -> Unit) {
        viewModelScope.launch {
            hasDownloadAdCoroutine(success)
        }
    }

    // ══════════════════════════════════════════════════════════
    // 集数解锁
    // ══════════════════════════════════════════════════════════

    suspend fun applyEpisodeLockState(episode: Int, model: CommonVideoEntity) {
        // For each source, only the entry at index episode is touched. Its flag stays true only if
        // it was already true and isAdReady agrees; false is never turned into true. For example,
        // episode 0 always clears the flag, because isAdReady(0) is false.
        withContext(Dispatchers.IO) {
            model.sourcePlayList?.forEach { source ->
                source.episodes?.forEachIndexed { index, ep ->
                    if (index == episode) {
                        ep.isShowLockAd = ep.isShowLockAd && isAdReady(index)
                    }
                }
            }
            // Saves the whole model, including the changed flags.
            saveVideoToCache(model)
        }
    }

    // ══════════════════════════════════════════════════════════
    // 收藏管理
    // ══════════════════════════════════════════════════════════

    fun toggleFavorite(isShortVideo: Boolean = false): Boolean {
        // Flips the flag in memory first, then inserts or deletes the favorite row by video id on
        // the calling thread. Returns the new state, or false when no detail is loaded.
        videoDetail?.let { v ->
            v.isInFavorite = !v.isInFavorite
            if (v.isInFavorite) {
                val entity = FavoriteEntity()
                entity.videoId = v.id
                entity.name = v.name
                entity.pic = v.pic
                entity.skitsStatus = if (isShortVideo) 1 else 0
                entity.description = v.description
                entity.updateTime = System.currentTimeMillis()
                WebPlayerRoomUtils.getInstance().favoriteDao.insert(entity)
            } else {
                WebPlayerRoomUtils.getInstance().favoriteDao.deleteByVideoId(v.id)
            }
        }
        return videoDetail?.isInFavorite == true
    }

    // ══════════════════════════════════════════════════════════
    // 源选择 & 顺序
    // ══════════════════════════════════════════════════════════

    suspend fun sortSourceByWeight(sourcePlayList: ArrayList<PlayInfoResponse>) {
        // When enabled, sources are sorted by ascending id before weights are assigned; otherwise
        // the server's order is kept.
        if (BaseApplication.isSourceSortEnabled()) {
            sourcePlayList.sortBy { it.id }
        }
        val size = sourcePlayList.size
        // Default weights count down from the size, for example 3, 2, 1 for three sources, so the
        // current order is kept when nothing overrides it.
        sourcePlayList.forEachIndexed { index, source ->
            source.weight = size - index
        }
        // With no home row, the method returns with the default weights, and the list is already
        // in descending weight order.
        val homeEntity = withContext(Dispatchers.IO) {
            WebPlayerRoomUtils.getInstance().homeDao.all?.firstOrNull()
        } ?: return
        // 用首页配置中的权重覆盖默认权重
        homeEntity.analysis?.filter { it.weight > 0 }?.forEach { analysis ->
            sourcePlayList.firstOrNull { it.id == analysis.sourceId }?.weight = analysis.weight
        }
        // Only sources whose id matches an analysis entry with a positive weight are overridden.
        // The sort is stable, so equal weights keep their earlier order. For example, with weights
        // 3, 2, 1, setting the last source to 5 moves it to the front.
        sourcePlayList.sortByDescending { it.weight }
    }

    /**
     * Refills the queue when it is empty, so this always returns one of 0, 1 or 2; after all
     * orders were popped, it returns 0.
     */
    fun getCurrentSourceOrder(): Int {
        if (sourceOrder.isEmpty()) {
            resetSourceOrder()
        }
        return sourceOrder.first()
    }

    fun resetSourceOrder() {
        sourceOrder.clear()
        sourceOrder.add(0)
        sourceOrder.add(1)
        sourceOrder.add(2)
    }

    /**
     * Drops the current order and returns the next one. From a fresh queue the calls give 1, then
     * 2, then -1, and keep giving -1 until the queue is reset.
     */
    fun popNextSourceOrder(): Int {
        if (sourceOrder.isEmpty()) return -1
        sourceOrder.removeAt(0)
        if (sourceOrder.isEmpty()) return -1
        return sourceOrder.first()
    }

    /**
     * Clears the lock flag at the playing index in every source, not only in the current one.
     */
    fun clearLockAdFlag() {
        videoDetail?.sourcePlayList?.forEach { source ->
            source.episodes?.forEachIndexed { i, ep ->
                if (i == getPlayingEpisodeIndex() && ep.isShowLockAd) {
                    ep.isShowLockAd = false
                }
            }
        }
    }

    /**
     * Matches by episode index alone, across all sources.
     */
    fun hasEpisodeInHistory(episode: Int): Boolean {
        val h = history ?: return false
        if (h.episodeList.isNullOrEmpty()) return false
        return h.episodeList!!.any { it.episode == episode }
    }

    /**
     * Clears playback state and ad state, destroying both ad loaders; videoDetail is kept.
     */
    fun reset() {
        initialized = false
        currentPlayInfo = null
        playbackPosition = 0
        history = null
        sourceSwitching = false
        rewardAd?.destroyAdLoader()
        interstitialAd?.destroyAdLoader()
        resetSourceOrder()
    }

    /**
     * Runs reset so the ad loaders are destroyed when the ViewModel goes away.
     */
    override fun onCleared() {
        super.onCleared()
        reset()
    }

    // ══════════════════════════════════════════════════════════
    // 缓存解析
    // ══════════════════════════════════════════════════════════

    private fun parsePlayInfoList(videoId: Long, encodeStr: String?): java.util.ArrayList<PlayInfoResponse>? {
        // A null or empty input returns null without attempting to decrypt.
        if (TextUtils.isEmpty(encodeStr)) return null
        return try {
            // Decrypts with the stored key string; a null or empty result returns null.
            var queryStr = CryptoUtils.decryptAesWithKey(encodeStr!!, AppHelper.getStoredString())
            if (queryStr == null || TextUtils.isEmpty(queryStr)) return null
            val type = object : TypeToken<java.util.ArrayList<PlayInfoResponse?>?>() {}.type
            val list = Gson().fromJson<java.util.ArrayList<PlayInfoResponse>>(queryStr, type)
            // The decrypted JSON is cached under videoId only after parsing succeeds; a parse
            // exception skips the save and returns null.
            PlayInfoCache.savePlayInfo(videoId, queryStr)
            list
        } catch (e: Exception) {
            e.printStackTrace()
            null
        }
    }
}
