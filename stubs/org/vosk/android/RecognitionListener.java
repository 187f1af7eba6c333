// Stand-in for Vosk's Android listener (org.vosk.android is not served; org.vosk is, as com.alphacephei:vosk).
package org.vosk.android;

/** Receives a recogniser's JSON hypotheses and its errors. */
public interface RecognitionListener {
  void onPartialResult(String hypothesis);

  void onResult(String hypothesis);

  void onFinalResult(String hypothesis);

  void onError(Exception exception);

  void onTimeout();
}
