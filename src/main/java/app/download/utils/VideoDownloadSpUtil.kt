/*
 * Holds the download settings as properties backed by the private "video_download_sp" preferences
 * file, which is the same file CacheM3U8Utils stores playlists in. Each property uses a
 * PreferenceDelegate that picks the getter or putter matching its default value's runtime type.
 * Callers share one lazily created instance through getInstance.
 */
package app.download.utils

import android.content.Context
import android.content.SharedPreferences
import com.obleza.downloader.utils.ContextProvider
import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

/**
 * description：视频下载相关存储
 */
class VideoDownloadSpUtil {
    companion object {

        const val SP_NAME = "video_download_sp"

        /**
         * Created on first access under a lock, so concurrent callers get the same instance.
         */
        private val sharedInstance: VideoDownloadSpUtil by lazy(mode = LazyThreadSafetyMode.SYNCHRONIZED) { VideoDownloadSpUtil() }

        fun getInstance(): VideoDownloadSpUtil = sharedInstance

        fun getPreferences(): SharedPreferences {
            return ContextProvider.getContext()
                .getSharedPreferences(SP_NAME, Context.MODE_PRIVATE)
        }
    }

    /**
     * The stored key is "isDownloadOnlyWIFI", not the property name. Renaming the property keeps
     * old data, but changing this key loses it.
     */
    var isDownloadOnlyWifi: Boolean by PreferenceDelegate(
        "isDownloadOnlyWIFI",
        true
    )

    var currentDownloadType: Int by PreferenceDelegate(
        "currentDownloadType",
        2
    )

    var isUseSdcardDownload: Boolean by PreferenceDelegate("isUseSdcardDownload", false)

    fun clearAll() {
        // The key and default of this throwaway delegate do not matter: clear empties the whole
        // file, cached playlists included.
        PreferenceDelegate("", 0L).clear()
    }

    /** Property backed by a key in the download SharedPreferences; falls back to the default value. */
    class PreferenceDelegate<T>(private val propName: String, private val defaultValue: T) : ReadWriteProperty<Any, T> {

        private val preferences: SharedPreferences by lazy {
            ContextProvider.getContext()
                .getSharedPreferences(SP_NAME, Context.MODE_PRIVATE)
        }

        @Suppress("UNCHECKED_CAST")
        private fun <T> readValue(name: String, defaultValue: T): T? {
            // The branch is chosen from defaultValue's type, so a default of 2 selects getInt. Any
            // other type yields null, which getValue replaces with the default.
            return when (defaultValue) {
                is String -> preferences.getString(name, defaultValue)
                is Int -> preferences.getInt(name, defaultValue)
                is Long -> preferences.getLong(name, defaultValue)
                is Float -> preferences.getFloat(name, defaultValue)
                is Boolean -> preferences.getBoolean(name, defaultValue)
                else -> null
            } as T?
        }

        private fun <T> writeValue(name: String, value: T): Unit? {
            return with(preferences.edit()) {
                val res = when (value) {
                    is Long -> putLong(name, value)
                    is String -> putString(name, value)
                    is Int -> putInt(name, value)
                    is Boolean -> putBoolean(name, value)
                    is Float -> putFloat(name, value)
                    else -> null
                }
                // For an unsupported value type res is null, so nothing is written.
                res?.apply()
            }
        }

        override fun getValue(thisRef: Any, property: KProperty<*>): T {
            return readValue(propName, defaultValue) ?: defaultValue
        }

        override fun setValue(thisRef: Any, property: KProperty<*>, value: T) {
            // A null value is skipped, so it never removes or overwrites the stored one.
            value?.let { writeValue(propName, it) }
        }

        fun clear() {
            preferences.edit().clear().apply()
        }
    }
}
