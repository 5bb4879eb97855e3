/*
 * Tells the caller whether a connection attempt succeeded or failed.
 */
package castcallback

interface ConnectCallback {
    fun onConnectSuccess()

    fun onConnectFailed()
}
