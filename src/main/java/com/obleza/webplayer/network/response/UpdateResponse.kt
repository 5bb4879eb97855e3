package com.obleza.webplayer.network.response

import com.obleza.webplayer.network.base.BaseResponse

/**
 * Answer of checkUpdate: data is null when the app is up to date.
 */
class UpdateResponse : BaseResponse() {
    var data: UpdateContentResponse? = null
}
