// Stand-in for ML Kit face mesh detection (no registry serves it): a detector without a trained model.
package com.google.mlkit.vision.facemesh;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.mlkit.vision.common.InputImage;
import java.io.Closeable;
import java.util.ArrayList;
import java.util.List;

/** Finds no face: placing a face mesh takes a trained model. */
public class FaceMeshDetector implements Closeable {
  FaceMeshDetector() {
  }

  /**
   * Completes at once, unlike ML Kit.
   */
  public Task<List<FaceMesh>> process(InputImage image) {
    return Tasks.forResult((List<FaceMesh>) new ArrayList<FaceMesh>());
  }

  @Override
  public void close() {
  }
}
