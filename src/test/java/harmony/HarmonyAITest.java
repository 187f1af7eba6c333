/*
 * Exercises five on-device AI components with Robolectric. HarmonyNLP must refuse work before
 * Initialize, then segment Chinese text and extract typed entities with their positions.
 * HarmonyScan generates a QR image file and decodes it from that file or from a camera or album
 * result, keeping to the chosen scan types. HarmonyVoice speaks through the shadow TextToSpeech
 * with a voice chosen by the Online setting, and recognizes speech through a registered
 * recognition service. OnDeviceAI loads a small JSON dense model, then predicts, resizes, trains
 * and exports it, and HarmonyVisionAI must be initialized before any detection and reports each
 * job's result or failure as an event.
 */
package harmony;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.speech.RecognitionService;
import android.speech.SpeechRecognizer;
import android.speech.tts.TextToSpeech;
import android.speech.tts.Voice;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.provider.MediaStore;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Locale;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowSpeechRecognizer;
import org.robolectric.shadows.ShadowTextToSpeech;
import testsupport.ScreenTest;

public class HarmonyAITest extends ScreenTest {

  @Test
  public void nlpSegmentsWordsAndExtractsEntitiesAfterInitialize() throws Exception {
    HarmonyNLP nlp = new HarmonyNLP(screen);
    screen.listen(nlp, "Initialized", "WordsSegmented", "EntitiesExtracted", "Error");
    nlp.SegmentWords("我爱北京");
    // Segmenting before Initialize raises Error, and its message mentions Initialize.
    assertTrue(((String) await("Error").arg(0)).contains("Initialize"));
    nlp.Initialize();
    assertTrue(nlp.IsInitialized());
    await("Initialized");
    nlp.SegmentWords("我们在北京市参观了清华大学。");
    // Multi-character names stay whole, giving six tokens for this sentence.
    assertEquals("[\"我们\",\"在\",\"北京市\",\"参观\",\"了\",\"清华大学\"]",
        new JSONObject((String) await("WordsSegmented").arg(0)).getJSONArray("words").toString());
    // The sentence holds one entity of each of eight types, expected back in text order; the
    // closing short sentence adds none.
    nlp.ExtractEntities("张伟老师明天3点在上海市的技术有限公司开会，电话13812345678，邮箱zw@example.com，门票50元。城市很大。");
    JSONArray found = new JSONObject((String) await("EntitiesExtracted").arg(0)).getJSONArray("entities");
    StringBuilder seen = new StringBuilder();
    for (int i = 0; i < found.length(); i++) {
      seen.append(found.getJSONObject(i).getString("type")).append(':').append(found.getJSONObject(i).getString("text")).append(' ');
    }
    assertEquals("person:张伟 date:明天 time:3点 location:上海市 organization:技术有限公司 phone:13812345678 "
        + "email:zw@example.com money:50元 ", seen.toString());
    // Position is the character offset of the match in the input: the location starts at index 9,
    // after the nine characters before it.
    assertEquals(9, found.getJSONObject(3).getInt("position"));
    assertEquals("地名", found.getJSONObject(3).getString("typeName"));
    assertEquals("人名", nlp.GetEntityTypeName("person"));
    // An unknown type gives an empty name rather than an error.
    assertEquals("", nlp.GetEntityTypeName("spaceship"));
  }

  @Test
  public void scanGeneratesAndDecodesCodesFromFilesAndTheCamera() throws Exception {
    HarmonyScan scan = new HarmonyScan(screen);
    screen.listen(scan, "QRCodeGenerated", "ScanResult", "ScanStarted", "ScanCancelled", "Error");
    scan.GenerateQRCode("你好 Harmony", 200, 200);
    // QRCodeGenerated reports JSON whose path names the written image file, which DetectFromImage
    // then reads back.
    String path = new JSONObject((String) await("QRCodeGenerated").arg(0)).getString("path");
    scan.DetectFromImage(path);
    JSONObject code = new JSONObject((String) await("ScanResult").arg(0)).getJSONArray("results").getJSONObject(0);
    assertEquals("你好 Harmony", code.getString("text"));
    assertEquals("QR_CODE", code.getString("format"));
    // With scan types limited to BAR_CODE, the QR image yields nothing and Error is raised.
    scan.ScanTypes("BAR_CODE");
    scan.DetectFromImage(path);
    assertTrue(((String) await("Error").arg(0)).contains("未检测到"));
    scan.ScanTypes("QR_CODE,SPACE_CODE");
    scan.DetectFromImage(path);
    // Clearing drops the earlier Error, so the await below returns the one about the unsupported
    // type named in the list.
    screen.events.clear();
    assertEquals("不支持的扫码类型：SPACE_CODE", await("Error").arg(0));

    // Camera permission is granted up front, so StartScan launches an activity instead of asking
    // for it.
    shadowOf(screen.getApplication()).grantPermissions(Manifest.permission.CAMERA);
    scan.StartScan();
    await("ScanStarted");
    // With the album enabled, StartScan opens a chooser whose target picks content and whose first
    // initial intent is the camera capture.
    Intent album = shadowOf(screen).getNextStartedActivityForResult().intent;
    assertEquals(Intent.ACTION_GET_CONTENT, album.<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getAction());
    assertEquals(MediaStore.ACTION_IMAGE_CAPTURE,
        ((Intent) album.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)[0]).getAction());
    // A cancelled chooser result raises ScanCancelled.
    shadowOf(screen).receiveResult(album, Activity.RESULT_CANCELED, null);
    await("ScanCancelled");
    scan.EnableAlbum(false);
    scan.ScanTypes("ALL");
    scan.StartScan();
    // With the album off, the camera capture intent is started directly.
    Intent camera = shadowOf(screen).getNextStartedActivityForResult().intent;
    assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
    screen.events.clear();
    // The capture result carries the QR bitmap as the data extra, the form an image capture
    // returns without an output file, and it must decode to the generated text.
    shadowOf(screen).receiveResult(camera, Activity.RESULT_OK, new Intent().putExtra("data", BitmapFactory.decodeFile(path)));
    assertTrue(((String) await("ScanResult").arg(0)).contains("你好 Harmony"));
  }

  @Test
  public void voiceSpeaksWithTheChosenVoiceAndRecognizesSpeech() throws Exception {
    // Two Chinese voices are registered, one local and one network; with the default setting the
    // network voice is expected, and Online 0 switches to the local one.
    ShadowTextToSpeech.addLanguageAvailability(Locale.CHINA);
    ShadowTextToSpeech.addVoice(new Voice("zh-local", Locale.CHINA, Voice.QUALITY_HIGH, Voice.LATENCY_LOW, false, Collections.emptySet()));
    ShadowTextToSpeech.addVoice(new Voice("zh-net", Locale.CHINA, Voice.QUALITY_HIGH, Voice.LATENCY_LOW, true, Collections.emptySet()));
    HarmonyVoice voice = new HarmonyVoice(screen);
    screen.listen(voice, "SpeakStarted", "SpeakCompleted", "SpeakStopped", "VoiceListReceived", "ListeningStarted",
        "PartialResult", "RecognitionComplete", "Error");
    voice.Volume(0.5);
    voice.Speak("你好");
    TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
    // Speak was called before the engine reported ready; delivering SUCCESS here lets it go ahead.
    shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS); // the engine has started
    await("SpeakStarted");
    await("SpeakCompleted");
    assertFalse(voice.IsSpeaking());
    assertEquals("你好", shadowOf(tts).getLastSpokenText());
    assertEquals("zh-net", shadowOf(tts).getCurrentVoice().getName());
    // Volume 0.5 must reach the engine as the volume parameter of the last speak call.
    assertEquals(0.5f, ShadowTextToSpeech.getLastParams().getFloat(TextToSpeech.Engine.KEY_PARAM_VOLUME), 0);
    voice.Online(0);
    voice.Speak("再见");
    // The second utterance stays in progress until StopSpeaking, which raises SpeakStopped rather
    // than a second SpeakCompleted.
    assertTrue(voice.IsSpeaking());
    voice.StopSpeaking();
    await("SpeakStopped");
    assertEquals("zh-local", shadowOf(tts).getCurrentVoice().getName());
    assertEquals(1, events("SpeakCompleted").size());
    voice.ListVoices();
    JSONArray voices = new JSONArray((String) await("VoiceListReceived").arg(0));
    // The voice list is JSON; entry 1, the network voice, is online and has the language zh-CN.
    assertEquals("zh-CN", voices.getJSONObject(1).getString("language"));
    assertTrue(voices.getJSONObject(1).getBoolean("online"));
    // An unsupported language makes Speak raise Error naming that language.
    voice.Language("xx-YY");
    voice.Speak("?");
    assertEquals("不支持的语言：xx-YY", await("Error").arg(0));

    shadowOf(screen.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
    // A recognition service is registered with the package manager so that a SpeechRecognizer can
    // be created for it.
    ComponentName service = new ComponentName("com.example.asr", "com.example.asr.Service");
    shadowOf(screen.getPackageManager()).addServiceIfNotPresent(service);
    shadowOf(screen.getPackageManager()).addIntentFilterForService(service, new IntentFilter(RecognitionService.SERVICE_INTERFACE));
    voice.StartListening();
    SpeechRecognizer recognizer = ShadowSpeechRecognizer.getLatestSpeechRecognizer();
    // The recognizer intent carries the language set earlier, even though speaking rejected it.
    assertEquals("xx-YY", shadowOf(recognizer).getLastRecognizerIntent().getStringExtra("android.speech.extra.LANGUAGE"));
    shadowOf(recognizer).triggerOnReadyForSpeech(new Bundle());
    await("ListeningStarted");
    assertTrue(voice.IsListening());
    shadowOf(recognizer).triggerOnPartialResults(heard("你"));
    assertEquals("你", await("PartialResult").arg(0));
    // StopListening does not end the session by itself; the final results reported afterwards
    // still raise RecognitionComplete and end listening.
    voice.StopListening();
    shadowOf(recognizer).triggerOnResults(heard("你好"));
    assertEquals("你好", await("RecognitionComplete").arg(0));
    assertFalse(voice.IsListening());
    shadowOf(recognizer).triggerOnError(SpeechRecognizer.ERROR_NO_MATCH);
    // The error code (7 for ERROR_NO_MATCH) appears in the message; index 1 skips the earlier
    // language error.
    assertEquals("语音识别失败（错误码 7）", events("Error").get(1).arg(0));
  }

  /**
   * Wraps one recognized string in a Bundle, the form in which recognizer results are delivered.
   */
  private static Bundle heard(String text) {
    Bundle b = new Bundle();
    b.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<>(Arrays.asList(text)));
    return b;
  }

  @Test
  public void onDeviceAiLoadsPredictsTrainsAndExportsAModel() throws Exception {
    OnDeviceAI ai = new OnDeviceAI(screen);
    screen.listen(ai, "ModelLoaded", "PredictionComplete", "TrainingStepComplete", "ModelExported", "Error");
    // Predict before LoadModel returns empty JSON and raises Error.
    assertEquals("{}", ai.Predict(floats(1, 2)));
    assertEquals("模型未加载，请先调用LoadModel", await("Error").arg(0));
    File file = new File(screen.getFilesDir(), "dense.ms");
    // The model is one dense layer with input shape 1×1×1×2, weights 2×1 and bias 0.5, so the
    // output is x0·1 + x1·2 + 0.5.
    Files.write(file.toPath(), ("{\"input\":{\"name\":\"x\",\"shape\":[1,1,1,2]},\"weights\":[[1],[2]],"
        + "\"bias\":[0.5],\"learningRate\":0.01}").getBytes(StandardCharsets.UTF_8));
    ai.LoadModel(file.getPath());
    assertTrue(ai.IsModelLoaded());
    assertEquals(1, ai.InputCount());
    // Two float32 inputs take 8 bytes.
    assertEquals(8, new JSONArray((String) await("ModelLoaded").arg(0)).getJSONObject(0).getInt("byteSize"));
    JSONObject out = new JSONObject(ai.Predict(floats(1, 2))).getJSONArray("outputs").getJSONObject(0);
    // For inputs 1 and 2: 1·1 + 2·2 + 0.5 = 5.5.
    assertEquals(5.5, out.getJSONArray("data").getDouble(0), 1e-6);
    await("PredictionComplete");
    // A single float is 4 bytes, short of the 8 the input needs, so Error gives both sizes.
    ai.Predict(floats(1));
    assertTrue(((String) events("Error").get(1).arg(0)).contains("需要8字节，收到4字节"));

    // Resizing input 0 to two rows gives shape [1,1,2,2], so Predict takes four floats and returns
    // two outputs.
    ai.ResizeInput(0, 2, 1);
    assertEquals("[1,1,2,2]", new JSONObject(ai.GetInputInfo(0)).getJSONArray("shape").toString());
    assertEquals(2, new JSONObject(ai.Predict(floats(1, 2, 0, 0))).getJSONArray("outputs").getJSONObject(0).getJSONArray("data").length());
    ai.RunTrainingStep(floats(1, 2, 0, 0), floats(0, 0));
    // Mean squared error against targets of 0: row (1,2) gives 5.5 and row (0,0) gives the bias
    // 0.5, so (30.25 + 0.25) / 2 = 15.25.
    assertEquals((5.5 * 5.5 + 0.25) / 2, (Double) await("TrainingStepComplete").arg(0), 1e-4);
    ai.RunTrainingStep(floats(1, 2, 0, 0), floats(0, 0));
    // A second step on the same data must lower the loss, showing that the first step updated the
    // weights.
    assertTrue((Double) events("TrainingStepComplete").get(1).arg(0) < 15.25);
    String exported = new File(screen.getFilesDir(), "out/trained.ms").getPath();
    ai.ExportModel(exported);
    assertEquals(exported, await("ModelExported").arg(0));
    ai.LoadModel(exported);
    assertEquals("[1,1,2,2]", new JSONObject(ai.GetInputInfo(0)).getJSONArray("shape").toString());
    // Reloading the exported file keeps the resized shape and the trained weights, so the first
    // output falls below 5.5.
    assertTrue(new JSONObject(ai.Predict(floats(1, 2, 0, 0))).getJSONArray("outputs").getJSONObject(0).getJSONArray("data").getDouble(0) < 5.5);
    // An out-of-range input index returns empty JSON and raises Error naming the index.
    assertEquals("{}", ai.GetInputInfo(3));
    assertEquals("输入索引超出范围：3", events("Error").get(2).arg(0));
  }

  /**
   * Packs the floats in native byte order, four bytes each, and Base64-encodes them, the tensor
   * form that Predict and RunTrainingStep take.
   */
  private static String floats(float... values) {
    ByteBuffer b = ByteBuffer.allocate(4 * values.length).order(ByteOrder.nativeOrder());
    for (float v : values) b.putFloat(v);
    return java.util.Base64.getEncoder().encodeToString(b.array());
  }

  @Test
  public void visionAiRunsEachJobThroughMlKitAfterInitialize() throws Exception {
    HarmonyVisionAI ai = new HarmonyVisionAI(screen);
    screen.listen(ai, "Initialized", "TextRecognized", "LanguagesReceived", "ObjectsDetected", "SubjectExtracted",
        "SkeletonDetected", "FacesDetected", "FacesCompared", "Error");
    File file = new File(screen.getFilesDir(), "square.png");
    // A plain white 64×48 PNG gives the detectors an image with no objects, faces or people.
    Bitmap bitmap = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
    bitmap.eraseColor(0xFFFFFFFF);
    try (FileOutputStream out = new FileOutputStream(file)) {
      bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
    }
    // Detection before Initialize raises Error instead of running.
    ai.DetectObjects(file.getPath());
    assertEquals("视觉AI引擎未初始化，请先调用Initialize", await("Error").arg(0));
    ai.Initialize();
    await("Initialized");
    assertTrue(ai.IsInitialized());
    // the stand-in detectors (no trained model) find nothing in the picture
    ai.DetectObjects(file.getPath());
    assertEquals(0, new JSONObject((String) await("ObjectsDetected").arg(0)).getInt("count"));
    ai.DetectFaces(file.getPath());
    assertEquals(0, new JSONObject((String) await("FacesDetected").arg(0)).getInt("count"));
    ai.DetectSkeleton(file.getPath());
    assertEquals(0, new JSONObject((String) await("SkeletonDetected").arg(0)).getInt("personCount"));
    ai.ExtractSubject(file.getPath(), 2);
    assertEquals(0, new JSONObject((String) await("SubjectExtracted").arg(0)).getInt("count"));
    ai.GetSupportedOCRLanguages();
    // The first supported OCR language is zh.
    assertEquals("zh", new JSONArray((String) await("LanguagesReceived").arg(0)).getJSONObject(0).getString("code"));
    assertEquals("食品", ai.GetObjectTypeName(1));
    // Type 1 has a name, while an unknown type 9 gives empty text.
    assertEquals("", ai.GetObjectTypeName(9));
    screen.events.clear();
    ai.CompareFaces(file.getPath(), file.getPath());
    // With no face found in the first picture, the comparison fails with Error.
    assertEquals("图片1中未检测到人脸", await("Error").arg(0));
    screen.events.clear();
    ai.RecognizeText(file.getPath());
    // the Chinese-and-Latin model comes from Play services, which this machine has not: ML Kit's failure
    assertTrue(((String) await("Error").arg(0)).contains("ML Kit"));
    screen.events.clear();
    ai.DetectFaces(new File(screen.getFilesDir(), "none.png").getPath());
    // A file that does not exist is reported by name in the Error message.
    assertTrue(((String) await("Error").arg(0)).contains("none.png"));
  }
}
