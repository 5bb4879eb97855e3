/*
 * Event payload that holds one integer mode value for the app theme.
 */
package com.obleza.webplayer.event

data class AppThemeEvent(val mode: Int)
