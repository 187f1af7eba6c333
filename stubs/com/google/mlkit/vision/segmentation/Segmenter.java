// Stand-in for ML Kit selfie segmentation (no registry serves it): a segmenter without a trained model.
package com.google.mlkit.vision.segmentation;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.mlkit.vision.common.InputImage;
import java.io.Closeable;
import java.nio.ByteBuffer;

/**
 * Answers with an empty mask of the image's size (every pixel background): telling a person from
 * the background takes a trained model.
 */
public class Segmenter implements Closeable {
  Segmenter() {
  }

  /**
   * Completes at once, unlike ML Kit.
   */
  public Task<SegmentationMask> process(InputImage image) {
    int width = image.getWidth();
    int height = image.getHeight();
    return Tasks.forResult(new SegmentationMask(ByteBuffer.allocate(width * height * 4), width,
        height));
  }

  @Override
  public void close() {
  }
}
