// Stand-in for a MindSpore Lite tensor (the engine is not served by any registry): float32 data in native byte order.
package com.mindspore;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/** A named float32 tensor of the stand-in engine. */
public class MSTensor {
  private final String name;
  int[] shape;
  float[] data;

  MSTensor(String name, int[] shape) {
    this.name = name;
    this.shape = shape.clone();
    this.data = new float[count(shape)];
  }

  static int count(int[] shape) {
    int n = 1;
    for (int d : shape) n *= d;
    return n;
  }

  public String tensorName() {
    return name;
  }

  public int[] getShape() {
    return shape.clone();
  }

  public long elementsNum() {
    return data.length;
  }

  /** Size of the data in bytes (4 a float). */
  public long size() {
    return 4L * data.length;
  }

  /** Takes float32 values in the device's byte order; false when the byte count does not fit. */
  public boolean setData(byte[] bytes) {
    if (bytes == null || bytes.length != size()) return false;
    ByteBuffer.wrap(bytes).order(ByteOrder.nativeOrder()).asFloatBuffer().get(data);
    return true;
  }

  public float[] getFloatData() {
    return data.clone();
  }
}
