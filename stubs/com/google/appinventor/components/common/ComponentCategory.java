// Stand-in for App Inventor's component palette categories; not served by any registry.
package com.google.appinventor.components.common;

public enum ComponentCategory {
  USERINTERFACE, LAYOUT, MEDIA, ANIMATION, SENSORS, STORAGE, CONNECTIVITY, EXTENSION,
  HARMONYOS, HARMONYOSKIT, UIENHANCE, INTERNAL
}
