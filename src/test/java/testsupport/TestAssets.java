package testsupport;

import android.content.res.AssetManager;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** Adds files a test makes to a screen's assets, packed as an app package's assets/ folder. */
public final class TestAssets {
  private TestAssets() {}

  /** names and contents alternate: name, bytes, name, bytes, ... */
  public static void add(TestScreen screen, Object... namesAndContents) throws IOException {
    // The zip is laid out as an app package, with its entries under assets/, so the AssetManager
    // serves them by their plain names.
    File apk = File.createTempFile("assets", ".apk", screen.getCacheDir());
    try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(apk))) {
      // Arguments come in pairs: an odd count throws ArrayIndexOutOfBoundsException, and content
      // that is not a byte[] throws ClassCastException.
      for (int i = 0; i < namesAndContents.length; i += 2) {
        zip.putNextEntry(new ZipEntry("assets/" + namesAndContents[i]));
        zip.write((byte[]) namesAndContents[i + 1]);
        zip.closeEntry();
      }
    }
    AssetManager assets = screen.getAssets();
    // A cookie of 0 means the path was not added.
    if (assets.addAssetPath(apk.getPath()) == 0) {
      throw new IOException("assets not added: " + apk);
    }
  }
}
