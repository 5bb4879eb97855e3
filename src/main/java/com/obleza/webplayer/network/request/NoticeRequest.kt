/*
 * Signed request body carrying a Long version that starts at 0.
 */
package com.obleza.webplayer.network.request

import com.obleza.webplayer.network.base.BaseRequest

class NoticeRequest(appId:String,timestamp: Long,sign:String) : BaseRequest(appId,timestamp,sign) {
    var version : Long = 0
}
