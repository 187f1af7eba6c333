// Stand-in for MLKit digital-ink-recognition (not served; its recogniser needs trained models): the downloadable model of one identifier.
package com.google.mlkit.vision.digitalink.recognition;

import com.google.mlkit.common.model.RemoteModel;
import com.google.mlkit.common.sdkinternal.ModelType;

public class DigitalInkRecognitionModel extends RemoteModel {
  private final DigitalInkRecognitionModelIdentifier identifier;

  private DigitalInkRecognitionModel(DigitalInkRecognitionModelIdentifier identifier) {
    super(identifier.getLanguageTag(), null, ModelType.DIGITAL_INK);
    this.identifier = identifier;
  }

  public static Builder builder(DigitalInkRecognitionModelIdentifier identifier) {
    return new Builder(identifier);
  }

  public DigitalInkRecognitionModelIdentifier getModelIdentifier() {
    return identifier;
  }

  public static class Builder {
    private final DigitalInkRecognitionModelIdentifier identifier;

    Builder(DigitalInkRecognitionModelIdentifier identifier) {
      this.identifier = identifier;
    }

    public DigitalInkRecognitionModel build() {
      return new DigitalInkRecognitionModel(identifier);
    }
  }
}
