// Stand-in for MLKit language-id (not served): its MLKit registrar, with nothing to register.
package com.google.mlkit.nl.languageid.bundled.internal;

import com.google.firebase.components.Component;
import com.google.firebase.components.ComponentRegistrar;
import java.util.Collections;
import java.util.List;

public class ThickLanguageIdRegistrar implements ComponentRegistrar {
  @Override
  public List<Component<?>> getComponents() {
    return Collections.emptyList();
  }
}
