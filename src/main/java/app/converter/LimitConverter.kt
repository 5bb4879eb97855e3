/*
 * A Room type converter that stores a LimitContentResponse column as Gson JSON text and reads it
 * back.
 */
package app.converter

import android.text.TextUtils
import androidx.room.TypeConverter
import com.google.gson.Gson
import com.obleza.webplayer.network.response.LimitContentResponse

class LimitConverter {
    @TypeConverter
    fun toJson(limit: LimitContentResponse?): String? {
        // A null limit is stored as null.
        return if (limit == null) null else Gson().toJson(limit)
    }

    @TypeConverter
    fun fromJson(jsonString: String?): LimitContentResponse? {
        // Both null and empty text read back as null, which matches toJson storing a null limit as
        // null.
        return if (TextUtils.isEmpty(jsonString)) {
            null
        } else {
            Gson().fromJson(jsonString, LimitContentResponse::class.java)
        }
    }
}
