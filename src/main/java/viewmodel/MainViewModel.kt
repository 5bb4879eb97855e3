package viewmodel

import app.db.dao.ApiVersionDao
import app.db.dao.HomeDao
import app.db.dao.HomeGenreDao
import app.tools.AppHelper
import app.tools.LogHelper
import com.blankj.utilcode.util.W_2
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

class MainViewModel : BaseViewModel() {
    /**
     * 检查app升级
     */
    suspend fun checkUpgradeFetch(appToken: String, request: CheckAppRequest): CommonResponse {
        return RetrofitUtils.getInstance().createService(ApiService::class.java)
            .checkUpgrade(appToken, buildCommonRequest(request))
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
        localHome.element?.aoe = aoe
        localHome.element?._id = 0
        // Clearing the table before inserting keeps at most one home row, which localHomeLoad
        // reads back as the first row.
        homeDao.deleteAll()
        homeDao.insert(localHome.element)

        // The version row is written only after the home row has been replaced.
        apiVersion.element.version = version
        apiVersionDao.insert(apiVersion.element)
    }


    suspend fun localHomeLoad(homeDao: HomeDao): HomeEntity? {
        // Returns null when the table is empty or the query gives null.
        return homeDao.all?.firstOrNull()
    }

    suspend fun apiVersionLoad(apiVersionDao: ApiVersionDao): ApiVersionEntity? {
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
        if (BaseApplication.isPrivacyAccepted()) {
            return null
        }
        LogHelper.logDebug("recommend -> version -> $version")
        val tabListDao = WebPlayerRoomUtils.getInstance().getHomeTabDao()
        // The database read runs on the IO dispatcher so the caller's thread is not blocked.
        val response = withContext(Dispatchers.IO) {
            recommendFetch(tabListDao, genreId, page, version)
        }
        // On a cache miss or an empty list, the stored entry for this genre and page is deleted
        // and onComplete is not called.
        if (response == null || response.datas.isNullOrEmpty()) {
            withContext(Dispatchers.IO) {
                recommendCacheSave(tabListDao, genreId, page)
            }
            return null
        }
        return if (W_2.L()) {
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
        return if (BaseApplication.isPrivacyAccepted()) {
            RetrofitUtils.getInstance().createService(ApiService::class.java)
                .getRecommendSecure(genreType, buildCommonRequest(request), version)
        } else {
            RetrofitUtils.getInstance().createService(ApiService::class.java)
                .getRecommend(genreType, buildCommonRequest(request), version)
        }
    }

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
            // Failure is reported only when both the carousel and the group list are null or
            // empty.
            if (t?.carousel.isNullOrEmpty() && t?.data.isNullOrEmpty()) {
                onFailure.invoke(AppHelper.getStringResource(R.string.empty_data))
                return
            }
            // 将结果转换成统一类型
            val response = HomeTabAdapterResponse()
            // The key is the two values joined as text, so genreId 12 and page 3 give "123".
            response.adapterKey = genreId.toString() + page

            response.genreId = genreId
            response.datas = ArrayList()

            if (t?.carousel?.isNotEmpty() == true) {
                val entity = CommonVideoEntity()
                entity.adapterType = 0
                entity.carousel = t?.carousel
                // The carousel row goes in at index 0 with adapterType 0, so it always comes
                // before every group header.
                response.datas?.add(0, entity)
            }
            if (!t?.data.isNullOrEmpty()) {
                t?.data?.forEach {
                    val data = (it as HomeListResponse)
                    // 仅跳过非空但为空列表的分组
                    if (data.data?.isEmpty() == true) {
                        return@forEach
                    }
                    var entity = CommonVideoEntity()
                    // Each header row (adapterType 1) is followed directly by its items
                    // (adapterType 2), in server order.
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
                // Page, version and nextVersion are set, and the result cached, only when groups
                // arrived; a carousel-only result reaches onComplete uncached and without them.
                response.page = page
                response.version = version
                response.nextVersion = t.version
                viewModel.cacheHomeTab(response)
                onComplete.invoke(response)
            } else {
                onComplete.invoke(response)
            }
        }
    }
}
