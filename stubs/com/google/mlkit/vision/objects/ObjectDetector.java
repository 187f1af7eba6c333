// Stand-in for ML Kit object detection (no registry serves it): a detector without a trained model.
package com.google.mlkit.vision.objects;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.mlkit.common.sdkinternal.MlKitContext;
import com.google.mlkit.vision.common.InputImage;
import java.io.Closeable;
import java.util.ArrayList;
import java.util.List;

/** Loads its model, then finds no object: telling objects from background takes a trained model. */
public class ObjectDetector implements Closeable {
  private final ObjectDetectorOptionsBase options;

  ObjectDetector(ObjectDetectorOptionsBase options) {
    this.options = options;
  }

  public Task<List<DetectedObject>> process(InputImage image) {
    // Completes at once, unlike ML Kit's background task.
    try {
      options.load(MlKitContext.getInstance().getApplicationContext());
      return Tasks.forResult((List<DetectedObject>) new ArrayList<DetectedObject>());
    } catch (Exception e) {
      return Tasks.forException(e);
    }
  }

  @Override
  public void close() {
  }
}
