// Stand-in for play-services-mlkit-document-scanner (not served; the scanning UI belongs to Google Play services on a device): reads the scanned pages and PDF back from the UI's result intent.
package com.google.mlkit.vision.documentscanner;

import android.content.Intent;
import android.net.Uri;
import java.util.ArrayList;
import java.util.List;

public class GmsDocumentScanningResult {
  /** Result extras: the page images (ArrayList of Uri), the PDF (Uri) and its page count. */
  public static final String EXTRA_PAGES = "pages";
  public static final String EXTRA_PDF = "pdf";
  public static final String EXTRA_PDF_PAGE_COUNT = "pdfPageCount";

  private final List<Page> pages;
  private final Pdf pdf;

  private GmsDocumentScanningResult(List<Page> pages, Pdf pdf) {
    this.pages = pages;
    this.pdf = pdf;
  }

  /** The result the intent carries, or null when it carries none. */
  public static GmsDocumentScanningResult fromActivityResultIntent(Intent data) {
    if (data == null) return null;
    ArrayList<Uri> images = data.getParcelableArrayListExtra(EXTRA_PAGES);
    Uri pdfUri = data.getParcelableExtra(EXTRA_PDF);
    if (images == null && pdfUri == null) return null;
    List<Page> pages = null;
    if (images != null) {
      pages = new ArrayList<>();
      for (Uri uri : images) pages.add(new Page(uri));
    }
    Pdf pdf = pdfUri == null ? null : new Pdf(pdfUri, data.getIntExtra(EXTRA_PDF_PAGE_COUNT, 0));
    return new GmsDocumentScanningResult(pages, pdf);
  }

  public List<Page> getPages() {
    return pages;
  }

  public Pdf getPdf() {
    return pdf;
  }

  public static class Page {
    private final Uri imageUri;

    Page(Uri imageUri) {
      this.imageUri = imageUri;
    }

    public Uri getImageUri() {
      return imageUri;
    }
  }

  public static class Pdf {
    private final Uri uri;
    private final int pageCount;

    Pdf(Uri uri, int pageCount) {
      this.uri = uri;
      this.pageCount = pageCount;
    }

    public Uri getUri() {
      return uri;
    }

    public int getPageCount() {
      return pageCount;
    }
  }
}
