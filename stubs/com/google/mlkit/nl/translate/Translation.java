// Stand-in for MLKit translate (not served; translating needs trained models): makes translators.
package com.google.mlkit.nl.translate;

public class Translation {
  private Translation() {
  }

  public static Translator getClient(TranslatorOptions options) {
    return new Translator(options);
  }
}
