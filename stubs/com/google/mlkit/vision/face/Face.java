// Stand-in for ML Kit face detection (no registry serves it): one face found in an image.
package com.google.mlkit.vision.face;

import android.graphics.Rect;
import java.util.List;

public class Face {
  private final Rect boundingBox;
  private final float[] headEulerAngles;
  private final Float smilingProbability;
  private final Float leftEyeOpenProbability;
  private final Float rightEyeOpenProbability;
  private final Integer trackingId;
  private final List<FaceLandmark> landmarks;
  private final List<FaceContour> contours;

  /** headEulerAngles holds the X, Y and Z angles; a probability or the id is null when unknown. */
  public Face(Rect boundingBox, float[] headEulerAngles, Float smilingProbability,
      Float leftEyeOpenProbability, Float rightEyeOpenProbability, Integer trackingId,
      List<FaceLandmark> landmarks, List<FaceContour> contours) {
    this.boundingBox = boundingBox;
    this.headEulerAngles = headEulerAngles;
    this.smilingProbability = smilingProbability;
    this.leftEyeOpenProbability = leftEyeOpenProbability;
    this.rightEyeOpenProbability = rightEyeOpenProbability;
    this.trackingId = trackingId;
    this.landmarks = landmarks;
    this.contours = contours;
  }

  public Rect getBoundingBox() {
    return boundingBox;
  }

  public float getHeadEulerAngleX() {
    return headEulerAngles[0];
  }

  public float getHeadEulerAngleY() {
    return headEulerAngles[1];
  }

  public float getHeadEulerAngleZ() {
    return headEulerAngles[2];
  }

  public Float getSmilingProbability() {
    return smilingProbability;
  }

  public Float getLeftEyeOpenProbability() {
    return leftEyeOpenProbability;
  }

  public Float getRightEyeOpenProbability() {
    return rightEyeOpenProbability;
  }

  public Integer getTrackingId() {
    return trackingId;
  }

  /** The landmarks found; empty when the landmark mode is off. */
  public List<FaceLandmark> getAllLandmarks() {
    return landmarks;
  }

  /** The contours found; empty when the contour mode is off. */
  public List<FaceContour> getAllContours() {
    return contours;
  }
}
