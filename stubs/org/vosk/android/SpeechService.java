// Stand-in for Vosk's Android microphone service (org.vosk.android is not served); it feeds the real org.vosk Recognizer.
package org.vosk.android;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import java.io.IOException;
import org.vosk.Recognizer;

/**
 * Reads the microphone on a thread and feeds it to the recogniser: each finished utterance goes
 * to onResult, the words so far to onPartialResult; stop() ends with onFinalResult, cancel() ends
 * quietly; while paused the sound is read and dropped.
 */
public class SpeechService {
  private final Recognizer recognizer;
  private final AudioRecord recorder;
  private final int bufferSize;
  private Thread thread;
  private volatile boolean paused;
  private volatile boolean stopping;
  private volatile boolean cancelled;

  public SpeechService(Recognizer recognizer, float sampleRate) throws IOException {
    this.recognizer = recognizer;
    bufferSize = Math.round(sampleRate * 0.2f);
    recorder = new AudioRecord(MediaRecorder.AudioSource.VOICE_RECOGNITION, (int) sampleRate,
        AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, bufferSize * 2);
    if (recorder.getState() != AudioRecord.STATE_INITIALIZED) {
      recorder.release();
      throw new IOException("Failed to initialize recorder. Microphone might be already in use.");
    }
  }

  public boolean startListening(final RecognitionListener listener) {
    if (thread != null) return false;
    thread = new Thread(new Runnable() {
      @Override
      public void run() {
        listen(listener);
      }
    }, "SpeechService");
    thread.setDaemon(true);
    thread.start();
    return true;
  }

  private void listen(RecognitionListener listener) {
    recorder.startRecording();
    if (recorder.getRecordingState() != AudioRecord.RECORDSTATE_RECORDING) {
      recorder.release();
      listener.onError(new IOException("Failed to start recording. Microphone might be already in use."));
      return;
    }
    short[] buffer = new short[bufferSize];
    while (!stopping && !cancelled) {
      int n = recorder.read(buffer, 0, buffer.length);
      if (n < 0) {
        listener.onError(new IOException("Microphone read error " + n));
        break;
      }
      if (paused || n == 0) continue;
      if (recognizer.acceptWaveForm(buffer, n)) {
        // Callbacks run on this reader thread, unlike Vosk's service, which posts each of them to
        // the main looper, so a listener that touches views must switch threads itself.
        listener.onResult(recognizer.getResult());
      } else {
        listener.onPartialResult(recognizer.getPartialResult());
      }
    }
    recorder.stop();
    recorder.release();
    // This class never calls onTimeout; Vosk's service calls it here instead of onFinalResult when
    // a listening timeout has run out.
    if (stopping && !cancelled) listener.onFinalResult(recognizer.getFinalResult());
  }

  public boolean stop() {
    return end(false);
  }

  public boolean cancel() {
    return end(true);
  }

  private boolean end(boolean cancel) {
    if (thread == null) return false;
    if (cancel) cancelled = true; else stopping = true;
    try {
      thread.join(5000);
    } catch (InterruptedException e) {
      Thread.currentThread().interrupt();
    }
    thread = null;
    return true;
  }

  public void setPause(boolean paused) {
    this.paused = paused;
  }
}
