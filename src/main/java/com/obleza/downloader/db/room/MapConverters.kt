/*
 * Lets Room store a string map as one text column: each entry becomes key:value, entries are
 * joined by commas, and parsing splits them back apart.
 */
package com.obleza.downloader.db.room

import android.text.TextUtils
import androidx.room.TypeConverter

class MapConverters {
    @TypeConverter
    fun mapToString(list: HashMap<String, String>?): String? {
        if (list == null) return null
        val builder = StringBuilder()
        var i = 0
        val ii = list.size
        for (s in list.keys) {
            val value = list[s]
            builder.append(s)
            builder.append(":")
            builder.append(value)
            // Adds a comma only between entries, so {a=1, b=2} gives "a:1,b:2" in HashMap
            // iteration order; a null value is written as the text null.
            if (i < ii - 1) builder.append(",")
            i++
        }
        return builder.toString()
    }

    @TypeConverter
    fun stringToList(_string: String?): HashMap<String, String>? {
        // Empty text gives null, so an empty map stored as "" reads back as null rather than an
        // empty map.
        if (_string == null || TextUtils.isEmpty(_string)) return null
        val data = HashMap<String, String>()
        // Round-trips only when keys contain neither ',' nor ':' and values contain no ','.
        for (s in _string.split(",").toTypedArray()) {
            if (s.contains(":")) {
                // Limit 2 keeps later colons in the value, so "a:b:c" maps a to "b:c"; pieces with
                // no colon were already skipped.
                val mini = s.split(":", limit = 2).toTypedArray()
                if (mini.size >= 2) data[mini[0]] = mini[1]
                else data[mini[0]] = ""
            }
        }
        return data
    }
}
