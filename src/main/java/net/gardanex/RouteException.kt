package net.gardanex

import java.io.IOException

/** Keeps the first connect failure and the latest one; later failures are attached to the first as suppressed. */
class RouteException(val firstConnectException: IOException) : RuntimeException(firstConnectException) {
    private var lastConnectException: IOException = firstConnectException

    fun getLastConnectException(): IOException {
        return lastConnectException
    }

    fun addConnectException(e: IOException) {
        // Later failures are attached to the first as suppressed, so the first exception carries
        // every attempt.
        firstConnectException.addSuppressed(e)
        lastConnectException = e
    }
}
