// Stand-in for ML Kit pose detection (no registry serves it): the detector's options.
package com.google.mlkit.vision.pose.defaults;

import com.google.mlkit.vision.pose.PoseDetectorOptionsBase;

/** The stand-in detector finds no person, so mode and hardware change nothing it returns. */
public class PoseDetectorOptions extends PoseDetectorOptionsBase {
  public static class Builder {
    public Builder setDetectorMode(int mode) {
      return this;
    }

    public Builder setPreferredHardwareConfigs(int configs) {
      return this;
    }

    public PoseDetectorOptions build() {
      return new PoseDetectorOptions();
    }
  }
}
