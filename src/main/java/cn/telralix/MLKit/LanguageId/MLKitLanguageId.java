/*
 * Wraps an on-device language identifier as a non-visible App Inventor component whose results
 * arrive only through events. Static flags shared by all instances record whether ML Kit setup
 * succeeded, and each new instance retries setup until it does. Each identify call sets busy and
 * starts an asynchronous task; busy is cleared in the success listener or in fail, so one instance
 * runs one request at a time and refuses overlapping calls with IdentifyFailed. The client is
 * built lazily with the current threshold, and changing the threshold or destroying the form
 * closes it so the next call rebuilds it.
 */
package cn.telralix.MLKit.LanguageId;

import android.util.Log;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.appinventor.components.annotations.DesignerComponent;
import com.google.appinventor.components.annotations.DesignerProperty;
import com.google.appinventor.components.annotations.PropertyCategory;
import com.google.appinventor.components.annotations.SimpleEvent;
import com.google.appinventor.components.annotations.SimpleFunction;
import com.google.appinventor.components.annotations.SimpleObject;
import com.google.appinventor.components.annotations.SimpleProperty;
import com.google.appinventor.components.annotations.UsesLibraries;
import com.google.appinventor.components.common.ComponentCategory;
import com.google.appinventor.components.runtime.AndroidNonvisibleComponent;
import com.google.appinventor.components.runtime.Component;
import com.google.appinventor.components.runtime.ComponentContainer;
import com.google.appinventor.components.runtime.EventDispatcher;
import com.google.appinventor.components.runtime.Form;
import com.google.appinventor.components.runtime.OnDestroyListener;
import com.google.firebase.components.ComponentRegistrar;
import com.google.mlkit.common.internal.CommonComponentRegistrar;
import com.google.mlkit.common.sdkinternal.MlKitContext;
import com.google.mlkit.nl.languageid.IdentifiedLanguage;
import com.google.mlkit.nl.languageid.LanguageIdentification;
import com.google.mlkit.nl.languageid.LanguageIdentificationOptions;
import com.google.mlkit.nl.languageid.LanguageIdentifier;
import com.google.mlkit.nl.languageid.bundled.internal.ThickLanguageIdRegistrar;
import com.google.mlkit.nl.languageid.internal.LanguageIdRegistrar;

import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

@DesignerComponent(
    version = 1,
    versionName = "1.0",
    description = "语言识别：判断一段文本是哪种语言，支持 100 多种语言。模型随拓展打包，完全离线，设备无需 Google Play 服务，断网也能用。"
        + "常用于「自动选择翻译目标语言」「按语言分流客服消息」这类场景。",
    category = ComponentCategory.EXTENSION,
    nonVisible = true,
    iconName = "aiwebres/icon.png",
    androidMinSdk = 21)
@SimpleObject(external = true)
@UsesLibraries(libraries =
    "language-id-17.0.6.aar,language-id-common-16.1.0.aar,"
    + "play-services-base-18.5.0.aar,play-services-basement-18.4.0.aar,"
    + "play-services-tasks-18.2.0.aar,firebase-components-16.1.0.aar,"
    + "firebase-encoders-16.1.0.jar,common-18.11.0.aar,"
    + "kotlin-stdlib-jdk7-1.7.20.jar,kotlin-stdlib-1.7.20.jar,"
    + "annotations-13.0.jar")
public class MLKitLanguageId extends AndroidNonvisibleComponent implements Component, OnDestroyListener {

  /**
   * Kept for the application context used by setup, for posting failures to the UI thread, and for
   * the destroy registration.
   */
  private final Form form;

  /**
   * Static and volatile so every instance sees the first successful setup and skips it afterwards;
   * mlKitInitError keeps the last failure text and is not cleared by a later success, but
   * withInitCause reads it only while mlKitReady is false.
   */
  private static volatile boolean mlKitReady = false;
  private static volatile String mlKitInitError = "";

  /**
   * Null until the first identify call and again after closeIdentifier; holds the threshold that
   * was in force when it was built.
   */
  private LanguageIdentifier identifier;
  private float confidenceThreshold = 0.5f;
  /**
   * True from the start of an identify call until its success listener runs or fail is called.
   */
  private boolean busy = false;

  public MLKitLanguageId(ComponentContainer container) {
    super(container.$form());
    form = container.$form();
    // Registration lets onDestroy close the client when the form goes away.
    form.registerForOnDestroy(this);
    ensureMlKitInitialized();
  }

  /**
   * Follows getCause at most 8 levels, stopping at a cause that points to itself, and reports the
   * deepest one as "ClassName: message", or just the class name when the message is null or empty.
   */
  private static String describeThrowable(Throwable t) {
    Throwable root = t;
    int guard = 0;
    while (root.getCause() != null && root.getCause() != root && guard++ < 8) {
      root = root.getCause();
    }
    String msg = root.getMessage();
    return root.getClass().getName() + (msg == null || msg.length() == 0 ? "" : ": " + msg);
  }

  private String withInitCause(String text) {
    String t = text == null ? "" : text;
    // The note is added only while setup has failed and recorded an error, so failures after a
    // successful setup pass through unchanged; null text becomes "" first.
    if (!mlKitReady && mlKitInitError.length() != 0) {
      return t + "【ML Kit 初始化失败：" + mlKitInitError
          + "。打包 APK 请确认该拓展已导入并重新打包；AI 伴侣联机需用最新版伴侣】";
    }
    return t;
  }

  private void ensureMlKitInitialized() {
    if (mlKitReady) {
      return;
    }
    try {
      // Catching Throwable rather than Exception also covers Errors such as missing classes, and
      // leaves mlKitReady false so the next constructor tries again.
      MlKitContext.initializeIfNeeded(form.getApplicationContext(), Arrays.<ComponentRegistrar>asList(
          new CommonComponentRegistrar(),
          new ThickLanguageIdRegistrar(),
          new LanguageIdRegistrar()));
      // Set only after initialization returns without throwing.
      mlKitReady = true;
    } catch (Throwable t) {
      mlKitInitError = describeThrowable(t);
      Log.w("MLKitLanguageId", "MlKit 初始化失败", t);
    }
  }

  @SimpleProperty(category = PropertyCategory.BEHAVIOR)
  public float ConfidenceThreshold() {
    return confidenceThreshold;
  }

  @SimpleProperty(
      description = "置信度阈值，0～1。低于这个值就认为「识别不出来」。"
          + "默认 0.5；文本很短时可以调低（如 0.2）以提高命中率，但准确率会下降。"
          + "改了这个属性会重建识别器，立即生效。")
  @DesignerProperty(defaultValue = "0.5", editorType = "float")
  public void ConfidenceThreshold(float threshold) {
    // Out-of-range values are clamped, e.g. 1.7 becomes 1 and -0.2 becomes 0.
    if (threshold < 0f) {
      threshold = 0f;
    }
    if (threshold > 1f) {
      threshold = 1f;
    }
    this.confidenceThreshold = threshold;
    // Dropping the client makes ensureIdentifier rebuild it with the new threshold on the next
    // call.
    closeIdentifier();
  }

  @SimpleProperty(category = PropertyCategory.BEHAVIOR, description = "是否正在识别。")
  public boolean Busy() {
    return busy;
  }


  @SimpleFunction(description = "识别文本是哪种语言，只返回最可能的一种。"
      + "识别成功触发「获得语言」事件；文本太短或语言混杂认不出时触发「未识别出语言」事件。")
  public void IdentifyLanguage(final String text) {
    // Refusals go straight to the event: fail() would clear a running request's busy flag.
    if (text == null || text.trim().isEmpty()) {
      // Whitespace-only text is refused like null, and IdentifyFailed is raised synchronously on
      // the caller's thread.
      IdentifyFailed("IdentifyLanguage", "要识别的文本不能为空。");
      return;
    }
    if (busy) {
      IdentifyFailed("IdentifyLanguage", "正在识别，请稍后再试。");
      return;
    }
    // Set before the task starts, so a second call made before a listener fires is refused.
    busy = true;
    try {
      ensureIdentifier().identifyLanguage(text)
          .addOnSuccessListener(new OnSuccessListener<String>() {
            @Override
            public void onSuccess(String languageTag) {
              busy = false;
              // A null tag and "und" both become NoLanguageFound carrying the original text, not a
              // failure.
              if (languageTag == null || "und".equals(languageTag)) {
                NoLanguageFound(text);
              } else {
                GotLanguage(languageTag, LanguageNames.chineseName(languageTag));
              }
            }
          })
          .addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(Exception e) {
              // fail clears busy and posts IdentifyFailed to the UI thread.
              fail("IdentifyLanguage", e.getMessage());
            }
          });
    } catch (Exception e) {
      // Catches synchronous errors while getting the client or starting the task, so busy does not
      // stay true when no listener will ever run.
      fail("IdentifyLanguage", e.getMessage());
    }
  }

  @SimpleFunction(description = "识别文本可能是哪些语言，返回多个候选及其置信度。"
      + "结果通过「获得候选语言」事件返回。适合做「这段话可能是 A 也可能是 B」的展示。")
  public void IdentifyPossibleLanguages(final String text) {
    if (text == null || text.trim().isEmpty()) {
      IdentifyFailed("IdentifyPossibleLanguages", "要识别的文本不能为空。");
      return;
    }
    if (busy) {
      IdentifyFailed("IdentifyPossibleLanguages", "正在识别，请稍后再试。");
      return;
    }
    busy = true;
    try {
      ensureIdentifier().identifyPossibleLanguages(text)
          .addOnSuccessListener(new OnSuccessListener<List<IdentifiedLanguage>>() {
            @Override
            public void onSuccess(List<IdentifiedLanguage> languages) {
              busy = false;
              if (languages == null || languages.isEmpty()) {
                NoLanguageFound(text);
                return;
              }
              // Only a lone "und" candidate means no language; a list holding "und" next to other
              // candidates is returned in full.
              if (languages.size() == 1
                  && "und".equals(languages.get(0).getLanguageTag())) {
                NoLanguageFound(text);
                return;
              }
              // count is the list size, which matches the JSON item count unless toJson fell back
              // to "[]".
              GotPossibleLanguages(languages.size(), toJson(languages));
            }
          })
          .addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(Exception e) {
              fail("IdentifyPossibleLanguages", e.getMessage());
            }
          });
    } catch (Exception e) {
      fail("IdentifyPossibleLanguages", e.getMessage());
    }
  }

  @SimpleFunction(description = "把语言标签（如 zh、en、ja）转成中文名称。"
      + "认不出的标签原样返回，方便直接显示。")
  public String LanguageName(String languageTag) {
    return LanguageNames.chineseName(languageTag);
  }


  private LanguageIdentifier ensureIdentifier() {
    if (identifier == null) {
      identifier = LanguageIdentification.getClient(
          new LanguageIdentificationOptions.Builder()
              .setConfidenceThreshold(confidenceThreshold)
              .build());
    }
    return identifier;
  }

  private void closeIdentifier() {
    if (identifier != null) {
      try {
        // Close errors are ignored and the reference is still cleared, so a failing close cannot
        // block rebuilding.
        identifier.close();
      } catch (Exception ignored) {
      }
      identifier = null;
    }
  }

  /**
   * Produces items like {"languageTag":"en","name":...,"confidence":0.9} in list order; a null tag
   * is written as "" with the name "" from chineseName, and any exception collapses the whole
   * result to "[]".
   */
  private String toJson(List<IdentifiedLanguage> languages) {
    try {
      JSONArray arr = new JSONArray();
      for (IdentifiedLanguage lang : languages) {
        String tag = lang.getLanguageTag();
        JSONObject o = new JSONObject();
        o.put("languageTag", tag == null ? "" : tag);
        o.put("name", LanguageNames.chineseName(tag));
        o.put("confidence", lang.getConfidence());
        arr.put(o);
      }
      return arr.toString();
    } catch (Exception e) {
      return "[]";
    }
  }

  private void fail(final String operation, final String message) {
    // busy is cleared at once on the calling thread, while the event itself is posted to the UI
    // thread with null messages turned into "".
    busy = false;
    form.runOnUiThread(new Runnable() {
      @Override
      public void run() {
        IdentifyFailed(operation, message == null ? "" : message);
      }
    });
  }

  @Override
  public void onDestroy() {
    // Only this instance's client is closed; the static setup flags stay for other instances.
    closeIdentifier();
  }


  @SimpleEvent(description = "识别出语言。languageTag 是 BCP-47 标签（如 zh、en、ja），"
      + "name 是对应的中文名称（认不出的标签会原样给出 languageTag）。")
  public void GotLanguage(String languageTag, String name) {
    EventDispatcher.dispatchEvent(this, "GotLanguage", languageTag, name);
  }

  @SimpleEvent(description = "获得多个候选语言。count 是候选个数；resultJson 是 JSON 数组，"
      + "每一项含 languageTag、name、confidence 三个字段，按置信度从高到低排列。")
  public void GotPossibleLanguages(int count, String resultJson) {
    EventDispatcher.dispatchEvent(this, "GotPossibleLanguages", count, resultJson);
  }

  @SimpleEvent(description = "没能识别出语言（文本太短、或多种语言混杂、或置信度低于阈值）。"
      + "这不是错误 —— 可以提示用户多输入一些文字，或调低「置信度阈值」属性。")
  public void NoLanguageFound(String text) {
    // A null text is dispatched as "".
    EventDispatcher.dispatchEvent(this, "NoLanguageFound", text == null ? "" : text);
  }

  @SimpleEvent(description = "识别失败。operation 是出错的方法名。")
  public void IdentifyFailed(String operation, String errorMessage) {
    // Every IdentifyFailed goes through withInitCause, including the empty-text and busy refusals,
    // so each one carries the setup-failure note while setup has failed.
    EventDispatcher.dispatchEvent(this, "IdentifyFailed", operation, withInitCause(errorMessage));
  }
}
