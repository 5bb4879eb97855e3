/*
 * Drives the search screen: it runs paged keyword searches on the server, serves hot-search data
 * from a local cache and the network, and keeps a keyword history in the Room database. Each
 * network call signs its request with an MD5 over the app id, server time, secret, salt and any
 * call fields. It then passes the request to doBaseHttp with a ResultCallback that forwards to the
 * caller's success and fail lambdas. Once privacy is accepted, a search first offers the keyword
 * to the verify endpoint, and a true answer replaces the search entirely. Writing a history entry
 * leads to an UpdateHistoryEvent posted on EventBus.
 */
package viewmodel

import android.text.TextUtils
import androidx.lifecycle.viewModelScope
import app.tools.AppHelper
import app.tools.RxTimerHelper
import app.tools.ToastHelper
import com.obleza.webplayer.base.BaseApplication
import com.obleza.webplayer.db.WebPlayerRoomUtils
import com.obleza.webplayer.db.entity.HotSearchEntity
import com.obleza.webplayer.db.entity.SearchKeyEntity
import com.obleza.webplayer.event.UpdateHistoryEvent
import com.obleza.webplayer.network.base.BaseRequest
import com.obleza.webplayer.network.request.SearchRequest
import com.obleza.webplayer.network.request.VerifyRequest
import com.obleza.webplayer.network.response.SearchResultResponse
import com.obleza.webplayer.network.response.VerifyModel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.util.concurrent.Callable
import network.ApiService
import network.ResultCallback
import network.RetrofitUtils
import org.greenrobot.eventbus.EventBus

class SearchViewModel : BaseViewModel() {

    /**
     * Signs keyword, app id, secret, server time and salt in that order and calls the verify
     * endpoint; the callback gets the server's boolean.
     */
    private fun verifyApp(keyword: String, callback: (Boolean) -> Unit) {
        doBaseHttp(14, {
            val appId = getAppId()
            val serverTime = getServerTime()
            val mySign = AppHelper.md5Lowercase(keyword, appId, getAppSecret(), serverTime, getSignSalt())
            val localRequest = VerifyRequest(keyword, appId, serverTime, mySign)
            val service = RetrofitUtils.getLazyInstance().createService(ApiService::class.java)
            val request = buildCommonRequest(localRequest)
            service.verify(request)
        }, VerifyCallback(callback))
    }

    private class VerifyCallback(private val callback: (Boolean) -> Unit) : ResultCallback<VerifyModel> {

        override fun onSuccess(result: VerifyModel) {
            callback(result.data)
        }

        /**
         * An error becomes false, so getSearchResult goes on with an ordinary search instead of
         * reporting the failure to the caller.
         */
        override fun onError(msg: String) {
            callback(false)
        }
    }

    /**
     * With privacy accepted, content is first tried through verifyApp. On true it shows a toast,
     * sets the verified flag and passes success an otherwise empty response with isVerifyApp set,
     * and no search request is sent. On false, or without privacy acceptance, the same signed
     * search is sent and SearchCallback routes the result.
     */
    fun getSearchResult(content: String, page: Int, success: (SearchResultResponse) -> Unit, fail: (String) -> Unit) {
        if (BaseApplication.isPrivacyAccepted()) {
            verifyApp(content) { verify ->
                if (verify) {
                    ToastHelper.showToast("解锁成功，可以正常观看了！")
                    AppHelper.setVerifiedFlag()
                    val response = SearchResultResponse()
                    response.isVerifyApp = true
                    success(response)
                } else {
                    doBaseHttp(15, {
                        val appId = getAppId()
                        val serverTime = getServerTime()


                        val currentAppId = appId
                        val secretKey = getAppSecret()
                        val timestamp = serverTime
                        val saltKey = getSignSalt()
                        val total = 0
                        val pageNumber = page
                        val perPage = 10


                        // The signature covers content, a total of 0, the page, a page size of 10,
                        // app id, secret, timestamp and salt in this order; for page 2 the numeric
                        // part is 0, 2, 10.
                        val sign = AppHelper.md5Lowercase(content,total,pageNumber, perPage, currentAppId, secretKey, timestamp, saltKey)

                        // Besides id, time and sign, only keyword and page are set on the request;
                        // total and page size appear only inside the signature.
                        val localRequest = SearchRequest(appId, serverTime, sign)

                        localRequest.keyword = content
                        localRequest.page = page
                        localRequest.keyword = content

                        // The service is created and called on the IO dispatcher, and the value of
                        // searchResult is what this lambda returns to doBaseHttp.
                        withContext(Dispatchers.IO) {
                            val service = RetrofitUtils.getLazyInstance().createService(ApiService::class.java)
                            val request = buildCommonRequest(localRequest)
                            service.searchResult(request)
                        }
                    }, SearchCallback(success, fail))
                }
            }
        } else {
            // Same signed search as the unverified branch above, reached without any verify call
            // when privacy has not been accepted.
            doBaseHttp(15, {
                val appId = getAppId()
                val serverTime = getServerTime()


                val currentAppId = appId
                val secretKey = getAppSecret()
                val timestamp = serverTime
                val saltKey = getSignSalt()
                val total = 0
                val pageNumber = page
                val perPage = 10


                val sign = AppHelper.md5Lowercase(content,total,pageNumber, perPage, currentAppId, secretKey, timestamp, saltKey)

                val localRequest = SearchRequest(appId, serverTime, sign)

                localRequest.keyword = content
                localRequest.page = page
                localRequest.keyword = content

                withContext(Dispatchers.IO) {
                    val service = RetrofitUtils.getLazyInstance().createService(ApiService::class.java)
                    val request = buildCommonRequest(localRequest)
                    service.searchResult(request)
                }
            }, SearchCallback(success, fail))
        }
    }

    private class SearchCallback(private val success: (SearchResultResponse) -> Unit, private val fail: (String) -> Unit) : ResultCallback<SearchResultResponse> {

        override fun onSuccess(result: SearchResultResponse) {
            success(result)
        }

        override fun onError(msg: String) {
            fail(msg)
        }
    }

    /**
     * The first lambda returns null when getVersion reports isUpgrade, and then the cache is not
     * read. Otherwise a cached entry goes straight to success and is returned, while a missing one
     * empties the table. The second lambda fetches fresh data, which HotSearchCallback stores and
     * also passes to success.
     */
    fun getHotSearch(success: (HotSearchEntity) -> Unit, fail: (String) -> Unit) {
        doBaseHttp(13, {
            val version = getVersion(1000400004)
            if (version.isUpgrade) {
                return@doBaseHttp null
            }

            val cacheResult = withContext(Dispatchers.IO) {
                WebPlayerRoomUtils.getInstance().hotSearchDao.hotSearch
            }
            if (cacheResult == null) {
                // 如果本地没有获取到缓存记录 则清空数据库版本的
                withContext(Dispatchers.IO) {
                    WebPlayerRoomUtils.getInstance().hotSearchDao.clearAll()
                }
            } else {
                success(cacheResult)
            }
            cacheResult
        }, {
            val appId = getAppId()
            val serverTime = getServerTime()
            // Unlike the search signature, this one has no request fields: only app id, secret,
            // server time and salt.
            val sign = AppHelper.md5Lowercase(appId, getAppSecret(), serverTime, getSignSalt())
            val localRequest = BaseRequest(appId, serverTime, sign)
            val service = RetrofitUtils.getLazyInstance().createService(ApiService::class.java)
            val request = buildCommonRequest(localRequest)
            service.fetchHotSearch(appId, request)
        }, HotSearchCallback(success, fail))
    }

    /**
     * The trimmed list comes back on IO. Because viewModelScope runs on the main dispatcher, fail
     * or success is then called there.
     */
    fun getHistorySearchList(success: (ArrayList<String>) -> Unit, fail: (String) -> Unit) {
        viewModelScope.launch {
            val dataModifiedToday = withContext(Dispatchers.IO) {
                // The trim and the read are one transaction, so two reads at once can't both trim.
                WebPlayerRoomUtils.getInstance().runInTransaction(Callable {
                /**
                 * 每次进来先清理一下历史数据 只保留最多10条
                 */
                val searchKeyDao = WebPlayerRoomUtils.getInstance().searchKeyDao
                val historyCount = searchKeyDao.countSearchKeys()
                val maxCount = 10 // 设置最大保留的搜索关键词数量

                // 如果数据库中搜索关键词数量超过最大保留数量，则删除最早的搜索关键词
                if (historyCount > maxCount) {
                    // With 13 rows stored, excessCount is 3 and the three oldest rows are deleted,
                    // leaving 10 for the read below.
                    val excessCount = (historyCount - maxCount).toInt()
                    searchKeyDao.deleteOldestSearchKeys(excessCount)
                }
                // The cast admits a null list, which the caller handles the same way as an empty
                // one.
                searchKeyDao.getRecentKeywords(10) as ArrayList<String>?
                })
            }
            if (dataModifiedToday.isNullOrEmpty()) {
                fail("当前未搜索过视频！")
            } else {
                success(dataModifiedToday)
            }
        }
    }

    /**
     * Blank or whitespace-only input is ignored, but the keyword is stored untrimmed. Deleting
     * rows matching content before the insert keeps one row per keyword, carrying the latest
     * timestamp.
     */
    fun insertHistory(content: String) {
        if (TextUtils.isEmpty(content.trim())) {
            return
        }
        // The 1 returned by exe is the value success hands to onInsertHistoryResult; an exception
        // goes to the fail handler instead.
        doAsync(exe = {
            val searchKeyDao = WebPlayerRoomUtils.getInstance().searchKeyDao
            searchKeyDao.delete(content)

            val searchKeyEntity = SearchKeyEntity()
            searchKeyEntity.keywords = content
            searchKeyEntity.timestamp = System.currentTimeMillis()

            searchKeyDao.insertSearchKey(searchKeyEntity)
            1
        }, success = {
            onInsertHistoryResult(it)
        }, fail = {
            onInsertHistoryDone()
        })
    }

    /**
     * insertDone is not read. The callback given to RxTimerHelper.subscribeInterval with 500
     * receives a Long and posts the history event with it.
     */
    private fun onInsertHistoryResult(insertDone: Int) {
        RxTimerHelper.subscribeInterval(500) {
            postUpdateHistoryEvent(it)
        }
    }

    /**
     * Posts a new UpdateHistoryEvent on the default EventBus with no fields set, so subscribers
     * must query the history themselves.
     */
    private fun postUpdateHistoryEvent(insertDone: Long) {
        val updateHistoryEvent = UpdateHistoryEvent()
        EventBus.getDefault().post(updateHistoryEvent)
    }

    private fun onInsertHistoryDone() {
    }

    /**
     * Removes every stored keyword through doAsync; the 1 returned reaches onDeleteHistoryResult,
     * while failures go to onDeleteHistoryDone.
     */
    fun deleteSearchHistory() {
        doAsync(exe = {
            WebPlayerRoomUtils.getInstance().searchKeyDao.deleteAll()
            1
        }, success = {
            onDeleteHistoryResult(it)
        }, fail = {
            onDeleteHistoryDone()
        })
    }

    private fun onDeleteHistoryResult(it: Int) {
    }

    private fun onDeleteHistoryDone() {
    }

    private class HotSearchCallback(
        private val success: (HotSearchEntity) -> Unit, private val fail: (String) -> Unit
    ) : ResultCallback<HotSearchEntity> {

        /**
         * The block given to RxTimerHelper.subscribeCallback clears the hot-search table before
         * inserting, so only the newest entry remains for getHotSearch to read. success is called
         * once subscribeCallback returns, with the same object that is stored.
         */
        override fun onSuccess(result: HotSearchEntity) {
            RxTimerHelper.subscribeCallback {
                val hotSearchEntity = result
                val hotSearchDao = WebPlayerRoomUtils.getInstance().hotSearchDao
                hotSearchDao.clearAll()
                hotSearchDao.insert(hotSearchEntity)
                1
            }
            success(result)
        }

        override fun onError(msg: String) {
            fail(msg)
        }

    }

}
