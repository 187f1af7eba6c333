// Stand-in for MLKit smart-reply (not served; its replies need a trained model): one suggested reply.
package com.google.mlkit.nl.smartreply;

public class SmartReplySuggestion {
  private final String text;

  public SmartReplySuggestion(String text) {
    this.text = text;
  }

  public String getText() {
    return text;
  }
}
