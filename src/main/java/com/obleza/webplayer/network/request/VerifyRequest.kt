/*
 * Immutable verify payload holding text plus app id, timestamp and signature, without extending
 * BaseRequest.
 */
package com.obleza.webplayer.network.request

data class VerifyRequest(
    val txt: String,
    val appId: String,
    val timestamp: Long,
    val sign: String,
)
