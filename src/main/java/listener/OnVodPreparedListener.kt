package listener

/**
 * The player has prepared the source and can start (MixPlayerView.setVodPreparedListener,
 * VodPlayerView).
 */
interface OnVodPreparedListener {
    fun onPrepared()
}
