// Stand-in for ML Kit selfie segmentation (no registry serves it): the segmenter's options.
package com.google.mlkit.vision.segmentation.selfie;

/** The stand-in segmenter finds no person, so the mode changes nothing it returns. */
public class SelfieSegmenterOptions {
  public static final int SINGLE_IMAGE_MODE = 1;

  public static class Builder {
    public Builder setDetectorMode(int mode) {
      return this;
    }

    public SelfieSegmenterOptions build() {
      return new SelfieSegmenterOptions();
    }
  }
}
