// Stand-in for ML Kit face mesh detection (no registry serves it): makes detectors.
package com.google.mlkit.vision.facemesh;

public final class FaceMeshDetection {
  private FaceMeshDetection() {
  }

  public static FaceMeshDetector getClient(FaceMeshDetectorOptions options) {
    // Ignores the options, unlike ML Kit.
    return new FaceMeshDetector();
  }
}
