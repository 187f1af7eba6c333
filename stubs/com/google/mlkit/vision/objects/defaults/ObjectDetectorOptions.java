// Stand-in for ML Kit object detection (no registry serves it): options of the bundled detector.
package com.google.mlkit.vision.objects.defaults;

import com.google.mlkit.vision.objects.ObjectDetectorOptionsBase;

public class ObjectDetectorOptions extends ObjectDetectorOptionsBase {
  public static class Builder {
    /**
     * Dropped, unlike ML Kit.
     */
    public Builder setDetectorMode(int mode) {
      return this;
    }

    public Builder enableMultipleObjects() {
      return this;
    }

    public Builder enableClassification() {
      return this;
    }

    public ObjectDetectorOptions build() {
      return new ObjectDetectorOptions();
    }
  }
}
