// Stand-in for the JPush SDK's app receiver (cn.jpush.android is not served by any registry).
package cn.jpush.android.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import cn.jpush.android.api.JPushMessage;

/** Turns the push service's broadcasts into calls of the methods an app overrides. */
public abstract class JPushMessageReceiver extends BroadcastReceiver {
  public static final String ACTION_MESSAGE_RECEIVED = "cn.jpush.android.intent.MESSAGE_RECEIVED";
  public static final String ACTION_NOTIFICATION_RECEIVED =
      "cn.jpush.android.intent.NOTIFICATION_RECEIVED";
  public static final String ACTION_NOTIFICATION_OPENED =
      "cn.jpush.android.intent.NOTIFICATION_OPENED";
  public static final String ACTION_CONNECTION = "cn.jpush.android.intent.CONNECTION";
  public static final String ACTION_ALIAS_RESULT = "cn.jpush.android.intent.ALIAS_RESULT";
  public static final String ACTION_TAG_RESULT = "cn.jpush.android.intent.TAG_RESULT";
  /** The boolean extra of ACTION_CONNECTION and the JPushMessage extra of the results. */
  public static final String EXTRA_CONNECTED = "connected";
  public static final String EXTRA_RESULT = "result";

  @Override
  public void onReceive(Context context, Intent intent) {
    String action = intent.getAction();
    if (ACTION_MESSAGE_RECEIVED.equals(action)) {
      onMessage(context, intent);
    } else if (ACTION_NOTIFICATION_RECEIVED.equals(action)) {
      onNotifyMessageArrived(context, intent);
    } else if (ACTION_NOTIFICATION_OPENED.equals(action)) {
      onNotifyMessageOpened(context, intent);
    } else if (ACTION_CONNECTION.equals(action)) {
      onConnected(context, intent.getBooleanExtra(EXTRA_CONNECTED, false));
    } else if (ACTION_ALIAS_RESULT.equals(action)) {
      onAliasOperatorResult(context, (JPushMessage) intent.getSerializableExtra(EXTRA_RESULT));
    } else if (ACTION_TAG_RESULT.equals(action)) {
      onTagOperatorResult(context, (JPushMessage) intent.getSerializableExtra(EXTRA_RESULT));
    }
  }

  /**
   * This stub hands these hooks the raw Intent; the real SDK passes parsed message objects to
   * onMessage and the notification hooks instead.
   */
  public void onMessage(Context context, Intent intent) {
  }

  public void onNotifyMessageArrived(Context context, Intent intent) {
  }

  public void onNotifyMessageOpened(Context context, Intent intent) {
  }

  public void onConnected(Context context, boolean isConnected) {
  }

  public void onAliasOperatorResult(Context context, JPushMessage message) {
  }

  public void onTagOperatorResult(Context context, JPushMessage message) {
  }
}
