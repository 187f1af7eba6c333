/*
 * Opens a slider setting's dialog by clicking its row, moves the dialog's SeekBar and presses OK,
 * then checks the committed value and the SettingChanged events. The helpers take the row as the
 * first child of the component's first child, take the latest AlertDialog from Robolectric, and
 * search that dialog's view tree for the first SeekBar.
 */
package com.google.appinventor.components.runtime;

import static org.junit.Assert.assertEquals;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import testsupport.ScreenTest;

public class SettingsListTest extends ScreenTest {

  @Test
  public void sliderDialogOkCommitsTheSliderValue() {
    SettingsList settings = new SettingsList(screen);
    screen.listen(settings, "SettingChanged", "ErrorOccurred");
    settings.SettingsItems("[{\"key\":\"vol\",\"type\":\"slider\",\"min\":0,\"max\":10,\"step\":3}]");

    // progress 2 commits 0 + 2 * 3 = 6; the last step (4) commits 12 capped at max (10), which the
    // stored value's rule then snaps to the step grid (9)
    clickRow(settings);
    okWithProgress(2);
    assertEquals(6.0, settings.GetValue("vol", null));
    clickRow(settings);
    okWithProgress(4);
    assertEquals(9.0, settings.GetValue("vol", null));
    // Two commits give two change events, one per OK.
    assertEquals(2, events("SettingChanged").size());
    // The second change event carries the key, the previous value and the new value.
    assertEquals("[vol, 6.0, 9.0]", java.util.Arrays.toString(events("SettingChanged").get(1).args));
  }

  private void clickRow(SettingsList settings) {
    ViewGroup rows = (ViewGroup) ((ViewGroup) settings.getView()).getChildAt(0);
    rows.getChildAt(0).performClick();
    idle();
  }

  private void okWithProgress(int progress) {
    AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
    // The progress is set directly on the SeekBar before OK is pressed so the dialog commits it;
    // idle lets the posted work run.
    find(dialog.getWindow().getDecorView()).setProgress(progress);
    dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    idle();
  }

  /**
   * Depth-first search returning the first SeekBar found, or null if the tree holds none.
   */
  private static SeekBar find(View view) {
    if (view instanceof SeekBar) return (SeekBar) view;
    if (view instanceof ViewGroup) {
      for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
        SeekBar found = find(((ViewGroup) view).getChildAt(i));
        if (found != null) return found;
      }
    }
    return null;
  }
}
