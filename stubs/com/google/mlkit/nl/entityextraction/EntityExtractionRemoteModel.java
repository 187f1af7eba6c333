// Stand-in for MLKit entity-extraction (not served; its annotator needs trained models): the downloadable model of one language.
package com.google.mlkit.nl.entityextraction;

import com.google.mlkit.common.model.RemoteModel;
import com.google.mlkit.common.sdkinternal.ModelType;

public class EntityExtractionRemoteModel extends RemoteModel {
  private EntityExtractionRemoteModel(String modelIdentifier) {
    super(modelIdentifier, null, ModelType.ENTITY_EXTRACTION);
  }

  public static class Builder {
    private final String modelIdentifier;

    public Builder(String modelIdentifier) {
      this.modelIdentifier = modelIdentifier;
    }

    public EntityExtractionRemoteModel build() {
      return new EntityExtractionRemoteModel(modelIdentifier);
    }
  }
}
