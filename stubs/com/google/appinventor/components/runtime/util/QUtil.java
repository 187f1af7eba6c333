// Stand-in for App Inventor's runtime (the host that loads these extensions); not served by any registry.
package com.google.appinventor.components.runtime.util;

import android.content.Context;

public final class QUtil {
  private QUtil() {
  }

  /** The app's own external files folder. */
  public static String getExternalStoragePath(Context context) {
    return context.getExternalFilesDir(null).getAbsolutePath();
  }
}
