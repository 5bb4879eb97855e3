/*
 * Gson type token declaring the same play-info list type as the local one.
 */
package viewmodel

import com.google.gson.reflect.TypeToken
import com.obleza.webplayer.network.response.PlayInfoResponse

internal class SourcePlayListType : TypeToken<ArrayList<PlayInfoResponse>>()
