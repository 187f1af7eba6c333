// Stand-in for MLKit translate (not served; translating needs trained models): registers its model class with MLKit's RemoteModelManager.
package com.google.mlkit.nl.translate;

import com.google.firebase.components.Component;
import com.google.firebase.components.ComponentRegistrar;
import com.google.mlkit.common.model.RemoteModelManager;
import com.google.mlkit.common.sdkinternal.model.StandInModelManager;
import java.util.Collections;
import java.util.List;

public class NaturalLanguageTranslateRegistrar implements ComponentRegistrar {
  @Override
  public List<Component<?>> getComponents() {
    final StandInModelManager<TranslateRemoteModel> manager = new StandInModelManager<>(
        "translate", name -> new TranslateRemoteModel.Builder(name).build());
    return Collections.<Component<?>>singletonList(Component.intoSet(
        new RemoteModelManager.RemoteModelManagerRegistration(
            TranslateRemoteModel.class, () -> manager),
        RemoteModelManager.RemoteModelManagerRegistration.class));
  }
}
