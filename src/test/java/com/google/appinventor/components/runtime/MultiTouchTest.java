/*
 * Tests MultiTouch by feeding multi-finger MotionEvents to registered views and reading the events
 * it raises. Coordinates go in as dp and come back as dp, and fingers are numbered from 1 in the
 * component's API. One test follows two fingers through down, pinch, rotate and up, then checks
 * disabling and an unsupported component. The other checks that a fast vertical slide on a Canvas
 * is a swipe.
 */
package com.google.appinventor.components.runtime;

import static org.junit.Assert.assertEquals;

import android.view.MotionEvent;
import android.view.View;
import java.util.Arrays;
import org.junit.Test;
import testsupport.ScreenTest;

public class MultiTouchTest extends ScreenTest {

  /** A touch event; xy holds each finger's x, y in dp, fingers numbered 0, 1, ... */
  private void touch(View view, long time, int action, float... xy) {
    int n = xy.length / 2;
    MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[n];
    MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[n];
    // Coordinates are converted from dp to pixels, so the component's own conversion back yields
    // the given values.
    float density = screen.deviceDensity();
    for (int i = 0; i < n; i++) {
      props[i] = new MotionEvent.PointerProperties();
      props[i].id = i;
      props[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
      coords[i] = new MotionEvent.PointerCoords();
      coords[i].x = xy[2 * i] * density;
      coords[i].y = xy[2 * i + 1] * density;
      coords[i].pressure = 1;
      coords[i].size = 1;
    }
    view.dispatchTouchEvent(MotionEvent.obtain(0, time, action, n, props, coords, 0, 0, 1, 1, 0, 0, 0, 0));
  }

  /**
   * Drops the first argument, the component, leaving only the reported values.
   */
  private Object[] args(String event, int i) {
    Object[] a = events(event).get(i).args;
    return Arrays.copyOfRange(a, 1, a.length);
  }

  @Test
  public void tracksFingersPinchAndRotate() {
    MultiTouch touch = new MultiTouch(screen);
    Image image = new Image(screen);
    View view = image.getView();
    screen.listen(touch, "TouchDown", "TouchMoving", "TouchUp", "Pinched", "Rotated");
    touch.Register(image);
    // Registering the same component a second time must not double the events: there are exactly
    // two TouchDown events and one Pinched.
    touch.Register(image);
    touch(view, 0, MotionEvent.ACTION_DOWN, 10, 10);
    touch(view, 5, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 10, 10, 30, 10);
    assertEquals(2, touch.PointerCount(image));
    assertEquals(30f, touch.PointerX(image, 2), 0.01);
    // Finger 2 moves from 30 to 50 dp, so its gap from finger 1 grows from 20 to 40 dp. That is a
    // pinch scale of 2.0, centred at their midpoint of 30, 10.
    touch(view, 10, MotionEvent.ACTION_MOVE, 10, 10, 50, 10);
    // Finger 2 swings from straight right of finger 1 to straight below it, at the same 40 dp gap.
    // That is a 90 degree rotation with no new pinch.
    touch(view, 15, MotionEvent.ACTION_MOVE, 10, 10, 10, 50);
    touch(view, 20, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 10, 10, 10, 50);
    touch(view, 25, MotionEvent.ACTION_UP, 10, 10);
    assertEquals("[2, 30.0, 10.0]", Arrays.toString(args("TouchDown", 1)));
    assertEquals("[2, 30.0, 10.0, 50.0, 10.0, 10.0, 50.0]", Arrays.toString(args("TouchMoving", 1)));
    assertEquals("[2.0, 30.0, 10.0]", Arrays.toString(args("Pinched", 0)));
    assertEquals(1, events("Pinched").size());
    assertEquals("[90.0]", Arrays.toString(args("Rotated", 0)));
    assertEquals("[1, 10.0, 10.0]", Arrays.toString(args("TouchUp", 1)));

    touch.Enabled(false);
    // While the component is disabled, touches raise no events.
    touch(view, 100, MotionEvent.ACTION_DOWN, 5, 5);
    assertEquals(2, events("TouchDown").size());
    // A Slider can't be registered, and the attempt is reported with code 4710.
    touch.Register(new Slider(screen));
    assertEquals(4710, events("ErrorOccurred").get(0).arg(2));
  }

  @Test
  public void aFastSlideOnACanvasIsASwipe() {
    MultiTouch touch = new MultiTouch(screen);
    Canvas canvas = new Canvas(screen);
    View view = canvas.getView();
    screen.listen(touch, "Swiped");
    touch.Register(canvas);
    touch(view, 1000, MotionEvent.ACTION_DOWN, 10, 10);
    // A move of 110 dp downward in 20 ms is fast enough to count as a swipe.
    touch(view, 1020, MotionEvent.ACTION_MOVE, 10, 120);
    touch(view, 1030, MotionEvent.ACTION_UP, 10, 120);
    assertEquals("down", await("Swiped").arg(1));
  }
}
