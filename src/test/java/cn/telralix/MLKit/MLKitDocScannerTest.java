/*
 * Tests the document scanner component under Robolectric by standing in for the scanning UI. Each
 * test starts a scan and reads the request code of the IntentSender the component launched. It
 * then hands a result back through the screen's onActivityResult and checks the events raised.
 * Events are recorded by the test screen through listen, so a run of failures and cancellations
 * can be compared as one string.
 */
package cn.telralix.MLKit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import cn.telralix.MLKit.DocScanner.MLKitDocScanner;
import com.google.appinventor.components.runtime.util.YailList;
import com.google.mlkit.vision.documentscanner.GmsDocumentScanningResult;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import testsupport.ScreenTest;
import testsupport.TestScreen;

public class MLKitDocScannerTest extends ScreenTest {

  private MLKitDocScanner scanner() {
    MLKitDocScanner s = new MLKitDocScanner(screen);
    // Only these three events are recorded, so screen.events holds nothing but scan outcomes.
    screen.listen(s, "GotScanResult", "ScanCancelled", "ScanFailed");
    return s;
  }

  /** Starts a scan and returns the request code the scanning UI was started with. */
  private int startScan(MLKitDocScanner s) {
    s.Scan();
    assertTrue(s.Scanning());
    // idle runs the pending main-looper work, so the launch has been recorded before the shadow is
    // asked for it.
    idle();
    ShadowActivity.IntentSenderRequest request = shadowOf(screen).getLastIntentSenderRequest();
    assertNotNull(request);
    // Each test passes this code back to callOnActivityResult, so the answer goes to the request
    // the scanner made.
    return request.requestCode;
  }

  private Uri file(String name, String content) throws Exception {
    // The two pages and the PDF written here make three cache files, which is the count ClearCache
    // reports at the end.
    File f = new File(screen.getCacheDir(), name);
    Files.write(f.toPath(), content.getBytes(StandardCharsets.UTF_8));
    return Uri.fromFile(f);
  }

  @Test
  public void scansPagesAndPdf() throws Exception {
    MLKitDocScanner s = scanner();
    int code = startScan(s);
    // what the scanning UI answers: two page images and a PDF of them
    ArrayList<Uri> pages = new ArrayList<>();
    pages.add(file("p1.jpg", "page one"));
    pages.add(file("p2.jpg", "page two"));
    Intent data = new Intent()
        .putParcelableArrayListExtra(GmsDocumentScanningResult.EXTRA_PAGES, pages)
        .putExtra(GmsDocumentScanningResult.EXTRA_PDF, file("scan.pdf", "%PDF-1.4"))
        .putExtra(GmsDocumentScanningResult.EXTRA_PDF_PAGE_COUNT, 2);
    shadowOf(screen).callOnActivityResult(code, Activity.RESULT_OK, data);
    // The scanning flag is already down once the result is delivered, before the event is awaited.
    assertTrue(!s.Scanning());
    TestScreen.Event got = await("GotScanResult");
    // Argument 0 is the page count, argument 1 the list of page paths and argument 2 the PDF path.
    assertEquals(2, got.arg(0));
    YailList paths = (YailList) got.arg(1);
    // Reading the second path back as "page two" shows the pages keep both their order and their
    // content.
    assertEquals("page two", new String(Files.readAllBytes(new File((String) paths.get(1)).toPath()),
        StandardCharsets.UTF_8));
    assertTrue(new File((String) got.arg(2)).isFile());
    assertEquals(3, s.ClearCache());
  }

  @Test
  public void cancelAndFailures() {
    MLKitDocScanner s = scanner();
    int code = startScan(s);
    // A second Scan while the first is still open is refused with ScanFailed, the first expected
    // event, and the pending request still takes the cancel below.
    s.Scan();
    shadowOf(screen).callOnActivityResult(code, Activity.RESULT_CANCELED, null);
    code = startScan(s);
    // RESULT_OK with an Intent carrying no extras is reported as a failure, not as a success with
    // zero pages.
    shadowOf(screen).callOnActivityResult(code, Activity.RESULT_OK, new Intent());
    // Events print as name[args] in the order they were raised.
    assertEquals("[ScanFailed[扫描界面已经打开了。], ScanCancelled[], ScanFailed[扫描界面没有返回结果。]]",
        screen.events.toString());
  }
}
