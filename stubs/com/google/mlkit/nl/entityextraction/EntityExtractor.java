// Stand-in for MLKit entity-extraction (not served; its annotator needs trained models): finds what android.util.Patterns finds (e-mail, URL, phone) and nothing more.
package com.google.mlkit.nl.entityextraction;

import android.util.Patterns;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.mlkit.common.model.DownloadConditions;
import com.google.mlkit.common.model.RemoteModelManager;
import java.io.Closeable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class EntityExtractor implements Closeable {
  private static final Pattern[] PATTERNS = {Patterns.EMAIL_ADDRESS, Patterns.WEB_URL, Patterns.PHONE};
  private static final int[] TYPES = {Entity.TYPE_EMAIL, Entity.TYPE_URL, Entity.TYPE_PHONE};

  private final EntityExtractorOptions options;

  EntityExtractor(EntityExtractorOptions options) {
    this.options = options;
  }

  public Task<Void> downloadModelIfNeeded() {
    return RemoteModelManager.getInstance().download(
        new EntityExtractionRemoteModel.Builder(options.getModelIdentifier()).build(),
        new DownloadConditions.Builder().build());
  }

  /** The spans in text order; a span inside one found by an earlier pattern is left out. */
  public Task<List<EntityAnnotation>> annotate(String text) {
    List<EntityAnnotation> found = new ArrayList<>();
    for (int i = 0; i < PATTERNS.length; i++) {
      Matcher m = PATTERNS[i].matcher(text);
      while (m.find()) {
        if (!overlaps(found, m.start(), m.end())) {
          found.add(new EntityAnnotation(m.group(), m.start(), m.end(),
              Collections.singletonList(new Entity(TYPES[i]))));
        }
      }
    }
    Collections.sort(found, (a, b) -> a.getStart() - b.getStart());
    // The task is already complete when it is returned, whereas MLKit's annotate runs its model in
    // the background and completes the task later.
    return Tasks.forResult(found);
  }

  private static boolean overlaps(List<EntityAnnotation> found, int start, int end) {
    for (EntityAnnotation a : found) {
      if (start < a.getEnd() && a.getStart() < end) return true;
    }
    return false;
  }

  /**
   * Does nothing in this stub, while MLKit's extractor releases its loaded model when closed.
   */
  @Override
  public void close() {
  }
}
