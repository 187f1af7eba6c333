/*
 * Tests the offline speech component's model handling. Operations run before any model is loaded
 * fail with an Error event naming the operation. OpenModelZip unzips into storage and rejects a
 * folder without am/ and conf/. LoadDefaultModel downloads the zip from DefaultModelUrl, served
 * here by a local HTTP server, and keeps it so it is fetched only once.
 */
package cn.telralix.OfflineSpeech;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;
import org.junit.Before;
import org.junit.Test;
import testsupport.ScreenTest;
import testsupport.TestScreen;

public class OfflineSpeechTest extends ScreenTest {
  private OfflineSpeech speech;

  @Before
  public void create() {
    speech = new OfflineSpeech(screen);
    screen.listen(speech, "ModelLoaded", "ModelProgress", "Error");
  }

  /** A zip of text files; none of them a model (no am/ and conf/ folders). */
  private static byte[] zip(String... names) throws Exception {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
      for (String name : names) {
        zip.putNextEntry(new ZipEntry(name));
        // Each entry holds its own name as its content.
        zip.write(name.getBytes("UTF-8"));
      }
    }
    return bytes.toByteArray();
  }

  private File storage() {
    File external = screen.getExternalFilesDir(null);
    // External storage can be null, in which case the files directory is used.
    return new File(external != null ? external : screen.getFilesDir(), "vosk-model");
  }

  private String awaitError(String operation) {
    TestScreen.Event error = await("Error");
    assertEquals(operation, error.arg(0));
    // Clearing the events lets the next await find the next Error rather than this one.
    screen.events.clear();
    return (String) error.arg(1);
  }

  @Test
  public void modelChecksAndUnzipping() throws Exception {
    // Without a model, StartListening and RecognizeFile both fail.
    speech.StartListening();
    awaitError("StartListening");
    speech.RecognizeFile("speech.wav");
    awaitError("RecognizeFile");
    speech.OpenModel("no-such-model");
    assertTrue(awaitError("OpenModel").contains("no-such-model"));
    speech.OpenModelZip("no-such.zip");
    assertTrue(awaitError("OpenModelZip").contains("no-such.zip"));

    try (OutputStream out = new FileOutputStream(new File(screen.getFilesDir(), "words.zip"))) {
      // "../escape.txt" points outside the unzip folder; the check below shows no file lands
      // there.
      out.write(zip("words/readme.txt", "../escape.txt"));
    }
    // a model folder left by an extraction cut short is not loaded: the zip is unzipped again
    assertTrue(new File(storage(), "unzipped/words/am").mkdirs());
    assertTrue(new File(storage(), "unzipped/words/conf").mkdirs());
    speech.OpenModelZip("words.zip");
    // The unzipped content has no am/ and conf/, so the error names am/conf.
    assertTrue(awaitError("OpenModelZip").contains("am/conf"));
    // The leftover am folder is gone, so the existing folder was replaced rather than loaded.
    assertFalse(new File(storage(), "unzipped/words/am").exists());
    // Entries keep their paths under the folder: words/readme.txt ends up at
    // unzipped/words/words/readme.txt.
    assertTrue(new File(storage(), "unzipped/words/words/readme.txt").isFile());
    assertFalse(new File(storage(), "unzipped/escape.txt").exists());
    assertFalse(speech.ModelReady());
  }

  @Test
  public void defaultModelIsDownloadedOnceFromDefaultModelUrl() throws Exception {
    final byte[] body = zip("small/readme.txt");
    final AtomicInteger downloads = new AtomicInteger();
    // Port 0 lets the system pick a free port.
    HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    server.createContext("/models/", exchange -> {
      boolean found = exchange.getRequestURI().getPath().equals("/models/small.zip");
      if (found) downloads.incrementAndGet();
      // A length of -1 sends the 404 with no body.
      exchange.sendResponseHeaders(found ? 200 : 404, found ? body.length : -1);
      if (found) exchange.getResponseBody().write(body);
      exchange.close();
    });
    server.start();
    try {
      String base = "http://localhost:" + server.getAddress().getPort() + "/models/";
      speech.DefaultModelUrl(base + "missing.zip");
      speech.LoadDefaultModel();
      // The 404 reaches the Error message as "HTTP 404".
      assertTrue(awaitError("LoadDefaultModel").contains("HTTP 404"));

      // The query string is not part of the saved name: the file is stored as small.zip.
      speech.DefaultModelUrl(base + "small.zip?mirror=1");
      speech.LoadDefaultModel();
      // The first await waits for the attempt to end; by then progress had reached 100%.
      await("Error");
      assertTrue(events("ModelProgress").toString().contains("100%"));
      assertTrue(awaitError("LoadDefaultModel").contains("am/conf"));
      // LoadBundledModel reports under LoadDefaultModel and, as the count of 1 shows, reuses the
      // stored zip without a second download.
      speech.LoadBundledModel();
      awaitError("LoadDefaultModel");
      assertEquals(1, downloads.get());
      assertTrue(new File(storage(), "small.zip").isFile());
      // Once the download completes, no .part file is left.
      assertFalse(new File(storage(), "small.zip.part").exists());
    } finally {
      // The server is stopped even when an assertion fails.
      server.stop(0);
    }
  }
}
