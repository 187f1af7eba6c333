// Stand-in for ML Kit selfie segmentation (no registry serves it): makes segmenters.
package com.google.mlkit.vision.segmentation;

import com.google.mlkit.vision.segmentation.selfie.SelfieSegmenterOptions;

public final class Segmentation {
  private Segmentation() {
  }

  public static Segmenter getClient(SelfieSegmenterOptions options) {
    return new Segmenter();
  }
}
