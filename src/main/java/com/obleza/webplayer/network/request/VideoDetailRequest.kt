/*
 * Signed request body with a Long id that defaults to 0 and a nullable Int version.
 */
package com.obleza.webplayer.network.request

import com.obleza.webplayer.network.base.BaseRequest

class VideoDetailRequest(appId:String,timestamp: Long,sign:String) : BaseRequest(appId,timestamp,sign){

    var id : Long = 0
    var version : Int ? = null
}
