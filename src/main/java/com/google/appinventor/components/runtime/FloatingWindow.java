/*
 * Floats a view on top of the screen: either a drawn circular button or an existing component's
 * view lifted out of its layout. ShowButton and ShowComponent check permission and close any
 * current layer, then showLayer wraps the content in a DragLayer, measures it, picks a start
 * corner and attaches it either to the activity's content root (placed by translation) or to the
 * WindowManager as an overlay (placed by layout params). xPx and yPx hold the top-left position in
 * pixels; MoveTo, dragging and showLayer write them, and clampAndApply keeps them inside the
 * available area. close detaches the layer, and restoreComponent puts a floated view back in its
 * old slot with its old params and visibility. The form's resume, destroy and clear callbacks
 * drive the permission result and the cleanup.
 */
package com.google.appinventor.components.runtime;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Outline;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.ViewOutlineProvider;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.google.appinventor.components.annotations.DesignerComponent;
import com.google.appinventor.components.annotations.DesignerProperty;
import com.google.appinventor.components.annotations.PropertyCategory;
import com.google.appinventor.components.annotations.SimpleEvent;
import com.google.appinventor.components.annotations.SimpleFunction;
import com.google.appinventor.components.annotations.SimpleObject;
import com.google.appinventor.components.annotations.SimpleProperty;
import com.google.appinventor.components.annotations.UsesPermissions;
import com.google.appinventor.components.common.ComponentCategory;
import com.google.appinventor.components.common.PropertyTypeConstants;
import com.google.appinventor.components.runtime.util.MediaUtil;

/**
 * 悬浮窗控件。
 * <p>
 * 显示一个可拖动的圆形悬浮按钮，或把屏幕上的一个布局浮在上方，
 * 可用于悬浮计时器、悬浮球等。
 * 默认只在本应用上方显示（免权限）；勾选“在其它应用上层”后可做桌面级悬浮，
 * 需要用户授权“显示在其它应用的上层”。
 */
@DesignerComponent(
    version = 1,
    category = ComponentCategory.UIENHANCE,
    description = "悬浮窗：显示一个可拖动的圆形悬浮按钮，或把屏幕上的一个布局悬浮显示。"
        + "默认只浮在本应用上方（免权限）；勾选「在其它应用上层」可做桌面悬浮球、"
        + "悬浮计时器，需要用户授权悬浮窗权限。",
    nonVisible = true,
    iconName = "images/floatingWindow.png",
    helpUrl = "https://docs.example/reference/components/uienhance.html#FloatingWindow")
@SimpleObject
public class FloatingWindow extends AndroidNonvisibleComponent
    implements OnResumeListener, OnDestroyListener, OnClearListener {

  /**
   * Reported through the form's error event when a show is asked for over other apps without
   * overlay permission.
   */
  static final String MSG_NO_PERMISSION =
      "没有悬浮窗权限：请先调用「申请悬浮窗权限」，用户在设置里允许「显示在其他应用的上层」后再显示";

  private final Activity activity;
  /**
   * Captured once here; dp() multiplies by it and X()/Y() divide by it, so the public coordinates
   * and sizes are scaled units while xPx/yPx are raw pixels.
   */
  private final float density;

  /**
   * Read only when a layer is shown, where it is copied into layerInWindowManager; changing it
   * while a layer is showing does not move or re-attach that layer.
   */
  private boolean overOtherApps = false;     // 否=只浮在本应用上方，是=桌面级悬浮
  private boolean draggable = true;

  /**
   * These strings are both the designer choices and the values that showLayer compares against to
   * pick the start corner.
   */
  static final String POS_TOP_LEFT = "左上";
  static final String POS_TOP_RIGHT = "右上";
  static final String POS_BOTTOM_LEFT = "左下";
  static final String POS_BOTTOM_RIGHT = "右下";

  /**
   * In scaled units, converted with dp(); for example 56 at density 2.0 gives a 112 px button.
   */
  private int buttonSize = 56;                    // 悬浮按钮直径
  private int buttonColor = 0xFF2196F3;
  private int iconColor = 0xFFFFFFFF;
  private String icon = "";                        // 图标图片；为空显示加号
  private String position = POS_BOTTOM_RIGHT;
  private int margin = 16;                         // 初始位置离屏幕边的距离（dp）

  /**
   * Relative to the content root for an in-app layer, or to the screen for an overlay.
   */
  private int xPx, yPx;                            // 当前位置（像素，左上角）
  private DragLayer layer;                         // 悬浮层
  private WindowManager.LayoutParams windowParams; // 仅 overOtherApps 时有
  /**
   * Records which attach path the current layer used, and so decides the area size, how the
   * position is applied and how the layer is removed.
   */
  private boolean layerInWindowManager;
  /**
   * Set just before the settings page opens, so that onResume reports the result once on return.
   */
  private boolean awaitingPermission;

  /**
   * 悬浮窗构造函数。
   *
   * @param container 容器，不显示，但必须有
   */
  public FloatingWindow(ComponentContainer container) {
    super(container.$form());
    activity = container.$context();
    density = activity.getResources().getDisplayMetrics().density;
    // These registrations let the form's lifecycle report permission results and remove the layer
    // when the form ends or is cleared.
    form.registerForOnResume(this);
    form.registerForOnDestroy(this);
    form.registerForOnClear(this);
  }

  // ---------------- 属性 ----------------

  @SimpleProperty(
      category = PropertyCategory.BEHAVIOR,
      description = "为真时是系统级悬浮窗：切到桌面或其它应用也一直显示"
          + "（桌面悬浮球、悬浮计时器），需要用户授权悬浮窗权限；为假时只浮在"
          + "本应用当前屏幕上方，不需要权限。显示中修改要重新显示才生效。")
  public boolean OverOtherApps() {
    return overOtherApps;
  }

  @DesignerProperty(defaultValue = "False",
      editorType = PropertyTypeConstants.PROPERTY_TYPE_BOOLEAN)
  @SimpleProperty
  @UsesPermissions("android.permission.SYSTEM_ALERT_WINDOW")
  public void OverOtherApps(boolean overOtherApps) {
    this.overOtherApps = overOtherApps;
  }

  @SimpleProperty(category = PropertyCategory.BEHAVIOR,
      description = "是否可以用手指拖动悬浮窗。")
  public boolean Draggable() {
    return draggable;
  }

  @DesignerProperty(defaultValue = "True",
      editorType = PropertyTypeConstants.PROPERTY_TYPE_BOOLEAN)
  @SimpleProperty
  public void Draggable(boolean draggable) {
    this.draggable = draggable;
  }

  @SimpleProperty(category = PropertyCategory.APPEARANCE,
      description = "悬浮按钮的直径（像素），默认 56。")
  public int ButtonSize() {
    return buttonSize;
  }

  @DesignerProperty(defaultValue = "56",
      editorType = PropertyTypeConstants.PROPERTY_TYPE_NON_NEGATIVE_INTEGER)
  @SimpleProperty
  public void ButtonSize(int size) {
    // Values below 24 are raised to 24; refreshButton resizes a button that is already showing.
    buttonSize = Math.max(24, size);
    refreshButton();
  }

  @SimpleProperty(category = PropertyCategory.APPEARANCE,
      description = "悬浮按钮的底色。")
  public int ButtonColor() {
    return buttonColor;
  }

  @DesignerProperty(defaultValue = "&HFF2196F3",
      editorType = PropertyTypeConstants.PROPERTY_TYPE_COLOR)
  @SimpleProperty
  public void ButtonColor(int color) {
    buttonColor = color;
    refreshButton();
  }

  @SimpleProperty(category = PropertyCategory.APPEARANCE,
      description = "默认加号图标的颜色（设置了「图标」图片时不起作用）。")
  public int IconColor() {
    return iconColor;
  }

  @DesignerProperty(defaultValue = "&HFFFFFFFF",
      editorType = PropertyTypeConstants.PROPERTY_TYPE_COLOR)
  @SimpleProperty
  public void IconColor(int color) {
    iconColor = color;
    refreshButton();
  }

  @SimpleProperty(category = PropertyCategory.APPEARANCE,
      description = "悬浮按钮上的图标图片（素材文件名）；留空显示加号。")
  public String Icon() {
    return icon;
  }

  @DesignerProperty(defaultValue = "",
      editorType = PropertyTypeConstants.PROPERTY_TYPE_ASSET)
  @SimpleProperty
  public void Icon(String icon) {
    // Null becomes empty, which loadIcon treats as "draw the plus sign".
    this.icon = icon == null ? "" : icon;
    refreshButton();
  }

  @SimpleProperty(category = PropertyCategory.APPEARANCE,
      description = "显示时的初始位置：右下、左下、右上、左上"
          + "（离屏幕边缘「边距」像素）。")
  public String StartPosition() {
    return position;
  }

  @DesignerProperty(defaultValue = POS_BOTTOM_RIGHT,
      editorType = "choices",
      editorArgs = {POS_BOTTOM_RIGHT, POS_BOTTOM_LEFT, POS_TOP_RIGHT, POS_TOP_LEFT})
  @SimpleProperty
  public void StartPosition(String position) {
    String p = position == null ? "" : position.trim();
    // Trimmed input that is not one of the other three choices, including empty or unknown text,
    // falls back to bottom-right.
    if (!(p.equals(POS_BOTTOM_LEFT) || p.equals(POS_TOP_RIGHT) || p.equals(POS_TOP_LEFT))) {
      p = POS_BOTTOM_RIGHT;
    }
    this.position = p;
  }

  @SimpleProperty(category = PropertyCategory.APPEARANCE,
      description = "初始位置离屏幕边缘的距离（像素），默认 16。")
  public int Margin() {
    return margin;
  }

  @DesignerProperty(defaultValue = "16",
      editorType = PropertyTypeConstants.PROPERTY_TYPE_NON_NEGATIVE_INTEGER)
  @SimpleProperty
  public void Margin(int margin) {
    // Negative values become 0; like the start position, this takes effect on the next show.
    this.margin = Math.max(0, margin);
  }

  @SimpleProperty(category = PropertyCategory.BEHAVIOR,
      description = "悬浮窗左上角的横坐标（像素）；设置它会移动悬浮窗。")
  public int X() {
    // Converts pixels back to scaled units: xPx 112 at density 2.0 reads as 56.
    return Math.round(xPx / density);
  }

  @SimpleProperty
  public void X(int x) {
    // The current Y goes through Y() and back through dp(), so rounding can shift the vertical
    // position slightly.
    MoveTo(x, Y());
  }

  @SimpleProperty(category = PropertyCategory.BEHAVIOR,
      description = "悬浮窗左上角的纵坐标（像素）；设置它会移动悬浮窗。")
  public int Y() {
    return Math.round(yPx / density);
  }

  @SimpleProperty
  public void Y(int y) {
    MoveTo(X(), y);
  }

  @SimpleProperty(category = PropertyCategory.BEHAVIOR,
      description = "悬浮窗是否正在显示。")
  public boolean Showing() {
    // True exactly while a layer exists; close nulls the field before it detaches anything.
    return layer != null;
  }

  // ---------------- 方法 ----------------

  @SimpleFunction(description = "显示圆形悬浮按钮（大小、颜色、图标见外观属性），"
      + "点击触发「被点击」。")
  public void ShowButton() {
    // The check runs before close, so a refused request leaves any existing layer on screen.
    if (!permissionOk("ShowButton")) {
      return;
    }
    // Closing first keeps at most one layer, and it also restores a previously floated component.
    close();
    ButtonView button = new ButtonView(activity);
    int size = dp(buttonSize);
    showLayer(button, size, size);
  }

  @SimpleFunction(description = "把屏幕上的一个组件（通常是一个布局，里面放计时文字、"
      + "按钮等）悬浮显示；它会从原位置移进悬浮窗，「关闭」时放回原位置。"
      + "组件里的按钮照常可以点。")
  public void ShowComponent(AndroidViewComponent component) {
    if (component == null) {
      return;
    }
    if (!permissionOk("ShowComponent")) {
      return;
    }
    // Closing before reading the parent means a component that is already floated is first put
    // back, so its real parent is recorded.
    close();
    View view = component.getView();
    // Parent, index and layout params are saved so restoreComponent can put the view back in the
    // same slot; a view without a ViewGroup parent gets index -1 and is not reinserted.
    ViewGroup parent = view.getParent() instanceof ViewGroup
        ? (ViewGroup) view.getParent() : null;
    originalParent = parent;
    originalIndex = parent == null ? -1 : parent.indexOfChild(view);
    originalParams = view.getLayoutParams();
    if (parent != null) {
      parent.removeView(view);
    }
    floatedComponent = component;
    // A hidden component is forced visible inside the floating window, and its old visibility
    // comes back on close.
    originalVisible = component.Visible();
    component.Visible(true);

    view.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
    // Explicit positive sizes from the old params win; MATCH_PARENT and WRAP_CONTENT are negative
    // constants, so they fall back to the measured size.
    int w = originalParams != null && originalParams.width > 0
        ? originalParams.width : view.getMeasuredWidth();
    int h = originalParams != null && originalParams.height > 0
        ? originalParams.height : view.getMeasuredHeight();
    showLayer(view, w, h);
  }

  @SimpleFunction(description = "关闭悬浮窗；悬浮的组件放回原来的位置。")
  public void Close() {
    close();
  }

  @SimpleFunction(description = "把悬浮窗移到指定位置（左上角坐标，像素）。")
  public void MoveTo(int x, int y) {
    // For example, (10, 20) at density 3.0 becomes (30, 60) px. Without a layer the values are
    // only stored, and the next showLayer overwrites them with the start corner.
    xPx = dp(x);
    yPx = dp(y);
    if (layer != null) {
      clampAndApply();
    }
  }

  @SimpleFunction(description = "是否已有悬浮窗权限（「在其它应用上层」时需要；"
      + "安卓 6 以下默认有）。")
  @UsesPermissions("android.permission.SYSTEM_ALERT_WINDOW")
  public boolean HasOverlayPermission() {
    return hasOverlayPermission();
  }

  @SimpleFunction(description = "打开系统设置让用户允许「显示在其他应用的上层」；"
      + "回到应用后触发「权限结果」。")
  @UsesPermissions("android.permission.SYSTEM_ALERT_WINDOW")
  public void RequestOverlayPermission() {
    // When permission is already held (always so below Android 6), the result event fires at once
    // and no settings page opens.
    if (hasOverlayPermission()) {
      OverlayPermissionResult(true);
      return;
    }
    try {
      Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
          Uri.parse("package:" + activity.getPackageName()));
      // Needed because startActivity may be called from a context that is not an activity task.
      intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      // Set before the launch so that returning fires onResume; it is reset in the catch so a
      // failed launch reports nothing later.
      awaitingPermission = true;
      activity.startActivity(intent);
    } catch (Exception e) {
      awaitingPermission = false;
      form.dispatchErrorOccurredEvent(this, "RequestOverlayPermission",
          4717,
          "打不开悬浮窗权限设置页：" + e.getMessage());
    }
  }

  // ---------------- 事件 ----------------

  @SimpleEvent(description = "轻点悬浮按钮或悬浮组件的空白处时触发"
      + "（拖动不算点击）。")
  public void Click() {
    // Fired by DragLayer on a finger lift that did not become a drag.
    EventDispatcher.dispatchEvent(this, "Click");
  }

  @SimpleEvent(description = "拖动结束时触发，参数是新位置的左上角坐标（像素）。")
  public void Moved(int x, int y) {
    // Fired when a drag ends or is cancelled, with X()/Y() in scaled units.
    EventDispatcher.dispatchEvent(this, "Moved", x, y);
  }

  @SimpleEvent(description = "调用「申请悬浮窗权限」并回到应用后触发，"
      + "granted 为是否已获得权限。")
  public void OverlayPermissionResult(boolean granted) {
    EventDispatcher.dispatchEvent(this, "OverlayPermissionResult", granted);
  }

  // ---------------- 实现 ----------------

  private AndroidViewComponent floatedComponent;
  /**
   * These fields describe the floated component's old place and are only meaningful while
   * floatedComponent is non-null.
   */
  private int originalIndex;
  private ViewGroup.LayoutParams originalParams;
  private ViewGroup originalParent;
  private boolean originalVisible;

  @Override
  public void onResume() {
    // Any resume that does not follow a permission request is ignored.
    if (awaitingPermission) {
      awaitingPermission = false;
      OverlayPermissionResult(hasOverlayPermission());
    }
  }

  @Override
  public void onDestroy() {
    close();
  }

  @Override
  public void onClear() {
    // Clearing the form is handled like destruction: the layer closes and any floated component
    // returns.
    onDestroy();
  }

  private boolean hasOverlayPermission() {
    // Before API 23 the overlay permission is granted at install, so it is treated as held.
    return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.canDrawOverlays(activity);
  }

  private boolean permissionOk(String method) {
    // Only the overlay mode needs the permission; an in-app layer always passes.
    if (overOtherApps && !hasOverlayPermission()) {
      form.dispatchErrorOccurredEvent(this, method,
          4717, MSG_NO_PERMISSION);
      return false;
    }
    return true;
  }

  private int dp(int v) {
    // Rounds to the nearest pixel: 16 at density 2.625 gives 42.
    return Math.round(v * density);
  }

  /** 悬浮可用区域：本应用上层显示时用内容区，否则用屏幕全尺寸。 */
  private int[] areaSize() {
    // An in-app layer is bounded by the content view once it has been laid out; before that (width
    // 0), or for an overlay, the full display size is used.
    if (!layerInWindowManager) {
      View root = activity.findViewById(android.R.id.content);
      if (root != null && root.getWidth() > 0) {
        return new int[]{root.getWidth(), root.getHeight()};
      }
    }
    DisplayMetrics dm = activity.getResources().getDisplayMetrics();
    return new int[]{dm.widthPixels, dm.heightPixels};
  }

  /** 显示内容视图（大小在这里定）。 */
  private void showLayer(View content, int widthPx, int heightPx) {
    // A new layer is made for each show; non-positive sizes make the content WRAP_CONTENT.
    layer = new DragLayer(activity);
    layer.addView(content, new FrameLayout.LayoutParams(
        widthPx > 0 ? widthPx : ViewGroup.LayoutParams.WRAP_CONTENT,
        heightPx > 0 ? heightPx : ViewGroup.LayoutParams.WRAP_CONTENT));
    // 先量出大小再定位
    layer.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
    // This must be set before areaSize(), which depends on it.
    layerInWindowManager = overOtherApps;

    int[] area = areaSize();
    int w = layer.getMeasuredWidth();
    int h = layer.getMeasuredHeight();
    int m = dp(margin);
    boolean left = POS_BOTTOM_LEFT.equals(position) || POS_TOP_LEFT.equals(position);
    boolean top = POS_TOP_RIGHT.equals(position) || POS_TOP_LEFT.equals(position);
    // For example, with area 1080x1920, a 112 px layer and m=32, bottom-right gives
    // x=1080-112-32=936 and y=1920-112-32=1776.
    xPx = left ? m : area[0] - w - m;
    yPx = top ? m : area[1] - h - m;

    if (layerInWindowManager) {
      // API 26 and later require TYPE_APPLICATION_OVERLAY; older versions use TYPE_PHONE.
      int type = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
          ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
          : WindowManager.LayoutParams.TYPE_PHONE;
      windowParams = new WindowManager.LayoutParams(
          ViewGroup.LayoutParams.WRAP_CONTENT,
          ViewGroup.LayoutParams.WRAP_CONTENT,
          type,
          WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
              | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL,
          PixelFormat.TRANSLUCENT);
      // Anchoring at top-start makes x and y measure from the top-left, matching xPx/yPx.
      windowParams.gravity = Gravity.TOP | Gravity.START;
      windowParams.x = xPx;
      windowParams.y = yPx;
      try {
        windowManager().addView(layer, windowParams);
      } catch (Exception e) {
        // On failure the floated component goes back, the layer is dropped so Showing reads false,
        // and an error event is raised.
        restoreComponent();
        layer = null;
        form.dispatchErrorOccurredEvent(this, "Show",
            4717,
            "显示悬浮窗失败：" + e.getMessage());
        return;
      }
    } else {
      // The layer sits at the root's origin and is moved by translation in clampAndApply.
      ViewGroup root = (ViewGroup) activity.findViewById(android.R.id.content);
      root.addView(layer, new FrameLayout.LayoutParams(
          ViewGroup.LayoutParams.WRAP_CONTENT,
          ViewGroup.LayoutParams.WRAP_CONTENT));
      // 直接作为子视图时用平移定位
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
        // Elevation draws the layer above sibling views with lower elevation and gives it a
        // shadow.
        layer.setElevation(dp(8));
      }
    }
    // This clamps the start corner into the area and applies it on either path.
    clampAndApply();
  }

  /** 把位置夹在可见范围内并应用。 */
  private void clampAndApply() {
    if (layer == null) {
      return;
    }
    int[] area = areaSize();
    // A layer that was just added has width 0 until layout, so the measured size is used as a
    // floor.
    int w = Math.max(layer.getWidth(), layer.getMeasuredWidth());
    int h = Math.max(layer.getHeight(), layer.getMeasuredHeight());
    // This keeps x in [0, area-w]; a layer wider than the area is pinned at 0. For example, with
    // area 1080 and w 112, x 2000 becomes 968 and x -50 becomes 0.
    xPx = Math.max(0, Math.min(xPx, Math.max(0, area[0] - w)));
    yPx = Math.max(0, Math.min(yPx, Math.max(0, area[1] - h)));
    if (layerInWindowManager) {
      windowParams.x = xPx;
      windowParams.y = yPx;
      try {
        // Update failures are ignored, but the clamped xPx/yPx are kept.
        windowManager().updateViewLayout(layer, windowParams);
      } catch (Exception ignored) {
      }
    } else {
      // Translation offsets the layer from its laid-out spot at the content root's top-left.
      layer.setTranslationX(xPx);
      layer.setTranslationY(yPx);
    }
  }

  private void close() {
    if (layer == null) {
      return;
    }
    DragLayer old = layer;
    // Nulling the field first makes Showing false and makes any repeat call return early; removal
    // errors are swallowed.
    layer = null;
    try {
      if (layerInWindowManager) {
        // removeViewImmediate detaches the view from the window manager synchronously.
        windowManager().removeViewImmediate(old);
      } else if (old.getParent() instanceof ViewGroup) {
        ((ViewGroup) old.getParent()).removeView(old);
      }
    } catch (Exception ignored) {
    }
    // Emptying the old layer frees the floated view so that it can be re-added to its old parent.
    old.removeAllViews();
    restoreComponent();
  }

  /** 把浮出来的组件还原到原来的父容器。 */
  private void restoreComponent() {
    if (floatedComponent == null) {
      return;
    }
    View view = floatedComponent.getView();
    // The view must be detached from its current parent before addView, which rejects a child that
    // already has a parent.
    if (view.getParent() instanceof ViewGroup) {
      ((ViewGroup) view.getParent()).removeView(view);
    }
    if (originalParent != null) {
      // The index is clamped to [0, childCount] because the parent may have changed. For example,
      // an old index of 5 with only 3 children now appends at 3.
      int index = Math.min(Math.max(originalIndex, 0), originalParent.getChildCount());
      if (originalParams != null) {
        originalParent.addView(view, index, originalParams);
      } else {
        originalParent.addView(view, index);
      }
    }
    // Visibility is restored and the references are dropped, so a later close does nothing more.
    floatedComponent.Visible(originalVisible);
    floatedComponent = null;
    originalParent = null;
  }

  /** 属性变更后刷新按钮的大小和图标。 */
  private void refreshButton() {
    // Only a showing button is refreshed; a floated component is left alone.
    if (layer == null || layer.getChildCount() == 0
        || !(layer.getChildAt(0) instanceof ButtonView)) {
      return;
    }
    View b = layer.getChildAt(0);
    ViewGroup.LayoutParams lp = b.getLayoutParams();
    lp.width = dp(buttonSize);
    lp.height = dp(buttonSize);
    // Setting the params triggers a relayout at the new size; the position is not re-clamped here.
    b.setLayoutParams(lp);
    ((ButtonView) b).loadIcon();
    // Redraws with the current colours and the icon that was just loaded.
    b.invalidate();
  }

  private WindowManager windowManager() {
    return (WindowManager) activity.getSystemService(Context.WINDOW_SERVICE);
  }

  // ---------------- 拖动容器 ----------------

  /** 包住悬浮内容的容器：处理拖动和点击。 */
  private final class DragLayer extends FrameLayout {
    /**
     * The platform touch slop: how far in pixels a finger must move before the touch counts as a
     * drag.
     */
    private final int slop;
    private float downRawX;
    private float downRawY;
    /**
     * The layer position at finger-down; moves are added to it as offsets.
     */
    private int startX;
    private int startY;
    private boolean dragging;

    DragLayer(Context context) {
      super(context);
      slop = ViewConfiguration.get(context).getScaledTouchSlop();
      setClickable(true);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
      // Touch-down is recorded here as well, because a child such as a button may consume it and
      // onTouchEvent would then never see it.
      if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
        downRawX = ev.getRawX();
        downRawY = ev.getRawY();
        startX = xPx;
        startY = yPx;
        dragging = false;
        return false;                  // 先让子控件处理点击
      }
      // Once a move passes the slop while draggable, intercepting sends the child a cancel and
      // routes the rest of the gesture to onTouchEvent, so dragging over a button moves the window
      // instead of clicking.
      if (ev.getActionMasked() == MotionEvent.ACTION_MOVE && draggable) {
        if (movedBeyondSlop(ev)) {
          dragging = true;
          return true;                 // 抢过拖动
        }
      }
      return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
      switch (ev.getActionMasked()) {
        case MotionEvent.ACTION_DOWN:
          downRawX = ev.getRawX();
          downRawY = ev.getRawY();
          startX = xPx;
          startY = yPx;
          dragging = false;
          return true;
        case MotionEvent.ACTION_MOVE:
          // Once dragging is set it stays set, so later moves back inside the slop keep dragging.
          // For example, with down at raw (500, 800) and startX 936, a move to (450, 820) gives
          // xPx 886 and yPx startY+20.
          if (draggable && (dragging || movedBeyondSlop(ev))) {
            dragging = true;
            // Raw screen coordinates are used because the layer moves under the finger, which
            // would distort view-relative deltas.
            xPx = startX + Math.round(ev.getRawX() - downRawX);
            yPx = startY + Math.round(ev.getRawY() - downRawY);
            clampAndApply();
          }
          return true;
        case MotionEvent.ACTION_UP:
          // When dragging is off, every lift counts as a click.
          if (dragging) {
            dragging = false;
            Moved(X(), Y());
          } else {
            Click();
          }
          return true;
        case MotionEvent.ACTION_CANCEL:
          // A cancelled gesture reports the final position if it was dragging and never fires
          // Click.
          if (dragging) {
            dragging = false;
            Moved(X(), Y());
          }
          return true;
      }
      // All other actions are consumed as well.
      return true;
    }

    private boolean movedBeyondSlop(MotionEvent ev) {
      return Math.abs(ev.getRawX() - downRawX) > slop
          || Math.abs(ev.getRawY() - downRawY) > slop;
    }
  }

  // ---------------- 默认悬浮按钮 ----------------

  private final class ButtonView extends View {
    /**
     * When this is null, onDraw draws a plus sign instead of an image.
     */
    private BitmapDrawable image;
    private final Paint circle = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint plus = new Paint(Paint.ANTI_ALIAS_FLAG);

    ButtonView(Context context) {
      super(context);
      loadIcon();
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
        setElevation(dp(6));
        // The oval outline makes the elevation shadow follow the circle rather than the square
        // bounds.
        setOutlineProvider(new ViewOutlineProvider() {
          @Override
          public void getOutline(View view, Outline outline) {
            outline.setOval(0, 0, view.getWidth(), view.getHeight());
          }
        });
      }
    }

    void loadIcon() {
      // Reloads from the current icon name; a failed load falls back to the plus sign.
      image = null;
      if (!icon.isEmpty()) {
        try {
          image = MediaUtil.getBitmapDrawable(form, icon);
        } catch (Exception e) {
          image = null;
        }
      }
    }

    @Override
    protected void onDraw(Canvas canvas) {
      // Half the shorter side, so the circle fits a view that is not square.
      float r = Math.min(getWidth(), getHeight()) / 2f;
      circle.setColor(buttonColor);
      canvas.drawCircle(getWidth() / 2f, getHeight() / 2f, r, circle);
      if (image != null) {
        // For example, a 112 px view gives r=56, s=56 and l=t=28, so the icon fills the centre
        // half.
        int s = Math.round(r);          // 图标边长等于半径，即直径的一半
        int l = (getWidth() - s) / 2;
        int t = (getHeight() - s) / 2;
        image.setBounds(l, t, l + s, t + s);
        image.draw(canvas);
      } else {
        // 没有图标：画个加号
        plus.setColor(iconColor);
        // The stroke is r/7, but at least 2; r=56 gives 8.
        plus.setStrokeWidth(Math.max(2f, r / 7f));
        plus.setStrokeCap(Paint.Cap.ROUND);
        // Each arm reaches 0.45r from the centre: r=56 gives 25.2, so the plus spans about 50 px.
        float half = r * 0.45f;
        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;
        canvas.drawLine(cx - half, cy, cx + half, cy, plus);
        canvas.drawLine(cx, cy - half, cx, cy + half, plus);
      }
    }
  }
}
