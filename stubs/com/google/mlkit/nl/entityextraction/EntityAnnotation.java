// Stand-in for MLKit entity-extraction (not served; its annotator needs trained models): a span of the text and the entities it holds.
package com.google.mlkit.nl.entityextraction;

import java.util.List;

public class EntityAnnotation {
  private final String annotatedText;
  private final int start;
  private final int end;
  private final List<Entity> entities;

  public EntityAnnotation(String annotatedText, int start, int end, List<Entity> entities) {
    this.annotatedText = annotatedText;
    this.start = start;
    this.end = end;
    this.entities = entities;
  }

  public String getAnnotatedText() {
    return annotatedText;
  }

  public int getStart() {
    return start;
  }

  public int getEnd() {
    return end;
  }

  public List<Entity> getEntities() {
    return entities;
  }
}
