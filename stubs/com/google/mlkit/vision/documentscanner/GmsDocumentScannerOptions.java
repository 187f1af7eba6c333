// Stand-in for play-services-mlkit-document-scanner (not served; the scanning UI belongs to Google Play services on a device): what the scanning UI is asked for.
package com.google.mlkit.vision.documentscanner;

public class GmsDocumentScannerOptions {
  public static final int RESULT_FORMAT_JPEG = 101;
  public static final int RESULT_FORMAT_PDF = 102;
  public static final int SCANNER_MODE_FULL = 1;
  public static final int SCANNER_MODE_BASE_WITH_FILTER = 2;
  public static final int SCANNER_MODE_BASE = 3;

  final int pageLimit;
  final boolean galleryImportAllowed;
  final int scannerMode;
  final int[] resultFormats;

  private GmsDocumentScannerOptions(Builder b) {
    pageLimit = b.pageLimit;
    galleryImportAllowed = b.galleryImportAllowed;
    scannerMode = b.scannerMode;
    resultFormats = b.resultFormats;
  }

  public static class Builder {
    private int pageLimit;
    private boolean galleryImportAllowed;
    private int scannerMode = SCANNER_MODE_FULL;
    private int[] resultFormats = {RESULT_FORMAT_JPEG};

    public Builder setPageLimit(int pageLimit) {
      this.pageLimit = pageLimit;
      return this;
    }

    public Builder setGalleryImportAllowed(boolean galleryImportAllowed) {
      this.galleryImportAllowed = galleryImportAllowed;
      return this;
    }

    public Builder setScannerMode(int scannerMode) {
      this.scannerMode = scannerMode;
      return this;
    }

    public Builder setResultFormats(int format, int... more) {
      resultFormats = new int[more.length + 1];
      resultFormats[0] = format;
      System.arraycopy(more, 0, resultFormats, 1, more.length);
      return this;
    }

    public GmsDocumentScannerOptions build() {
      return new GmsDocumentScannerOptions(this);
    }
  }
}
