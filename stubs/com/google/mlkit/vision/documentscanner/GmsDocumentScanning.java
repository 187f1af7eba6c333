// Stand-in for play-services-mlkit-document-scanner (not served; the scanning UI belongs to Google Play services on a device): makes scanners.
package com.google.mlkit.vision.documentscanner;

public class GmsDocumentScanning {
  private GmsDocumentScanning() {
  }

  public static GmsDocumentScanner getClient(GmsDocumentScannerOptions options) {
    return new GmsDocumentScanner(options);
  }
}
