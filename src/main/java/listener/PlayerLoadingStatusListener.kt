package listener

/** The engine started / stopped buffering. */
interface PlayerLoadingStatusListener {
    fun onLoadingBegin()
    fun onLoadingEnd()
}
