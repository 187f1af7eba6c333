// Stand-in for ML Kit face detection (no registry serves it): makes detectors.
package com.google.mlkit.vision.face;

public final class FaceDetection {
  private FaceDetection() {
  }

  public static FaceDetector getClient(FaceDetectorOptions options) {
    // Ignores the options, unlike MLKit.
    return new FaceDetector();
  }
}
