/*
 * Tests the text recognizer. Script picks the recognition model and falls back to latin for
 * unknown names. Images come in by file path or as Base64, with or without a data-URL prefix. A
 * blank white PNG is used each time, since only the event flow is checked.
 */
package cn.telralix.MLKit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.util.Base64;
import cn.telralix.MLKit.TextRecognizer.MLKitTextRecognizer;
import java.io.ByteArrayOutputStream;
import org.junit.Test;
import testsupport.ScreenTest;

public class MLKitTextRecognizerTest extends ScreenTest {

  /**
   * A 64x64 all-white image, PNG-encoded and turned into Base64 without line breaks.
   */
  private static String png() {
    Bitmap bitmap = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888);
    bitmap.eraseColor(0xFFFFFFFF);
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
    return Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP);
  }

  private MLKitTextRecognizer recognizer() {
    MLKitTextRecognizer r = new MLKitTextRecognizer(screen);
    screen.listen(r, "RecognitionSuccess", "RecognitionFailed");
    return r;
  }

  @Test
  public void recognisesAnImage() {
    MLKitTextRecognizer r = recognizer();
    r.Script(" Chinese ");
    // Script trims its input and lowercases it.
    assertEquals("chinese", r.Script());
    r.RecognizeFromBase64("data:image/png;base64," + png());
    assertTrue(r.Busy());
    // the Chinese model comes from Play services, which this machine has not: the engine's
    // failure reaches the event
    assertEquals("RecognizeFromBase64", await("RecognitionFailed").arg(0));
    // Busy clears once the failure has been reported.
    assertTrue(!r.Busy());
  }

  @Test
  public void refusals() {
    MLKitTextRecognizer r = recognizer();
    r.Script("klingon");
    // An unknown script raises no event; Script just resets to latin.
    assertEquals("latin", r.Script());
    r.Script("chinese");
    r.RecognizeFromFile(" ");
    r.RecognizeFromBase64("");
    // Raw Base64 without the data: prefix is accepted and starts work, so the next call is refused
    // as busy.
    r.RecognizeFromBase64(png());
    r.RecognizeFromBase64(png());
    assertTrue(r.Busy());
    assertEquals("[RecognitionFailed[RecognizeFromFile, 图片路径不能为空。], "
        + "RecognitionFailed[RecognizeFromBase64, Base64 图片不能为空。], "
        + "RecognitionFailed[RecognizeFromBase64, 正在识别，请稍后再试。]]", screen.events.toString());
  }
}
