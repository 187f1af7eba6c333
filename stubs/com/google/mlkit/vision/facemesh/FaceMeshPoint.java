// Stand-in for ML Kit face mesh detection (no registry serves it): one point of a face mesh.
package com.google.mlkit.vision.facemesh;

import com.google.mlkit.vision.common.PointF3D;

public class FaceMeshPoint {
  private final int index;
  private final PointF3D position;

  public FaceMeshPoint(int index, PointF3D position) {
    this.index = index;
    this.position = position;
  }

  public int getIndex() {
    return index;
  }

  public PointF3D getPosition() {
    return position;
  }
}
