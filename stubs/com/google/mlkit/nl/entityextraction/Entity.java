// Stand-in for MLKit entity-extraction (not served; its annotator needs trained models): one kind of entity found in a text.
package com.google.mlkit.nl.entityextraction;

public class Entity {
  public static final int TYPE_EMAIL = 3;
  public static final int TYPE_PHONE = 8;
  public static final int TYPE_URL = 10;

  private final int type;

  public Entity(int type) {
    this.type = type;
  }

  public int getType() {
    return type;
  }
}
