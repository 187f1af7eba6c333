// Stand-in for App Inventor's option-list (dropdown) interface; not served by any registry.
package com.google.appinventor.components.common;

public interface OptionList<T> {
  T toUnderlyingValue();
}
