/*
 * Tests the pose detector. Images from a file, the asset or a data URL give a DetectionSuccess
 * with landmark JSON and a count, which are empty and zero with no trained model. A third test
 * calls the private toJson by reflection with hand-built landmarks to pin down the JSON format.
 */
package cn.telralix.MLKit.PoseDetector;

import static org.junit.Assert.assertEquals;

import android.graphics.Color;
import cn.telralix.MLKit.TestImages;
import com.google.mlkit.vision.common.PointF3D;
import com.google.mlkit.vision.pose.PoseLandmark;
import java.lang.reflect.Method;
import java.util.List;
import org.junit.Test;
import testsupport.ScreenTest;

public class MLKitPoseDetectorTest extends ScreenTest {

  private MLKitPoseDetector detector() {
    MLKitPoseDetector detector = new MLKitPoseDetector(screen);
    screen.listen(detector, "DetectionSuccess", "DetectionFailed");
    return detector;
  }

  @Test
  public void detectsInAFileAnAssetAndBase64WithoutATrainedModelFindingNoPerson() throws Exception {
    MLKitPoseDetector detector = detector();
    detector.DetectFromFile(TestImages.file(screen, "p.png", TestImages.png(16, 16, Color.RED)));
    // Argument 0 is the JSON; no person gives an empty landmarks array.
    assertEquals("{\"landmarks\":[]}", await("DetectionSuccess").arg(0));
    screen.events.clear();
    detector.AccurateMode(true);
    detector.DetectFromFile(TestImages.ASSET);
    // Argument 1 is the number of landmarks.
    assertEquals(0, await("DetectionSuccess").arg(1));
    screen.events.clear();
    detector.DetectFromBase64(TestImages.dataUrl(TestImages.png(16, 16, Color.BLUE)));
    assertEquals(0, await("DetectionSuccess").arg(1));
  }

  @Test
  public void refusesAMissingFileAndACallWhileBusy() throws Exception {
    MLKitPoseDetector detector = detector();
    detector.DetectFromFile("missing.png");
    assertEquals("DetectFromFile", await("DetectionFailed").arg(0));
    screen.events.clear();
    detector.DetectFromFile(TestImages.ASSET);
    // The Base64 call arrives while the asset detection is still running.
    detector.DetectFromBase64(TestImages.dataUrl(TestImages.png(4, 4, Color.RED)));
    assertEquals("正在检测中，请稍候", await("DetectionFailed").arg(1));
    await("DetectionSuccess");
  }

  @Test
  public void landmarksAreNamedByTheirType() throws Exception {
    // toJson is private and takes a List, so it is reached by reflection with setAccessible.
    Method toJson = MLKitPoseDetector.class.getDeclaredMethod("toJson", List.class);
    toJson.setAccessible(true);
    // Each landmark has type, name, x, y, z and inFrameLikelihood; type 15 is named LEFT_WRIST,
    // while 40 has no known name and falls back to TYPE_ plus the number.
    assertEquals("{\"landmarks\":[{\"type\":15,\"name\":\"LEFT_WRIST\",\"x\":1.0,\"y\":2.0,"
        + "\"z\":3.0,\"inFrameLikelihood\":0.5},{\"type\":40,\"name\":\"TYPE_40\",\"x\":0.0,"
        + "\"y\":0.0,\"z\":0.0,\"inFrameLikelihood\":1.0}]}",
        toJson.invoke(detector(), List.of(new PoseLandmark(15, PointF3D.from(1, 2, 3), 0.5f),
            new PoseLandmark(40, PointF3D.from(0, 0, 0), 1f))));
  }
}
