// Stand-in for ML Kit face mesh detection (no registry serves it): the detector's options.
package com.google.mlkit.vision.facemesh;

/** The stand-in detector finds no face, so the use case changes nothing it returns. */
public class FaceMeshDetectorOptions {
  public static class Builder {
    public Builder setUseCase(int useCase) {
      return this;
    }

    public FaceMeshDetectorOptions build() {
      return new FaceMeshDetectorOptions();
    }
  }
}
