/*
 * Exposes push notifications to App Inventor blocks as a nonvisible component. Designer properties
 * hold the AppKey, channel and debug flag. Initialize() records this object in static fields,
 * writes the key and channel into the process's ApplicationInfo metadata, and starts the JPush SDK
 * with them. Every other function first checks the static isInitialized flag; if it passes, it
 * forwards to JPushInterface using the application context. Results come back through
 * JPushReceiver, which calls the static dispatch methods. These forward to the event methods,
 * which fire blocks on the last initialized instance. The class annotations declare the manifest
 * entries for the SDK's services, its receiver and this package's JPushReceiver.
 */
package cn.telralix.JPush;

import android.app.Activity;
import android.content.pm.ApplicationInfo;
import android.os.Bundle;
import android.util.Log;

import cn.jpush.android.api.JPushConfig;
import cn.jpush.android.api.JPushInterface;

import com.google.appinventor.components.annotations.DesignerComponent;
import com.google.appinventor.components.annotations.DesignerProperty;
import com.google.appinventor.components.annotations.PropertyCategory;
import com.google.appinventor.components.annotations.SimpleEvent;
import com.google.appinventor.components.annotations.SimpleFunction;
import com.google.appinventor.components.annotations.SimpleObject;
import com.google.appinventor.components.annotations.SimpleProperty;
import com.google.appinventor.components.annotations.UsesApplicationMetadata;
import com.google.appinventor.components.annotations.UsesBroadcastReceivers;
import com.google.appinventor.components.annotations.UsesLibraries;
import com.google.appinventor.components.annotations.UsesPermissions;
import com.google.appinventor.components.annotations.UsesServices;
import com.google.appinventor.components.annotations.androidmanifest.ActionElement;
import com.google.appinventor.components.annotations.androidmanifest.CategoryElement;
import com.google.appinventor.components.annotations.androidmanifest.IntentFilterElement;
import com.google.appinventor.components.annotations.androidmanifest.MetaDataElement;
import com.google.appinventor.components.annotations.androidmanifest.ReceiverElement;
import com.google.appinventor.components.annotations.androidmanifest.ServiceElement;
import com.google.appinventor.components.common.ComponentCategory;
import com.google.appinventor.components.runtime.AndroidNonvisibleComponent;
import com.google.appinventor.components.runtime.ComponentContainer;
import com.google.appinventor.components.runtime.EventDispatcher;
import com.google.appinventor.components.runtime.Form;
import com.google.appinventor.components.runtime.util.YailList;

import java.util.HashSet;
import java.util.Set;

/**
 * 极光推送扩展
 * 
 * 轻松集成推送通知功能。
 * 在设计器中填入 AppKey，调用 Initialize()，然后监听相应的事件即可。
 *
 * @version 1
 */
@DesignerComponent(
  version = 1,
  description = "极光推送扩展：轻松集成推送通知功能。<br/>" +
                "使用方法：<br/>" +
                "1. 在设计器中填入极光 AppKey<br/>" +
                "2. 调用 Initialize() 初始化<br/>" +
                "3. 监听 OnNotificationOpened 等事件接收推送<br/>" +
                "<p><a href='https://docs.example/reference/extensions/JPush.html'>查看完整文档</a></p>",
  category = ComponentCategory.INTERNAL,
  helpUrl = "https://docs.example/reference/extensions/JPush.html",
  iconName = "aiwebres/icon.png",
  nonVisible = true
)
@SimpleObject(external = true)
@UsesApplicationMetadata(
  metaDataElements = {
    @MetaDataElement(name = "JPUSH_APPKEY", value = ""),
    @MetaDataElement(name = "JPUSH_CHANNEL", value = "developer-default")
  }
)
@UsesPermissions({
  "android.permission.INTERNET",
  "android.permission.ACCESS_NETWORK_STATE",
  "android.permission.ACCESS_WIFI_STATE",
  "android.permission.POST_NOTIFICATIONS",
  "android.permission.RECEIVE_BOOT_COMPLETED"
})
@UsesServices(
  services = {
    @ServiceElement(
      name = "cn.jpush.android.service.PushService",
      enabled = "true",
      exported = "false",
      process = ":push"
    ),
    @ServiceElement(
      name = "cn.jpush.android.service.DaemonService",
      enabled = "true",
      exported = "false",
      process = ":push"
    )
  }
)
@UsesBroadcastReceivers(
  receivers = {
    @ReceiverElement(
      name = "cn.jpush.android.service.PushReceiver",
      enabled = "true",
      exported = "false",
      intentFilters = @IntentFilterElement(
        actionElements = {
          @ActionElement(name = "cn.jpush.android.intent.REGISTER"),
          @ActionElement(name = "cn.jpush.android.intent.REPORT"),
          @ActionElement(name = "cn.jpush.android.intent.PushReceived"),
          @ActionElement(name = "cn.jpush.android.intent.NOTIFICATION_RECEIVED"),
          @ActionElement(name = "cn.jpush.android.intent.NOTIFICATION_OPENED"),
          @ActionElement(name = "cn.jpush.android.intent.NOTIFICATION_ACTION"),
          @ActionElement(name = "cn.jpush.android.intent.CONNECTION"),
          @ActionElement(name = "android.intent.action.BOOT_COMPLETED"),
          @ActionElement(name = "android.net.conn.CONNECTIVITY_CHANGE")
        },
        categoryElements = {
          @CategoryElement(name = "%packageName%")
        }
      )
    ),
    @ReceiverElement(
      name = "cn.telralix.JPush.JPushReceiver",
      enabled = "true",
      exported = "false"
    )
  }
)
@UsesLibraries(libraries = "jpush-android-5.6.0.jar")
public class JPushExtension extends AndroidNonvisibleComponent {
    
    private static final String TAG = "JPushExtension";
    
    // 静态实例引用，供 JPushReceiver 使用
    private static JPushExtension instance = null;
    // Static, so once any instance has called Initialize() it stays true for the whole process.
    // checkInitialized() and every event method read it, and nothing here sets it back to false.
    private static boolean isInitialized = false;
    
    // Handed to the SDK only inside Initialize(), so changing it afterwards has no effect until
    // Initialize() runs again.
    private String appKey = "";
    // Written only to the JPUSH_CHANNEL metadata by injectMetaData(). Unlike appKey, it is not put
    // into JPushConfig.
    private String channel = "developer-default";
    // Passed to JPushInterface.setDebugMode() only inside Initialize(), so a later change waits
    // for the next Initialize().
    private boolean debugMode = false;
    
    // The container's context, kept as an Activity. Its application context is used for every SDK
    // call, and the Activity itself opens the notification settings screen.
    private Activity activity;
    private Form form;
    
    // Set in Initialize() alongside instance but never read.
    private static Activity staticActivity = null;
    
    // Only records the context and form. Nothing touches the SDK until Initialize() is called from
    // blocks.
    public JPushExtension(ComponentContainer container) {
        super(container.$form());
        this.activity = container.$context();
        this.form = container.$form();
    }
    
    // ==================== 属性 ====================
    
    @DesignerProperty(
        editorType = "string",
        defaultValue = "")
    @SimpleProperty(
        category = PropertyCategory.BEHAVIOR,
        description = "极光推送 AppKey，在极光后台应用设置中获取")
    public void AppKey(String value) {
        this.appKey = value;
    }
    
    @SimpleProperty
    public String AppKey() {
        return appKey;
    }
    
    @DesignerProperty(
        editorType = "string",
        defaultValue = "developer-default")
    @SimpleProperty(
        category = PropertyCategory.BEHAVIOR,
        description = "推送渠道名称，用于统计分发渠道，默认 developer-default")
    public void Channel(String value) {
        // Only stored; it reaches the metadata the next time Initialize() runs.
        this.channel = value;
    }
    
    @SimpleProperty
    public String Channel() {
        return channel;
    }
    
    @DesignerProperty(
        editorType = "boolean",
        defaultValue = "False")
    @SimpleProperty(
        category = PropertyCategory.BEHAVIOR,
        description = "调试模式，开启后会输出详细日志")
    public void DebugMode(boolean value) {
        // Only stored; it reaches the SDK the next time Initialize() runs.
        this.debugMode = value;
    }
    
    @SimpleProperty
    public boolean DebugMode() {
        return debugMode;
    }
    
    // ==================== 方法 ====================
    
    /**
     * 初始化极光推送
     * 在设计器中设置 AppKey 后调用此方法即可
     */
    @SimpleFunction(description = "初始化极光推送。在设计器中设置 AppKey 后调用此方法即可。")
    public void Initialize() {
        // Calling Initialize() on a second component repoints the static instance, so from then on
        // every event fires on that component only. Calling it again on the same component re-runs
        // the whole setup with the current property values.
        Log.i(TAG, "Initialize: appKey=" + appKey);
        
        // 保存实例引用
        instance = this;
        staticActivity = activity;
        // The flag is set before any SDK call below, so it is already true if a later step throws,
        // and receivers can dispatch to this instance from here on.
        isInitialized = true;
        
        // 注入 AppKey 到 ApplicationInfo meta-data
        injectMetaData();
        
        // 设置调试模式
        JPushInterface.setDebugMode(debugMode);
        
        // 初始化 SDK：AppKey 随 JPushConfig 交给 SDK，因为 SDK 读的是安装的清单，不是注入的副本
        JPushConfig config = new JPushConfig();
        config.setjAppKey(appKey);
        JPushInterface.init(activity.getApplicationContext(), config);
        
        Log.i(TAG, "JPush initialized successfully");
    }
    
    /**
     * 停止推送服务
     */
    @SimpleFunction(description = "停止推送服务，停止后将不再接收推送消息")
    public void StopPush() {
        // Like every function below, this does nothing but log a warning when Initialize() has not
        // run.
        if (!checkInitialized()) return;
        JPushInterface.stopPush(activity.getApplicationContext());
        Log.i(TAG, "Push stopped");
    }
    
    /**
     * 恢复推送服务
     */
    @SimpleFunction(description = "恢复推送服务，恢复后可继续接收推送")
    public void ResumePush() {
        if (!checkInitialized()) return;
        JPushInterface.resumePush(activity.getApplicationContext());
        Log.i(TAG, "Push resumed");
    }
    
    /**
     * 检查推送服务是否已停止
     */
    @SimpleFunction(description = "查询推送服务是否已停止")
    public boolean IsPushStopped() {
        // Before Initialize() this returns false, the same value it gives for a running push
        // service.
        if (!checkInitialized()) return false;
        return JPushInterface.isPushStopped(activity.getApplicationContext());
    }
    
    /**
     * 获取设备 RegistrationID
     */
    @SimpleFunction(description = "获取设备在极光的唯一注册 ID（RegistrationID）")
    public String GetRegistrationID() {
        // Before Initialize() this returns the empty string; afterwards it returns whatever the
        // SDK reports.
        if (!checkInitialized()) return "";
        return JPushInterface.getRegistrationID(activity.getApplicationContext());
    }
    
    /**
     * 设置别名
     */
    @SimpleFunction(description = "设置设备别名。每个设备只能设置一个别名，通常用作用户标识。")
    public void SetAlias(String alias) {
        if (!checkInitialized()) return;
        // The 0 is the sequence number handed to the SDK. The result arrives later through
        // JPushReceiver.onAliasOperatorResult as the OnAliasSet event, which passes on only the
        // code and alias, not the sequence.
        JPushInterface.setAlias(activity.getApplicationContext(), 0, alias);
        Log.i(TAG, "SetAlias: " + alias);
    }
    
    /**
     * 删除别名
     */
    @SimpleFunction(description = "删除已设置的别名")
    public void DeleteAlias() {
        if (!checkInitialized()) return;
        // Its result also comes back through OnAliasSet with the same sequence 0, so a handler
        // tells a delete apart from a set only by the alias it receives.
        JPushInterface.deleteAlias(activity.getApplicationContext(), 0);
        Log.i(TAG, "DeleteAlias");
    }
    
    /**
     * 设置标签
     */
    @SimpleFunction(description = "设置设备标签，用于分组推送。会覆盖之前设置的标签。")
    public void SetTags(YailList tags) {
        if (!checkInitialized()) return;
        // A HashSet drops duplicates and keeps no order: tags [a, b, a] are sent as {a, b}.
        Set<String> tagSet = new HashSet<>();
        for (Object tag : tags) {
            // String.valueOf turns each list item into text; a null item becomes the text null.
            tagSet.add(String.valueOf(tag));
        }
        // Replaces the device's tag set. The outcome arrives through onTagOperatorResult as the
        // OnTagSet event.
        JPushInterface.setTags(activity.getApplicationContext(), 0, tagSet);
        Log.i(TAG, "SetTags: " + tagSet);
    }
    
    /**
     * 同时设置别名和标签
     */
    @SimpleFunction(description = "同时设置别名和标签")
    public void SetAliasAndTags(String alias, YailList tags) {
        if (!checkInitialized()) return;
        // Built the same way as in SetTags, so duplicates collapse here too.
        Set<String> tagSet = new HashSet<>();
        for (Object tag : tags) {
            tagSet.add(String.valueOf(tag));
        }
        JPushInterface.setAliasAndTags(activity.getApplicationContext(), 0, alias, tagSet);
        Log.i(TAG, "SetAliasAndTags: alias=" + alias + " tags=" + tagSet);
    }
    
    /**
     * 设置推送时间段
     */
    @SimpleFunction(description = "设置允许推送的时间段。startHour/endHour: 0-23; days: 允许推送的星期列表，如 [1,2,3,4,5] 表示周一到周五")
    public void SetPushTime(int startHour, int endHour, YailList days) {
        if (!checkInitialized()) return;
        Set<Integer> daySet = new HashSet<>();
        for (Object day : days) {
            // Parsing the item's text as a double accepts both "5" and "5.0". The cast then
            // truncates, so 2.9 becomes day 2. A non-numeric item throws NumberFormatException out
            // of the block.
            daySet.add((int) Double.parseDouble(String.valueOf(day)));
        }
        // The SDK takes the day set before the hours, while the block takes the hours first. No
        // range check is done here on hours or days.
        JPushInterface.setPushTime(activity.getApplicationContext(), daySet, startHour, endHour);
    }
    
    /**
     * 设置静默时间段
     */
    @SimpleFunction(description = "设置静默时间段，此时间段内不会弹出通知。startHour/startMinute/endHour/endMinute: 时间参数")
    public void SetSilenceTime(int startHour, int startMinute, int endHour, int endMinute) {
        if (!checkInitialized()) return;
        // All four values pass to the SDK unchecked.
        JPushInterface.setSilenceTime(activity.getApplicationContext(), startHour, startMinute, endHour, endMinute);
    }
    
    /**
     * 清除所有通知
     */
    @SimpleFunction(description = "清除本应用所有极光推送的通知")
    public void ClearAllNotifications() {
        if (!checkInitialized()) return;
        JPushInterface.clearAllNotifications(activity.getApplicationContext());
    }
    
    /**
     * 清除指定通知
     */
    @SimpleFunction(description = "清除指定 ID 的通知")
    public void ClearNotificationById(int notificationId) {
        if (!checkInitialized()) return;
        JPushInterface.clearNotificationById(activity.getApplicationContext(), notificationId);
    }
    
    /**
     * 检查通知是否已开启
     */
    @SimpleFunction(description = "检查当前应用是否允许显示通知")
    public boolean AreNotificationEnabled() {
        if (!checkInitialized()) return false;
        // Like IsPushStopped, this returns false before Initialize().
        return JPushInterface.areNotificationEnabled(activity.getApplicationContext());
    }
    
    /**
     * 打开通知设置页面
     */
    @SimpleFunction(description = "打开系统通知设置页面，让用户开启通知权限")
    public void RequestNotificationPermission() {
        if (!checkInitialized()) return;
        // Any exception from opening the settings screen is caught and only logged, so the block
        // returns normally.
        try {
            JPushInterface.goToAppNotificationSettings(activity);
        } catch (Exception e) {
            Log.e(TAG, "Failed to open notification settings", e);
        }
    }
    
    // ==================== 事件 ====================
    
    /**
     * 收到透传消息事件
     */
    @SimpleEvent(description = "收到自定义消息（透传消息，不显示通知栏）。message: 消息内容; extras: 附加信息（JSON）")
    public static void OnMessageReceived(String message, String extras) {
        // Events fire only after some component has run Initialize(). A callback arriving earlier
        // is dropped without a log line.
        if (instance != null && isInitialized) {
            Log.i(TAG, "OnMessageReceived: " + message);
            // Fires the blocks handler on whichever component instance names. extras is the JSON
            // text built by JPushReceiver, or the empty string.
            EventDispatcher.dispatchEvent(instance, "OnMessageReceived", message, extras);
        }
    }
    
    /**
     * 收到通知事件
     */
    @SimpleEvent(description = "收到通知消息（应用在前台时触发）。title: 通知标题; content: 通知内容; extras: 附加信息（JSON）")
    public static void OnNotificationReceived(String title, String content, String extras) {
        // Same gate as OnMessageReceived. title and content arrive as empty strings, never null,
        // when the notification lacked them.
        if (instance != null && isInitialized) {
            Log.i(TAG, "OnNotificationReceived: " + title + " - " + content);
            EventDispatcher.dispatchEvent(instance, "OnNotificationReceived", title, content, extras);
        }
    }
    
    /**
     * 通知被点击事件
     */
    @SimpleEvent(description = "用户点击了通知栏消息。title: 通知标题; content: 通知内容; extras: 附加信息（JSON）")
    public static void OnNotificationOpened(String title, String content, String extras) {
        if (instance != null && isInitialized) {
            Log.i(TAG, "OnNotificationOpened: " + title + " - " + content);
            EventDispatcher.dispatchEvent(instance, "OnNotificationOpened", title, content, extras);
        }
    }
    
    /**
     * 连接成功事件
     */
    @SimpleEvent(description = "成功连接到极光服务器。registrationId: 设备注册 ID")
    public static void OnConnected(String registrationId) {
        // registrationId is read from the SDK by the receiver at connect time, and is empty when
        // the SDK returned null.
        if (instance != null && isInitialized) {
            Log.i(TAG, "OnConnected: " + registrationId);
            EventDispatcher.dispatchEvent(instance, "OnConnected", registrationId);
        }
    }
    
    /**
     * 别名设置结果回调
     */
    @SimpleEvent(description = "别名设置/删除的结果回调。code: 0表示成功; alias: 操作的别名")
    public static void OnAliasSet(int code, String alias) {
        // code is passed through unchanged from the SDK's error code, and the same event reports
        // both set and delete results.
        if (instance != null && isInitialized) {
            Log.i(TAG, "OnAliasSet: code=" + code + " alias=" + alias);
            EventDispatcher.dispatchEvent(instance, "OnAliasSet", code, alias);
        }
    }
    
    /**
     * 标签设置结果回调
     */
    @SimpleEvent(description = "标签设置的结果回调。code: 0表示成功; tags: 操作的标签列表")
    public static void OnTagSet(int code, String tags) {
        // tags is a single string, the set's toString form such as [a, b], not a list.
        if (instance != null && isInitialized) {
            Log.i(TAG, "OnTagSet: code=" + code + " tags=" + tags);
            EventDispatcher.dispatchEvent(instance, "OnTagSet", code, tags);
        }
    }
    
    // ==================== 供 Receiver 调用的静态方法 ====================
    
    public static void dispatchMessageReceived(String message, String extras) {
        // Static entry points for JPushReceiver, which holds no component reference. Each forwards
        // unchanged to the event method of the same name, so the null and initialized checks live
        // in one place.
        OnMessageReceived(message, extras);
    }
    
    public static void dispatchNotificationReceived(String title, String content, String extras) {
        OnNotificationReceived(title, content, extras);
    }
    
    public static void dispatchNotificationOpened(String title, String content, String extras) {
        OnNotificationOpened(title, content, extras);
    }
    
    public static void dispatchConnected(String registrationId) {
        OnConnected(registrationId);
    }
    
    public static void dispatchAliasSet(int code, String alias) {
        OnAliasSet(code, alias);
    }
    
    public static void dispatchTagSet(int code, String tags) {
        OnTagSet(code, tags);
    }
    
    // ==================== 内部方法 ====================
    
    /**
     * 将 AppKey 注入到 ApplicationInfo 的 meta-data 中，使 SDK 可以读取
     */
    private void injectMetaData() {
        try {
            ApplicationInfo ai = activity.getApplicationInfo();
            // ApplicationInfo.metaData is null when the manifest declares no meta-data, so a
            // Bundle is created before writing into it.
            if (ai.metaData == null) {
                ai.metaData = new Bundle();
            }
            // Edits the in-memory ApplicationInfo returned to this process, not the installed
            // manifest that the SDK reads, which is why Initialize() also hands the key to init;
            // an empty appKey is written as is.
            ai.metaData.putString("JPUSH_APPKEY", appKey);
            ai.metaData.putString("JPUSH_CHANNEL", channel);
            Log.i(TAG, "Injected AppKey: " + appKey + ", Channel: " + channel);
        } catch (Exception e) {
            // A failure here is only logged; Initialize() continues and still passes the key to
            // the SDK through JPushConfig.
            Log.e(TAG, "Failed to inject meta-data", e);
        }
    }
    
    private boolean checkInitialized() {
        // Reads the static flag, so any initialized instance in the process satisfies this check,
        // not only the one being called.
        if (!isInitialized) {
            Log.w(TAG, "JPush not initialized. Call Initialize() first.");
            return false;
        }
        return true;
    }
}
