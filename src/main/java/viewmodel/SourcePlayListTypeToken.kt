package viewmodel

import com.obleza.webplayer.network.response.PlayInfoResponse
import s8.a_2

/**
 * Fixes ArrayList<PlayInfoResponse> as the generic superclass argument, readable at runtime.
 */
class SourcePlayListTypeToken : a_2<ArrayList<PlayInfoResponse>>() {}
