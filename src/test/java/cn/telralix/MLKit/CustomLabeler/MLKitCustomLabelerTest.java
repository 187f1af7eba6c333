/*
 * Checks the custom-model image labeler. ModelFile accepts an asset name, even one padded with
 * spaces, or a file path, and with either model labeling ends in NoLabelFound naming the method
 * called. The second test covers refusals through LabelFailed: no model set, a model asset or path
 * that does not exist (the message names it), empty Base64, and a second call while one is
 * running, after which the first call still finishes.
 */
package cn.telralix.MLKit.CustomLabeler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;
import cn.telralix.MLKit.TestImages;
import org.junit.Test;
import testsupport.ScreenTest;

public class MLKitCustomLabelerTest extends ScreenTest {

  private MLKitCustomLabeler labeler() {
    MLKitCustomLabeler labeler = new MLKitCustomLabeler(screen);
    screen.listen(labeler, "GotLabels", "NoLabelFound", "LabelFailed");
    return labeler;
  }

  @Test
  public void loadsTheModelFromAnAssetOrAPathAndFindsNoLabelWithIt() throws Exception {
    MLKitCustomLabeler labeler = labeler();
    // The surrounding spaces must be trimmed, since the asset is still found.
    labeler.ModelFile(" mlkit_model.tflite ");
    labeler.LabelFromFile(TestImages.file(screen, "l.png", TestImages.png(16, 16, Color.RED)));
    assertEquals("LabelFromFile", await("NoLabelFound").arg(0));
    screen.events.clear();
    // A model loaded from a path written by the test also runs through to NoLabelFound.
    labeler.ModelFile(TestImages.file(screen, "m.tflite", new byte[] {0, 0, 0, 0, 'T', 'F', 'L', '3'}));
    labeler.LabelFromBase64(TestImages.dataUrl(TestImages.png(16, 16, Color.BLUE)));
    assertEquals("LabelFromBase64", await("NoLabelFound").arg(0));
    screen.events.clear();
    labeler.LabelFromFile(TestImages.ASSET);
    assertEquals("LabelFromFile", await("NoLabelFound").arg(0));
  }

  @Test
  public void refusesAMissingModelEmptyInputAndACallWhileBusy() throws Exception {
    MLKitCustomLabeler labeler = labeler();
    labeler.LabelFromFile(TestImages.ASSET);
    // With no ModelFile set, the message starts with the property's name.
    assertTrue(((String) await("LabelFailed").arg(1)).startsWith("还没有设置「模型文件」属性"));
    screen.events.clear();
    labeler.ModelFile("missing.tflite");
    labeler.LabelFromFile(TestImages.ASSET);
    assertTrue(((String) await("LabelFailed").arg(1)).contains("missing.tflite"));
    screen.events.clear();
    labeler.ModelFile("/no/model.tflite");
    labeler.LabelFromBase64(TestImages.dataUrl(TestImages.png(4, 4, Color.RED)));
    assertTrue(((String) await("LabelFailed").arg(1)).contains("/no/model.tflite"));
    screen.events.clear();
    // The empty-Base64 message wins even though the model path set just before is missing, so the
    // input is checked before the model.
    labeler.LabelFromBase64("");
    assertEquals("Base64 图片不能为空。", await("LabelFailed").arg(1));
    screen.events.clear();
    labeler.ModelFile("mlkit_model.tflite");
    labeler.LabelFromFile(TestImages.ASSET);
    // The second call comes before the first finishes and is refused, and the awaited NoLabelFound
    // shows that the first call still completes.
    labeler.LabelFromFile(TestImages.ASSET);
    assertEquals("正在识别，请稍后再试。", await("LabelFailed").arg(1));
    await("NoLabelFound");
  }
}
