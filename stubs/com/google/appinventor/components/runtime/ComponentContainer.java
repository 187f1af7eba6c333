// Stand-in for App Inventor's runtime (the host that loads these extensions); not served by any registry.
package com.google.appinventor.components.runtime;

import android.app.Activity;

/** A screen or arrangement that visible components are placed in. */
public interface ComponentContainer {
  Form $form();

  Activity $context();

  /** Adds the component's view to this container. */
  void $add(AndroidViewComponent component);
}
