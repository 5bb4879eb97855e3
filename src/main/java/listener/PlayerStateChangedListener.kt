package listener

/** The engine's play state changed (3 playing, 4 paused). */
interface PlayerStateChangedListener {
    fun onStateChanged(state: Int)
}
