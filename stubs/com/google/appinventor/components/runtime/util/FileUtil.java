// Stand-in for App Inventor's runtime (the host that loads these extensions); not served by any registry.
package com.google.appinventor.components.runtime.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public final class FileUtil {
  private FileUtil() {
  }

  /** Writes the stream to the file (its folders are made), closing the stream. */
  public static String writeStreamToFile(InputStream in, String path) throws IOException {
    File file = new File(path);
    File parent = file.getParentFile();
    if (parent != null) parent.mkdirs();
    try (InputStream source = in; OutputStream out = new FileOutputStream(file)) {
      byte[] buffer = new byte[8192];
      for (int n; (n = source.read(buffer)) > 0; ) out.write(buffer, 0, n);
    }
    return file.getAbsolutePath();
  }

  public static String copyFile(String from, String to) throws IOException {
    return writeStreamToFile(new FileInputStream(from), to);
  }
}
