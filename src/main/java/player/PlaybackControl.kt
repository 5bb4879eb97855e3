package player

/**
 * A control overlay of the player view (e.g. the full-screen episode list): the player view
 * passes its lifecycle and playback events to each of its controls.
 */
interface PlaybackControl {
    fun onInit(vararg init: Any?): Boolean
    fun onStart()
    fun onPrepared(vararg prepared: Any?)
    fun onResume()
    fun onPause()
    fun onStop()
    fun onDestroy()
    fun onRefresh()
    fun onRelease()
    fun onReset()

    /** Returns true when the control was showing and has hidden itself. */
    fun onDismiss(): Boolean
    fun onProgress(vararg params: Any?)
    fun onToggle()
    fun onBackPressed()
    fun onVisibilityChanged(visibility: Boolean)
    fun onHide(vararg params: Any?)
    fun onEvent(vararg params: Any?)
    fun onUpdate(vararg params: Any?)
    fun onComplete()
}
