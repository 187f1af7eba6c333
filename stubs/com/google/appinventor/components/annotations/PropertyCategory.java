// Stand-in for App Inventor's component annotation (the host's build tools read it); not served by any registry.
package com.google.appinventor.components.annotations;

public enum PropertyCategory {
  BEHAVIOR, APPEARANCE, UNSET
}
