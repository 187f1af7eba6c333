/*
 * Tests smart replies over a conversation built with AddRemoteMessage and AddLocalMessage. Without
 * a reply model, an English conversation ends in NoReplyAvailable and Chinese text ends in
 * LanguageNotSupported. Bad input, an empty history and a call while busy give SuggestFailed.
 */
package cn.telralix.MLKit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import cn.telralix.MLKit.SmartReply.MLKitSmartReply;
import org.junit.Test;
import testsupport.ScreenTest;

public class MLKitSmartReplyTest extends ScreenTest {

  private MLKitSmartReply smartReply() {
    MLKitSmartReply s = new MLKitSmartReply(screen);
    screen.listen(s, "GotSuggestions", "LanguageNotSupported", "NoReplyAvailable", "SuggestFailed");
    return s;
  }

  @Test
  public void suggestsRepliesForAnEnglishConversationOnly() {
    MLKitSmartReply s = smartReply();
    s.AddRemoteMessage("Are you coming to the meeting tomorrow morning?", "friend");
    s.AddLocalMessage("I think so, what time does it start?");
    // An empty remote user id is accepted, while empty message text is not.
    s.AddRemoteMessage("It starts at nine in the big room", "");
    assertEquals(3, s.MessageCount());
    s.SuggestReplies();
    assertTrue(s.Busy());
    // no reply model here: an English conversation has no reply to suggest
    await("NoReplyAvailable");
    s.ClearConversation();
    s.AddRemoteMessage("你明天早上来开会吗？我们在三楼的会议室等你", "friend");
    s.SuggestReplies();
    await("LanguageNotSupported");
  }

  @Test
  public void refusals() {
    MLKitSmartReply s = smartReply();
    s.SuggestReplies();
    s.AddRemoteMessage(" ", "friend");
    // 31 messages are added but MessageCount stays at 30, so the history is capped at 30.
    for (int i = 0; i < 31; i++) s.AddLocalMessage("message " + i);
    assertEquals(30, s.MessageCount());
    s.SuggestReplies();
    // This call comes while the first is still generating and is refused.
    s.SuggestReplies();
    idle();
    // events("SuggestFailed") keeps only that event name, so the outcome of the accepted request
    // does not shift the list.
    assertEquals("[SuggestFailed[SuggestReplies, 对话历史是空的，请先用「添加对方消息」喂入至少一条消息。], "
        + "SuggestFailed[AddRemoteMessage, 消息内容不能为空。], "
        + "SuggestFailed[SuggestReplies, 正在生成，请稍后再试。]]",
        events("SuggestFailed").toString());
    // The accepted request ends with LanguageNotSupported for this conversation.
    await("LanguageNotSupported");
  }
}
