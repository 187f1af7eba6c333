// Stand-in for ML Kit image labeling (no registry serves it): options of the bundled labeler.
package com.google.mlkit.vision.label.defaults;

import com.google.mlkit.vision.label.ImageLabelerOptionsBase;

/** The stand-in labeler finds no label, so the threshold has nothing to filter. */
public class ImageLabelerOptions extends ImageLabelerOptionsBase {
  public static class Builder {
    public Builder setConfidenceThreshold(float confidenceThreshold) {
      return this;
    }

    public ImageLabelerOptions build() {
      return new ImageLabelerOptions();
    }
  }
}
