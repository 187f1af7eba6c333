/*
 * Attaches AutoComplete to a TextBoxBase's EditText and drives it by typing. The popup lists
 * matching suggestions, limited by MaxResults. Matching is on prefixes or anywhere, according to
 * MatchAnywhere, and only from Threshold characters on. Picking an item fills the box, closes the
 * popup and raises SuggestionSelected. Destroying the screen dismisses the popup and removes the
 * focus listener.
 */
package com.google.appinventor.components.runtime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListPopupWindow;
import com.google.appinventor.components.runtime.util.YailList;
import org.junit.Test;
import org.robolectric.shadows.ShadowListPopupWindow;
import testsupport.ScreenTest;

public class AutoCompleteTest extends ScreenTest {

  @Test
  public void typingShowsMatchesAndPickingOneFillsTheBox() {
    AutoComplete complete = new AutoComplete(screen);
    TextBoxBase box = new TextBoxBase(screen);
    EditText edit = (EditText) box.getView();
    screen.listen(complete, "SuggestionSelected");
    // The list includes an empty string and a null, which must not break matching. MaxResults(1)
    // caps the popup at one row.
    complete.SetSuggestions(box, YailList.makeList(new Object[] {"Apple", "grape", "", null, "Banana"}));
    complete.MaxResults(1);
    edit.requestFocus();
    // " Ap" still shows "Apple", so the expected match ignores the leading space and letter case.
    edit.setText(" Ap");
    idle();
    ListPopupWindow popup = ShadowListPopupWindow.getLatestListPopupWindow();
    assertTrue(popup.isShowing());
    ListAdapter shown = popup.getListView().getAdapter();
    assertEquals(1, shown.getCount());
    assertEquals("Apple", shown.getItem(0));

    complete.MaxResults(8);
    complete.MatchAnywhere(false);
    // "ap" as a prefix matches only "Apple"; matched anywhere it also matches "grape", giving 2.
    // The same adapter is reused between queries.
    edit.setText("ap");
    assertEquals(1, shown.getCount());
    complete.MatchAnywhere(true);
    edit.setText("ap");
    assertEquals(2, shown.getCount());
    // Position 1 is "grape" in the two-item list.
    popup.performItemClick(1);
    assertEquals("grape", edit.getText().toString());
    assertFalse(popup.isShowing());
    assertSame(box, await("SuggestionSelected").arg(0));
    assertEquals("grape", await("SuggestionSelected").arg(1));

    // With a threshold of 3, two typed letters show nothing and a third brings the popup back.
    complete.Threshold(3);
    edit.setText("ba");
    assertFalse(popup.isShowing());
    edit.setText("ban");
    assertTrue(popup.isShowing());
    controller.pause().stop().destroy();
    assertFalse(popup.isShowing());
    assertNull(edit.getOnFocusChangeListener());
  }
}
