// Stand-in for MLKit digital-ink-recognition (not served; its recogniser needs trained models): the candidates of one recognition.
package com.google.mlkit.vision.digitalink.common;

import java.util.List;

public class RecognitionResult {
  private final List<RecognitionCandidate> candidates;

  public RecognitionResult(List<RecognitionCandidate> candidates) {
    this.candidates = candidates;
  }

  public List<RecognitionCandidate> getCandidates() {
    return candidates;
  }
}
