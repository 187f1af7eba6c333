/*
 * Tests the barcode scanner component in two ways. The first drives the public Recognize calls: a
 * blank path and an empty Base64 string are refused through ScanFailed, and a missing file's
 * message names its path. A real image reaches ML Kit's native library, whose load failure
 * surfaces through the default uncaught-exception handler and leaves the scanner busy, so a
 * further call is refused. The second test skips recognition by invoking the private
 * dispatchBarcode through reflection with Barcode objects built over a dynamic proxy, then checks
 * the detail JSON in GotBarcode's fifth argument and the typed events.
 */
package cn.telralix.MLKit.CodeScanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;
import cn.telralix.MLKit.TestImages;
import com.google.mlkit.vision.barcode.common.Barcode;
import com.google.mlkit.vision.barcode.common.internal.BarcodeSource;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.annotation.Config;
import testsupport.ScreenTest;
import testsupport.TestScreen;

/**
 * Runs in a sandbox of its own (a distinct instrumentation config), so ML Kit is set up here by
 * the scanner with its real registrars, whichever components other test classes created first.
 */
@Config(instrumentedPackages = "cn.telralix.MLKit.CodeScanner")
public class MLKitCodeScannerTest extends ScreenTest {

  /**
   * Listens to all seven events, so each test can read them by name through events(...) or
   * await(...).
   */
  private MLKitCodeScanner scanner() {
    MLKitCodeScanner scanner = new MLKitCodeScanner(screen);
    screen.listen(scanner, "GotBarcode", "NoBarcodeFound", "ScanFailed", "GotEmail", "GotPhone",
        "GotCalendarEvent", "GotDriverLicense");
    return scanner;
  }

  /** The job reaches the native library, which fails to load: so the scanner never answers. */
  @Test
  public void recognizeRunsThroughTheRealScannerUpToItsNativeLibrary() throws Exception {
    MLKitCodeScanner scanner = scanner();
    // A blank path counts as empty; the second event argument carries the message.
    scanner.RecognizeFromFile(" ");
    assertEquals("图片路径不能为空。", await("ScanFailed").arg(1));
    screen.events.clear();
    scanner.RecognizeFromBase64("");
    assertEquals("Base64 图片不能为空。", await("ScanFailed").arg(1));
    screen.events.clear();
    scanner.RecognizeFromFile("/no/such.png");
    assertTrue(((String) await("ScanFailed").arg(1)).contains("/no/such.png"));
    screen.events.clear();

    // A copy-on-write list, because the handler may add errors from another thread while the test
    // thread reads them.
    List<Throwable> uncaught = new CopyOnWriteArrayList<>();
    Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
    // Records errors that no thread catches; the previous handler is restored in finally so that
    // later tests are unaffected.
    Thread.setDefaultUncaughtExceptionHandler((thread, error) -> uncaught.add(error));
    try {
      scanner.Formats("qr, ean_13");
      byte[] png = TestImages.png(40, 40, Color.WHITE);
      scanner.RecognizeFromFile(TestImages.file(screen, "code.png", png));
      // Polls for up to 20 seconds, idling and sleeping 5 ms on each pass so that both the main
      // looper and the worker make progress, and stops at the first recorded error.
      long end = System.currentTimeMillis() + 20000;
      while (uncaught.isEmpty() && System.currentTimeMillis() < end) {
        idle();
        Thread.sleep(5);
      }
      // The first recorded error must be the native load failure; the assertion message lists
      // every recorded error.
      assertTrue(uncaught.toString(), uncaught.get(0) instanceof UnsatisfiedLinkError);
      // The job died without answering, so the busy flag stays set.
      assertTrue(scanner.Busy());
      scanner.RecognizeFromBase64(TestImages.dataUrl(png));
      assertEquals("正在识别，请稍后再试。", await("ScanFailed").arg(1));
      // A refused call leaves Busy unchanged.
      assertTrue(scanner.Busy()); // the refused call leaves the running one its turn
    } finally {
      Thread.setDefaultUncaughtExceptionHandler(previous);
    }
  }

  /** A barcode as the scanner hands it over: getters answered from the map, others null. */
  private static Barcode barcode(int type, Map<String, Object> values) {
    // getValueType returns the given type, getFormat returns a QR format, and any other method is
    // looked up by its name in the map, so unmapped getters return null.
    BarcodeSource source = (BarcodeSource) Proxy.newProxyInstance(
        BarcodeSource.class.getClassLoader(), new Class<?>[] {BarcodeSource.class},
        (proxy, method, args) -> method.getName().equals("getValueType") ? type
            : method.getName().equals("getFormat") ? Barcode.FORMAT_QR_CODE
            : values.get(method.getName()));
    return new Barcode(source);
  }

  @Test
  public void typedBarcodesPutTheirFieldsInDetailJson() throws Exception {
    MLKitCodeScanner scanner = scanner();
    // dispatchBarcode is private, so setAccessible is needed before invoke.
    Method dispatch = MLKitCodeScanner.class.getDeclaredMethod("dispatchBarcode", Barcode.class);
    dispatch.setAccessible(true);
    // The hour 9 and minute 30 are expected back zero-padded as 09:30:00 in the "start" field.
    Barcode.CalendarDateTime start = new Barcode.CalendarDateTime(2026, 5, 1, 9, 30, 0, false, "");
    dispatch.invoke(scanner, barcode(Barcode.TYPE_EMAIL, Map.of("getEmail",
        new Barcode.Email(Barcode.Email.TYPE_WORK, "a@b.cn", "Hi", "Body"))));
    dispatch.invoke(scanner, barcode(Barcode.TYPE_PHONE, Map.of("getPhone",
        new Barcode.Phone("12345", Barcode.Phone.TYPE_MOBILE))));
    dispatch.invoke(scanner, barcode(Barcode.TYPE_CALENDAR_EVENT, Map.of("getCalendarEvent",
        new Barcode.CalendarEvent("Meet", "Talk", "Room 1", "", "", start, null))));
    dispatch.invoke(scanner, barcode(Barcode.TYPE_DRIVER_LICENSE, Map.of("getDriverLicense",
        new Barcode.DriverLicense("DL", "Ann", "", "Lee", "", "", "", "", "", "X1", "", "20300101",
            "19900101", ""))));
    // idle delivers the posted events before they are read.
    idle();
    // GotBarcode events arrive in dispatch order (email, phone, calendar, licence), and arg(4)
    // holds the detail JSON.
    JSONObject email = new JSONObject((String) events("GotBarcode").get(0).arg(4));
    assertEquals("EMAIL", email.getString("valueType"));
    // The email type constant comes back as the name "WORK", and the expected key order is
    // address, subject, body, type.
    assertEquals("{\"address\":\"a@b.cn\",\"subject\":\"Hi\",\"body\":\"Body\",\"type\":\"WORK\"}",
        email.getJSONObject("email").toString());
    assertEquals("{\"number\":\"12345\",\"type\":\"MOBILE\"}",
        new JSONObject((String) events("GotBarcode").get(1).arg(4)).getJSONObject("phone")
            .toString());
    JSONObject event = new JSONObject((String) events("GotBarcode").get(2).arg(4))
        .getJSONObject("calendarEvent");
    // Joining the five fields with "|" compares them in one assertion; the trailing empty field is
    // the missing end.
    assertEquals("Meet|Talk|Room 1|2026-05-01 09:30:00|", event.getString("summary") + "|"
        + event.getString("description") + "|" + event.getString("location") + "|"
        + event.getString("start") + "|" + event.getString("end"));
    // GotCalendarEvent's fourth argument repeats the formatted start.
    assertEquals(event.getString("start"), events("GotCalendarEvent").get(0).arg(3));
    JSONObject license = new JSONObject((String) events("GotBarcode").get(3).arg(4))
        .getJSONObject("driverLicense");
    // The constructor takes the expiry value before the birth value, while the expected string
    // lists birth date first, so the fields must come from their named getters rather than from
    // position.
    assertEquals("Ann Lee X1 19900101 20300101", license.getString("firstName") + " "
        + license.getString("lastName") + " " + license.getString("licenseNumber") + " "
        + license.getString("birthDate") + " " + license.getString("expiryDate"));
    assertEquals("X1", events("GotDriverLicense").get(0).arg(2));
    assertEquals("MOBILE", events("GotPhone").get(0).arg(1));
    assertEquals("a@b.cn", events("GotEmail").get(0).arg(0));
  }
}
