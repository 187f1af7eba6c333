// Stand-in for the JPush SDK's own receiver that the manifest declares (cn.jpush.android is not served); no push service runs here for it to wake.
package cn.jpush.android.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/** Declared for the push service; there is none to start here, so it does nothing. */
public class PushReceiver extends BroadcastReceiver {
  @Override
  public void onReceive(Context context, Intent intent) {
  }
}
