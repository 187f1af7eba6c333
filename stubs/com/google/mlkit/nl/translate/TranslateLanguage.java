// Stand-in for MLKit translate (not served; translating needs trained models): the languages a translator takes.
package com.google.mlkit.nl.translate;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class TranslateLanguage {
  private static final List<String> ALL = Collections.unmodifiableList(Arrays.asList(
      "af", "ar", "be", "bg", "bn", "ca", "cs", "cy", "da", "de", "el", "en", "eo", "es", "et",
      "fa", "fi", "fr", "ga", "gl", "gu", "he", "hi", "hr", "ht", "hu", "id", "is", "it", "ja",
      "ka", "kn", "ko", "lt", "lv", "mk", "mr", "ms", "mt", "nl", "no", "pl", "pt", "ro", "ru",
      "sk", "sl", "sq", "sv", "sw", "ta", "te", "th", "tl", "tr", "uk", "ur", "vi", "zh"));

  private TranslateLanguage() {
  }

  public static List<String> getAllLanguages() {
    return ALL;
  }

  /** The language of a tag ("zh", "zh-CN"), or null when it is not one of them. */
  public static String fromLanguageTag(String tag) {
    String language = tag == null ? "" : tag.split("[-_]")[0].toLowerCase();
    return ALL.contains(language) ? language : null;
  }
}
