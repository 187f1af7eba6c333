/*
 * Tests FloatingWindow in its two display modes. The first adds a layer to the activity's content
 * view; the second, when allowed over other apps, adds a view to the window manager. The tests tap
 * and drag the layer with synthetic touches, move a component into the window and back, and walk
 * the overlay permission request through a pause and resume.
 */
package com.google.appinventor.components.runtime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.SystemClock;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import org.junit.Test;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import testsupport.ScreenTest;

public class FloatingWindowTest extends ScreenTest {

  private ViewGroup content() {
    return screen.findViewById(android.R.id.content);
  }

  /**
   * These are the views the window manager holds; a window shown over other apps appears here
   * rather than in the content view.
   */
  private java.util.List<View> windows() {
    return ((ShadowWindowManagerImpl) Shadow.extract(screen.getWindowManager())).getViews();
  }

  /**
   * Sends one touch event at the given position, with the down time fixed at 0.
   */
  private static void touch(View view, int action, float rawX, float rawY) {
    view.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, rawX, rawY, 0));
  }

  @Test
  public void aButtonFloatsOverTheScreenAndCanBeTappedOrDragged() {
    FloatingWindow window = new FloatingWindow(screen);
    screen.listen(window, "Click", "Moved");
    int before = content().getChildCount();
    window.StartPosition("左上");
    window.Margin(10);
    window.ShowButton();
    // The floating layer is appended as the last child of the content view.
    assertEquals(before + 1, content().getChildCount());
    View layer = content().getChildAt(before);
    // The margin offsets the start position, so Y reads 10 right after showing.
    assertEquals(10, window.Y());
    // Down and up at the same point count as a tap, not a drag.
    touch(layer, MotionEvent.ACTION_DOWN, 5, 5);
    touch(layer, MotionEvent.ACTION_UP, 5, 5);
    await("Click");
    float d = screen.deviceDensity();
    touch(layer, MotionEvent.ACTION_DOWN, 5, 5);
    // A drag of 40 by 30 dp from a start 10 dp in leaves the layer 50 dp across. That is checked
    // in pixels, to within one pixel.
    touch(layer, MotionEvent.ACTION_MOVE, 5 + 40 * d, 5 + 30 * d);
    touch(layer, MotionEvent.ACTION_UP, 5 + 40 * d, 5 + 30 * d);
    assertEquals(40, await("Moved").arg(1));
    assertEquals(50 * d, layer.getTranslationX(), 1);
    window.MoveTo(-20, 30);
    // A negative x is clamped to 0.
    assertEquals(0, window.X());
    window.Close();
    assertFalse(window.Showing());
    assertEquals(before, content().getChildCount());
  }

  @Test
  public void aComponentFloatsAndReturnsToItsPlace() {
    FloatingWindow window = new FloatingWindow(screen);
    HVArrangement row = new HVArrangement(screen, LinearLayout.HORIZONTAL);
    ViewGroup layout = (ViewGroup) ((ViewGroup) row.getView()).getChildAt(0);
    Image first = new Image(row);
    Image second = new Image(row);
    second.Visible(false);
    // Showing a hidden component makes it visible and lifts it out of its arrangement, leaving
    // only the first image there.
    window.ShowComponent(second);
    assertTrue(second.Visible());
    assertEquals(1, layout.getChildCount());
    // Switching to the button returns the component to its old index and restores its hidden
    // state.
    window.ShowButton();
    assertFalse(second.Visible());
    assertSame(second.getView(), layout.getChildAt(1));
    assertSame(first.getView(), layout.getChildAt(0));
  }

  @Test
  public void overOtherAppsNeedsTheOverlayPermission() {
    FloatingWindow window = new FloatingWindow(screen);
    screen.listen(window, "OverlayPermissionResult");
    window.OverOtherApps(true);
    // Without overlay permission, ShowButton refuses and reports MSG_NO_PERMISSION.
    ShadowSettings.setCanDrawOverlays(false);
    window.ShowButton();
    assertFalse(window.Showing());
    assertEquals(FloatingWindow.MSG_NO_PERMISSION, events("ErrorOccurred").get(0).arg(3));

    window.RequestOverlayPermission();
    assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, shadowOf(screen).getNextStartedActivity().getAction());
    ShadowSettings.setCanDrawOverlays(true);
    // The permission is checked again when the activity resumes, which fires
    // OverlayPermissionResult with true.
    controller.pause().resume();
    assertEquals(true, await("OverlayPermissionResult").arg(0));
    int before = windows().size();
    window.ShowButton();
    assertTrue(window.Showing());
    assertEquals(before + 1, windows().size());
    window.Close();
    assertEquals(before, windows().size());
  }
}
