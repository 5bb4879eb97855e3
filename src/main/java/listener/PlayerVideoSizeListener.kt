package listener

/** The video size became known or changed. */
interface PlayerVideoSizeListener {
    fun onVideoSizeChanged(width: Int, height: Int)
}
