/*
 * Tests the entity extractor component: a language is set, text goes to Extract, and the results
 * come back as events after any model download. The main test checks that each JSON span indexes
 * into the original text. The refusal test checks the order of the validations and the busy guard,
 * all as one recorded event list.
 */
package cn.telralix.MLKit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import cn.telralix.MLKit.EntityExtractor.MLKitEntityExtractor;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import testsupport.ScreenTest;
import testsupport.TestScreen;

public class MLKitEntityExtractorTest extends ScreenTest {

  private MLKitEntityExtractor extractor() {
    MLKitEntityExtractor x = new MLKitEntityExtractor(screen);
    screen.listen(x, "GotEntities", "NoEntityFound", "ModelDownloaded", "ModelDownloadFailed",
        "ExtractFailed");
    return x;
  }

  @Test
  public void extractsEntitiesAfterTheModelDownload() throws Exception {
    MLKitEntityExtractor x = extractor();
    // Surrounding spaces and capitals are accepted, so " English " counts as a supported language.
    x.Language(" English ");
    String text = "Mail bob@example.com or call +1 650-555-0100, see https://example.org/a";
    x.Extract(text);
    // Busy is true straight after Extract, while the download and the extraction are pending.
    assertTrue(x.Busy());
    TestScreen.Event got = await("GotEntities");
    // The download is reported before the entities, so it is the first recorded event.
    assertEquals("ModelDownloaded", screen.events.get(0).name);
    assertEquals(3, got.arg(0));
    JSONArray found = new JSONArray((String) got.arg(1));
    StringBuilder names = new StringBuilder();
    for (int i = 0; i < found.length(); i++) {
      JSONObject o = found.getJSONObject(i);
      assertEquals(o.getString("text"), text.substring(o.getInt("start"), o.getInt("end")));
      // Only the first entity type of each span is read, and the three spans come out in text
      // order.
      names.append(o.getJSONArray("entities").getJSONObject(0).getString("name")).append(' ');
    }
    assertEquals("EMAIL PHONE URL ", names.toString());
    x.Extract("nothing to find here");
    assertEquals("nothing to find here", await("NoEntityFound").arg(0));
  }

  @Test
  public void refusals() {
    MLKitEntityExtractor x = extractor();
    // Empty text is refused before the language is looked at.
    x.Extract("");
    x.Language("klingon");
    x.Extract("call 650-555-0100");
    // DownloadModel with the same bad language fails with the message alone, without a method
    // name.
    x.DownloadModel();
    x.Language("german");
    x.DownloadModel();
    // The german download is still running, so this Extract is refused as busy; idle then lets the
    // download finish with ModelDownloaded.
    x.Extract("call 650-555-0100");
    idle();
    assertEquals("[ExtractFailed[Extract, 要抽取的文本不能为空。], "
        + "ExtractFailed[Extract, 不支持的语言：klingon。可用值见「支持的语言」属性。], "
        + "ModelDownloadFailed[不支持的语言：klingon。可用值见「支持的语言」属性。], "
        + "ExtractFailed[Extract, 正在处理上一次请求，请稍后再试。], ModelDownloaded[]]",
        screen.events.toString());
  }
}
