// Stand-in for ML Kit face mesh detection (no registry serves it): the mesh of one face.
package com.google.mlkit.vision.facemesh;

import android.graphics.Rect;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class FaceMesh {
  private final Rect boundingBox;
  private final List<FaceMeshPoint> allPoints;
  private final Map<Integer, List<FaceMeshPoint>> regions;

  /** regions maps a region code (face oval, an eye, a lip, ...) to its points. */
  public FaceMesh(Rect boundingBox, List<FaceMeshPoint> allPoints,
      Map<Integer, List<FaceMeshPoint>> regions) {
    this.boundingBox = boundingBox;
    this.allPoints = allPoints;
    this.regions = regions;
  }

  public Rect getBoundingBox() {
    return boundingBox;
  }

  public List<FaceMeshPoint> getAllPoints() {
    return allPoints;
  }

  /** The points of one region; none for a code the mesh has no points for. */
  public List<FaceMeshPoint> getPoints(int region) {
    List<FaceMeshPoint> points = regions.get(region);
    return points == null ? new ArrayList<FaceMeshPoint>() : points;
  }
}
