/*
 * Reads and drives the scroll offset of vertical ScrollView and horizontal HorizontalScrollView
 * arrangements, and reports their scrolling as events. Register attaches a Watched listener to the
 * view's tree observer. On each scroll callback it fires ScrollChanged, then fires ReachedStart or
 * ReachedEnd only when the view has just arrived there. Scroll requests are posted to the view so
 * they run after pending layout. Positions cross the block API in density-scaled units rather than
 * pixels.
 */
package com.google.appinventor.components.runtime;

import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.HorizontalScrollView;
import android.widget.ScrollView;

import com.google.appinventor.components.annotations.DesignerComponent;
import com.google.appinventor.components.annotations.SimpleEvent;
import com.google.appinventor.components.annotations.SimpleFunction;
import com.google.appinventor.components.annotations.SimpleObject;
import com.google.appinventor.components.common.ComponentCategory;

import java.util.ArrayList;
import java.util.List;

/**
 * 滚动控制非可视组件。
 *
 * <p>给任意 <code>ScrollView</code>（纵向）/ <code>HorizontalScrollView</code>（横向）
 * 布局（排版块）提供「读取 / 控制滚动位置」的能力：
 * <ul>
 *   <li>注册已有滚动布局后，滚动时触发事件，并通知到达开头 / 末尾（如「滚到底加载更多」）；</li>
 *   <li>随时查询当前滚动位置、平滑滚动到指定位置；</li>
 *   <li>聊天记录列表加一条消息、页面内容变化后，可调用 <code>ScrollToEnd</code> 自动滚到最新一条。</li>
 * </ul>
 */
@DesignerComponent(
    version = ScrollHandler.VERSION,
    description = "滚动控制：读取和控制垂直/水平滚动条布局的滚动位置，"
        + "如聊天记录加一条后自动滚到底部；注册布局后，滚动、到达开头或末尾时触发事件。",
    category = ComponentCategory.LAYOUT,
    nonVisible = true,
    iconName = "images/scrollHandler.png",
    helpUrl = "https://www.appdocs.example/reference/components/layout.html#ScrollHandler"
)
@SimpleObject
public class ScrollHandler extends AndroidNonvisibleComponent implements Component {

  public static final int VERSION = 1;

  // 已注册的滚动布局
  private final List<Watched> watched = new ArrayList<>();
  // 像素 ↔ 逻辑单位的换算比例，使「单位」不随屏幕密度变化
  private final float density;

  public ScrollHandler(ComponentContainer container) {
    super(container.$form());
    // With a density of 2.0, a position of 100 units maps to 200 pixels.
    density = container.$context().getResources().getDisplayMetrics().density;
  }

  @SimpleEvent(
      description = "已注册的滚动布局滚动时触发。位置：垂直布局为纵向位置，水平布局为横向位置。")
  public void ScrollChanged(AndroidViewComponent arrangement, int position) {
    EventDispatcher.dispatchEvent(this, "ScrollChanged", arrangement, position);
  }

  @SimpleEvent(description = "已注册的滚动布局滚动到开头（最上/最左）时触发。")
  public void ReachedStart(AndroidViewComponent arrangement) {
    EventDispatcher.dispatchEvent(this, "ReachedStart", arrangement);
  }

  @SimpleEvent(description = "已注册的滚动布局滚动到末尾（最下/最右）时触发，"
      + "常用于「滚到底加载更多」。")
  public void ReachedEnd(AndroidViewComponent arrangement) {
    EventDispatcher.dispatchEvent(this, "ReachedEnd", arrangement);
  }

  // ============================== 方法 ==============================

  @SimpleFunction(description = "注册一个垂直/水平滚动条布局，之后它滚动时触发本组件的事件。"
      + "可注册多个布局。只调用滚动方法（不需要事件）时无需注册。")
  public void Register(AndroidViewComponent arrangement) {
    ViewGroup view = scrollView(arrangement, "Register");
    if (view == null) {
      return;
    }
    // 已注册则不重复
    for (Watched w : watched) {
      // Views are compared by identity, so registering the same arrangement twice does not attach
      // a second listener that would double every event.
      if (w.view == view) {
        return;
      }
    }
    Watched watchedView = new Watched(arrangement, view);
    // 以当前位置为基准，位置未变化的回调不触发事件
    watchedView.lastPosition = rawPosition(view);
    // Tree observer callbacks are not limited to this view, which is why onScrollChanged ignores
    // calls where this view's position has not moved.
    view.getViewTreeObserver().addOnScrollChangedListener(watchedView);
    watched.add(watchedView);
  }

  @SimpleFunction(description = "平滑滚动到指定位置（0 为开头）。")
  public void ScrollTo(AndroidViewComponent arrangement, int position) {
    final ViewGroup view = scrollView(arrangement, "ScrollTo");
    if (view == null) {
      return;
    }
    // Negative positions clamp to 0. For example, 50 units at density 1.5 gives 75 px, and -10
    // units gives 0.
    final int px = Math.max(0, Math.round(position * density));
    // 放到 post 里，确保新加内容排版后再滚
    view.post(new Runnable() {
      @Override
      public void run() {
        smoothScrollTo(view, px);
      }
    });
  }

  @SimpleFunction(description = "滚动到开头（最上/最左）。")
  public void ScrollToStart(AndroidViewComponent arrangement) {
    // Delegates to ScrollTo, so an invalid arrangement is reported under the name ScrollTo rather
    // than ScrollToStart.
    ScrollTo(arrangement, 0);
  }

  @SimpleFunction(description = "滚动到末尾（最下/最右）。刚往布局里加了组件也能滚到新内容"
      + "（等界面排版完成后再滚）。")
  public void ScrollToEnd(AndroidViewComponent arrangement) {
    final ViewGroup view = scrollView(arrangement, "ScrollToEnd");
    if (view == null) {
      return;
    }
    view.post(new Runnable() {
      @Override
      public void run() {
        // rawMax is read inside the posted runnable, so it measures the content after children
        // added just before the call have been laid out.
        smoothScrollTo(view, rawMax(view));
      }
    });
  }

  @SimpleFunction(description = "返回当前滚动位置（0 为开头）。")
  public int GetScrollPosition(AndroidViewComponent arrangement) {
    ViewGroup view = scrollView(arrangement, "GetScrollPosition");
    // An invalid arrangement yields 0, the same as the start position; only the ErrorOccurred
    // event tells them apart.
    return view == null ? 0 : toUnits(rawPosition(view));
  }

  // ============================== 工具 ==============================

  // curOperation：出错的函数名。为 null 或不是 ScrollView / HorizontalScrollView 都视为无效，
  // 无效时上报 ErrorOccurred 并返回 null。
  private ViewGroup scrollView(AndroidViewComponent arrangement, String curOperation) {
    View view = arrangement == null ? null : arrangement.getView();
    if (!(view instanceof ScrollView) && !(view instanceof HorizontalScrollView)) {
      form.dispatchErrorOccurredEvent(this, curOperation, 4709);
      return null;
    }
    return (ViewGroup) view;
  }

  private static boolean vertical(ViewGroup view) {
    return view instanceof ScrollView;
  }

  private static int rawPosition(ViewGroup view) {
    return vertical(view) ? view.getScrollY() : view.getScrollX();
  }

  private static int rawMax(ViewGroup view) {
    // An empty scroll view has nothing to scroll, so its end is 0.
    if (view.getChildCount() == 0) {
      return 0;
    }
    View child = view.getChildAt(0);
    // The range is the child's size minus the view's inner size. For a 1000 px child in a 400 px
    // view with 10 px top and bottom padding, it is 1000 - 380 = 620; content that fits gives a
    // negative value, which is clamped to 0.
    int max = vertical(view)
        ? child.getHeight() - (view.getHeight() - view.getPaddingTop() - view.getPaddingBottom())
        : child.getWidth() - (view.getWidth() - view.getPaddingLeft() - view.getPaddingRight());
    return Math.max(0, max);
  }

  private static void smoothScrollTo(ViewGroup view, int px) {
    if (view instanceof ScrollView) {
      ((ScrollView) view).smoothScrollTo(0, px);
    } else {
      ((HorizontalScrollView) view).smoothScrollTo(px, 0);
    }
  }

  private int toUnits(int px) {
    // Rounds to the nearest unit, so 3 px at density 2.0 reports 2.
    return Math.round(px / density);
  }

  // ============================== 内部类 ==============================

  private final class Watched implements ViewTreeObserver.OnScrollChangedListener {
    final AndroidViewComponent component;
    final ViewGroup view;
    /**
     * Register overwrites this with the real position before the listener is attached.
     */
    int lastPosition = -1;
    // 到达首/末尾的上一轮状态，用于只在「刚到达」那一刻触发一次
    boolean atStart = true;
    boolean atEnd = false;

    Watched(AndroidViewComponent component, ViewGroup view) {
      this.component = component;
      this.view = view;
    }

    @Override
    public void onScrollChanged() {
      int position = rawPosition(view);
      if (position == lastPosition) {
        return;
      }
      lastPosition = position;
      // Recomputed on every callback because the content size can change between scrolls.
      int max = rawMax(view);
      // ScrollChanged always fires before any reach event for the same movement.
      ScrollChanged(component, toUnits(position));
      boolean nowStart = position <= 0;
      // Requiring max > 0 means content that fits entirely counts only as being at the start,
      // never at the end.
      boolean nowEnd = max > 0 && position >= max;
      // Scrolling 0 → 50 → 0 fires ReachedStart on the return to 0, because atStart was cleared at
      // 50.
      if (nowStart && !atStart) {
        ReachedStart(component);
      }
      if (nowEnd && !atEnd) {
        ReachedEnd(component);
      }
      atStart = nowStart;
      atEnd = nowEnd;
    }
  }
}
