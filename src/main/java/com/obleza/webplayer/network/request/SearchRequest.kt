/*
 * Signed search query by keyword and genre, paged 10 per page from page 1, with sourceType
 * defaulting to 2.
 */
package com.obleza.webplayer.network.request

import com.obleza.webplayer.network.base.BaseRequest

class SearchRequest(appId:String,timestamp: Long,sign:String) : BaseRequest(appId,timestamp,sign) {
    var keyword : String? = null
    var genreId : Int = 0
    var page : Int = 1
    var pageSize : Int = 10
    var sourceType : Int = 2
}
