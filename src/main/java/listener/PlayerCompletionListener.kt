package listener

/** The engine played its source to the end. */
interface PlayerCompletionListener {
    fun onCompletion()
}
