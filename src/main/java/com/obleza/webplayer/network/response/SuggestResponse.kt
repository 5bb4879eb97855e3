package com.obleza.webplayer.network.response

import com.obleza.webplayer.network.base.BaseResponse

/**
 * The feedback thread of one device, and the latest system message, if any.
 */
class SuggestResponse : BaseResponse() {
    var feedbacks: MutableList<SuggestDetailInfoResponse>? = null
    var sysmsg: SystemDetailInfoResponse? = null
}
