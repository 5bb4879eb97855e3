/*
 * Persists a download's M3u8Playlist as one JSON string under a caller-chosen tag in the shared
 * download preferences, and rebuilds it from there. The saved data includes each segment's
 * progress, key data and retry state. saveM3u8 and loadM3u8 must agree on field names, and
 * removeM3u8 deletes the entry so a later load returns null. Any exception while saving or loading
 * is printed and swallowed.
 */
package app.download.utils

import m3u8.M3u8Playlist
import m3u8.M3u8Segment
import android.text.TextUtils
import org.json.JSONArray
import org.json.JSONObject

/**
 * description：缓存M3U8/视频下载进度到SP
 */
object CacheM3U8Utils {

    fun saveM3u8(tag: String, m3u8: M3u8Playlist) {
        try {
            val obj = JSONObject()
            // The key "url" also marks a valid entry: loadM3u8 returns null when it is missing.
            obj.put("url", m3u8.getUrl())
            // Stored as "isMp4" but read back through setSingleFile.
            obj.put("isMp4", m3u8.isSingleFile())
            obj.put("totalLength", m3u8.getTotalLength())
            val array = JSONArray()
            // Segments are written in list order, and reload order comes from the array position,
            // not from the separate "index" field.
            for (segment in m3u8.getSegments()) {
                val childObj = JSONObject()
                childObj.put("url", segment.getUrl())
                childObj.put("index", segment.getIndex())
                childObj.put("tsSize", segment.getTsSize())
                childObj.put("complete", segment.isDone())
                // If any of these key getters returns null, org.json leaves the key out and the
                // load reads it back as an empty string.
                childObj.put("keyIV", segment.getKeyIV())
                childObj.put("method", segment.getMethod())
                childObj.put("keyUri", segment.getKeyUri())
                childObj.put("retryTimes", segment.getRetryCount())
                childObj.put("isRetrying", segment.isRetrying())
                array.put(childObj)
            }
            obj.put("tsList", array)
            val value = obj.toString()
            if (!TextUtils.isEmpty(value)) {
                saveString(tag, value)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    fun removeM3u8(tag: String) {
        removeString(tag)
    }

    fun loadM3u8(tag: String): M3u8Playlist? {
        try {
            val s = loadString(tag)
            if (!TextUtils.isEmpty(s)) {
                val obj = JSONObject(s!!)
                if (obj.has("url")) {
                    val url = obj.optString("url")
                    val m3u8 = M3u8Playlist(url)
                    m3u8.setSingleFile(obj.optBoolean("isMp4"))
                    m3u8.setTotalLength(obj.optLong("totalLength"))
                    val array = obj.optJSONArray("tsList")
                    if (array != null) {
                        val length = array.length()
                        for (i in 0 until length) {
                            // A tsList entry that is not an object gives null here, so the next
                            // call throws and the whole load returns null.
                            val _obj = array.optJSONObject(i)
                            val segment = M3u8Segment()
                            // Absent fields fall back to the opt defaults of empty string, 0 or
                            // false, so a missing "complete" reloads as not done.
                            segment.setUrl(_obj.optString("url"))
                            segment.setIndex(_obj.optInt("index"))
                            segment.setTsSize(_obj.optLong("tsSize"))
                            segment.setDone(_obj.optBoolean("complete"))
                            segment.setMethod(_obj.optString("method"))
                            segment.setKeyIV(_obj.optString("keyIV"))
                            segment.setKeyUri(_obj.optString("keyUri"))
                            segment.setRetryCount(_obj.optInt("retryTimes"))
                            segment.setRetrying(_obj.optBoolean("isRetrying"))
                            m3u8.addSegment(segment)
                        }
                    }
                    return m3u8
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }

        return null
    }

    // ******************************************** SP相关 ********************************************

    private fun saveString(key: String, value: String?) {
        // apply() writes asynchronously. loadString sees the value at once, but it may not be on
        // disk yet.
        VideoDownloadSpUtil.getPreferences().edit()?.putString(key, value)?.apply()
    }

    private fun removeString(key: String) {
        VideoDownloadSpUtil.getPreferences().edit()?.remove(key)?.apply()
    }

    private fun loadString(key: String): String? {
        return VideoDownloadSpUtil.getPreferences().getString(key, null)
    }

}
