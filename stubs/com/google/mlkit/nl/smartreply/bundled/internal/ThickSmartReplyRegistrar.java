// Stand-in for MLKit smart-reply (not served; its replies need a trained model): its MLKit registrar, with nothing to register.
package com.google.mlkit.nl.smartreply.bundled.internal;

import com.google.firebase.components.Component;
import com.google.firebase.components.ComponentRegistrar;
import java.util.Collections;
import java.util.List;

public class ThickSmartReplyRegistrar implements ComponentRegistrar {
  @Override
  public List<Component<?>> getComponents() {
    return Collections.emptyList();
  }
}
