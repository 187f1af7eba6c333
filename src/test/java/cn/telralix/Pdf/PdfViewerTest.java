/*
 * Checks PdfViewer from input checks through display. Bad calls raise OnError. A packaged PDF is
 * copied into the files directory and the bundled pdf.js page is loaded into the component's
 * WebView. Once that page finishes, the copy is handed to it, and Preview and Goto become
 * JavaScript calls. Calls back through the JsObject bridge raise PdfLoaded, Scrolled and OnError.
 * The PDF comes from PdfToolTest.writePdf, is packaged with TestAssets, and destroying the screen
 * must clear the view.
 */
package cn.telralix.Pdf;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.LinearLayout;
import com.google.appinventor.components.runtime.HVArrangement;
import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import org.junit.Test;
import org.robolectric.shadows.ShadowWebView;
import testsupport.ScreenTest;
import testsupport.TestAssets;

public class PdfViewerTest extends ScreenTest {

  /**
   * Reads a packaged asset fully as UTF-8 text; try-with-resources closes the stream even when
   * reading fails.
   */
  private String asset(String name) throws Exception {
    try (InputStream in = screen.getAssets().open(name)) {
      return new String(in.readAllBytes(), StandardCharsets.UTF_8);
    }
  }

  @Test
  public void loadsAssetPdfIntoItsPageAndRaisesWhatThePageCallsBack() throws Exception {
    File made = new File(screen.getCacheDir(), "doc.pdf");
    PdfToolTest.writePdf(made);
    byte[] pdf = Files.readAllBytes(made.toPath());
    TestAssets.add(screen, "doc.pdf", pdf);
    PdfViewer viewer = new PdfViewer(screen);
    screen.listen(viewer, "OnError", "PdfLoaded", "Scrolled");
    HVArrangement layout = new HVArrangement(screen, LinearLayout.VERTICAL);

    // Preview before any PDF is loaded is refused with an event rather than a JavaScript call.
    viewer.Preview("");
    assertEquals("PDF NOT LOADED", await("OnError").arg(0));
    // A non-PDF name and a missing "//" asset each raise a different error, and the three errors
    // must arrive in call order.
    viewer.LoadPDF(layout, "doc.txt");
    viewer.LoadPDF(layout, "//missing.pdf");
    assertEquals("[OnError[PDF NOT LOADED], OnError[ONLY SUPPORT PDF FILE], OnError[FILE NOT FOUND]]",
        events("OnError").toString());

    // the packaged PDF is copied where the page can read it; the page is the component's own view
    viewer.LoadPDF(layout, "//doc.pdf");
    // webView is read directly from the component, which this same-package test can see.
    ShadowWebView web = shadowOf(viewer.webView);
    assertEquals("file:///android_asset/index.html", web.getLastLoadedUrl());
    File copy = new File(screen.getFilesDir(), "pdfviewer/doc.pdf");
    assertArrayEquals(pdf, Files.readAllBytes(copy.toPath()));
    // Both the page and its scripts come from the app's assets. The page must pull in pdf.js and
    // index.js, and index.js must define the three functions the component calls and name the
    // worker script.
    String html = asset("index.html");
    assertTrue(html, html.contains("src=\"pdf.min.js\"") && html.contains("src=\"index.js\""));
    String js = asset("index.js");
    assertTrue(js.contains("function loadPdf(") && js.contains("function preview(")
        && js.contains("function goto(") && js.contains("'pdf.worker.min.js'"));
    assertTrue(asset("pdf.min.js").contains("pdfjsLib"));
    assertTrue(asset("pdf.worker.min.js").length() > 0);

    // once the page has loaded, it is given the copy; blocks then call its functions
    web.getWebViewClient().onPageFinished(viewer.webView, web.getLastLoadedUrl());
    assertEquals("loadPdf('file://" + copy.getPath() + "');", web.getLastEvaluatedJavascript());
    // A blank range is sent as '1-', while a given range such as "1,3-5" is passed through
    // unchanged.
    viewer.Preview(" ");
    assertEquals("preview('1-');", web.getLastEvaluatedJavascript());
    viewer.Preview("1,3-5");
    assertEquals("preview('1,3-5');", web.getLastEvaluatedJavascript());
    viewer.Goto(2);
    assertEquals("goto(2);", web.getLastEvaluatedJavascript());

    // what the page calls back on its bridge
    JsObject bridge = (JsObject) web.getJavascriptInterface("PdfViewer");
    bridge.pdfReady("2");
    assertEquals("2", await("PdfLoaded").arg(0));
    bridge.scrolled("2");
    assertEquals("2", await("Scrolled").arg(0));
    // The error is delivered through the main looper. idle() lets it run before events() is read,
    // and it becomes the fourth OnError after the three raised by bad input.
    bridge.error("Invalid PDF structure.");
    idle();
    assertEquals("Invalid PDF structure.", events("OnError").get(3).arg(0));

    // closing the screen drops the view
    controller.destroy();
    assertNull(viewer.webView);
  }
}
