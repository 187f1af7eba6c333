/*
 * Lets app blocks schedule tasks that fire once at an instant, daily, on chosen weekdays or every
 * few minutes, and raises Fired when one comes due. Each Schedule method builds a JSON snapshot
 * with newTask and stores it through ScheduledTaskReceiver.load and save, under a key made of
 * screen name and id. It then passes the task's next time to ScheduledTaskReceiver.setAlarm. While
 * alive, the instance sits in the receiver's LIVE collection and tracks whether its screen is in
 * the foreground. Pending Fired events are drained once after construction and again on every
 * resume.
 */
package com.google.appinventor.components.runtime;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.view.WindowManager;

import com.google.appinventor.components.annotations.DesignerComponent;
import com.google.appinventor.components.annotations.DesignerProperty;
import com.google.appinventor.components.annotations.PropertyCategory;
import com.google.appinventor.components.annotations.SimpleEvent;
import com.google.appinventor.components.annotations.SimpleFunction;
import com.google.appinventor.components.annotations.SimpleObject;
import com.google.appinventor.components.annotations.SimpleProperty;
import com.google.appinventor.components.annotations.UsesBroadcastReceivers;
import com.google.appinventor.components.annotations.UsesPermissions;
import com.google.appinventor.components.annotations.androidmanifest.ActionElement;
import com.google.appinventor.components.annotations.androidmanifest.IntentFilterElement;
import com.google.appinventor.components.annotations.androidmanifest.ReceiverElement;
import com.google.appinventor.components.common.ComponentCategory;
import com.google.appinventor.components.common.PropertyTypeConstants;
import com.google.appinventor.components.runtime.util.YailList;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 定时任务：到指定时刻（一次、每天、每周几、每隔几分钟）触发「到点」事件；
 * App 不在前台时可弹通知提醒，点通知或下次打开 App 时补发事件。
 * App 关掉后积木不会执行，适合提醒、打卡、定时刷新等。
 *
 * 实现说明：每个任务存一份配置，用闹钟排程；
 * 到点后由 ScheduledTaskReceiver 处理，App 运行中或下次打开时派发事件。
 *
 * @see ScheduledTaskReceiver
 */
@DesignerComponent(version = 1,
        description = "定时任务：到指定时刻（一次、每天、每周几、每隔几分钟）触发「到点」事件；" +
                "App 不在前台时可弹通知提醒，点通知或下次打开 App 时补发事件。" +
                "App 关掉后积木不会执行，适合提醒、打卡、定时刷新等。",
        category = ComponentCategory.SENSORS,
        nonVisible = true,
        helpUrl = "https://docs.example/reference/components/sensors.html#ScheduledTask",
        iconName = "images/scheduledTask.png")
@SimpleObject
// 注册两个接收器：ScheduledTaskReceiver（不导出）；
// 名字含 BootReceiver 的那个（导出）收开机、改时间、改时区和应用更新的广播。
@UsesBroadcastReceivers(
        receivers = {
                @ReceiverElement(
                        name = "com.google.appinventor.components.runtime.ScheduledTaskReceiver",
                        exported = "false"),
                @ReceiverElement(
                        name = "com.google.appinventor.components.runtime.ScheduledTaskReceiver$BootReceiver",
                        exported = "true",
                        intentFilters = {
                                @IntentFilterElement(
                                        actionElements = {
                                                @ActionElement(name = "android.intent.action.BOOT_COMPLETED"),
                                                @ActionElement(name = "android.intent.action.TIME_SET"),
                                                @ActionElement(name = "android.intent.action.TIMEZONE_CHANGED"),
                                                @ActionElement(name = "android.intent.action.MY_PACKAGE_REPLACED")})
                        })
        })
// 亮屏直开界面（OpenScreen）要的全屏意图和悬浮窗权限写在 OpenScreen 属性上。
@UsesPermissions(permissionNames =
        "android.permission.POST_NOTIFICATIONS, android.permission.RECEIVE_BOOT_COMPLETED")
public class ScheduledTask extends AndroidNonvisibleComponent
        implements OnResumeListener, OnPauseListener, OnStopListener,
        OnDestroyListener, OnNewIntentListener, Deleteable, OnClearListener {

    // 重复任务的最小间隔（分钟）。更短的按 15 算。
    static final int MIN_INTERVAL = 15;

    // Android 13 起才有的通知权限。
    private static final String POST_NOTIFICATIONS = "android.permission.POST_NOTIFICATIONS";

    // ── 属性 ──
    private String title = "";
    private String text = "";
    // Read twice when scheduling: newTask copies it into the task, and schedule passes it straight
    // to setAlarm.
    private boolean exact = false;
    // Only copied into a task's open entry by newTask, so changing it affects tasks scheduled
    // afterwards.
    private boolean openScreen = false;

    // Starts true because the screen is running when the component is built. onPause clears it,
    // onResume sets it again, and the receiver reads it through isForeground.
    private boolean foreground = true;

    // 请求「打开界面权限」后跳设置页那段等待回来的标记：onResume 看见它就派发结果。
    private boolean awaitingPermission = false;

    // 亮屏直开界面正在生效：onStop 就把锁屏窗口标志去掉（实例复用时不残留）。
    private boolean shownOnLockScreen = false;

    // Bound to the main looper, so anything posted here runs on the main thread.
    private final Handler handler = new Handler(Looper.getMainLooper());

    public ScheduledTask(ComponentContainer container) {
        super(container.$form());
        // These hooks keep foreground, awaitingPermission and the lock-screen state in step with
        // the screen.
        form.registerForOnResume(this);
        form.registerForOnPause(this);
        form.registerForOnStop(this);
        form.registerForOnDestroy(this);
        form.registerForOnClear(this);
        form.registerForOnNewIntent(this);
        // Registers this instance in the receiver's shared LIVE collection. onDestroy, onClear and
        // onDelete remove it again.
        ScheduledTaskReceiver.LIVE.add(this);
        // 屏幕是被到点拉起的：亮屏并显示在锁屏上方。
        if (ScheduledTaskReceiver.isLaunchIntent(form, form.getIntent())) {
            showOnLockScreen();
        }
        // 推迟到构造结束之后，再把等候的事件补发出去。
        handler.post(new Runnable() {
            @Override
            public void run() {
                // The same drain also runs on every onResume. Each entry takePending hands back
                // becomes one Fired event.
                deliverPending();
            }
        });
    }

    // ── 属性 ──

    @DesignerProperty(defaultValue = "", editorType = PropertyTypeConstants.PROPERTY_TYPE_STRING)
    @SimpleProperty(category = PropertyCategory.BEHAVIOR)
    public void NotificationTitle(String title) {
        // Null becomes an empty string, so the isEmpty checks in schedule never see null.
        this.title = title == null ? "" : title;
    }

    /**
     * App 不在前台时弹的通知标题。标题和文字都留空就不弹通知。
     * 在排定任务时记下，之后改这个属性不影响已排定的任务。
     */
    @SimpleProperty(category = PropertyCategory.BEHAVIOR,
            description = "到点时 App 不在前台要弹的通知标题。标题和文字都留空就不弹通知。"
                    + "在排定任务时记下，之后改这个属性不影响已排定的任务。")
    public String NotificationTitle() {
        return title;
    }

    @DesignerProperty(defaultValue = "", editorType = PropertyTypeConstants.PROPERTY_TYPE_TEXTAREA)
    @SimpleProperty(category = PropertyCategory.BEHAVIOR)
    public void NotificationText(String text) {
        // Follows the same null rule as the title. The text also counts in the non-empty test that
        // decides whether schedule asks for notification permission.
        this.text = text == null ? "" : text;
    }

    /**
     * 到点时 App 不在前台要弹的通知文字。在排定任务时记下。
     */
    @SimpleProperty(category = PropertyCategory.BEHAVIOR,
            description = "到点时 App 不在前台要弹的通知文字。在排定任务时记下。")
    public String NotificationText() {
        return text;
    }

    @DesignerProperty(defaultValue = "False", editorType = PropertyTypeConstants.PROPERTY_TYPE_BOOLEAN)
    @SimpleProperty(category = PropertyCategory.BEHAVIOR)
    @UsesPermissions("android.permission.SCHEDULE_EXACT_ALARM")
    public void Exact(boolean exact) {
        this.exact = exact;
    }

    /**
     * 为假（默认）时允许系统推迟几分钟以省电，不需要权限；为真时准点触发，安卓 12 起要用户在设置里允许「闹钟和提醒」，没允许时自动按普通精度。
     */
    @SimpleProperty(category = PropertyCategory.BEHAVIOR,
            description = "为假（默认）时允许系统推迟几分钟以省电，不需要权限；"
                    + "为真时准点触发，安卓 12 起要用户在设置里允许「闹钟和提醒」，没允许时自动按普通精度。")
    public boolean Exact() {
        return exact;
    }

    @DesignerProperty(defaultValue = "False", editorType = PropertyTypeConstants.PROPERTY_TYPE_BOOLEAN)
    @SimpleProperty(category = PropertyCategory.BEHAVIOR)
    @UsesPermissions({"android.permission.SYSTEM_ALERT_WINDOW", "android.permission.USE_FULL_SCREEN_INTENT"})
    public void OpenScreen(boolean open) {
        this.openScreen = open;
    }

    /**
     * 为真时到点自动打开发任务的屏幕（App 关着也会启动），亮屏并显示在锁屏上方，
     * 适合闹钟、吃药提醒。安卓 10 起需要先用「申请打开界面权限」取得授权，
     * 没有授权时只在锁屏或熄屏时打开（需要设置通知文字）。在排定任务时记下。
     */
    @SimpleProperty(category = PropertyCategory.BEHAVIOR,
            description = "为真时到点自动打开发任务的屏幕（App 关着也会启动），"
                    + "亮屏并显示在锁屏上方，适合闹钟、吃药提醒。安卓 10 起需要先用「申请打开界面权限」"
                    + "取得授权，没有授权时只在锁屏或熄屏时打开（需要设置通知文字）。在排定任务时记下。")
    public boolean OpenScreen() {
        return openScreen;
    }

    // ── 排定 ──

    /**
     * 在指定时刻触发一次（时刻用「计时器」的「创建时间点」等积木生成）。时刻已过去会报错。
     */
    @SimpleFunction(description = "在指定时刻触发一次（时刻用「计时器」的「创建时间点」"
            + "等积木生成）。时刻已过去会报错。")
    public void ScheduleOnce(int id, Calendar instant) {
        // Converts the block's instant to epoch milliseconds, the unit stored in next.
        long at = instant.getTimeInMillis();
        // An instant equal to now also counts as past, so a once task always lies strictly in the
        // future.
        if (at <= System.currentTimeMillis()) {
            error("ScheduleOnce", "时刻已经过去");
            return;
        }
        JSONObject task = newTask(id, "once");
        put(task, "next", at);
        schedule(task);
    }

    /**
     * 每天几点几分触发（24 小时制）。
     */
    @SimpleFunction(description = "每天几点几分触发（24 小时制）。")
    public void ScheduleDaily(int id, int hour, int minute) {
        // Returns before any task is built or stored, so an invalid clock leaves an existing task
        // with this id untouched.
        if (!validClock("ScheduleDaily", hour, minute)) return;
        JSONObject task = newTask(id, "daily");
        put(task, "hour", hour);
        put(task, "minute", minute);
        // The receiver works next out from the hour and minute already put into the task, so those
        // puts must come first.
        put(task, "next", ScheduledTaskReceiver.nextTime(task, System.currentTimeMillis()));
        schedule(task);
    }

    /**
     * 每周指定几天的几点几分触发。weekdays 是星期列表，1=周一 … 7=周日，例如工作日是 1 到 5 的列表。
     */
    @SimpleFunction(description = "每周指定几天的几点几分触发。weekdays 是星期列表，"
            + "1=周一 … 7=周日，例如工作日是 1 到 5 的列表。")
    public void ScheduleWeekly(int id, YailList weekdays, int hour, int minute) {
        if (!validClock("ScheduleWeekly", hour, minute)) return;
        // Each weekday sets one bit, Monday as bit 0 through Sunday as bit 6. The list 1 to 5
        // gives binary 11111, that is 31, and a repeated day just sets the same bit again.
        int mask = 0;
        for (Object weekday : weekdays.toArray()) {
            int day = 0;
            try {
                // Parsing through Double accepts both 3 and 3.0, and the cast drops any fraction,
                // so 2.7 becomes 2. Text that does not parse leaves day at 0, which then fails the
                // range check.
                day = (int) Double.parseDouble(weekday.toString());
            } catch (NumberFormatException ignored) {
            }
            // The first bad entry aborts the whole call, so nothing is stored for this id.
            if (day < 1 || day > 7) {
                error("ScheduleWeekly", "星期要用 1（周一）到 7（周日）："
                        + weekday);
                return;
            }
            mask |= 1 << (day - 1);
        }
        // mask stays 0 only for an empty list, since every accepted item sets a bit.
        if (mask == 0) {
            error("ScheduleWeekly", "星期列表是空的");
            return;
        }
        JSONObject task = newTask(id, "weekly");
        put(task, "hour", hour);
        put(task, "minute", minute);
        put(task, "days", mask);
        // The same ordering rule as daily applies: hour, minute and days must already be in the
        // task.
        put(task, "next", ScheduledTaskReceiver.nextTime(task, System.currentTimeMillis()));
        schedule(task);
    }

    /**
     * 从现在起每隔几分钟触发一次，最短 15 分钟（更短按 15 分钟，系统不允许更频繁地唤醒）。App 在前台时要更频繁地做事请用「计时器」。
     */
    @SimpleFunction(description = "从现在起每隔几分钟触发一次，最短 15 分钟"
            + "（更短按 15 分钟，系统不允许更频繁地唤醒）。App 在前台时要更频繁地做事请用「计时器」。")
    public void ScheduleRepeating(int id, int intervalMinutes) {
        // Shorter intervals are raised to the minimum: 5 becomes 15, 30 stays 30, and zero or
        // negative values also become 15.
        int minutes = Math.max(MIN_INTERVAL, intervalMinutes);
        JSONObject task = newTask(id, "interval");
        put(task, "interval", minutes);
        // The first firing comes one full interval after now, not immediately.
        put(task, "next", System.currentTimeMillis() + minutes * ScheduledTaskReceiver.MINUTE);
        schedule(task);
    }

    /**
     * 取消指定编号的任务（本屏幕的），并收起它弹出的通知。
     */
    @SimpleFunction(description = "取消指定编号的任务（本屏幕的），并收起它弹出的通知。")
    public void Cancel(int id) {
        // Only this screen's key is touched, so a task with the same id on another screen
        // survives.
        String key = key(id);
        ScheduledTaskReceiver.cancelAlarm(form, key);
        JSONObject all = ScheduledTaskReceiver.load(form);
        // Removing a key that is absent from a JSONObject does nothing, so cancelling an unknown
        // id is harmless here.
        all.remove(key);
        ScheduledTaskReceiver.save(form, all);
        NotificationManager nm = (NotificationManager)
                form.getSystemService(Context.NOTIFICATION_SERVICE);
        // The notification id is derived from the same key, so only this task's notification is
        // withdrawn.
        nm.cancel(ScheduledTaskReceiver.notificationId(key));
    }

    /**
     * 取消本屏幕排定的全部任务。
     */
    @SimpleFunction(description = "取消本屏幕排定的全部任务。")
    public void CancelAll() {
        // The ids are collected first and then cancelled one by one. Each Cancel loads, edits and
        // saves the stored map on its own.
        for (Object id : ScheduledIds().toArray()) {
            Cancel(Integer.parseInt(id.toString()));
        }
    }

    /**
     * 本屏幕已排定（还没结束）的任务编号列表，从小到大。
     */
    @SimpleFunction(description = "本屏幕已排定（还没结束）的任务编号列表，从小到大。")
    public YailList ScheduledIds() {
        // Scans the stored tasks of every screen and keeps those whose screen field equals this
        // screen's name. For stored Screen1#2, Screen1#1 and Screen2#5, Screen1 gets the list 1,
        // 2.
        List<Integer> ids = new ArrayList<>();
        JSONObject all = ScheduledTaskReceiver.load(form);
        Iterator<String> it = all.keys();
        while (it.hasNext()) {
            // Entries that are not JSON objects are skipped rather than failing.
            JSONObject t = all.optJSONObject(it.next());
            if (t != null && screenName().equals(t.optString("screen"))) {
                ids.add(t.optInt("id"));
            }
        }
        // Sorted because the key order of a JSONObject is not defined.
        Collections.sort(ids);
        return YailList.makeList(ids);
    }

    /**
     * 指定编号任务下一次到点的时刻（毫秒数，可用「计时器」的「由毫秒数创建时间点」转换）；没有这个任务时返回 0。
     */
    @SimpleFunction(description = "指定编号任务下一次到点的时刻（毫秒数，可用「计时器」"
            + "的「由毫秒数创建时间点」转换）；没有这个任务时返回 0。")
    public long NextTime(int id) {
        // optJSONObject gives null for a missing key and optLong gives 0 when next is absent, so
        // both cases return 0.
        JSONObject t = ScheduledTaskReceiver.load(form).optJSONObject(key(id));
        return t == null ? 0 : t.optLong("next");
    }

    /**
     * 能否准点触发：安卓 12 以下总是真；12 起要用户在设置里允许「闹钟和提醒」。
     */
    @SimpleFunction(description = "能否准点触发：安卓 12 以下总是真；12 起要用户在设置里允许「闹钟和提醒」。")
    @UsesPermissions("android.permission.SCHEDULE_EXACT_ALARM")
    public boolean HasExactAlarmPermission() {
        return ScheduledTaskReceiver.canExact(form);
    }

    /**
     * 打开系统设置的「闹钟和提醒」页，让用户允许准点触发（安卓 12 以下直接返回）。
     */
    @SimpleFunction(description = "打开系统设置的「闹钟和提醒」页，让用户允许准点触发"
            + "（安卓 12 以下直接返回）。")
    @UsesPermissions("android.permission.SCHEDULE_EXACT_ALARM")
    public void RequestExactAlarmPermission() {
        // Below API 31 this settings action does not exist, and an already granted permission
        // needs no request, so both cases open nothing.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S || ScheduledTaskReceiver.canExact(form)) {
            return;
        }
        try {
            Intent intent = new Intent(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM,
                    Uri.parse("package:" + form.getPackageName()));
            // startActivity can throw, for example when nothing handles the action. The failure is
            // reported as an ErrorOccurred event instead.
            form.startActivity(intent);
        } catch (Exception e) {
            error("RequestExactAlarmPermission", "打不开闹钟权限设置页：" + e.getMessage());
        }
    }

    // ── 打开界面（OpenScreen）──

    /**
     * 能否在后台直接打开界面（「到点打开屏幕」要用）：安卓 10 以下总是真；
     * 10 起要允许「显示在其他应用的上层」。小米手机另需「后台弹出界面」，这一项查不到，只能引导用户去设置。
     */
    @SimpleFunction(description = "能否在后台直接打开界面（「到点打开屏幕」要用）："
            + "安卓 10 以下总是真；10 起要允许「显示在其他应用的上层」。小米手机另需"
            + "「后台弹出界面」，这一项查不到，只能引导用户去设置。")
    @UsesPermissions("android.permission.SYSTEM_ALERT_WINDOW")
    public boolean HasLaunchPermission() {
        return ScheduledTaskReceiver.canLaunch(form);
    }

    /**
     * 打开系统设置让用户允许后台打开界面（小米打开应用权限页，含「后台弹出界面」），
     * 用户回到 App 后触发「打开界面权限结果」。
     */
    @SimpleFunction(description = "打开系统设置让用户允许后台打开界面（小米打开应用权限页，"
            + "含「后台弹出界面」），用户回到 App 后触发「打开界面权限结果」。")
    @UsesPermissions("android.permission.SYSTEM_ALERT_WINDOW")
    public void RequestLaunchPermission() {
        // canLaunch cannot see the matched manufacturer's extra setting. On those devices the
        // settings page therefore always opens, even when overlay permission is already granted.
        boolean xiaomi = "xiaomi".equalsIgnoreCase(Build.MANUFACTURER);
        if (!xiaomi && ScheduledTaskReceiver.canLaunch(form)) {
            LaunchPermissionResult(true);   // 已经允许：直接给结果，不让 App 空等回来那一下
            return;
        }
        Intent intent;
        // The matched manufacturer gets its own permission editor with the package name as an
        // extra. Everyone else gets the standard overlay-permission page for this package.
        if (xiaomi) {
            // 小米的「后台弹出界面」查不到，要进自家权限编辑页
            intent = new Intent("miui.intent.action.APP_PERM_EDITOR")
                    .putExtra("extra_pkgname", form.getPackageName());
        } else {
            intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                    Uri.parse("package:" + form.getPackageName()));
        }
        try {
            // Set before the page opens so the next onResume, after the user comes back, clears it
            // and raises LaunchPermissionResult with the current canLaunch value.
            awaitingPermission = true;
            form.startActivity(intent);
        } catch (Exception e) {
            // Only the vendor page has a fallback. Failures elsewhere go straight to the error.
            if (xiaomi) {
                // 回退到标准悬浮窗页（至少有个开关能点）
                try {
                    form.startActivity(new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                            Uri.parse("package:" + form.getPackageName())));
                    return;                 // awaitingPermission 仍在，回来照样报结果
                } catch (Exception ignored) {
                }
            }
            // Cleared on total failure so a later ordinary resume raises no stray result. The
            // message comes from the first exception, not from the fallback's.
            awaitingPermission = false;
            error("RequestLaunchPermission", "打不开权限设置页：" + e.getMessage());
        }
    }

    // ── 事件 ──

    /**
     * 任务到点。id 是任务编号；missed 为真表示到点时 App 没在运行（或手机关机），这是点通知或重新打开 App 时补发的；「到点打开屏幕」准时拉起的算准时（为假）。
     */
    @SimpleEvent(description = "任务到点。id 是任务编号；missed 为真表示到点时 App "
            + "没在运行（或手机关机），这是点通知或重新打开 App 时补发的；「到点打开屏幕」"
            + "准时拉起的算准时（为假）。")
    public void Fired(int id, boolean missed) {
        EventDispatcher.dispatchEvent(this, "Fired", id, missed);
    }

    /**
     * 调用「申请打开界面权限」、用户从设置页回到 App 后触发。
     */
    @SimpleEvent(description = "调用「申请打开界面权限」、用户从设置页回到 App 后触发。")
    public void LaunchPermissionResult(boolean granted) {
        EventDispatcher.dispatchEvent(this, "LaunchPermissionResult", granted);
    }

    // ── 生命周期 ──

    @Override
    public void onResume() {
        foreground = true;
        // Any resume after the request counts as the return from settings. The flag is cleared
        // before dispatch, so the result is reported only once.
        if (awaitingPermission) {
            awaitingPermission = false;
            LaunchPermissionResult(ScheduledTaskReceiver.canLaunch(form));
        }
        deliverPending();
    }

    // 屏幕已在运行时被到点拉起，走这里。
    @Override
    public void onNewIntent(Intent intent) {
        // Only intents the receiver recognises as its launch turn the screen on. Other new intents
        // leave the window unchanged.
        if (ScheduledTaskReceiver.isLaunchIntent(form, intent)) {
            showOnLockScreen();
        }
    }

    @Override
    public void onStop() {
        // Nothing needs undoing unless showOnLockScreen ran since the last stop.
        if (!shownOnLockScreen) return;
        shownOnLockScreen = false;
        // API 27 and later use the Activity methods, and older versions clear the matching window
        // flags, mirroring showOnLockScreen.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            form.setShowWhenLocked(false);
            form.setTurnScreenOn(false);
        } else {
            form.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                    | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        }
    }

    @Override
    public void onPause() {
        // Cleared on pause rather than stop, so a partly covered screen already counts as
        // background.
        foreground = false;
    }

    @Override
    public void onDestroy() {
        ScheduledTaskReceiver.LIVE.remove(this);
    }

    @Override
    public void onClear() {
        // Clearing the component is handled exactly like destruction.
        onDestroy();
    }

    @Override
    public void onDelete() {
        ScheduledTaskReceiver.LIVE.remove(this);
    }

    // ── 供 ScheduledTaskReceiver 用 ──

    String screenName() {
        // A null form name maps to an empty string, so keys and screen comparisons never hold
        // null. On such a form, key(3) is #3.
        return form.formName == null ? "" : form.formName;
    }

    boolean isForeground() {
        return foreground;
    }

    // Package-level entry for the receiver that only forwards to the Fired event.
    void onFired(int id, boolean missed) {
        Fired(id, missed);
    }

    /** 把本屏幕等候的「到点」事件补发出去。 */
    private void deliverPending() {
        // Each pending entry is a pair: index 0 holds the task id, and index 1 is nonzero when the
        // firing was missed. So {4, 1} raises Fired(4, true).
        for (int[] pending : ScheduledTaskReceiver.takePending(form, screenName())) {
            Fired(pending[0], pending[1] != 0);
        }
    }

    // ── 下面是内部实现 ──

    /**
     * 亮屏并显示在锁屏上方；onStop 时撤销。
     */
    private void showOnLockScreen() {
        // Set first so onStop knows the window flags must be undone.
        shownOnLockScreen = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            form.setShowWhenLocked(true);
            form.setTurnScreenOn(true);
        } else {
            form.getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                    | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        }
    }

    /**
     * 任务配置的键：屏幕名 + id，保证不同屏幕的任务互不干扰。
     */
    private String key(int id) {
        // Screen1 with id 3 gives Screen1#3. The same key names the stored entry, the alarm and
        // the notification id.
        return screenName() + "#" + id;
    }

    /**
     * 一份新任务配置：记下屏幕、标题文字、准时与否（排定时的快照，后改属性不影响）。
     */
    private JSONObject newTask(int id, String kind) {
        JSONObject task = new JSONObject();
        put(task, "screen", screenName());
        put(task, "id", id);
        put(task, "kind", kind);
        put(task, "title", title);
        put(task, "text", text);
        // This is the property value at scheduling time, the same value schedule passes to
        // setAlarm.
        put(task, "exact", exact);
        put(task, "open", openScreen);
        // 记下发起屏幕的 Activity 类名。
        put(task, "activity", form.getClass().getName());
        return task;
    }

    /**
     * 存下配置、排上闹钟，并在需要时顺手申请一次通知权限。
     */
    private void schedule(JSONObject task) {
        // Rebuilt from the task's own id, so it matches the key(id) used by Cancel and NextTime.
        String key = key(task.optInt("id"));
        JSONObject all = ScheduledTaskReceiver.load(form);
        // Putting under an existing key replaces that task, so rescheduling an id on this screen
        // overwrites the old one.
        put(all, key, task);
        ScheduledTaskReceiver.save(form, all);
        ScheduledTaskReceiver.setAlarm(form, key, task.optLong("next"), exact);

        // 到点要弹通知的话，先把权限申请了。
        if ((!title.isEmpty() || !text.isEmpty())
                && Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                && form.isDeniedPermission(POST_NOTIFICATIONS)) {
            // Asked only on API 33 and later, only when the task carries a title or text, and only
            // while the permission is denied. A refusal raises PermissionDenied naming Schedule,
            // but the task stays saved and its alarm set.
            form.askPermission(POST_NOTIFICATIONS, new PermissionResultHandler() {
                @Override
                public void HandlePermissionResponse(String permission, boolean granted) {
                    if (!granted) {
                        form.dispatchPermissionDeniedEvent(ScheduledTask.this, "Schedule", permission);
                    }
                }
            });
        }
    }

    private boolean validClock(String method, int hour, int minute) {
        // Bounds are inclusive: 0:00 and 23:59 pass, while 24:00 and 12:60 fail.
        if (hour < 0 || hour > 23 || minute < 0 || minute > 59) {
            error(method, "时间要在 0:00 到 23:59 之间：" + hour + ":" + minute);
            return false;
        }
        return true;
    }

    private void error(String method, String message) {
        // Every error of this component goes through here with the same error number and the
        // caller's method name.
        form.dispatchErrorOccurredEvent(this, method, 4718,
                message);
    }

    // JSONException 只可能是数值非法；这里的键和值永远合法，包成不受检异常方便使用。
    private static void put(JSONObject o, String k, Object v) {
        try {
            o.put(k, v);
        } catch (JSONException e) {
            // Turning it into an unchecked exception means callers need no try block, and any such
            // failure surfaces at runtime.
            throw new IllegalStateException(e);
        }
    }
}
