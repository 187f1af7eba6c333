// Stand-in for the JPush SDK's API (cn.jpush.android is not served): it keeps the push settings on the device and answers through the app's JPushMessageReceiver; no push server can be reached, so no pushes arrive.
package cn.jpush.android.api;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import cn.jpush.android.service.JPushMessageReceiver;
import java.security.SecureRandom;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

/**
 * init registers the device under the AppKey of its JPushConfig or, without one, the JPUSH_APPKEY
 * meta-data of the installed manifest, as the SDK reads it, not this process's ApplicationInfo copy
 * (a registration id made here), and reports the connection; alias and tag operations are kept
 * and answered to the app's JPushMessageReceiver, with NOT_REGISTERED before a registration.
 */
public final class JPushInterface {
  private static final String TAG = "JPushInterface";
  public static final int NOT_REGISTERED = 1;
  private static boolean debugMode;

  private JPushInterface() {
  }

  private static SharedPreferences prefs(Context context) {
    return context.getApplicationContext().getSharedPreferences("jpush", Context.MODE_PRIVATE);
  }

  public static void setDebugMode(boolean debug) {
    debugMode = debug;
  }

  public static void init(Context context, JPushConfig config) {
    Bundle meta;
    try {
      meta = context.getPackageManager().getApplicationInfo(context.getPackageName(),
          PackageManager.GET_META_DATA).metaData;
    } catch (PackageManager.NameNotFoundException e) {
      meta = null;
    }
    String appKey = config.appKey;
    if (appKey == null || appKey.trim().isEmpty()) {
      appKey = meta == null ? null : meta.getString("JPUSH_APPKEY");
    }
    if (appKey == null || appKey.trim().isEmpty()) {
      Log.e(TAG, "no JPUSH_APPKEY: the device is not registered");
      return;
    }
    SharedPreferences prefs = prefs(context);
    if (!appKey.equals(prefs.getString("appKey", null))) {
      byte[] id = new byte[8];
      new SecureRandom().nextBytes(id);
      StringBuilder regId = new StringBuilder();
      for (byte b : id) regId.append(String.format(Locale.ROOT, "%02x", b));
      prefs.edit().putString("appKey", appKey).putString("registrationId", regId.toString())
          .putString("channel", meta == null ? "" : meta.getString("JPUSH_CHANNEL", "")).apply();
    }
    if (debugMode) Log.d(TAG, "registered as " + getRegistrationID(context));
    if (!isPushStopped(context)) connection(context, true);
  }

  public static void stopPush(Context context) {
    prefs(context).edit().putBoolean("stopped", true).apply();
    connection(context, false);
  }

  public static void resumePush(Context context) {
    prefs(context).edit().putBoolean("stopped", false).apply();
    connection(context, true);
  }

  public static boolean isPushStopped(Context context) {
    return prefs(context).getBoolean("stopped", false);
  }

  public static String getRegistrationID(Context context) {
    return prefs(context).getString("registrationId", "");
  }

  /**
   * This stub drops the sequence argument (here and in deleteAlias, setTags and setAliasAndTags),
   * and the JPushMessage it sends back carries none. The JPush SDK hands the caller's sequence
   * back in the result, so that replies can be matched to requests.
   */
  public static void setAlias(Context context, int sequence, String alias) {
    aliasResult(context, alias, true);
  }

  public static void deleteAlias(Context context, int sequence) {
    aliasResult(context, prefs(context).getString("alias", null), false);
  }

  public static void setTags(Context context, int sequence, Set<String> tags) {
    tagResult(context, tags);
  }

  public static void setAliasAndTags(Context context, int sequence, String alias,
      Set<String> tags) {
    aliasResult(context, alias, true);
    tagResult(context, tags);
  }

  /** Keeps the days (0 = Sunday) and the hours in which notifications may be shown. */
  public static void setPushTime(Context context, Set<Integer> days, int startHour, int endHour) {
    // This stub only stores the days and hours, and this class never reads them back. The JPush
    // SDK holds back notifications that arrive outside the chosen days and hours.
    Set<String> kept = new HashSet<>();
    for (Integer day : days) kept.add(String.valueOf(day));
    prefs(context).edit().putStringSet("pushDays", kept).putInt("pushStart", startHour)
        .putInt("pushEnd", endHour).apply();
  }

  public static void setSilenceTime(Context context, int startHour, int startMinute, int endHour,
      int endMinute) {
    // Times are stored as minutes of the day, so 22:30 gives 22*60+30 = 1350. This stub never
    // applies the quiet period, whereas the JPush SDK keeps notifications silent within it.
    prefs(context).edit().putInt("silenceStart", startHour * 60 + startMinute)
        .putInt("silenceEnd", endHour * 60 + endMinute).apply();
  }

  public static void clearAllNotifications(Context context) {
    notifications(context).cancelAll();
  }

  public static void clearNotificationById(Context context, int notificationId) {
    notifications(context).cancel(notificationId);
  }

  public static boolean areNotificationEnabled(Context context) {
    return notifications(context).areNotificationsEnabled();
  }

  public static void goToAppNotificationSettings(Context context) {
    Intent intent = new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
        .putExtra(Settings.EXTRA_APP_PACKAGE, context.getPackageName());
    if (!(context instanceof Activity)) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    context.startActivity(intent);
  }

  private static NotificationManager notifications(Context context) {
    return (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
  }

  private static boolean registered(Context context) {
    return !getRegistrationID(context).isEmpty();
  }

  private static void aliasResult(Context context, String alias, boolean set) {
    int code = NOT_REGISTERED;
    if (registered(context)) {
      code = 0;
      if (set) {
        prefs(context).edit().putString("alias", alias).apply();
      } else {
        prefs(context).edit().remove("alias").apply();
      }
    }
    Intent intent = new Intent(JPushMessageReceiver.ACTION_ALIAS_RESULT)
        .putExtra(JPushMessageReceiver.EXTRA_RESULT, new JPushMessage(code, alias, null));
    deliver(context, intent);
  }

  private static void tagResult(Context context, Set<String> tags) {
    int code = NOT_REGISTERED;
    if (registered(context)) {
      code = 0;
      prefs(context).edit().putStringSet("tags", new HashSet<>(tags)).apply();
    }
    Intent intent = new Intent(JPushMessageReceiver.ACTION_TAG_RESULT)
        .putExtra(JPushMessageReceiver.EXTRA_RESULT, new JPushMessage(code, null, new HashSet<>(tags)));
    deliver(context, intent);
  }

  private static void connection(Context context, boolean connected) {
    if (!registered(context)) return;
    deliver(context, new Intent(JPushMessageReceiver.ACTION_CONNECTION)
        .putExtra(JPushMessageReceiver.EXTRA_CONNECTED, connected));
  }

  /** Sends the intent to each receiver of the app that extends JPushMessageReceiver. */
  private static void deliver(Context context, Intent intent) {
    String pkg = context.getPackageName();
    try {
      PackageInfo info = context.getPackageManager().getPackageInfo(pkg,
          PackageManager.GET_RECEIVERS);
      if (info.receivers == null) return;
      for (ActivityInfo receiver : info.receivers) {
        if (isMessageReceiver(receiver.name)) {
          context.sendBroadcast(new Intent(intent).setClassName(pkg, receiver.name));
        }
      }
    } catch (PackageManager.NameNotFoundException e) {
      Log.w(TAG, "no JPushMessageReceiver to answer: " + e);
    }
  }

  private static boolean isMessageReceiver(String name) {
    try {
      return JPushMessageReceiver.class.isAssignableFrom(
          Class.forName(name, false, JPushInterface.class.getClassLoader()));
    } catch (ClassNotFoundException e) {
      return false;
    }
  }
}
