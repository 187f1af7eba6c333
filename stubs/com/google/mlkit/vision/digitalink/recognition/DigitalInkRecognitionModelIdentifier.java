// Stand-in for MLKit digital-ink-recognition (not served; its recogniser needs trained models): the language and script models a recogniser can use (a few of them).
package com.google.mlkit.vision.digitalink.recognition;

import java.util.Arrays;
import java.util.List;

public class DigitalInkRecognitionModelIdentifier {
  public static final DigitalInkRecognitionModelIdentifier EN = new DigitalInkRecognitionModelIdentifier("en");
  public static final DigitalInkRecognitionModelIdentifier EN_US = new DigitalInkRecognitionModelIdentifier("en-US");
  public static final DigitalInkRecognitionModelIdentifier EN_GB = new DigitalInkRecognitionModelIdentifier("en-GB");
  public static final DigitalInkRecognitionModelIdentifier DE = new DigitalInkRecognitionModelIdentifier("de");
  public static final DigitalInkRecognitionModelIdentifier ES = new DigitalInkRecognitionModelIdentifier("es");
  public static final DigitalInkRecognitionModelIdentifier FR = new DigitalInkRecognitionModelIdentifier("fr");
  public static final DigitalInkRecognitionModelIdentifier IT = new DigitalInkRecognitionModelIdentifier("it");
  public static final DigitalInkRecognitionModelIdentifier PT = new DigitalInkRecognitionModelIdentifier("pt");
  public static final DigitalInkRecognitionModelIdentifier RU = new DigitalInkRecognitionModelIdentifier("ru");
  public static final DigitalInkRecognitionModelIdentifier JA = new DigitalInkRecognitionModelIdentifier("ja");
  public static final DigitalInkRecognitionModelIdentifier KO = new DigitalInkRecognitionModelIdentifier("ko");
  public static final DigitalInkRecognitionModelIdentifier ZH_HANI = new DigitalInkRecognitionModelIdentifier("zh-Hani");
  public static final DigitalInkRecognitionModelIdentifier ZH_HANI_TW = new DigitalInkRecognitionModelIdentifier("zh-Hani-TW");
  public static final DigitalInkRecognitionModelIdentifier ZH_HANI_HK = new DigitalInkRecognitionModelIdentifier("zh-Hani-HK");
  public static final DigitalInkRecognitionModelIdentifier EMOJI = new DigitalInkRecognitionModelIdentifier("zxx-Zsye-x-emoji");
  public static final DigitalInkRecognitionModelIdentifier SHAPES = new DigitalInkRecognitionModelIdentifier("zxx-Zsym-x-shapes");
  public static final DigitalInkRecognitionModelIdentifier AUTODRAW = new DigitalInkRecognitionModelIdentifier("zxx-Zsym-x-autodraw");

  /**
   * Holds only these seventeen identifiers, so tags of the many other handwriting models that
   * MLKit offers give null here.
   */
  private static final List<DigitalInkRecognitionModelIdentifier> ALL = Arrays.asList(EN, EN_US,
      EN_GB, DE, ES, FR, IT, PT, RU, JA, KO, ZH_HANI, ZH_HANI_TW, ZH_HANI_HK, EMOJI, SHAPES, AUTODRAW);

  private final String languageTag;

  private DigitalInkRecognitionModelIdentifier(String languageTag) {
    this.languageTag = languageTag;
  }

  /** The identifier of that tag (case ignored), or null when there is no such model. */
  public static DigitalInkRecognitionModelIdentifier fromLanguageTag(String tag) {
    // Nothing is parsed or thrown here, so a malformed tag simply gives null, unlike MLKit, whose
    // fromLanguageTag can throw MlKitException.
    for (DigitalInkRecognitionModelIdentifier id : ALL) {
      if (id.languageTag.equalsIgnoreCase(tag)) return id;
    }
    return null;
  }

  public String getLanguageTag() {
    return languageTag;
  }
}
