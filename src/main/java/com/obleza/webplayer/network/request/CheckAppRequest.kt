/*
 * Signed request body with only the common app id, timestamp and signature fields.
 */
package com.obleza.webplayer.network.request

import com.obleza.webplayer.network.base.BaseRequest

class CheckAppRequest(appId:String,timestamp: Long,sign:String) : BaseRequest(appId,timestamp,sign)
