// Stand-in for App Inventor's runtime (the host that loads these extensions); not served by any registry.
package com.google.appinventor.components.runtime.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/** Converts between JSON text and the blocks' values (lists, dictionaries, text, numbers). */
public final class JsonUtil {
  private JsonUtil() {
  }

  public static String getJsonRepresentation(Object value) throws JSONException {
    Object json = toJson(value);
    return json instanceof String ? JSONObject.quote((String) json) : String.valueOf(json);
  }

  private static Object toJson(Object value) throws JSONException {
    if (value == null) return JSONObject.NULL;
    if (value instanceof Map) {
      JSONObject object = new JSONObject();
      for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) {
        object.put(String.valueOf(e.getKey()), toJson(e.getValue()));
      }
      return object;
    }
    if (value instanceof Collection) {
      JSONArray array = new JSONArray();
      for (Object item : (Collection<?>) value) array.put(toJson(item));
      return array;
    }
    if (value instanceof Object[]) {
      JSONArray array = new JSONArray();
      for (Object item : (Object[]) value) array.put(toJson(item));
      return array;
    }
    if (value instanceof Number || value instanceof Boolean) return value;
    return value.toString();
  }

  /** Parses JSON text: an object becomes a YailDictionary (or a list of pairs), an array a list. */
  public static Object getObjectFromJson(String json, boolean useDicts) throws JSONException {
    return fromJson(new JSONTokener(json).nextValue(), useDicts);
  }

  private static Object fromJson(Object value, boolean useDicts) throws JSONException {
    if (value instanceof JSONObject) {
      JSONObject object = (JSONObject) value;
      YailDictionary dict = new YailDictionary();
      List<Object> pairs = new ArrayList<>();
      for (Iterator<String> keys = object.keys(); keys.hasNext(); ) {
        String key = keys.next();
        Object item = fromJson(object.get(key), useDicts);
        dict.put(key, item);
        pairs.add(YailList.makeList(new Object[] {key, item}));
      }
      return useDicts ? dict : YailList.makeList(pairs);
    }
    if (value instanceof JSONArray) {
      JSONArray array = (JSONArray) value;
      List<Object> items = new ArrayList<>();
      for (int i = 0; i < array.length(); i++) items.add(fromJson(array.get(i), useDicts));
      return YailList.makeList(items);
    }
    return value == JSONObject.NULL ? null : value;
  }
}
