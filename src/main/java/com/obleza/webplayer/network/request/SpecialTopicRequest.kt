/*
 * Signed request body with a Long id and an Int version, both starting at 0.
 */
package com.obleza.webplayer.network.request

import com.obleza.webplayer.network.base.BaseRequest

class SpecialTopicRequest(appId:String,timestamp: Long,sign:String) : BaseRequest(appId,timestamp,sign) {

    var id : Long = 0
    var version : Int = 0
}
