/*
 * Tests MultiImagePicker by answering the picker activity it starts. Picked images are copied into
 * a folder under the external files directory, which is trimmed to the newest ten files. Cancelled
 * and failed picks report events naming the call, and a multiple pick keeps at most the requested
 * count.
 */
package com.google.appinventor.components.runtime;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import java.io.File;
import java.nio.file.Files;
import java.util.List;
import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import testsupport.ScreenTest;

public class MultiImagePickerTest extends ScreenTest {

  /**
   * Writes the given text into a cache file and returns its file URI, so the copied bytes can be
   * compared later.
   */
  private Uri image(String name, String bytes) throws Exception {
    File file = new File(screen.getCacheDir(), name);
    Files.write(file.toPath(), bytes.getBytes("UTF-8"));
    return Uri.fromFile(file);
  }

  /** The picker the component opened, answered with that result. */
  private Intent answer(int resultCode, Intent data) {
    // The started activity is a chooser; its EXTRA_INTENT is the actual pick intent, which is
    // returned for checks.
    ShadowActivity.IntentForResult started = shadowOf(screen).getNextStartedActivityForResult();
    shadowOf(screen).receiveResult(started.intent, resultCode, data);
    return started.intent.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
  }

  @Test
  public void singlePickCopiesTheImageAndKeepsTheNewestTen() throws Exception {
    MultiImagePicker picker = new MultiImagePicker(screen);
    screen.listen(picker, "AfterSinglePick", "PickerCancelled", "ErrorOccurred");
    File dir = new File(screen.getExternalFilesDir(null), "Pictures/_app_inventor_image_picker");
    dir.mkdirs();
    for (int i = 0; i < 11; i++) {
      File old = new File(dir, "old" + i + ".jpg");
      Files.write(old.toPath(), new byte[] {1});
      // Modified times of 0 to 10 s make old0 the oldest file and old10 the newest.
      old.setLastModified(1000L * i);
    }
    picker.MimeFilter(" ");
    picker.SinglePick();
    Intent pick = answer(Activity.RESULT_OK, new Intent().setData(image("a.png", "pixels")));
    assertEquals("image/*", pick.getType());
    String path = (String) await("AfterSinglePick").arg(0);
    assertTrue(path, path.startsWith(dir.getPath() + "/picked_image") && path.endsWith(".jpg"));
    assertEquals("pixels", new String(Files.readAllBytes(new File(path).toPath()), "UTF-8"));
    // Eleven old files plus the new copy make twelve. Trimming to ten deletes old0 and old1 and
    // keeps old2.
    assertEquals(10, dir.listFiles().length);
    assertTrue(!new File(dir, "old1.jpg").exists() && new File(dir, "old2.jpg").exists());

    picker.SinglePick();
    answer(Activity.RESULT_CANCELED, null);
    assertEquals("SinglePick", await("PickerCancelled").arg(0));
    picker.SinglePick();
    // A URI to a file that doesn't exist makes the copy fail, with an error naming SinglePick.
    answer(Activity.RESULT_OK, new Intent().setData(Uri.parse("file:///no/such.png")));
    assertEquals("SinglePick", await("ErrorOccurred").arg(0));
  }

  @Test
  public void multiplePickStopsAtTheCount() throws Exception {
    MultiImagePicker picker = new MultiImagePicker(screen);
    screen.listen(picker, "AfterMultiplePick", "ErrorOccurred");
    // Three images come back but the limit is 2, so only the first two are copied, in order.
    picker.MultiplePick(2);
    ClipData clip = ClipData.newRawUri("", image("1.png", "one"));
    clip.addItem(new ClipData.Item(image("2.png", "two")));
    clip.addItem(new ClipData.Item(image("3.png", "three")));
    Intent data = new Intent();
    data.setClipData(clip);
    assertTrue(answer(Activity.RESULT_OK, data).getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false));
    List<?> paths = (List<?>) await("AfterMultiplePick").arg(0);
    assertEquals(2, paths.size());
    assertArrayEquals("two".getBytes("UTF-8"), Files.readAllBytes(new File((String) paths.get(1)).toPath()));

    // An OK result with no data gives the no-images error.
    picker.MultiplePick(0);
    answer(Activity.RESULT_OK, new Intent());
    assertEquals("系统未返回可用图片。", await("ErrorOccurred").arg(1));
    // After onDelete the component ignores the result, so the error count stays at 1.
    picker.onDelete();
    picker.MultiplePick(0);
    answer(Activity.RESULT_OK, new Intent());
    idle();
    assertEquals(1, events("ErrorOccurred").size());
  }
}
