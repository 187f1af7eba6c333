/*
 * Checks the custom-model object detector. ModelFile takes an asset name or a file path, and
 * detection on an asset, a Base64 image or a file ends in NoObjectFound naming the method, also
 * with classification turned off. The second test routes refusals through DetectFailed: no model
 * set, a missing model asset, an empty path, and a call while another is running.
 */
package cn.telralix.MLKit.CustomObjectDetector;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;
import cn.telralix.MLKit.TestImages;
import org.junit.Test;
import testsupport.ScreenTest;

public class MLKitCustomObjectDetectorTest extends ScreenTest {

  private MLKitCustomObjectDetector detector() {
    MLKitCustomObjectDetector detector = new MLKitCustomObjectDetector(screen);
    screen.listen(detector, "GotObjects", "GotObject", "NoObjectFound", "DetectFailed");
    return detector;
  }

  @Test
  public void loadsTheModelFromAnAssetOrAPathAndFindsNoObjectWithIt() throws Exception {
    MLKitCustomObjectDetector detector = detector();
    detector.ModelFile("mlkit_model.tflite");
    detector.DetectFromFile(TestImages.ASSET);
    assertEquals("DetectFromFile", await("NoObjectFound").arg(0));
    screen.events.clear();
    detector.ModelFile(TestImages.file(screen, "m.tflite", new byte[] {0, 0, 0, 0, 'T', 'F', 'L', '3'}));
    // Classification is switched off for the path-loaded model; the detection still finishes with
    // NoObjectFound.
    detector.Classification(false);
    detector.DetectFromBase64(TestImages.dataUrl(TestImages.png(16, 16, Color.BLUE)));
    assertEquals("DetectFromBase64", await("NoObjectFound").arg(0));
    screen.events.clear();
    detector.DetectFromFile(TestImages.file(screen, "o.png", TestImages.png(16, 16, Color.RED)));
    assertEquals("DetectFromFile", await("NoObjectFound").arg(0));
  }

  @Test
  public void refusesAMissingModelEmptyInputAndACallWhileBusy() throws Exception {
    MLKitCustomObjectDetector detector = detector();
    detector.DetectFromBase64(TestImages.dataUrl(TestImages.png(4, 4, Color.RED)));
    // With no model set, even a valid Base64 image is refused, with a message that starts with the
    // property's name.
    assertTrue(((String) await("DetectFailed").arg(1)).startsWith("还没有设置「模型文件」属性"));
    screen.events.clear();
    detector.ModelFile("missing.tflite");
    detector.DetectFromFile(TestImages.ASSET);
    assertTrue(((String) await("DetectFailed").arg(1)).contains("missing.tflite"));
    screen.events.clear();
    // The empty-path message is reported even though the model set just before is missing, so the
    // input check comes first.
    detector.DetectFromFile("");
    assertEquals("图片路径不能为空。", await("DetectFailed").arg(1));
    screen.events.clear();
    detector.ModelFile("mlkit_model.tflite");
    detector.DetectFromFile(TestImages.ASSET);
    // The second call starts before the first finishes and is refused, and the awaited
    // NoObjectFound shows that the first call still runs to completion.
    detector.DetectFromBase64(TestImages.dataUrl(TestImages.png(4, 4, Color.RED)));
    assertEquals("正在检测，请稍后再试。", await("DetectFailed").arg(1));
    await("NoObjectFound");
  }
}
