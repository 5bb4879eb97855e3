package playerlistener

/**
 * Playback failed. onVodError gets the player's error code and returns true when the screen has
 * handled it (the player then shows its error view with a retry button); onRetry is that button.
 */
interface OnVodErrorListener {
    fun onRetry()

    fun onVodError(errorCode: String?): Boolean
}
