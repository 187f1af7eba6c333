/*
 * Checks two ScreenControl features. Bar colors set alone must make the decor view pad for the
 * system-bar insets and draw colored strips over those inset areas of its background. A screenshot
 * must be written to a file named after the trimmed ScreenshotFileName.
 */
package com.google.appinventor.components.runtime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Canvas;
import android.graphics.Insets;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.WindowInsets;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import testsupport.ScreenTest;

public class ScreenControlTest extends ScreenTest {

  @Test
  public void barColorsAlonePaintTheBarsOnAndroid15() {
    ScreenControl control = new ScreenControl(screen);
    control.StatusBarColor(0xFFFF0000);
    control.NavigationBarColor(0xFF00FF00);
    idle();
    View decor = screen.getWindow().getDecorView();
    // Insets of 63 at the top and 48 at the bottom play the status and navigation bars; the decor
    // is expected to take the top inset as its padding.
    decor.dispatchApplyWindowInsets(new WindowInsets.Builder()
        .setInsets(WindowInsets.Type.systemBars(), Insets.of(0, 63, 0, 48)).build());
    assertEquals(63, decor.getPaddingTop());

    final List<String> strips = new ArrayList<>();
    // A Canvas that only records each drawRect's color and vertical span, so the background's
    // painting can be compared as text.
    Canvas canvas = new Canvas() {
      @Override
      public void drawRect(float left, float top, float right, float bottom, Paint paint) {
        strips.add(Integer.toHexString(paint.getColor()) + " " + (int) top + ".." + (int) bottom);
      }
    };
    Drawable background = decor.getBackground();
    background.setBounds(0, 0, 100, 500);
    background.draw(canvas);
    // On bounds 500 pixels tall, the red strip covers 0..63 and the green strip covers 500 − 48 =
    // 452..500.
    assertEquals("[ffff0000 0..63, ff00ff00 452..500]", strips.toString());
  }

  @Test
  public void screenshotIsSavedUnderItsName() {
    ScreenControl control = new ScreenControl(screen);
    screen.listen(control, "AfterScreenshot");
    control.ScreenshotFileName(" shot.png ");
    control.TakeScreenshot();
    // The event's first argument is the saved path; the spaces around the name are dropped.
    File file = new File(events("AfterScreenshot").get(0).arg(0).toString());
    assertEquals("shot.png", file.getName());
    assertTrue(file.length() > 0);
  }
}
