/*
 * Checks that SwipePager ignores a second AddPage of the same arrangement, starts on page 1
 * without raising PageChanged, and raises PageChanged with the 1-based index and the title when
 * CurrentPage is set.
 */
package com.google.appinventor.components.runtime;

import static org.junit.Assert.assertEquals;

import android.widget.LinearLayout;
import org.junit.Test;
import testsupport.ScreenTest;
import testsupport.TestScreen;

public class SwipePagerTest extends ScreenTest {

  @Test
  public void pagesChangeAndReportTheirIndexAndTitle() {
    SwipePager pager = new SwipePager(screen);
    screen.listen(pager, "PageChanged");
    HVArrangement first = new HVArrangement(screen, LinearLayout.VERTICAL);
    pager.AddPage(first, "One");
    pager.AddPage(new HVArrangement(screen, LinearLayout.VERTICAL), "Two");
    // Adding first again is expected to leave the page count at two.
    pager.AddPage(first, "Again");
    idle();
    assertEquals(2, pager.PageCount());
    assertEquals(1, pager.CurrentPage());
    assertEquals(0, events("PageChanged").size());

    pager.CurrentPage(2);
    TestScreen.Event changed = await("PageChanged");
    assertEquals(2, changed.arg(0));
    assertEquals("Two", changed.arg(1));
    assertEquals(2, pager.CurrentPage());
  }
}
