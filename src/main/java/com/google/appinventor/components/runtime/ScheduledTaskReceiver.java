/*
 * Schedules timed tasks that are kept as one JSON object in SharedPreferences, keyed by task key,
 * and delivers them when their alarms ring. setAlarm registers an AlarmManager broadcast whose
 * data URI carries the key; onReceive decodes the key, looks up the task and calls fire. fire
 * hands the event to live ScheduledTask components for the task's screen or queues it in a pending
 * list that takePending later drains per screen; it may also launch an activity or post a
 * notification. It then recomputes the next time and re-arms the alarm, or deletes a one-shot
 * task. BootReceiver calls rescheduleAll, which re-arms future tasks and fires overdue ones as
 * missed.
 */
package com.google.appinventor.components.runtime;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 定时任务的闹钟接收器：
 * <ul>
 *   <li>每个任务用 {@link AlarmManager} 挂一个到点闹钟，闹钟数据里带任务键；
 *   <li>闹钟到了 → 交给 {@link #LIVE} 里在场的组件，或记入待交付队列，
 *       按需拉起界面、发通知，再排下一次；
 *   <li>开机后 {@link BootReceiver} 重排所有闹钟，已过点的按错过补一次；
 *   <li>精确闹钟用不了就降级成 10 分钟的窗口闹钟。
 * </ul>
 */
public class ScheduledTaskReceiver extends BroadcastReceiver {
  private static final String LOG_TAG = "ScheduledTask";

  /** 定时提醒的通知渠道。 */
  static final String CHANNEL_ID = "ai2_scheduled_task";

  /** 保存任务记录的 SharedPreferences 文件名。 */
  static final String PREFS = "ai2_scheduled_tasks";

  /**
   * Values of a task's "kind" field; nextTime treats any kind other than interval or weekly as
   * every day, and fire deletes only once tasks after they run.
   */
  static final String KIND_ONCE = "once";
  static final String KIND_DAILY = "daily";
  static final String KIND_WEEKLY = "weekly";
  static final String KIND_INTERVAL = "interval";

  /** 精确闹钟用不了时的窗口长度。 */
  static final long WINDOW = 10 * 60 * 1000L;
  /**
   * A task's "interval" field is stored in minutes and multiplied by this to get milliseconds.
   */
  static final long MINUTE = 60 * 1000L;

  /** 当前进程里在运行的定时任务组件，到点时直接把事件交给它们。 */
  static final List<ScheduledTask> LIVE = new ArrayList<>();

  /** 测试用：非 null 时取代 canLaunch() 里的真机权限判定。 */
  static Boolean launchPermissionForTest = null;

  /**
   * The action is prefixed with the package name, so only this app's launches match
   * isLaunchIntent.
   */
  static String launchAction(Context context) {
    return context.getPackageName() + ".AI2_SCHEDULED_TASK_LAUNCH";
  }

  /**
   * A null intent, or one with any other action, including the notification-tap action, returns
   * false.
   */
  static boolean isLaunchIntent(Context context, Intent intent) {
    return intent != null && launchAction(context).equals(intent.getAction());
  }

  // --- 后台拉起界面的权限判定 ---

  /**
   * 这个 app 能不能在后台拉起界面：Android 10 以下直接可以，
   * 之后需要「显示在其他应用上层」权限。
   */
  static boolean canLaunch(Context context) {
    if (launchPermissionForTest != null) {
      return launchPermissionForTest;
    }
    return Build.VERSION.SDK_INT < Build.VERSION_CODES.Q
        || Settings.canDrawOverlays(context);
  }

  /**
   * FLAG_ACTIVITY_NEW_TASK is needed because startActivity is called from a receiver context
   * rather than an activity; SINGLE_TOP reuses the activity if it is already on top.
   */
  private static Intent launchIntent(Context context, String activity) {
    return new Intent()
        .setClassName(context, activity)
        .setAction(launchAction(context))
        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
  }

  /** 到点时拉起任务指定的界面，成功返回 true。 */
  static boolean launch(Context context, JSONObject task) {
    String activity = task.optString("activity");
    // With no target activity or no launch permission, this returns false without trying, and fire
    // then queues the event as missed.
    if (activity.isEmpty() || !canLaunch(context)) {
      return false;
    }
    try {
      context.startActivity(launchIntent(context, activity));
      return true;
    } catch (Exception e) {
      Log.w(LOG_TAG, "到点打开屏幕失败", e);
      return false;
    }
  }

  @Override
  public void onReceive(Context context, Intent intent) {
    // alarmIntent puts the task key in a URI with the scheme ai2task, so an intent without data
    // cannot name a task.
    Uri uri = intent.getData();
    if (uri == null) {
      return;  // 没带任务键，忽略
    }
    // Uri.decode reverses the encoding that Uri.fromParts applied to the key.
    String key = Uri.decode(uri.getSchemeSpecificPart());
    JSONObject task = load(context).optJSONObject(key);
    if (task == null) {
      return;  // 任务已被删除
    }
    fire(context, key, task, System.currentTimeMillis(), false);
  }

  /**
   * 任务到点：交给在场的组件，没有在场的就记入待交付；
   * 按需拉起界面、发通知，再排下一次（一次性任务直接删掉）。
   */
  static void fire(Context context, String key, JSONObject task,
                   long now, boolean missedAtBoot) {
    String screen = task.optString("screen");
    int eventId = task.optInt("id");

    boolean delivered = false;
    boolean foreground = false;
    // Loops over a copy so that components added to or removed from LIVE during onFired do not
    // disturb the iteration.
    for (ScheduledTask live : new ArrayList<>(LIVE)) {
      if (live.screenName().equals(screen)) {
        live.onFired(eventId, missedAtBoot);
        delivered = true;
        // Becomes true if any matching live component reports itself in the foreground, which
        // suppresses both the launch and the notification.
        foreground |= live.isForeground();
      }
    }
    boolean open = task.optBoolean("open") && !missedAtBoot;  // 开机补发不拉屏
    boolean launched = open && !foreground && launch(context, task);  // 界面已在前台就不重复拉
    if (!delivered) {
      // The missed flag is the inverse of launched; an event whose screen was just opened is
      // queued as not missed, while one with no launch is queued as missed.
      addPending(context, screen, eventId, !launched);
    }
    String title = task.optString("title");
    String text = task.optString("text");
    // A notification is posted only when no matching component is in the foreground and at least
    // one of title and text is non-empty.
    if (!foreground && (!title.isEmpty() || !text.isEmpty())) {
      notify(context, key, task, title, text, open);
    }

    JSONObject all = load(context);
    if (KIND_ONCE.equals(task.optString("kind"))) {
      all.remove(key);
    } else {
      try {
        // 取 max(now, next)：闹钟漏响时直接跳到下一个未来时间点，不补发过去的。
        long next = nextTime(task, Math.max(now, task.optLong("next")));
        task.put("next", next);
        all.put(key, task);
        // Because alarmIntent returns the same PendingIntent for the same key, this replaces the
        // alarm that just fired instead of adding another one.
        setAlarm(context, key, next, task.optBoolean("exact"));
      } catch (JSONException e) {
        Log.e(LOG_TAG, "排下一次失败", e);
      }
    }
    // The stored record is written back on every path, including the removal of a one-shot task.
    save(context, all);
  }

  /**
   * 重排所有闹钟（开机后）。已经过点的任务——包括关机期间错过的——
   * 按错过处理，立即经 fire() 补一次。
   */
  static void rescheduleAll(Context context, long now) {
    JSONObject all = load(context);
    // 先收集再发：fire 会回写 SP，不在遍历 all 时调用
    List<String> due = new ArrayList<>();
    Iterator<String> it = all.keys();
    while (it.hasNext()) {
      String key = it.next();
      JSONObject task = all.optJSONObject(key);
      if (task == null) {
        continue;
      }
      long next = task.optLong("next");
      // A next value equal to now counts as due; a missing "next" reads as 0, so such a task is
      // always fired.
      if (next <= now) {
        due.add(key);
      } else {
        // One-shot tasks keep their stored time, while repeating tasks are recomputed from now,
        // which is after boot.
        if (!KIND_ONCE.equals(task.optString("kind"))) {
          // 按当前墙钟重新计算下一次
          next = nextTime(task, now);
          try {
            task.put("next", next);
          } catch (JSONException ignored) { /* 不可能 */ }
        }
        setAlarm(context, key, next, task.optBoolean("exact"));
      }
    }
    save(context, all);  // 先保存重排结果，再补发过点的任务
    for (String key : due) {
      // missedAtBoot is true, so fire skips any launch; it then reloads the records, reschedules
      // the task and saves again.
      fire(context, key, all.optJSONObject(key), now, true);
    }
  }

  /** 按类型算下一次到点时间；时间一律用本机墙钟。 */
  static long nextTime(JSONObject task, long now) {
    String kind = task.optString("kind");
    if (KIND_INTERVAL.equals(kind)) {
      long period = task.optLong("interval") * MINUTE;
      long first = task.optLong("next");
      // Before the first run, the stored start time is returned unchanged.
      if (first > now) {
        return first;
      }
      // Jumps to the first period boundary after now; with first = 9:00, a 30-minute period and
      // now = 10:10, n = 70/30 + 1 = 3, which gives 10:30.
      long n = (now - first) / period + 1;
      return first + n * period;
    }
    int hour = task.optInt("hour");
    int minute = task.optInt("minute");
    // The days mask uses bit 0 for Monday through bit 6 for Sunday; 127 sets all seven bits, so
    // daily tasks match every day.
    int days = KIND_WEEKLY.equals(kind) ? task.optInt("days") : 127;
    return nextWallClock(now, hour, minute, days);
  }

  /** 按墙钟找严格晚于 now、且星期在 days 位掩码内的下一个时间点。 */
  static long nextWallClock(long now, int hour, int minute, int days) {
    Calendar cal = Calendar.getInstance();
    cal.setTimeInMillis(now);
    // Starts from today at the requested hour and minute, which may already be in the past.
    cal.set(Calendar.HOUR_OF_DAY, hour);
    cal.set(Calendar.MINUTE, minute);
    cal.set(Calendar.SECOND, 0);
    cal.set(Calendar.MILLISECOND, 0);
    // Eight candidates cover today plus the following seven days, so the same weekday one week
    // later is still reachable when today's time has passed.
    for (int i = 0; i < 8; i++) {  // 最多往后看 8 天
      if (cal.getTimeInMillis() > now
          && ((1 << mondayIndex(cal)) & days) != 0) {
        return cal.getTimeInMillis();
      }
      // Hour and minute are set again after each day step so the candidate keeps the requested
      // wall-clock time.
      cal.add(Calendar.DAY_OF_MONTH, 1);
      cal.set(Calendar.HOUR_OF_DAY, hour);
      cal.set(Calendar.MINUTE, minute);
    }
    // If no candidate matches, for example when days has no bits set, the time eight days after
    // today is returned.
    return cal.getTimeInMillis();
  }

  /** 周几映射到位掩码下标：周一0 … 周日6。 */
  static int mondayIndex(Calendar cal) {
    // Calendar numbers Sunday as 1 through Saturday as 7; Monday gives (2 + 5) % 7 = 0 and Sunday
    // gives (1 + 5) % 7 = 6.
    return (cal.get(Calendar.DAY_OF_WEEK) + 5) % 7;
  }

  static PendingIntent alarmIntent(Context context, String key, int flags) {
    // Intent equality compares the data URI, so each key gets its own PendingIntent even though
    // every request code is 0.
    Intent intent = new Intent(context, ScheduledTaskReceiver.class)
        .setAction(context.getPackageName() + ".AI2_SCHEDULED_TASK")
        .setData(Uri.fromParts("ai2task", key, null));
    // FLAG_IMMUTABLE is added from API 23 on, combined with the flags the caller passes in.
    return PendingIntent.getBroadcast(context, 0, intent,
        (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
            ? PendingIntent.FLAG_IMMUTABLE : 0) | flags);
  }

  static void setAlarm(Context context, String key, long at, boolean exact) {
    AlarmManager alarms =
        (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
    PendingIntent pending = alarmIntent(context, key, PendingIntent.FLAG_UPDATE_CURRENT);
    try {
      // The exact path is used only when the task asks for it and canExact allows it; otherwise
      // the code falls back to a windowed alarm.
      if (exact && canExact(context)) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
          alarms.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at, pending);
        } else {
          alarms.setExact(AlarmManager.RTC_WAKEUP, at, pending);
        }
      } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
        // The alarm may be delivered at any point from the set time up to WINDOW, which is 10
        // minutes, later.
        alarms.setWindow(AlarmManager.RTC_WAKEUP, at, WINDOW, pending);
      } else {
        alarms.set(AlarmManager.RTC_WAKEUP, at, pending);
      }
    } catch (SecurityException e) {
      // 没有精确闹钟权限：降级成窗口闹钟
      alarms.setWindow(AlarmManager.RTC_WAKEUP, at, WINDOW, pending);
    }
  }

  static void cancelAlarm(Context context, String key) {
    AlarmManager alarms =
        (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
    // With FLAG_NO_CREATE the lookup returns null when no alarm was ever set for the key, so there
    // is nothing to cancel.
    PendingIntent pending = alarmIntent(context, key, PendingIntent.FLAG_NO_CREATE);
    if (pending != null) {
      alarms.cancel(pending);
      // Cancelling the PendingIntent as well means later NO_CREATE lookups for this key return
      // null.
      pending.cancel();
    }
  }

  /** 能不能用精确闹钟：API31 前直接有，31+ 看用户有没有给。 */
  static boolean canExact(Context context) {
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
      return true;
    }
    AlarmManager alarms =
        (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
    return alarms.canScheduleExactAlarms();
  }

  /** 一个任务一个通知位，重复登记覆盖自己，别的任务互不挤占。 */
  static int notificationId(String key) {
    return 0x5C4E0000 ^ key.hashCode();
  }

  private static void notify(Context context, String key, JSONObject task,
                             String title, String text, boolean open) {
    // The channel is ensured before each post and uses high importance.
    NotificationManager nm = NotificationSupport.manager(context);
    NotificationSupport.ensureChannel(nm, CHANNEL_ID, "定时提醒",
        NotificationManager.IMPORTANCE_HIGH);
    Notification.Builder builder =
        NotificationSupport.textBuilder(context, CHANNEL_ID, title, text);
    // 点通知打开任务指定的界面
    String activity = task.optString("activity");
    if (!activity.isEmpty()) {
      // This action differs from launchAction, so an activity opened by tapping the notification
      // does not pass isLaunchIntent.
      Intent open_intent = new Intent()
          .setClassName(context, activity)
          .setAction(context.getPackageName() + ".AI2_SCHEDULED_TASK_OPEN")
          .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
              | Intent.FLAG_ACTIVITY_SINGLE_TOP);
      int flags = NotificationSupport.pendingFlags();
      builder.setContentIntent(PendingIntent.getActivity(
          context, notificationId(key), open_intent, flags));
      // The full-screen intent is attached only for tasks with open set; its request code is one
      // above the notification id, which keeps it apart from the content intent.
      if (open) {
        // 全屏通知：锁屏时也能拉起界面
        builder.setFullScreenIntent(PendingIntent.getActivity(
            context, notificationId(key) + 1,
            launchIntent(context, activity), flags), true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
          builder.setCategory(Notification.CATEGORY_ALARM);
        }
      }
    }
    try {
      // The post is keyed by notificationId, so a task that fires again replaces its own earlier
      // notification.
      nm.notify(notificationId(key), NotificationSupport.build(builder));
    } catch (SecurityException e) {
      Log.w(LOG_TAG, "没有通知权限，到点通知未显示");
    }
  }

  // --- 任务记录：存在 SharedPreferences 里，同步写回 ---

  private static SharedPreferences prefs(Context context) {
    return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
  }

  static JSONObject load(Context context) {
    try {
      // A missing entry reads as {}, and unparsable JSON also yields an empty object, which the
      // next save writes back.
      return new JSONObject(prefs(context).getString("tasks", "{}"));
    } catch (JSONException e) {
      return new JSONObject();
    }
  }

  /** 同步写回全部任务记录。 */
  static void save(Context context, JSONObject all) {
    // commit() writes synchronously, so the records are on disk before onReceive returns.
    prefs(context).edit().putString("tasks", all.toString()).commit();
  }

  // --- 待交付：到点时没有在场组件的任务，留到界面打开时领取 ---

  /** SP 里的待交付列表：[{screen:屏幕, id:事件, missed:是否错过}]。 */
  static JSONArray loadPending(Context context) {
    try {
      return new JSONArray(prefs(context).getString("pending", "[]"));
    } catch (JSONException e) {
      return new JSONArray();
    }
  }

  /**
   * The list is read, appended to and written back as a whole; if building the entry fails,
   * nothing is written.
   */
  static void addPending(Context context, String screen, int eventId, boolean missed) {
    JSONArray pending = loadPending(context);
    try {
      pending.put(new JSONObject().put("screen", screen).put("id", eventId)
          .put("missed", missed));
    } catch (JSONException e) {
      return;
    }
    prefs(context).edit().putString("pending", pending.toString()).commit();
  }

  /** 取出并清空指定界面的待交付事件（id, 是否错过）；别的界面的不动。 */
  static List<int[]> takePending(Context context, String screen) {
    JSONArray all = loadPending(context);
    JSONArray rest = new JSONArray();
    List<int[]> mine = new ArrayList<>();
    for (int i = 0; i < all.length(); i++) {
      JSONObject pending = all.optJSONObject(i);
      if (pending == null) {
        continue;
      }
      if (screen.equals(pending.optString("screen"))) {
        // A record without a missed field counts as missed; each result is {event id, 1 for missed
        // or 0 for not missed}.
        mine.add(new int[] {pending.optInt("id"), pending.optBoolean("missed", true) ? 1 : 0});
      } else {
        rest.put(pending);
      }
    }
    // The list is rewritten only when this screen had entries, so a call with nothing pending does
    // not write.
    if (!mine.isEmpty()) {
      prefs(context).edit().putString("pending", rest.toString()).commit();
    }
    return mine;
  }

  /** 开机后重排所有定时任务的闹钟。 */
  public static class BootReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      rescheduleAll(context, System.currentTimeMillis());
    }
  }
}
