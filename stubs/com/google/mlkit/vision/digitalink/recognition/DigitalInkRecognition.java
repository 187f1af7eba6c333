// Stand-in for MLKit digital-ink-recognition (not served; its recogniser needs trained models): makes recognisers.
package com.google.mlkit.vision.digitalink.recognition;

public class DigitalInkRecognition {
  private DigitalInkRecognition() {
  }

  public static DigitalInkRecognizer getClient(DigitalInkRecognizerOptions options) {
    return new DigitalInkRecognizer(options);
  }
}
