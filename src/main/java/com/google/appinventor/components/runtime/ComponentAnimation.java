/*
 * Plays property animations on the view behind any visible component, such as fades, slides,
 * scales, bounces, shakes and flips, and fires AnimationEnded when one finishes on its own. Start
 * builds an ObjectAnimator from the chosen type, relative to a ViewState captured the first time
 * that view is animated, and tracks it in the running map until it ends or is cancelled. Duration,
 * delay, repeat and easing settings are shared by every later Start call. Stop cancels a run;
 * Reset also restores the saved state and forgets it. Form destroy, clear and component deletion
 * cancel everything and drop all saved states.
 */
package com.google.appinventor.components.runtime;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.os.Build;
import android.util.Property;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.BounceInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;
import android.view.animation.LinearInterpolator;
import android.view.animation.OvershootInterpolator;

import com.google.appinventor.components.annotations.DesignerComponent;
import com.google.appinventor.components.annotations.DesignerProperty;
import com.google.appinventor.components.annotations.Options;
import com.google.appinventor.components.annotations.PropertyCategory;
import com.google.appinventor.components.annotations.SimpleEvent;
import com.google.appinventor.components.annotations.SimpleFunction;
import com.google.appinventor.components.annotations.SimpleObject;
import com.google.appinventor.components.annotations.SimpleProperty;
import com.google.appinventor.components.common.ComponentAnimationEasing;
import com.google.appinventor.components.common.ComponentAnimationType;
import com.google.appinventor.components.common.ComponentCategory;
import com.google.appinventor.components.common.PropertyTypeConstants;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.WeakHashMap;

@DesignerComponent(
  version = 1,
  description = "组件动画：用一个启动积木给任意可视组件播放淡入、滑动、缩放、弹跳、抖动、翻转等原生动画。动画类型使用下拉选择，无需记名称，也无需第三方动画库。",
  category = ComponentCategory.UIENHANCE,
  nonVisible = true,
  iconName = "images/componentAnimation.png",
  helpUrl = "https://docs.example/reference/components/uienhance.html#ComponentAnimation")
@SimpleObject
public final class ComponentAnimation extends AndroidNonvisibleComponent
    implements OnDestroyListener, Deleteable, OnClearListener {

  /**
   * Used both as the default duration and, through MAX_DURATION, as the upper clamp for Duration
   * and StartDelay.
   */
  private static final long DEFAULT_DURATION = 500L;
  private static final long MAX_DURATION = 60000L;

  /**
   * Keys are compared by reference, so each view object has at most one tracked animator; Start
   * and IsAnimating rely on this entry.
   */
  private final Map<View, ObjectAnimator> running = new IdentityHashMap<>();
  /**
   * Holds each view's state from before its first animation; weak keys let an entry go once the
   * view is otherwise unreachable.
   */
  private final Map<View, ViewState> initialStates = new WeakHashMap<>();

  private long duration = DEFAULT_DURATION;
  private long startDelay = 0L;
  private int repeatCount = 0;
  private boolean autoReverse = false;
  private ComponentAnimationEasing easing = ComponentAnimationEasing.Standard;
  /**
   * Pixels per dp, read once so dp() can scale slide, shake and minimum-size distances.
   */
  private final float density;

  public ComponentAnimation(ComponentContainer container) {
    super(container.$form());
    this.density = this.form.deviceDensity();
    form.registerForOnDestroy(this);
    form.registerForOnClear(this);
  }

  @DesignerProperty(
    editorType = PropertyTypeConstants.PROPERTY_TYPE_NON_NEGATIVE_INTEGER,
    defaultValue = "500")
  @SimpleProperty(
    category = PropertyCategory.BEHAVIOR,
    description = "一次动画的时长，单位毫秒。默认 500，最大 60000。")
  public void Duration(int milliseconds) {
    // Clamped to 0..60000, e.g. -5 becomes 0 and 90000 becomes 60000, so the int cast in the
    // getter cannot overflow.
    duration = Math.min(MAX_DURATION, Math.max(0, milliseconds));
  }

  @SimpleProperty(
    category = PropertyCategory.BEHAVIOR,
    description = "一次动画的时长，单位毫秒。")
  public int Duration() {
    return (int) duration;
  }

  @DesignerProperty(
    editorType = PropertyTypeConstants.PROPERTY_TYPE_NON_NEGATIVE_INTEGER,
    defaultValue = "0")
  @SimpleProperty(
    category = PropertyCategory.BEHAVIOR,
    description = "调用启动后等待多久再播放，单位毫秒。默认 0。")
  public void StartDelay(int milliseconds) {
    // Same clamp as Duration: negative delays become 0 and delays over 60000 ms are capped.
    startDelay = Math.min(MAX_DURATION, Math.max(0, milliseconds));
  }

  @SimpleProperty(
    category = PropertyCategory.BEHAVIOR,
    description = "动画开始前的等待时间，单位毫秒。")
  public int StartDelay() {
    return (int) startDelay;
  }

  @DesignerProperty(
    editorType = PropertyTypeConstants.PROPERTY_TYPE_NON_NEGATIVE_INTEGER,
    defaultValue = "0")
  @SimpleProperty(
    category = PropertyCategory.BEHAVIOR,
    description = "首次播放结束后再重复的次数。0 表示只播放一次。")
  public void RepeatCount(int count) {
    // Negative counts become 0, meaning a single play; the value is passed straight to
    // setRepeatCount.
    repeatCount = Math.max(0, count);
  }

  @SimpleProperty(
    category = PropertyCategory.BEHAVIOR,
    description = "动画额外重复的次数。")
  public int RepeatCount() {
    return repeatCount;
  }

  @DesignerProperty(
    editorType = PropertyTypeConstants.PROPERTY_TYPE_BOOLEAN,
    defaultValue = "False")
  @SimpleProperty(
    category = PropertyCategory.BEHAVIOR,
    description = "重复播放时是否反向返回，适合呼吸、摇摆等循环效果。")
  public void AutoReverse(boolean reverse) {
    autoReverse = reverse;
  }

  @SimpleProperty(
    category = PropertyCategory.BEHAVIOR,
    description = "重复播放时是否反向返回。")
  public boolean AutoReverse() {
    return autoReverse;
  }

  @DesignerProperty(
    editorType = "choices",
    editorArgs = {"standard", "linear", "accelerate", "decelerate", "overshoot", "bounce"},
    defaultValue = "standard")
  @SimpleProperty(
    category = PropertyCategory.BEHAVIOR,
    description = "动画速度曲线：标准、匀速、加速、减速、回弹或弹跳。")
  public void Easing(@Options(ComponentAnimationEasing.class) String value) {
    ComponentAnimationEasing parsed = ComponentAnimationEasing.fromUnderlyingValue(value);
    // A value that parses to null falls back to Standard, so easing is never null when
    // interpolatorFor switches on it.
    easing = parsed == null ? ComponentAnimationEasing.Standard : parsed;
  }

  @SimpleProperty(
    category = PropertyCategory.BEHAVIOR,
    description = "当前动画速度曲线。")
  public String Easing() {
    return easing.toUnderlyingValue();
  }

  @SimpleFunction(
    description = "在组件上播放所选动画。同一组件已有动画时会自动停止旧动画。"
      + "动画类型直接从下拉菜单选择。")
  public void Start(AndroidViewComponent component,
      @Options(ComponentAnimationType.class) String animationType) {
    // Null components and unknown type names are rejected with an exception, before any running
    // animation is touched.
    if (component == null) {
      throw new IllegalArgumentException("Start 的组件不能为空。");
    }
    final ComponentAnimationType type = ComponentAnimationType.fromUnderlyingValue(animationType);
    if (type == null) {
      throw new IllegalArgumentException("不支持的动画类型: " + animationType);
    }
    final View view = component.getView();
    // Cancels any earlier animation on this view first, so two animators never write the same
    // properties at once.
    stopView(view);

    // The first Start captures the view's current state; later Starts put that saved state back
    // first, so each run begins from the same baseline. After SlideOutLeft, for example, a Pulse
    // starts with the view back in place and visible.
    ViewState initial = initialStates.get(view);
    if (initial == null) {
      initial = new ViewState(view);
      initialStates.put(view, initial);
    } else {
      initial.restore(view);
    }
    final ViewState animationState = initial;

    // Keyframes are computed from the saved state rather than the live view, so a FadeIn after a
    // FadeOut still animates alpha from 0 up to the saved alpha.
    final ObjectAnimator animator = createAnimator(view, animationState, type);
    final String typeName = type.toUnderlyingValue();
    animator.setDuration(duration);
    animator.setStartDelay(startDelay);
    animator.setRepeatCount(repeatCount);
    animator.setRepeatMode(autoReverse
        ? ObjectAnimator.REVERSE
        : ObjectAnimator.RESTART);
    animator.setInterpolator(interpolatorFor(easing));
    animator.addListener(new AnimatorListenerAdapter() {
      // Android calls onAnimationEnd after onAnimationCancel as well; this flag lets the end
      // handler tell a cancel apart from a natural finish.
      private boolean cancelled;

      @Override
      public void onAnimationCancel(Animator animation) {
        cancelled = true;
      }

      @Override
      public void onAnimationEnd(Animator animation) {
        // Removes only its own entry, so an animator registered later for the same view stays
        // tracked.
        if (running.get(view) == animator) {
          running.remove(view);
        }
        // Runs on both cancel and finish, so Swing's pivot and the rotation of Rotate and Flip
        // types are reset even after Stop.
        restoreTemporaryPivot(view, animationState, type);
        if (!cancelled) {
          AnimationEnded(component, typeName);
        }
      }
    });

    // Registered before start(), so IsAnimating reports true during the start delay too.
    running.put(view, animator);
    animator.start();
  }

  @SimpleFunction(description = "停止组件正在播放的动画，组件停在当前画面。")
  public void Stop(AndroidViewComponent component) {
    if (component != null) {
      // Stop leaves every other property at its current frame and keeps the saved state for the
      // next Start.
      stopView(component.getView());
    }
  }

  @SimpleFunction(
    description = "停止动画，并把组件恢复到第一次播放动画前的位置、透明度、缩放和旋转状态。")
  public void Reset(AndroidViewComponent component) {
    if (component == null) {
      return;
    }
    View view = component.getView();
    stopView(view);
    // Removing the saved state means the next Start captures a fresh baseline from wherever the
    // view is then.
    ViewState state = initialStates.remove(view);
    if (state != null) {
      state.restore(view);
    }
  }

  @SimpleFunction(
    description = "组件当前是否正在播放动画（等待延迟也算正在播放）。")
  public boolean IsAnimating(AndroidViewComponent component) {
    return component != null && running.containsKey(component.getView());
  }

  @SimpleEvent(description = "动画完整播放结束时触发；主动停止不会触发本事件。")
  public void AnimationEnded(Component component, String animationType) {
    EventDispatcher.dispatchEvent(this, "AnimationEnded", component, animationType);
  }

  @Override
  public void onDestroy() {
    cancelAll();
  }

  @Override
  public void onClear() {
    // Clearing the form shares destroy's cleanup, so saved states are dropped and a later Reset
    // finds nothing to restore.
    onDestroy();
  }

  @Override
  public void onDelete() {
    cancelAll();
  }

  private ObjectAnimator createAnimator(View view, ViewState s, ComponentAnimationType type) {
    float x = s.translationX;
    float y = s.translationY;
    float sx = s.scaleX;
    float sy = s.scaleY;
    float alpha = s.alpha;
    float rotation = s.rotation;
    // Width and height are floored at 48dp, so a view with no layout size yet still slides a
    // visible distance. At density 2 a zero-width view slides 96 px.
    float w = Math.max(view.getWidth(), dp(48));
    float h = Math.max(view.getHeight(), dp(48));
    // Shake moves a fixed 10dp each way, unlike Wobble, which scales with the view width.
    float shake = dp(10);

    switch (type) {
      case FadeIn:
        return animator(view, values(View.ALPHA, 0f, alpha));
      case FadeOut:
        return animator(view, values(View.ALPHA, alpha, 0f));
      case ZoomIn:
        return animator(view,
            values(View.ALPHA, 0f, alpha),
            values(View.SCALE_X, sx * 0.3f, sx),
            values(View.SCALE_Y, sy * 0.3f, sy));
      case ZoomOut:
        return animator(view,
            values(View.ALPHA, alpha, 0f),
            values(View.SCALE_X, sx, sx * 0.3f),
            values(View.SCALE_Y, sy, sy * 0.3f));
      case SlideInLeft:
        return animator(view,
            values(View.ALPHA, 0f, alpha),
            values(View.TRANSLATION_X, x - w, x));
      case SlideInRight:
        return animator(view,
            values(View.ALPHA, 0f, alpha),
            values(View.TRANSLATION_X, x + w, x));
      case SlideInUp:
        return animator(view,
            values(View.ALPHA, 0f, alpha),
            values(View.TRANSLATION_Y, y + h, y));
      case SlideInDown:
        return animator(view,
            values(View.ALPHA, 0f, alpha),
            values(View.TRANSLATION_Y, y - h, y));
      case SlideOutLeft:
        return animator(view,
            values(View.ALPHA, alpha, 0f),
            values(View.TRANSLATION_X, x, x - w));
      case SlideOutRight:
        return animator(view,
            values(View.ALPHA, alpha, 0f),
            values(View.TRANSLATION_X, x, x + w));
      case SlideOutUp:
        return animator(view,
            values(View.ALPHA, alpha, 0f),
            values(View.TRANSLATION_Y, y, y - h));
      case SlideOutDown:
        return animator(view,
            values(View.ALPHA, alpha, 0f),
            values(View.TRANSLATION_Y, y, y + h));
      case Pulse:
        return animator(view,
            values(View.SCALE_X, sx, sx * 1.08f, sx),
            values(View.SCALE_Y, sy, sy * 1.08f, sy));
      case Pop:
        // Keyframes are spaced evenly, so with four values alpha reaches its saved value a third
        // of the way through while the scale overshoots to 1.15 and settles.
        return animator(view,
            values(View.SCALE_X, sx * 0.6f, sx * 1.15f, sx * 0.95f, sx),
            values(View.SCALE_Y, sy * 0.6f, sy * 1.15f, sy * 0.95f, sy),
            values(View.ALPHA, 0f, alpha, alpha, alpha));
      case Bounce:
        // Each hop is a share of the height: with h = 200 the peaks are 56, 28 and 12 px above the
        // start, and the view returns to y between hops.
        return animator(view,
            values(View.TRANSLATION_Y, y, y - h * 0.28f, y, y - h * 0.14f, y, y - h * 0.06f, y));
      case Shake:
        return animator(view,
            values(View.TRANSLATION_X, x, x - shake, x + shake, x - shake, x + shake,
                x - shake * 0.5f, x + shake * 0.5f, x));
      case Wobble:
        return animator(view,
            values(View.TRANSLATION_X, x, x - w * 0.16f, x + w * 0.12f,
                x - w * 0.08f, x + w * 0.04f, x),
            values(View.ROTATION, rotation, rotation - 5f, rotation + 4f,
                rotation - 3f, rotation + 2f, rotation));
      case Swing:
        // Moves the pivot to the top center so the view swings from its top edge;
        // restoreTemporaryPivot puts the saved pivot back when the animation ends.
        view.setPivotX(view.getWidth() / 2f);
        view.setPivotY(0f);
        return animator(view,
            values(View.ROTATION, rotation, rotation + 15f, rotation - 10f,
                rotation + 5f, rotation - 3f, rotation));
      case RubberBand:
        return animator(view,
            values(View.SCALE_X, sx, sx * 1.25f, sx * 0.75f, sx * 1.15f, sx * 0.95f, sx),
            values(View.SCALE_Y, sy, sy * 0.75f, sy * 1.25f, sy * 0.85f, sy * 1.05f, sy));
      case Rotate:
        // Ends at rotation + 360, which looks identical to the start; the end handler sets the
        // numeric value back to the saved rotation.
        return animator(view, values(View.ROTATION, rotation, rotation + 360f));
      case FlipHorizontal:
        return animator(view, values(View.ROTATION_Y, s.rotationY, s.rotationY + 360f));
      case FlipVertical:
        return animator(view, values(View.ROTATION_X, s.rotationX, s.rotationX + 360f));
      default:
        // Reached only by a type with no case above; Start has already rejected names that parse
        // to null.
        throw new IllegalArgumentException("不支持的动画类型: " + type);
    }
  }

  private static PropertyValuesHolder values(Property<View, Float> property, float... values) {
    return PropertyValuesHolder.ofFloat(property, values);
  }

  private static ObjectAnimator animator(View view, PropertyValuesHolder... values) {
    return ObjectAnimator.ofPropertyValuesHolder(view, values);
  }

  private static Interpolator interpolatorFor(ComponentAnimationEasing easing) {
    switch (easing) {
      case Linear:
        return new LinearInterpolator();
      case Accelerate:
        return new AccelerateInterpolator();
      case Decelerate:
        return new DecelerateInterpolator();
      case Overshoot:
        return new OvershootInterpolator();
      case Bounce:
        return new BounceInterpolator();
      case Standard:
      default:
        // Standard and any value not listed above both use accelerate-decelerate.
        return new AccelerateDecelerateInterpolator();
    }
  }

  private void stopView(View view) {
    // The entry is removed before cancel(), so the end callback's own removal check finds nothing
    // and leaves the map alone.
    ObjectAnimator animator = running.remove(view);
    if (animator != null) {
      animator.cancel();
    }
  }

  private void cancelAll() {
    // Iterates a copy because cancel() runs each end listener, which can remove from running while
    // the loop is still going.
    for (ObjectAnimator animator : new ArrayList<>(running.values())) {
      animator.cancel();
    }
    running.clear();
    initialStates.clear();
  }

  private static void restoreTemporaryPivot(View view, ViewState state, ComponentAnimationType type) {
    if (type == ComponentAnimationType.Swing) {
      state.restorePivot(view);
    }
    // Rotation types end a full turn from where they began, so only the angle needs resetting;
    // other types already end on their saved values or are left as they are.
    if (type == ComponentAnimationType.Rotate) {
      view.setRotation(state.rotation);
    } else if (type == ComponentAnimationType.FlipHorizontal) {
      view.setRotationY(state.rotationY);
    } else if (type == ComponentAnimationType.FlipVertical) {
      view.setRotationX(state.rotationX);
    }
  }

  private float dp(float value) {
    return value * density;
  }

  private static final class ViewState {
    final float alpha;
    final float translationX;
    final float translationY;
    final float scaleX;
    final float scaleY;
    final float rotation;
    final float rotationX;
    final float rotationY;
    final float pivotX;
    final float pivotY;
    final boolean pivotSet;

    ViewState(View view) {
      alpha = view.getAlpha();
      translationX = view.getTranslationX();
      translationY = view.getTranslationY();
      scaleX = view.getScaleX();
      scaleY = view.getScaleY();
      rotation = view.getRotation();
      rotationX = view.getRotationX();
      rotationY = view.getRotationY();
      pivotX = view.getPivotX();
      pivotY = view.getPivotY();
      // Before API 28 there is no isPivotSet, so the pivot counts as set and the saved numbers are
      // written back. resetPivot is therefore only called on API 28 and above.
      pivotSet = Build.VERSION.SDK_INT < 28 || view.isPivotSet();
    }

    void restorePivot(View view) {
      if (pivotSet) {
        view.setPivotX(pivotX);
        view.setPivotY(pivotY);
      } else {
        view.resetPivot();
      }
    }

    /**
     * Writes back every captured property, pivot included; used both before a repeat Start and by
     * Reset.
     */
    void restore(View view) {
      view.setAlpha(alpha);
      view.setTranslationX(translationX);
      view.setTranslationY(translationY);
      view.setScaleX(scaleX);
      view.setScaleY(scaleY);
      view.setRotation(rotation);
      view.setRotationX(rotationX);
      view.setRotationY(rotationY);
      restorePivot(view);
    }
  }
}
