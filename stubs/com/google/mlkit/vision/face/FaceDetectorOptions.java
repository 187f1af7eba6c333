// Stand-in for ML Kit face detection (no registry serves it): the detector's options.
package com.google.mlkit.vision.face;

/** The stand-in detector finds no face, so the modes change nothing it returns. */
public class FaceDetectorOptions {
  public static final int PERFORMANCE_MODE_FAST = 1;
  public static final int PERFORMANCE_MODE_ACCURATE = 2;
  public static final int LANDMARK_MODE_NONE = 1;
  public static final int LANDMARK_MODE_ALL = 2;
  public static final int CONTOUR_MODE_NONE = 1;
  public static final int CONTOUR_MODE_ALL = 2;
  public static final int CLASSIFICATION_MODE_NONE = 1;
  public static final int CLASSIFICATION_MODE_ALL = 2;

  public static class Builder {
    /**
     * The mode is dropped here; ML Kit's builder keeps it.
     */
    public Builder setPerformanceMode(int mode) {
      return this;
    }

    public Builder setLandmarkMode(int mode) {
      return this;
    }

    public Builder setContourMode(int mode) {
      return this;
    }

    public Builder setClassificationMode(int mode) {
      return this;
    }

    public Builder setMinFaceSize(float minFaceSize) {
      return this;
    }

    public Builder enableTracking() {
      return this;
    }

    public FaceDetectorOptions build() {
      return new FaceDetectorOptions();
    }
  }
}
