/*
 * Generates a QR code for mixed Chinese and Latin text onto an arrangement's background. It then
 * reads that bitmap back with ZXing's QRCodeReader to prove the drawn code decodes to the same
 * text, and checks that blank input fails through OnError instead.
 */
package com.google.appinventor.components.runtime;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.widget.LinearLayout;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import org.junit.Test;
import testsupport.ScreenTest;

public class QRCodeGeneratorTest extends ScreenTest {

  @Test
  public void drawsAReadableCodeOnTheTarget() throws Exception {
    QRCodeGenerator generator = new QRCodeGenerator(screen);
    screen.listen(generator, "OnSuccess", "OnError");
    HVArrangement target = new HVArrangement(screen, LinearLayout.VERTICAL);
    generator.GenerateQRCode("你好 hello", target);
    await("OnSuccess");
    // The code is expected as a BitmapDrawable set as the target view's background; its pixels are
    // copied out as ARGB ints so ZXing can binarize and decode them.
    Bitmap code = ((BitmapDrawable) target.getView().getBackground()).getBitmap();
    int[] pixels = new int[code.getWidth() * code.getHeight()];
    code.getPixels(pixels, 0, code.getWidth(), 0, 0, code.getWidth(), code.getHeight());
    BinaryBitmap image = new BinaryBitmap(new HybridBinarizer(
        new RGBLuminanceSource(code.getWidth(), code.getHeight(), pixels)));
    assertEquals("你好 hello", new QRCodeReader().decode(image).getText());

    // A single space counts as empty text, so OnError carries the failure message as its first
    // argument.
    generator.GenerateQRCode(" ", target);
    assertEquals("生成二维码失败：文本内容不能为空", await("OnError").arg(0));
  }
}
