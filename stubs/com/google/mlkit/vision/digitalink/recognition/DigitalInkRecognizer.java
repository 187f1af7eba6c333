// Stand-in for MLKit digital-ink-recognition (not served; its recogniser needs trained models): a recogniser; with no trained model here it finds no candidate.
package com.google.mlkit.vision.digitalink.recognition;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.mlkit.vision.digitalink.common.RecognitionCandidate;
import com.google.mlkit.vision.digitalink.common.RecognitionResult;
import java.io.Closeable;
import java.util.Collections;

public class DigitalInkRecognizer implements Closeable {
  private final DigitalInkRecognizerOptions options;

  DigitalInkRecognizer(DigitalInkRecognizerOptions options) {
    this.options = options;
  }

  public Task<RecognitionResult> recognize(Ink ink, RecognitionContext context) {
    // Always succeeds with no candidates; MLKit returns recognised text candidates.
    return Tasks.forResult(new RecognitionResult(Collections.<RecognitionCandidate>emptyList()));
  }

  @Override
  public void close() {
  }
}
