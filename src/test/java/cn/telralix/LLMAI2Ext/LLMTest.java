/*
 * Exercises four chat components against local chat servers. DeepSeek and Doubao point BaseURL at
 * a plain HTTP server on a free port, while Kimi and Qwen keep their fixed hosts and reach an
 * HTTPS server bound to 443. Each request is consumed through the screen's events: awaitEnd waits
 * for a GotText whose second argument is true, answer joins the pieces, and failure turns
 * RequestFailed into "method code". Both answer and failure clear the events, so each request must
 * be consumed before the next one starts or their events would mix. lastRequest exposes the JSON
 * body that was sent, for checks on model, size and flags.
 */
package cn.telralix.LLMAI2Ext;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.net.BindException;
import java.util.List;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.robolectric.annotation.ConscryptMode;
import standin.ChatServer;
import standin.FunctionTriggerServer;
import testsupport.ScreenTest;
import testsupport.TestScreen;

// Conscrypt (native) as first provider breaks the JDK's own TLS, which the HTTPS stand-in uses
@ConscryptMode(ConscryptMode.Mode.OFF)
public class LLMTest extends ScreenTest {
  private static ChatServer http;
  private static ChatServer https; // 443, where the hosts file sends Kimi's and Qwen's fixed hosts

  @BeforeClass
  public static void startServers() throws Exception {
    // Port 0 lets the server choose a free port, which base() reads back through port().
    http = ChatServer.http(0);
    // The loop ends once https is assigned. A busy port is retried once a second, and the
    // BindException is rethrown at attempt 60, so the wait lasts about a minute at most.
    for (int attempt = 0; https == null; attempt++) {
      try {
        https = ChatServer.https(443, "target/tls/server.jks", "changeit");
      } catch (BindException busy) { // another stand-in still holds 443
        if (attempt == 60) throw busy;
        Thread.sleep(1000);
      }
    }
  }

  /**
   * Runs once after every test in the class has finished, so both servers are shared across tests.
   */
  @AfterClass
  public static void stopServers() {
    http.stop();
    https.stop();
  }

  private String base() {
    return "http://127.0.0.1:" + http.port() + "/v1";
  }

  /** Waits for the final GotText; returns the number of GotText events and clears nothing. */
  private int awaitEnd() {
    // Polls for up to 20 seconds, calling idle on each pass so that posted events are delivered.
    // The loop returns as soon as the most recent GotText has true as its second argument.
    long end = System.currentTimeMillis() + 20000;
    while (System.currentTimeMillis() < end) {
      idle();
      List<TestScreen.Event> got = events("GotText");
      if (!got.isEmpty() && (Boolean) got.get(got.size() - 1).arg(1)) return got.size();
    }
    // The message lists every recorded event to help diagnose a missing end.
    throw new AssertionError("no final GotText; got " + screen.events);
  }

  /** The first argument of the events with that name, joined. */
  private String joined(String name) {
    StringBuilder text = new StringBuilder();
    for (TestScreen.Event e : events(name)) text.append(e.arg(0));
    return text.toString();
  }

  /** Waits for the answer and returns it, pieces joined, clearing the events. */
  private String answer() {
    awaitEnd();
    String text = joined("GotText");
    // Clearing the events here lets the next request's pieces be joined on their own.
    screen.events.clear();
    return text;
  }

  private String failure() {
    TestScreen.Event e = await("RequestFailed");
    screen.events.clear();
    // Gives strings such as "Chat -100": the method name and the code, separated by a space.
    return e.arg(0) + " " + e.arg(1);
  }

  @Test
  public void deepSeekChatsWholeStreamedWithReasoningAndImages() throws Exception {
    DeepSeek ds = new DeepSeek(screen);
    screen.listen(ds, "GotText", "GotReasoning", "RequestFailed");
    ds.BaseURL(base());
    ds.APIKey("sk-test");

    ds.StreamMode(false);
    ds.Chat("你好, whole");
    assertEquals("你好, whole", answer());

    ds.StreamMode(true);
    ds.Chat("a streamed answer in pieces");
    // The text "a streamed answer in pieces" has 27 characters, and 27 / 4 rounds up to 7.
    assertEquals(7 + 1, awaitEnd()); // 7 pieces of at most 4 characters, then the end
    assertEquals("a streamed answer in pieces", answer());
    // With thinking off, the request body carries no "thinking" key at all.
    assertEquals(false, http.lastRequest().has("thinking"));

    ds.ThinkingEnabled(true);
    ds.ReasoningEffort("max");
    ds.Chat("think");
    awaitEnd();
    // The expected reasoning repeats the effort and the prompt's length: 5 for "think" and,
    // further down, 11 for "think again".
    assertEquals("effort max: 5 chars to give back", joined("GotReasoning"));
    assertEquals("think", answer());
    JSONObject sent = http.lastRequest();
    assertEquals("enabled", sent.getJSONObject("thinking").getString("type"));
    assertEquals("max", sent.getString("reasoning_effort"));
    // No ModelName was set on this component, so "deepseek-flash" is the model it sends by
    // default.
    assertEquals("deepseek-flash", sent.getString("model"));
    ds.StreamMode(false);
    ds.Chat("think again");
    // Without streaming, the whole answer arrives as one final GotText, so the count is 1, while
    // reasoning still arrives separately.
    assertEquals(1, awaitEnd());
    assertEquals("effort max: 11 chars to give back", joined("GotReasoning"));
    assertEquals("think again", answer());
    ds.ThinkingEnabled(false);

    // A 7-byte file, which the test expects the component to send and the server to describe as
    // image/png, 7 bytes.
    File png = new File(screen.getFilesDir(), "dot.png");
    try (FileOutputStream out = new FileOutputStream(png)) {
      out.write(new byte[] {(byte) 0x89, 'P', 'N', 'G', 1, 2, 3});
    }
    ds.ChatWithImage("describe", png.getPath());
    assertEquals("describe [image/png, 7 bytes]", answer());
    ds.ChatWithImageUrl("describe", "https://img.example/cat.jpg");
    assertEquals("describe [image https://img.example/cat.jpg]", answer());

    // error paths: a missing file, a missing key, the service's refusal, no reply, no service
    ds.ChatWithImage("describe", png.getPath() + ".gone");
    assertEquals("ChatWithImage -1", failure());
    ds.APIKey("");
    ds.Chat("hi");
    assertEquals("Chat -100", failure());
    ds.APIKey("sk-test");
    ds.ModelName("");
    ds.Chat("hi");
    assertEquals("Chat 400", failure());
    ds.ModelName("m");
    // This server is stopped right after its single request.
    FunctionTriggerServer notChat = new FunctionTriggerServer(0, "completions");
    ds.BaseURL("http://127.0.0.1:" + notChat.port()); // 200 but no choices
    ds.Chat("hi");
    assertEquals("Chat -4", failure());
    notChat.stop();
    // Nothing listens on loopback port 1, so the connection fails and is reported as -1.
    ds.BaseURL("http://127.0.0.1:1");
    ds.Chat("hi");
    assertEquals("Chat -1", failure());
  }

  @Test
  public void doubaoChatsOnVideoAndGeneratesImages() throws Exception {
    Doubao db = new Doubao(screen);
    screen.listen(db, "GotText", "GotImage", "RequestFailed");
    db.BaseURL(base());
    db.APIKey("ark-key");

    // A key alone is not enough: with ModelName unset, Chat is refused with -100.
    db.Chat("hi");
    assertEquals("Chat -100", failure()); // no ModelName
    db.ModelName("ep-1");
    db.ChatWithVideoUrl("what happens", "https://video.example/a.mp4");
    assertEquals("what happens [video https://video.example/a.mp4]", answer());

    db.GenerateImage("a red square");
    String url = (String) await("GotImage").arg(0);
    // The generated image URL must point back at the HTTP server under /images/ with a numeric
    // name.
    assertTrue(url, url.matches("http://127\\.0\\.0\\.1:" + http.port() + "/images/\\d+\\.png"));
    JSONObject sent = http.lastRequest();
    // With no image settings changed, the request carries this default image model and size "2K",
    // and no "image" key for a text-only prompt.
    assertEquals("doubao-seedream-4-0-250828", sent.getString("model"));
    assertEquals("2K", sent.getString("size"));
    assertEquals(false, sent.has("image"));
    screen.events.clear();
    // An empty ImageSize drops the "size" key from the request, and GenerateImageFromUrl sends the
    // source URL as "image".
    db.ImageSize("");
    db.GenerateImageFromUrl("the same, in blue", url);
    await("GotImage");
    sent = http.lastRequest();
    assertEquals(url, sent.getString("image"));
    assertEquals(false, sent.has("size"));
    screen.events.clear();

    // An empty image model and a blank prompt " " are both refused locally with -100, while an
    // empty key is sent and answered with 401 by the server.
    db.ImageModelName("");
    db.GenerateImage("x");
    assertEquals("GenerateImage -100", failure());
    db.ImageModelName("seedream");
    db.GenerateImage(" ");
    assertEquals("GenerateImage -100", failure());
    db.APIKey("");
    db.GenerateImageFromUrl("x", url);
    assertEquals("GenerateImageFromUrl 401", failure());
  }

  @Test
  public void kimiAndQwenReachTheirFixedHosts() {
    // No BaseURL is set, so both components use their fixed hosts, which reach the HTTPS server on
    // 443; the checks read its lastRequest.
    Kimi kimi = new Kimi(screen);
    Qwen qwen = new Qwen(screen);
    screen.listen(kimi, "GotText");
    screen.listen(qwen, "GotText");
    kimi.APIKey("moonshot-key");
    qwen.APIKey("dashscope-key");

    // answer() clears the events between the two calls, so Kimi's text cannot mix with Qwen's.
    kimi.Chat("hello kimi");
    assertEquals("hello kimi", answer());
    // The models checked here are the defaults, since no ModelName was set.
    assertEquals("moonshot-v1-8k", https.lastRequest().optString("model"));
    qwen.StreamMode(false);
    qwen.ChatWithVideoUrl("describe", "https://video.example/b.mp4");
    assertEquals("describe [video https://video.example/b.mp4]", answer());
    assertEquals("qwen-plus", https.lastRequest().optString("model"));
  }
}
