// Stand-in for ML Kit pose detection (no registry serves it): the pose found in an image.
package com.google.mlkit.vision.pose;

import java.util.List;

public class Pose {
  private final List<PoseLandmark> landmarks;

  public Pose(List<PoseLandmark> landmarks) {
    this.landmarks = landmarks;
  }

  /** The landmarks found; empty when no person was found. */
  public List<PoseLandmark> getAllPoseLandmarks() {
    return landmarks;
  }
}
