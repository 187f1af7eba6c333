/*
 * Checks the built-in image labeler. Labeling a file, an asset and Base64 ends in NoLabelFound
 * naming the method, and LabelName maps a known English label to its Chinese name while returning
 * an unknown one unchanged. The second test sends an empty path, blank Base64, a missing file and
 * a concurrent call to LabelFailed.
 */
package cn.telralix.MLKit.ImageLabeler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.graphics.Color;
import cn.telralix.MLKit.TestImages;
import org.junit.Test;
import testsupport.ScreenTest;

public class MLKitImageLabelerTest extends ScreenTest {

  private MLKitImageLabeler labeler() {
    MLKitImageLabeler labeler = new MLKitImageLabeler(screen);
    screen.listen(labeler, "GotLabels", "NoLabelFound", "LabelFailed");
    return labeler;
  }

  @Test
  public void labelsAFileAnAssetAndBase64WithoutATrainedModelFindingNone() throws Exception {
    MLKitImageLabeler labeler = labeler();
    labeler.LabelFromFile(TestImages.file(screen, "l.png", TestImages.png(16, 16, Color.RED)));
    assertEquals("LabelFromFile", await("NoLabelFound").arg(0));
    screen.events.clear();
    labeler.LabelFromFile(TestImages.ASSET);
    assertEquals("LabelFromFile", await("NoLabelFound").arg(0));
    screen.events.clear();
    labeler.LabelFromBase64(TestImages.dataUrl(TestImages.png(16, 16, Color.BLUE)));
    assertEquals("LabelFromBase64", await("NoLabelFound").arg(0));
    // Busy is cleared once the result has been reported.
    assertFalse(labeler.Busy());
    assertEquals("猫", labeler.LabelName("cat"));
    // An unknown label comes back unchanged.
    assertEquals("Spaceship", labeler.LabelName("Spaceship"));
  }

  @Test
  public void refusesEmptyInputAMissingFileAndACallWhileBusy() throws Exception {
    MLKitImageLabeler labeler = labeler();
    labeler.LabelFromFile("");
    assertEquals("图片路径不能为空。", await("LabelFailed").arg(1));
    screen.events.clear();
    // Base64 holding only a space counts as empty.
    labeler.LabelFromBase64(" ");
    assertEquals("Base64 图片不能为空。", await("LabelFailed").arg(1));
    screen.events.clear();
    labeler.LabelFromFile("/no/such.png");
    // A missing file is reported with the method name as the first argument.
    assertEquals("LabelFromFile", await("LabelFailed").arg(0));
    screen.events.clear();
    labeler.LabelFromFile(TestImages.ASSET);
    // The Base64 call is refused while the asset call runs, and the awaited NoLabelFound shows
    // that the asset call still finishes.
    labeler.LabelFromBase64(TestImages.dataUrl(TestImages.png(4, 4, Color.RED)));
    assertEquals("正在识别，请稍后再试。", await("LabelFailed").arg(1));
    await("NoLabelFound");
  }
}
