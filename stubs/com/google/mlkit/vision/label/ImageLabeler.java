// Stand-in for ML Kit image labeling (no registry serves it): a labeler without a trained model.
package com.google.mlkit.vision.label;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.mlkit.common.sdkinternal.MlKitContext;
import com.google.mlkit.vision.common.InputImage;
import java.io.Closeable;
import java.util.ArrayList;
import java.util.List;

/** Loads its model, then finds no label: naming what an image shows takes a trained model. */
public class ImageLabeler implements Closeable {
  private final ImageLabelerOptionsBase options;

  ImageLabeler(ImageLabelerOptionsBase options) {
    this.options = options;
  }

  public Task<List<ImageLabel>> process(InputImage image) {
    // Completes at once, unlike ML Kit's background task.
    try {
      options.load(MlKitContext.getInstance().getApplicationContext());
      return Tasks.forResult((List<ImageLabel>) new ArrayList<ImageLabel>());
    } catch (Exception e) {
      return Tasks.forException(e);
    }
  }

  @Override
  public void close() {
  }
}
