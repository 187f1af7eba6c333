// Stand-in for MLKit smart-reply (not served; its replies need a trained model): checks the conversation is English (by the language-id stand-in); with no trained model here it then has no reply.
package com.google.mlkit.nl.smartreply;

import com.google.android.gms.tasks.Task;
import com.google.mlkit.nl.languageid.LanguageIdentification;
import java.io.Closeable;
import java.util.Collections;
import java.util.List;

public class SmartReplyGenerator implements Closeable {

  SmartReplyGenerator() {
  }

  public Task<SmartReplySuggestionResult> suggestReplies(List<TextMessage> conversation) {
    StringBuilder text = new StringBuilder();
    for (TextMessage m : conversation) {
      text.append(m.getMessageText()).append('\n');
    }
    // English gives STATUS_NO_REPLY here; MLKit can return suggested replies.
    return LanguageIdentification.getClient().identifyLanguage(text.toString())
        .continueWith(task -> new SmartReplySuggestionResult(
            !"en".equals(task.getResult()) ? SmartReplySuggestionResult.STATUS_NOT_SUPPORTED_LANGUAGE
                : SmartReplySuggestionResult.STATUS_NO_REPLY,
            Collections.<SmartReplySuggestion>emptyList()));
  }

  @Override
  public void close() {
  }
}
