/*
 * Shows a horizontally swiping image carousel inside a FrameLayout that holds a ViewPager and an
 * overlaid row of dots. The image list is the single source of truth: every change detaches the
 * adapter, edits the list, then calls refresh, which reattaches the adapter, restores or resets
 * the page, redraws the dots and restarts the timer. Loop mode multiplies the page count so a
 * one-based image index comes from the pager position modulo the list size. A main-thread Handler
 * reposts autoAdvance, gated by autoPlay, paused and dragging. Images load asynchronously through
 * MediaUtil into a path-keyed cache.
 */
package com.google.appinventor.components.runtime;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.appinventor.components.annotations.Asset;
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
import com.google.appinventor.components.runtime.util.AsyncCallbackPair;
import com.google.appinventor.components.runtime.util.ElementsUtil;
import com.google.appinventor.components.runtime.util.MediaUtil;
import com.google.appinventor.components.runtime.util.YailList;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * 图片轮播：横向滑动切换多张图片，可自动播放、循环播放、显示圆点指示器。
 *
 * <p>图片可以是项目素材文件名、本地路径或 http(s) 网址，异步加载并做内存缓存。
 * 循环通过对图片列表做伪无限分页实现。
 */
@DesignerComponent(version = ImageCarousel.VERSION,
    description = "图片轮播：横向滑动切换多张图片，可自动播放、循环播放、显示圆点指示器。"
        + "图片可以是素材文件名、本地路径或网址；点击图片触发「被点击」事件。",
    category = ComponentCategory.USERINTERFACE,
    helpUrl = "https://docs.example/reference/components/userinterface.html#ImageCarousel",
    iconName = "images/imageCarousel.png")
@SimpleObject
@UsesPermissions(permissionNames = "android.permission.INTERNET")
public class ImageCarousel extends AndroidViewComponent
    implements OnPauseListener, OnResumeListener, OnDestroyListener, OnClearListener {

  public static final int VERSION = 1;

  /** 高度为自动时使用的默认高度（dp） */
  private static final int DEFAULT_HEIGHT_DP = 200;

  /** 循环模式：总数为图片数 × 该倍率，足够用户滑动一阵不触到边界 */
  private static final int LOOP_MULTIPLIER = 1000;

  /**
   * Both come from the container passed to the constructor and are used to create views and to
   * raise error events.
   */
  private final Form form;
  private final Context context;

  /**
   * Returned by getView; the pager fills it and the dots row sits over the pager's bottom edge.
   */
  private final FrameLayout root;
  private final ViewPager pager;
  private final LinearLayout dots;

  /**
   * Bound to the main looper, so autoAdvance runs on the UI thread and can move the pager
   * directly.
   */
  private final Handler handler = new Handler(Looper.getMainLooper());
  private final Adapter adapter = new Adapter();

  // ------------------------------------------------------------------
  // 图片表与缓存
  // ------------------------------------------------------------------
  private final List<String> images = new ArrayList<>();
  /**
   * Keyed by the path string, so duplicate paths share one drawable; only successful, non-null
   * loads are stored, so a failed path is tried again whenever its page is rebuilt.
   */
  private final java.util.Map<String, BitmapDrawable> cache =
      new HashMap<String, BitmapDrawable>();

  // ------------------------------------------------------------------
  // 属性
  // ------------------------------------------------------------------
  private boolean autoPlay = true;
  /**
   * Milliseconds between automatic advances; the setter raises anything below 500 to 500.
   */
  private int interval = 3000;
  private boolean loop = true;
  private boolean showIndicator = true;
  private int indicatorColor = 0xFFFFFFFF;
  private boolean cropToFill = true;

  /**
   * Set by onPause and cleared by onResume; scheduleAutoPlay refuses to post while it is true.
   */
  private boolean paused = false;
  /** 用户正在拖动时暂停自动播放，松手后不因此跳页 */
  private boolean dragging = false;
  /** 上次上报给 PageChanged 的一基序号，避免重复事件 */
  private int lastIndex = 0;

  /**
   * Reposts itself after each run; because scheduleAutoPlay first removes pending copies, at most
   * one advance is queued at a time. While the user drags it skips the page turn but still
   * reschedules.
   */
  private final Runnable autoAdvance = new Runnable() {
    @Override public void run() {
      if (!dragging && images.size() > 1) {
        Next();
      }
      scheduleAutoPlay(); // 每跳完一页再排下一跳；停播/单张时自然停
    }
  };

  public ImageCarousel(ComponentContainer container) {
    super(container);
    form = container.$form();
    context = container.$context();
    final float density = context.getResources().getDisplayMetrics().density;

    // Overrides measuring so a carousel with automatic size gets a usable area instead of
    // depending on ImageView content.
    root = new FrameLayout(context) {
      @Override
      protected void onMeasure(int wSpec, int hSpec) {
        // 高度为自动时使用默认高度（不超过父容器给的上限）；
        // 宽度为自动时按父容器给的宽度精确测量。
        final ViewGroup.LayoutParams lp = getLayoutParams();
        if (lp != null && lp.height == ViewGroup.LayoutParams.WRAP_CONTENT) {
          int def = (int) (DEFAULT_HEIGHT_DP * density);
          if (MeasureSpec.getMode(hSpec) == MeasureSpec.AT_MOST) {
            def = Math.min(def, MeasureSpec.getSize(hSpec));
          }
          hSpec = MeasureSpec.makeMeasureSpec(def, MeasureSpec.EXACTLY);
        }
        // An UNSPECIFIED width spec carries no usable size, so only AT_MOST or EXACTLY widths are
        // turned into an exact parent width.
        if (lp != null && lp.width == ViewGroup.LayoutParams.WRAP_CONTENT
            && MeasureSpec.getMode(wSpec) != MeasureSpec.UNSPECIFIED) {
          wSpec = MeasureSpec.makeMeasureSpec(
              MeasureSpec.getSize(wSpec), MeasureSpec.EXACTLY);
        }
        super.onMeasure(wSpec, hSpec);
      }
    };

    pager = new ViewPager(context);
    pager.setAdapter(adapter);
    pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
      // The pager reports a position that may be far into the looped range; it is mapped back to a
      // one-based image number before comparing. Because refresh stores lastIndex before it moves
      // the pager, a rebuild that lands on the same image raises no PageChanged.
      @Override public void onPageSelected(int position) {
        final int index = realIndex(position) + 1;
        updateDots();
        if (index != lastIndex) {
          lastIndex = index;
          PageChanged(index);
        }
      }

      // Idle and settling both count as not dragging, so any finished or programmatic scroll
      // restarts the full countdown.
      @Override public void onPageScrollStateChanged(int state) {
        dragging = (state == ViewPager.SCROLL_STATE_DRAGGING);
        if (!dragging) {
          scheduleAutoPlay(); // 手动跳页后重新计时
        }
      }
    });
    // The pager is added before the dots, so the dots draw on top of the images.
    root.addView(pager, new FrameLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

    dots = new LinearLayout(context);
    dots.setOrientation(LinearLayout.HORIZONTAL);
    final FrameLayout.LayoutParams dlp = new FrameLayout.LayoutParams(
        ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT,
        Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM);
    dlp.bottomMargin = (int) (8 * density);
    root.addView(dots, dlp);

    // Lifecycle registration lets the timer stop in the background and be cancelled on destroy or
    // clear.
    container.$add(this);
    form.registerForOnPause(this);
    form.registerForOnResume(this);
    form.registerForOnDestroy(this);
    form.registerForOnClear(this);
  }

  @Override
  public View getView() {
    return root;
  }

  // ==================================================================
  // 事件
  // ==================================================================

  @SimpleEvent(description = "点击图片时触发，序号从 1 开始。")
  public void Click(int index) {
    EventDispatcher.dispatchEvent(this, "Click", index);
  }

  @SimpleEvent(description = "切换到另一张图片时触发（滑动、自动播放或代码切换），序号从 1 开始。")
  public void PageChanged(int index) {
    EventDispatcher.dispatchEvent(this, "PageChanged", index);
  }

  @SimpleEvent(description = "某张图片加载失败时触发，如网址无法访问或文件不存在。")
  public void ImageLoadFailed(int index, String path, String message) {
    EventDispatcher.dispatchEvent(this, "ImageLoadFailed", index, path, message);
  }

  // ==================================================================
  // 图片管理
  // ==================================================================

  @SimpleFunction(description = "在末尾追加一张图片：素材文件名、本地路径或网址。")
  public void AddImage(@Asset String path) {
    // A null path is stored as an empty string, which loadInto shows as a blank page;
    // refresh(false) keeps the current image when it is still in range.
    detach();
    images.add(path == null ? "" : path);
    refresh(false);
  }

  @SimpleFunction(description = "把第几张（从 1 开始）图片换成新图片。")
  public void SetImage(int index, @Asset String path) {
    if (!checkIndex("SetImage", index)) {
      return;
    }
    detach();
    // The position is kept, so replacing the visible image reloads it in place.
    images.set(index - 1, path == null ? "" : path);
    refresh(false);
  }

  @SimpleFunction(description = "删除第几张（从 1 开始）图片。")
  public void RemoveImage(int index) {
    if (!checkIndex("RemoveImage", index)) {
      return;
    }
    detach();
    // Removal shifts later indices down, so the view goes back to the first image rather than keep
    // a now different number.
    images.remove(index - 1);
    refresh(true);
  }

  @SimpleFunction(description = "删除全部图片。")
  public void ClearImages() {
    detach();
    images.clear();
    refresh(true);
  }

  @SimpleFunction(description = "切到下一张。开启循环时最后一张之后回到第一张。")
  public void Next() {
    // With fewer than two images there is nothing to switch to.
    final int n = images.size();
    if (n < 2) {
      return;
    }
    final int cur = pager.getCurrentItem();
    // In loop mode the position just increments through the multiplied page range; otherwise the
    // last page stops forward movement.
    if (loop) {
      pager.setCurrentItem(cur + 1, true);
    } else if (cur < n - 1) {
      pager.setCurrentItem(cur + 1, true);
    }
  }

  @SimpleFunction(description = "切到上一张。开启循环时第一张之前回到最后一张。")
  public void Previous() {
    if (images.size() < 2) {
      return;
    }
    final int cur = pager.getCurrentItem();
    // Mirrors Next: in loop mode the position decrements; otherwise the first page stops backward
    // movement.
    if (loop) {
      pager.setCurrentItem(cur - 1, true);
    } else if (cur > 0) {
      pager.setCurrentItem(cur - 1, true);
    }
  }

  // ==================================================================
  // 属性
  // ==================================================================

  @SimpleProperty(category = PropertyCategory.BEHAVIOR,
      description = "图片列表：每项是素材文件名、本地路径或网址。整体替换现有图片。")
  public YailList Images() {
    // A list is built from the stored paths, with null entries already held as empty strings.
    return YailList.makeList(images);
  }

  @SimpleProperty
  public void Images(YailList list) {
    detach();
    images.clear();
    if (list != null) {
      for (Object o : list.toArray()) {
        // Non-string elements are stored through toString, and nulls become empty strings.
        images.add(o == null ? "" : o.toString());
      }
    }
    refresh(true);
  }

  @DesignerProperty(defaultValue = "", editorType = "image_list")
  @SimpleProperty(category = PropertyCategory.BEHAVIOR,
      description = "用英文逗号分隔的图片列表，如 1.jpg,2.jpg,https://example.com/3.png")
  public void ImagesFromString(String text) {
    // The parsed result goes through the list setter, so the same detach, replace and reset steps
    // apply.
    Images(ElementsUtil.elementsFromString(text));
  }

  @SimpleProperty(category = PropertyCategory.BEHAVIOR,
      description = "当前显示第几张，从 1 开始。设置它可直接跳到指定图片。")
  public int CurrentIndex() {
    // Returns 0 for an empty list; otherwise a one-based number, e.g. position 2503 with 5 images
    // gives 3 + 1 = 4.
    return images.isEmpty() ? 0 : realIndex(pager.getCurrentItem()) + 1;
  }

  @SimpleProperty
  public void CurrentIndex(int index) {
    if (!checkIndex("CurrentIndex", index)) {
      return;
    }
    final int n = images.size();
    final int cur = pager.getCurrentItem();
    // Subtracting realIndex gives the start of the current round. Example: 5 images at position
    // 2503, asked for image 2: 2503 - 3 + 1 = 2501, which maps to index 1, so the pager moves a
    // short animated step instead of back to the start.
    final int target = (loop && n > 1)
        ? cur - realIndex(cur) + (index - 1) // 留在当前伪无限轮次，只移位
        : index - 1;
    pager.setCurrentItem(target, true);
  }

  @SimpleProperty(category = PropertyCategory.BEHAVIOR, description = "图片总数。")
  public int Count() {
    return images.size();
  }

  @SimpleProperty(category = PropertyCategory.BEHAVIOR, description = "是否自动播放。")
  public boolean AutoPlay() {
    return autoPlay;
  }

  @DesignerProperty(defaultValue = "True",
      editorType = PropertyTypeConstants.PROPERTY_TYPE_BOOLEAN)
  @SimpleProperty
  public void AutoPlay(boolean enabled) {
    autoPlay = enabled;
    scheduleAutoPlay();
  }

  @SimpleProperty(category = PropertyCategory.BEHAVIOR,
      description = "自动播放的间隔，单位毫秒，最小 500。")
  public int Interval() {
    return interval;
  }

  @DesignerProperty(defaultValue = "3000",
      editorType = PropertyTypeConstants.PROPERTY_TYPE_NON_NEGATIVE_INTEGER)
  @SimpleProperty
  public void Interval(int ms) {
    // Example: 100 becomes 500, and 3000 stays 3000; the running timer is restarted with the new
    // value.
    interval = Math.max(500, ms);
    scheduleAutoPlay();
  }

  @SimpleProperty(category = PropertyCategory.BEHAVIOR,
      description = "是否循环：最后一张之后接第一张，可以一直朝同一方向滑。")
  public boolean Loop() {
    return loop;
  }

  @DesignerProperty(defaultValue = "True",
      editorType = PropertyTypeConstants.PROPERTY_TYPE_BOOLEAN)
  @SimpleProperty
  public void Loop(boolean enabled) {
    // Without this check, setting the same value would still rebuild the pages and reset the
    // position.
    if (this.loop == enabled) {
      return;
    }
    // The page count and positions change meaning between modes, so the one-based number is read
    // before the switch and restored afterward with jumpTo, which places it inside the middle
    // round that refresh chose.
    final int index = CurrentIndex(); // 切换模式前记下一基序号
    detach();
    this.loop = enabled;
    refresh(true); // 先回到第一张，再跳回原序号
    if (index > 0) {
      jumpTo(index);
    }
  }

  @SimpleProperty(category = PropertyCategory.APPEARANCE, description = "是否在底部显示圆点指示器。")
  public boolean ShowIndicator() {
    return showIndicator;
  }

  @DesignerProperty(defaultValue = "True",
      editorType = PropertyTypeConstants.PROPERTY_TYPE_BOOLEAN)
  @SimpleProperty
  public void ShowIndicator(boolean show) {
    showIndicator = show;
    updateDots();
  }

  @SimpleProperty(category = PropertyCategory.APPEARANCE,
      description = "圆点指示器的颜色（当前页不透明，其余半透明）。")
  public int IndicatorColor() {
    return indicatorColor;
  }

  @DesignerProperty(defaultValue = "&HFFFFFFFF",
      editorType = PropertyTypeConstants.PROPERTY_TYPE_COLOR)
  @SimpleProperty
  public void IndicatorColor(int color) {
    indicatorColor = color;
    updateDots();
  }

  @SimpleProperty(category = PropertyCategory.APPEARANCE,
      description = "为真时图片裁切铺满整个区域；为假时完整显示图片（可能留边）。")
  public boolean CropToFill() {
    return cropToFill;
  }

  @DesignerProperty(defaultValue = "True",
      editorType = PropertyTypeConstants.PROPERTY_TYPE_BOOLEAN)
  @SimpleProperty
  public void CropToFill(boolean crop) {
    // Pages are rebuilt because the scale type is only applied when instantiateItem creates each
    // ImageView; the current image is kept.
    detach();
    cropToFill = crop;
    refresh(false);
  }

  // ==================================================================
  // 生命周期：切到后台停止自动播放
  // ==================================================================

  @Override
  public void onPause() {
    paused = true;
    // Cancels any queued advance; onResume is the path that starts it again.
    handler.removeCallbacks(autoAdvance);
  }

  @Override
  public void onResume() {
    paused = false;
    scheduleAutoPlay();
  }

  @Override
  public void onDestroy() {
    handler.removeCallbacks(autoAdvance);
  }

  @Override
  public void onClear() {
    // Clearing the form stops the timer the same way destroy does.
    onDestroy();
  }

  // ==================================================================
  // 内部实现
  // ==================================================================

  /** 检查一基下标，越界时报错（错误号 4708） */
  private boolean checkIndex(String function, int index) {
    // Valid numbers run from 1 to the image count, so every index fails on an empty list; on
    // failure an error event carries the function name, the bad index and the count.
    if (index >= 1 && index <= images.size()) {
      return true;
    }
    form.dispatchErrorOccurredEvent(this, function,
        4708, index, images.size());
    return false;
  }

  /** 把 pager 的伪位置映射回图片下标 */
  private int realIndex(int position) {
    final int n = images.size();
    // The double modulo keeps the result in 0..n-1 even for negative input: position -1 with 5
    // images gives ((-1 % 5) + 5) % 5 = 4.
    return n == 0 ? 0 : ((position % n) + n) % n;
  }

  /** 跳到指定一基序号，不带动画；循环模式下只在当前伪无限轮次内移位 */
  private void jumpTo(int index) {
    final int n = images.size();
    final int cur = pager.getCurrentItem();
    // Same round-preserving arithmetic as the CurrentIndex setter, but the move is immediate
    // rather than animated.
    final int target = (loop && n > 1)
        ? cur - realIndex(cur) + (index - 1)
        : index - 1;
    pager.setCurrentItem(target, false);
  }

  /** 摘下 Adapter，让 PagerAdapter 失效前先把 ViewPager 里的页面视图清干净 */
  private void detach() {
    pager.setAdapter(null);
  }

  /** 图片集或模式变化后重装 Adapter：总数、起点、圆点、自动播放 */
  private void refresh(boolean resetPosition) {
    // Reattaching the adapter loses the pager's position, so the last reported one-based number is
    // read first.
    final int keep = lastIndex(); // Adapter 换新会丢位置，先记住
    pager.setAdapter(adapter);
    final int n = images.size();
    if (n > 0) {
      // The kept number is used only when not resetting and it is still within 1..n; e.g. a kept 4
      // after the list shrinks to 3 falls back to 1.
      final int index = (resetPosition || keep < 1 || keep > n) ? 1 : keep;
      // 循环时落在伪无限中段，否则一下子就在最边上
      final int base = (loop && n > 1) ? n * (LOOP_MULTIPLIER / 2) : 0;
      // Stored before moving the pager so the selection caused by setCurrentItem raises no
      // PageChanged for the same image.
      lastIndex = index;
      pager.setCurrentItem(base + index - 1, false);
    } else {
      lastIndex = 0;
    }
    updateDots();
    scheduleAutoPlay();
  }

  private int lastIndex() {
    return lastIndex;
  }

  private void scheduleAutoPlay() {
    // Removing first guarantees one pending advance and restarts the countdown from zero on every
    // call.
    handler.removeCallbacks(autoAdvance);
    if (autoPlay && !paused && images.size() > 1) {
      handler.postDelayed(autoAdvance, interval);
    }
  }

  private void updateDots() {
    final int n = images.size();
    // The dots are rebuilt from scratch on each call, so their count always matches the current
    // list.
    dots.removeAllViews();
    dots.setVisibility(showIndicator && n > 1 ? View.VISIBLE : View.GONE);
    if (!showIndicator || n < 2) {
      return;
    }
    final float density = context.getResources().getDisplayMetrics().density;
    final int size = (int) (7 * density);
    final int gap = (int) (3 * density);
    // The highlighted dot follows the pager position mapped back to an image index, so it is
    // correct in both loop and non-loop modes.
    final int current = realIndex(pager.getCurrentItem());
    for (int i = 0; i < n; i++) {
      final View dot = new View(context);
      final GradientDrawable shape = new GradientDrawable();
      shape.setShape(GradientDrawable.OVAL);
      shape.setColor(indicatorColor);
      dot.setBackground(shape);
      // Every dot uses the same color; only opacity marks the current one, fully opaque versus
      // 0.45.
      dot.setAlpha(i == current ? 1.0f : 0.45f);
      final LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(size, size);
      lp.leftMargin = gap;
      lp.rightMargin = gap;
      dots.addView(dot, lp);
    }
  }

  /** 取图并显示；结果先入缓存，回调时页面可能已滚走，靠 View.getTag() 比对定位 */
  private void loadInto(final ImageView view, final int index, final String path) {
    // A cached drawable is set synchronously so a rebuilt page shows its image at once.
    final BitmapDrawable cached = cache.get(path);
    if (cached != null) {
      view.setImageDrawable(cached); // 命中则同步铺上，防闪黑
      return;
    }
    // Clears any previous drawable before a load starts; an empty path then stops here, leaving a
    // blank page without raising a failure event.
    view.setImageDrawable(null);
    if (path.isEmpty()) {
      return;
    }
    MediaUtil.getBitmapDrawableAsync(form, path, new AsyncCallbackPair<BitmapDrawable>() {
      @Override public void onSuccess(final BitmapDrawable result) {
        // The result is handled on the UI thread before views are touched or events are raised.
        form.runOnUiThread(new Runnable() {
          @Override public void run() {
            // A null result is reported as a failure with a fixed message and is not cached.
            if (result == null) {
              ImageCarousel.this.ImageLoadFailed(index + 1, path, "图片为空");
              return;
            }
            // The drawable is cached even if the view is no longer shown, so a later page for the
            // same path appears immediately.
            cache.put(path, result);
            if (path.equals(view.getTag())) {
              view.setImageDrawable(result);
            }
          }
        });
      }

      @Override public void onFailure(final String error) {
        form.runOnUiThread(new Runnable() {
          @Override public void run() {
            // A null error message is passed on as an empty string so the event always receives
            // text.
            ImageCarousel.this.ImageLoadFailed(index + 1, path, error == null ? "" : error);
          }
        });
      }
    });
  }

  private class Adapter extends PagerAdapter {
    @Override public int getCount() {
      final int n = images.size();
      // Example: 3 images in loop mode give 3000 pages; a single image gives 1 page, since one
      // image cannot wrap.
      return (loop && n > 1) ? n * LOOP_MULTIPLIER : n;
    }

    @Override public boolean isViewFromObject(View view, Object object) {
      return view == object;
    }

    // 所有页面都视为已失效，数据变化时一律重建
    @Override public int getItemPosition(Object object) {
      return POSITION_NONE;
    }

    @Override public Object instantiateItem(ViewGroup container, int position) {
      // Maps the looped position back to the list so every round reuses the same paths.
      final int index = realIndex(position);
      final String path = images.get(index);
      final ImageView view = new ImageView(context);
      view.setScaleType(cropToFill ? ImageView.ScaleType.CENTER_CROP
          : ImageView.ScaleType.FIT_CENTER);
      view.setTag(path);
      view.setOnClickListener(new View.OnClickListener() {
        @Override public void onClick(View v) {
          // The zero-based index captured when the page is created is reported one-based.
          ImageCarousel.this.Click(index + 1);
        }
      });
      loadInto(view, index, path);
      container.addView(view, new ViewGroup.LayoutParams(
          ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
      // The view itself serves as the page key, which is what isViewFromObject compares.
      return view;
    }

    @Override public void destroyItem(ViewGroup container, int position, Object object) {
      // Removing the view is the counterpart of the addView in instantiateItem.
      container.removeView((View) object);
    }
  }
}
