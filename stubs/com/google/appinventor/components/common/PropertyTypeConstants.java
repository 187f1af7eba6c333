// Stand-in for App Inventor's designer property editor names; not served by any registry.
package com.google.appinventor.components.common;

/**
 * Only a few editor names here; App Inventor's class defines many more.
 */
public final class PropertyTypeConstants {
  public static final String PROPERTY_TYPE_ASSET = "asset";
  public static final String PROPERTY_TYPE_BOOLEAN = "boolean";
  public static final String PROPERTY_TYPE_COLOR = "color";
  public static final String PROPERTY_TYPE_FLOAT = "float";
  public static final String PROPERTY_TYPE_NON_NEGATIVE_FLOAT = "non_negative_float";
  public static final String PROPERTY_TYPE_NON_NEGATIVE_INTEGER = "non_negative_integer";
  public static final String PROPERTY_TYPE_STRING = "string";
  public static final String PROPERTY_TYPE_TEXTAREA = "textArea";

  private PropertyTypeConstants() {
  }
}
