// Stand-in for ML Kit object detection (no registry serves it): makes detectors.
package com.google.mlkit.vision.objects;

public final class ObjectDetection {
  private ObjectDetection() {
  }

  public static ObjectDetector getClient(ObjectDetectorOptionsBase options) {
    return new ObjectDetector(options);
  }
}
