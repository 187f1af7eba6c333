package cn.telralix.MLKit;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Base64;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/** Small solid images that the MLKit tests hand to the components, as a file or as Base64. */
public final class TestImages {
  /** The packaged asset: an 8x8 solid square. */
  public static final String ASSET = "mlkit_sample.png";

  /**
   * Only static helpers, no instances.
   */
  private TestImages() {
  }

  /**
   * Returns a width x height PNG filled with one colour. PNG is lossless, so quality 100 has no
   * effect.
   */
  public static byte[] png(int width, int height, int color) {
    Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
    bitmap.eraseColor(color);
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
    return out.toByteArray();
  }

  /** Writes the bytes to the app's cache and returns the absolute path. */
  public static String file(Context context, String name, byte[] bytes) throws IOException {
    // A file of the same name in the cache is overwritten.
    File file = new File(context.getCacheDir(), name);
    try (FileOutputStream out = new FileOutputStream(file)) {
      out.write(bytes);
    }
    return file.getAbsolutePath();
  }

  public static String dataUrl(byte[] bytes) {
    // NO_WRAP keeps the data URL on one line.
    return "data:image/png;base64," + Base64.encodeToString(bytes, Base64.NO_WRAP);
  }
}
