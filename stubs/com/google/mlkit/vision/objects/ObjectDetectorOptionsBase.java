// Stand-in for ML Kit object detection (no registry serves it): what the bundled and custom options share.
package com.google.mlkit.vision.objects;

import android.content.Context;
import java.io.IOException;

/** The stand-in detector finds no object, so mode and flags change nothing it returns. */
public abstract class ObjectDetectorOptionsBase {
  public static final int SINGLE_IMAGE_MODE = 1;

  /** Loads what the detector needs before it can run; the bundled model needs nothing. */
  protected void load(Context context) throws IOException {
  }
}
