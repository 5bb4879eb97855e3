/*
 * Reads the class arguments of generic types through reflection, and parses a JSON array of
 * objects into a typed list.
 */
package app.tools;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;

import json.JsonConverter;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GenericTypeUtils {
  /**
   * A ParameterizedType recurses into its argument at index, with the same index at every level,
   * so Map<String, Integer> with index 1 gives Integer; type variables, wildcards and generic
   * arrays throw.
   */
  public static Class<?> resolveTypeArgument(final Type type, final int index) {
    if (type instanceof Class<?>) {
      return (Class<?>) type;
    } else if (type instanceof ParameterizedType)
      return resolveTypeArgument(((ParameterizedType) type).getActualTypeArguments()[index], index);
    else {
      String className = type == null ? "null" : type.getClass().getName();
      throw new IllegalArgumentException("Expected a Class, ParameterizedType, but <" + type + "> is of type " + className);
    }
  }

  /**
   * Works only when the object's class directly extends a parameterized type, as new Base<Foo>()
   * {} does, which gives Foo for index 0; a non-generic superclass throws.
   */
  public static Class<?> getSuperclassTypeArgument(Object object, final int index) {
    final Type type = object.getClass().getGenericSuperclass();
    if (type instanceof ParameterizedType) {
      return resolveTypeArgument(((ParameterizedType) type).getActualTypeArguments()[index], index);
    } else {
      String className = type == null ? "null" : type.getClass().getName();
      throw new IllegalArgumentException("Expected a Class, ParameterizedType, but <" + type + "> is of type " + className);
    }
  }

  // The same index selects the interface and its type argument
  public static Class<?> getInterfaceTypeArgument(Object object, final int interfaceIndex) {
    // For a class implementing Runnable and Map<String, Long>, index 1 resolves Long.
    final Type type = object.getClass().getGenericInterfaces()[interfaceIndex];
    return resolveTypeArgument(type, interfaceIndex);
  }

  /**
   * Each element must be a JSON object; on a JSONException the trace is printed and the items
   * parsed so far are returned, so bad input gives a short or empty list rather than an error.
   */
  public static <T> ArrayList<T> parseJsonList(String json, Class<T> cls) {
    final ArrayList<T> list = new ArrayList<>();
    try {
      final JSONArray jsonArray = new JSONArray(json);
      final int count = jsonArray.length();
      for (int i = 0; i < count; ++i) {
        final JSONObject jsonObject = jsonArray.getJSONObject(i);
        list.add(new JsonConverter().fromJson(jsonObject.toString(), cls));
      }
    } catch (JSONException exception) {
      exception.printStackTrace();
    }
    return list;
  }
}
