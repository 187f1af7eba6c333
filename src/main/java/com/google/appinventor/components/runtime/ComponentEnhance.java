/*
 * A non-visible App Inventor component whose block methods restyle other components' views:
 * background colours and gradients, corners, borders, padding, margins, elevation, background
 * images, fonts, text spacing, transparency and click forwarding. Most background methods build a
 * GradientDrawable and install it as the view's background. SetRoundCorner and SetBorder share
 * ensureModifiableBackground, so they can be called in either order and add to one drawable. Sizes
 * arrive in dp and are scaled by the density read at construction through dp and px. SetClickable
 * forwards a view's clicks to the ComponentClicked event, tagged with the caller's id.
 */
package com.google.appinventor.components.runtime;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.google.appinventor.components.annotations.DesignerComponent;
import com.google.appinventor.components.annotations.SimpleEvent;
import com.google.appinventor.components.annotations.SimpleFunction;
import com.google.appinventor.components.annotations.SimpleObject;
import com.google.appinventor.components.common.ComponentCategory;
import com.google.appinventor.components.runtime.util.MediaUtil;
import com.google.appinventor.components.runtime.util.YailList;

import java.io.File;
import java.io.IOException;

/**
 * 组件美化工具组件。
 * <p>
 * 围绕 App Inventor 现有可视组件做样式增强。
 */
@DesignerComponent(version = 1,
    description = "组件美化工具：给任意组件添加圆角、边框、渐变背景、卡片样式、字体、行间距等效果，一步调用即可，无需了解 Android 知识。不可见组件，不占界面位置。",
    category = ComponentCategory.UIENHANCE,
    nonVisible = true,
    helpUrl = "https://docs.example/reference/components/uienhance.html#ComponentEnhance",
    iconName = "images/uiEnhance.png")
@SimpleObject
public final class ComponentEnhance extends AndroidNonvisibleComponent {

  private final Activity activity;
  private final Context context;
  /**
   * Device density read once in the constructor; dp and px multiply every size by it.
   */
  private final float density;
  /**
   * True when running inside the companion, where loadTypefaceFromAsset reads font assets from
   * external storage instead of the APK.
   */
  private final boolean isReplForm;

  /**
   * 创建一个新的组件美化工具。
   *
   * @param container 放置组件的容器
   */
  public ComponentEnhance(ComponentContainer container) {
    super(container.$form());
    activity = container.$context();
    context = container.$context();
    density = form.deviceDensity();
    isReplForm = form instanceof ReplForm;
  }

  @SimpleFunction(description = "把布局容器设置成卡片风格：背景色、圆角、边框、内边距、外边距、阴影一步到位。"
      + "color 背景色；radius 圆角半径 dp；borderWidth 边框宽度 dp；borderColor 边框颜色；"
      + "padding 内边距 dp；margin 外边距 dp；elevation 阴影高度 dp。")
  public void SetAsCard(HVArrangement layout, int color, int radius, int borderWidth,
      int borderColor, int padding, int margin, int elevation) {
    View view = layout.getView();
    // Makes the arrangement's first child transparent so that child's own background cannot cover
    // the card drawable set on the outer view.
    clearArrangementChildBackground(view);

    GradientDrawable drawable = new GradientDrawable();
    drawable.setColor(color);
    drawable.setCornerRadius(dp(radius));
    // Widths go through px, which rounds to whole pixels: 2 dp at density 2.75 is 5.5, which
    // rounds to 6 px.
    drawable.setStroke(px(borderWidth), borderColor);
    view.setBackground(drawable);

    int paddingPx = px(padding);
    view.setPadding(paddingPx, paddingPx, paddingPx, paddingPx);
    // Unlike SetMargin, this silently skips parents whose layout params carry no margins instead
    // of throwing.
    setUniformMargin(view, margin);
    // The int elevation widens to float; below API 21 nothing happens.
    applyElevation(view, elevation);
  }

  @SimpleFunction(description = "设置组件背景色或渐变背景。colors 传颜色列表：单个颜色为纯色，两个及以上为渐变（从列表第一种渐变到最后一种）。"
      + "orientation 为渐变方向 0-7：0 左到右、1 左下到右上、2 下到上、3 右下到左上、"
      + "4 右到左、5 右上到左下、6 上到下、7 左上到右下。")
  public void SetBgColor(AndroidViewComponent component, YailList colors, int orientation) {
    View view = component.getView();
    clearArrangementChildBackground(view);

    // A null list becomes an empty array, which reaches the exception below.
    int[] values = toColorArray(colors);
    GradientDrawable drawable;
    if (values.length == 1) {
      drawable = new GradientDrawable();
      drawable.setColor(values[0]);
    } else if (values.length >= 2) {
      // The index picks the gradient direction, and the first colour sits at its start: with [red,
      // blue] and 6 (TOP_BOTTOM), red is on top. Out-of-range indexes fall back to left-to-right.
      drawable = new GradientDrawable(orientationFromInt(orientation), values);
      drawable.setGradientType(GradientDrawable.LINEAR_GRADIENT);
    } else {
      throw new IllegalArgumentException("SetBgColor 的颜色列表不能为空。");
    }
    view.setBackground(drawable);
  }

  @SimpleFunction(description = "设置组件圆角，四个角同样大小。radius 为圆角半径，单位 dp。"
      + "无需先设置背景色——组件已有背景时直接在其上加圆角。")
  public void SetRoundCorner(AndroidViewComponent component, int radius) {
    // Reusing an existing GradientDrawable keeps a colour or border set earlier, so corner and
    // border calls build on each other.
    GradientDrawable drawable = ensureModifiableBackground(component);
    drawable.setCornerRadius(dp(radius));
    component.getView().setBackground(drawable);
  }

  @SimpleFunction(description = "设置组件边框。borderWidth 为边框宽度 dp，borderColor 为边框颜色。"
      + "无需先设置背景色——组件已有背景时直接在其上加边框。")
  public void SetBorder(AndroidViewComponent component, int borderWidth, int borderColor) {
    GradientDrawable drawable = ensureModifiableBackground(component);
    drawable.setStroke(px(borderWidth), borderColor);
    component.getView().setBackground(drawable);
  }

  @SimpleFunction(description = "设置组件内边距，四边同样大小，单位 dp。")
  public void SetPadding(AndroidViewComponent component, int padding) {
    View view = component.getView();
    int paddingPx = px(padding);
    view.setPadding(paddingPx, paddingPx, paddingPx, paddingPx);
  }

  @SimpleFunction(description = "设置组件外边距，四边同样大小，单位 dp。要求组件所在父布局支持外边距"
      + "（AI2 的布局容器均支持）。")
  public void SetMargin(AndroidViewComponent component, int margin) {
    View view = component.getView();
    ViewGroup.LayoutParams params = view.getLayoutParams();
    // Only layout params of the margin kind can hold margins, so any other parent is rejected
    // here.
    if (!(params instanceof ViewGroup.MarginLayoutParams)) {
      throw new IllegalArgumentException("SetMargin 需要组件所在父布局支持外边距。");
    }
    ViewGroup.MarginLayoutParams marginParams = (ViewGroup.MarginLayoutParams) params;
    int marginPx = px(margin);
    marginParams.setMargins(marginPx, marginPx, marginPx, marginPx);
    // Re-setting the params makes the parent lay the view out again with the new margins.
    view.setLayoutParams(marginParams);
  }

  @SimpleFunction(description = "设置组件阴影高度，单位 dp（需 Android 5.0 及以上）。")
  public void SetElevation(AndroidViewComponent component, float elevation) {
    applyElevation(component.getView(), elevation);
  }

  @SimpleFunction(description = "设置组件背景图片，并可同时应用边框和圆角。"
      + "imagePath 为素材文件名或本地路径；borderWidth 边框宽度 dp；"
      + "borderColor 边框颜色；radius 圆角半径 dp。")
  public void SetBackgroundImage(AndroidViewComponent component, String imagePath,
      int borderWidth, int borderColor, int radius) {
    try {
      // A read failure surfaces as IOException and is rethrown below as IllegalArgumentException
      // naming the path.
      BitmapDrawable drawable = MediaUtil.getBitmapDrawable(form, imagePath);
      float cornerPx = dp(radius);
      // Corners and border are drawn at the image's own pixel size; the background then stretches
      // to the view, so on screen they scale with that stretch.
      Bitmap bitmap = createRoundedBitmap(drawable.getBitmap(), borderColor, borderWidth,
          new float[] {cornerPx, cornerPx, cornerPx, cornerPx});
      component.getView().setBackground(new BitmapDrawable(context.getResources(), bitmap));
    } catch (IOException e) {
      throw new IllegalArgumentException("SetBackgroundImage 无法读取图片: " + imagePath, e);
    }
  }

  @SimpleFunction(description = "设置文本组件字体。fontName 以 // 开头表示素材字体"
      + "（如 //font.ttf），否则按本地文件路径处理。只能用于标签、按钮、文本输入框等文本类组件。")
  public void SetFont(AndroidViewComponent component, String fontName) {
    TextView textView = requireTextView(component, "SetFont");
    Typeface typeface;
    // "//font.ttf" becomes the asset name "font.ttf".
    if (fontName.startsWith("//")) {
      typeface = loadTypefaceFromAsset(fontName.substring(2));
    } else {
      String path = fontName.toLowerCase().startsWith("file://") ? fontName.substring(7) : fontName;
      typeface = Typeface.createFromFile(path);
    }
    textView.setTypeface(typeface);
    // A new typeface can change the text's measured size, so layout runs again.
    textView.requestLayout();
  }

  @SimpleFunction(description = "设置文本组件的行间距增量，单位为像素。")
  public void SetLineSpace(AndroidViewComponent component, float space) {
    TextView textView = requireTextView(component, "SetLineSpace");
    // A multiplier of 1 leaves the font's own line height unchanged, so only the pixel increment
    // is added: 8 adds 8 px between lines.
    textView.setLineSpacing(space, 1);
  }

  @SimpleFunction(description = "设置文本组件字间距，0 为默认值（需 Android 5.0 及以上）。")
  public void SetLetterSpace(AndroidViewComponent component, float space) {
    TextView textView = requireTextView(component, "SetLetterSpace");
    // Unlike applyElevation, an old platform here throws rather than doing nothing.
    if (Build.VERSION.SDK_INT < 21) {
      throw new IllegalStateException("SetLetterSpace 需要 Android 5.0 及以上。");
    }
    textView.setLetterSpacing(space);
  }

  @SimpleFunction(description = "为任意组件注册点击事件。标签、图片、布局等原本没有点击事件的组件，"
      + "注册后点击时会触发 ComponentClicked 事件。id 为自定义编号（如 1、2、3），"
      + "用于在事件里区分是哪个组件被点击。同一组件重复注册只保留最后一次。")
  public void SetClickable(final AndroidViewComponent component, final int id) {
    // A new listener replaces the old one, so only the last id registered for a view is reported.
    component.getView().setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // Passes the App Inventor component, not the raw View, so blocks can compare it with their
        // own components.
        ComponentClicked(component, id);
      }
    });
  }

  @SimpleFunction(description = "取消组件的点击注册，组件恢复为不可点击。")
  public void RemoveClickable(AndroidViewComponent component) {
    component.getView().setOnClickListener(null);
    // setOnClickListener made the view clickable; undo that so it stops swallowing touches.
    component.getView().setClickable(false);
  }

  @SimpleEvent(description = "点击 SetClickable 注册过的组件时触发。component 为被点击的组件本身，"
      + "id 为注册时传入的编号。")
  public void ComponentClicked(Component component, int id) {
    // Raises the block event with the clicked component and its id.
    EventDispatcher.dispatchEvent(this, "ComponentClicked", component, id);
  }

  @SimpleFunction(description = "设置组件背景是否透明。透明后下层内容（如屏幕背景图）可以透出来，"
      + "常用于 WebView、布局容器等。transparent 为 true 透明，false 恢复白色不透明背景。")
  public void SetTransparent(AndroidViewComponent component, boolean transparent) {
    View view = component.getView();
    // WebView is itself a ViewGroup; this check keeps its first child from being altered.
    if (!(view instanceof WebView)) {
      clearArrangementChildBackground(view);
    }
    view.setBackgroundColor(transparent ? Color.TRANSPARENT : Color.WHITE);
  }

  /**
   * Only the child at index 0 is made transparent; other children keep their backgrounds.
   * Non-group views and empty groups are left as they are.
   */
  private void clearArrangementChildBackground(View view) {
    if (!(view instanceof ViewGroup)) {
      return;
    }
    ViewGroup viewGroup = (ViewGroup) view;
    if (viewGroup.getChildCount() > 0) {
      viewGroup.getChildAt(0).setBackgroundColor(Color.TRANSPARENT);
    }
  }

  /**
   * Returns a GradientDrawable installed on the view. An existing one is reused; a ColorDrawable's
   * colour is copied into a new one; any other background, such as an image from
   * SetBackgroundImage, is replaced by a transparent fill.
   */
  private GradientDrawable ensureModifiableBackground(AndroidViewComponent component) {
    View view = component.getView();
    Drawable drawable = view.getBackground();
    if (drawable instanceof GradientDrawable) {
      return (GradientDrawable) drawable;
    }
    GradientDrawable newDrawable = new GradientDrawable();
    if (drawable instanceof ColorDrawable) {
      newDrawable.setColor(((ColorDrawable) drawable).getColor());
    } else {
      newDrawable.setColor(Color.TRANSPARENT);
    }
    view.setBackground(newDrawable);
    return newDrawable;
  }

  private int[] toColorArray(YailList colors) {
    if (colors == null) {
      return new int[0];
    }
    Object[] values = colors.toArray();
    int[] colorArray = new int[values.length];
    for (int i = 0; i < values.length; i++) {
      try {
        // Colours arrive as numbers and are parsed as doubles, then rounded, so "-1.6777216E7"
        // becomes -16777216; non-numeric text fails.
        colorArray[i] = (int) Math.round(Double.parseDouble(values[i].toString()));
      } catch (NumberFormatException e) {
        throw new IllegalArgumentException("SetBgColor 的颜色列表里含有无效颜色值: " + values[i].toString());
      }
    }
    return colorArray;
  }

  private TextView requireTextView(AndroidViewComponent component, String method) {
    View view = component.getView();
    if (!(view instanceof TextView)) {
      throw new IllegalArgumentException(method + " 只能用于文本类组件。");
    }
    return (TextView) view;
  }

  private void setUniformMargin(View view, int margin) {
    ViewGroup.LayoutParams params = view.getLayoutParams();
    if (!(params instanceof ViewGroup.MarginLayoutParams)) {
      return;
    }
    int marginPx = px(margin);
    ViewGroup.MarginLayoutParams marginParams = (ViewGroup.MarginLayoutParams) params;
    marginParams.setMargins(marginPx, marginPx, marginPx, marginPx);
    view.setLayoutParams(marginParams);
  }

  private void applyElevation(View view, float elevation) {
    // Elevation exists only from API 21; on older devices the call is silently ignored.
    if (Build.VERSION.SDK_INT >= 21) {
      view.setElevation(dp(elevation));
    }
  }

  private GradientDrawable.Orientation orientationFromInt(int value) {
    switch (value) {
      case 1:
        return GradientDrawable.Orientation.BL_TR;
      case 2:
        return GradientDrawable.Orientation.BOTTOM_TOP;
      case 3:
        return GradientDrawable.Orientation.BR_TL;
      case 4:
        return GradientDrawable.Orientation.RIGHT_LEFT;
      case 5:
        return GradientDrawable.Orientation.TR_BL;
      case 6:
        return GradientDrawable.Orientation.TOP_BOTTOM;
      case 7:
        return GradientDrawable.Orientation.TL_BR;
      case 0:
      default:
        return GradientDrawable.Orientation.LEFT_RIGHT;
    }
  }

  private Bitmap createRoundedBitmap(Bitmap srcBitmap, int borderColor, int borderWidthDp,
      float[] cornerRadiiPx) {
    // ARGB_8888 keeps an alpha channel, so pixels outside the rounded corners can stay
    // transparent.
    Bitmap output = Bitmap.createBitmap(srcBitmap.getWidth(), srcBitmap.getHeight(), Bitmap.Config.ARGB_8888);
    Canvas canvas = new Canvas(output);
    Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    Rect rect = new Rect(0, 0, srcBitmap.getWidth(), srcBitmap.getHeight());
    RectF rectF = new RectF(0, 0, srcBitmap.getWidth(), srcBitmap.getHeight());
    Path path = buildRoundedPath(rectF, cornerRadiiPx);

    canvas.drawARGB(0, 0, 0, 0);
    canvas.save();
    // The clip keeps the source pixels inside the rounded outline; restore removes it before the
    // border is stroked.
    canvas.clipPath(path);
    canvas.drawBitmap(srcBitmap, rect, rect, paint);
    canvas.restore();

    if (borderWidthDp > 0) {
      float borderWidthPx = px(borderWidthDp);
      // A stroke is centred on its path, so insetting by half the width keeps it inside the
      // bitmap: a 6 px border is inset 3 px, and a 20 px corner radius shrinks to 17.
      float inset = borderWidthPx / 2f;
      RectF insetRect = new RectF(inset, inset, srcBitmap.getWidth() - inset, srcBitmap.getHeight() - inset);
      Paint strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
      strokePaint.setStyle(Paint.Style.STROKE);
      strokePaint.setColor(borderColor);
      strokePaint.setStrokeWidth(borderWidthPx);
      Path borderPath = buildRoundedPath(insetRect, shrinkRadii(cornerRadiiPx, inset));
      canvas.drawPath(borderPath, strokePaint);
    }
    return output;
  }

  /**
   * Path.addRoundRect takes an x and a y radius for each corner, in the order top-left, top-right,
   * bottom-right, bottom-left, so each given radius is used twice.
   */
  private Path buildRoundedPath(RectF rect, float[] cornerRadiiPx) {
    Path path = new Path();
    float[] radii = new float[] {
        cornerRadiiPx[0], cornerRadiiPx[0],
        cornerRadiiPx[1], cornerRadiiPx[1],
        cornerRadiiPx[2], cornerRadiiPx[2],
        cornerRadiiPx[3], cornerRadiiPx[3]
    };
    path.addRoundRect(rect, radii, Path.Direction.CW);
    return path;
  }

  /**
   * Radii smaller than the inset clamp to 0, leaving a square corner.
   */
  private float[] shrinkRadii(float[] radii, float inset) {
    float[] result = new float[radii.length];
    for (int i = 0; i < radii.length; i++) {
      result[i] = Math.max(0f, radii[i] - inset);
    }
    return result;
  }

  private Typeface loadTypefaceFromAsset(String assetName) {
    // A built app reads the font from its APK assets; only the companion uses the file lookup
    // below.
    if (!isReplForm) {
      return Typeface.createFromAsset(context.getAssets(), assetName);
    }

    File externalFilesDir = context.getExternalFilesDir(null);
    if (externalFilesDir == null) {
      throw new IllegalStateException("无法访问伴侣素材目录。");
    }

    File assetFile;
    // Below API 29, and when the directory path lacks "wxbit", fonts sit under AppInventor/assets;
    // otherwise under assets.
    if (Build.VERSION.SDK_INT < 29 && !externalFilesDir.getPath().contains("wxbit")) {
      assetFile = new File(new File(externalFilesDir, "AppInventor/assets"), assetName);
    } else {
      assetFile = new File(new File(externalFilesDir, "assets"), assetName);
    }
    return Typeface.createFromFile(assetFile);
  }

  /**
   * Rounds the scaled value to the nearest pixel: 3 dp at density 1.5 is 4.5, which becomes 5.
   */
  private int px(double dp) {
    return Math.round(dp(dp));
  }

  /**
   * Plain scaling with no rounding: 10 dp at density 2.0 is 20.0f.
   */
  private float dp(double value) {
    return (float) value * density;
  }
}
