// Stand-in for ML Kit pose detection (no registry serves it): a detector without a trained model.
package com.google.mlkit.vision.pose;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.mlkit.vision.common.InputImage;
import java.io.Closeable;
import java.util.ArrayList;

/** Finds no person, so the pose has no landmark: placing a body's joints takes a trained model. */
public class PoseDetector implements Closeable {
  PoseDetector() {
  }

  /**
   * Completes at once, unlike ML Kit.
   */
  public Task<Pose> process(InputImage image) {
    return Tasks.forResult(new Pose(new ArrayList<PoseLandmark>()));
  }

  @Override
  public void close() {
  }
}
