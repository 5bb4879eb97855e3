/*
 * Signed request body with an id that defaults to 0 and an optional list of video ids.
 */
package com.obleza.webplayer.network.request

import com.obleza.webplayer.network.base.BaseRequest
import java.util.ArrayList

class HomeItemUpdateRequest(appId: String, timestamp: Long, sign: String) :
    BaseRequest(appId, timestamp, sign) {
    var id: Long = 0
    var videoIds: ArrayList<Long>? = null
}
