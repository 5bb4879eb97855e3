/*
 * Generic response holding a ticket and a body string; errorResponse builds a fresh instance with
 * code -103 on every access.
 */
package com.obleza.webplayer.network.common

import com.obleza.webplayer.network.base.BaseResponse

class CommonResponse : BaseResponse() {
    var ticket: String? = null
    var body: String? = null

    companion object {

        val errorResponse: CommonResponse
            get() {
                val response = CommonResponse()
                response.code = -103
                return response
            }
    }
}
