/*
 * Drives the BaiduSpeech component under Robolectric with a scripted microphone. hear() installs
 * an AudioRecord source that plays a loud square wave between two sample positions and silence
 * elsewhere, and it publishes how many samples have been read through the shared field heard.
 * Before each test, create grants the microphone permission, subscribes to every speech and
 * wake-up event and sets the three credentials. After each test, quiet destroys the screen and
 * removes the source. One test checks the recognition events and error codes; the other checks
 * wake-up, first without and then with a wake-word file.
 */
package cn.telralix.BaiduSpeech;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowAudioRecord;
import testsupport.ScreenTest;
import testsupport.TestScreen;

public class BaiduSpeechTest extends ScreenTest {
  private BaiduSpeech speech;
  /**
   * Written on the thread that reads audio and read by the polling loop in the wake-up test;
   * volatile so that loop sees each update.
   */
  private static volatile int heard;

  /** A microphone that hears a loud square wave from sample `from` to `to`, else silence. */
  private static void hear(final int from, final int to) {
    heard = 0;
    ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
      // Counts samples across calls, so the loud stretch can span several reads; hear(8000, 24000)
      // makes samples 8000 to 23999 loud.
      int pos;

      @Override
      public int readInShortArray(short[] data, int offset, int size, boolean blocking) {
        for (int i = 0; i < size; i++, pos++) {
          // Flipping the sign on every sample gives a full-swing ±12000 square wave, which is loud
          // enough to pass for speech.
          data[offset + i] = pos >= from && pos < to ? (short) (pos % 2 == 0 ? 12000 : -12000) : 0;
        }
        // Records the total read so far rather than this call's size, which lets the wake-up test
        // wait for a sample count.
        heard = pos;
        return size;
      }
    });
  }

  @Before
  public void create() {
    // The permission is granted to the application before any recognition starts, so recording is
    // allowed.
    shadowOf(screen.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
    speech = new BaiduSpeech(screen);
    screen.listen(speech, "RecognizeReady", "SpeechBegin", "SpeechEnd", "PartialResult", "Result",
        "VolumeChanged", "RecognizeError", "RecognizeFinish", "WakeUpSuccess", "WakeUpError");
    speech.AppId("1");
    speech.ApiKey("k");
    speech.SecretKey("s");
  }

  @After
  public void quiet() {
    controller.destroy();
    // Removing the source keeps one test's scripted sound from leaking into the next.
    ShadowAudioRecord.clearSource();
  }

  @Test
  public void recognizeReportsTheSpeechItHears() {
    hear(8000, 24000);
    speech.StartRecognize();
    await("RecognizeFinish");
    assertEquals(1, events("RecognizeReady").size());
    assertEquals(1, events("SpeechBegin").size());
    assertEquals(1, events("SpeechEnd").size());
    assertTrue(events("PartialResult").size() > 0);
    // The first volume report is expected to come from the silent lead-in before sample 8000, and
    // the sixth from inside the loud stretch.
    assertEquals(0, events("VolumeChanged").get(0).arg(0));
    assertTrue((Integer) events("VolumeChanged").get(5).arg(0) > 80);
    TestScreen.Event result = events("Result").get(0);
    // The Result event carries an empty first argument, and its second argument is the raw reply
    // text containing final_result.
    assertEquals("", result.arg(0));
    assertTrue(result.arg(1).toString().contains("final_result"));
    assertTrue(events("RecognizeError").isEmpty());

    // only silence: the engine's error; a Pid that is no number: the component's own -1
    screen.events.clear();
    // hear(0, 0) leaves the loud range empty, so every sample is 0.
    hear(0, 0);
    speech.StartRecognize();
    assertEquals(7, await("RecognizeError").arg(0));
    screen.events.clear();
    speech.Pid("mandarin");
    // Pid was set to text, so the component fails before recording and fills both error arguments
    // with -1.
    speech.StartRecognize();
    TestScreen.Event error = await("RecognizeError");
    assertEquals(-1, error.arg(0));
    assertEquals(-1, error.arg(1));
  }

  @Test
  public void wakeUpNeedsTheWakeWordFileAndHearsNoWakeWord() throws Exception {
    speech.StartWakeUp();
    // With no WakeWordFile set, the error message names WakeUp.bin.
    assertTrue(await("WakeUpError").arg(1).toString().contains("WakeUp.bin"));

    // no keyword spotter can be had: a loud stretch of sound is no wake word
    File words = new File(screen.getFilesDir(), "words.txt");
    Files.write(words.toPath(), "小度小度\n".getBytes(StandardCharsets.UTF_8));
    speech.WakeWordFile(words.getPath());
    hear(1600, 8000);
    speech.StartWakeUp();
    // Polls at most 4000 × 5 ms = 20 s until 32000 samples have been read, well past the loud
    // stretch from 1600 to 7999. This way StopWakeUp comes only after the component has heard the
    // whole sound.
    for (int i = 0; i < 4000 && heard < 32000; i++) Thread.sleep(5);
    speech.StopWakeUp();
    idle();
    assertTrue(heard >= 32000);
    assertTrue(events("WakeUpSuccess").isEmpty());
    // Events were not cleared, so this single WakeUpError is the one from the first attempt; the
    // second run raised none.
    assertEquals(1, events("WakeUpError").size());
  }
}
