// Stand-in for App Inventor's runtime (the host that loads these extensions); not served by any registry.
package com.google.appinventor.components.runtime;

import android.content.Intent;

public interface ActivityResultListener {
  void resultReturned(int requestCode, int resultCode, Intent data);
}
