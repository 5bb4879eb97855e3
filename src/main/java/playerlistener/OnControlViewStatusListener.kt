package playerlistener

/**
 * The player's control overlay was shown (true) or hidden (false).
 */
interface OnControlViewStatusListener {
    fun onStatusChanged(statusShow: Boolean)
}
