/*
 * Signed request body adding a nullable aoe string and an abc integer that defaults to 0.
 */
package com.obleza.webplayer.network.request

import com.obleza.webplayer.network.base.BaseRequest

class HomeRequest(appId:String,timestamp: Long,sign:String) : BaseRequest(appId,timestamp,sign){
    var aoe : String?= null
    var abc : Int = 0
}
