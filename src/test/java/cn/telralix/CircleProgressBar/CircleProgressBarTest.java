/*
 * Checks that CircleProgressBar paints a bitmap into an Image component's ImageView, clamps
 * progress into 0 to 100, and reports a bad colour or a missing image through ErrorOccurred.
 * drawn() reads the painted bitmap back so its size can be checked. Drawn events accumulate, so
 * each draw is found by its index.
 */
package cn.telralix.CircleProgressBar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;
import com.google.appinventor.components.runtime.Image;
import org.junit.Test;
import testsupport.ScreenTest;

public class CircleProgressBarTest extends ScreenTest {

  private static Bitmap drawn(Image image) {
    // Throws a ClassCastException or a NullPointerException if nothing has been drawn, so call it
    // only after a Drawn event.
    return ((BitmapDrawable) ((ImageView) image.getView()).getDrawable()).getBitmap();
  }

  @Test
  public void drawsClampedProgressOnImageAndClearsIt() {
    CircleProgressBar bar = new CircleProgressBar(screen);
    screen.listen(bar, "Drawn", "ErrorOccurred");
    Image image = new Image(screen);

    bar.DrawDefault(image, 150);
    // 150 is clamped to 100, and the default bar is 300 pixels wide.
    assertEquals(100, await("Drawn").arg(0));
    assertEquals(300, drawn(image).getWidth());

    bar.Draw(image, -5, 10, 99, 0xFF00FF00, 0xFF000000, 0xFFFFFFFF, 12, false);
    // -5 is clamped to 0; get(1) is the second draw.
    assertEquals(0, events("Drawn").get(1).arg(0));
    assertEquals(40, drawn(image).getHeight());

    // a bad colour is reported, and the bar is still drawn with the default one
    bar.CircleImageBar(image, 30, "#123456", "no-colour", 8, 20, "");
    assertEquals("[ErrorOccurred[CircleImageBar, 颜色格式无效：no-colour]]",
        events("ErrorOccurred").toString());
    assertEquals(30, events("Drawn").get(2).arg(0));
    assertEquals(300, drawn(image).getWidth());

    bar.Clear(image);
    assertNull(((ImageView) image.getView()).getDrawable());
    // A null image is reported rather than thrown. DrawDefault reports its error under the name
    // Draw, as the expected list shows.
    bar.Clear(null);
    bar.DrawDefault(null, 10);
    assertEquals("[ErrorOccurred[CircleImageBar, 颜色格式无效：no-colour], ErrorOccurred[Clear, 需要传入图像组件。], "
        + "ErrorOccurred[Draw, 需要传入图像组件。]]", events("ErrorOccurred").toString());
  }
}
