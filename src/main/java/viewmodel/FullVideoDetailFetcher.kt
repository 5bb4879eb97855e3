/*
 * Requests full video details through a Retrofit service, passing the body through the view
 * model's buildCommonRequest before calling fetchVideoDetail with the id.
 */
package viewmodel

import com.obleza.webplayer.network.common.CommonResponse
import com.obleza.webplayer.network.request.VideoDetailRequest
import network.ApiService
import network.RetrofitUtils

suspend fun fetchFullVideoDetail(vid: Long, viewModel: VideoDetailViewModel, requestBody: VideoDetailRequest): CommonResponse =
    RetrofitUtils.getInstance().createService(ApiService::class.java)
        .fetchVideoDetail(vid, viewModel.buildCommonRequest(requestBody))
