package playerlistener

/**
 * Playback of the current episode reached its end. Returns true when it was the last episode (the
 * player then stays on its end view); false lets the player go on to the next episode.
 */
interface OnVodCompleteListener {
    fun onVodComplete(): Boolean
}
