/*
 * Wraps a single Gson instance that turns objects into JSON and back, by class or by reflected
 * Type.
 */
package json

import com.google.gson.Gson
import java.lang.reflect.Type

/**
 * JSON to and from objects (Gson).
 */
class JsonConverter {
    private val gson = Gson()

    fun toJson(obj: Any?): String = gson.toJson(obj)

    fun <T> fromJson(json: String?, clazz: Class<T>): T? = gson.fromJson(json, clazz)

    fun fromJson(json: String?, type: Type): Any? = gson.fromJson<Any>(json, type)

    /**
     * A null type returns null without calling Gson.
     */
    fun fromJsonType(json: String?, type: Type?): Any? = if (type == null) null else gson.fromJson<Any>(json, type)
}
