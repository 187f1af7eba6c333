// Stand-in for App Inventor's runtime (the host that loads these extensions); not served by any registry.
package com.google.appinventor.components.runtime;

/** What every component is: something whose events the screen's handlers receive. */
public interface Component {
  int LENGTH_PREFERRED = -1;
  int LENGTH_FILL_PARENT = -2;
  int COLOR_DEFAULT = 0x00000000;
  String DEFAULT_VALUE_COLOR_NONE = "&H00FFFFFF";

  /** The screen that receives this component's events. */
  Form getDispatchDelegate();
}
