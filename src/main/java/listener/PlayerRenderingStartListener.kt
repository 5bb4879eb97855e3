package listener

/** The engine rendered its first video frame. */
interface PlayerRenderingStartListener {
    fun onRenderingStart()
}
