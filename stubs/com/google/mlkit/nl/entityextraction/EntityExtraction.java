// Stand-in for MLKit entity-extraction (not served; its annotator needs trained models): makes extractors.
package com.google.mlkit.nl.entityextraction;

public class EntityExtraction {
  private EntityExtraction() {
  }

  public static EntityExtractor getClient(EntityExtractorOptions options) {
    return new EntityExtractor(options);
  }
}
