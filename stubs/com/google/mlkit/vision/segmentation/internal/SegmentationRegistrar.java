// Stand-in for ML Kit selfie segmentation (no registry serves it): its registrar; the stand-in clients need no component from it.
package com.google.mlkit.vision.segmentation.internal;

import com.google.firebase.components.Component;
import com.google.firebase.components.ComponentRegistrar;
import java.util.Collections;
import java.util.List;

public class SegmentationRegistrar implements ComponentRegistrar {
  @Override
  public List<Component<?>> getComponents() {
    // Empty, unlike ML Kit's component list.
    return Collections.emptyList();
  }
}
