// Stand-in for ML Kit pose detection (no registry serves it): one landmark of a body (nose, a wrist, ...).
package com.google.mlkit.vision.pose;

import com.google.mlkit.vision.common.PointF3D;

public class PoseLandmark {
  private final int landmarkType;
  private final PointF3D position3D;
  private final float inFrameLikelihood;

  public PoseLandmark(int landmarkType, PointF3D position3D, float inFrameLikelihood) {
    this.landmarkType = landmarkType;
    this.position3D = position3D;
    this.inFrameLikelihood = inFrameLikelihood;
  }

  public int getLandmarkType() {
    return landmarkType;
  }

  public PointF3D getPosition3D() {
    return position3D;
  }

  public float getInFrameLikelihood() {
    return inFrameLikelihood;
  }
}
