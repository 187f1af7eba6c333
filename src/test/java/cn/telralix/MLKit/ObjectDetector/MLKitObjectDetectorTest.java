/*
 * Tests the object detector with solid-colour images from TestImages, given as a cache file, as
 * the packaged asset and as a data URL. With no trained model the detector finds nothing, so each
 * input path must end in NoObjectFound naming its method. The second test covers blank and null
 * input, a missing file and a call while busy.
 */
package cn.telralix.MLKit.ObjectDetector;

import static org.junit.Assert.assertEquals;

import android.graphics.Color;
import cn.telralix.MLKit.TestImages;
import org.junit.Test;
import testsupport.ScreenTest;

public class MLKitObjectDetectorTest extends ScreenTest {

  private MLKitObjectDetector detector() {
    MLKitObjectDetector detector = new MLKitObjectDetector(screen);
    screen.listen(detector, "GotObjects", "GotObject", "NoObjectFound", "DetectFailed");
    return detector;
  }

  @Test
  public void detectsInAFileAnAssetAndBase64WithoutATrainedModelFindingNone() throws Exception {
    MLKitObjectDetector detector = detector();
    detector.DetectFromFile(TestImages.file(screen, "o.png", TestImages.png(16, 16, Color.RED)));
    assertEquals("DetectFromFile", await("NoObjectFound").arg(0));
    screen.events.clear();
    // Single-object mode goes through the same no-object path.
    detector.MultipleObjects(false);
    detector.DetectFromFile(TestImages.ASSET);
    assertEquals("DetectFromFile", await("NoObjectFound").arg(0));
    screen.events.clear();
    detector.DetectFromBase64(TestImages.dataUrl(TestImages.png(16, 16, Color.BLUE)));
    assertEquals("DetectFromBase64", await("NoObjectFound").arg(0));
  }

  @Test
  public void refusesEmptyInputAMissingFileAndACallWhileBusy() throws Exception {
    MLKitObjectDetector detector = detector();
    detector.DetectFromFile(" ");
    // In DetectFailed, argument 0 is the method name and argument 1 the message.
    assertEquals("图片路径不能为空。", await("DetectFailed").arg(1));
    screen.events.clear();
    // null is refused with the same message as blank text.
    detector.DetectFromBase64(null);
    assertEquals("Base64 图片不能为空。", await("DetectFailed").arg(1));
    screen.events.clear();
    // A name found neither as a file nor as an asset fails, naming the method.
    detector.DetectFromFile("missing.png");
    assertEquals("DetectFromFile", await("DetectFailed").arg(0));
    screen.events.clear();
    detector.DetectFromFile(TestImages.ASSET);
    // This call comes while the first is still running, so it is refused as busy.
    detector.DetectFromFile(TestImages.ASSET);
    assertEquals("正在检测，请稍后再试。", await("DetectFailed").arg(1));
    await("NoObjectFound");
  }
}
