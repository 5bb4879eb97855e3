/*
 * Signed paged category query; defaults to page 1 of 24, with genre, year and feature at 0.
 */
package com.obleza.webplayer.network.request

import com.obleza.webplayer.network.base.BaseRequest

class CategoryContentRequest(appId:String,timestamp: Long,sign:String) : BaseRequest(appId,timestamp,sign) {
    var page : Int = 1
    var pageSize : Int = 24
    var genreId : Int = 0
    var year : Int = 0
    var feature : Int = 0
}
