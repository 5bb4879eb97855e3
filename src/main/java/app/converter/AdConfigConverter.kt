package app.converter

import android.text.TextUtils
import androidx.room.TypeConverter
import app.tools.GenericTypeUtils
import com.google.gson.Gson
import model.AdConfig

class AdConfigConverter {
    @TypeConverter
    fun toJson(array: java.util.ArrayList<AdConfig>?): String? {
        // Null and empty lists are both stored as null, so an empty list reads back as empty.
        if (array?.isNullOrEmpty() == false) {
            return Gson().toJson(array)
        }
        return null
    }

    @TypeConverter
    fun fromJson(jsonString: String?): java.util.ArrayList<AdConfig> {
        return if (TextUtils.isEmpty(jsonString)) {
            java.util.ArrayList()
        } else {
            GenericTypeUtils.parseJsonList(jsonString!!, AdConfig::class.java)
        }
    }
}
