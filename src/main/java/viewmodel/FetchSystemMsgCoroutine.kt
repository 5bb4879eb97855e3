/*
 * Asks the server for new system messages, sending a stored string and the app channel value to a
 * fixed endpoint.
 */
package viewmodel

import app.tools.AppHelper
import network.ApiService
import network.RetrofitUtils
import com.obleza.webplayer.network.response.FetchSystemNewMsgResponse

class FetchSystemMsgCoroutine {
    suspend operator fun invoke(): FetchSystemNewMsgResponse? {
        // Passed as the second argument of fetchSystemNewMsg.
        val systemMsgRead = AppHelper.getStoredString()
        val apiService = RetrofitUtils.getLazyInstance().createService(ApiService::class.java)
        val channel = AppHelper.getChannelValue()
        // The endpoint comes from the RetrofitUtils constant, not from the caller.
        return apiService.fetchSystemNewMsg(RetrofitUtils.HAS_NEW_MSG_URL, systemMsgRead, channel)
    }
}
