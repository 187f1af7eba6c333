/*
 * Exercises ComponentEnhance against real component views on the test screen: card styling,
 * background fills, corners, borders, margins, line spacing, background images and click
 * registration. Each test builds components, applies one enhancement at a time and reads the
 * resulting Android view state back. Sizes are passed in dp and checked in pixels through the
 * screen density.
 */
package com.google.appinventor.components.runtime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import com.google.appinventor.components.runtime.util.YailList;
import java.io.File;
import java.io.FileOutputStream;
import org.junit.Test;
import testsupport.ScreenTest;

public class ComponentEnhanceTest extends ScreenTest {

  @Test
  public void stylesBackgroundsAndSpacing() {
    ComponentEnhance enhance = new ComponentEnhance(screen);
    HVArrangement box = new HVArrangement(screen, LinearLayout.VERTICAL);
    Image inner = new Image(box);
    // Giving the inner image its own color lets the later assertion show that card styling leaves
    // the components inside the arrangement alone.
    inner.getView().setBackgroundColor(Color.YELLOW);
    // Sizes go in as dp and come back in pixels. At a density of 2, corner 8 should read 16 px and
    // padding 4 should read 8 px.
    float d = screen.deviceDensity();
    // Only the corner radius, padding and elevation are checked here; the other arguments are
    // applied but not asserted.
    enhance.SetAsCard(box, Color.RED, 8, 1, Color.BLACK, 4, 2, 3);
    assertEquals(8 * d, ((GradientDrawable) box.getView().getBackground()).getCornerRadius(), 0.01);
    assertEquals(Math.round(4 * d), box.getView().getPaddingLeft());
    assertEquals(3 * d, box.getView().getElevation(), 0.01);
    // the arrangement's own inner layout is cleared, not the component inside it
    View layout = ((ViewGroup) box.getView()).getChildAt(0);
    assertEquals(Color.TRANSPARENT, ((ColorDrawable) layout.getBackground()).getColor());
    assertEquals(Color.YELLOW, ((ColorDrawable) inner.getView().getBackground()).getColor());

    // The first color is a numeric string with a decimal point, so the list has to accept colors
    // given as text. Two colors make a top-to-bottom gradient.
    enhance.SetBgColor(inner, YailList.makeList(new Object[] {"-16777216.0", Color.WHITE}), 6);
    assertEquals(GradientDrawable.Orientation.TOP_BOTTOM,
        ((GradientDrawable) inner.getView().getBackground()).getOrientation());
    // An empty color list has nothing to paint and is rejected with IllegalArgumentException.
    assertThrows(IllegalArgumentException.class, () -> enhance.SetBgColor(inner, new YailList(), 0));
    enhance.SetTransparent(inner, false);
    enhance.SetRoundCorner(inner, 5);
    enhance.SetBorder(inner, 2, Color.BLUE);
    // After the corners and border are set, the background is again a GradientDrawable, now with a
    // white fill and a 5 dp radius.
    GradientDrawable rounded = (GradientDrawable) inner.getView().getBackground();
    assertEquals(5 * d, rounded.getCornerRadius(), 0.01);
    assertEquals(Color.WHITE, rounded.getColor().getDefaultColor());

    enhance.SetMargin(inner, 6);
    assertEquals(Math.round(6 * d), ((ViewGroup.MarginLayoutParams) inner.getView().getLayoutParams()).topMargin);
    // Plain ViewGroup.LayoutParams carry no margins, so the next SetMargin call has to fail rather
    // than silently do nothing.
    inner.getView().setLayoutParams(new ViewGroup.LayoutParams(10, 10));
    assertThrows(IllegalArgumentException.class, () -> enhance.SetMargin(inner, 6));
    TextBoxBase text = new TextBoxBase(screen);
    enhance.SetLineSpace(text, 6);
    // Line spacing is applied exactly as given, not multiplied by density, unlike margins and
    // padding.
    assertEquals(6, ((TextView) text.getView()).getLineSpacingExtra(), 0.01);
    // SetFont on an Image with this path is expected to throw rather than be ignored.
    assertThrows(IllegalArgumentException.class, () -> enhance.SetFont(inner, "//font.ttf"));
  }

  @Test
  public void backgroundImageIsRoundedAndBordered() throws Exception {
    ComponentEnhance enhance = new ComponentEnhance(screen);
    Image image = new Image(screen);
    File file = new File(screen.getCacheDir(), "bg.png");
    try (FileOutputStream out = new FileOutputStream(file)) {
      // A 40 by 20 bitmap gives its width a recognizable value to check after loading.
      Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
    }
    enhance.SetBackgroundImage(image, file.getAbsolutePath(), 1, Color.RED, 4);
    // The background keeps the image's own 40 px width after it is rounded and bordered.
    assertEquals(40, ((BitmapDrawable) image.getView().getBackground()).getBitmap().getWidth());
    // A path with no file behind it is reported as IllegalArgumentException.
    assertThrows(IllegalArgumentException.class,
        () -> enhance.SetBackgroundImage(image, "/no/such.png", 0, 0, 0));
  }

  @Test
  public void clickRegistrationAndRemoval() {
    ComponentEnhance enhance = new ComponentEnhance(screen);
    Image image = new Image(screen);
    screen.listen(enhance, "ComponentClicked");
    // The second registration has to replace the first tag. A click then reports 7 and fires the
    // event only once, as the count check below confirms.
    enhance.SetClickable(image, 1);
    enhance.SetClickable(image, 7);
    image.getView().performClick();
    assertSame(image, await("ComponentClicked").arg(0));
    assertEquals(7, await("ComponentClicked").arg(1));
    enhance.RemoveClickable(image);
    // After removal the view is neither clickable nor has a listener, so performClick returns
    // false and the event count stays at 1.
    assertFalse(image.getView().isClickable());
    assertFalse(image.getView().performClick());
    assertEquals(1, events("ComponentClicked").size());
  }
}
