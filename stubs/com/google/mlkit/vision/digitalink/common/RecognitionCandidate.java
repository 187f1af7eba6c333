// Stand-in for MLKit digital-ink-recognition (not served; its recogniser needs trained models): one recognised text and its score.
package com.google.mlkit.vision.digitalink.common;

public class RecognitionCandidate {
  private final String text;
  private final Float score;

  public RecognitionCandidate(String text, Float score) {
    this.text = text;
    this.score = score;
  }

  public String getText() {
    return text;
  }

  public Float getScore() {
    return score;
  }
}
