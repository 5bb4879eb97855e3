/*
 * Signed request body carrying an optional API type and version, both null unless set.
 */
package com.obleza.webplayer.network.request

import com.obleza.webplayer.network.base.BaseRequest

class ApiVersionRequest(appId:String,timestamp: Long,sign:String) : BaseRequest(appId,timestamp,sign){
    var apiType : String? = null
    var version : String? = null
}
