// Stand-in for ML Kit pose detection (no registry serves it): the accurate detector's options.
package com.google.mlkit.vision.pose.accurate;

import com.google.mlkit.vision.pose.PoseDetectorOptionsBase;

/** The stand-in detector finds no person, so the accurate model changes nothing it returns. */
public class AccuratePoseDetectorOptions extends PoseDetectorOptionsBase {
  public static class Builder {
    public Builder setDetectorMode(int mode) {
      return this;
    }

    public Builder setPreferredHardwareConfigs(int configs) {
      return this;
    }

    public AccuratePoseDetectorOptions build() {
      return new AccuratePoseDetectorOptions();
    }
  }
}
