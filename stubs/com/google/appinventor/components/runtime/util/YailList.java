// Stand-in for App Inventor's runtime (the host that loads these extensions); not served by any registry.
package com.google.appinventor.components.runtime.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import org.json.JSONException;

/** A list as the blocks see it: its items, in order, indexed from 0 here. */
public class YailList extends ArrayList<Object> {

  public YailList() {
  }

  private YailList(Collection<?> items) {
    super(items);
  }

  public static YailList makeEmptyList() {
    return new YailList();
  }

  public static YailList makeList(Collection<?> items) {
    return new YailList(items);
  }

  public static YailList makeList(Object[] items) {
    return new YailList(Arrays.asList(items));
  }

  public Object getObject(int index) {
    return get(index);
  }

  public String getString(int index) {
    return String.valueOf(get(index));
  }

  public String[] toStringArray() {
    String[] strings = new String[size()];
    for (int i = 0; i < strings.length; i++) strings[i] = getString(i);
    return strings;
  }

  /** The list as JSON text. */
  public String toJSONString() {
    try {
      return JsonUtil.getJsonRepresentation(this);
    } catch (JSONException e) {
      throw new IllegalArgumentException(e);
    }
  }
}
