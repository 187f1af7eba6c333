// Stand-in for App Inventor's runtime (the host that loads these extensions); not served by any registry.
package com.google.appinventor.components.runtime;

public final class ComponentConstants {
  public static final int LENGTH_FILL_PARENT = Component.LENGTH_FILL_PARENT;

  private ComponentConstants() {
  }
}
