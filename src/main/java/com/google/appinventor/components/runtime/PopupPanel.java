/*
 * Shows an App Inventor layout inside a Dialog that is created on first use. The dialog's window
 * sits at the bottom, in the centre, or against the left or right edge, depending on the mode.
 * SetContent moves the layout's view into a FrameLayout holder, which becomes the dialog's
 * content. Show creates the dialog, paints the holder's rounded background, then sizes and places
 * the window. Side drawers slide by animating the holder's translationX instead of using a window
 * animation. Opened and Closed come from the dialog's show and dismiss listeners, and the form's
 * destroy and clear callbacks dismiss the dialog.
 */
package com.google.appinventor.components.runtime;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.google.appinventor.components.annotations.DesignerComponent;
import com.google.appinventor.components.annotations.DesignerProperty;
import com.google.appinventor.components.annotations.PropertyCategory;
import com.google.appinventor.components.annotations.SimpleEvent;
import com.google.appinventor.components.annotations.SimpleFunction;
import com.google.appinventor.components.annotations.SimpleObject;
import com.google.appinventor.components.annotations.SimpleProperty;
import com.google.appinventor.components.common.ComponentCategory;

/**
 * 滑动菜单（PopupPanel）：把一个布局从屏幕底部滑出显示、居中弹出当对话框，
 * 或从左右两侧滑出当侧边抽屉（侧滑菜单），面板里可以放任意组件。
 * 用法：先用「设置内容」指定布局，再用「显示」「关闭」开关面板。
 *
 * <p>面板内容直接复用 {@link AndroidViewComponent} 的真实 View。
 */
@DesignerComponent(version = 1,
    category = ComponentCategory.UIENHANCE,
    description = "滑动菜单：把一个布局从屏幕底部滑出显示、居中弹出当对话框，"
        + "或从左右两侧滑出当侧边抽屉（侧滑菜单），面板里可以放任意组件。"
        + "先用「设置内容」指定布局，再用「显示」「关闭」控制。",
    helpUrl = "https://docs.example/reference/components/uienhance.html#PopupPanel",
    iconName = "images/popupPanel.png",
    nonVisible = true)
@SimpleObject
public class PopupPanel extends AndroidNonvisibleComponent
    implements Component, OnDestroyListener, OnClearListener {

  /** 滑出动画时长（毫秒）。 */
  private static final int SLIDE_MS = 220;

  /** 侧边抽屉占屏幕宽度的比例。 */
  private static final float DRAWER_WIDTH = 0.8f;

  /* ---- 模式 ---- */
  static final String MODE_BOTTOM = "bottom";   // 底部滑出（默认，铺满宽度）
  static final String MODE_CENTER = "center";   // 居中弹出（对话框）
  static final String MODE_LEFT = "left";       // 左侧滑出的侧边抽屉
  static final String MODE_RIGHT = "right";     // 右侧滑出的侧边抽屉

  private final FrameLayout holder;             // 承载面板内容的根容器
  /**
   * Null until the first Show; ensureDialog creates it once and reuses it, so the holder and
   * listeners are attached a single time.
   */
  private Dialog dialog;

  private AndroidViewComponent content;         // 当前面板内容组件
  /**
   * Holds one of the four MODE_ constants, because the Mode setter maps any other input to
   * MODE_BOTTOM.
   */
  private String mode = MODE_BOTTOM;
  private boolean cancelable = true;
  private int backgroundColor = Color.WHITE;
  /**
   * Scaled by device density in applyStyle, so 16 at density 2.0 draws a 32-pixel radius.
   */
  private int cornerRadius = 16;                // 圆角半径（像素）

  public PopupPanel(ComponentContainer container) {
    super(container.$form());
    holder = new FrameLayout(container.$context());
    // Registering here lets onDestroy and onClear dismiss a panel that is still open when the form
    // goes away.
    form.registerForOnDestroy(this);
    form.registerForOnClear(this);
  }

  /* ---- 事件 ---- */

  @SimpleEvent(description = "面板显示出来时触发。")
  public void Opened() {
    EventDispatcher.dispatchEvent(this, "Opened");
  }

  @SimpleEvent(description = "面板关闭时触发（调用「关闭」、点面板外面或按返回键都会触发）。")
  public void Closed() {
    EventDispatcher.dispatchEvent(this, "Closed");
  }

  /* ---- 方法 ---- */

  @SimpleFunction(description = "指定面板里显示的布局（通常是一个垂直布局）。"
      + "这个布局会从屏幕上挪进面板，不再占原来的位置；可以多次调用换成别的布局。")
  public void SetContent(AndroidViewComponent component) {
    // A null component leaves the current content and the holder unchanged.
    if (component == null) {
      return;
    }
    View view = component.getView();
    // 从旧的父容器里摘下来，挪进面板
    if (content != null && content != component) {
      // Only the previous content's view is taken out of the holder; it is not put back into its
      // former layout.
      holder.removeView(content.getView());
    }
    ViewGroup parent = (ViewGroup) view.getParent();
    // A view can have only one parent, so it must leave its screen layout before the holder can
    // add it.
    if (parent != null && parent != holder) {
      parent.removeView(view);
    }
    // Calling again with the same component finds the view already in the holder and skips the
    // add, so no duplicate child is created.
    if (view.getParent() == null) {
      holder.addView(view, new FrameLayout.LayoutParams(
          ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    }
    content = component;
  }

  @SimpleFunction(description = "显示面板。还没有「设置内容」时会报错提示。")
  public void Show() {
    if (content == null) {
      // Without content the error goes through the form's error event and no dialog is created.
      form.dispatchErrorOccurredEvent(this, "Show", 4712);
      return;
    }
    // 确保内容可见
    content.Visible(true);
    ensureDialog();
    // Restyled on every Show, so colour, radius or mode changes made while hidden take effect.
    applyStyle();
    if (!dialog.isShowing()) {
      dialog.show();
      // Gravity, size and animation are set after show(), on the window that is now displayed.
      applyWindowLayout();
      // 侧边抽屉从对应一侧滑入
      if (isSide() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
        // Example: on a 1080-pixel-wide screen, the left drawer starts at -864 and glides to 0
        // over 220 ms.
        holder.setTranslationX(slideOffset());
        holder.animate().translationX(0).setDuration(SLIDE_MS).start();
      }
    }
  }

  @SimpleFunction(description = "关闭面板。")
  public void Hide() {
    if (dialog == null || !dialog.isShowing()) {
      return;
    }
    if (isSide() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
      Runnable finish = new Runnable() {
        @Override public void run() {
          finishHide();
        }
      };
      // Slides back out to the offset it entered from, and dismisses only then; finish may run
      // twice (end action and the 320 ms delayed post), and finishHide's isShowing check turns the
      // second run into a no-op.
      holder.animate().translationX(slideOffset()).setDuration(SLIDE_MS)
          .withEndAction(finish).start();
      // 兜底：万一动画结束回调没触发，到时间也真正关掉
      holder.postDelayed(finish, SLIDE_MS + 100);
    } else {
      // Bottom and centre modes rely on the window animation chosen in applyWindowLayout.
      dialog.dismiss();
    }
  }

  private void finishHide() {
    if (dialog != null && dialog.isShowing()) {
      dialog.dismiss();
    }
    // Leaves the holder unshifted, so a later Show in bottom or centre mode, which never sets
    // translationX, displays it in place.
    holder.setTranslationX(0);
  }

  /* ---- 属性 ---- */

  @SimpleProperty(category = PropertyCategory.BEHAVIOR, description = "面板当前是否显示着。")
  public boolean Showing() {
    return dialog != null && dialog.isShowing();
  }

  @DesignerProperty(defaultValue = MODE_BOTTOM, editorType = "choices",
      editorArgs = {MODE_BOTTOM, MODE_CENTER, MODE_LEFT, MODE_RIGHT})
  @SimpleProperty(category = PropertyCategory.APPEARANCE,
      description = "弹出方式：bottom 从底部滑出（铺满宽度），center 居中弹出（对话框），"
          + "left / right 从左侧 / 右侧滑出的侧边抽屉（铺满高度，宽度为屏幕的 80%）。")
  public void Mode(String value) {
    // Example: " Left " becomes "left"; null, empty or unknown values such as "top" fall back to
    // bottom.
    String v = value == null ? "" : value.trim().toLowerCase();
    this.mode = MODE_CENTER.equals(v) || MODE_LEFT.equals(v) || MODE_RIGHT.equals(v)
        ? v : MODE_BOTTOM;
    // 若面板已显示，立即按新模式重排
    if (Showing()) {
      applyStyle();
      applyWindowLayout();
    }
  }

  @SimpleProperty(category = PropertyCategory.APPEARANCE)
  public String Mode() {
    return mode;
  }

  @DesignerProperty(defaultValue = "True", editorType = "boolean")
  @SimpleProperty(category = PropertyCategory.BEHAVIOR,
      description = "点面板外面或按返回键是否关闭面板。为假时只能用「关闭」方法关闭"
          + "（适合必须作答的面板）。")
  public void Cancelable(boolean value) {
    this.cancelable = value;
    // Before the dialog exists only the field is stored; ensureDialog copies it in when it creates
    // the dialog.
    if (dialog != null) {
      dialog.setCancelable(value);
      dialog.setCanceledOnTouchOutside(value);
    }
  }

  @SimpleProperty(category = PropertyCategory.BEHAVIOR)
  public boolean Cancelable() {
    return cancelable;
  }

  @DesignerProperty(defaultValue = "&HFFFFFFFF", editorType = "color")
  @SimpleProperty(category = PropertyCategory.APPEARANCE, description = "面板底色。")
  public void BackgroundColor(int argb) {
    this.backgroundColor = argb;
    // applyStyle touches only the holder, so it works before any dialog exists.
    applyStyle();
  }

  @SimpleProperty(category = PropertyCategory.APPEARANCE)
  public int BackgroundColor() {
    return backgroundColor;
  }

  @DesignerProperty(defaultValue = "16", editorType = "non_negative_integer")
  @SimpleProperty(category = PropertyCategory.APPEARANCE,
      description = "面板圆角半径（像素）。底部滑出时只有上面两个角是圆的。")
  public void CornerRadius(int radius) {
    // Negative values are clamped to 0, giving square corners.
    this.cornerRadius = Math.max(0, radius);
    applyStyle();
  }

  @SimpleProperty(category = PropertyCategory.APPEARANCE)
  public int CornerRadius() {
    return cornerRadius;
  }

  /* ---- 内部实现 ---- */

  /** 懒创建 Dialog。 */
  private void ensureDialog() {
    if (dialog != null) {
      return;
    }
    dialog = new Dialog(form);
    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
    dialog.setContentView(holder);
    dialog.setCancelable(cancelable);
    dialog.setCanceledOnTouchOutside(cancelable);
    dialog.setOnShowListener(new DialogInterface.OnShowListener() {
      @Override public void onShow(DialogInterface d) {
        // Fired from the listener so the event comes after the window is actually shown.
        Opened();
      }
    });
    dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
      @Override public void onDismiss(DialogInterface d) {
        // The dismiss listener covers every way of closing: Hide, a touch outside, the back key
        // and onDestroy.
        Closed();
      }
    });
  }

  /** 按模式给面板底色和圆角。底部滑出 → 只有上面两个角是圆的。 */
  private void applyStyle() {
    float r = cornerRadius * form.deviceDensity();
    GradientDrawable bg = new GradientDrawable();
    bg.setColor(backgroundColor);
    if (MODE_BOTTOM.equals(mode)) {
      // Radii are x/y pairs for top-left, top-right, bottom-right and bottom-left, so only the two
      // top corners are rounded here.
      bg.setCornerRadii(new float[] {r, r, r, r, 0, 0, 0, 0});
    } else if (MODE_LEFT.equals(mode)) {
      // 贴左边、向右凸出：右上、右下两个角是圆的
      bg.setCornerRadii(new float[] {0, 0, r, r, r, r, 0, 0});
    } else if (MODE_RIGHT.equals(mode)) {
      // 贴右边、向左凸出：左上、左下两个角是圆的
      bg.setCornerRadii(new float[] {r, r, 0, 0, 0, 0, r, r});
    } else {
      bg.setCornerRadius(r);
    }
    holder.setBackgroundDrawable(bg);
    // 给内容一点上下内边距，避免贴边
    int pad = Math.round(8 * form.deviceDensity());
    holder.setPadding(0, pad, 0, pad);
  }

  /** 按模式设窗口的位置和尺寸、进出动画。 */
  private void applyWindowLayout() {
    Window window = dialog.getWindow();
    if (window == null) {
      // Without a window there is nothing to position.
      return;
    }
    // 透明窗口底，底色由面板自己的背景画
    window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    // 弹出软键盘时缩小窗口，避免挡住输入框
    window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
    if (MODE_BOTTOM.equals(mode)) {
      window.setGravity(Gravity.BOTTOM);
      window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT,
          ViewGroup.LayoutParams.WRAP_CONTENT);
      window.setWindowAnimations(android.R.style.Animation_InputMethod); // 底部滑入/出
    } else if (isSide()) {
      // 侧边抽屉：贴左/右一侧、铺满高度、宽度为屏幕比例
      window.setGravity((MODE_LEFT.equals(mode) ? Gravity.LEFT : Gravity.RIGHT)
          | Gravity.FILL_VERTICAL);
      // Full height, with width from drawerWidth().
      window.setLayout(drawerWidth(), ViewGroup.LayoutParams.MATCH_PARENT);
      // 侧滑动画由程序里的 translationX 动画完成，系统窗口动画关掉
      window.setWindowAnimations(0);
    } else {
      window.setGravity(Gravity.CENTER);
      // Example: a 1080-pixel-wide screen gives a centre panel 918 pixels wide.
      int width = Math.round(form.getResources().getDisplayMetrics().widthPixels * 0.85f);
      window.setLayout(width, ViewGroup.LayoutParams.WRAP_CONTENT);
      window.setWindowAnimations(android.R.style.Animation_Dialog);
    }
  }

  private boolean isSide() {
    return MODE_LEFT.equals(mode) || MODE_RIGHT.equals(mode);
  }

  /** 侧边抽屉的宽度（像素，屏幕宽度 × 比例）。 */
  private int drawerWidth() {
    // Example: 1080 × 0.8 = 864 pixels.
    return Math.round(form.getResources().getDisplayMetrics().widthPixels * DRAWER_WIDTH);
  }

  /** 侧滑动画起点偏移：向左抽屉从左外侧滑入（负偏移），向右则反之。 */
  private float slideOffset() {
    // A positive offset pushes the right drawer past the right edge.
    return MODE_LEFT.equals(mode) ? -drawerWidth() : drawerWidth();
  }

  /* ---- 生命周期 ---- */

  Dialog dialog() {
    return dialog;
  }

  @Override
  public void onDestroy() {
    if (dialog != null && dialog.isShowing()) {
      // Dismissing fires the dismiss listener, so Closed is raised here too.
      dialog.dismiss();
    }
  }

  @Override
  public void onClear() {
    onDestroy();
  }
}
