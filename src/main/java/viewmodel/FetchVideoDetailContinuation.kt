/*
 * Fetches a video's detail as a suspend call: it builds the API service from the lazily created
 * Retrofit instance, adds the view model's common request fields to the request, then sends it
 * with the video id.
 */
package viewmodel

import com.obleza.webplayer.network.common.CommonResponse
import com.obleza.webplayer.network.request.VideoDetailRequest
import network.ApiService
import network.RetrofitUtils

/**
 * 获取视频详情（协程版）
 */
internal class FetchVideoDetailContinuation(
    private val videoId: Long,
    private val viewModel: VideoDetailViewModel,
    private val request: VideoDetailRequest
) {
    suspend fun execute(): CommonResponse {
        val service = RetrofitUtils.getLazyInstance().createService(ApiService::class.java)
        val commonRequest = viewModel.buildCommonRequest(request)
        return service.fetchVideoDetail(
            videoId,
            commonRequest
        )
    }
}
