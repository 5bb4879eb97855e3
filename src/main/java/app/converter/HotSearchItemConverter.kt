/*
 * Room type converter that serialises a list of HotSearchItemResponse to JSON for one column and
 * deserialises it again through GenericTypeUtils.
 */
package app.converter

import android.text.TextUtils
import androidx.room.TypeConverter
import app.tools.GenericTypeUtils
import com.obleza.webplayer.network.response.HotSearchItemResponse
import com.google.gson.Gson

class HotSearchItemConverter {
    @TypeConverter
    fun toJson(array: java.util.ArrayList<HotSearchItemResponse>?):String?{
        if (array?.isNullOrEmpty() == false){
            return Gson().toJson(array)
        }
        return null
    }

    /**
     * TextUtils.isEmpty guards both null and "", so the !! that follows never meets null.
     */
    @TypeConverter
    fun fromJson(jsonString: String?): java.util.ArrayList<HotSearchItemResponse>? {
        return if (TextUtils.isEmpty(jsonString)){
            null
        }else{
            GenericTypeUtils.parseJsonList(jsonString!!, HotSearchItemResponse::class.java)
        }
    }
}
