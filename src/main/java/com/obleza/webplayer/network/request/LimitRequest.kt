/*
 * Signed request body with two nullable strings, mv and lv.
 */
package com.obleza.webplayer.network.request

import com.obleza.webplayer.network.base.BaseRequest

class LimitRequest(appId:String,timestamp: Long,sign:String) : BaseRequest(appId,timestamp,sign){
    var mv : String?= null
    var lv : String?= null
}
