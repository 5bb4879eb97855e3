/*
 * Event payload with one flag, isPlayerDecoderHard, for the player decoder.
 */
package com.obleza.webplayer.event

data class DecodeEvent(val isPlayerDecoderHard:Boolean)
