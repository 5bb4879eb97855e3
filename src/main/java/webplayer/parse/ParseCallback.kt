package webplayer.parse

/**
 * Result of resolving an episode's page/URL into a playable URL: the name of the parse source
 * that succeeded, the play URL and the request headers to play it with; or the failure of the
 * named source (ParseVideoTools reports a failure only once every source has failed).
 */
interface ParseCallback {
    fun onSuccess(sourceName: String?, url: String, headers: MutableMap<String, String>? = null)

    fun onFailure(sourceName: String?)
}
