package com.obleza.webplayer.network.response

/**
 * A system message; its id is sent back as news_id once read.
 */
class SystemDetailInfoResponse {
    var id: Int = 0
    var content: String? = null
}
