package callback

/**
 * An episode was picked in an episode list (episode dialog, full-screen episode list): the index
 * that was playing (-1 when none) and the index picked.
 */
interface EpisodeSelectCallback {
    fun onEpisodeSelected(oldPosition: Int, newPosition: Int)
}
