/*
 * Gson type token for an ArrayList of PlayInfoResponse, used when reading cached play info.
 */
package viewmodel

import com.obleza.webplayer.network.response.PlayInfoResponse
import com.google.gson.reflect.TypeToken

class SourcePlayListTypeToken : TypeToken<ArrayList<PlayInfoResponse>>() {}
