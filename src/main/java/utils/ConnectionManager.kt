/*
 * Passes the system's network up and down events to every registered callback. Its single listener
 * is registered with NetworkUtils when the first callback arrives.
 */
package utils

import com.blankj.utilcode.util.NetworkUtils

/**
 * Tells registered callbacks when the device gets or loses a network connection.
 */
object ConnectionManager {

    /** The network a connection came up on. */
    class Info(val type: NetworkUtils.NetworkType?)

    interface Callback {
        fun onConnected(info: Info?)

        fun onDisconnected()
    }

    private val callbacks = LinkedHashSet<Callback>()

    private val listener = object : NetworkUtils.OnNetworkStatusChangedListener {
        override fun onDisconnected() {
            // Callbacks run on a copy taken under the lock, so one may register another without
            // the set changing during the loop.
            synchronized(callbacks) { callbacks.toList() }.forEach { it.onDisconnected() }
        }

        override fun onConnected(networkType: NetworkUtils.NetworkType?) {
            synchronized(callbacks) { callbacks.toList() }.forEach { it.onConnected(Info(networkType)) }
        }
    }

    @JvmStatic
    fun register(callback: Callback) {
        synchronized(callbacks) {
            if (callbacks.isEmpty()) NetworkUtils.registerNetworkStatusChangedListener(listener)
            callbacks.add(callback)
        }
    }
}
