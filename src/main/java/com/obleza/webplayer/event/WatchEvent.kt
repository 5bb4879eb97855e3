package com.obleza.webplayer.event

/**
 * @param url 影片地址
 * @param watchTime 觀看的時長
 */
data class WatchEvent(val url: String,val watchTime:Long)
