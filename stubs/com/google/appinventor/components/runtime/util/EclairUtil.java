// Stand-in for App Inventor's runtime (the host that loads these extensions); not served by any registry.
package com.google.appinventor.components.runtime.util;

import android.content.Context;

public final class EclairUtil {
  private EclairUtil() {
  }

  /** The package that installed the app, or null. */
  public static String getInstallerPackageName(String packageName, Context context) {
    return context.getPackageManager().getInstallerPackageName(packageName);
  }
}
