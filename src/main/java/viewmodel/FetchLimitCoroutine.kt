/*
 * Wraps a suspend network call that sends the given limit request, built into a common request by
 * the view model, to the fetch-limit API.
 */
package viewmodel

import network.ApiService
import network.RetrofitUtils
import com.obleza.webplayer.network.common.CommonResponse
import com.obleza.webplayer.network.request.LimitRequest

class FetchLimitCoroutine(private val viewModel: MainViewModel, private val request: LimitRequest) {
    /**
     * Used as an operator, so callers run the instance directly from a coroutine; the response may
     * be null.
     */
    suspend operator fun invoke(): CommonResponse? =
        RetrofitUtils.getLazyInstance().createService(ApiService::class.java).fetchLimit(viewModel.buildCommonRequest(request))
}
