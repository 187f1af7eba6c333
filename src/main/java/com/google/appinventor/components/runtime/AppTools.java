/*
 * Exposes app-level actions as block functions: opening other apps, links, market pages and
 * settings screens; clipboard copy and paste; pinning a home shortcut; going home and exiting; and
 * reading the version, the installer and a first-run flag. Most launches go through start, which
 * turns a missing handler or a security refusal into false, so each caller can try a fallback or
 * report through error. Package arguments pass through pkg, where blank input means this app.
 * IsFirstRun and ResetFirstRun share one private preferences file.
 */
package com.google.appinventor.components.runtime;

import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.Icon;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import com.google.appinventor.components.annotations.DesignerComponent;
import com.google.appinventor.components.annotations.SimpleFunction;
import com.google.appinventor.components.annotations.SimpleObject;
import com.google.appinventor.components.annotations.UsesPermissions;
import com.google.appinventor.components.common.ComponentCategory;
import com.google.appinventor.components.runtime.util.EclairUtil;
import com.google.appinventor.components.runtime.util.MediaUtil;

/**
 * App-level utilities: open another app, settings, deep links, clipboard,
 * home screen, shutdown, version.
 */
@DesignerComponent(version = 1,
    category = ComponentCategory.UIENHANCE,
    description = "应用工具：跳应用市场评分、检测某个 App 是否已安装、按包名打开其它 App、打开链接（网址或 weixin:// 等 App 链接）、打开本应用的设置页或通知设置页（权限被拒后引导用户去开启）、打开系统设置与网络设置、复制与粘贴剪贴板文本、在桌面创建快捷方式、返回桌面、彻底退出应用，以及本应用的版本名、安装来源、是否首次运行。",
    iconName = "images/appTools.png",
    helpUrl = "https://www.appdocs.example/reference/components/uienhance.html#AppTools",
    nonVisible = true)
@SimpleObject
public class AppTools extends AndroidNonvisibleComponent {

    /** 首次运行标记所用的 SharedPreferences 名。 */
    private static final String FIRST_RUN_PREFS = "DeviceInfo";

    /**
     * The form taken from the container serves every method below as its context for intents,
     * system services and preferences.
     */
    public AppTools(ComponentContainer container) {
        super(container.$form());
    }

    /**
     * Trims the argument and treats null or blank input as this app: "  com.example.x " becomes
     * "com.example.x", and "" becomes the form's own package name.
     */
    private String pkg(String p) {
        String x = p == null ? "" : p.trim();
        return x.isEmpty() ? form.getPackageName() : x;
    }

    // ===== 市场 / 安装检测 / 打开别的 App =====

    @SimpleFunction(description = "打开应用市场里指定 App 的详情页（包名留空为本应用），"
            + "用于引导用户评分或下载。由手机自带的应用商店打开；没有应用商店时打开网页版。")
    public void OpenAppMarket(String packageName) {
        String pkg = pkg(packageName);
        // Tries the store scheme first and falls back to a web detail page; the error is reported
        // only when neither can be opened.
        if (start(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + pkg)))) return;
        if (start(new Intent(Intent.ACTION_VIEW, Uri.parse("https://sj.qq.com/appdetail/" + pkg)))) return;
        error("OpenAppMarket", "手机上没有应用商店，也没有浏览器");
    }

    @SimpleFunction(description = "指定包名的 App 是否已安装"
            + "（例如微信是 com.tencent.mm）。")
    public boolean IsAppInstalled(String packageName) {
        try {
            // Flags of 0 ask for no extra detail, since only existence matters, and existence
            // shows as no exception. Blank input checks this app, so it returns true.
            form.getPackageManager().getPackageInfo(pkg(packageName), 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    @SimpleFunction(description = "按包名打开其它 App 的首页。没有安装时报错。")
    public void OpenApp(String packageName) {
        // A null launch intent means the package is missing or has no launcher activity. That case
        // and a failed start both give the same error.
        Intent launch = form.getPackageManager().getLaunchIntentForPackage(pkg(packageName));
        if (launch == null || !start(launch)) {
            error("OpenApp", "没有安装这个应用：" + pkg(packageName));
        }
    }

    @SimpleFunction(description = "打开链接：网址用浏览器打开；weixin://、alipays://、tel: 等由对应 App 打开。"
            + "没有能打开它的 App 时报错。")
    public void OpenLink(String link) {
        // Null becomes an empty URI instead of a crash. An empty or unhandled link makes start
        // fail, and the failure is reported.
        if (!start(new Intent(Intent.ACTION_VIEW, Uri.parse(link == null ? "" : link.trim())))) {
            error("OpenLink", "没有能打开这个链接的应用：" + link);
        }
    }

    @SimpleFunction(description = "打开本应用的系统设置页（权限、存储、通知等都在这里），"
            + "用于权限被拒后引导用户手动开启。")
    public void OpenAppSettings() {
        Intent in = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.parse("package:" + form.getPackageName()));
        if (!start(in)) error("OpenAppSettings", "打不开应用设置页");
    }

    @SimpleFunction(description = "打开本应用的通知设置页（用户关掉了通知时引导重新开启）；"
            + "系统不支持时打开应用设置页。")
    public void OpenNotificationSettings() {
        // The per-app notification screen exists only from API 26. Older systems, or a refused
        // start, fall through to the app details page.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Intent in = new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                    .putExtra(Settings.EXTRA_APP_PACKAGE, form.getPackageName());
            if (start(in)) return;
        }
        OpenAppSettings();
    }

    @SimpleFunction(description = "打开系统设置界面。")
    public void SystemSettings() {
        startSettings(new Intent(Settings.ACTION_SETTINGS));
    }

    @SimpleFunction(description = "打开无线与网络设置界面；部分新系统会退回打开系统设置主页。")
    public void WirelessSettings() {
        // If the wireless screen cannot be opened, startSettings retries with the main settings
        // screen.
        startSettings(new Intent(Settings.ACTION_WIRELESS_SETTINGS));
    }

    // ===== 剪贴板 =====

    @SimpleFunction(description = "把文本复制到系统剪贴板，可与其它应用互通。")
    public void Copy(String text) {
        ClipboardManager cm = (ClipboardManager) form.getSystemService(Context.CLIPBOARD_SERVICE);
        // Without a clipboard service the copy is skipped silently.
        if (cm == null) return;
        cm.setPrimaryClip(ClipData.newPlainText("text", text));
    }

    @SimpleFunction(description = "读取剪贴板中的文本并返回；剪贴板为空或内容不是文本时返回空文本。")
    public String Paste() {
        ClipboardManager cm = (ClipboardManager) form.getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData clip = cm == null ? null : cm.getPrimaryClip();
        if (clip == null || clip.getItemCount() == 0) return "";
        // Only the first item is read; coerceToText turns items that are not text, such as URIs,
        // into text where it can.
        CharSequence text = clip.getItemAt(0).coerceToText(form);
        return text == null ? "" : text.toString();
    }

    // ===== 桌面快捷方式 =====

    @SimpleFunction(description = "请求在桌面创建一个打开本应用的快捷方式。"
            + "名称为快捷方式显示的名字；图标为素材文件名或本地路径，留空使用应用图标。"
            + "返回 true 只代表系统已接受创建请求（Android 8.0 及以上还需用户在确认框点「添加」）。")
    @UsesPermissions("com.android.launcher.permission.INSTALL_SHORTCUT")
    public boolean CreateShortcut(String name, String icon) {
        // A null or blank name gets the default label; any other name is trimmed.
        String label = name == null || name.trim().isEmpty() ? "打开应用" : name.trim();
        Bitmap bitmap = loadIconBitmap(icon);
        try {
            // An explicit main/launcher intent to this form's own class makes the shortcut act
            // like the launcher icon. Single-top with clear-top reuses a running instance instead
            // of stacking a new one.
            Intent launch = new Intent(form, form.getClass());
            launch.setAction(Intent.ACTION_MAIN);
            launch.addCategory(Intent.CATEGORY_LAUNCHER);
            launch.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                ShortcutManager manager = (ShortcutManager) form.getSystemService(Context.SHORTCUT_SERVICE);
                // Returns false without asking when the launcher cannot pin shortcuts.
                if (manager == null || !manager.isRequestPinShortcutSupported()) return false;
                // Because the id is fixed, repeated requests refer to the same shortcut.
                ShortcutInfo.Builder builder = new ShortcutInfo.Builder(form, "app-shortcut")
                        .setShortLabel(label)
                        .setLongLabel(label)
                        .setIntent(launch);
                if (bitmap != null) {
                    builder.setIcon(Icon.createWithBitmap(bitmap));
                } else {
                    builder.setIcon(Icon.createWithResource(form, applicationIconRes()));
                }
                // No callback is passed, so true means only that the request was handed off, not
                // that the user accepted it.
                manager.requestPinShortcut(builder.build(), null);
                return true;
            }
            // Below API 26 a launcher broadcast is used instead; the duplicate extra asks the
            // launcher not to add a second copy.
            Intent install = new Intent("com.android.launcher.action.INSTALL_SHORTCUT");
            install.putExtra(Intent.EXTRA_SHORTCUT_INTENT, launch);
            install.putExtra(Intent.EXTRA_SHORTCUT_NAME, label);
            if (bitmap != null) {
                install.putExtra(Intent.EXTRA_SHORTCUT_ICON, bitmap);
            } else {
                install.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE,
                        Intent.ShortcutIconResource.fromContext(form, applicationIconRes()));
            }
            install.putExtra("duplicate", false);
            form.sendBroadcast(install);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    // ===== 生命周期 =====

    @SimpleFunction(description = "返回手机桌面（应用退到后台，不结束进程）。")
    public void GoHome() {
        Intent home = new Intent(Intent.ACTION_MAIN);
        home.addCategory(Intent.CATEGORY_HOME);
        // The result of start is ignored, so a failure here is silent.
        start(home);
    }

    @SimpleFunction(description = "彻底退出应用：结束当前界面并结束进程，下次启动是全新启动。")
    public void Shutdown() {
        // Finishing the screen before exiting the process makes the next launch a fresh start.
        form.finish();
        System.exit(0);
    }

    @SimpleFunction(description = "获取本应用的版本名（即工程里「应用版本名」属性设置的值）。")
    public String GetVersionName() {
        try {
            String versionName = form.getPackageManager().getPackageInfo(form.getPackageName(), 0).versionName;
            // A null version name and a failed lookup both return the text UNKNOWN.
            return versionName != null ? versionName : "UNKNOWN";
        } catch (PackageManager.NameNotFoundException e) {
            return "UNKNOWN";
        }
    }

    @SimpleFunction(description = "获取本应用的安装来源，如应用商店包名；"
            + "旁路安装（直接装 APK）返回 sideloaded。")
    public String GetInstaller() {
        String installer = EclairUtil.getInstallerPackageName(form.getPackageName(), form);
        // A null installer package is reported as sideloaded.
        return installer == null ? "sideloaded" : installer;
    }

    // ===== 首次运行 =====

    @SimpleFunction(description = "判断本应用是否第一次运行：第一次调用返回真并记录标记，"
            + "之后返回假。常用于首启引导页。")
    public boolean IsFirstRun() {
        SharedPreferences prefs = form.getSharedPreferences(FIRST_RUN_PREFS, Context.MODE_PRIVATE);
        // The flag is read and set in one call: the first call returns true and writes
        // FirstRunDone, and later calls return false. apply writes to disk later, but the
        // in-memory preferences update at once, so a second call in the same run already returns
        // false.
        if (prefs.getBoolean("FirstRunDone", false)) return false;
        prefs.edit().putBoolean("FirstRunDone", true).apply();
        return true;
    }

    @SimpleFunction(description = "重置首次运行标记，之后是否首次运行又会返回真。")
    public void ResetFirstRun() {
        // Clears the whole preferences file, not just the flag, so every key stored under that
        // name is removed.
        form.getSharedPreferences(FIRST_RUN_PREFS, Context.MODE_PRIVATE).edit().clear().apply();
    }

    // ===== helpers =====

    /** 启动外部动作；失败返回 false。 */
    private boolean start(Intent in) {
        try {
            // Adds the new-task flag to the caller's intent before starting it. Only a missing
            // handler or a security refusal becomes false; other exceptions still reach the
            // caller.
            in.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            form.startActivity(in);
            return true;
        } catch (ActivityNotFoundException | SecurityException e) {
            return false;
        }
    }

    private void startSettings(Intent in) {
        // The fallback's result is ignored, so if even the main settings screen fails, nothing is
        // reported.
        if (!start(in)) start(new Intent(Settings.ACTION_SETTINGS));
    }

    private int applicationIconRes() {
        int icon = form.getApplicationInfo().icon;
        // An icon id of zero means the app declares no icon, so the platform's default app icon is
        // used.
        return icon != 0 ? icon : android.R.drawable.sym_def_app_icon;
    }

    private Bitmap loadIconBitmap(String icon) {
        if (icon == null || icon.trim().isEmpty()) return null;
        try {
            Drawable d = MediaUtil.getDrawable(form, icon.trim());
            // A bitmap drawable is returned as is; any other drawable is drawn onto a new ARGB
            // bitmap at its intrinsic size.
            if (d instanceof BitmapDrawable) return ((BitmapDrawable) d).getBitmap();
            // Intrinsic sizes are -1 for drawables that have none, so Math.max clamps each side to
            // at least 1; a plain colour drawable gives a 1x1 bitmap.
            int width = Math.max(1, d.getIntrinsicWidth());
            int height = Math.max(1, d.getIntrinsicHeight());
            Bitmap out = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            android.graphics.Canvas canvas = new android.graphics.Canvas(out);
            d.setBounds(0, 0, width, height);
            d.draw(canvas);
            return out;
        } catch (Exception e) {
            return null;
        }
    }

    private void error(String method, String msg) {
        // Raises the form's error event with this component, the block name, a fixed error number
        // and the message.
        form.dispatchErrorOccurredEvent(this, method, 4720, msg);
    }
}
