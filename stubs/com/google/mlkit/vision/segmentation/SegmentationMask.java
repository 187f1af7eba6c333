// Stand-in for ML Kit selfie segmentation (no registry serves it): a mask of foreground confidences.
package com.google.mlkit.vision.segmentation;

import java.nio.ByteBuffer;

/** One float a pixel, row by row: how likely that pixel shows a person (0 to 1). */
public class SegmentationMask {
  private final ByteBuffer buffer;
  private final int width;
  private final int height;

  public SegmentationMask(ByteBuffer buffer, int width, int height) {
    this.buffer = buffer;
    this.width = width;
    this.height = height;
  }

  public ByteBuffer getBuffer() {
    return buffer;
  }

  public int getWidth() {
    return width;
  }

  public int getHeight() {
    return height;
  }
}
