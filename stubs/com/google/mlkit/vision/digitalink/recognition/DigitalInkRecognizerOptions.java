// Stand-in for MLKit digital-ink-recognition (not served; its recogniser needs trained models): the model and the number of candidates wanted.
package com.google.mlkit.vision.digitalink.recognition;

public class DigitalInkRecognizerOptions {
  private final DigitalInkRecognitionModel model;
  private final int maxResultCount;

  private DigitalInkRecognizerOptions(DigitalInkRecognitionModel model, int maxResultCount) {
    this.model = model;
    this.maxResultCount = maxResultCount;
  }

  public static Builder builder(DigitalInkRecognitionModel model) {
    return new Builder(model);
  }

  public DigitalInkRecognitionModel getModel() {
    return model;
  }

  public int getMaxResultCount() {
    return maxResultCount;
  }

  public static class Builder {
    private final DigitalInkRecognitionModel model;
    private int maxResultCount = 10;

    Builder(DigitalInkRecognitionModel model) {
      this.model = model;
    }

    public Builder setMaxResultCount(int maxResultCount) {
      this.maxResultCount = maxResultCount;
      return this;
    }

    public DigitalInkRecognizerOptions build() {
      return new DigitalInkRecognizerOptions(model, maxResultCount);
    }
  }
}
