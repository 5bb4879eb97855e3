/*
 * Signed request body for category tags, filtered by a genre id that defaults to 0.
 */
package com.obleza.webplayer.network.request

import com.obleza.webplayer.network.base.BaseRequest

class CategoryTagRequest(appId:String,timestamp: Long,sign:String) : BaseRequest(appId,timestamp,sign) {
    var genreId : Int = 0
}
