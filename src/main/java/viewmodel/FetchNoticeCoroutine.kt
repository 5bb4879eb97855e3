/*
 * Sends a notice request, built into a common request by the view model, to the notice endpoint at
 * a caller-supplied url.
 */
package viewmodel

import network.ApiService
import network.RetrofitUtils
import com.obleza.webplayer.network.common.CommonResponse
import com.obleza.webplayer.network.request.NoticeRequest

/**
 * The url is held per instance, so each instance can target a different notice address.
 */
class FetchNoticeCoroutine(private val url: String, private val viewModel: MainViewModel, private val request: NoticeRequest) {
    suspend operator fun invoke(): CommonResponse? =
        RetrofitUtils.getLazyInstance().createService(ApiService::class.java).fetchNotice(url, viewModel.buildCommonRequest(request))
}
