// Stand-in for play-services-mlkit-document-scanner (not served; the scanning UI belongs to Google Play services on a device): gives the IntentSender that starts the scanning UI, with the options as extras.
package com.google.mlkit.vision.documentscanner;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.IntentSender;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class GmsDocumentScanner {
  /** The action of the scanning UI's activity. */
  public static final String ACTION_SCAN = "com.google.mlkit.vision.documentscanner.SCAN";

  private final GmsDocumentScannerOptions options;

  GmsDocumentScanner(GmsDocumentScannerOptions options) {
    this.options = options;
  }

  public Task<IntentSender> getStartScanIntent(Activity activity) {
    Intent intent = new Intent(ACTION_SCAN)
        .putExtra("pageLimit", options.pageLimit)
        .putExtra("galleryImportAllowed", options.galleryImportAllowed)
        .putExtra("scannerMode", options.scannerMode)
        .putExtra("resultFormats", options.resultFormats);
    // Starts any activity handling ACTION_SCAN; MLKit's starts the Play services scanner.
    return Tasks.forResult(PendingIntent.getActivity(activity, 0, intent,
        PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT).getIntentSender());
  }
}
