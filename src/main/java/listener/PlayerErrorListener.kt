package listener

/** The engine failed; [errorCode] is its error code name (e.g. ERROR_CODE_IO_BAD_HTTP_STATUS). */
interface PlayerErrorListener {
    fun onError(errorCode: String)
}
