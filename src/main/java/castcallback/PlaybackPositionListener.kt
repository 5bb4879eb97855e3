package castcallback

interface PlaybackPositionListener {
    /** The renderer's play position in milliseconds, on the main thread. */
    fun onPositionUpdate(position: Long)
}
