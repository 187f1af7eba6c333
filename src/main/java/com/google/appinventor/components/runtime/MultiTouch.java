/*
 * Tracks fingers on registered components and turns raw touch events into block events. Register
 * attaches a listener (a Canvas gesture hook or a wrapping OnTouchListener), and every event goes
 * to handle. handle looks up the component's Tracker, feeds its GestureDetector for swipe,
 * double-tap and long-press, and updates the tracker's pointer map to fire TouchDown, TouchMoving
 * and TouchUp. The two oldest pointers form a pair whose distance and angle, compared with their
 * values when the pair formed, drive Pinched and Rotated. PointerCount, PointerX and PointerY read
 * the same pointer map, and Enabled gates handle and clears that state.
 */
package com.google.appinventor.components.runtime;

import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnTouchListener;

import com.google.appinventor.components.annotations.DesignerComponent;
import com.google.appinventor.components.annotations.DesignerProperty;
import com.google.appinventor.components.annotations.PropertyCategory;
import com.google.appinventor.components.annotations.SimpleEvent;
import com.google.appinventor.components.annotations.SimpleFunction;
import com.google.appinventor.components.annotations.SimpleObject;
import com.google.appinventor.components.annotations.SimpleProperty;
import com.google.appinventor.components.common.ComponentCategory;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Component that tracks multiple fingers on other components: down/move/up events
 * for up to 10 pointers with pointer ids and coordinates, plus gestures
 * (swipe, double-tap, long-press, pinch, rotate).
 */
@DesignerComponent(version = MultiTouch.VERSION,
    category = ComponentCategory.ANIMATION,
    description = "多点触控：同时追踪最多 10 个触摸点（按下、移动、松开，带触摸点序号和坐标），"
        + "并识别滑动、双击、长按、双指缩放、双指旋转。可用于画布（左右互搏、双人游戏、缩放旋转）、"
        + "按钮（多键同时按、分区控制）、图像和布局。",
    nonVisible = true,
    iconName = "images/multiTouch.png",
    helpUrl = "https://www.docs.example/reference/components/animation.html#MultiTouch")
@SimpleObject
public class MultiTouch extends AndroidNonvisibleComponent implements Component {

  /** The current version number. */
  public static final int VERSION = 1;

  /** Touch-point numbers run from 1 to this value. */
  static final int MAX_POINTERS = 10;

  /** Minimum velocity (dp/s) at which a fling counts as a swipe. */
  static final float SWIPE_MIN_VELOCITY = 100f;

  /** Minimum distance (dp) a fling must travel to count as a swipe. */
  static final float SWIPE_MIN_DISTANCE = 50f;

  /** Pinch re-fires only when the scale changes by at least this much. */
  static final float PINCH_MIN_CHANGE = 0.01f;

  /** Rotate re-fires only when the angle changes by at least this many degrees. */
  static final float ROTATE_MIN_CHANGE = 0.5f;

  /** Tracking state per registered component. */
  private final Map<AndroidViewComponent, Tracker> trackers =
      new HashMap<AndroidViewComponent, Tracker>();

  /**
   * Checked at the top of handle; while false no event of any kind fires, including gesture
   * callbacks, because the detector is fed only after this check.
   */
  private boolean enabled = true;

  public MultiTouch(ComponentContainer container) {
    super(container.$form());
  }

  // ---------------------------------------------------------------- Events

  @SimpleEvent(description = "手指在已注册的组件上按下时触发。触摸点序号从 1 开始："
      + "按下时分配当前最小的空闲序号，松开时回收，按住移动期间不变。坐标相对组件左上角。")
  public void TouchDown(AndroidViewComponent component, int pointerId, float x, float y) {
    // Each event method only forwards its arguments to the dispatcher, so the internal code calls
    // these methods to raise the matching block events.
    EventDispatcher.dispatchEvent(this, "TouchDown", component, pointerId, x, y);
  }

  @SimpleEvent(description = "按住的触摸点移动时触发"
      + "（每个移动了的触摸点各触发一次）。"
      + "起点是它按下的位置，前点是上一次的位置，当前点是现在的位置。")
  public void TouchMoving(AndroidViewComponent component, int pointerId,
      float startX, float startY, float prevX, float prevY, float currentX, float currentY) {
    // startX and startY come from slots 2 and 3 of the pointer's array, which hold the down
    // position and are never overwritten.
    EventDispatcher.dispatchEvent(this, "TouchMoving", component, pointerId,
        startX, startY, prevX, prevY, currentX, currentY);
  }

  @SimpleEvent(description = "触摸点松开（或触摸被系统取消）时触发，之后它的序号被回收。")
  public void TouchUp(AndroidViewComponent component, int pointerId, float x, float y) {
    EventDispatcher.dispatchEvent(this, "TouchUp", component, pointerId, x, y);
  }

  @SimpleEvent(description = "单指快速滑过时触发。方向为 left（向左）、right（向右）、"
      + "up（向上）或 down（向下）。")
  public void Swiped(AndroidViewComponent component, String direction) {
    EventDispatcher.dispatchEvent(this, "Swiped", component, direction);
  }

  @SimpleEvent(description = "双击时触发，坐标为第二次点击的位置。")
  public void DoubleTapped(AndroidViewComponent component, float x, float y) {
    EventDispatcher.dispatchEvent(this, "DoubleTapped", component, x, y);
  }

  @SimpleEvent(description = "长按时触发（手指按住不动约半秒）。")
  public void LongPressed(AndroidViewComponent component, float x, float y) {
    EventDispatcher.dispatchEvent(this, "LongPressed", component, x, y);
  }

  @SimpleEvent(description = "双指缩放时触发。缩放倍数相对双指手势开始时计算："
      + "大于 1 为张开放大，小于 1 为捏合缩小，可直接乘到原尺寸上；"
      + "中心为两指中点。")
  public void Pinched(AndroidViewComponent component, float scale,
      float focusX, float focusY) {
    EventDispatcher.dispatchEvent(this, "Pinched", component, scale, focusX, focusY);
  }

  @SimpleEvent(description = "双指旋转时触发。角度相对双指手势开始时计算，顺时针为正，"
      + "范围 -180 到 180，可直接加到原角度上。")
  public void Rotated(AndroidViewComponent component, float angle) {
    EventDispatcher.dispatchEvent(this, "Rotated", component, angle);
  }

  // ------------------------------------------------------------- Functions

  @SimpleFunction(description = "注册要追踪触摸的组件：画布、按钮、图像、布局等可见组件，"
      + "可注册多个。一般在屏幕初始化时调用。滑动条和 Web浏览框 不支持"
      + "（它们自己要处理触摸）。")
  public void Register(AndroidViewComponent component) {
    // Registering the same component twice is ignored, so a second call cannot install a second
    // listener or reset the existing Tracker.
    if (component == null || trackers.containsKey(component)) {
      return;  // null or already registered
    }
    // These are rejected with an error event before anything is stored, so no Tracker or listener
    // exists for them.
    if (component instanceof Slider || component instanceof WebViewer) {
      form.dispatchErrorOccurredEvent(this, "Register", 4710);
      return;
    }
    trackers.put(component, new Tracker(component));

    if (component instanceof Canvas) {
      final Canvas canvas = (Canvas) component;
      // The Canvas keeps its own touch handling; the hook is added through its gesture-detector
      // registration instead of replacing its touch listener, and returning true reports the event
      // as used.
      canvas.registerCustomGestureDetector(new Canvas.ExtensionGestureDetector() {
        @Override
        public boolean onTouchEvent(MotionEvent event) {
          handle(canvas, event);
          return true;
        }
      });
    } else {
      // Generic: wrap the component's own OnTouchListener (if any) so its behaviour is
      // kept; clickable views still get the event when nothing consumed it.
      final AndroidViewComponent target = component;
      // Only the component's own listener is wrapped, and only when the component itself
      // implements OnTouchListener.
      final OnTouchListener listener =
          (component instanceof OnTouchListener) ? (OnTouchListener) component : null;
      component.getView().setOnTouchListener(new OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
          // The wrapped listener runs first, so its behaviour sees the event before the
          // multi-touch events fire.
          boolean handled = listener != null && listener.onTouch(v, event);
          handle(target, event);
          // Returning true for non-clickable views keeps the move and up events coming after the
          // down event; for clickable views false lets the view's own touch handling run, which
          // keeps the click and still receives the rest of the stream.
          return handled || !v.isClickable();
        }
      });
    }
  }

  @SimpleFunction(description = "返回当前有几个触摸点按在这个组件上。")
  public int PointerCount(AndroidViewComponent component) {
    Tracker tracker = trackers.get(component);
    // Unregistered components report 0 rather than failing.
    return tracker == null ? 0 : tracker.pointers.size();
  }

  @SimpleFunction(description = "返回某个触摸点当前的 X 坐标；它没按在这个组件上时返回 -1。"
      + "适合在计时器里轮询。")
  public float PointerX(AndroidViewComponent component, int pointerId) {
    float[] p = position(component, pointerId);
    // Returns -1 when the component is not registered or that pointer is not down; toUnits never
    // yields a negative value, so -1 cannot be a real coordinate.
    return p == null ? -1f : p[0];
  }

  @SimpleFunction(description = "返回某个触摸点当前的 Y 坐标；它没按在这个组件上时返回 -1。"
      + "适合在计时器里轮询。")
  public float PointerY(AndroidViewComponent component, int pointerId) {
    float[] p = position(component, pointerId);
    return p == null ? -1f : p[1];
  }

  // ---------------------------------------------------------------- Props

  @SimpleProperty(category = PropertyCategory.BEHAVIOR,
      description = "是否启用多点触控与手势识别。关闭时不触发任何事件，并清空已按着的触摸点记录"
          + "（不补发松开事件）。")
  public boolean Enabled() {
    return enabled;
  }

  @DesignerProperty(editorType = DesignerProperty.PROPERTY_TYPE_BOOLEAN,
      defaultValue = "True")
  @SimpleProperty
  public void Enabled(boolean enabled) {
    this.enabled = enabled;
    if (!enabled) {
      // Clearing pairA ends any active pinch or rotate, so the next two fingers start a fresh pair
      // with scale 1 and angle 0 instead of resuming old baselines.
      for (Tracker tracker : trackers.values()) {
        tracker.pointers.clear();
        tracker.pairA = 0;
      }
    }
  }

  // ------------------------------------------------------------- Internals

  /** Per-component tracking state. */
  private final class Tracker {
    final AndroidViewComponent component;
    /**
     * Fed every event in handle before the pointer bookkeeping; each Tracker has its own detector,
     * so taps and flings are recognized per component.
     */
    final GestureDetector gestures;

    // pointerId -> {x, y, startX, startY}; insertion ordered, so the first two keys
    // are the oldest pointers and form the pinch/rotate pair
    final Map<Integer, float[]> pointers = new LinkedHashMap<Integer, float[]>();

    // Active pinch/rotate pair: the two oldest pointers; 0 until 2+ are down
    int pairA = 0;
    /**
     * Meaningful only while pairA is non-zero, which is the only field checked for an active pair;
     * 0 can mark no pair because touch-point numbers start at 1.
     */
    int pairB = 0;
    float baseDistance;      // pair distance when the gesture started
    float baseAngle;         // degrees when the gesture started
    /**
     * Reset to 1 and 0 whenever a pair forms, so the first event needs a 0.01 scale or 0.5 degree
     * change from the start.
     */
    float lastScale = 1f;    // last fired values, to gate re-fires
    float lastAngle = 0f;

    // Set once a pinch/rotate pair has formed during the current gesture;
    // suppresses swipes for that gesture.
    boolean hadPair = false;

    Tracker(AndroidViewComponent component) {
      this.component = component;
      this.gestures = new GestureDetector(form, new GestureDetector.SimpleOnGestureListener() {
        @Override
        public boolean onDown(MotionEvent event) {
          return true;  // required for later gesture callbacks to fire
        }

        @Override
        public boolean onDoubleTap(MotionEvent event) {
          // The block event is raised in onDoubleTapEvent instead, where the action of each event
          // can be checked.
          return true;
        }

        @Override
        public boolean onDoubleTapEvent(MotionEvent event) {
          // onDoubleTapEvent also receives the second tap's move and up events; firing only on its
          // down raises DoubleTapped once per double tap, at the second tap's position.
          if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            DoubleTapped(component, toUnits(event.getX()), toUnits(event.getY()));
          }
          return true;
        }

        @Override
        public void onLongPress(MotionEvent event) {
          LongPressed(component, toUnits(event.getX()), toUnits(event.getY()));
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2,
                               float velocityX, float velocityY) {
          // A missing start or end event cannot be measured, and any gesture that formed a
          // two-finger pair counts as pinch or rotate, not a swipe.
          if (e1 == null || e2 == null || hadPair) {
            return false;
          }
          // Distances and velocities are divided by density so they compare against the dp
          // thresholds.
          float density = form.deviceDensity();
          float dx = (e2.getX() - e1.getX()) / density;
          float dy = (e2.getY() - e1.getY()) / density;
          float distance, velocity;
          String direction;
          // The larger axis decides the direction and a tie goes to horizontal. Example at density
          // 2: a fling moving 120 px right and 40 px down gives dx 60 and dy 20, so the horizontal
          // branch runs; velocityX 300 px/s becomes 150, both thresholds pass, and Swiped reports
          // right.
          if (Math.abs(dx) >= Math.abs(dy)) {
            distance = Math.abs(dx);
            velocity = Math.abs(velocityX) / density;
            direction = dx > 0 ? "right" : "left";
          } else {
            distance = Math.abs(dy);
            velocity = Math.abs(velocityY) / density;
            // Screen y grows downward, so a positive dy is a downward swipe.
            direction = dy > 0 ? "down" : "up";
          }
          if (distance < SWIPE_MIN_DISTANCE || velocity < SWIPE_MIN_VELOCITY) {
            return false;
          }
          Swiped(component, direction);
          return true;
        }
      });
    }
  }

  /** Returns {x, y, startX, startY} for a pointer that is down on {@code component}. */
  private float[] position(AndroidViewComponent component, int pointerId) {
    Tracker tracker = trackers.get(component);
    // The returned array is the live one stored in the map, so callers must only read it.
    return tracker == null ? null : tracker.pointers.get(pointerId);
  }

  /** Native MotionEvent coordinates -> component units, clamped at 0. */
  private float toUnits(float nativeValue) {
    // A pointer that slides above or left of the component reports 0 rather than a negative value;
    // there is no upper clamp. Example at density 2: -30 px becomes 0, 300 px becomes 150.
    return Math.max(0, nativeValue / form.deviceDensity());
  }

  /** Shared handler for both listeners; runs only for registered components while enabled. */
  void handle(AndroidViewComponent component, MotionEvent event) {
    Tracker tracker = trackers.get(component);
    // Events for a component without a Tracker, or arriving while disabled, are dropped before the
    // gesture detector sees them.
    if (tracker == null || !enabled) {
      return;
    }
    final Map<Integer, float[]> pointers = tracker.pointers;

    if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
      // Cleared before the detector runs, so a fling at the end of this gesture checks only pairs
      // formed since this first finger went down.
      tracker.hadPair = false;  // start of a new gesture
    }
    // The detector sees every event, including those whose pointer is ignored below.
    tracker.gestures.onTouchEvent(event);

    switch (event.getActionMasked()) {
      case MotionEvent.ACTION_DOWN:
      case MotionEvent.ACTION_POINTER_DOWN: {
        int index = event.getActionIndex();
        int pointerId = event.getPointerId(index) + 1;  // platform ids are 0-based
        // Pointers numbered above 10 are never stored, so they fire no touch events and never join
        // a pair; a repeated down for a stored number is ignored so its start point is kept.
        if (pointerId > MAX_POINTERS || pointers.containsKey(pointerId)) {
          return;
        }
        float x = toUnits(event.getX(index));
        float y = toUnits(event.getY(index));
        // Slots 0 and 1 track the latest position; slots 2 and 3 keep the down position for
        // TouchMoving's start coordinates.
        pointers.put(pointerId, new float[] { x, y, x, y });
        TouchDown(component, pointerId, x, y);
        // The second stored finger forms the pair; later fingers leave an active pair untouched.
        startPairIfReady(tracker);
        break;
      }

      case MotionEvent.ACTION_MOVE:
        // A move event carries all pointers, so each is compared with its stored position and only
        // those whose unit coordinates changed fire TouchMoving; pointers not in the map are
        // skipped.
        for (int i = 0; i < event.getPointerCount(); i++) {
          int pointerId = event.getPointerId(i) + 1;
          float[] p = pointers.get(pointerId);
          if (p == null) {
            continue;
          }
          float x = toUnits(event.getX(i));
          float y = toUnits(event.getY(i));
          if (x != p[0] || y != p[1]) {
            float prevX = p[0];
            float prevY = p[1];
            p[0] = x;
            p[1] = y;
            TouchMoving(component, pointerId, p[2], p[3], prevX, prevY, x, y);
          }
        }
        // Runs once per move event after all positions are updated, so pinch and rotate use one
        // consistent set of positions.
        updatePair(tracker);
        break;

      case MotionEvent.ACTION_UP:
      case MotionEvent.ACTION_POINTER_UP: {
        int index = event.getActionIndex();
        int pointerId = event.getPointerId(index) + 1;
        // TouchUp fires only for stored pointers, so a lifted pointer above 10, or one cleared by
        // Enabled(false), raises nothing.
        if (pointers.remove(pointerId) != null) {
          TouchUp(component, pointerId, toUnits(event.getX(index)),
              toUnits(event.getY(index)));
        }
        // When a pair member lifts, the two oldest remaining pointers get fresh baselines, so
        // scale and angle restart at 1 and 0 instead of jumping.
        if (pointerId == tracker.pairA || pointerId == tracker.pairB) {
          tracker.pairA = 0;  // re-pick the oldest two remaining pointers
          startPairIfReady(tracker);
        }
        break;
      }

      case MotionEvent.ACTION_CANCEL: {
        // System took the touch away; release everything.
        Map<Integer, float[]> downed = new LinkedHashMap<Integer, float[]>(pointers);
        pointers.clear();
        tracker.pairA = 0;
        for (Map.Entry<Integer, float[]> entry : downed.entrySet()) {
          TouchUp(component, entry.getKey(), entry.getValue()[0], entry.getValue()[1]);
        }
        break;
      }

      default:
        break;
    }
  }

  /** Starts (or restarts, after a pair pointer lifts) the pinch/rotate pair. */
  private static void startPairIfReady(Tracker tracker) {
    // A non-zero pairA means a pair is active, so a third finger does not reset the baselines.
    if (tracker.pairA != 0 || tracker.pointers.size() < 2) {
      return;
    }
    Iterator<Integer> keys = tracker.pointers.keySet().iterator();
    tracker.pairA = keys.next();
    tracker.pairB = keys.next();
    // Not cleared when the pair ends, so the flag lasts until the next first-finger down.
    tracker.hadPair = true;
    float[] a = tracker.pointers.get(tracker.pairA);
    float[] b = tracker.pointers.get(tracker.pairB);
    tracker.baseDistance = distance(a, b);
    tracker.baseAngle = angle(a, b);
    tracker.lastScale = 1f;
    tracker.lastAngle = 0f;
  }

  /** Fires Pinched/Rotated when the active pair's geometry has changed enough. */
  private void updatePair(Tracker tracker) {
    if (tracker.pairA == 0) {
      return;
    }
    float[] a = tracker.pointers.get(tracker.pairA);
    float[] b = tracker.pointers.get(tracker.pairB);
    // Skips the update when either pair pointer is no longer stored.
    if (a == null || b == null) {
      return;
    }

    // A zero base distance, two fingers on the same point, would divide by zero, so Pinched is
    // skipped for that pair while Rotated still runs. Example: base 100 and current 150 give scale
    // 1.5, fired only if it differs from the last fired scale by at least 0.01.
    if (tracker.baseDistance > 0) {
      float scale = distance(a, b) / tracker.baseDistance;
      if (Math.abs(scale - tracker.lastScale) >= PINCH_MIN_CHANGE) {
        tracker.lastScale = scale;
        Pinched(tracker.component, scale, (a[0] + b[0]) / 2, (a[1] + b[1]) / 2);
      }
    }

    // Wrapping keeps delta in the range above -180 up to 180: a pair starting at -170 degrees and
    // now at 170 gives 340, which becomes -20.
    float delta = angle(a, b) - tracker.baseAngle;
    while (delta > 180) {
      delta -= 360;
    }
    while (delta <= -180) {
      delta += 360;
    }
    // Compared with the last fired angle rather than the start, so a slow turn fires about every
    // half degree instead of on each move.
    if (Math.abs(delta - tracker.lastAngle) >= ROTATE_MIN_CHANGE) {
      tracker.lastAngle = delta;
      Rotated(tracker.component, delta);
    }
  }

  private static float distance(float[] a, float[] b) {
    float dx = b[0] - a[0];
    float dy = b[1] - a[1];
    return (float) Math.sqrt(dx * dx + dy * dy);
  }

  private static float angle(float[] a, float[] b) {
    // atan2 over screen coordinates, where y grows downward, so a clockwise turn increases the
    // angle.
    return (float) Math.toDegrees(Math.atan2(b[1] - a[1], b[0] - a[0]));
  }
}
