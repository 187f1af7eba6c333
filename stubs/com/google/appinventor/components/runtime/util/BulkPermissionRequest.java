// Stand-in for App Inventor's runtime (the host that loads these extensions); not served by any registry.
package com.google.appinventor.components.runtime.util;

import com.google.appinventor.components.runtime.Component;

/** Several permissions asked for at once, on behalf of one component's function. */
public abstract class BulkPermissionRequest {
  private final Component source;
  private final String caller;
  private final String[] permissions;

  protected BulkPermissionRequest(Component source, String caller, String... permissions) {
    this.source = source;
    this.caller = caller;
    this.permissions = permissions;
  }

  public String[] getPermissions() {
    return permissions;
  }

  public abstract void onGranted();

  /** By default raises the Screen's PermissionDenied for each denied permission. */
  public void onDenied(String[] permissions) {
    for (String permission : permissions) {
      source.getDispatchDelegate().dispatchPermissionDeniedEvent(source, caller, permission);
    }
  }
}
