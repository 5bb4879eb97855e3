/*
 * Carries the full generic list type so Gson can build play-info lists.
 */
package viewmodel

import com.google.gson.reflect.TypeToken
import com.obleza.webplayer.network.response.PlayInfoResponse

internal class LocalSourcePlayListType : TypeToken<ArrayList<PlayInfoResponse>>()
