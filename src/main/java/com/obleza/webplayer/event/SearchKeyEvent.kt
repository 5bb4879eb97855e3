/*
 * Event payload that carries a single search key string.
 */
package com.obleza.webplayer.event

data class SearchKeyEvent(val key: String)
