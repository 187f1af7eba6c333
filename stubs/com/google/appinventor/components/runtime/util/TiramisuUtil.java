// Stand-in for App Inventor's runtime (the host that loads these extensions); not served by any registry.
package com.google.appinventor.components.runtime.util;

import android.os.Build;
import com.google.appinventor.components.runtime.Form;
import com.google.appinventor.components.runtime.PermissionResultHandler;

public final class TiramisuUtil {
  private TiramisuUtil() {
  }

  /**
   * Asks for the permission to read an image in shared storage (READ_MEDIA_IMAGES from Android 13,
   * READ_EXTERNAL_STORAGE before); true when the caller must wait for the handler. Assets, the
   * app's own files and URLs need none.
   */
  public static boolean requestImagePermissions(Form form, String path,
      PermissionResultHandler handler) {
    if (path == null || !(path.startsWith("/storage") || path.startsWith("file:///storage")
        || path.startsWith("/sdcard") || path.startsWith("file:///sdcard"))) {
      return false;
    }
    String permission = Build.VERSION.SDK_INT >= 33 ? "android.permission.READ_MEDIA_IMAGES"
        : "android.permission.READ_EXTERNAL_STORAGE";
    if (!form.isDeniedPermission(permission)) {
      return false;
    }
    form.askPermission(permission, handler);
    return true;
  }
}
