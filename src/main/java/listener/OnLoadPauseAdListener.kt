package listener

/**
 * The player was paused by the user and its pause-ad container may be filled
 * (MixPlayerView.setOnLoadPauseAdListener).
 */
interface OnLoadPauseAdListener {
    fun onLoadPauseAd()
}
