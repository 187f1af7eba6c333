/*
 * Checks that ScrollHandler scrolls a registered scrollable arrangement to its end and back to its
 * start, and reports positions in density-independent units. ReachedEnd, ReachedStart and
 * ScrollChanged must be raised once a scroll notification is dispatched. Scrolling a new
 * arrangement that is neither scrollable nor registered must fail, with ScrollTo named in
 * ErrorOccurred.
 */
package com.google.appinventor.components.runtime;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.LinearLayout;
import java.lang.reflect.Method;
import org.junit.Test;
import testsupport.ScreenTest;

public class ScrollHandlerTest extends ScreenTest {

  @Test
  public void scrollingRaisesPositionAndReachedEvents() throws Exception {
    ScrollHandler handler = new ScrollHandler(screen);
    screen.listen(handler, "ScrollChanged", "ReachedStart", "ReachedEnd");
    HVArrangement list = new HVArrangement(screen, LinearLayout.VERTICAL, true);
    list.Height(100);
    View tall = new View(screen);
    ((ViewGroup) ((ViewGroup) list.getView()).getChildAt(0)).addView(tall, 10, 1000);
    idle();
    float density = screen.deviceDensity();
    // With density 2, for example, max is 1000 − 200 = 800 pixels, which GetScrollPosition reports
    // as 400.
    int max = 1000 - Math.round(100 * density);
    handler.Register(list);

    handler.ScrollToEnd(list);
    idle();
    assertEquals(max, list.getView().getScrollY());
    frame(list);
    assertEquals(Math.round(max / density), handler.GetScrollPosition(list));
    assertEquals(list, await("ReachedEnd").arg(0));
    handler.ScrollToStart(list);
    idle();
    frame(list);
    assertEquals(list, await("ReachedStart").arg(0));
    // The second ScrollChanged event, from the scroll back to the start, carries position 0 as its
    // second argument.
    assertEquals(0, events("ScrollChanged").get(1).arg(1));

    handler.ScrollTo(new HVArrangement(screen, LinearLayout.VERTICAL), 5);
    assertEquals("ScrollTo", await("ErrorOccurred").arg(1));
  }

  /** A frame's draw pass tells the scroll listeners; Robolectric draws no frames. */
  private void frame(HVArrangement list) throws Exception {
    // dispatchOnScrollChanged is not public, so reflection is used to call it on the list's tree
    // observer.
    Method dispatch = ViewTreeObserver.class.getDeclaredMethod("dispatchOnScrollChanged");
    dispatch.setAccessible(true);
    dispatch.invoke(list.getView().getViewTreeObserver());
    idle();
  }
}
