// Stand-in for MLKit smart-reply (not served; its replies need a trained model): makes generators.
package com.google.mlkit.nl.smartreply;

public class SmartReply {
  private SmartReply() {
  }

  public static SmartReplyGenerator getClient() {
    return new SmartReplyGenerator();
  }
}
