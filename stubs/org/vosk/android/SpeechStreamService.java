// Stand-in for Vosk's Android stream service (org.vosk.android is not served); it feeds the real org.vosk Recognizer.
package org.vosk.android;

import java.io.IOException;
import java.io.InputStream;
import org.vosk.Recognizer;

/**
 * Feeds 16-bit PCM from a stream to the recogniser on a thread: onResult per finished utterance,
 * onPartialResult otherwise, onFinalResult at the end of the stream; stop() ends it quietly.
 */
public class SpeechStreamService {
  private final Recognizer recognizer;
  private final InputStream stream;
  private final int bufferSize;
  private Thread thread;
  private volatile boolean stopping;

  public SpeechStreamService(Recognizer recognizer, InputStream stream, float sampleRate) {
    this.recognizer = recognizer;
    this.stream = stream;
    bufferSize = Math.round(sampleRate * 0.2f * 2);
  }

  /**
   * Takes no timeout, so onTimeout is never called here, while Vosk's service can time out.
   */
  public void start(final RecognitionListener listener) {
    if (thread != null) return;
    thread = new Thread(new Runnable() {
      @Override
      public void run() {
        feed(listener);
      }
    }, "SpeechStreamService");
    thread.setDaemon(true);
    thread.start();
  }

  private void feed(RecognitionListener listener) {
    byte[] buffer = new byte[bufferSize];
    try {
      int n;
      while (!stopping && (n = stream.read(buffer)) >= 0) {
        if (recognizer.acceptWaveForm(buffer, n)) {
          listener.onResult(recognizer.getResult());
        } else {
          listener.onPartialResult(recognizer.getPartialResult());
        }
      }
      if (!stopping) listener.onFinalResult(recognizer.getFinalResult());
    } catch (IOException e) {
      listener.onError(e);
    } finally {
      try {
        stream.close();
      } catch (IOException ignored) {
      }
    }
  }

  public void stop() {
    stopping = true;
    if (thread != null) {
      try {
        thread.join(5000);
      } catch (InterruptedException e) {
        Thread.currentThread().interrupt();
      }
      thread = null;
    }
  }
}
