/*
 * Checks a JSON version file over HTTP and compares its versionCode with the installed app's. When
 * the file is newer, it either fires events only or also shows built-in dialogs that download the
 * APK through the system DownloadManager and hand it to the system installer. CheckUpdate fetches
 * and parses on a background thread, then hops to the UI thread to fire NoUpdate or
 * UpdateAvailable. The update dialog's button leads to showProgress and then startDownload, which
 * enqueues the download and starts the poll loop; success leads to DownloadCompleted and install.
 * install may park the path in pendingInstall until onResume. Two pieces of shared state steer
 * everything: downloadId (negative means idle) and destroyed, which onDestroy and onClear set to
 * stop every later callback.
 */
package com.google.appinventor.components.runtime;

import android.app.AlertDialog;
import android.app.DownloadManager;
import android.app.DownloadManager.Request;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.appinventor.components.annotations.DesignerComponent;
import com.google.appinventor.components.annotations.DesignerProperty;
import com.google.appinventor.components.annotations.PropertyCategory;
import com.google.appinventor.components.annotations.SimpleEvent;
import com.google.appinventor.components.annotations.SimpleFunction;
import com.google.appinventor.components.annotations.SimpleObject;
import com.google.appinventor.components.annotations.SimpleProperty;
import com.google.appinventor.components.annotations.UsesPermissions;
import com.google.appinventor.components.common.ComponentCategory;
import com.google.appinventor.components.runtime.util.AsynchUtil;
import com.google.appinventor.components.runtime.util.NougatUtil;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;

import org.json.JSONObject;

/**
 * Everything runs on the main thread except the version-file fetch and parse in CheckUpdate, which
 * also reads CurrentVersionCode off the UI thread.
 */
@DesignerComponent(
    version = 1,
    category = ComponentCategory.CONNECTIVITY,
    description = "应用更新：检查开发者服务器上的版本文件，发现新版后下载安装包并调起系统安装。"
        + "默认使用内置对话框，屏幕初始化时调用一次「检查更新」即可；也可关闭内置对话框，"
        + "用事件自行设计界面。适合自己分发、不上架应用市场的应用。",
    iconName = "images/appUpdate.png",
    nonVisible = true,
    helpUrl = "https://www.appdocs.example/reference/components/connectivity.html#AppUpdate")
@SimpleObject
@UsesPermissions(permissionNames =
    "android.permission.INTERNET,"
    + "android.permission.REQUEST_INSTALL_PACKAGES,"
    + "android.permission.DOWNLOAD_WITHOUT_NOTIFICATION")
public class AppUpdate extends AndroidNonvisibleComponent
    implements OnResumeListener, OnDestroyListener, OnClearListener {

  // UpdateFailed 事件里使用的中文阶段名
  static final String STAGE_CHECK = "检查";
  /**
   * startDownload and failDownload report under this stage; install, checkApk results and onResume
   * report under STAGE_INSTALL.
   */
  static final String STAGE_DOWNLOAD = "下载";
  static final String STAGE_INSTALL = "安装";

  /**
   * Subfolder of the app's external files directory. Each download is named update_ plus a
   * millisecond timestamp, so every enqueue gets a fresh file name.
   */
  private static final String OUTPUT_DIR = "AppUpdate";
  private static final String APK_MIME = "application/vnd.android.package-archive";
  /**
   * Gap between DownloadManager queries, so progress can change at most twice a second;
   * reportProgress drops repeated values on top of that.
   */
  private static final int POLL_MS = 500;

  /**
   * Bound to the main looper, so poll always runs on the UI thread. removeCallbacks on this
   * handler is how stopDownload and onDestroy end the loop.
   */
  private final Handler handler = new Handler(Looper.getMainLooper());

  private boolean useBuiltInDialog = true;
  private boolean showNotification = true;

  /**
   * Volatile because the CheckUpdate worker thread reads it while onDestroy writes it on the UI
   * thread.
   */
  private volatile boolean destroyed;

  // 下载会话：downloadId 非负即表示「正在下载」。它既是 IsDownloading 属性的来源，
  // 也供下面的轮询判断下载是否已被取消，已取消时轮询自己停掉。
  private long downloadId = -1;
  private String pendingInstall;   // 等待 REQUEST_INSTALL_PACKAGES 授权的 APK 路径
  /**
   * Decides whether failDownload also shows an alert on top of firing UpdateFailed.
   */
  private boolean builtIn;        // 本次下载是否由内置对话框触发
  /**
   * True only for built-in forced updates; it makes stopDownload keep the progress dialog and
   * makes poll show the install dialog.
   */
  private boolean builtInForce;   // 内置对话框的版本是否要求强制更新

  // 对话框在 UI 线程创建并保存，目的是屏幕关闭（onDestroy）时能把它关掉。
  private AlertDialog updateDialog;   // 发现新版的提示框
  private AlertDialog progressDialog; // 下载进度框
  private AlertDialog installDialog;  // 下载完成、手动安装的提示框（仅强制更新时）
  private ProgressBar progressBar;
  private TextView progressText;
  /**
   * Reset to -1 by startDownload, so the first reading, even 0, always fires DownloadProgress.
   */
  private int lastPercent = -1;

  // 轮询下载进度（UI 线程）。DownloadManager 的进度没有回调，只能自己查；
  // 取消、完成、出错都在这里处理，onDestroy 后停止续挂。
  private final Runnable poll = new Runnable() {
    @Override
    public void run() {
      // Only the still-running branch re-posts this runnable, so returning here ends the loop for
      // good.
      if (destroyed || downloadId < 0) {
        return;   // 已取消或屏幕已关闭
      }
      try {
        SystemDownloads.Status status = SystemDownloads.query(form, downloadId);
        // A null status is treated as a removed record, i.e. the download is gone.
        if (status == null) {
          // 找不到记录=已被删除（比如被 CancelDownload 取消）
          stopDownload();
          failDownload("下载已被取消");
        } else if (status.status == DownloadManager.STATUS_SUCCESSFUL) {
          // Reported before stopDownload, because stopDownload may dismiss the progress dialog and
          // null progressBar, which would hide the final 100% from the dialog.
          reportProgress(100);
          // Resets downloadId, so IsDownloading is already false inside DownloadCompleted and a
          // new download may start from there.
          stopDownload();
          String localPath = SystemDownloads.localPath(status.local);
          if (destroyed) {
            return; // 屏幕已关闭，不再触发事件、不再安装
          }
          DownloadCompleted(localPath);
          if (destroyed) {
            return; // DownloadCompleted 事件处理中屏幕可能已关闭，不能再弹安装框
          }
          // The install dialog is created before install, because install may leave the app for
          // the settings page or the installer.
          if (builtInForce) {
            // 强制更新时保留一个不可取消的安装提示框，用户离开安装器后仍可再次安装。
            showInstallDialog(localPath);
          }
          install(localPath);
        } else if (status.status == DownloadManager.STATUS_FAILED) {
          stopDownload();
          // The second argument is the fallback text used when the failure reason has no specific
          // message.
          failDownload(SystemDownloads.reasonText(status.reason, "网络错误，请检查安装包地址"));
        } else {
          // Percent comes from bytes done versus total. This is the only branch that schedules the
          // next poll.
          reportProgress(SystemDownloads.percent(status.done, status.total));
          handler.postDelayed(this, POLL_MS);
        }
      } catch (Exception e) {
        stopDownload();
        failDownload(message(e));
      }
    }
  };

  /**
   * Registers for resume (to finish a parked install), destroy and clear; onClear simply delegates
   * to onDestroy.
   */
  public AppUpdate(ComponentContainer container) {
    super(container.$form());
    form.registerForOnResume(this);
    form.registerForOnDestroy(this);
    form.registerForOnClear(this);
  }

  // ---- 属性 ----

  @SimpleProperty(category = PropertyCategory.BEHAVIOR, description =
      "发现新版时自动弹出更新对话框，下载时显示进度对话框。设为假时只触发事件，界面自己设计。")
  public boolean UseBuiltInDialog() {
    return useBuiltInDialog;
  }

  @DesignerProperty(defaultValue = "True", editorType = DesignerProperty.PROPERTY_TYPE_BOOLEAN)
  @SimpleProperty
  public void UseBuiltInDialog(boolean value) {
    useBuiltInDialog = value;
  }

  @SimpleProperty(category = PropertyCategory.BEHAVIOR,
      description = "下载安装包时在通知栏显示进度条。")
  public boolean ShowNotification() {
    return showNotification;
  }

  @DesignerProperty(defaultValue = "True", editorType = DesignerProperty.PROPERTY_TYPE_BOOLEAN)
  @SimpleProperty
  public void ShowNotification(boolean value) {
    showNotification = value;
  }

  @SimpleProperty(category = PropertyCategory.BEHAVIOR,
      description = "当前应用的版本号（整数，对应屏幕属性里的版本号）。在 AI 伴侣里是伴侣自己的版本号。")
  public long CurrentVersionCode() {
    PackageInfo info = selfInfo();
    if (info == null) {
      return 0;
    }
    // API 28 and up reads the long version code, older devices the int field. Returns 0 when the
    // package info is missing, so any positive remote code then counts as newer.
    return Build.VERSION.SDK_INT >= 28 ? info.getLongVersionCode() : info.versionCode;
  }

  @SimpleProperty(category = PropertyCategory.BEHAVIOR,
      description = "当前应用的版本名，如 1.0（对应屏幕属性里的版本名）。")
  public String CurrentVersionName() {
    PackageInfo info = selfInfo();
    return info == null || info.versionName == null ? "" : info.versionName;
  }

  @SimpleProperty(category = PropertyCategory.BEHAVIOR, description = "是否正在下载安装包。")
  public boolean IsDownloading() {
    // Derived only from downloadId; it becomes true at enqueue and false in stopDownload or
    // onDestroy.
    return downloadId >= 0;
  }

  // ---- 方法 ----

  @SimpleFunction(description =
      "读取版本文件（JSON 网址），与当前版本号比较：有新版触发「发现新版」"
      + "（开启内置对话框时同时弹出更新提示），否则触发「已是最新」；读取失败触发「更新失败」。")
  public void CheckUpdate(String url) {
    if (destroyed) {
      return;
    }
    // 网络移出 UI 线程；事件与对话框切回 UI 线程。
    AsynchUtil.runAsynchronously(new Runnable() {
      @Override
      public void run() {
        try {
          if (destroyed) {
            return;
          }
          final UpdateInfo info = parseVersionInfo(httpGet(url));
          // Example: remote 12 against installed 11 is newer; a remote code equal to or below the
          // installed one leads to NoUpdate.
          final boolean isNewer = info.versionCode > CurrentVersionCode();
          form.runOnUiThread(new Runnable() {
            @Override
            public void run() {
              // Checked again after the thread hop, since the screen may close while the request
              // is in flight.
              if (destroyed) {
                return;
              }
              if (!isNewer) {
                NoUpdate();
              } else {
                UpdateAvailable(info.versionCode, info.versionName, info.notes, info.url,
                    info.force);
                // Checked once more because the UpdateAvailable handler itself may close the
                // screen.
                if (!destroyed && useBuiltInDialog) {
                  showUpdateDialog(info);
                }
              }
            }
          });
        } catch (final Exception e) {
          form.runOnUiThread(new Runnable() {
            @Override
            public void run() {
              if (!destroyed) {
                UpdateFailed(STAGE_CHECK, message(e));
              }
            }
          });
        }
      }
    });
  }

  @SimpleFunction(description =
      "下载安装包并在下载完成后调起系统安装。安装前检查安装包与本应用同包名且版本号更高；"
      + "未允许「安装未知应用」时先打开系统授权页，允许后回到应用自动继续安装。")
  public void DownloadAndInstall(String apkUrl) {
    // Not built-in and not forced: failures raise only events, and any progress dialog is closed
    // as soon as the download stops.
    startDownload(apkUrl, false, false);
  }

  @SimpleFunction(description = "取消正在进行的下载。")
  public void CancelDownload() {
    // Exceptions from remove are swallowed so the local state below still resets. stopDownload
    // also removes the pending poll, so a cancel fires no UpdateFailed.
    if (downloadId >= 0) {
      try {
        downloadManager().remove(downloadId);
      } catch (Exception ignored) {
      }
    }
    stopDownload();
    dismissProgress();
  }

  // ---- 事件 ----

  @SimpleEvent(description = "发现新版本。开启内置对话框时也会触发，可用来记录或显示。")
  public void UpdateAvailable(long versionCode, String versionName, String notes, String apkUrl,
      boolean force) {
    EventDispatcher.dispatchEvent(this, "UpdateAvailable", versionCode, versionName, notes,
        apkUrl, force);
  }

  @SimpleEvent(description = "已是最新版本。")
  public void NoUpdate() {
    EventDispatcher.dispatchEvent(this, "NoUpdate");
  }

  @SimpleEvent(description = "下载进度，0~100。")
  public void DownloadProgress(int percent) {
    EventDispatcher.dispatchEvent(this, "DownloadProgress", percent);
  }

  @SimpleEvent(description = "安装包下载完成，随后自动调起安装。")
  public void DownloadCompleted(String apkPath) {
    EventDispatcher.dispatchEvent(this, "DownloadCompleted", apkPath);
  }

  @SimpleEvent(description =
      "更新失败。阶段为 检查、下载 或 安装，原因是中文说明。")
  public void UpdateFailed(String stage, String message) {
    EventDispatcher.dispatchEvent(this, "UpdateFailed", stage, message);
  }

  // ---- 下载流程 ----

  private void startDownload(String apkUrl, boolean fromBuiltIn, boolean force) {
    if (destroyed) {
      return;
    }
    // Only one download at a time. A second request reports a download-stage failure and leaves
    // the running one untouched.
    if (downloadId >= 0) {
      // 内置对话框已弹出进度框，但这次不会下载，先把它关掉。
      if (fromBuiltIn) {
        dismissProgress();
      }
      UpdateFailed(STAGE_DOWNLOAD, "已有下载正在进行");
      return;
    }
    // These flags are set before the URL check, so a bad URL from the built-in dialog still gets
    // the alert in failDownload.
    builtIn = fromBuiltIn;
    builtInForce = fromBuiltIn && force;
    String url = apkUrl == null ? "" : apkUrl.trim();
    if (!url.startsWith("http://") && !url.startsWith("https://")) {
      failDownload("安装包地址不是网址：" + url);
      return;
    }
    try {
      Request request = new Request(Uri.parse(url));
      // 放在应用自己的外部存储目录：无需存储权限。
      request.setDestinationInExternalFilesDir(form, OUTPUT_DIR,
          "update_" + System.currentTimeMillis() + ".apk");
      request.setMimeType(APK_MIME);
      request.setTitle(appLabel() + " 更新");
      request.setNotificationVisibility(showNotification
          ? Request.VISIBILITY_VISIBLE : Request.VISIBILITY_HIDDEN);
      lastPercent = -1;
      // The poll is posted after enqueue so that it sees the new non-negative id.
      downloadId = downloadManager().enqueue(request);
      handler.postDelayed(poll, POLL_MS);
    } catch (Exception e) {
      // Resets the id in case enqueue succeeded but posting the poll threw, or enqueue itself
      // threw.
      downloadId = -1;
      failDownload(message(e));
    }
  }

  private void reportProgress(int percent) {
    if (percent == lastPercent) {
      return;
    }
    lastPercent = percent;
    // progressBar is null when no built-in progress dialog is open; DownloadProgress still fires
    // either way.
    if (progressBar != null) {
      progressBar.setProgress(percent);
      progressText.setText("正在下载 " + percent + "%");
    }
    DownloadProgress(percent);
  }

  private void stopDownload() {
    downloadId = -1;
    handler.removeCallbacks(poll);
    // 强制更新时保留进度框，由随后的安装提示框或失败处理关闭。
    if (!builtInForce) {
      dismissProgress();
    }
  }

  /**
   * Always closes the progress dialog, including the one stopDownload keeps for forced updates.
   */
  private void failDownload(String reason) {
    dismissProgress();
    UpdateFailed(STAGE_DOWNLOAD, reason);
    if (builtIn) {
      new AlertDialog.Builder(form)
          .setTitle("更新失败")
          .setMessage(reason)
          .setPositiveButton("确定", null)
          .show();
    }
  }

  // ---- 安装 ----

  private void install(String apkPath) {
    if (destroyed) {
      return;
    }
    java.io.File apk = new java.io.File(apkPath);
    String problem = checkApk(apk);
    if (problem != null) {
      UpdateFailed(STAGE_INSTALL, problem);
      return;
    }
    // From API 26 each app needs its own "install unknown apps" grant. The path is parked so that
    // onResume can retry after the user returns.
    if (Build.VERSION.SDK_INT >= 26
        && !form.getPackageManager().canRequestPackageInstalls()) {
      pendingInstall = apkPath;
      try {
        Intent settings = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
            Uri.parse("package:" + form.getPackageName()));
        form.startActivity(settings);
      } catch (ActivityNotFoundException e) {
        pendingInstall = null;
        UpdateFailed(STAGE_INSTALL, "无法打开「安装未知应用」设置");
      }
      // The install is not attempted now; onResume continues it.
      return;
    }
    try {
      Intent intent = new Intent(Intent.ACTION_VIEW);
      intent.setDataAndType(NougatUtil.getPackageUri(form, apk), APK_MIME);
      // 让系统安装器能读取这个 APK，并在新任务中打开安装器。
      intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK);
      form.startActivity(intent);
    } catch (Exception e) {
      UpdateFailed(STAGE_INSTALL, "无法调起系统安装：" + message(e));
    }
  }

  /** 安装包有效且可用于升级时返回 null，否则返回中文原因。 */
  private String checkApk(java.io.File apk) {
    // Returns the first problem found: a missing file, then an unparseable archive, then a package
    // or version mismatch.
    if (!apk.isFile()) {
      return "安装包文件不存在";
    }
    PackageInfo info = form.getPackageManager()
        .getPackageArchiveInfo(apk.getAbsolutePath(), 0);
    if (info == null) {
      return "安装包已损坏或不是有效的安装包";
    }
    long apkCode = Build.VERSION.SDK_INT >= 28
        ? info.getLongVersionCode() : info.versionCode;
    return apkProblem(form.getPackageName(), CurrentVersionCode(), info.packageName, apkCode);
  }

  /** 包名必须相同、版本号必须更高，否则返回中文原因。 */
  static String apkProblem(String selfPackage, long selfVersionCode, String apkPackage,
      long apkVersionCode) {
    // Example: self at 11 and APK at 11 gives the "not higher" message; APK at 12 with the same
    // package returns null and the install proceeds.
    if (!selfPackage.equals(apkPackage)) {
      return "不是本应用的安装包（包名 " + apkPackage + "）";
    }
    if (apkVersionCode <= selfVersionCode) {
      return "安装包版本号 " + apkVersionCode + " 不高于当前版本号 " + selfVersionCode;
    }
    return null;
  }

  @Override
  public void onResume() {
    if (destroyed || pendingInstall == null) {
      return;
    }
    // Cleared before retrying, so a later resume does not repeat the attempt. If the grant is
    // still missing, this reports failure instead of reopening settings.
    String pending = pendingInstall;
    pendingInstall = null;
    if (Build.VERSION.SDK_INT >= 26
        && !form.getPackageManager().canRequestPackageInstalls()) {
      UpdateFailed(STAGE_INSTALL, "未允许本应用安装未知应用");
      return;
    }
    install(pending);
  }

  @Override
  public void onDestroy() {
    // 屏幕关闭后不再回调任何东西，也不再保留安装请求；异步网络结果只在 destroyed=false 时才能继续。
    destroyed = true;
    pendingInstall = null;
    downloadId = -1;
    if (updateDialog != null) {
      updateDialog.dismiss();
      updateDialog = null;
    }
    if (installDialog != null) {
      installDialog.dismiss();
      installDialog = null;
    }
    // Removing the poll keeps a queued run from touching dialogs after the screen is gone.
    handler.removeCallbacks(poll);
    dismissProgress();
  }

  @Override
  public void onClear() {
    onDestroy();
  }

  // ---- 内置对话框 ----

  private void showUpdateDialog(final UpdateInfo info) {
    // A forced update makes the dialog non-cancelable and omits the "later" button, so the only
    // way out is to update.
    AlertDialog.Builder builder = new AlertDialog.Builder(form)
        .setTitle("发现新版本 " + info.versionName)
        .setMessage(info.notes.isEmpty() ? "是否立即更新？" : info.notes)
        .setCancelable(!info.force)
        .setPositiveButton("立即更新", new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            // The progress dialog opens before startDownload, so that startDownload's
            // early-failure paths can close it again.
            showProgress(info.force);
            startDownload(info.url, true, info.force);
          }
        });
    if (!info.force) {
      builder.setNegativeButton("稍后", null);
    }
    // Replaces any earlier dialog, so repeated CheckUpdate calls do not stack dialogs.
    if (updateDialog != null) {
      updateDialog.dismiss();
    }
    updateDialog = builder.show();
  }

  private void showProgress(boolean blocking) {
    LinearLayout box = new LinearLayout(form);
    box.setOrientation(LinearLayout.VERTICAL);
    // 20 dp converted to pixels. At density 2.0 that gives 40 px on the sides and 20 px on top.
    final int pad = (int) (20 * form.deviceDensity());
    box.setPadding(pad, pad / 2, pad, 0);
    progressText = new TextView(form);
    progressText.setText("正在下载 0%");
    progressBar = new ProgressBar(form, null, android.R.attr.progressBarStyleHorizontal);
    progressBar.setMax(100);
    box.addView(progressText);
    box.addView(progressBar, new LinearLayout.LayoutParams(
        LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
    AlertDialog.Builder builder = new AlertDialog.Builder(form)
        .setTitle("正在更新").setView(box).setCancelable(false);
    // A non-blocking dialog gets a button that only closes the dialog; the download and polling
    // carry on.
    if (!blocking) {
      builder.setNegativeButton("后台下载", null);
    }
    progressDialog = builder.show();
  }

  private void showInstallDialog(final String apkPath) {
    // 强制更新：显示不可取消的安装提示框，用户可随时再次调起安装。
    dismissProgress();
    final AlertDialog dialog = new AlertDialog.Builder(form)
        .setTitle("下载完成")
        .setMessage("请安装新版本后继续使用。")
        .setCancelable(false)
        .setPositiveButton("安装", null)
        .create();
    if (installDialog != null) {
      installDialog.dismiss();
    }
    installDialog = dialog;
    // Listeners are set on the button after show, because the button exists only once the dialog
    // is shown.
    dialog.show();
    // 直接给按钮设置监听，点击后对话框不会自动关闭。
    dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(
        new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            install(apkPath);
          }
        });
  }

  private void dismissProgress() {
    if (progressDialog != null) {
      try {
        // Errors from dismissing are ignored so that the references below are always cleared;
        // reportProgress relies on those nulls to stop touching the views.
        progressDialog.dismiss();
      } catch (Exception ignored) {
      }
    }
    progressDialog = null;
    progressBar = null;
    progressText = null;
  }

  // ---- 解析与网络 ----

  /** 解析版本文件（JSON），缺字段抛中文异常。 */
  static UpdateInfo parseVersionInfo(String json) {
    JSONObject root;
    try {
      // A null input becomes an empty string, which fails as "not JSON".
      root = new JSONObject(json == null ? "" : json.trim());
    } catch (Exception e) {
      throw new IllegalArgumentException("版本文件格式错误（不是 JSON）");
    }
    UpdateInfo info = new UpdateInfo();
    try {
      // Accepts a number or a numeric string, e.g. 12 or "12"; a missing key or 12.5 makes
      // parseLong fail.
      info.versionCode = Long.parseLong(root.get("versionCode").toString().trim());
    } catch (Exception e) {
      throw new IllegalArgumentException("版本文件缺少整数 versionCode");
    }
    // url is the only other required field. It is trimmed, so a value of only spaces counts as
    // missing.
    info.url = root.optString("url", "").trim();
    if (info.url.isEmpty()) {
      throw new IllegalArgumentException("版本文件缺少安装包地址 url");
    }
    info.versionName = root.optString("versionName", "");
    info.notes = root.optString("notes", "");
    // Optional fields fall back to empty text and a non-forced update.
    info.force = root.optBoolean("force", false);
    return info;
  }

  private static String httpGet(String url) throws Exception {
    HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
    // Both connect and read are capped at 15 seconds; a timeout surfaces as
    // SocketTimeoutException, which message() turns into "网络不通".
    conn.setConnectTimeout(15000);
    conn.setReadTimeout(15000);
    conn.setUseCaches(false);
    try {
      int code = conn.getResponseCode();
      // Any status other than 200 fails, with the code shown in the message.
      if (code != HttpURLConnection.HTTP_OK) {
        throw new IllegalArgumentException("读取版本文件失败，服务器返回 " + code);
      }
      InputStream in = conn.getInputStream();
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      byte[] buf = new byte[4096];
      int n;
      while ((n = in.read(buf)) > 0) {
        out.write(buf, 0, n);
      }
      in.close();
      // The body is decoded as UTF-8 whatever the server declares.
      return out.toString("UTF-8");
    } finally {
      conn.disconnect();
    }
  }

  private static String message(Exception e) {
    // IllegalArgumentException carries this file's own Chinese text, common connection failures
    // map to one phrase, and anything else falls back to its message or class name.
    if (e instanceof IllegalArgumentException && e.getMessage() != null) {
      return e.getMessage();
    }
    if (e instanceof UnknownHostException || e instanceof ConnectException
        || e instanceof SocketTimeoutException) {
      return "网络不通";
    }
    return e.getMessage() == null ? e.getClass().getSimpleName() : e.getMessage();
  }

  private PackageInfo selfInfo() {
    try {
      // Returns null only when the package lookup fails; callers then use 0 or empty text.
      return form.getPackageManager().getPackageInfo(form.getPackageName(), 0);
    } catch (PackageManager.NameNotFoundException e) {
      return null;
    }
  }

  private String appLabel() {
    try {
      return form.getPackageManager()
          .getApplicationLabel(form.getApplicationInfo()).toString();
    } catch (Exception e) {
      // Fallback label for the download notification title when the label lookup throws.
      return "应用";
    }
  }

  private DownloadManager downloadManager() {
    return SystemDownloads.manager(form);
  }

  /** 版本文件解析结果。 */
  static final class UpdateInfo {
    long versionCode;
    String versionName = "";
    String url = "";
    String notes = "";
    boolean force;
  }
}
