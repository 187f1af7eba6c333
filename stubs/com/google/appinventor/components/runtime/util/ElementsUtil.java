// Stand-in for App Inventor's runtime (the host that loads these extensions); not served by any registry.
package com.google.appinventor.components.runtime.util;

import java.util.ArrayList;
import java.util.List;

/** The elements of list pickers and spinners, and their 1-based selection index. */
public final class ElementsUtil {
  private ElementsUtil() {
  }

  /** Splits comma-separated text into a list of trimmed items. */
  public static YailList elementsFromString(String itemString) {
    List<Object> items = new ArrayList<>();
    if (itemString != null && !itemString.trim().isEmpty()) {
      for (String item : itemString.split(" *, *")) items.add(item.trim());
    }
    return YailList.makeList(items);
  }

  /** The list's items as text; a list item that is itself a list is refused. */
  public static YailList elements(YailList itemList, String componentName) {
    List<Object> items = new ArrayList<>();
    for (Object item : itemList) {
      if (item instanceof List) {
        throw new IllegalArgumentException(componentName + ": items must be text or numbers");
      }
      items.add(String.valueOf(item));
    }
    return YailList.makeList(items);
  }

  /** The index itself when it is in 1..size, else 0 (nothing selected). */
  public static int selectionIndex(int index, YailList items) {
    return index >= 1 && index <= items.size() ? index : 0;
  }

  /** The 1-based index of the value among the items, or 0 when it isn't one. */
  public static int setSelectedIndexFromValue(String value, YailList items) {
    for (int i = 0; i < items.size(); i++) {
      if (items.getString(i).equals(value)) return i + 1;
    }
    return 0;
  }
}
