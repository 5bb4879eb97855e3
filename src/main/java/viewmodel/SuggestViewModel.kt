/*
 * Wraps the feedback and system-message network calls for the UI. Every call first makes the same
 * connectivity and proxy checks before any request goes out. Requests name the device by
 * AppHelper's stored string and the channel value, and the feedback and read posts send a flat
 * string map through submitFeedback. postFeedback and getSuggestInfo hand doAsync a request block,
 * a result block and a failure block, and turn the outcome into caller callbacks. hasNewSystemMsg
 * instead launches its own coroutine in viewModelScope.
 */
package viewmodel

import android.text.TextUtils
import androidx.lifecycle.viewModelScope
import app.tools.AppHelper
import com.blankj.utilcode.util.AppUtils
import com.blankj.utilcode.util.NetworkUtils
import com.obleza.webplayer.ResourceIds
import network.ApiService
import network.RetrofitUtils
import com.obleza.webplayer.network.response.SuggestDetailInfoResponse
import com.obleza.webplayer.network.response.SuggestResponse
import com.obleza.webplayer.network.response.SystemDetailInfoResponse
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class SuggestViewModel : BaseViewModel() {

    /**
     * Reports through complete whether the server has unread system messages. With an empty stored
     * id it returns without ever calling complete, while no network or a proxy reports false at
     * once.
     */
    fun hasNewSystemMsg(complete: (hasMsg: Boolean) -> Unit) {
        val id = AppHelper.getStoredString()
        if (TextUtils.isEmpty(id)) {
            return
        }
        if (!NetworkUtils.isConnected()) {
            complete.invoke(false)
            return
        }
        if (NetworkUtils.isBehindProxy()) {
            complete.invoke(false)
            return
        }
        viewModelScope.launch {
            try {
                // Waits three seconds before asking, then runs the call on the IO dispatcher; any
                // exception, cancellation included, ends in complete(false).
                delay(3000)
                // 网络请求
                val response = withContext(Dispatchers.IO) {
                    val api = RetrofitUtils.getInstance().createService(ApiService::class.java)
                    api.fetchSystemNewMsg(RetrofitUtils.HAS_NEW_MSG_URL, id, AppHelper.getChannelValue())
                }
                // A null response or null data counts as no new message.
                var hasNewMsg = false
                if (response != null && response.data != null) {
                    hasNewMsg = response.data!!.hasNewMsg
                }
                complete.invoke(hasNewMsg)
            } catch (e: Exception) {
                e.printStackTrace()
                complete.invoke(false)
            }
        }
    }

    /**
     * Sends the text as feedback; on success the caller gets a record built locally from the text,
     * not one parsed from the server.
     */
    fun postFeedback(
        text: String,
        success: (feedback: SuggestDetailInfoResponse) -> Unit,
        fail: (error: String) -> Unit
    ) {
        if (!NetworkUtils.isConnected()) {
            fail.invoke(AppHelper.getStringResource(ResourceIds.StyleIds.noNetwork))
            return
        }
        if (NetworkUtils.isBehindProxy()) {
            fail.invoke(AppHelper.getStringResource(ResourceIds.StyleIds.networkBlocked))
            return
        }
        doAsync({
            val map = hashMapOf<String, String>()
            map["device_id"] = AppHelper.getStoredString()
            map["platform"] = "mobile-android"
            map["version_number"] = AppUtils.getAppVersionCode().toString()
            map["version_code"] = AppUtils.getAppVersionName()

            map["msg"] = text
            map["channel"] = AppHelper.getChannelValue()

            // Sent in milliseconds, while the echoed record below stores seconds.
            map["action_date"] = "${System.currentTimeMillis()}"
            map["location"] = "false"
            val api = RetrofitUtils.getInstance().createService(ApiService::class.java)
            api.submitFeedback(map)
        }, {
            val resp = SuggestDetailInfoResponse()
            resp.msg = text
            // Integer division drops the milliseconds, e.g. 1700000000999 becomes 1700000000.
            resp.actionDate = System.currentTimeMillis() / 1000L
            resp.roleId = 1
            success.invoke(resp)
        }, {
            fail.invoke(AppHelper.getStringResource(ResourceIds.StyleIds.feedbackFailed))
        })
    }

    /**
     * Marks a system message as read by posting it with its id as news_id. The call is skipped
     * silently when offline or behind a proxy, and both result handlers are empty, so the caller
     * never learns the outcome.
     */
    fun requestSendSystemMsgRead(sysmsg: SystemDetailInfoResponse) {
        if (!NetworkUtils.isConnected()) {
            return
        }
        if (NetworkUtils.isBehindProxy()) {
            return
        }
        doAsync({
            val map = hashMapOf<String, String>()
            map["device_id"] = AppHelper.getStoredString()
            map["platform"] = "mobile-android"
            map["version_number"] = AppUtils.getAppVersionCode().toString()
            map["version_code"] = AppUtils.getAppVersionName()

            // content must be non-null, or the !! throws inside the request block.
            map["msg"] = sysmsg.content!!
            map["channel"] = AppHelper.getChannelValue()
            map["action_date"] = "${System.currentTimeMillis()}"
            map["news_id"] = sysmsg.id.toString()
            val api = RetrofitUtils.getInstance().createService(ApiService::class.java)
            api.submitFeedback(map)
        }, {

        }, {

        })
    }

    /**
     * Fetches the suggestion thread for this device and passes the parsed SuggestResponse to
     * success.
     */
    fun getSuggestInfo(success: (detailInfo: SuggestResponse) -> Unit, fail: (error: String) -> Unit) {
        if (!NetworkUtils.isConnected()) {
            fail.invoke(AppHelper.getStringResource(ResourceIds.StyleIds.noNetwork))
            return
        }
        if (NetworkUtils.isBehindProxy()) {
            fail.invoke(AppHelper.getStringResource(ResourceIds.StyleIds.networkBlocked))
            return
        }
        doAsync({
            val api = RetrofitUtils.getInstance().createService(ApiService::class.java)
            api.fetchSuggestInfo(
                AppHelper.getStoredString(), "mobile-android", System.currentTimeMillis(),
                AppHelper.getChannelValue(),
            )
        }, {
            success.invoke(it)
        }, {
            // Every failure here, not only a lost connection, is reported with the noNetwork
            // string.
            fail.invoke(AppHelper.getStringResource(ResourceIds.StyleIds.noNetwork))
        })
    }

}
