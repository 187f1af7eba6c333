// Stand-in for ML Kit face detection (no registry serves it): one contour of a face, as a line of points.
package com.google.mlkit.vision.face;

import android.graphics.PointF;
import java.util.List;

public class FaceContour {
  private final int faceContourType;
  private final List<PointF> points;

  public FaceContour(int faceContourType, List<PointF> points) {
    this.faceContourType = faceContourType;
    this.points = points;
  }

  public int getFaceContourType() {
    return faceContourType;
  }

  public List<PointF> getPoints() {
    return points;
  }
}
