// Stand-in for ML Kit pose detection (no registry serves it): makes detectors.
package com.google.mlkit.vision.pose;

public final class PoseDetection {
  private PoseDetection() {
  }

  public static PoseDetector getClient(PoseDetectorOptionsBase options) {
    return new PoseDetector();
  }
}
