/*
 * Draws a circular progress ring with a centred number into an App Inventor Image component's
 * ImageView, and can clear it again. The public draw blocks all funnel into drawInternal:
 * DrawDefault and Draw take integer colours, while CircleImageBar first turns colour strings into
 * integers with parseColor. drawInternal clamps its inputs, paints a track circle, a progress arc
 * and the label onto a new bitmap, and shows it. Success is reported through the Drawn event and
 * bad input through ErrorOccurred. No state is kept between calls.
 */
package cn.telralix.CircleProgressBar;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.widget.ImageView;

import com.google.appinventor.components.annotations.DesignerComponent;
import com.google.appinventor.components.annotations.SimpleEvent;
import com.google.appinventor.components.annotations.SimpleFunction;
import com.google.appinventor.components.annotations.SimpleObject;
import com.google.appinventor.components.common.ComponentCategory;
import com.google.appinventor.components.runtime.AndroidNonvisibleComponent;
import com.google.appinventor.components.runtime.ComponentContainer;
import com.google.appinventor.components.runtime.EventDispatcher;
import com.google.appinventor.components.runtime.Image;

@DesignerComponent(
    version = CircleProgressBar.VERSION,
    versionName = "1.0",
    description = "在图像组件上绘制圆形进度条，支持进度、颜色、尺寸、线宽和文字大小设置。",
    category = ComponentCategory.EXTENSION,
    nonVisible = true,
    iconName = "aiwebres/icon.png",
    helpUrl = "https://www.docs.example/reference/extensions/CircleProgressBar.html")
@SimpleObject(external = true)
public class CircleProgressBar extends AndroidNonvisibleComponent {

  public static final int VERSION = 1;

  /**
   * DEFAULT_SIZE is also the fixed bitmap size for CircleImageBar, and the colour defaults are
   * what parseColor falls back to.
   */
  private static final int DEFAULT_SIZE = 300;
  private static final int DEFAULT_STROKE_WIDTH = 10;
  private static final int DEFAULT_TEXT_SIZE = 42;
  private static final int DEFAULT_PROGRESS_COLOR = 0xFF2196F3;
  private static final int DEFAULT_TRACK_COLOR = 0xFFE0E0E0;
  private static final int DEFAULT_TEXT_COLOR = 0xFF212121;

  public CircleProgressBar(ComponentContainer container) {
    super(container.$form());
  }

  @SimpleEvent(description = "圆形进度条绘制完成后触发。")
  public void Drawn(int progress) {
    EventDispatcher.dispatchEvent(this, "Drawn", progress);
  }

  @SimpleEvent(description = "绘制失败时触发。")
  public void ErrorOccurred(String functionName, String message) {
    EventDispatcher.dispatchEvent(this, "ErrorOccurred", functionName, message);
  }

  @SimpleFunction(description = "使用默认样式绘制圆形进度条。progress 范围为 0 到 100。")
  public void DrawDefault(Image image, int progress) {
    // showPercent is true here, so the label gets a trailing percent sign.
    Draw(image, progress, DEFAULT_SIZE, DEFAULT_STROKE_WIDTH, DEFAULT_PROGRESS_COLOR, DEFAULT_TRACK_COLOR,
        DEFAULT_TEXT_COLOR, DEFAULT_TEXT_SIZE, true);
  }

  @SimpleFunction(description = "在图像组件上绘制圆形进度条。颜色参数使用 App Inventor 颜色值。")
  public void Draw(Image image, int progress, int size, int strokeWidth, int progressColor,
      int trackColor, int textColor, int textSize, boolean showPercent) {
    drawInternal("Draw", image, progress, size, strokeWidth, progressColor, trackColor, textColor,
        textSize, showPercent);
  }

  @SimpleFunction(description = "清空图像组件上由本扩展设置的进度图。")
  public void Clear(Image image) {
    // Only an Image whose view is an ImageView is cleared; anything else, including null, raises
    // ErrorOccurred instead.
    if (image != null && image.getView() instanceof ImageView) {
      ((ImageView) image.getView()).setImageDrawable(null);
      return;
    }
    ErrorOccurred("Clear", "需要传入图像组件。");
  }

  @SimpleFunction(description = "在图像组件上绘制圆形进度条。颜色参数可传入 #RRGGBB、#AARRGGBB 或 Android 颜色名称。")
  public void CircleImageBar(Image image, int progress, String textColor, String progressColor,
      int strokeWidth, int textSize, String trackColor) {
    // Each unparsable colour raises its own ErrorOccurred and falls back to its default, so one
    // call can fire up to three errors and still draw.
    int textColorValue = parseColor(textColor, DEFAULT_TEXT_COLOR);
    int progressColorValue = parseColor(progressColor, DEFAULT_PROGRESS_COLOR);
    int trackColorValue = parseColor(trackColor, DEFAULT_TRACK_COLOR);
    // The size is always DEFAULT_SIZE and showPercent is false, so the label is the bare number.
    drawInternal("CircleImageBar", image, progress, DEFAULT_SIZE, strokeWidth, progressColorValue,
        trackColorValue, textColorValue, textSize, false);
  }

  private void drawInternal(String functionName, Image image, int progress, int size, int strokeWidth,
      int progressColor, int trackColor, int textColor, int textSize, boolean showPercent) {
    if (image == null || !(image.getView() instanceof ImageView)) {
      ErrorOccurred(functionName, "需要传入图像组件。");
      return;
    }

    // Example: size 20 becomes 40, and a strokeWidth of 50 is then capped at 40 / 2 = 20. A
    // progress of 150 becomes 100 and -5 becomes 0.
    int safeSize = Math.max(40, size);
    int safeStrokeWidth = Math.max(1, Math.min(strokeWidth, safeSize / 2));
    int safeTextSize = Math.max(1, textSize);
    int safeProgress = Math.max(0, Math.min(100, progress));

    Bitmap bitmap = Bitmap.createBitmap(safeSize, safeSize, Bitmap.Config.ARGB_8888);
    Canvas canvas = new Canvas(bitmap);
    Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    float center = safeSize / 2f;
    // The stroke is centred on the path, so half the width is taken off the radius. For size 300
    // and stroke 10, the radius is 145 and the outer edge of the stroke lands exactly on the
    // bitmap edge.
    float radius = (safeSize - safeStrokeWidth) / 2f;
    RectF arcRect = new RectF(center - radius, center - radius, center + radius, center + radius);

    paint.setStyle(Paint.Style.STROKE);
    paint.setStrokeCap(Paint.Cap.ROUND);
    paint.setStrokeWidth(safeStrokeWidth);
    paint.setColor(trackColor);
    canvas.drawCircle(center, center, radius, paint);

    paint.setColor(progressColor);
    // Example: progress 25 gives a 90 degree sweep. It starts at -90, which is the top of the
    // circle, and runs clockwise.
    float sweep = 360f * safeProgress / 100f;
    canvas.drawArc(arcRect, -90f, sweep, false, paint);

    // Text has to be filled, not stroked, so the style and stroke width are reset after the ring
    // is drawn.
    paint.setStyle(Paint.Style.FILL);
    paint.setStrokeWidth(1f);
    paint.setTextAlign(Paint.Align.CENTER);
    paint.setTextSize(safeTextSize);
    paint.setColor(textColor);

    // Baseline that centres the text vertically in the circle.
    Paint.FontMetrics fm = paint.getFontMetrics();
    // Ascent is negative. With ascent -40 and descent 10, textY is center + 15.
    float textY = center - (fm.ascent + fm.descent) / 2f;
    String label = showPercent ? safeProgress + "%" : String.valueOf(safeProgress);
    canvas.drawText(label, center, textY, paint);

    ((ImageView) image.getView()).setImageBitmap(bitmap);
    Drawn(safeProgress);
  }

  /**
   * Null or blank input returns the default silently, without raising an error.
   */
  private int parseColor(String color, int defaultValue) {
    if (color == null || color.trim().isEmpty()) {
      return defaultValue;
    }
    try {
      return Color.parseColor(color.trim());
    } catch (IllegalArgumentException e) {
      // The error always names CircleImageBar, since that is the only caller.
      ErrorOccurred("CircleImageBar", "颜色格式无效：" + color);
      return defaultValue;
    }
  }
}
