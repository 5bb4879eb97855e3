/*
 * Loads a video's detail for a playback screen: it reads the Room-cached entity, refreshes it with
 * a partial or full signed network request, and reports the result through a ResultCallback. The
 * load runs in viewModelScope in a fixed order: cache read, network refresh (with a token fetch
 * and retry when the response code is 444), play-list decryption, weight sorting, history-based
 * episode selection, progress handling, then a favourite lookup. The fields videoDetail,
 * currentSource, history and playPosition are shared with the getters, the history updater and the
 * lock-ad helper, so they only describe the video once getVideoDetail has succeeded. Ad playback
 * chains two CommonAdTools requests, and resetState, also run from onCleared, clears the playback
 * state and destroys both loaders.
 */
package viewmodel

import app.ad.utils.CommonAdTools
import android.app.Activity
import android.text.TextUtils
import androidx.lifecycle.viewModelScope
import com.blankj.utilcode.util.W_2
import com.obleza.adutils.db.AdRoomUtils
import com.obleza.webplayer.ResourceIds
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
import json.GenericType
import json.JsonConverter
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import network.ApiService
import network.ResultCallback
import network.RetrofitUtils
import app.tools.AppHelper
import app.tools.CryptoUtils
import app.tools.PlayInfoCache

/**
 * 视频详情页面的ViewModel
 * 主要负责视频详情数据的获取、播放状态管理和用户交互处理
 */
class VideoDetailViewModel2 : BaseViewModel() {

    // 视频详情实体数据
    private var videoDetail: CommonVideoEntity? = null

    // 当前选中的视频源
    private var currentSource: PlayInfoResponse? = null

    // 播放历史记录
    private var history: HistoryEntity? = null

    // 视频播放位置
    private var playPosition: Long = 0

    // 是否正在加载中
    private var loading = false

    // 是否已加载广告
    private var adLoaded: Boolean = false

    // 第一个广告加载器
    private var videoAdLoader: CommonAdTools? = null

    // 第二个广告加载器
    private var pauseAdLoader: CommonAdTools? = null

    // 待处理的索引队列
    private val pendingIndexes: ArrayList<Int> = arrayListOf(0, 1, 2)

    /**
     * 获取视频详情数据
     * @param videoId 视频ID
     * @param callback 获取结果回调
     */
    fun getVideoDetail(videoId: Long, callback: ResultCallback<CommonVideoEntity>) {
        // viewModelScope launches on the main dispatcher, so both callback methods are invoked
        // there; blocking work below is moved to Dispatchers.IO with withContext.
        viewModelScope.launch {
            // Any exception thrown in the steps below ends in the loadFailed failure callback,
            // never in onSuccess.
            try {
                // 先尝试从缓存获取
                var result = fetchVideoDetailById(videoId)

                // 判断缓存数据是否有效
                val isValid = (result != null
                        && result.version != 0
                        && !result.sourcePlayList.isNullOrEmpty())
                // A cached entity counts only if it exists, has a non-zero version and at least
                // one source; for example, a cached row with version 0 is ignored and the full
                // request runs instead of the cheaper partial one.
                if (isValid) {
                    // 缓存有效，尝试更新部分数据
                    result = getVideoDetailPart(result!!)
                } else {
                    // 缓存无效，从网络获取完整数据
                    result = getFullVideoDetail(videoId)
                }

                // 处理获取结果
                if (result != null && result.code != 444) {
                    // A code of 444 here is the marker entity that the fetch methods return when
                    // the token retry gets no data, so it is reported as loadFailed.
                    val sources = result.sourcePlayList
                    // 检查数据源是否有效
                    if (sources.isNullOrEmpty() || sources.none {
                            // The video is rejected when the source list is null or empty, or when
                            // every source has a null or empty episode list; one source with
                            // episodes is enough to continue.
                            !it.episodes.isNullOrEmpty()
                        }) {
                        // 数据源无效，返回错误
                        callback.onFailure(AppHelper.getStringResource(ResourceIds.StyleIds.noPlayableSource))
                    } else {
                        // 数据源有效，按权重排序
                        sortSourceByWeight(result)
                        // 设置当前选中源
                        currentSource = sources.firstOrNull()
                        // The first source's first episode is marked playing as a default;
                        // initiatePlayInfoByHistory may then switch currentSource and move the
                        // mark to the episode found in history.
                        currentSource?.episodes?.forEach { it.isPlaying = false }
                        currentSource?.episodes?.firstOrNull()?.isPlaying = true

                        // Cleared so a position from a previously loaded video is not reused;
                        // initiatePlayInfoByHistory overwrites it when history supplies a start
                        // position.
                        playPosition = 0
                        // Returns 0 when there is no usable history, otherwise the episode index
                        // from the latest history entry, which is then passed to saveProgress.
                        val episodeIndex = initiatePlayInfoByHistory(videoId, result)
                        saveProgress(result, episodeIndex)
                        // 检查是否已收藏
                        val favoriteTime = withContext(Dispatchers.IO) {
                            // A null or non-positive value from queryFavorite is treated as not
                            // favourite.
                            WebPlayerRoomUtils.getInstance().favoriteDao
                                .queryFavorite(videoId)
                        }
                        val isFavorite = (favoriteTime ?: 0) > 0
                        result.isInFavorite = isFavorite

                        // Stored only on this success path, so after a failed load
                        // getVideoDetail() still returns whatever was set before.
                        videoDetail = result
                        callback.onSuccess(result)
                    }
                } else {
                    // 获取失败，返回错误
                    callback.onFailure(AppHelper.getStringResource(ResourceIds.StyleIds.loadFailed))
                }
            } catch (e: Exception) {
                // 异常处理，返回错误
                e.printStackTrace()
                // Exceptions are printed and mapped to the same loadFailed message as a null
                // result.
                callback.onFailure(AppHelper.getStringResource(ResourceIds.StyleIds.loadFailed))
            }
        }
    }

    /**
     * 获取完整的视频详情
     * @param id 视频ID
     * @return 视频详情实体或null
     */
    private suspend fun getFullVideoDetail(id: Long): CommonVideoEntity? {
        // Every exception inside is printed and turned into null, which getVideoDetail reports as
        // loadFailed.
        try {
            // 检查网络状态
            if (W_2.K() || !W_2.L()) {
                // No request is made while W_2.K() is true or W_2.L() is false; the null result
                // makes getVideoDetail report loadFailed.
                return null
            }

            // 准备请求参数
            val appId = getAppId()
            val timestamp = getServerTime()
            // The argument order is part of the signature value; getVideoDetailPart uses the same
            // scheme with the version inserted after the id.
            val salt = AppHelper.md5Lowercase(id, appId, getAppSecret(), timestamp, getSignSalt())
            val baseRequest = VideoDetailRequest(appId, timestamp, salt)
            baseRequest.id = id

            // 发起网络请求
            val response = withContext(Dispatchers.IO) {
                // A null response from the service call ends the method with null through the
                // elvis return.
                val request = buildCommonRequest(baseRequest)
                RetrofitUtils.getLazyInstance()
                    .createService(ApiService::class.java)
                    .getVideoDetail(request)
            } ?: return null

            // Code 444 leads to a token request and then a recursive call, which builds a fresh
            // timestamp and signature instead of resending the old request.
            if (response.code != 444) {
                // 请求成功，解密响应数据
                val result = decodeResponse(
                    keyFor(18),
                    response,
                    CommonVideoEntity::class.java
                ) ?: return null
                // 解析源和视频播放信息
                result.sourcePlayList = parsePlayList(id, result.playInfo)
                // The encrypted string is dropped once parsed; sourcePlayList carries the decoded
                // sources, or null when decryption or parsing failed.
                result.playInfo = null
                // 保存视频详情
                saveVideoDetail(result)
                return result
            } else {
                // 请求被拒绝，尝试获取token
                val loginResponse = getTokenResponse()
                // A non-empty token data field triggers a full retry; otherwise an entity with
                // code 444 is returned so getVideoDetail can tell this failure apart from data.
                val tokenInfo = parseLoginResponse(loginResponse)
                // 检查token是否有效
                return if (tokenInfo?.data.isNullOrEmpty().not()) {
                    // token有效，递归重试
                    getFullVideoDetail(id)
                } else {
                    // token无效，返回错误响应
                    CommonVideoEntity().apply { code = 444 }
                }
            }
        } catch (e: Exception) {
            // 异常处理
            e.printStackTrace()
            // Unlike getVideoDetailPart, a failure here yields null, because there is no cached
            // entity to fall back on.
            return null
        }
    }

    /**
     * 从缓存获取视频详情
     * @param videoId 视频ID
     * @return 视频详情实体或null
     */
    private suspend fun fetchVideoDetailById(videoId: Long): CommonVideoEntity? = withContext(Dispatchers.IO) {
        // Runs the Room query on the IO dispatcher; the result is null when no row exists for the
        // id.
        val dao = WebPlayerRoomUtils.getInstance().videoDetailDao
        dao.getVideoDetailById(videoId)
    }

    /**
     * 获取部分视频详情数据
     * @param baseDetail 基础视频详情（缓存数据）
     * @return 更新后的视频详情实体
     */
    private suspend fun getVideoDetailPart(baseDetail: CommonVideoEntity): CommonVideoEntity? {
        // Any exception returns the cached baseDetail untouched, so a failed refresh still lets
        // the cached sources play.
        try {
            // 检查网络状态
            if (W_2.K() || !W_2.L()) {
                // Under the same W_2 conditions as the full fetch, the cached entity is returned
                // as it is, without a request.
                return baseDetail
            }

            // 准备请求参数
            val appId = getAppId()
            val timestamp = getServerTime()
            val videoId = baseDetail.id
            val version = baseDetail.version
            // Same signature scheme as the full request, with the cached version placed after the
            // video id.
            val salt =
                AppHelper.md5Lowercase(videoId, version, appId, getAppSecret(), timestamp, getSignSalt())
            val baseRequest = VideoDetailRequest(appId, timestamp, salt)
            baseRequest.id = videoId
            baseRequest.version = version

            // 发起网络请求
            val response = withContext(Dispatchers.IO) {
                val service = RetrofitUtils.getLazyInstance()
                    .createService(ApiService::class.java)
                val request = buildCommonRequest(baseRequest)
                service.getVideoDetailPart(request)
            } ?: return null

            // Handling of code 444 matches getFullVideoDetail: fetch a token, then retry the
            // partial request or return the 444 marker.
            if (response.code != 444) {
                // 请求成功，解密响应数据
                val result = decodeResponse(
                    keyFor(19),
                    response,
                    PartVideoDetailResponse::class.java
                ) ?: return null
                // 检查错误码
                if (result.errCode != -1) {
                    // 解析源和视频播放信息
                    baseDetail.sourcePlayList = parsePlayList(videoId, result.data?.playInfo)
                    // The new vodVersion is kept so the next partial request sends it; missing eps
                    // and lockEps fall back to 0, and a missing playInfo leaves sourcePlayList
                    // null, which getVideoDetail rejects as having no playable source.
                    baseDetail.version = result.vodVersion
                    baseDetail.eps = result.data?.eps ?: 0
                    baseDetail.subtitle = result.data?.subtitle
                    baseDetail.update_progress = result.data?.update_progress
                    baseDetail.lockEps = result.data?.lockEps ?: 0

                    // 保存更新后的视频详情
                    saveVideoDetail(baseDetail)
                }
                // Returned whether or not errCode was -1; with -1 the cached fields are left
                // unchanged and nothing is saved.
                return baseDetail
            } else {
                // 请求被拒绝，尝试获取token
                val loginResponse = getTokenResponse()
                // If no token data comes back, the 444 marker replaces the cached entity, so the
                // caller reports loadFailed even though cache existed.
                val tokenInfo = parseLoginResponse(loginResponse)
                // 检查token是否有效
                return if (tokenInfo?.data.isNullOrEmpty().not()) {
                    // token有效，递归重试
                    getVideoDetailPart(baseDetail)
                } else {
                    // token无效，返回错误响应
                    CommonVideoEntity().apply { code = 444 }
                }
            }
        } catch (_: Exception) {
            // 异常处理
            return baseDetail
        }
    }

    /**
     * 解密并解析播放源列表
     * @param videoId 视频ID
     * @param playInfo 加密的播放信息
     * @return 播放源列表或null
     */
    fun parsePlayList(videoId: Long, playInfo: String?): ArrayList<PlayInfoResponse>? {
        // Null or empty input gives null without touching CryptoUtils.
        if (TextUtils.isEmpty(playInfo)) {
            return null
        }
        try {
            // Decrypts with the key from AppHelper.getPlayInfoKey(); a null or empty plaintext
            // also yields null.
            val decoded = CryptoUtils.decrypt(playInfo, AppHelper.getPlayInfoKey())
            if (decoded != null && !TextUtils.isEmpty(decoded)) {
                // The anonymous GenericType subclass keeps the ArrayList<PlayInfoResponse> element
                // type available to JsonConverter at runtime.
                val type = object : GenericType<ArrayList<PlayInfoResponse>>() {}.type
                val list = JsonConverter().fromJson(decoded, type) as ArrayList<PlayInfoResponse>
                // 缓存解密后的播放信息
                PlayInfoCache.save(videoId, decoded)
                return list
            }
            return null
        } catch (e: Exception) {
            e.printStackTrace()
            return null
        }
    }

    /**
     * 保存视频详情到本地数据库
     * @param videoDetail 视频详情实体
     */
    private suspend fun saveVideoDetail(videoDetail: CommonVideoEntity) {
        // Writes through the Room DAO on the IO dispatcher; both fetch paths call this after
        // updating the entity.
        withContext(Dispatchers.IO) {
            // 更新视频详情版本
            WebPlayerRoomUtils.getInstance()
                .videoDetailDao.updateVideoDetail(videoDetail)
        }
    }

    /**
     * 根据权重排序视频源
     * @param videoDetail 视频详情实体
     */
    private suspend fun sortSourceByWeight(videoDetail: CommonVideoEntity) {
        // 满足条件时先按剧集规则排序
        if (BaseApplication.isDebug()) {
            // Only in debug builds, the list is first ordered by EpisodeCountComparator, and that
            // order then decides the base weights below.
            val sourcePlayList = videoDetail.sourcePlayList
            if (!sourcePlayList.isNullOrEmpty() && sourcePlayList.size > 1) {
                sourcePlayList.sortWith(EpisodeCountComparator())
            }
        }

        // 按返回顺序设置基础权重
        val sourcePlayList = videoDetail.sourcePlayList
        // Base weights follow list position: with three sources the weights become 3, 2 and 1, so
        // the earliest source weighs most.
        val sourceLength = sourcePlayList?.size ?: 0
        sourcePlayList?.forEachIndexed { index, item ->
            item.weight = sourceLength - index
        }

        // 获取动态权重配置
        val homeEntity = withContext(Dispatchers.IO) {
            val apiVersionDao =
                WebPlayerRoomUtils.getInstance().homeDao
            // Uses only the first homeDao row; with no row the method returns early, leaving the
            // base weights and the list order as they are.
            apiVersionDao.all?.firstOrNull()
        } ?: return

        // 应用动态权重
        homeEntity.analysis?.filter {
            // Only positive configured weights replace base weights, and entries whose sourceId
            // matches no source are ignored; for example, weights 3, 2, 1 with an entry of 5 for
            // the third source become 3, 2, 5 before sorting.
            it.weight > 0
        }?.forEach {
            val source = videoDetail.sourcePlayList?.find { s -> s.id == it.sourceId }
            source?.weight = it.weight
        }

        // 按权重排序
        if (!sourcePlayList.isNullOrEmpty() && sourcePlayList.size > 1) {
            // WeightComparator decides the final order that getVideoDetail relies on when it takes
            // the first source.
            sourcePlayList.sortWith(WeightComparator())
        }
    }

    /**
     * 获取视频详情
     * @return 视频详情实体
     */
    fun getVideoDetail(): CommonVideoEntity? {
        return videoDetail
    }

    /**
     * 获取视频分类
     * @return 视频分类，无视频详情时为2
     */
    fun getVideoCategory(): Int {
        // Falls back to category 2 while no detail is loaded.
        return videoDetail?.category ?: 2
    }

    /**
     * 获取当前选中的视频源
     * @return 当前视频源
     */
    fun getSelectedSource(): PlayInfoResponse? {
        return currentSource
    }

    /**
     * 获取根据历史记录计算的播放位置
     * @return 播放位置
     */
    fun getStartPositionForEpisode(): Long {
        if (history == null) {
            // Without history there is no saved offset, so playback starts at 0.
            return 0
        }
        // Matches history entries only by episode index, not by source, against the index
        // findPlayingIndex currently reports.
        val episode = history?.episodeList
            ?.find { it.episode == findPlayingIndex() }
        return episode?.startPosition ?: 0
    }

    /**
     * 获取当前视频源
     * @return 当前视频源
     */
    fun getCurrentSource(): PlayInfoResponse? {
        return currentSource
    }

    /**
     * 设置当前视频源
     * @param source 视频源实体
     */
    fun setCurrentSource(source: PlayInfoResponse?) {
        currentSource = source
    }

    /**
     * 获取视频播放位置
     * @return 播放位置
     */
    fun getPlayPosition(): Long {
        return playPosition
    }

    /**
     * 设置视频播放位置
     * @param position 播放位置
     */
    fun setPlayPosition(position: Long) {
        playPosition = position
    }

    /**
     * 根据播放历史初始化播放信息
     * @param id 视频ID
     * @param videoDetail 视频详情
     * @return 播放集数索引
     */
    private suspend fun initiatePlayInfoByHistory(
        id: Long, videoDetail: CommonVideoEntity
    ): Int {
        // Besides returning an index, this sets the history, currentSource and playPosition fields
        // as side effects.
        val dao = WebPlayerRoomUtils.getInstance().historyDao

        // 从数据库获取播放历史
        history = withContext(Dispatchers.IO) {
            dao.getByVideoId(id)
        }

        // 检查播放历史是否有效
        if (history == null
            || history!!.episodeList.isNullOrEmpty()
        ) {
            return 0
        }

        // 获取最近观看的集数
        val episode = history!!.episodeList?.maxByOrNull { it.updateTime }!!
        val source = videoDetail.sourcePlayList
            ?.find { it.id == episode.sourceId }
        // getOrNull turns an index beyond the recorded source's episode list into null instead of
        // throwing.
        val episodeItem = source?.episodes?.getOrNull(episode.episode)

        // When the recorded source still has that episode, it becomes current with that episode
        // marked, and the method returns early without changing history.
        if (episodeItem != null) {
            // 当前源中存在该集数
            currentSource =
                videoDetail.sourcePlayList
                    ?.find { it.id == episode.sourceId }
            currentSource?.episodes?.forEachIndexed { index, item ->
                item.isPlaying = (index == episode.episode)
            }
            playPosition = episode.startPosition
            return episode.episode
        } else if (videoDetail.sourcePlayList
                ?.find { (it.episodes?.size ?: 0) > episode.episode } != null
        ) {
            // 在其他源中找到该集数
            currentSource =
                videoDetail.sourcePlayList
                    ?.find { (it.episodes?.size ?: 0) > episode.episode }
            // Otherwise the first source, in sorted order, with more episodes than the recorded
            // index is used; for example, a recorded index 7 needs a source with at least 8
            // episodes.
            currentSource?.episodes?.forEachIndexed { index, item ->
                item.isPlaying = (index == episode.episode)
            }
            playPosition = episode.startPosition
        }

        // 移除该条历史记录并保存
        history!!.episodeList?.remove(episode)
        // The recorded entry is removed and the history row rewritten on IO in both fallback
        // cases, including when no source has the episode; the recorded index is still returned.
        withContext(Dispatchers.IO) {
            dao.insert(history!!)
        }

        return episode.episode
    }

    /**
     * 切换收藏状态
     * @param addSkits 是否添加到剧集收藏
     * @return 收藏状态
     */
    fun toggleFavorite(addSkits: Boolean = false): Boolean {
        // With no detail loaded nothing is toggled and the method returns false.
        videoDetail?.let {
            // 切换收藏状态
            it.isInFavorite = !it.isInFavorite
            if (it.isInFavorite) {
                // 添加到收藏
                val entity = FavoriteEntity()
                entity.videoId = it.id
                entity.name = it.name
                entity.pic = it.pic
                // A value of 1 is stored when addSkits is true, otherwise 0; updateVideoHistory
                // uses the same mapping.
                entity.skitsStatus = if (addSkits) 1 else 0
                entity.description = it.description
                entity.updateTime = System.currentTimeMillis()
                
                // These favourite DAO calls run on the calling thread, not in a withContext block.
                WebPlayerRoomUtils.getInstance()
                    .favoriteDao.insert(entity)
            } else {
                // 从收藏中移除
                WebPlayerRoomUtils.getInstance()
                    .favoriteDao.deleteByVideoId(it.id)
            }
        }
        return videoDetail?.isInFavorite ?: false
    }

    /**
     * 设置加载状态
     * @param isLoading 是否正在加载
     */
    fun setLoading(isLoading: Boolean) {
        loading = isLoading
    }

    /**
     * 获取加载状态
     * @return 是否正在加载
     */
    fun getLoading(): Boolean {
        return loading
    }

    /**
     * 设置视频详情
     * @param video 视频详情实体
     */
    fun setVideoDetail(video: CommonVideoEntity?) {
        videoDetail = video
    }

    /**
     * 获取下一个待处理的索引
     * @return 待处理索引
     */
    fun nextPendingIndex(): Int {
        // The queue starts as [0, 1, 2]; each call drops its head and returns the last remaining
        // value, so successive calls give 2, 2, -1 and then -1 until resetPendingIndexes refills
        // it.
        if (pendingIndexes.isEmpty()) return -1
        pendingIndexes.removeAt(0)
        return if (pendingIndexes.isEmpty()) {
            -1
        } else {
            pendingIndexes.last()
        }
    }

    /**
     * 获取当前待处理的索引
     * @return 待处理索引
     */
    fun peekPendingIndex(): Int {
        // Unlike nextPendingIndex, this refills an empty queue first, so it never returns -1 and
        // never removes anything.
        if (pendingIndexes.isEmpty()) {
            resetPendingIndexes()
        }
        return pendingIndexes.last()
    }

    /**
     * 重置待处理索引队列
     */
    fun resetPendingIndexes() {
        pendingIndexes.clear()
        pendingIndexes.add(0)
        pendingIndexes.add(1)
        pendingIndexes.add(2)
    }

    /**
     * 更新视频播放历史
     * @param index 集数索引
     * @param position 播放位置
     * @param addSkits 是否添加到剧集收藏
     */
    fun updateVideoHistory(index: Int, position: Long, addSkits: Boolean = false) {
        // Exceptions are printed and swallowed, so a failed history write is not reported to the
        // caller.
        viewModelScope.launch {
            try {
                // A new history row is built when none was loaded, such as on a first viewing or
                // after resetState.
                if (history == null) {
                    // 创建新的播放历史记录
                    history = HistoryEntity()
                    // With no detail loaded the row gets video id 0.
                    history!!.videoId = videoDetail?.id ?: 0L
                    history!!.name = videoDetail?.name
                    history!!.pic = videoDetail?.pic
                    history!!.skitsStatus = if (addSkits) 1 else 0
                    history!!.episodeList = ArrayList()

                    val episode = VideoEpisodeEntity()
                    episode.sourceId = currentSource?.id ?: 0
                    episode.episode = index
                    episode.startPosition = position
                    episode.updateTime = System.currentTimeMillis()
                    history!!.episodeList?.add(episode)
                } else {
                    // 更新现有历史记录
                    val episode =
                        history!!.episodeList?.find { it.episode == index }
                            ?: run {
                                // 如果找不到该集数，创建新的集数记录
                                val newEpisode =
                                    VideoEpisodeEntity()
                                newEpisode.sourceId = currentSource?.id ?: 0
                                newEpisode.episode = index
                                newEpisode.startPosition = position
                                newEpisode.updateTime = System.currentTimeMillis()
                                history!!.episodeList?.add(newEpisode)
                                newEpisode
                            }

                    // 更新集数信息
                    episode.sourceId = currentSource?.id ?: 0
                    // An existing entry is matched only by episode index, so watching the same
                    // index on another source overwrites that entry's sourceId and position.
                    episode.episode = index
                    episode.startPosition = position
                    episode.updateTime = System.currentTimeMillis()
                }

                // 更新观看的源和时间
                history?.watchedSourceId = currentSource?.id ?: 0
                // The watched fields always reflect the latest call, whichever branch ran above.
                history?.watchedTime = position
                history?.watchedEpisodePos = index
                history?.updateTime = System.currentTimeMillis()

                // 保存到数据库
                WebPlayerRoomUtils.getInstance()
                    .historyDao.insert(history!!)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    /**
     * 获取当前播放的集数索引
     * @return 集数索引
     */
    fun findPlayingIndex(): Int {
        // The result is -1 when there is no source, no episode list or no playing episode.
        val index = currentSource
            ?.episodes
            ?.indexOfFirst { it.isPlaying } ?: -1
        // The -1 case is mapped to 0, so "no episode playing" cannot be told apart from the first
        // episode.
        return if (index < 0) {
            0
        } else {
            index
        }
    }

    /**
     * 获取当前播放的集数
     * @return 当前集数
     */
    fun findPlayingEpisode(): EpisodesResponse? {
        // Returns null when no source is selected or no episode is marked playing.
        return currentSource
            ?.episodes?.find { it.isPlaying }
    }

    /**
     * 取消所有视频源中当前播放集数的锁定广告标记
     */
    fun unlockPlayingEpisode() {
        // The index comes from currentSource, and the same position is cleared in every source's
        // episode list.
        videoDetail?.sourcePlayList?.forEach { source ->
            source.episodes?.forEachIndexed { index, item ->
                if (index == findPlayingIndex() && item.isShowLockAd) {
                    item.isShowLockAd = false
                }
            }
        }
    }

    /**
     * 在协程中执行检查并回调结果
     * @param success 检查结果回调
     */
    fun checkVipStatus(success: (Boolean) -> Unit) {
        viewModelScope.launch {
            // The callback is handed to HasDownloadAdCoroutine inside viewModelScope, so it runs
            // only while the view model is alive.
            HasDownloadAdCoroutine(success)
        }
    }

    /**
     * 检查该集数是否有可用的广告配置
     * @param index 集数索引
     * @return 是否有可用广告
     */
    fun hasAdAvailable(index: Int): Boolean {
        // Index 0 and negative indexes always answer false, before any database lookup.
        if (index <= 0) {
            return false
        }
        // The two ad-table lookups run on the calling thread; a record for either of the two ids
        // is enough to return true.
        val adRecord = AdRoomUtils.getInstance()
            .adDao().findByAdId(1100000003L)
        if (adRecord != null) {
            return true
        }
        val adRecord2 = AdRoomUtils.getInstance()
            .adDao().findByAdId(1100000004L)
        if (adRecord2 != null) {
            return true
        }
        return false
    }

    /**
     * 播放带广告的视频
     * @param activity 页面
     * @param index 集数索引
     * @param loadComplete 播放回调
     */
    fun playWithAd(
        activity: Activity,
        index: Int,
        loadComplete: () -> Unit
    ) {
        // The flow chains two requests: AdVideoCallback gets both lambdas, where the first starts
        // the second request with the same index and the second calls loadComplete directly.
        adLoaded = false
        val loadSplashCallback = { _: Int ->
            loadRewardAd(activity, index, loadComplete)
        }
        val showSplashFailCallback = {
            loadComplete()
        }
        loadInterstitialAd(activity, index, loadSplashCallback, showSplashFailCallback)
    }

    /**
     * 加载第一个广告
     * @param context 上下文
     * @param index 集数索引
     * @param loadSplashCallback 继续加载下一个广告的回调
     * @param showSplashFailCallback 直接播放的回调
     */
    private fun loadInterstitialAd(
        context: Activity,
        index: Int,
        loadSplashCallback: (Int) -> Unit,
        showSplashFailCallback: () -> Unit
    ) {
        // The loader is kept in a field so resetState can destroy it; index 0 selects a different
        // ad id from every other index.
        videoAdLoader = CommonAdTools()
        videoAdLoader?.requestAd(
            context,
            if (index == 0) 1100000003L else 1100000005L,
            AdVideoCallback(
                context,
                this,
                loadSplashCallback,
                showSplashFailCallback
            )
        )
    }

    /**
     * 加载第二个广告
     * @param context 上下文
     * @param index 集数索引
     * @param loadRewardCallback 广告流程结束回调
     */
    private fun loadRewardAd(
        context: Activity,
        index: Int,
        loadRewardCallback: () -> Unit
    ) {
        // Kept in its own field for resetState; AdShowCallback receives loadRewardCallback, which
        // ends the flow with loadComplete.
        pauseAdLoader = CommonAdTools()
        pauseAdLoader?.requestAd(
            context,
            if (index == 0) 1100000004L else 1100000006L,
            AdShowCallback(
                context,
                this,
                loadRewardCallback
            )
        )
    }

    /**
     * 检查集数是否在历史记录中
     * @param episodeIndex 集数索引
     * @return 是否在历史记录中
     */
    fun isEpisodeInHistory(episodeIndex: Int): Boolean {
        // False when no history has been loaded or created.
        return history?.episodeList?.any { it.episode == episodeIndex } ?: false
    }

    /**
     * 重置状态
     * 清理资源和重置界面状态
     */
    fun resetState() {
        // videoDetail is left as it is; only the playback, history and ad state are cleared, and
        // the pending-index queue is refilled to [0, 1, 2].
        loading = false
        currentSource = null
        playPosition = 0
        history = null
        adLoaded = false
        // Both loaders are destroyed when present; the fields keep their instances afterwards.
        videoAdLoader?.destroyAdLoader()
        pauseAdLoader?.destroyAdLoader()
        resetPendingIndexes()
    }

    override fun onCleared() {
        super.onCleared()
        // Runs the same cleanup when the view model is destroyed, which destroys any ad loaders
        // still held.
        resetState()
    }

    /**
     * 在IO线程处理剧集信息
     * @param videoDetail 视频详情
     * @param episodeIndex 集数索引
     */
    suspend fun saveProgress(
        videoDetail: CommonVideoEntity,
        episodeIndex: Int
    ) {
        // EpisodeInfoDealer is constructed on the IO dispatcher with this view model and the
        // episode index chosen from history.
        withContext(Dispatchers.IO) {
            EpisodeInfoDealer(
                videoDetail,
                this@VideoDetailViewModel2,
                episodeIndex
            )
        }
    }

    /**
     * 获取推荐视频
     * @param videoId 视频ID
     * @param callback 获取结果回调
     */
    fun getVideoRecommend(videoId: Int, callback: ResultCallback<VideoRecommendEntity>) {
        // 推荐视频数据访问对象
        val dao = WebPlayerRoomUtils.getInstance().videoRecommendDao
        // doBaseHttp gets the number 17, a cache lambda, a request lambda and
        // RecommendSaveCallback, which wraps the same DAO and callback.
        doBaseHttp<VideoRecommendEntity>(
            17,
            {
                // 获取版本信息
                val versionResponse = getVersion(1000400003)
                // The cache lambda yields 444 for a 444 version response, null when an upgrade is
                // flagged, or else the cached row, possibly null.
                if (versionResponse.code == 444) {
                    444
                } else if (versionResponse.isUpgrade) {
                    null
                } else {
                    // 版本无更新时读取本地数据
                    val cacheData = withContext(Dispatchers.IO) {
                        dao.getByGenreId(videoId)
                    }
                    // A cached row is passed to onSuccess straight from the cache step, before the
                    // lambda returns it.
                    if (cacheData != null) {
                        callback.onSuccess(cacheData)
                    }
                    cacheData
                }
            }, {
                val appId = getAppId()
                val timestamp = getServerTime()
                val salt = AppHelper.md5Lowercase(
                    videoId, appId, getAppSecret(),
                    timestamp, getSignSalt()
                )
                val baseRequest = VideoDetailRequest(appId, timestamp, salt)
                // The signature is computed from the Int id, while the request carries it as a
                // Long; the id is also passed as a separate argument to getVideoRecommend.
                baseRequest.id = videoId.toLong()

                RetrofitUtils.getLazyInstance()
                    .createService(ApiService::class.java)
                    .getVideoRecommend(videoId, buildCommonRequest(baseRequest))
            }, RecommendSaveCallback(videoId, dao, callback)
        )
    }

    companion object {
        const val STATE_IDLE = 0
        const val STATE_PLAYING = 1
    }
}
