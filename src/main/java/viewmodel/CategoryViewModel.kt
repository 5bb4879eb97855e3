/*
 * Loads category screen data: the album pages for a filter combination, the tag and year filter
 * groups for a top-level genre, and the genre list itself. The first two hand doBaseHttp a
 * local-cache lambda, a signed request lambda and a callback. Results are cached per instance in
 * LiveData-held maps, one keyed by a composite filter string and one by genreId. The genre list is
 * read from the most recent HomeEntity in the Room database rather than from the network.
 */
package viewmodel

import android.util.SparseArray
import androidx.lifecycle.MutableLiveData
import app.tools.AppHelper
import app.tools.LogHelper
import com.obleza.webplayer.R
import com.obleza.webplayer.db.WebPlayerRoomUtils
import com.obleza.webplayer.db.entity.HomeEntity
import com.obleza.webplayer.network.request.CategoryContentRequest
import com.obleza.webplayer.network.request.CategoryTagRequest
import com.obleza.webplayer.network.response.CategorySearchResponse
import com.obleza.webplayer.network.response.CategorySearchResultResponse
import com.obleza.webplayer.network.response.CategorySearchResultResponse.AlbumResponse
import com.obleza.webplayer.network.response.CategorySearchTagResponse
import com.obleza.webplayer.network.response.GenreResponse
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import network.ApiService
import network.ResultCallback
import network.RetrofitUtils

/**
 * Category 页面 ViewModel
 */
internal class CategoryViewModel : BaseViewModel() {
    /**
     * 缓存分类标签
     * (key):genreId (value):CategorySearchResponse
     */
    val tagCache: MutableLiveData<SparseArray<CategorySearchResponse>> by lazy { MutableLiveData() }
    /**
     * getCategoryTag compares each group's classes against this value to decide whether the group
     * becomes data.tags or data.years.
     */
    private val allClassesId = 1 // classes 为此值时是标签分组，其余为年份分组
    /**
     * Holds album pages keyed by the string built in getCategoryList. The map is created on the
     * first lookup, not at construction.
     */
    private val albumCache = MutableLiveData<HashMap<String, AlbumResponse>>()

    /**
     * 获取分类列表
     *
     * @param classesId 大分类 id
     * @param tagId 二级分类 id
     * @param yearId 年份 id
     * @param page 分页
     */
    fun getCategoryList(classesId: Int, tagId: Int, yearId: Int, page: Int, success: (AlbumResponse) -> Unit, fail: (String) -> Unit) {
        // Logs at error level, so the request parameters show up in error-filtered logs.
        LogHelper.logError("classesId:$classesId, tagId:$tagId, yearId:$yearId, page:$page")
        // Every filter value plus the page forms the cache key, so a change to any of them is a
        // separate entry. For example, classesId 3, tagId 0, yearId 5 and page 1 give "3_0_5_1".
        val key = "${classesId}_${tagId}_${yearId}_${page}"

        // logType 5 here and 4 in getCategoryTag are passed through unchanged to doBaseHttp.
        doBaseHttp(
            logType = 5,
            getLocalData = {
                var cache: AlbumResponse? = null
                if (albumCache.value == null) {
                    // On the very first call the map is only created, so no lookup happens and
                    // cache stays null.
                    albumCache.value = HashMap()
                } else {
                    cache = albumCache.value?.get(key)
                }

                cache?.let {
                    // A cached page is delivered to success right here, inside the local-data
                    // lambda, and is also returned to doBaseHttp.
                    success.invoke(it)
                }
                cache
            },
            exc = {
                val appId = getAppId()
                val serverTime = getServerTime()
                val sign = AppHelper.md5Lowercase(classesId, tagId, yearId, page, 24, appId, getAppSecret(), serverTime, getSignSalt())

                val request = CategoryContentRequest(appId, serverTime, sign)
                request.genreId = classesId
                request.feature = tagId
                request.year = yearId
                request.page = page
                request.genreId = classesId
                request.pageSize = 24

                withContext(Dispatchers.IO) {
                    // The Retrofit call runs on the IO dispatcher; getCategoryTag makes its call
                    // without switching context.
                    RetrofitUtils.getLazyInstance().createService(ApiService::class.java)
                        .fetchCategoryContent(classesId, buildCommonRequest(request))
                }
            },
            callback = object : ResultCallback<CategorySearchResultResponse> {
                override fun onError(msg: String) {
                    // Error messages are forwarded unchanged; album data is never cached on
                    // failure.
                    fail.invoke(msg)
                }

                override fun onSuccess(data: CategorySearchResultResponse) {
                    // A response without an album counts as a failure and uses the shared "data
                    // null" string resource.
                    if (data.album == null) {
                        fail.invoke(AppHelper.getStringResource(R.string.api_request_data_null))
                    } else {
                        // Caching before calling success means a later call with the same four
                        // values and page finds this entry in getLocalData.
                        albumCache.value?.put(key, data.album)
                        success.invoke(data.album)
                    }
                }
            }
        )
    }

    /**
     * 获取分类标签
     *
     * @param genreId 大分类 id
     */
    fun getCategoryTag(genreId: Int, success: (CategorySearchResponse) -> Unit, fail: (String) -> Unit) {
        // Works like getCategoryList, but caches by genreId and reshapes the raw groups into tag
        // and year lists before caching.
        doBaseHttp(
            logType = 4,
            getLocalData = {
                if (tagCache.value == null) {
                    // Created lazily, so the lookup below always runs against a non-null
                    // SparseArray.
                    tagCache.value = SparseArray()
                }

                val cache: CategorySearchResponse? = tagCache.value?.get(genreId, null)
                val tags: ArrayList<CategorySearchTagResponse>? = cache?.tags
                val years: ArrayList<CategorySearchTagResponse>? = cache?.years
                // 判空
                if (cache != null && !tags.isNullOrEmpty() && !years.isNullOrEmpty()) {
                    // An entry counts as a hit only when it has non-empty tags and non-empty
                    // years; anything partial is ignored by returning null.
                    success.invoke(cache)
                    cache
                } else {
                    null
                }
            },
            exc = {
                val appId = getAppId()
                val serverTime = getServerTime()
                val sign = AppHelper.md5Lowercase(genreId, appId, getAppSecret(), serverTime, getSignSalt())

                val request = CategoryTagRequest(appId, serverTime, sign)
                request.genreId = genreId

                RetrofitUtils.getLazyInstance().createService(ApiService::class.java)
                    .fetchCategoryTag(genreId, buildCommonRequest(request))
            },
            callback = object : ResultCallback<CategorySearchResponse> {
                override fun onError(msg: String) {
                    fail.invoke(msg)
                }

                override fun onSuccess(data: CategorySearchResponse) {
                    // A null or empty group list fails with the same "data null" resource as the
                    // album request.
                    if (data.data.isNullOrEmpty()) {
                        fail.invoke(AppHelper.getStringResource(R.string.api_request_data_null))
                    } else {
                        data.data?.forEach {
                            // 标签选择
                            val tagList = ArrayList<CategorySearchTagResponse>()
                            // 将 全部 放到首位
                            val all = CategorySearchTagResponse()
                            // Each list starts with a synthetic "all" entry that copies the
                            // group's own name and id, not a child's.
                            all.name = it.name
                            all.id = it.id
                            tagList.add(all)
                            // 将剩下的标签加入列表
                            val size: Int = it.data?.size ?: 0
                            // Child entries are copied into fresh objects, so only name and id
                            // carry over from the raw data.
                            it.data?.forEach { model ->
                                val response = CategorySearchTagResponse()
                                response.name = model.name
                                response.id = model.id
                                tagList.add(response)
                            }

                            // If several groups have the same kind, each one replaces the previous
                            // list, so the last group processed wins.
                            if (it.classes == allClassesId) {
                                // 标签列表
                                tagList.firstOrNull()?.isSelected = true
                                data.tags = tagList
                            } else {
                                // 年份列表
                                val responseAll: CategorySearchTagResponse? = tagList.firstOrNull()
                                // When the synthetic first entry is named "全部年份", the first real
                                // year is preselected if the group has two or more children. For
                                // example, children [A, B] give [all, A, B] with A selected; a
                                // single child leaves "all" selected.
                                if (responseAll?.name == "全部年份") {
                                    // 首项为 全部年份 时，有其他年份则默认选中第二项
                                    if (size >= 2) {
                                        tagList[1].isSelected = true
                                    } else {
                                        responseAll?.isSelected = true
                                    }
                                } else {
                                    responseAll?.isSelected = true
                                }

                                data.years = tagList
                            }
                        }
                        // The raw groups are dropped after conversion, so the cached object
                        // carries only the derived tags and years.
                        data.data = null

                        // 更新缓存
                        tagCache.value?.put(genreId, data)
                        // 回调
                        success.invoke(data)
                    }
                }
            }
        )
    }

    /**
     * 获取大分类列表
     */
    fun getGenreList(success: (ArrayList<CategorySearchTagResponse>) -> Unit, fail: () -> Unit) {
        // The lambda's result is handed to doAsync together with success and fail; fail takes no
        // message here.
        doAsync(
            {
                val home: HomeEntity? = withContext(Dispatchers.IO) {
                    // Only the last row returned by getAll is used, and the read runs on the IO
                    // dispatcher.
                    WebPlayerRoomUtils.getInstance().homeDao.getAll()?.lastOrNull()
                }
                val genres = home?.genres

                val convert = ArrayList<CategorySearchTagResponse>()
                if (genres != null) {
                    val genresNew: ArrayList<GenreResponse> = ArrayList()
                    genres.forEach {
                        // Genres with id 0 are left out of the selectable list.
                        if (it.genre_id != 0) {
                            genresNew.add(it)
                        }
                    }

                    genresNew.forEach {
                        val tag = CategorySearchTagResponse()
                        tag.name = it.name
                        tag.id = it.genre_id
                        convert.add(tag)
                    }
                    // 默认选中第一项
                    convert.firstOrNull()?.isSelected = true
                }

                // An empty list is returned as null, so "no home row", "no genres" and "only id 0"
                // all yield the same value to doAsync.
                if (convert.isEmpty()) null else convert
            },
            success,
            fail
        )
    }
}
