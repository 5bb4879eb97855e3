/*
 * Signed request body that adds an optional ad version string.
 */
package com.obleza.webplayer.network.request

import com.obleza.webplayer.network.base.BaseRequest

class AdRequest(appId:String,timestamp: Long,sign:String) : BaseRequest(appId,timestamp,sign){
    var adVersion : String? = null
}
