/*
 * Loads a special topic by id and version, preferring the local Room copy and otherwise making a
 * signed network request. A cache lambda, a network lambda and a SpecialTopicCallback that stores
 * and delivers the fetched entity are all passed to doBaseHttp.
 */
package viewmodel

import app.tools.AppHelper
import com.obleza.webplayer.db.WebPlayerRoomUtils
import com.obleza.webplayer.db.entity.SpecialTopicEntity
import com.obleza.webplayer.network.request.SpecialTopicRequest
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import network.ApiService
import network.RetrofitUtils

class SpecialTopicListFetcher : BaseViewModel() {
    fun fetchSpecialTopicList(id: Long, version: Int, success: (SpecialTopicEntity) -> Unit, fail: (msg: String) -> Unit) {
        val dao = WebPlayerRoomUtils.getInstance().specialTopicDao

        doBaseHttp(16, getLocalData = {
            val result = withContext(Dispatchers.IO) {
                dao.getSpecialTopicById(id)
            }
            if (result != null && result.version == version) {
                // Reached only when a row exists and its version matches the requested one; e.g. a
                // cached version 3 with a requested 4 falls through to null, so no local result is
                // used.
                success.invoke(result)
                return@doBaseHttp result
            }
            null
        }, exc = {
            withContext(Dispatchers.IO) {
                // Removes the cached row for this id on the IO dispatcher before the signed
                // request is built.
                dao.deleteSpecialTopic(id)
            }
            dao.deleteSpecialTopic(id)
            val appId = this@SpecialTopicListFetcher.getAppId()
            val currentTime = this@SpecialTopicListFetcher.getServerTime()
            val sign = AppHelper.md5Lowercase(id, version, appId, getAppSecret(), currentTime, getSignSalt())
            val topicRequest = SpecialTopicRequest(appId, currentTime, sign)
            topicRequest.id = id
            topicRequest.version = version

            withContext(Dispatchers.IO) {
                val service = RetrofitUtils.getLazyInstance().createService(ApiService::class.java)
                // The API response is the value of this block, and so of exc.
                return@withContext service.getSpecialTopic(id, buildCommonRequest(topicRequest))
            }
        }, callback = SpecialTopicCallback(success, dao, id, fail))

    }
}
