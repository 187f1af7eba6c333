// Stand-in for ML Kit image labeling (no registry serves it): what the bundled and custom options share.
package com.google.mlkit.vision.label;

import android.content.Context;
import java.io.IOException;

public abstract class ImageLabelerOptionsBase {
  /** Loads what the labeler needs before it can run; the bundled model needs nothing. */
  protected void load(Context context) throws IOException {
  }
}
