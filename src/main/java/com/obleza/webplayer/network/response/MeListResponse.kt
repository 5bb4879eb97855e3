package com.obleza.webplayer.network.response

/**
 * One entry of the Me tab's grid: its label and the drawable shown as the icon's background.
 */
class MeListResponse(val name: String, val icon: Int)
