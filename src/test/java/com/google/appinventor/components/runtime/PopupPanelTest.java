/*
 * Checks that a PopupPanel with no content reports an error instead of opening, and that once
 * content is set it opens a dialog holding that content and closes it again, with each step
 * confirmed by the Opened and Closed events.
 */
package com.google.appinventor.components.runtime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.widget.LinearLayout;
import org.junit.Test;
import testsupport.ScreenTest;

public class PopupPanelTest extends ScreenTest {

  @Test
  public void showsItsContentInADialogAndCloses() {
    PopupPanel panel = new PopupPanel(screen);
    screen.listen(panel, "Opened", "Closed");
    panel.Show();
    // Show with no content is expected to raise ErrorOccurred, with 4712 as its third argument.
    assertEquals(4712, await("ErrorOccurred").arg(2));

    HVArrangement content = new HVArrangement(screen, LinearLayout.VERTICAL);
    panel.SetContent(content);
    assertTrue(content.getView().getParent() != null);
    panel.Show();
    await("Opened");
    assertTrue(panel.Showing());
    assertTrue(content.getView().isAttachedToWindow());
    panel.Hide();
    await("Closed");
    assertFalse(panel.Showing());
  }
}
