// Stand-in for ML Kit custom object detection (no registry serves it): options with the model file.
package com.google.mlkit.vision.objects.custom;

import android.content.Context;
import com.google.mlkit.common.model.LocalModel;
import com.google.mlkit.vision.objects.ObjectDetectorOptionsBase;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public class CustomObjectDetectorOptions extends ObjectDetectorOptionsBase {
  private final LocalModel model;

  private CustomObjectDetectorOptions(LocalModel model) {
    this.model = model;
  }

  /** Reads the model file: an absolute path, or else the name of a packaged asset. */
  @Override
  protected void load(Context context) throws IOException {
    String path = model.getAbsoluteFilePath();
    try (InputStream in = path != null ? new FileInputStream(path)
        : context.getAssets().open(model.getAssetFilePath())) {
      in.readAllBytes();
    }
  }

  public static class Builder {
    private final LocalModel model;

    public Builder(LocalModel model) {
      this.model = model;
    }

    /**
     * The mode is dropped here; ML Kit's builder keeps it.
     */
    public Builder setDetectorMode(int mode) {
      return this;
    }

    public Builder enableMultipleObjects() {
      return this;
    }

    public Builder enableClassification() {
      return this;
    }

    public CustomObjectDetectorOptions build() {
      return new CustomObjectDetectorOptions(model);
    }
  }
}
