// Stand-in for App Inventor's runtime (the host that loads these extensions); not served by any registry.
package com.google.appinventor.components.runtime.util;

import java.util.LinkedHashMap;

/** A dictionary as the blocks see it: keys in insertion order. */
public class YailDictionary extends LinkedHashMap<Object, Object> {
}
