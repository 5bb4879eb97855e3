/*
 * Callback pair that receives either the parsed playlist or an error message.
 */
package listener

import com.obleza.downloader.model.M3U8

/** Result of RxM3U8Parser.parse. */
interface M3u8ParseListener {
    fun onSuccess(m3U8: M3U8?)

    fun onError(error: String)
}
