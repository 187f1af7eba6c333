/*
 * Tests the translator. Translate downloads the model pair for SourceLanguage and TargetLanguage
 * before translating. CheckModel, DownloadModel, ListDownloadedModels and DeleteModel report on
 * the models through events. Without real models the translation returns the input unchanged, so
 * the tests check event order, arguments and refusals.
 */
package cn.telralix.MLKit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import cn.telralix.MLKit.Translator.MLKitTranslator;
import org.junit.Test;
import testsupport.ScreenTest;

public class MLKitTranslatorTest extends ScreenTest {

  private MLKitTranslator translator() {
    MLKitTranslator t = new MLKitTranslator(screen);
    screen.listen(t, "GotTranslation", "ModelDownloaded", "TranslateFailed", "ModelDownloadFailed",
        "GotModelState", "GotDeleteResult", "GotDownloadedModels");
    return t;
  }

  @Test
  public void translateDownloadsThePairFirst() {
    MLKitTranslator t = translator();
    t.SourceLanguage("de");
    t.TargetLanguage("fr");
    t.Translate("Guten Morgen");
    assertTrue(t.Busy());
    await("GotTranslation");
    // The download is reported before the translation; GotTranslation carries the source text and
    // then the result.
    assertEquals("[ModelDownloaded[], GotTranslation[Guten Morgen, Guten Morgen]]",
        screen.events.toString());
    // the same language on both sides answers at once, with no download
    screen.events.clear();
    t.TargetLanguage("de");
    t.Translate("Hallo");
    // With the same language on both sides, the event is already recorded without any await.
    assertEquals("[GotTranslation[Hallo, Hallo]]", screen.events.toString());
  }

  @Test
  public void modelsAreListedCheckedDownloadedAndDeleted() {
    MLKitTranslator t = translator();
    t.SourceLanguage("it");
    t.TargetLanguage("es");
    // An empty argument checks the target language, so the state is reported for es.
    t.CheckModel("");
    assertEquals("[es, false]", java.util.Arrays.toString(await("GotModelState").args));
    t.DownloadModel();
    await("ModelDownloaded");
    t.ListDownloadedModels();
    String listed = await("GotDownloadedModels").arg(1).toString();
    // The listing includes both languages fetched by the pair download.
    assertTrue(listed, listed.contains("it") && listed.contains("es"));
    t.DeleteModel("it");
    // GotDeleteResult carries the language, a success flag and an empty message.
    assertEquals("[it, true, ]", java.util.Arrays.toString(await("GotDeleteResult").args));
    screen.events.clear();
    t.CheckModel("it");
    t.CheckModel("es");
    idle();
    // Deleting it leaves es still downloaded.
    assertEquals("[GotModelState[it, false], GotModelState[es, true]]", screen.events.toString());
  }

  @Test
  public void refusals() {
    MLKitTranslator t = translator();
    t.Translate(" ");
    // CheckModel's failures are also reported through TranslateFailed.
    t.CheckModel("xx");
    t.SourceLanguage("tlh");
    t.Translate("Hello");
    t.SourceLanguage("en");
    t.TargetLanguage("ja");
    t.Translate("Hello");
    // The en to ja Translate is still running, so this call is refused, and so is DownloadModel.
    t.Translate("again");
    t.DownloadModel();
    idle();
    assertEquals("Translate 要翻译的文本不能为空。", failure(0));
    assertTrue(failure(1), failure(1).startsWith("CheckModel 不支持的语言：xx。"));
    assertTrue(failure(2), failure(2).startsWith("Translate 不支持的语言：tlh。"));
    assertEquals("Translate 正在处理上一次请求，请稍后再试。", failure(3));
    // ModelDownloadFailed carries only the message, with no method name.
    assertEquals("正在处理上一次请求，请稍后再试。", await("ModelDownloadFailed").arg(0));
    await("GotTranslation");
  }

  private String failure(int i) {
    Object[] args = events("TranslateFailed").get(i).args;
    // Joins the method name and the message with a space.
    return args[0] + " " + args[1];
  }
}
