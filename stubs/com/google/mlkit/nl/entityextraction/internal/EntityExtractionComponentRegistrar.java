// Stand-in for MLKit entity-extraction (not served; its annotator needs trained models): registers its model class with MLKit's RemoteModelManager.
package com.google.mlkit.nl.entityextraction.internal;

import com.google.firebase.components.Component;
import com.google.firebase.components.ComponentRegistrar;
import com.google.mlkit.common.model.RemoteModelManager;
import com.google.mlkit.common.sdkinternal.model.StandInModelManager;
import com.google.mlkit.nl.entityextraction.EntityExtractionRemoteModel;
import java.util.Collections;
import java.util.List;

public class EntityExtractionComponentRegistrar implements ComponentRegistrar {
  @Override
  public List<Component<?>> getComponents() {
    final StandInModelManager<EntityExtractionRemoteModel> manager = new StandInModelManager<>(
        "entityextraction", name -> new EntityExtractionRemoteModel.Builder(name).build());
    return Collections.<Component<?>>singletonList(Component.intoSet(
        new RemoteModelManager.RemoteModelManagerRegistration(
            EntityExtractionRemoteModel.class, () -> manager),
        RemoteModelManager.RemoteModelManagerRegistration.class));
  }
}
