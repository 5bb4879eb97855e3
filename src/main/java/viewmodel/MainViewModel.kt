/*
 * Runs the app's startup checks and serves the home screen's genre and recommendation data,
 * preferring local storage over the network where it can. doHttpMain refreshes the token, fetches
 * and merges the stored limit row, and then decides whether the upgrade and notice steps run. The
 * limit row it keeps in limitEntity later supplies the API versions that loadGenres and
 * getApiVersionById compare against. BaseApplication.downloaderReady, set during doHttpMain, also
 * controls the caching and cache-serving paths. Recommendation pages are read from a per-genre,
 * per-page table, and RecommendCallback flattens network answers into the same shape before
 * storing them.
 */
package viewmodel

import app.db.dao.ApiVersionDao
import app.db.dao.HomeDao
import app.db.dao.HomeGenreDao
import app.tools.AppHelper
import app.tools.LogHelper
import com.blankj.utilcode.util.NetworkUtils
import com.obleza.webplayer.R
import com.obleza.webplayer.base.BaseApplication
import com.obleza.webplayer.db.WebPlayerRoomUtils
import com.obleza.webplayer.db.entity.ApiVersionEntity
import com.obleza.webplayer.db.entity.CommonVideoEntity
import com.obleza.webplayer.db.entity.HomeEntity
import com.obleza.webplayer.network.common.CommonResponse
import com.obleza.webplayer.network.request.CheckAppRequest
import com.obleza.webplayer.network.request.HomeRecommendRequest
import com.obleza.webplayer.network.request.HomeRequest
import com.obleza.webplayer.network.response.HomeListResponse
import com.obleza.webplayer.network.response.HomeRecommendResponse
import com.obleza.webplayer.network.response.HomeTabAdapterResponse
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import network.ApiService
import network.ResultCallback
import network.RetrofitUtils
import androidx.lifecycle.viewModelScope
import com.blankj.utilcode.util.SPUtils
import com.blankj.utilcode.util.AppUtils
import app.tools.AnalyticsHelper
import app.tools.AppConstants
import app.tools.LimitVerifier
import app.tools.RxTimerHelper
import app.tools.StoreUtils
import com.obleza.webplayer.db.entity.LimitEntity
import com.obleza.webplayer.network.request.LimitRequest
import com.obleza.webplayer.network.request.NoticeRequest
import com.obleza.webplayer.network.response.FetchSystemNewMsgResponse
import com.obleza.webplayer.network.response.NoticeResponse
import com.obleza.webplayer.network.response.UpdateContentResponse
import com.obleza.webplayer.network.response.UpdateResponse
import kotlinx.coroutines.launch

class MainViewModel : BaseViewModel() {
    companion object {
        const val MODE_NONE = 0
        const val MODE_ONE = 1
        const val MODE_TWO = 2
    }

    /**
     * Set only after a successful limit request in doHttpMain. It is read by getApiVersionById and
     * loadGenres.
     */
    private var limitEntity: LimitEntity? = null

    /**
     * Always returns a failure object when offline or behind a proxy, or when anything throws. It
     * signs appId, appKey, timestamp and salt, decodes the reply and returns its data part, which
     * is null when the reply carries no data. Every path that reaches a reply also writes the
     * update_force flag.
     */
    private suspend fun checkUpgrade(appId: String, appKey: String, timestamp: Long): UpdateContentResponse? {
        if (!NetworkUtils.isConnected() || NetworkUtils.isBehindProxy()) {
            return UpdateContentResponse().apply {
                success = false
                msg = "无网络"
            }
        }

        try {
            // The signature is built from these arguments in this order, so the request fields and
            // the digest inputs must stay in step.
            val sign = AppHelper.md5Lowercase(appId, appKey, timestamp, getSignSalt())
            val request = CheckAppRequest(appId, timestamp, sign)
            val responseStr = withContext(Dispatchers.IO) {
                checkUpgradeFetch(appId, request)
            }
            val response: UpdateResponse? = decodeResponse(getLogPrefix(2), responseStr, UpdateResponse::class.java)
            if (response?.success == "false") {
                return UpdateContentResponse().apply {
                    success = false
                    msg = response.msg
                    SPUtils.getInstance().put("update_force", false)
                }
            }
            // Marking the data as successful lets doHttpMain tell it apart from the failure
            // objects built above, which it treats as fatal.
            response?.data?.success = true

            if (response?.data != null) {
                SPUtils.getInstance().put("update_force", response.data?.foreceUpdate ?: false)
                // This overwrites the net version that doHttpMain stored just before calling here,
                // defaulting to 1 when the reply has no number.
                SPUtils.getInstance().put(AppConstants.getLatestNetAppVersion(), (response.data?.versionNumber ?: 1))
            } else {
                SPUtils.getInstance().put("update_force", false)
            }
            return response?.data ?: null
        } catch (e: Exception) {
            e.printStackTrace()
            return UpdateContentResponse().apply {
                success = false
                msg = e.message
            }
        }
    }

    /**
     * Ends the launched coroutine by calling success or fail and, on every path including early
     * returns, posts the accumulated log text to analytics from the finally block. The limit
     * request must succeed before anything else is decided, because its result sets limitEntity
     * and the downloaderReady mode.
     */
    fun doHttpMain(success: (Boolean, UpdateContentResponse?, NoticeResponse?) -> Unit, fail: (String?) -> Unit) {
        viewModelScope.launch {
            val log = StringBuilder("请求登录，")
            var up: UpdateContentResponse? = null
            var notice: NoticeResponse? = null
            try {
                if (!isTokenValid()) {
                    log.append("token过期，")
                    val loginRequest = getTokenResponse()
                    val tokenData = parseLoginResponse(loginRequest)
                    // If tokenData is null, its data counts as empty and its code is not -103, so
                    // the flow ends in fail. A code of -103 lets the flow continue with the
                    // expired token.
                    if (tokenData?.code == -103 || (tokenData?.data.isNullOrEmpty())) {
                        if (tokenData?.code == -103) {
                            log.append("无网络，无法刷新token，")
                        } else {
                            log.append("刷新token失败。")
                            fail(AppHelper.getStringResource(R.string.token_refresh_error))
                            return@launch
                        }
                    } else {
                        log.append("刷新token成功。")
                    }
                }
                log.append("请求limit，")
                val appId = getAppId()
                val appSecret = getAppSecret()
                val timestamp = getServerTime()
                // When offline this is the stored row, which may be null. When online, a null or
                // "false" answer yields null even if a stored row exists.
                val limit = getLimitResponse(appId, appSecret, timestamp)
                if (limit == null) {
                    log.append("limit请求失败。")
                    fail(AppHelper.getStringResource(R.string.dialog_line_new_error))
                    return@launch
                }
                // Because an offline call returns the stored row, limitEntity can also hold that
                // cached row here.
                limitEntity = limit
                log.append("limit请求成功，")

                // When checkLimit passes, the upgrade and notice steps are skipped, cacheHomeTab
                // and cacheRecommendData store nothing, and loadGenres never serves its
                // cache.
                BaseApplication.downloaderReady = LimitVerifier.checkLimit(limit)
                if (BaseApplication.downloaderReady) {
                    log.append("影视模式:受限，")
                } else {
                    log.append("影视模式:非受限，")
                    // 非影视模式
                    val localVersion = AppUtils.getAppVersionCode()
                    // The version comes from the av entry whose apiType is 1000400000. A missing
                    // entry gives "1", and non-numeric text also falls back to 1; for example "12"
                    // becomes 12.
                    val netVersion = ((limit.av?.firstOrNull { it.apiType == 1000400000 })?.version ?: "1")
                    val netVer = netVersion.toIntOrNull() ?: 1

                    SPUtils.getInstance().put(AppConstants.getLatestNetAppVersion(), netVer)
                    log.append("升级检测:线上:${netVer} - 本地:${localVersion}，")
                    // With netVer 12 and a local version code of 10, checkUpgrade runs; with 10
                    // and 10 the force flag is cleared instead.
                    if (netVer > localVersion) {
                        log.append("需要升级，")
                        up = checkUpgrade(appId, appSecret, timestamp)
                        // Null content is not an error: the flow continues and the notice request
                        // below then runs.
                        if (up == null) {
                            log.append("升级内容为null，")
                        } else {
                            if (up.success == false) {
                                log.append("升级接口报错:${up.msg}。")
                                fail(AppHelper.getStringResource(R.string.dialog_line_new_error))
                                return@launch
                            } else {
                                log.append("升级接口正常，")
                            }
                        }
                    } else {
                        SPUtils.getInstance().put("update_force", false)
                        log.append("不需要升级。")
                    }

                    // The notice is requested only when no upgrade content came back, so a pending
                    // upgrade and a notice are never both passed to success.
                    if (up == null) {
                        notice = getNoticeResponse(appId, appSecret, timestamp)
                        log.append("是否有普通通知:${notice != null}。")
                    }
                }

                // The system message check runs in both modes, using the news version from the
                // limit row.
                val newsStatus = isDisplaySystemMessage(limit.news)
                log.append("是否有系统消息:${newsStatus}，")
                success(newsStatus, up, notice) // up:还需要升级,notice:不需要升级但是需要更新公告,newsStatus:是否有系统消息
            } catch (e: Exception) {
                e.printStackTrace()
                // Once upgrade content is in hand, an exception still reports success with no
                // system message, so the upgrade can still be offered.
                if (up != null) {
                    success(false, up, notice) // 升级
                } else {
                    fail(AppHelper.getStringResource(R.string.dialog_line_new_error))
                }
                log.append("**异常报错:${e.message}。")
            } finally {
                AnalyticsHelper.logEventWithKey("upgrade", "update_v2_status", log.toString())
            }
        }
    }

    // 请求通知的接口
    private suspend fun getNoticeResponse(appId: String, appKey: String, timestamp: Long): NoticeResponse? {
        // Returns null rather than a failure object when offline, so doHttpMain just reports that
        // there is no notice.
        if (!NetworkUtils.isConnected() || NetworkUtils.isBehindProxy()) {
            return null
        }
        try {
            // The locally stored notice version is read on the IO dispatcher first, because it is
            // both sent as the request's version and included in the signature.
            val localVersion = withContext(Dispatchers.IO) {
                LocalNoticeVersionCoroutine()()
            }

            val sign = AppHelper.md5Lowercase(localVersion, appId, appKey, timestamp, getSignSalt())
            val request = NoticeRequest(appId, timestamp, sign).apply {
                version = localVersion
            }
            val responseStr = withContext(Dispatchers.IO) {
                FetchNoticeCoroutine(appId, this@MainViewModel, request)()
            }
            val response = decodeResponse<NoticeResponse>(getLogPrefix(9), responseStr, NoticeResponse::class.java)
            return response
        } catch (e: Exception) {
            e.printStackTrace()
            return null
        }
    }

    /**
     * Always starts from the stored limit row and, when online, merges the server's answer into it
     * and saves it back. Errors fall back to whatever the row holds at that moment, which may
     * already be partly merged.
     */
    private suspend fun getLimitResponse(appId: String, appKey: String, timestamp: Long): LimitEntity? {
        var entity: LimitEntity? = withContext(Dispatchers.IO) {
            LoadDbLimitCoroutine()()
        }
        if (!NetworkUtils.isConnected() || NetworkUtils.isBehindProxy()) {
            return entity
        }
        try {
            // Without a stored row, mv and lv are sent as "0", and these same values are signed.
            val mv = entity?.mv ?: 0
            val lv = (entity?.limit?.lv ?: 0)
            val sign = AppHelper.md5Lowercase(mv.toString(), lv.toString(), appId, appKey, timestamp, getSignSalt())

            val request = LimitRequest(appId, timestamp, sign).apply {
                this.mv = "$mv"
                this.lv = "$lv"
            }
            val responseStr = withContext(Dispatchers.IO) {
                FetchLimitCoroutine(this@MainViewModel, request)()
            }
            val response = decodeResponse<LimitEntity>(getLogPrefix(8), responseStr, LimitEntity::class.java)
            if (response == null || response.success == "false") {
                return null
            }

            // A cc of 1 discards the stored row's contents, so the answer is used whole below, and
            // all cached content is cleared asynchronously.
            if (response.cc == 1) {
                // 清空所有存缓存在本地的内容
                // The answer takes the stored row's key, so the single stored row is replaced.
                response._id = entity?._id ?: 0L
                entity = null
                StoreUtils.clearAllAsync()
            }
            // The fields are merged selectively. av and limit are replaced only when the answer
            // has them, and mv only when it is not -1, so an answer with mv -1 keeps a stored 5.
            // news, ip and abc are always overwritten, even with empty values.
            if (entity == null) {
                entity = response
            } else {
                if (response.av != null) {
                    entity.av = response.av
                }
                if (response.limit != null) {
                    entity.limit = response.limit
                }
                if (response.mv != -1) {
                    entity.mv = response.mv
                }
                entity.news = response.news
                entity.ip = response.ip
                entity.abc = response.abc
            }
            // The merged row is written on the IO dispatcher before it is returned, so the next
            // offline start reads this version.
            withContext(Dispatchers.IO) {
                SaveLimitCoroutine(Ref.ObjectRef<LimitEntity?>().also { it.element = entity })()
            }
            return entity
        } catch (e: Exception) {
            e.printStackTrace()
            return entity
        }
    }

    /**
     * Returns 0 when no limit row has been loaded, no av entry has this id, or its version is not
     * numeric; a version of "7" gives 7.
     */
    fun getApiVersionById(apiId: Long): Long {
        return limitEntity?.av?.find { it.id == apiId }?.version?.toLongOrNull() ?: 0L
    }

    // 检查是否显示系统消息
    private suspend fun isDisplaySystemMessage(version: Int): Boolean {
        // Each new news version is reported once: with 3 stored and 4 passed in, 4 is stored and
        // true returned. A later call with 4 falls through to asking the server whether there are
        // new messages, or returns false when offline.
        try {
            if (version > SPUtils.getInstance().getInt(AppConstants.getNotifySystemId())) {
                SPUtils.getInstance().put(AppConstants.getNotifySystemId(), version)
                return true
            }
            if (NetworkUtils.isBehindProxy() || !NetworkUtils.isConnected()) {
                return false
            }
            val request = withContext(Dispatchers.IO) { FetchSystemMsgCoroutine()() }
            val response = request as? FetchSystemNewMsgResponse
            return response?.data?.hasNewMsg ?: false
        } catch (e: Exception) {
            e.printStackTrace()
            return false
        }
    }

    /**
     * Serves the genre list from the single cached home row when its version matches, or otherwise
     * fetches and replaces it. A fetch answer without genres calls fail, while an error during
     * fetching or saving falls back to success with the cached row.
     */
    fun loadGenres(
            success: (HomeEntity?) -> Unit,
            fail: (String?) -> Unit
    ) {
        viewModelScope.launch {
            try {
                val localApi = WebPlayerRoomUtils.getInstance().apiVersionDao
                // When no version row is stored, a default with version 1 and type 1000400001 is
                // used; it is persisted only by homeGenreSave after a good fetch.
                val localApiVersion = withContext(Dispatchers.IO) {
                    apiVersionLoad(localApi)
                } ?: ApiVersionEntity().apply {
                    version = 1
                    type = 1000400001
                }
                val localVersion = localApiVersion.version
                // Without a limit row or a matching av entry, netVer is 1, which matches the
                // default local version, so existing genres are served from cache.
                val netVersion = limitEntity?.av?.firstOrNull { it.apiType == 1000400001 }?.version
                val netVer = netVersion?.toLongOrNull() ?: 1L

                val localDao = WebPlayerRoomUtils.getInstance().homeDao
                val localEntity = withContext(Dispatchers.IO) {
                    localHomeLoad(localDao)
                }
                val hasHomeEntityCache = localEntity?.genres?.isNotEmpty() ?: false
                // The cache is bypassed whenever downloaderReady is true, even if it holds genres
                // with a matching version.
                if (!BaseApplication.downloaderReady &&
                    hasHomeEntityCache && netVer == localVersion) {
                    success(localEntity)
                    return@launch
                }
                // When offline, the cached row is returned as is, including null or with empty
                // genres.
                if (NetworkUtils.isBehindProxy() || !NetworkUtils.isConnected()) {
                    success(localEntity)
                    return@launch
                }
                var homeEntity: HomeEntity? = null
                try {
                    // The cached aoe value is sent back and signed; without a cache "common" is
                    // used.
                    val cid = localEntity?.aoe ?: "common"
                    val appId = getAppId()
                    val appKey = getAppSecret()
                    val time = getServerTime()
                    val sign = AppHelper.md5Lowercase(1, cid, appId, appKey, time, getSignSalt())

                    val request = HomeRequest(appId, time, sign).apply {
                        this.abc = 1
                        this.aoe = cid
                    }
                    val responseStr = withContext(Dispatchers.IO) {
                        homeGenreFetch(request)
                    }
                    val response = decodeResponse<HomeEntity>(getLogPrefix(6), responseStr, HomeEntity::class.java)
                    homeEntity = response
                    // Saving requires a non-empty genre list and a success field other than
                    // "false". The row is saved together with netVer, so the next call with the
                    // same limit version is served from cache.
                    if (response?.genres?.isNullOrEmpty() == false && response?.success != "false") {
                        withContext(Dispatchers.IO) {
                            homeGenreSave(Ref.ObjectRef<HomeEntity?>().also { it.element = response }, cid, localDao, Ref.ObjectRef<ApiVersionEntity>().also { it.element = localApiVersion }, netVer, localApi)
                        }
                    } else {
                        fail(response?.msg ?: AppHelper.getStringResource(R.string.dialog_line_new_error))
                        return@launch
                    }
                } catch (e: Exception) {
                    // Decode or save errors hand the cached row to success instead of failing.
                    e.printStackTrace()
                    homeEntity = localEntity
                }
                success(homeEntity)
            } catch (e: Exception) {
                e.printStackTrace()
                fail(AppHelper.getStringResource(R.string.dialog_line_new_error))
            }
        }
    }

    /**
     * Hands doBaseHttp the request id 7, a block that reads the cached page, a block that signs
     * and sends the network request, and a RecommendCallback that converts and caches the answer.
     * current is used as the cache version and is also sent as the request version.
     */
    fun doHttpRecommend(channelId: Long, page: Int, current: Long, success: (HomeTabAdapterResponse) -> Unit, fail: (String?) -> Unit) {
        doBaseHttp(7, {
            recommendLoad(current, success, channelId, page)
        },{
            val appId = getAppId()
            val timestamp = getServerTime()
            // The page and current values are signed ahead of the app credentials, so both must
            // also be set on the request below.
            val sign = AppHelper.md5Lowercase(page, current, appId, getAppSecret(), timestamp, getSignSalt())
            val request = HomeRecommendRequest(appId, timestamp, sign).apply {
                this.page = page
                this.version = "$current"
            }
            withContext(Dispatchers.IO) {
                homeRecommendFetch(channelId.toInt(), request, current)
            }
        },
            RecommendCallback(fail, channelId, page, success, current, this@MainViewModel)
        )
    }

    /**
     * Inserts on RxTimerHelper's callback rather than on the caller's thread. Nothing is stored
     * while downloaderReady is true.
     */
    fun cacheHomeTab(model: HomeTabAdapterResponse) {
        if (BaseApplication.downloaderReady) {
            return
        }
        RxTimerHelper.subscribeCallback {
            val localDao = WebPlayerRoomUtils.getInstance().homeGenreDao
            localDao.insert(model)
            true
        }
    }

    /**
     * Only updates an existing row. The key is the channel id followed by the page, so channel 12
     * page 3 gives "123", matching the adapterKey that RecommendCallback builds. A missing row
     * leaves nothing stored.
     */
    fun cacheRecommendData(channelId: Long, currentPage: Int, datas: ArrayList<CommonVideoEntity>) {
        if (BaseApplication.downloaderReady) {
            return
        }
        RxTimerHelper.subscribeCallback {
            val localDao = WebPlayerRoomUtils.getInstance().homeGenreDao
            val entity = localDao.getByAdapterKey("$channelId$currentPage")
            if (entity == null) {
                return@subscribeCallback true
            }
            entity.datas = datas
            localDao.update(entity)
            return@subscribeCallback true
        }
    }

    /**
     * 检查app升级
     */
    suspend fun checkUpgradeFetch(appToken: String, request: CheckAppRequest): CommonResponse {
        // The request is wrapped by buildCommonRequest; doHttpMain's path passes the app id as
        // appToken.
        return RetrofitUtils.getInstance().createService(ApiService::class.java)
            .checkUpdate(appToken, buildCommonRequest(request))
    }

    /**
     * 从网络请求查询的首页信息
     */
    suspend fun homeGenreFetch(
        request: HomeRequest
    ): CommonResponse {
        return RetrofitUtils.getInstance().createService(ApiService::class.java)
            .getHome(buildCommonRequest(request))
    }

    /**
     * 缓存从网络请求查询的首页信息
     */
    suspend fun homeGenreSave(
        localHome: Ref.ObjectRef<HomeEntity?>,
        aoe: String,
        homeDao: HomeDao,
        apiVersion: Ref.ObjectRef<ApiVersionEntity>,
        version: Long,
        apiVersionDao: ApiVersionDao
    ) {
        // The id is reset and all rows are deleted before the insert, so the home table holds at
        // most one row, which is what localHomeLoad reads back.
        localHome.element?.aoe = aoe
        localHome.element?._id = 0
        homeDao.deleteAll()
        homeDao.insert(localHome.element)

        // The version row is updated in place and inserted, carrying the limit version that
        // loadGenres compares against next time.
        apiVersion.element.version = version
        apiVersionDao.insert(apiVersion.element)
    }


    suspend fun localHomeLoad(homeDao: HomeDao): HomeEntity? {
        // Returns null when the table is empty or the DAO returns null.
        return homeDao.all?.firstOrNull()
    }

    suspend fun apiVersionLoad(apiVersionDao: ApiVersionDao): ApiVersionEntity? {
        // This type matches the default entity and the av apiType that loadGenres uses.
        return apiVersionDao.getByType(1000400001)
    }

    /**
     * 请求数据
     */
    suspend fun recommendLoad(
        version: Long,
        onComplete: (HomeTabAdapterResponse) -> Unit,
        genreId: Long,
        page: Int
    ): HomeTabAdapterResponse? {
        // When isPrivacyAccepted returns true, no cache is read and null is returned.
        if (BaseApplication.isPrivacyAccepted()) {
            return null
        }
        LogHelper.logDebug("recommend -> version -> $version")
        val tabListDao = WebPlayerRoomUtils.getInstance().homeGenreDao
        // A cached page counts only if genre, page and version all match, so a new version misses
        // the cache.
        val response = withContext(Dispatchers.IO) {
            recommendFetch(tabListDao, genreId, page, version)
        }
        // A missing or empty cached page causes every row for this genre and page to be deleted
        // before null is returned.
        if (response == null || response.datas.isNullOrEmpty()) {
            withContext(Dispatchers.IO) {
                recommendCacheSave(tabListDao, genreId, page)
            }
            return null
        }
        // The cached page is delivered through onComplete and also returned to the caller.
        return if (NetworkUtils.isConnected()) {
            onComplete(response)
            response
        } else {
            onComplete(response)
            response
        }
    }

    /**
     * 从数据库获取缓存
     */
    private suspend fun recommendFetch(
        tabListDao: HomeGenreDao,
        genreId: Long,
        page: Int,
        version: Long
    ): HomeTabAdapterResponse? {
        return tabListDao.getByGenreAndPageAndVersion(genreId, page, version)
    }

    private suspend fun recommendCacheSave(
        tabListDao: HomeGenreDao,
        genreId: Long,
        page: Int
    ) {
        tabListDao.deleteByGenreAndPage(genreId, page)
    }

    /**
     * 从网络请求推荐列表
     */
    private suspend fun homeRecommendFetch(
        genreType: Int,
        request: HomeRecommendRequest,
        version: Long
    ): CommonResponse {
        // The secure endpoint is chosen when isPrivacyAccepted returns true; both calls take the
        // same arguments.
        return if (BaseApplication.isPrivacyAccepted()) {
            RetrofitUtils.getInstance().createService(ApiService::class.java)
                .getRecommendSecure(genreType, buildCommonRequest(request), version)
        } else {
            RetrofitUtils.getInstance().createService(ApiService::class.java)
                .getRecommend(genreType, buildCommonRequest(request), version)
        }
    }

    /**
     * Flattens a recommendation answer into one list of adapter rows: type 0 for the carousel,
     * type 1 for each group header and type 2 for each video. It then caches the page and delivers
     * it.
     */
    class RecommendCallback(
        private val onFailure: (String) -> Unit,
        private val genreId: Long,
        private val page: Int,
        private val onComplete: (HomeTabAdapterResponse) -> Unit,
        private val version: Long,
        private val viewModel: MainViewModel
    ) : ResultCallback<HomeRecommendResponse> {

        override fun onError(msg: String) {
            onFailure.invoke(msg)
        }

        override fun onSuccess(t: HomeRecommendResponse) {
            // Only an answer with neither a carousel nor groups is reported as empty data.
            if (t?.carousel.isNullOrEmpty() && t?.data.isNullOrEmpty()) {
                onFailure.invoke(AppHelper.getStringResource(R.string.empty_data))
                return
            }
            // 将结果转换成统一类型
            val response = HomeTabAdapterResponse()
            // Genre 12 with page 3 gives "123", the same key that cacheRecommendData looks up.
            response.adapterKey = genreId.toString() + page

            response.genreId = genreId
            response.datas = ArrayList()

            if (t?.carousel?.isNotEmpty() == true) {
                val entity = CommonVideoEntity()
                entity.adapterType = 0
                entity.carousel = t?.carousel
                // The carousel always occupies index 0, ahead of every group.
                response.datas?.add(0, entity)
            }
            // For a carousel plus groups of 3 and 0 videos, datas holds the carousel, one header
            // and 3 videos, and the empty group is skipped.
            if (!t?.data.isNullOrEmpty()) {
                t?.data?.forEach {
                    val data = (it as HomeListResponse)
                    // 仅跳过非空但为空列表的分组
                    if (data.data?.isEmpty() == true) {
                        return@forEach
                    }
                    var entity = CommonVideoEntity()
                    entity.adapterType = 1
                    entity.name = data.name
                    entity.subtitle = data.sub_name
                    entity.id = data.id
                    entity.version = data.version

                    response.datas?.add(entity)

                    data.data?.forEach { json ->
                        json.adapterType = 2
                        response.datas?.add(json)
                    }
                }
                // page, version and nextVersion are set, and the page is cached, only on this
                // branch. A carousel-only answer is delivered without them and is not stored.
                response.page = page
                response.version = version
                response.nextVersion = t.version
                // The page is handed to cacheHomeTab before onComplete, which skips storing it
                // while downloaderReady is true.
                viewModel.cacheHomeTab(response)
                onComplete.invoke(response)
            } else {
                onComplete.invoke(response)
            }
        }
    }
}
