/*
 * Tests AppTools on the test screen. Opening apps, app stores and links either starts an activity
 * or raises ErrorOccurred with error number 4720, depending on whether anything can handle the
 * intent. Copy and Paste use the clipboard. CreateShortcut pins a launcher shortcut with an icon
 * read from a file. The remaining blocks report the version name and installer and keep a
 * first-run flag that persists until reset. started() consumes Robolectric's queue of started
 * activities, so each call reads the next intent.
 */
package com.google.appinventor.components.runtime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.graphics.Bitmap;
import android.provider.Settings;
import java.io.File;
import java.io.FileOutputStream;
import java.util.List;
import org.junit.Test;
import org.robolectric.shadows.ShadowPackageManager;
import testsupport.ScreenTest;
import testsupport.TestScreen;

public class AppToolsTest extends ScreenTest {

  /**
   * Returns and removes the next activity the screen started, or null when none is queued.
   */
  private Intent started() {
    return shadowOf(screen).getNextStartedActivity();
  }

  /**
   * Takes the most recent ErrorOccurred, requires error number 4720 at arg(2), and returns the
   * message at arg(3).
   */
  private String lastError() {
    TestScreen.Event e = events("ErrorOccurred").get(events("ErrorOccurred").size() - 1);
    assertEquals(4720, e.arg(2));
    return (String) e.arg(3);
  }

  @Test
  public void opensAppsLinksAndSettingsOnlyWhereSomethingHandlesThem() {
    AppTools tools = new AppTools(screen);
    // With activity checking on, starting an intent that nothing resolves throws. The component
    // must therefore detect that case and report an error.
    shadowOf(screen.getApplication()).checkActivities(true);
    // A blank package name counts as installed, while an unknown package does not.
    assertTrue(tools.IsAppInstalled(" ") && !tools.IsAppInstalled("com.none"));
    tools.OpenApp("com.none");
    assertEquals("没有安装这个应用：com.none", lastError());
    // An empty name starts this app's own launch activity, ExampleScreen.
    tools.OpenApp("");
    assertEquals("cn.telralix.example.ExampleScreen", started().getComponent().getClassName());
    // With neither a store nor a browser installed, opening the market fails with an error.
    tools.OpenAppMarket("com.x");
    assertEquals("手机上没有应用商店，也没有浏览器", lastError());
    tools.OpenLink("weixin://dl");
    assertEquals("没有能打开这个链接的应用：weixin://dl", lastError());

    // Registering one activity that views https links gives the market call a web fallback and
    // lets the link open.
    ShadowPackageManager packages = shadowOf(screen.getPackageManager());
    ComponentName browser = new ComponentName("com.browser", "com.browser.Main");
    packages.addActivityIfNotPresent(browser);
    IntentFilter web = new IntentFilter(Intent.ACTION_VIEW);
    web.addCategory(Intent.CATEGORY_DEFAULT);
    web.addDataScheme("https");
    packages.addIntentFilterForActivity(browser, web);
    tools.OpenAppMarket("com.x");
    assertEquals("https://sj.qq.com/appdetail/com.x", started().getDataString());
    // The link is trimmed before it is opened.
    tools.OpenLink(" https://a.example/ ");
    assertEquals("https://a.example/", started().getDataString());
    // Only the three earlier failures raised errors; the two successful starts added none.
    assertEquals(3, events("ErrorOccurred").size());

    // Checking is switched off so the settings and home intents start even though no activity is
    // registered for them.
    shadowOf(screen.getApplication()).checkActivities(false);
    tools.OpenNotificationSettings();
    Intent notes = started();
    assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, notes.getAction());
    assertEquals(screen.getPackageName(), notes.getStringExtra(Settings.EXTRA_APP_PACKAGE));
    tools.GoHome();
    assertTrue(started().hasCategory(Intent.CATEGORY_HOME));
  }

  @Test
  public void copiesAndPastesText() {
    AppTools tools = new AppTools(screen);
    // Paste returns "" when the clipboard is empty.
    assertEquals("", tools.Paste());
    tools.Copy("你好");
    assertEquals("你好", tools.Paste());
  }

  @Test
  public void pinsAShortcutWithTheGivenIcon() throws Exception {
    AppTools tools = new AppTools(screen);
    File icon = new File(screen.getCacheDir(), "icon.png");
    try (FileOutputStream out = new FileOutputStream(icon)) {
      Bitmap.createBitmap(16, 16, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
    }
    // The label is trimmed to "Notes", and the icon is the 16-by-16 PNG written just above.
    assertTrue(tools.CreateShortcut("  Notes ", icon.getPath()));
    ShortcutManager shortcuts = screen.getSystemService(ShortcutManager.class);
    List<ShortcutInfo> pinned = shortcuts.getPinnedShortcuts();
    assertEquals("Notes", pinned.get(0).getShortLabel().toString());
    // The shortcut's intent targets the class of the running screen.
    assertEquals(testsupport.TestScreen.class.getName(), pinned.get(0).getIntent().getComponent().getClassName());
    shadowOf(shortcuts).setIsRequestPinShortcutSupported(false);
    // When pinning is not supported, CreateShortcut returns false.
    assertFalse(tools.CreateShortcut("", ""));
  }

  @Test
  public void versionInstallerAndFirstRun() {
    AppTools tools = new AppTools(screen);
    // A null versionName is reported as "UNKNOWN".
    shadowOf(screen.getPackageManager()).getInternalMutablePackageInfo(screen.getPackageName()).versionName = null;
    assertEquals("UNKNOWN", tools.GetVersionName());
    // With no installer recorded, "sideloaded" is returned; after one is set, its package name is
    // returned.
    assertEquals("sideloaded", tools.GetInstaller());
    screen.getPackageManager().setInstallerPackageName(screen.getPackageName(), "com.store");
    assertEquals("com.store", tools.GetInstaller());
    // The first call returns true and the next false, so the flag persists between calls until
    // ResetFirstRun clears it.
    assertTrue(tools.IsFirstRun());
    assertFalse(tools.IsFirstRun());
    tools.ResetFirstRun();
    assertTrue(tools.IsFirstRun());
  }
}
