/*
 * Robolectric tests for VideoRecorder, built on ScreenTest's event recording. Setup adds one
 * back-facing camera and grants the camera permission, then makes a recorder with audio off and
 * listens for its events. One test walks the path preview, recording, mute and stop, and checks
 * that the segments written before and after muting end up joined in a single file. The other test
 * checks that a photo taken in background mode answers only one of three posted frames. Each step
 * awaits the named event before making the next call.
 */
package com.google.appinventor.components.runtime;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.media.ImageReader;
import android.media.MediaFormat;
import android.view.Surface;
import android.view.TextureView;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.util.DataSource;
import testsupport.ScreenTest;

public class VideoRecorderTest extends ScreenTest {
  private VideoRecorder recorder;

  @Before
  public void addCamera() {
    CameraCharacteristics back = ShadowCameraCharacteristics.newCameraCharacteristics();
    shadowOf(back).set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_BACK);
    // The shadow CameraManager lists no camera until one is added, so id "0" facing back is the
    // camera the recorder can open.
    shadowOf((CameraManager) screen.getSystemService(Context.CAMERA_SERVICE)).addCamera("0", back);
    shadowOf(screen.getApplication()).grantPermissions(Manifest.permission.CAMERA);
    recorder = new VideoRecorder(screen);
    // Audio is off from the start, so recording needs only the CAMERA permission granted above.
    recorder.RecordAudio(false);
    screen.listen(recorder, "CameraPreviewStarted", "RecordingStarted", "RecordingMuted",
        "VideoRecorded", "PhotoCaptured", "PhotoCaptureError", "ErrorOccurred");
  }

  /** Writes what the recorder of the current segment would have written, as one video sample. */
  private void record(String text) throws Exception {
    // The text goes into the file of the segment being written now. The same bytes are registered
    // as that file's single 640x480 AVC sample, so anything reading the segment through
    // MediaExtractor sees exactly this text.
    Files.write(new File(recorder.currentOutputPath).toPath(), text.getBytes());
    ShadowMediaExtractor.addTrack(DataSource.toDataSource(recorder.currentOutputPath),
        MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, 640, 480), text.getBytes());
  }

  @Test
  public void muteJoinsTheSegmentsIntoTheVideo() throws Exception {
    HVArrangement frame = new HVArrangement(screen, LinearLayout.VERTICAL);
    recorder.InitializeCamera(frame);
    // The preview TextureView sits as the first child of the first child of the arrangement's
    // view, and this cast chain depends on that nesting.
    TextureView view = (TextureView) ((ViewGroup) ((ViewGroup) frame.getView()).getChildAt(0))
        .getChildAt(0);
    SurfaceTexture texture = new SurfaceTexture(0);
    view.setSurfaceTexture(texture);
    // Robolectric never makes a surface available by itself, so the listener is called by hand
    // with a 640x480 size to let the preview start.
    view.getSurfaceTextureListener().onSurfaceTextureAvailable(texture, 640, 480);
    await("CameraPreviewStarted");

    recorder.StartRecording();
    await("RecordingStarted");
    record("before mute");
    // RECORD_AUDIO is granted only after a first segment has been recorded without it.
    shadowOf(screen.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
    recorder.MuteRecording();
    await("RecordingMuted");
    record("muted");
    recorder.StopRecording();
    File video = new File(await("VideoRecorded").arg(0).toString());
    // Segment one holds "before mute" and segment two holds "muted", so the joined video holds
    // their concatenation, "before mutemuted".
    assertEquals("before mutemuted", new String(Files.readAllBytes(video.toPath())));
    // The folder holds just the reported video, so no segment file is left beside it.
    assertArrayEquals(new String[] {video.getName()}, video.getParentFile().list());
  }

  @Test
  public void backgroundPhotoTakesOneFrame() throws Exception {
    recorder.BackgroundMode(true);
    recorder.StartRecording();
    await("RecordingStarted");
    recorder.CapturePhoto();
    // imageReader is private, so reflection is used to reach the surface that camera frames are
    // written to.
    Field field = VideoRecorder.class.getDeclaredField("imageReader");
    field.setAccessible(true);
    Surface camera = ((ImageReader) field.get(recorder)).getSurface();
    // each frame is handled before the next arrives; Robolectric's images have no planes, so
    // saving reports PhotoCaptureError: one result per call either way
    for (int frame = 0; frame < 3; frame++) {
      // Locking and posting an empty canvas pushes one frame into the ImageReader.
      camera.unlockCanvasAndPost(camera.lockCanvas(null));
      // The frame is handled on the background looper, and idle() then lets the main looper
      // dispatch whatever event resulted.
      shadowOf(recorder.backgroundHandler.getLooper()).idle();
      idle();
    }
    // Three frames were posted, so a total of one captured-or-error event shows that the request
    // took only a single frame; the recorded events serve as the failure message.
    assertEquals(screen.events.toString(), 1,
        events("PhotoCaptured").size() + events("PhotoCaptureError").size());
  }
}
