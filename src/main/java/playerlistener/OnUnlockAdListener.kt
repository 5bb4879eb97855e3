package playerlistener

/**
 * The unlock button of the player's lock view (shown over an ad-locked episode) was pressed.
 */
interface OnUnlockAdListener {
    fun onUnlockAd()
}
