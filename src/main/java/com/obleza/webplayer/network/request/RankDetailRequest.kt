/*
 * Signed request body carrying an integer id that defaults to 0.
 */
package com.obleza.webplayer.network.request

import com.obleza.webplayer.network.base.BaseRequest

class RankDetailRequest(appId:String,timestamp: Long,sign:String) : BaseRequest(appId,timestamp,sign) {
    var id : Int = 0
}
