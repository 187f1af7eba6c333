/*
 * Serves version files from a local HTTP server and drives AppUpdate through a whole update.
 * CheckUpdate compares the served versionCode with the app's and reports UpdateAvailable, NoUpdate
 * or UpdateFailed with a reason. Accepting the built-in dialog, or calling DownloadAndInstall,
 * enqueues a DownloadManager request whose status the test sets through its shadow; poll() then
 * lets the component see it. On success the downloaded package's version is checked and installing
 * needs the unknown-sources permission first. The tests also cover refusals, failures and
 * cancelling, including a forced update's progress box.
 */
package com.google.appinventor.components.runtime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.provider.Settings;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDownloadManager;
import testsupport.ScreenTest;
import testsupport.TestScreen;

public class AppUpdateTest extends ScreenTest {
  private final HttpServer[] server = new HttpServer[1];
  private String base;
  private AppUpdate update;

  @Before
  public void serveVersionFiles() throws Exception {
    Map<String, byte[]> files = new HashMap<>();
    // The map is passed before it is filled. The server is expected to read it on each request, so
    // files added afterwards are still served, and a name not in the map gets a 404.
    base = LocalServer.start(files, server);
    // versionCode is a quoted '5' here and a bare 5 in force.json; both are expected to read as 5.
    // The JSON uses single quotes throughout.
    files.put("new.json", ("{'versionCode': '5', 'versionName': '2.0', 'url': '" + base + "app.apk'}").getBytes());
    files.put("force.json", ("{'versionCode': 5, 'force': true, 'url': '" + base + "app.apk'}").getBytes());
    files.put("old.json", "{'versionCode': 0, 'url': 'x'}".getBytes());
    files.put("nocode.json", "{'url': 'x'}".getBytes());
    files.put("text.json", "5".getBytes());
    update = new AppUpdate(screen);
    screen.listen(update, "UpdateAvailable", "NoUpdate", "DownloadProgress", "DownloadCompleted",
        "UpdateFailed");
  }

  @After
  public void stopServer() {
    server[0].stop(0);
  }

  /**
   * Clears old events, starts the check, and runs the main looper for up to 20 seconds until the
   * first event arrives, since the request completes off the main thread. The result is the event
   * name, plus ":" and arg(1) when there are at least two arguments, for example
   * "UpdateAvailable:2.0".
   */
  private String check(String file) {
    screen.events.clear();
    update.CheckUpdate(base + file);
    long end = System.currentTimeMillis() + 20000;
    while (screen.events.isEmpty() && System.currentTimeMillis() < end) idle();
    TestScreen.Event e = screen.events.get(0);
    return e.name + (e.args.length > 1 ? ":" + e.arg(1) : "");
  }

  /**
   * Advances the main looper by half a second, which the tests rely on to let the component read
   * the download's status once.
   */
  private void poll() {
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
  }

  /**
   * The most recently enqueued download request.
   */
  private DownloadManager.Request lastRequest() {
    ShadowDownloadManager downloads =
        shadowOf((DownloadManager) screen.getSystemService(Context.DOWNLOAD_SERVICE));
    return downloads.getRequest(downloads.getRequestCount() - 1);
  }

  @Test
  public void checkUpdateComparesTheServedVersion() {
    // With the built-in dialog off, a check raises only events.
    update.UseBuiltInDialog(false);
    assertEquals("NoUpdate", check("old.json"));
    assertEquals("UpdateAvailable:2.0", check("new.json"));
    // arg(0) carries the version code as a long, 5.
    assertEquals(5L, events("UpdateAvailable").get(0).arg(0));
    assertEquals("UpdateFailed:版本文件缺少整数 versionCode", check("nocode.json"));
    assertEquals("UpdateFailed:版本文件格式错误（不是 JSON）", check("text.json"));
    assertEquals("UpdateFailed:读取版本文件失败，服务器返回 404", check("gone.json"));
    // With the server stopped, the same check fails as a network error instead of an HTTP status.
    server[0].stop(0);
    assertEquals("UpdateFailed:网络不通", check("new.json"));
  }

  @Test
  public void theBuiltInDialogDownloadsAndInstalls() throws Exception {
    // The built-in dialog is on by default, so an available update shows it, and its positive
    // button starts the download.
    check("new.json");
    AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
    dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    idle();
    assertTrue(update.IsDownloading());
    DownloadManager.Request request = lastRequest();
    shadowOf(request).setStatus(DownloadManager.STATUS_RUNNING);
    shadowOf(request).setBytesSoFar(512);
    shadowOf(request).setTotalSize(2048);
    poll();
    // 512 of 2048 bytes gives 512 * 100 / 2048 = 25 percent.
    assertEquals(25, await("DownloadProgress").arg(0));

    // A one-byte file at the request's destination, with package info of version 5 registered for
    // that path, makes the finished download pass the version check.
    String apk = shadowOf(request).getDestination().getPath();
    new File(apk).getParentFile().mkdirs();
    Files.write(new File(apk).toPath(), new byte[] {1});
    PackageInfo info = new PackageInfo();
    info.packageName = screen.getPackageName();
    info.setLongVersionCode(5);
    shadowOf(screen.getPackageManager()).setPackageArchiveInfo(apk, info);
    // Without install permission, completion first opens the unknown-sources settings. The install
    // intent is only started after permission is granted and the screen resumes.
    shadowOf(screen.getPackageManager()).setCanRequestPackageInstalls(false);
    shadowOf(request).setStatus(DownloadManager.STATUS_SUCCESSFUL);
    poll();
    assertEquals(apk, await("DownloadCompleted").arg(0));
    assertFalse(update.IsDownloading());
    assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
        shadowOf(screen).getNextStartedActivity().getAction());
    shadowOf(screen.getPackageManager()).setCanRequestPackageInstalls(true);
    controller.pause().resume();
    Intent install = shadowOf(screen).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, install.getAction());
    assertEquals("application/vnd.android.package-archive", install.getType());

    // The next archive reports version 0, which is not above the installed version, so it is
    // refused instead of installed.
    info.setLongVersionCode(0);
    update.DownloadAndInstall(base + "app.apk");
    apk = shadowOf(lastRequest()).getDestination().getPath();
    Files.write(new File(apk).toPath(), new byte[] {1});
    shadowOf(screen.getPackageManager()).setPackageArchiveInfo(apk, info);
    shadowOf(lastRequest()).setStatus(DownloadManager.STATUS_SUCCESSFUL);
    poll();
    assertEquals("安装包版本号 0 不高于当前版本号 0", await("UpdateFailed").arg(1));
  }

  @Test
  public void downloadRefusalsAndFailures() {
    // A URL that is not http or https is refused before any request is made.
    update.DownloadAndInstall("ftp://host/app.apk");
    assertEquals("安装包地址不是网址：ftp://host/app.apk", await("UpdateFailed").arg(1));
    update.DownloadAndInstall(base + "app.apk");
    // A second download while one is running is refused; its failure is the second UpdateFailed.
    update.DownloadAndInstall(base + "app.apk");
    assertEquals("已有下载正在进行", events("UpdateFailed").get(1).arg(1));
    shadowOf(lastRequest()).setStatus(DownloadManager.STATUS_FAILED);
    poll();
    // A failed download reports its stage in arg(0) and a reason carrying code 0 in arg(1).
    assertEquals("下载", events("UpdateFailed").get(2).arg(0));
    assertEquals("下载失败（0）", events("UpdateFailed").get(2).arg(1));
    update.DownloadAndInstall(base + "app.apk");
    // After cancelling, a later poll must raise no new UpdateFailed, so the count stays at 3.
    update.CancelDownload();
    assertFalse(update.IsDownloading());
    poll();
    assertEquals(3, events("UpdateFailed").size());

    // a forced update's progress box, which the user can't close, goes when its download is cancelled
    check("force.json");
    ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    idle();
    assertTrue(update.IsDownloading());
    update.CancelDownload();
    assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());
  }
}
