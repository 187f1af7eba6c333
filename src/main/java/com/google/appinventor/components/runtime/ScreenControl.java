/*
 * A non-visible component that controls window-level screen settings. It can keep the screen
 * awake, color the status and navigation bars and pick dark or light icons for them, extend
 * content under the status bar, hide both bars, and save a bitmap of the window to app-specific
 * storage. Each setter stores its value in a field and then calls an apply method that pushes the
 * field state to the form's Window, and onResume calls those apply methods again for settings that
 * differ from their defaults. On API 35 and later, bar colors are drawn by two custom drawables on
 * the decor view instead of being set on the window, with strip heights taken from insets recorded
 * by a single listener. While keep-on is enabled, a main-looper loop reapplies it every ten
 * seconds until it is turned off, destroyed or cleared.
 */
package com.google.appinventor.components.runtime;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.Window;

import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import com.google.appinventor.components.annotations.DesignerComponent;
import com.google.appinventor.components.annotations.DesignerProperty;
import com.google.appinventor.components.annotations.PropertyCategory;
import com.google.appinventor.components.annotations.SimpleEvent;
import com.google.appinventor.components.annotations.SimpleFunction;
import com.google.appinventor.components.annotations.SimpleObject;
import com.google.appinventor.components.annotations.SimpleProperty;
import com.google.appinventor.components.common.ComponentCategory;
import com.google.appinventor.components.common.PropertyTypeConstants;

import java.io.File;
import java.io.FileOutputStream;

@DesignerComponent(
    category = ComponentCategory.UIENHANCE,
    description = "屏幕控制：保持屏幕常亮不息屏（针对小米 MIUI 做了加固），设置状态栏和底部导航栏的颜色、图标深浅，" +
        "沉浸式状态栏（页面内容延伸到状态栏下方），以及把当前屏幕截图保存为图片。无需任何权限。",
    helpUrl = "https://docs.example/reference/components/uienhance.html#ScreenControl",
    iconName = "images/screenControl.png",
    nonVisible = true,
    version = 1
)
@SimpleObject
public class ScreenControl extends AndroidNonvisibleComponent
        implements Component, OnResumeListener, OnDestroyListener, OnClearListener {

  // 从此 API 级别起按 edge-to-edge 方式绘制系统栏颜色
  private static final int EDGE_TO_EDGE_SDK = 35;

  /**
   * Fallback file name, used whenever the ScreenshotFileName setter receives null or a blank
   * string.
   */
  private static final String DEFAULT_SCREENSHOT_NAME = "screenshot.jpg";

  /**
   * Bound to the main looper, so the reapply loop always runs on the UI thread.
   */
  private final Handler reapplyHandler = new Handler(Looper.getMainLooper());
  /**
   * The currently scheduled repeating task, null while no loop is running; it is kept so
   * stopReapplyLoop can remove exactly this instance.
   */
  private Runnable reapplyTask;

  private boolean keepScreenOn = false;
  /**
   * Colors are ARGB ints, and 0 is treated as "not set" everywhere, so a chosen fully transparent
   * color behaves the same as no color.
   */
  private int statusBarColor = 0;           // 默认透明 &H00000000
  private int navigationBarColor = 0;       // 默认透明 &H00000000
  private boolean darkStatusBarIcons = false;
  private boolean darkNavigationBarIcons = false;
  private boolean immersive = false;             // 沉浸式状态栏：内容延伸到状态栏下方
  private boolean fullScreen = false;            // 沉浸式全屏：隐藏状态栏和导航栏
  private String screenshotFileName = DEFAULT_SCREENSHOT_NAME;

  /**
   * Captured on the first pre-API-35 run of applyBarColors and null until then; it restores the
   * theme color when a custom color goes back to 0.
   */
  private Integer originalStatusBarColor;
  private Integer originalNavigationBarColor;
  // API 35+ 用：装饰图层（背景）与装饰前景（状态栏色条）
  private BarsBackground barsBackground;
  /**
   * Created together with barsBackground, so it is non-null whenever barsBackground is.
   */
  private StatusTint statusTint;
  /**
   * Written by the insets listener and read by StatusTint.draw.
   */
  private int statusInset = 0;             // 顶部状态栏高度（px），状态条据此定位
  /**
   * Once true it is never reset, so the decor gets the insets listener at most once per component.
   */
  private boolean insetsListenerInstalled = false;

  /**
   * Registers for resume, destroy and clear so settings can be reapplied and the reapply loop
   * stopped.
   */
  public ScreenControl(ComponentContainer container) {
    super(container.$form());
    form.registerForOnResume(this);
    form.registerForOnDestroy(this);
    form.registerForOnClear(this);
  }

  // ===== 保持屏幕常亮 =====

  @SimpleProperty(
      category = PropertyCategory.BEHAVIOR,
      description = "保持屏幕常亮：开启后本应用在前台时屏幕不会自动熄灭。")
  public boolean KeepScreenOn() {
    return keepScreenOn;
  }

  @DesignerProperty(editorType = PropertyTypeConstants.PROPERTY_TYPE_BOOLEAN, defaultValue = "False")
  @SimpleProperty
  public void KeepScreenOn(boolean on) {
    keepScreenOn = on;
    // The field is stored first because the reapply task checks keepScreenOn on each run.
    applyKeepScreenOn(on);
    if (on) {
      startReapplyLoop();
    } else {
      stopReapplyLoop();
    }
  }

  // 常亮开启期间每 10 秒重新应用一次常亮标志
  private static final long REAPPLY_INTERVAL_MS = 10000L;

  /**
   * Stopping first keeps repeated true calls from stacking several loops, and the first reapply
   * comes after ten seconds because the setter already applied the flag.
   */
  private void startReapplyLoop() {
    stopReapplyLoop();
    reapplyTask = new Runnable() {
      @Override
      public void run() {
        // If keep-on was turned off while a run was already queued, the run ends here without
        // reposting.
        if (!keepScreenOn) return;
        applyKeepScreenOn(true);
        // Reposts the same runnable instance (this), which is the one stored in reapplyTask, so
        // removeCallbacks can still cancel it.
        reapplyHandler.postDelayed(this, REAPPLY_INTERVAL_MS);
      }
    };
    reapplyHandler.postDelayed(reapplyTask, REAPPLY_INTERVAL_MS);
  }

  private void stopReapplyLoop() {
    if (reapplyTask != null) {
      reapplyHandler.removeCallbacks(reapplyTask);
      reapplyTask = null;
    }
  }

  private void applyKeepScreenOn(final boolean on) {
    // Posted to the UI thread, where both the window flag and the decor view's keepScreenOn are
    // set together.
    form.runOnUiThread(new Runnable() {
      @Override
      public void run() {
        try {
          android.view.Window w = form.getWindow();
          if (w == null) return;
          if (on) {
            w.addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
          } else {
            w.clearFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
          }
          View decor = w.getDecorView();
          if (decor != null) {
            decor.setKeepScreenOn(on);
          }
        } catch (RuntimeException ignored) {
          // 极端时序（未附着窗口/已销毁）下免崩
        }
      }
    });
  }

  // ===== 状态栏 / 导航栏 =====

  private static boolean edgeToEdge() {
    return Build.VERSION.SDK_INT >= EDGE_TO_EDGE_SDK;
  }

  /** 状态栏实际采用的颜色（沉浸式下可为 0=透明） */
  private int effectiveStatusBarColor() {
    return immersive && statusBarColor == 0 ? 0 : statusBarColor;
  }

  private void applyBarColors() {
    // Window bar-color calls need Lollipop, so older versions keep the theme colors.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) return;
    Window w = form.getWindow();
    if (w == null) return;

    // On API 35+ the colors are painted by drawables on the decor instead of window bar colors.
    if (edgeToEdge()) {
      android.view.View decor = w.getDecorView();
      if (barsBackground == null) {
        barsBackground = new BarsBackground();
        statusTint = new StatusTint();
      }
      android.graphics.drawable.Drawable current = decor.getBackground();
      // Wraps whatever background the decor had, unless it is already ours, so repeated calls keep
      // the original base instead of wrapping themselves.
      if (current != barsBackground) barsBackground.base = current;
      // The top strip is drawn only when not immersive and a color is set, because in immersive
      // mode the color comes from the foreground tint. Example: immersive false, color 0xFF2196F3
      // and top padding 63 draws a 63 px blue strip.
      barsBackground.set(!immersive && statusBarColor != 0, statusBarColor,
          navigationBarColor != 0, navigationBarColor);
      decor.setBackground(barsBackground);
      // The strips' heights are the padding the insets listener sets, so the colors alone need it.
      installInsetsListener(decor);
      androidx.core.view.ViewCompat.requestApplyInsets(decor);
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
        // The tint is used only in immersive mode, and a null foreground removes it when the color
        // is 0. View.setForeground needs API 23.
        statusTint.color = immersive ? effectiveStatusBarColor() : 0;
        decor.setForeground(statusTint.color != 0 ? statusTint : null);
      }
      return;
    }

    // The translucent flag is cleared and the bar-background flag added so the window actually
    // paints the colors set below.
    w.clearFlags(android.view.WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
    w.addFlags(android.view.WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
    if (originalStatusBarColor == null) {
      originalStatusBarColor = w.getStatusBarColor();
      originalNavigationBarColor = w.getNavigationBarColor();
    }
    // Immersive with color 0 makes the status bar transparent (0), while non-immersive with 0
    // restores the captured original.
    boolean customStatus = statusBarColor != 0 || immersive;
    w.setStatusBarColor(customStatus ? effectiveStatusBarColor() : originalStatusBarColor);
    w.setNavigationBarColor(navigationBarColor != 0 ? navigationBarColor : originalNavigationBarColor);
  }

  // ===== 沉浸式状态栏 =====

  private void applyImmersive() {
    Window w = form.getWindow();
    if (w == null) return;
    View decor = w.getDecorView();

    if (edgeToEdge()) {
      // 内容区内边距替代 fitsSystemWindows：顶部留状态栏高度，这块由装饰背景画纯色
      installInsetsListener(decor);
      androidx.core.view.ViewCompat.requestApplyInsets(decor);
      return;
    }

    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) return;
    // 低版本：布局内容延伸到状态栏背后（LAYOUT_FULLSCREEN），状态栏背景由 statusBarColor 决定
    int flag = View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
    int vis = decor.getSystemUiVisibility();
    decor.setSystemUiVisibility(immersive ? (vis | flag) : (vis & ~flag));
  }

  /** 内容区 padding = 系统栏插入；状态条（API 23+）画在原状态栏高度区域 */
  private void installInsetsListener(View decor) {
    if (insetsListenerInstalled) return;
    insetsListenerInstalled = true;
    // The lambda reads immersive on every dispatch, so later changes take effect after
    // requestApplyInsets without reinstalling the listener.
    androidx.core.view.ViewCompat.setOnApplyWindowInsetsListener(decor, (v, in) -> {
      androidx.core.graphics.Insets i = in.getInsets(androidx.core.view.WindowInsetsCompat.Type.systemBars());
      statusInset = i.top;
      // Left, right and bottom padding always follow the insets, and top padding is dropped when
      // immersive. Example: top 63 and bottom 42, not immersive, gives padding (0,63,0,42), which
      // sets both strip heights.
      v.setPadding(i.left, immersive ? 0 : i.top, i.right, i.bottom);
      if (barsBackground != null) {
        // The drawables read the new padding and statusInset only at draw time, so they are
        // invalidated here.
        barsBackground.invalidateSelf();
        statusTint.invalidateSelf();
      }
      // Returning CONSUMED stops the insets from being applied again by child views.
      return androidx.core.view.WindowInsetsCompat.CONSUMED;
    });
  }

  // API 35+ 沉浸式下画在状态栏区域的纯色条
  final class StatusTint extends android.graphics.drawable.Drawable {
    /**
     * ARGB color of the strip; applyBarColors sets it to 0 unless immersive.
     */
    int color;
    private final android.graphics.Paint paint = new android.graphics.Paint();

    @Override
    public void draw(android.graphics.Canvas canvas) {
      // Nothing is drawn until the first insets dispatch records a height.
      if (statusInset <= 0) return;
      android.graphics.Rect b = getBounds();
      paint.setColor(color);
      // In immersive mode the top padding is 0, so the strip height comes from statusInset rather
      // than padding.
      canvas.drawRect(b.left, b.top, b.right, b.top + statusInset, paint);
    }

    @Override public void setAlpha(int alpha) {}
    @Override public void setColorFilter(android.graphics.ColorFilter cf) {}
    /**
     * Reports TRANSLUCENT because the strip covers only part of the bounds. Alpha and color filter
     * are ignored.
     */
    @Override public int getOpacity() { return PixelFormat.TRANSLUCENT; }
  }

  // API 35+ 装饰图层：包住系统自带背景，叠加状态栏（顶部 padding 区）/ 导航栏（底部）纯色
  static final class BarsBackground extends android.graphics.drawable.Drawable {
    /**
     * The decor's previous background, drawn first so the strips sit on top of it.
     */
    android.graphics.drawable.Drawable base;
    private final android.graphics.Paint paint = new android.graphics.Paint();
    private boolean customStatus;
    private int statusColor;
    private boolean customNavigation;
    private int navigationColor;

    void set(boolean cs, int sc, boolean cn, int nc) {
      customStatus = cs;
      statusColor = sc;
      customNavigation = cn;
      navigationColor = nc;
      // Invalidates so the decor redraws with the new colors.
      invalidateSelf();
    }

    @Override
    public void draw(android.graphics.Canvas canvas) {
      android.graphics.Rect b = getBounds();
      if (base != null) {
        base.setBounds(b);
        base.draw(canvas);
      }
      // The host is found through the drawable callback that setBackground sets to the decor.
      // Without a View callback, only the base is drawn.
      android.graphics.drawable.Drawable.Callback cb = getCallback();
      if (!(cb instanceof View)) return;
      View host = (View) cb;
      // Strip heights are the host padding set by the insets listener.
      int top = host.getPaddingTop();
      int bottom = host.getPaddingBottom();
      if (customStatus && top > 0) {
        paint.setColor(statusColor);
        canvas.drawRect(b.left, b.top, b.right, b.top + top, paint);
      }
      if (customNavigation && bottom > 0) {
        paint.setColor(navigationColor);
        // The navigation strip runs from the bottom edge upward by the bottom padding.
        canvas.drawRect(b.left, b.bottom - bottom, b.right, b.bottom, paint);
      }
    }

    @Override public void setAlpha(int alpha) {}
    @Override public void setColorFilter(android.graphics.ColorFilter cf) {}
    @Override public int getOpacity() { return PixelFormat.TRANSLUCENT; }
  }

  // ===== 沉浸式全屏（隐藏状态栏和导航栏） =====

  @SimpleProperty(
      category = PropertyCategory.APPEARANCE,
      description = "沉浸式全屏：隐藏状态栏和底部导航栏，页面铺满整个屏幕，从屏幕边缘滑动可临时呼出系统栏。" +
          "适合游戏、视频、阅读等页面；设为假恢复显示。")
  public boolean ImmersiveFullScreen() {
    return fullScreen;
  }

  @DesignerProperty(editorType = PropertyTypeConstants.PROPERTY_TYPE_BOOLEAN, defaultValue = "False")
  @SimpleProperty
  public void ImmersiveFullScreen(boolean on) {
    // Equal values return early, so the designer default of false makes no window calls.
    if (on == fullScreen) return;
    fullScreen = on;
    applyFullScreen();
  }

  @SimpleProperty(
      category = PropertyCategory.APPEARANCE,
      description = "沉浸式状态栏：页面内容延伸到状态栏下方，状态栏默认透明，适合顶部是大图或背景色的页面。")
  public boolean ImmersiveStatusBar() {
    return immersive;
  }

  @DesignerProperty(editorType = PropertyTypeConstants.PROPERTY_TYPE_BOOLEAN, defaultValue = "False")
  @SimpleProperty
  public void ImmersiveStatusBar(boolean on) {
    if (on == immersive) return;
    // Both apply methods read the updated field, so it is set before they run.
    immersive = on;
    applyImmersive();
    applyBarColors();
  }

  @SimpleProperty(
      category = PropertyCategory.APPEARANCE,
      description = "状态栏背景颜色。默认跟随屏幕主题；沉浸式状态栏开启时默认透明，可设半透明颜色。")
  public int StatusBarColor() {
    return statusBarColor;
  }

  @DesignerProperty(editorType = PropertyTypeConstants.PROPERTY_TYPE_COLOR,
      defaultValue = Component.DEFAULT_VALUE_COLOR_NONE)
  @SimpleProperty
  public void StatusBarColor(int color) {
    // Equal values return early, so an initial 0 does not trigger the capture of the original
    // colors.
    if (color == statusBarColor) return;
    statusBarColor = color;
    applyBarColors();
  }

  @SimpleProperty(
      category = PropertyCategory.APPEARANCE,
      description = "状态栏使用深色图标和文字，适合浅色状态栏背景（Android 6.0 及以上）。")
  public boolean DarkStatusBarIcons() {
    return darkStatusBarIcons;
  }

  @DesignerProperty(editorType = PropertyTypeConstants.PROPERTY_TYPE_BOOLEAN, defaultValue = "False")
  @SimpleProperty
  public void DarkStatusBarIcons(boolean dark) {
    if (dark == darkStatusBarIcons) return;
    darkStatusBarIcons = dark;
    applyIconAppearance();
  }

  @SimpleProperty(
      category = PropertyCategory.APPEARANCE,
      description = "底部导航栏（返回/主页键所在的系统栏）背景颜色，默认跟随屏幕主题。")
  public int NavigationBarColor() {
    return navigationBarColor;
  }

  @DesignerProperty(editorType = PropertyTypeConstants.PROPERTY_TYPE_COLOR,
      defaultValue = Component.DEFAULT_VALUE_COLOR_NONE)
  @SimpleProperty
  public void NavigationBarColor(int color) {
    if (color == navigationBarColor) return;
    navigationBarColor = color;
    applyBarColors();
  }

  @SimpleProperty(
      category = PropertyCategory.APPEARANCE,
      description = "底部导航栏使用深色按钮图标，适合浅色导航栏背景（Android 8.0 及以上）。")
  public boolean DarkNavigationBarIcons() {
    return darkNavigationBarIcons;
  }

  @DesignerProperty(editorType = PropertyTypeConstants.PROPERTY_TYPE_BOOLEAN, defaultValue = "False")
  @SimpleProperty
  public void DarkNavigationBarIcons(boolean dark) {
    if (dark == darkNavigationBarIcons) return;
    darkNavigationBarIcons = dark;
    applyIconAppearance();
  }

  private void applyFullScreen() {
    // Runs on the UI thread. Hidden bars can be shown briefly by a swipe from the screen edge.
    form.runOnUiThread(new Runnable() {
      @Override
      public void run() {
        Window w = form.getWindow();
        if (w == null) return;
        WindowInsetsControllerCompat ic =
            WindowCompat.getInsetsController(w, w.getDecorView());
        if (fullScreen) {
          ic.setSystemBarsBehavior(
              WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
          ic.hide(WindowInsetsCompat.Type.systemBars());
        } else {
          ic.show(WindowInsetsCompat.Type.systemBars());
        }
      }
    });
  }

  private void applyIconAppearance() {
    // Light status bar appearance needs API 23, and light navigation appearance needs API 26,
    // hence the inner check.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) return;
    Window w = form.getWindow();
    if (w == null) return;
    WindowInsetsControllerCompat ic =
        WindowCompat.getInsetsController(w, w.getDecorView());
    // A "light" appearance means the icons are drawn dark.
    ic.setAppearanceLightStatusBars(darkStatusBarIcons);
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      ic.setAppearanceLightNavigationBars(darkNavigationBarIcons);
    }
  }

  // ===== 截屏保存 =====

  @SimpleProperty(
      category = PropertyCategory.BEHAVIOR,
      description = "截图保存的文件名，默认 screenshot.jpg；以 .png 结尾保存为 PNG，其余保存为 JPEG。" +
          "多次截图使用同一文件名会覆盖旧文件。")
  public String ScreenshotFileName() {
    return screenshotFileName;
  }

  @DesignerProperty(editorType = PropertyTypeConstants.PROPERTY_TYPE_STRING, defaultValue = DEFAULT_SCREENSHOT_NAME)
  @SimpleProperty
  public void ScreenshotFileName(String name) {
    // Null or blank input falls back to the default. The name is used as a file name relative to
    // the storage directory.
    String trimmed = name == null ? "" : name.trim();
    screenshotFileName = trimmed.isEmpty() ? DEFAULT_SCREENSHOT_NAME : trimmed;
  }

  @SimpleFunction(
      description = "截取当前屏幕并保存为图片。完成后触发「截图完成」事件，参数为图片的完整路径。")
  public void TakeScreenshot() {
    try {
      View root = form.getWindow().getDecorView().getRootView();
      // A view that is not yet laid out has zero size, and the resulting exception is reported by
      // the catch below.
      if (root.getWidth() <= 0 || root.getHeight() <= 0) {
        throw new IllegalStateException("窗口尚未完成布局，无法截屏");
      }
      // An ARGB_8888 bitmap the size of the root view, which the view hierarchy draws itself into.
      Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
      Canvas canvas = new Canvas(bitmap);
      root.draw(canvas);

      // App-specific external directory, which is null when storage is unavailable.
      File dir = form.getExternalFilesDir(null);
      if (dir == null) {
        throw new IllegalStateException("外部存储当前不可用");
      }
      dir.mkdirs();
      File file = new File(dir, screenshotFileName);
      // The check is case-insensitive: "Shot.PNG" is saved as PNG, and "a.jpeg" or "a.webp" as
      // JPEG. Quality 100 matters only for JPEG.
      Bitmap.CompressFormat format = screenshotFileName.toLowerCase().endsWith(".png")
          ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG;
      FileOutputStream out = new FileOutputStream(file);
      try {
        bitmap.compress(format, 100, out);
      } finally {
        // The stream is closed and the bitmap recycled even if compress throws. AfterScreenshot
        // fires only after a successful write.
        out.close();
        bitmap.recycle();
      }
      AfterScreenshot(file.getAbsolutePath());
    } catch (Exception e) {
      // Any failure, including a null window, is reported as an error event with the exception
      // message.
      form.dispatchErrorOccurredEvent(this, "TakeScreenshot", 4707, e.getMessage());
    }
  }

  @SimpleEvent(description = "截图完成后触发，参数为图片文件的完整路径。")
  public void AfterScreenshot(String image) {
    EventDispatcher.dispatchEvent(this, "AfterScreenshot", image);
  }

  // ===== 生命周期 =====

  @Override
  public void onResume() {
    // 回到前台时重新应用已开启的各项设置
    if (keepScreenOn) {
      applyKeepScreenOn(true);
    }
    // Bar colors and icons are reapplied only when some related setting differs from its default.
    if (statusBarColor != 0 || navigationBarColor != 0 || immersive) {
      applyBarColors();
    }
    if (darkStatusBarIcons || darkNavigationBarIcons) {
      applyIconAppearance();
    }
    if (fullScreen) {
      applyFullScreen();
    }
  }

  @Override
  public void onDestroy() {
    // Stops the reapply loop so the handler does not keep posting after the form is gone.
    stopReapplyLoop();
  }

  @Override
  public void onClear() {
    // Clearing does the same as destroying: the loop stops, but keepScreenOn keeps its value.
    onDestroy();
  }
}
