// Stand-in for App Inventor's runtime (the host that loads these extensions); not served by any registry.
package com.google.appinventor.components.runtime.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import com.google.appinventor.components.runtime.Form;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Opens images and media by the names the blocks use: a URL (http, https), a content:// or
 * file:// URI, an absolute path, or else the name of a packaged asset ("//" prefix allowed).
 */
public final class MediaUtil {
  private MediaUtil() {
  }

  private static boolean isUrl(String path) {
    return path.startsWith("http://") || path.startsWith("https://");
  }

  /** Opens the media for reading; a URL is fetched, so call this off the UI thread. */
  public static InputStream openMedia(Form form, String path) throws IOException {
    if (path == null || path.isEmpty()) throw new IOException("No media path");
    if (isUrl(path)) return new URL(path).openStream();
    if (path.startsWith("content://")) {
      InputStream in = form.getContentResolver().openInputStream(Uri.parse(path));
      if (in == null) throw new IOException("Cannot open " + path);
      return in;
    }
    if (path.startsWith("file://")) return new FileInputStream(Uri.parse(path).getPath());
    if (path.startsWith("/") && !path.startsWith("//")) return new FileInputStream(path);
    return form.openAsset(path.startsWith("//") ? path.substring(2) : path);
  }

  public static BitmapDrawable getBitmapDrawable(Form form, String path) throws IOException {
    try (InputStream in = openMedia(form, path)) {
      Bitmap bitmap = BitmapFactory.decodeStream(in);
      if (bitmap == null) throw new IOException("Not an image: " + path);
      return new BitmapDrawable(form.getResources(), bitmap);
    }
  }

  public static Drawable getDrawable(Form form, String path) throws IOException {
    return getBitmapDrawable(form, path);
  }

  /** Loads the image off the UI thread; the callback is called on that thread. */
  public static void getBitmapDrawableAsync(final Form form, final String path,
      final AsyncCallbackPair<BitmapDrawable> callback) {
    AsynchUtil.runAsynchronously(new Runnable() {
      @Override
      public void run() {
        try {
          callback.onSuccess(getBitmapDrawable(form, path));
        } catch (IOException | RuntimeException e) {
          callback.onFailure(e.getMessage());
        }
      }
    });
  }

  /** Copies the media into a temporary file of the app's cache. */
  public static File copyMediaToTempFile(Form form, String path) throws IOException {
    File file = File.createTempFile("AI_Media_", null, form.getCacheDir());
    try (InputStream in = openMedia(form, path); OutputStream out = new FileOutputStream(file)) {
      byte[] buffer = new byte[8192];
      for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
    }
    return file;
  }

  /** Points the retriever at the media: a URL or URI directly, an asset through a copy. */
  public static void loadMetadataRetriever(MediaMetadataRetriever retriever, Form form,
      String path) throws IOException {
    if (isUrl(path)) {
      retriever.setDataSource(path, new java.util.HashMap<String, String>());
    } else if (path.startsWith("content://") || path.startsWith("file://")) {
      retriever.setDataSource(form, Uri.parse(path));
    } else if (path.startsWith("/") && !path.startsWith("//")) {
      retriever.setDataSource(path);
    } else {
      retriever.setDataSource(copyMediaToTempFile(form, path).getAbsolutePath());
    }
  }
}
