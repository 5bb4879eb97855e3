package playerlistener

/**
 * The player entered (true) or left (false) full screen.
 */
interface OnFullScreenStatusListener {
    fun onFullScreenChanged(fullScreenStatus: Boolean)
}
