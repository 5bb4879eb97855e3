package listener

/** Periodic engine info: what 101 = current position, 102 = buffered position (ms). */
interface PlayerInfoListener {
    fun onInfo(what: Int, value: Long)
}
