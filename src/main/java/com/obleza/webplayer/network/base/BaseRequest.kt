/*
 * Common fields for signed API request bodies: app id, timestamp and signature.
 */
package com.obleza.webplayer.network.base

open class BaseRequest(appId:String, timestamp: Long, sign:String) {
    val appId = appId
    val timestamp = timestamp
    val sign = sign
}
