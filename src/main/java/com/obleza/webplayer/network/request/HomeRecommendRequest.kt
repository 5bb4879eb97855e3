/*
 * Signed request body with an optional version and page, both left null unless set.
 */
package com.obleza.webplayer.network.request

import com.obleza.webplayer.network.base.BaseRequest

class HomeRecommendRequest(appId:String,timestamp: Long,sign:String) : BaseRequest(appId,timestamp,sign){
    var version : String?= null
    var page : Int? = null
}
