package cast

/**
 * A DLNA renderer found on the network; its address is the URL of its device description.
 */
class CastDevice(val name: String, private val address: String) {
    fun address(): String = address
}
