/*
 * Loads the ranking navigation list, a single ranking tab's detail and the unlock-more list from
 * the API, routing each through doBaseHttp with a ResultCallback. Each request is signed with an
 * MD5 over the app id, app secret, server time, sign salt and any request parameter. The
 * unlock-more load checks the API version first and can hand back the Room-cached entity. It also
 * has a signed request block, and a successful fetch replaces the cached row. Both cached and
 * fetched entities are published to unlockMoreLiveData.
 */
package viewmodel

import androidx.lifecycle.MutableLiveData
import com.obleza.webplayer.base.BaseApplication
import com.obleza.webplayer.db.WebPlayerRoomUtils
import com.obleza.webplayer.db.entity.UnlockMoreEntity
import com.obleza.webplayer.network.base.BaseRequest
import com.obleza.webplayer.network.request.MoreRequest
import com.obleza.webplayer.network.request.RankDetailRequest
import com.obleza.webplayer.network.response.ApiVersionResponse
import com.obleza.webplayer.network.response.RankingResponse
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import network.ApiService
import network.ResultCallback
import network.RetrofitUtils
import app.tools.AppHelper

class OverseasDramasViewModel : BaseViewModel() {
    /**
     * Observers get both the entity read from the database and a freshly fetched one, so it can be
     * set twice during one load.
     */
    val unlockMoreLiveData by lazy { MutableLiveData<UnlockMoreEntity>() }

    fun loadRankingNavDetail(id: Int, success: (RankingResponse.RankTabModel) -> Unit, fail: (String) -> Unit) {
        doBaseHttp(
            12,
            {
                val appId = getAppId()
                val serverTime = getServerTime()
                // The tab id is the first signed value and is also set on the request body and
                // passed as the path argument, so the signature differs per tab.
                val md5 = AppHelper.md5Lowercase(id, appId, getAppSecret(), serverTime, getSignSalt())
                val r = RankDetailRequest(appId, serverTime, md5)
                r.id = id
                val req = RetrofitUtils.getLazyInstance().createService(ApiService::class.java)
                return@doBaseHttp req.getRankingNavDetail(id, buildCommonRequest(r))
            },
            object : ResultCallback<RankingResponse.RankTabModel> {
                override fun onError(msg: String) {
                    fail(msg)
                }

                override fun onSuccess(t: RankingResponse.RankTabModel) {
                    success(t)
                }
            }
        )
    }

    fun loadRankingNavList(success: (RankingResponse) -> Unit, fail: (String) -> Unit) {
        doBaseHttp(
            11,
            {
                val appId = getAppId()
                val serverTime = getServerTime()
                // The list request has no parameters of its own, so only the common values are
                // signed.
                val md5 = AppHelper.md5Lowercase(appId, getAppSecret(), serverTime, getSignSalt())
                val req = BaseRequest(appId, serverTime, md5)
                return@doBaseHttp RetrofitUtils.getLazyInstance().createService(ApiService::class.java)
                    .getRankingNavList(buildCommonRequest(req))
            },
            object : ResultCallback<RankingResponse> {
                override fun onError(msg: String) {
                    fail(msg)
                }

                override fun onSuccess(t: RankingResponse) {
                    success(t)
                }

            }
        )
    }

    fun loadUnlockMoreList(callback: ResultCallback<UnlockMoreEntity>) {
        // Written by the first block once the API version is read, and signed into the request by
        // the second block, so it stays 0 if the first block returns before reading the version.
        var navVersion = 0L
        doBaseHttp(
            10,
            {
                // When privacy has been accepted, the first block returns null without checking
                // the version or the database.
                if (BaseApplication.isPrivacyAccepted) {
                    return@doBaseHttp null
                }
                val apiResp = getVersion(1000400005) as ApiVersionResponse
                // A 444 code makes the first block return 444 instead of an entity and leaves
                // navVersion at 0.
                if (apiResp.code == 444) {
                    return@doBaseHttp 444
                }
                navVersion = apiResp.apiVersion

                // When the version reports an upgrade, the cache is skipped and null is returned.
                if (apiResp.isUpgrade) {
                    return@doBaseHttp null
                }
                // 没有更新,从数据库中获取
                val model = WebPlayerRoomUtils.getInstance().unlockMoreDao
                    .run { withContext(Dispatchers.IO) { getUnlockMore() } }
                // A cached model with null or empty data is not delivered, but it is still
                // returned from the block.
                if (model != null && !model.data.isNullOrEmpty()) {
                    unlockMoreLiveData.value = model
                    callback.onSuccess(model)
                }
                return@doBaseHttp model
            },
            {
                val appId = getAppId()
                val serverTime = getServerTime()
                val md5 = AppHelper.md5Lowercase(navVersion, appId, getAppSecret(), serverTime, getSignSalt())
                val r =
                    MoreRequest(appId, serverTime, md5)
                r.navVersion = navVersion
                return@doBaseHttp withContext(Dispatchers.IO) {
                    RetrofitUtils.getLazyInstance().createService(ApiService::class.java)
                        .moreList(buildCommonRequest(r))
                }
            },
            object : ResultCallback<UnlockMoreEntity> {
                override fun onError(msg: String) {
                    callback.onError(msg)
                }

                override fun onSuccess(t: UnlockMoreEntity) {
                    // Clearing before inserting leaves only the latest fetched entity in the
                    // table.
                    WebPlayerRoomUtils.getInstance().unlockMoreDao.run {
                        clearAll()
                        insert(t)
                    }
                    unlockMoreLiveData.value = t
                    callback.onSuccess(t)
                }

            }
        )
    }
}
