// Stand-in for the Baidu speech SDK's engines (not served): it reads the microphone and finds speech by loudness; no cloud recogniser or wake-word model can be had, so it recognises no words and hears no wake word.
package com.baidu.speech;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The "asr" engine: on asr.start it checks the credentials, opens the microphone, reports
 * asr.ready, the volume of each 100 ms, asr.begin when the sound gets loud, partial results while
 * speech goes on (realtime_data), and after 0.8 s of quiet (or asr.stop) asr.end, the final result
 * and asr.finish; with no speech within 5 s it finishes with an error. The "wp" engine reads the
 * wake words (one a line) from kws-file and reports the first one as heard (wp.data) after each
 * loud stretch of sound. Errors use this stand-in's own numbers.
 */
final class MicEventManager implements EventManager {
  static final int ERROR_AUDIO = 3;
  static final int ERROR_PARAMS = 4;
  static final int ERROR_NO_SPEECH = 7;
  static final int ERROR_WAKE_FILE = 11;

  private static final int RATE = 16000;
  private static final int CHUNK = RATE / 10;
  private static final int LOUD_PERCENT = 40;
  private static final int NO_SPEECH_CHUNKS = 50;
  private static final int END_SILENCE_CHUNKS = 8;
  private static final int MAX_SPEECH_CHUNKS = 600;
  private static final int MAX_WAKE_CHUNKS = 36000;

  private final Context context;
  private final String kind;
  private final List<EventListener> listeners = new CopyOnWriteArrayList<>();
  private Session session;

  MicEventManager(Context context, String kind) {
    this.context = context;
    this.kind = kind;
  }

  @Override
  public void registerListener(EventListener listener) {
    if (!listeners.contains(listener)) listeners.add(listener);
  }

  @Override
  public void unregisterListener(EventListener listener) {
    listeners.remove(listener);
  }

  @Override
  public synchronized void send(String name, String params, byte[] data, int offset, int length) {
    if (name.equals(kind + ".start")) {
      end(false);
      JSONObject p;
      try {
        p = new JSONObject(params == null ? "{}" : params);
      } catch (JSONException e) {
        fail(ERROR_PARAMS, 1, "bad parameters: " + e.getMessage());
        return;
      }
      session = new Session(p);
      session.start();
    } else if (name.equals(kind + ".stop")) {
      end(kind.equals("asr"));
    } else if (name.equals(kind + ".cancel")) {
      end(false);
    }
  }

  /** Ends the running session: with its result (asr.stop) or quietly (cancel, wp.stop). */
  private void end(boolean withResult) {
    Session s = session;
    session = null;
    if (s == null) return;
    if (withResult) {
      s.stop = true;
    } else {
      s.cancel = true;
      try {
        s.join(2000);
      } catch (InterruptedException e) {
        Thread.currentThread().interrupt();
      }
    }
  }

  private void emit(String name, JSONObject params) {
    String text = params.toString();
    for (EventListener listener : listeners) {
      listener.onEvent(name, text, null, 0, 0);
    }
  }

  private void fail(int error, int sub, String desc) {
    try {
      if (kind.equals("wp")) {
        emit("wp.error", new JSONObject().put("errorCode", error).put("errorDesc", desc));
      } else {
        emit("asr.finish", new JSONObject().put("error", error)
            .put("sub_error", error * 1000 + sub).put("desc", desc));
      }
    } catch (JSONException ignored) {
    }
  }

  private final class Session extends Thread {
    private final JSONObject params;
    volatile boolean stop;
    volatile boolean cancel;

    Session(JSONObject params) {
      super("speech-" + kind);
      this.params = params;
      setDaemon(true);
    }

    @Override
    public void run() {
      try {
        if (kind.equals("wp")) {
          wakeUp();
        } else {
          recognize();
        }
      } catch (Exception e) {
        fail(ERROR_AUDIO, 9, String.valueOf(e.getMessage()));
      }
    }

    private void recognize() throws JSONException {
      for (String key : new String[] {"appid", "key", "secret"}) {
        // Only the presence of the credentials is checked. Baidu's engine also verifies them with
        // its service.
        if (!params.has(key)) {
          fail(ERROR_PARAMS, 2, "missing credential: " + key);
          return;
        }
      }
      AudioRecord mic = openMic();
      if (mic == null) return;
      try {
        emit("asr.ready", new JSONObject());
        boolean realtime = params.optBoolean("realtime_data", false);
        boolean volumes = params.optBoolean("accept-audio-volume", false);
        short[] buf = new short[CHUNK];
        int chunks = 0;
        int speech = 0;
        int quiet = 0;
        boolean begun = false;
        while (!cancel && !stop) {
          if (!read(mic, buf)) {
            fail(ERROR_AUDIO, 3, "microphone read failed");
            return;
          }
          chunks++;
          int percent = percent(buf);
          if (volumes) {
            emit("asr.volume", new JSONObject().put("volume", percent * 255 / 100)
                .put("volume-percent", percent));
          }
          if (percent >= LOUD_PERCENT) {
            if (!begun) emit("asr.begin", new JSONObject());
            begun = true;
            quiet = 0;
          } else if (begun) {
            quiet++;
          }
          if (begun) {
            speech++;
            if (realtime) emit("asr.partial", result("partial_result", speech));
          }
          if (!begun && chunks >= NO_SPEECH_CHUNKS) break;
          if (begun && (quiet >= END_SILENCE_CHUNKS || speech >= MAX_SPEECH_CHUNKS)) break;
        }
        if (cancel) return;
        if (!begun) {
          fail(ERROR_NO_SPEECH, 1, "no speech heard");
          return;
        }
        emit("asr.end", new JSONObject());
        emit("asr.partial", result("final_result", speech));
        emit("asr.finish", new JSONObject().put("error", 0).put("desc", "success"));
      } finally {
        mic.stop();
        mic.release();
      }
    }

    /** What was heard: no recogniser is here, so no words, only how long the speech lasted. */
    private JSONObject result(String type, int speechChunks) throws JSONException {
      // Baidu's engine puts the recognised words in results_recognition and best_result. Here both
      // stay empty.
      return new JSONObject().put("result_type", type)
          .put("results_recognition", new JSONArray()).put("best_result", "")
          .put("speech_ms", speechChunks * 100);
    }

    private void wakeUp() throws Exception {
      List<String> words = readWords(params.optString("kws-file", ""));
      if (words == null || words.isEmpty()) {
        fail(ERROR_WAKE_FILE, 1, "no wake words in " + params.optString("kws-file", ""));
        return;
      }
      AudioRecord mic = openMic();
      if (mic == null) return;
      try {
        short[] buf = new short[CHUNK];
        for (int chunks = 0; chunks < MAX_WAKE_CHUNKS && !cancel && !stop; chunks++) {
          if (!read(mic, buf)) {
            fail(ERROR_AUDIO, 3, "microphone read failed");
            return;
          }
        }
      } finally {
        mic.stop();
        mic.release();
      }
    }
  }

  /** The wake words of an "assets:///name" asset or a file, one a line; null when unreadable. */
  private List<String> readWords(String file) {
    try (InputStream in = file.startsWith("assets:///")
        ? context.getAssets().open(file.substring("assets:///".length()))
        : new FileInputStream(file)) {
      BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
      List<String> words = new ArrayList<>();
      for (String line = reader.readLine(); line != null; line = reader.readLine()) {
        if (!line.trim().isEmpty()) words.add(line.trim());
      }
      return words;
    } catch (Exception e) {
      return null;
    }
  }

  private AudioRecord openMic() {
    if (context.checkSelfPermission(Manifest.permission.RECORD_AUDIO)
        != PackageManager.PERMISSION_GRANTED) {
      fail(ERROR_AUDIO, 1, "no permission to record audio");
      return null;
    }
    int size = Math.max(AudioRecord.getMinBufferSize(RATE, AudioFormat.CHANNEL_IN_MONO,
        AudioFormat.ENCODING_PCM_16BIT), CHUNK * 4);
    AudioRecord mic = new AudioRecord(MediaRecorder.AudioSource.MIC, RATE,
        AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, size);
    if (mic.getState() != AudioRecord.STATE_INITIALIZED) {
      mic.release();
      fail(ERROR_AUDIO, 2, "microphone unavailable");
      return null;
    }
    mic.startRecording();
    return mic;
  }

  private static boolean read(AudioRecord mic, short[] buf) {
    for (int off = 0; off < buf.length; ) {
      int n = mic.read(buf, off, buf.length - off);
      if (n <= 0) return false;
      off += n;
    }
    return true;
  }

  /** Loudness 0-100: the RMS level from -60 dBFS (0) to full scale (100). */
  private static int percent(short[] buf) {
    double sum = 0;
    for (short s : buf) sum += (double) s * s;
    double rms = Math.sqrt(sum / buf.length);
    if (rms < 1) return 0;
    double db = 20 * Math.log10(rms / 32767.0);
    return (int) Math.max(0, Math.min(100, Math.round((db + 60) * 100 / 60)));
  }
}
