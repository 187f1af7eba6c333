/*
 * Checks the face mesh component. Detection on a file, an asset and Base64 ends in NoFaceFound,
 * after which the query methods answer empty JSON, "[]" or "{}". A null path, empty Base64, a
 * missing file and a second concurrent call go to DetectFailed. The third test puts a hand-built
 * FaceMesh into the private lastResult field through reflection, showing that the queries read
 * that field, take a 1-based face index, and match region names case-insensitively after trimming.
 */
package cn.telralix.MLKit.FaceMesh;

import static org.junit.Assert.assertEquals;

import android.graphics.Color;
import android.graphics.Rect;
import cn.telralix.MLKit.TestImages;
import com.google.mlkit.vision.common.PointF3D;
import com.google.mlkit.vision.facemesh.FaceMesh;
import com.google.mlkit.vision.facemesh.FaceMeshPoint;
import java.lang.reflect.Field;
import java.util.List;
import java.util.Map;
import org.junit.Test;
import testsupport.ScreenTest;

public class MLKitFaceMeshTest extends ScreenTest {

  private MLKitFaceMesh mesh() {
    MLKitFaceMesh mesh = new MLKitFaceMesh(screen);
    screen.listen(mesh, "GotFaceMesh", "NoFaceFound", "DetectFailed");
    return mesh;
  }

  @Test
  public void detectsInAFileAnAssetAndBase64WithoutATrainedModelFindingNone() throws Exception {
    MLKitFaceMesh mesh = mesh();
    mesh.DetectFromFile(TestImages.file(screen, "m.png", TestImages.png(16, 16, Color.RED)));
    assertEquals("DetectFromFile", await("NoFaceFound").arg(0));
    screen.events.clear();
    // Switching UseCase to "BoundingBox" still runs detection through to NoFaceFound.
    mesh.UseCase("BoundingBox");
    mesh.DetectFromFile(TestImages.ASSET);
    assertEquals("DetectFromFile", await("NoFaceFound").arg(0));
    screen.events.clear();
    mesh.DetectFromBase64(TestImages.dataUrl(TestImages.png(16, 16, Color.BLUE)));
    assertEquals("DetectFromBase64", await("NoFaceFound").arg(0));
    // With no face in the last result, point queries give "[]" and bounds give "{}", even for
    // index 1.
    assertEquals("[]", mesh.RegionPoints("LEFT_EYE", 1));
    assertEquals("[]", mesh.AllPointsJson(1));
    assertEquals("{}", mesh.BoundsJson(1));
  }

  @Test
  public void refusesEmptyInputAMissingFileAndACallWhileBusy() throws Exception {
    MLKitFaceMesh mesh = mesh();
    // A null path is refused with the same message as an empty one.
    mesh.DetectFromFile(null);
    assertEquals("图片路径不能为空。", await("DetectFailed").arg(1));
    screen.events.clear();
    mesh.DetectFromBase64("");
    assertEquals("Base64 图片不能为空。", await("DetectFailed").arg(1));
    screen.events.clear();
    mesh.DetectFromFile("/no/such.png");
    assertEquals("DetectFromFile", await("DetectFailed").arg(0));
    screen.events.clear();
    mesh.DetectFromFile(TestImages.ASSET);
    mesh.DetectFromFile(TestImages.ASSET);
    assertEquals("正在检测，请稍后再试。", await("DetectFailed").arg(1));
    await("NoFaceFound");
  }

  @Test
  public void theLastResultAnswersByRegionNameAndFaceIndex() throws Exception {
    MLKitFaceMesh mesh = mesh();
    FaceMeshPoint eye = new FaceMeshPoint(33, PointF3D.from(5f, 6f, 0.5f));
    FaceMeshPoint nose = new FaceMeshPoint(1, PointF3D.from(8f, 9f, -1f));
    Field last = MLKitFaceMesh.class.getDeclaredField("lastResult");
    last.setAccessible(true);
    // The mesh holds both points in its full list, but only the eye point in its region map, so
    // LEFT_EYE answers with that point while RIGHT_EYE and CHIN answer "[]".
    last.set(mesh, List.of(new FaceMesh(new Rect(2, 3, 22, 33), List.of(nose, eye),
        Map.of(6, List.of(eye)))));
    // " left_eye " matches LEFT_EYE, so names are trimmed and compared case-insensitively.
    assertEquals("[{\"index\":33,\"x\":5,\"y\":6,\"z\":0.5}]", mesh.RegionPoints(" left_eye ", 1));
    assertEquals("[]", mesh.RegionPoints("RIGHT_EYE", 1));
    assertEquals("[]", mesh.RegionPoints("CHIN", 1));
    // There is only one face, so index 2 is out of range and gives "[]"; index 0 gives "{}" below,
    // so indexes start at 1.
    assertEquals("[]", mesh.RegionPoints("LEFT_EYE", 2));
    assertEquals(2, new org.json.JSONArray(mesh.AllPointsJson(1)).length());
    // Width and height are derived from the box: 22 - 2 = 20 and 33 - 3 = 30.
    assertEquals("{\"left\":2,\"top\":3,\"right\":22,\"bottom\":33,\"width\":20,\"height\":30}",
        mesh.BoundsJson(1));
    assertEquals("{}", mesh.BoundsJson(0));
  }
}
