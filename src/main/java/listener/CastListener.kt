package listener

/**
 * What the screen that opened CastScreenDialog hears about the cast.
 */
interface CastListener {
    fun onStart()

    fun onPause()

    fun onError(msg: String)

    fun onConnectFinished()

    fun onDeviceSelected(address: String)

    fun onPositionUpdate(position: Long)
}
