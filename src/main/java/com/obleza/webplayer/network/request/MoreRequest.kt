/*
 * Signed request body carrying navVersion, a Long that starts at 0.
 */
package com.obleza.webplayer.network.request

import com.obleza.webplayer.network.base.BaseRequest

class MoreRequest(appId:String,timestamp: Long,sign:String) : BaseRequest(appId,timestamp,sign) {
    var navVersion : Long = 0
}
