// Stand-in for MLKit entity-extraction (not served; its annotator needs trained models): the language of the model to use.
package com.google.mlkit.nl.entityextraction;

public class EntityExtractorOptions {
  private final String modelIdentifier;

  private EntityExtractorOptions(String modelIdentifier) {
    this.modelIdentifier = modelIdentifier;
  }

  public String getModelIdentifier() {
    return modelIdentifier;
  }

  public static class Builder {
    private final String modelIdentifier;

    public Builder(String modelIdentifier) {
      this.modelIdentifier = modelIdentifier;
    }

    public EntityExtractorOptions build() {
      return new EntityExtractorOptions(modelIdentifier);
    }
  }
}
