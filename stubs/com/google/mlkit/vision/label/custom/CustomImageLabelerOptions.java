// Stand-in for ML Kit custom image labeling (no registry serves it): options with the model file.
package com.google.mlkit.vision.label.custom;

import android.content.Context;
import com.google.mlkit.common.model.LocalModel;
import com.google.mlkit.vision.label.ImageLabelerOptionsBase;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/** The stand-in labeler finds no label, so threshold and count have nothing to filter. */
public class CustomImageLabelerOptions extends ImageLabelerOptionsBase {
  private final LocalModel model;

  private CustomImageLabelerOptions(LocalModel model) {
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
     * Ignored here; ML Kit keeps it to filter labels.
     */
    public Builder setConfidenceThreshold(float confidenceThreshold) {
      return this;
    }

    public Builder setMaxResultCount(int maxResultCount) {
      return this;
    }

    public CustomImageLabelerOptions build() {
      return new CustomImageLabelerOptions(model);
    }
  }
}
