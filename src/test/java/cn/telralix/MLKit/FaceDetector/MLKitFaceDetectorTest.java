/*
 * Checks the face detector. Images from a file, an asset and Base64 all raise DetectionSuccess
 * with a JSON result and a face count of zero, while empty inputs, a missing file and a call while
 * busy go to DetectionFailed with the method name and a message. The third test calls the private
 * toJson through reflection with a hand-built Face, showing that landmarks and contours enter the
 * JSON only while their properties are on.
 */
package cn.telralix.MLKit.FaceDetector;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.graphics.Color;
import android.graphics.PointF;
import android.graphics.Rect;
import cn.telralix.MLKit.TestImages;
import com.google.mlkit.vision.face.Face;
import com.google.mlkit.vision.face.FaceContour;
import com.google.mlkit.vision.face.FaceLandmark;
import java.lang.reflect.Method;
import java.util.List;
import org.json.JSONObject;
import org.junit.Test;
import testsupport.ScreenTest;

public class MLKitFaceDetectorTest extends ScreenTest {

  private MLKitFaceDetector detector() {
    MLKitFaceDetector detector = new MLKitFaceDetector(screen);
    screen.listen(detector, "DetectionSuccess", "DetectionFailed");
    return detector;
  }

  @Test
  public void detectsInAFileAnAssetAndBase64WithoutATrainedModelFindingNone() throws Exception {
    MLKitFaceDetector detector = detector();
    detector.DetectFromFile(TestImages.file(screen, "f.png", TestImages.png(16, 16, Color.RED)));
    // With no faces, the JSON holds an empty "faces" array and faceCount 0, in that order.
    assertEquals("{\"faces\":[],\"faceCount\":0}", await("DetectionSuccess").arg(0));
    screen.events.clear();
    detector.Landmarks(true);
    detector.DetectFromFile(TestImages.ASSET);
    // The second argument repeats the face count; turning Landmarks on does not change the empty
    // result.
    assertEquals(0, await("DetectionSuccess").arg(1));
    screen.events.clear();
    detector.DetectFromBase64(TestImages.dataUrl(TestImages.png(16, 16, Color.BLUE)));
    assertEquals(0, await("DetectionSuccess").arg(1));
    // Busy is cleared once success has been reported.
    assertFalse(detector.Busy());
  }

  @Test
  public void refusesEmptyInputAMissingFileAndACallWhileBusy() throws Exception {
    MLKitFaceDetector detector = detector();
    detector.DetectFromFile("");
    assertEquals("图片路径不能为空。", await("DetectionFailed").arg(1));
    screen.events.clear();
    detector.DetectFromBase64("");
    assertEquals("Base64 图片不能为空。", await("DetectionFailed").arg(1));
    screen.events.clear();
    detector.DetectFromFile("missing.png");
    // A missing file is reported with the method name as the first argument.
    assertEquals("DetectFromFile", await("DetectionFailed").arg(0));
    screen.events.clear();
    detector.DetectFromFile(TestImages.ASSET);
    detector.DetectFromBase64(TestImages.dataUrl(TestImages.png(4, 4, Color.RED)));
    // The Base64 call is refused while the asset call runs, and that call still ends in
    // DetectionSuccess.
    assertEquals("正在检测，请稍后再试。", await("DetectionFailed").arg(1));
    await("DetectionSuccess");
  }

  @Test
  public void landmarksAndContoursGoIntoTheFaceJsonWhileTheirPropertyIsOn() throws Exception {
    MLKitFaceDetector detector = detector();
    Method toJson = MLKitFaceDetector.class.getDeclaredMethod("toJson", List.class);
    toJson.setAccessible(true);
    // One face with bounding box (1, 2, 11, 12), a landmark of type 4 at (3.5, 4) and a contour of
    // type 2 with two points; the 0.5 is expected back as smilingProbability.
    List<Face> faces = List.of(new Face(new Rect(1, 2, 11, 12), new float[] {1, 2, 3}, 0.5f,
        null, null, null, List.of(new FaceLandmark(4, new PointF(3.5f, 4f))),
        List.of(new FaceContour(2, List.of(new PointF(1f, 1f), new PointF(2f, 3f))))));
    JSONObject face = new JSONObject((String) toJson.invoke(detector, faces))
        .getJSONArray("faces").getJSONObject(0);
    // Both properties are off by default, so neither key appears.
    assertFalse(face.has("landmarks") || face.has("contours"));
    detector.Landmarks(true);
    detector.Contours(true);
    face = new JSONObject((String) toJson.invoke(detector, faces)).getJSONArray("faces")
        .getJSONObject(0);
    // Whole-number coordinates such as 4.0 appear as 4 in the JSON text, while 3.5 keeps its
    // fraction.
    assertEquals("[{\"x\":3.5,\"y\":4,\"type\":4}]", face.getJSONArray("landmarks").toString());
    assertEquals("[{\"type\":2,\"points\":[{\"x\":1,\"y\":1},{\"x\":2,\"y\":3}]}]",
        face.getJSONArray("contours").toString());
    assertEquals(0.5, face.getDouble("smilingProbability"), 0);
  }
}
