// Stand-in for ML Kit image labeling (no registry serves it): makes labelers.
package com.google.mlkit.vision.label;

public final class ImageLabeling {
  private ImageLabeling() {
  }

  public static ImageLabeler getClient(ImageLabelerOptionsBase options) {
    return new ImageLabeler(options);
  }
}
