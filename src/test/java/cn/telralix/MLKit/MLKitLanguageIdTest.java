/*
 * Tests language identification. IdentifyLanguage reports one tag, and IdentifyPossibleLanguages
 * reports a JSON list of candidates with their count. The confidence threshold decides between a
 * result and NoLanguageFound. Blank text and a call while busy are refused with IdentifyFailed.
 */
package cn.telralix.MLKit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import cn.telralix.MLKit.LanguageId.MLKitLanguageId;
import org.json.JSONArray;
import org.junit.Test;
import testsupport.ScreenTest;
import testsupport.TestScreen;

public class MLKitLanguageIdTest extends ScreenTest {

  private MLKitLanguageId languageId() {
    MLKitLanguageId id = new MLKitLanguageId(screen);
    screen.listen(id, "GotLanguage", "GotPossibleLanguages", "NoLanguageFound", "IdentifyFailed");
    return id;
  }

  @Test
  public void identifiesALanguageAndItsCandidates() throws Exception {
    MLKitLanguageId id = languageId();
    id.IdentifyLanguage("Das Wetter ist heute sehr schön und warm");
    assertTrue(id.Busy());
    assertEquals("de", await("GotLanguage").arg(0));
    // A threshold of 0.01 keeps even weak candidates in the list.
    id.ConfidenceThreshold(0.01f);
    id.IdentifyPossibleLanguages("今天的天气非常好，我们去公园散步吧");
    TestScreen.Event got = await("GotPossibleLanguages");
    JSONArray candidates = new JSONArray((String) got.arg(1));
    // Argument 0 is the candidate count, which matches the length of the JSON array in argument 1.
    assertEquals(got.arg(0), candidates.length());
    assertEquals("zh", candidates.getJSONObject(0).getString("languageTag"));
    // below the threshold there is no language
    id.ConfidenceThreshold(1f);
    id.IdentifyLanguage("xyz qqq");
    assertEquals("xyz qqq", await("NoLanguageFound").arg(0));
  }

  @Test
  public void refusals() {
    MLKitLanguageId id = languageId();
    // Blank text is refused at once and does not make the component busy.
    id.IdentifyLanguage(" ");
    id.IdentifyPossibleLanguages("This sentence is written in plain English words");
    // IdentifyPossibleLanguages is still running, so this call is refused, and the refusal names
    // IdentifyLanguage as the method.
    id.IdentifyLanguage("again");
    assertTrue(id.Busy());
    assertEquals("[IdentifyFailed[IdentifyLanguage, 要识别的文本不能为空。], "
        + "IdentifyFailed[IdentifyLanguage, 正在识别，请稍后再试。]]", screen.events.toString());
    await("GotPossibleLanguages");
  }
}
