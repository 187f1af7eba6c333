/*
 * Tests the segmenter. Each job reads an image, gets a mask and writes the composed result as a
 * PNG, whose path and width come back in GotResult. With no trained model, the checked pixels all
 * come out as background, and the expected colours follow from that. The second test covers an
 * empty path, a missing file and a call while busy.
 */
package cn.telralix.MLKit.Segmenter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import cn.telralix.MLKit.TestImages;
import org.junit.Test;
import testsupport.ScreenTest;
import testsupport.TestScreen;

public class MLKitSegmenterTest extends ScreenTest {

  private MLKitSegmenter segmenter() {
    MLKitSegmenter segmenter = new MLKitSegmenter(screen);
    screen.listen(segmenter, "GotResult", "SegmentFailed");
    return segmenter;
  }

  /** Waits for the result, clears the events and returns the colour of the output's pixel. */
  private int resultPixel(int x, int y) {
    TestScreen.Event result = await("GotResult");
    screen.events.clear();
    Bitmap out = BitmapFactory.decodeFile((String) result.arg(0));
    // Argument 1 is the width of the written image.
    assertEquals(out.getWidth(), result.arg(1));
    return out.getPixel(x, y);
  }

  @Test
  public void everyJobComposesTheImageWithTheMaskIntoAPng() throws Exception {
    MLKitSegmenter segmenter = segmenter();
    String photo = TestImages.file(screen, "photo.png", TestImages.png(12, 10, Color.RED));
    segmenter.ExtractPerson(photo);
    // The background of the extracted person is made fully transparent.
    assertEquals(0, Color.alpha(resultPixel(3, 3)));
    segmenter.ReplaceBackgroundWithColor(TestImages.ASSET, Color.GREEN);
    assertEquals(Color.GREEN, resultPixel(7, 7));
    segmenter.ReplaceBackgroundWithImage(photo, TestImages.ASSET);
    // The asset is 8x8, yet its colour rgb(30,120,200) appears at (11,9) of the 12x10 photo, so
    // the replacement image is stretched to cover the whole photo.
    assertEquals(Color.rgb(30, 120, 200), resultPixel(11, 9));
    segmenter.BlurBackground(photo, 3);
    // Blurring a solid red image leaves the pixel red.
    assertEquals(Color.RED, resultPixel(0, 0));
    // The four jobs left four files, and a second clear finds none.
    assertEquals(4, segmenter.ClearCache());
    assertEquals(0, segmenter.ClearCache());
  }

  @Test
  public void refusesAnEmptyImageAWrongOneAndACallWhileBusy() throws Exception {
    MLKitSegmenter segmenter = segmenter();
    segmenter.ExtractPerson("");
    assertEquals("图片路径不能为空。", await("SegmentFailed").arg(1));
    screen.events.clear();
    segmenter.ExtractPerson(TestImages.ASSET);
    // This call comes while ExtractPerson is still running and is refused as busy.
    segmenter.BlurBackground(TestImages.ASSET, 8);
    assertEquals("正在处理，请稍后再试。", await("SegmentFailed").arg(1));
    await("GotResult");
    screen.events.clear();
    segmenter.ExtractPerson("missing.png");
    assertEquals("ExtractPerson", await("SegmentFailed").arg(0));
  }
}
