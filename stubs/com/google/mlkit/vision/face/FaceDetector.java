// Stand-in for ML Kit face detection (no registry serves it): a detector without a trained model.
package com.google.mlkit.vision.face;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.mlkit.vision.common.InputImage;
import java.util.ArrayList;
import java.util.List;

/** Finds no face: telling a face in an image takes a trained model. */
public class FaceDetector {
  FaceDetector() {
  }

  public Task<List<Face>> process(InputImage image) {
    return Tasks.forResult((List<Face>) new ArrayList<Face>());
  }
}
