// Stand-in for MLKit smart-reply (not served; its replies need a trained model): one message of a conversation.
package com.google.mlkit.nl.smartreply;

public class TextMessage {
  private final String messageText;
  private final long timestampMillis;
  private final String userId;
  private final boolean localUser;

  private TextMessage(String messageText, long timestampMillis, String userId, boolean localUser) {
    this.messageText = messageText;
    this.timestampMillis = timestampMillis;
    this.userId = userId;
    this.localUser = localUser;
  }

  public static TextMessage createForLocalUser(String messageText, long timestampMillis) {
    return new TextMessage(messageText, timestampMillis, "", true);
  }

  public static TextMessage createForRemoteUser(String messageText, long timestampMillis,
      String userId) {
    return new TextMessage(messageText, timestampMillis, userId, false);
  }

  public String getMessageText() {
    return messageText;
  }

  public long getTimestampMillis() {
    return timestampMillis;
  }

  public String getUserId() {
    return userId;
  }

  public boolean isLocalUser() {
    return localUser;
  }
}
