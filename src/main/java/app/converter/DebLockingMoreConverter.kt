/*
 * Room type converter that writes a list of nullable DebLockingMoreResponse items to JSON text and
 * parses the text back into that list.
 */
package app.converter

import android.text.TextUtils
import androidx.room.TypeConverter
import app.tools.GenericTypeUtils
import com.obleza.webplayer.network.response.DebLockingMoreResponse
import com.google.gson.Gson

class DebLockingMoreConverter {
    /**
     * An empty list is not kept as "[]"; it is stored as null, the same as a missing list, so it
     * reads back as null rather than empty.
     */
    @TypeConverter
    fun toJson(array: List<DebLockingMoreResponse?>?):String?{
        if (array?.isNullOrEmpty() == false){
            return Gson().toJson(array)
        }
        return null
    }

    @TypeConverter
    fun fromJson(jsonString: String?): List<DebLockingMoreResponse?>? {
        return if (TextUtils.isEmpty(jsonString)){
            null
        }else{
            GenericTypeUtils.parseJsonList(jsonString!!,
                DebLockingMoreResponse::class.java)
        }
    }
}
