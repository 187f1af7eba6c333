// Stand-in for MLKit digital-ink-recognition (not served; its recogniser needs trained models): registers its model class with MLKit's RemoteModelManager.
package com.google.mlkit.vision.digitalink.recognition.internal;

import com.google.firebase.components.Component;
import com.google.firebase.components.ComponentRegistrar;
import com.google.mlkit.common.model.RemoteModelManager;
import com.google.mlkit.common.sdkinternal.model.StandInModelManager;
import com.google.mlkit.vision.digitalink.recognition.DigitalInkRecognitionModel;
import com.google.mlkit.vision.digitalink.recognition.DigitalInkRecognitionModelIdentifier;
import java.util.Collections;
import java.util.List;

public class DigitalInkRecognitionRegistrar implements ComponentRegistrar {
  @Override
  public List<Component<?>> getComponents() {
    final StandInModelManager<DigitalInkRecognitionModel> manager = new StandInModelManager<>(
        "digitalink", name -> DigitalInkRecognitionModel.builder(
            DigitalInkRecognitionModelIdentifier.fromLanguageTag(name)).build());
    return Collections.<Component<?>>singletonList(Component.intoSet(
        new RemoteModelManager.RemoteModelManagerRegistration(
            DigitalInkRecognitionModel.class, () -> manager),
        RemoteModelManager.RemoteModelManagerRegistration.class));
  }
}
