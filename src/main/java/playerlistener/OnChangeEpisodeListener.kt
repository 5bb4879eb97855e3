package playerlistener

/**
 * Episode controls of the player: the episode-list button, the next-episode button (returns false
 * when there is no next episode), and the player pausing (the screen saves the position).
 */
interface OnChangeEpisodeListener {
    fun onEpisodeListShown()

    fun onNextEpisode(): Boolean

    fun onPause()
}
