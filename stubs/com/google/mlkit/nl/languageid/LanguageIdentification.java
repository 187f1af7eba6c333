// Stand-in for MLKit language-id (not served): makes identifiers.
package com.google.mlkit.nl.languageid;

public class LanguageIdentification {
  private LanguageIdentification() {
  }

  public static LanguageIdentifier getClient() {
    return getClient(new LanguageIdentificationOptions.Builder().build());
  }

  public static LanguageIdentifier getClient(LanguageIdentificationOptions options) {
    return new LanguageIdentifier(options);
  }
}
