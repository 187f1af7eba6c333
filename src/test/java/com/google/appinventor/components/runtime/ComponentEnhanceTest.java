package com.google.appinventor.components.runtime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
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
  public void backgroundsCardsAndTransparency() {
    ComponentEnhance enhance = new ComponentEnhance(screen);
    HVArrangement box = new HVArrangement(screen, LinearLayout.VERTICAL);
    Image inner = new Image(box);
    enhance.SetAsCard(box, Color.RED, 8, 1, Color.BLACK, 4, 2, 3);
    float density = screen.deviceDensity();
    GradientDrawable card = (GradientDrawable) box.getView().getBackground();
    assertEquals(8 * density, card.getCornerRadius(), 0.01);
    assertEquals(Math.round(4 * density), box.getView().getPaddingLeft());
    assertEquals(3 * density, box.getView().getElevation(), 0.01);
    assertEquals(Color.TRANSPARENT, ((ColorDrawable) inner.getView().getBackground()).getColor());

    enhance.SetBgColor(inner, YailList.makeList(new Object[] {"-16777216.0", Color.WHITE}), 6);
    GradientDrawable gradient = (GradientDrawable) inner.getView().getBackground();
    assertEquals(GradientDrawable.Orientation.TOP_BOTTOM, gradient.getOrientation());
    assertThrows(IllegalArgumentException.class, () -> enhance.SetBgColor(inner, new YailList(), 0));
    assertThrows(IllegalArgumentException.class,
        () -> enhance.SetBgColor(inner, YailList.makeList(new Object[] {"red"}), 0));

    enhance.SetTransparent(inner, false);
    enhance.SetRoundCorner(inner, 5);
    enhance.SetBorder(inner, 2, Color.BLUE);
    GradientDrawable rounded = (GradientDrawable) inner.getView().getBackground();
    assertEquals(5 * density, rounded.getCornerRadius(), 0.01);
    assertEquals(Color.WHITE, rounded.getColor().getDefaultColor());
    enhance.SetRoundCorner(inner, 9);
    assertSame(rounded, inner.getView().getBackground());
  }

  @Test
  public void paddingMarginAndElevation() {
    ComponentEnhance enhance = new ComponentEnhance(screen);
    HVArrangement box = new HVArrangement(screen, LinearLayout.VERTICAL);
    Image image = new Image(box);
    enhance.SetPadding(image, 10);
    enhance.SetMargin(image, 6);
    enhance.SetElevation(image, 2);
    int px = Math.round(6 * screen.deviceDensity());
    assertEquals(px, ((ViewGroup.MarginLayoutParams) image.getView().getLayoutParams()).topMargin);
    assertEquals(Math.round(10 * screen.deviceDensity()), image.getView().getPaddingTop());
    image.getView().setLayoutParams(new ViewGroup.LayoutParams(10, 10));
    assertThrows(IllegalArgumentException.class, () -> enhance.SetMargin(image, 6));
  }

  @Test
  public void backgroundImageIsRoundedAndBordered() throws Exception {
    ComponentEnhance enhance = new ComponentEnhance(screen);
    Image image = new Image(screen);
    File file = new File(screen.getCacheDir(), "bg.png");
    Bitmap source = Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888);
    source.eraseColor(Color.GREEN);
    try (FileOutputStream out = new FileOutputStream(file)) {
      source.compress(Bitmap.CompressFormat.PNG, 100, out);
    }
    enhance.SetBackgroundImage(image, file.getAbsolutePath(), 1, Color.RED, 4);
    Bitmap shown = ((BitmapDrawable) image.getView().getBackground()).getBitmap();
    assertEquals(40, shown.getWidth());
    assertThrows(IllegalArgumentException.class,
        () -> enhance.SetBackgroundImage(image, "/no/such.png", 0, 0, 0));
  }

  @Test
  public void textSpacingAndFontNeedATextComponent() {
    ComponentEnhance enhance = new ComponentEnhance(screen);
    TextBoxBase box = new TextBoxBase(screen);
    enhance.SetLineSpace(box, 6);
    enhance.SetLetterSpace(box, 0.2f);
    TextView text = (TextView) box.getView();
    assertEquals(6, text.getLineSpacingExtra(), 0.01);
    assertEquals(0.2f, text.getLetterSpacing(), 0.001);
    Image image = new Image(screen);
    assertThrows(IllegalArgumentException.class, () -> enhance.SetFont(image, "//font.ttf"));
  }

  @Test
  public void clickRegistrationAndRemoval() {
    ComponentEnhance enhance = new ComponentEnhance(screen);
    Image image = new Image(screen);
    screen.listen(enhance, "ComponentClicked");
    assertFalse(image.getView().isClickable());
    enhance.SetClickable(image, 1);
    enhance.SetClickable(image, 7);
    assertTrue(image.getView().performClick());
    assertSame(image, await("ComponentClicked").arg(0));
    assertEquals(7, await("ComponentClicked").arg(1));
    enhance.RemoveClickable(image);
    assertFalse(image.getView().isClickable());
    assertFalse(image.getView().performClick());
    assertEquals(1, events("ComponentClicked").size());
  }
}
