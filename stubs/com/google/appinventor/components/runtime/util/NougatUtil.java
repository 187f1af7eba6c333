// Stand-in for App Inventor's runtime (the host that loads these extensions); not served by any registry.
package com.google.appinventor.components.runtime.util;

import android.content.Context;
import android.net.Uri;
import java.io.File;

public final class NougatUtil {
  private NougatUtil() {
  }

  /** The URI another app opens the file through: the app's file provider. */
  public static Uri getPackageUri(Context context, File file) {
    return new Uri.Builder().scheme("content").authority(context.getPackageName() + ".provider")
        .appendPath("files").appendPath(file.getName()).build();
  }
}
