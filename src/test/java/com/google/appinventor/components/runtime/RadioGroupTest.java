/*
 * Checks that a user's click on a RadioGroup option raises AfterSelecting with its text, while
 * setting Selection or SelectionIndex from code changes the choice silently.
 */
package com.google.appinventor.components.runtime;

import static org.junit.Assert.assertEquals;

import android.view.ViewGroup;
import org.junit.Test;
import testsupport.ScreenTest;

public class RadioGroupTest extends ScreenTest {

  @Test
  public void userPickRaisesAfterSelectingButCodeDoesNot() {
    RadioGroup group = new RadioGroup(screen);
    screen.listen(group, "AfterSelecting");
    group.ElementsFromString("red,green,blue");
    ((ViewGroup) group.getView()).getChildAt(1).performClick();
    // Child 1 is the second option, green; SelectionIndex is 1-based, so it reads 2.
    assertEquals("green", await("AfterSelecting").arg(0));
    assertEquals(2, group.SelectionIndex());

    group.Selection("blue");
    assertEquals(3, group.SelectionIndex());
    // Index 9 is beyond the three options, so Selection reads empty; the single AfterSelecting
    // event shows that neither code change raised one.
    group.SelectionIndex(9);
    assertEquals("", group.Selection());
    assertEquals(1, events("AfterSelecting").size());
  }
}
