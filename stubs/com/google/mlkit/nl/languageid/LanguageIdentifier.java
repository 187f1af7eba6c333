// Stand-in for MLKit language-id (not served): hands the work on to the served language-detector (n-gram profiles of 71 languages).
package com.google.mlkit.nl.languageid;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.mlkit.common.sdkinternal.MLTaskExecutor;
import com.optimaize.langdetect.DetectedLanguage;
import com.optimaize.langdetect.LanguageDetector;
import com.optimaize.langdetect.LanguageDetectorBuilder;
import com.optimaize.langdetect.ngram.NgramExtractors;
import com.optimaize.langdetect.profiles.LanguageProfileReader;
import com.optimaize.langdetect.text.CommonTextObjectFactories;
import java.io.Closeable;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class LanguageIdentifier implements Closeable {
  /** The tag for a text whose language is not known. */
  public static final String UNDETERMINED_LANGUAGE_TAG = "und";

  private static LanguageDetector detector;

  private final float threshold;

  LanguageIdentifier(LanguageIdentificationOptions options) {
    this.threshold = options.getConfidenceThreshold();
  }

  private static synchronized LanguageDetector detector() throws IOException {
    if (detector == null) {
      detector = LanguageDetectorBuilder.create(NgramExtractors.standard())
          .withProfiles(new LanguageProfileReader().readAllBuiltIn()).build();
    }
    return detector;
  }

  /** The most likely language, or "und" when none reaches the threshold. */
  public Task<String> identifyLanguage(final String text) {
    return Tasks.call(MLTaskExecutor.workerThreadExecutor(), () -> {
      List<IdentifiedLanguage> languages = identify(text);
      return languages.isEmpty() ? UNDETERMINED_LANGUAGE_TAG : languages.get(0).getLanguageTag();
    });
  }

  /** The languages that reach the threshold, most likely first; "und" alone when none does. */
  public Task<List<IdentifiedLanguage>> identifyPossibleLanguages(final String text) {
    // One threshold, 0.5 unless set, serves both calls here; MLKit's possible-languages call
    // defaults to 0.01 instead.
    return Tasks.call(MLTaskExecutor.workerThreadExecutor(), () -> {
      List<IdentifiedLanguage> languages = identify(text);
      return languages.isEmpty()
          ? Collections.singletonList(new IdentifiedLanguage(UNDETERMINED_LANGUAGE_TAG, 1f))
          : languages;
    });
  }

  /** Profiles of one language (zh-CN and zh-TW) count together under the language's tag. */
  private List<IdentifiedLanguage> identify(String text) throws IOException {
    List<DetectedLanguage> detected = detector().getProbabilities(
        CommonTextObjectFactories.forDetectingShortCleanText().forText(text));
    Map<String, Double> byTag = new LinkedHashMap<>();
    for (DetectedLanguage d : detected) {
      byTag.merge(d.getLocale().getLanguage(), d.getProbability(), Double::sum);
    }
    List<IdentifiedLanguage> languages = new ArrayList<>();
    for (Map.Entry<String, Double> e : byTag.entrySet()) {
      if (e.getValue() >= threshold) {
        languages.add(new IdentifiedLanguage(e.getKey(), e.getValue().floatValue()));
      }
    }
    Collections.sort(languages, (a, b) -> Float.compare(b.getConfidence(), a.getConfidence()));
    return languages;
  }

  @Override
  public void close() {
  }
}
