// Stand-in for MLKit translate (not served; translating needs trained models): downloads the pair's models through RemoteModelManager and gives the text back unchanged.
package com.google.mlkit.nl.translate;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.mlkit.common.model.DownloadConditions;
import com.google.mlkit.common.model.RemoteModelManager;
import java.io.Closeable;

public class Translator implements Closeable {
  private final TranslatorOptions options;

  Translator(TranslatorOptions options) {
    this.options = options;
  }

  public Task<Void> downloadModelIfNeeded(DownloadConditions conditions) {
    RemoteModelManager manager = RemoteModelManager.getInstance();
    return Tasks.whenAll(
        manager.download(new TranslateRemoteModel.Builder(options.getSourceLanguage()).build(),
            conditions),
        manager.download(new TranslateRemoteModel.Builder(options.getTargetLanguage()).build(),
            conditions));
  }

  public Task<String> translate(String text) {
    // Returns the text untranslated; MLKit returns it in the target language.
    return Tasks.forResult(text);
  }

  @Override
  public void close() {
  }
}
