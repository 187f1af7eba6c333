// Stand-in for MLKit's text-recognition-chinese (not served): the options that pick the Chinese-and-Latin model, which no package here ships.
package com.google.mlkit.vision.text.chinese;

import com.google.mlkit.vision.text.TextRecognizerOptionsInterface;
import java.util.concurrent.Executor;

/** Options for the Chinese (and Latin) recogniser. */
public class ChineseTextRecognizerOptions implements TextRecognizerOptionsInterface {
  private final Executor executor;

  private ChineseTextRecognizerOptions(Executor executor) {
    this.executor = executor;
  }

  public static class Builder {
    private Executor executor;

    public Builder setExecutor(Executor executor) {
      this.executor = executor;
      return this;
    }

    public ChineseTextRecognizerOptions build() {
      return new ChineseTextRecognizerOptions(executor);
    }
  }

  @Override public int getLoggingEventId() { return 0; }
  @Override public int getLoggingLanguageOption() { return LATIN_AND_CHINESE; }
  @Override public String getConfigLabel() { return "chinese"; }
  @Override public String getLanguageHint() { return "zh"; }
  @Override public String getLoggingLibraryName() { return "text-recognition-chinese"; }
  @Override public String getLoggingLibraryNameForOptionalModule() { return "text-recognition-chinese"; }
  @Override public String getModuleId() { return "text-recognition-chinese"; }
  @Override public Executor getExecutor() { return executor; }
  // no bundled model: the recogniser asks for it as an optional module
  @Override public boolean getIsThickClient() { return false; }
}
