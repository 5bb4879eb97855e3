package com.obleza.webplayer.network.response

import com.obleza.webplayer.network.base.BaseResponse

/**
 * Answer of the keyword verify: data is true when the keyword unlocks the app.
 */
class VerifyModel : BaseResponse() {
    var data: Boolean = false
}
