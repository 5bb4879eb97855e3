/*
 * Receives either the playlist parsed from a url or an error message as text.
 */
package download.listener

import m3u8.M3u8Playlist

/** Result of M3u8Parser.parseUrl. */
interface ParseCallback {
    fun onSuccess(playlist: M3u8Playlist)

    fun onFailure(errMsg: String)
}
