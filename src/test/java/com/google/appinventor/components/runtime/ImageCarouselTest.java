/*
 * Checks ImageCarousel with real downloads from a local HTTP server that serves two small PNGs and
 * answers 404 for anything else. One test loads three URLs, waits for a page to render, and steps
 * through pages with and without looping. The other lets autoplay turn pages on the main looper
 * and confirms that pausing the activity stops it.
 */
package com.google.appinventor.components.runtime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.ImageView;
import com.sun.net.httpserver.HttpServer;
import java.io.ByteArrayOutputStream;
import java.time.Duration;
import java.util.Map;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import testsupport.ScreenTest;

public class ImageCarouselTest extends ScreenTest {
  /**
   * A one-element array receives the started server so the After method can stop it.
   */
  private final HttpServer[] server = new HttpServer[1];
  private String base;

  @Before
  public void serveImages() throws Exception {
    Bitmap bitmap = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
    bitmap.eraseColor(Color.BLUE);
    ByteArrayOutputStream png = new ByteArrayOutputStream();
    bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
    base = LocalServer.start(Map.of("a.png", png.toByteArray(), "b.png", png.toByteArray()), server);
  }

  @After
  public void stopServer() {
    server[0].stop(0);
  }

  /**
   * Finds the page view whose tag is the image URL, or null if none matches.
   */
  private ImageView page(ImageCarousel carousel, String path) {
    ViewGroup pager = (ViewGroup) ((ViewGroup) carousel.getView()).getChildAt(0);
    for (int i = 0; i < pager.getChildCount(); i++) {
      if (path.equals(pager.getChildAt(i).getTag())) return (ImageView) pager.getChildAt(i);
    }
    return null;
  }

  @Test
  public void showsServedImagesAndReportsTheMissingOne() {
    ImageCarousel carousel = new ImageCarousel(screen);
    screen.listen(carousel, "ImageLoadFailed", "PageChanged", "Click");
    carousel.AutoPlay(false);
    // The list is comma separated, with optional spaces, and the third URL has no body on the
    // server.
    carousel.ImagesFromString(base + "a.png, " + base + "b.png," + base + "missing.png");
    // Failed images are reported with their 1-based position and their URL.
    assertEquals(3, await("ImageLoadFailed").arg(0));
    assertEquals(base + "missing.png", await("ImageLoadFailed").arg(1));
    long end = System.currentTimeMillis() + 20000;
    while (page(carousel, base + "a.png").getDrawable() == null && System.currentTimeMillis() < end) idle();
    assertNotNull(page(carousel, base + "a.png").getDrawable());
    // Looping is on by default, so going back from page 1 wraps to page 3. The two Next calls then
    // go from 3 to 1 to 2.
    carousel.Previous();
    assertEquals(3, await("PageChanged").arg(0));
    carousel.Next();
    carousel.Next();
    assertEquals(2, carousel.CurrentIndex());
    page(carousel, base + "b.png").performClick();
    assertEquals(2, await("Click").arg(0));
    carousel.Loop(false);
    assertEquals(2, carousel.CurrentIndex());
    // With looping off, the second Next stays on the last page, 3.
    carousel.Next();
    carousel.Next();
    assertEquals(3, carousel.CurrentIndex());

    carousel.SetImage(4, base + "c.png");
    assertEquals(4708, events("ErrorOccurred").get(0).arg(2));
    // The error text gives the bad index and the image count.
    assertEquals("4 3", events("ErrorOccurred").get(0).arg(3));
    carousel.RemoveImage(3);
    // Removing the current page, which is the last one, moves the current index to 1.
    assertEquals(1, carousel.CurrentIndex());
    carousel.ClearImages();
    assertEquals(0, carousel.CurrentIndex());
  }

  @Test
  public void autoPlayTurnsPagesUntilPaused() {
    ImageCarousel carousel = new ImageCarousel(screen);
    screen.listen(carousel, "PageChanged");
    carousel.Interval(100);
    carousel.Images(com.google.appinventor.components.runtime.util.YailList.makeList(
        new Object[] {base + "a.png", base + "b.png"}));
    // At a 100 ms interval, 600 ms of main-looper time is enough for the first automatic turn, to
    // page 2.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
    assertEquals(2, events("PageChanged").get(0).arg(0));
    controller.pause();
    int seen = events("PageChanged").size();
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000));
    assertEquals(seen, events("PageChanged").size());
  }
}
