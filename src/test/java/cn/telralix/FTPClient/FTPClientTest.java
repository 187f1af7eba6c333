/*
 * Checks FTPClient when connecting is refused. Connect raises an ErrorOccurred whose message
 * starts "999 ". After that, the synchronous calls return failure values, and each also reports an
 * error. DownloadFile and UploadFile report theirs later, so the test waits for six errors. It
 * then checks each operation's code in the form "operation code".
 */
package cn.telralix.FTPClient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import testsupport.ScreenTest;
import testsupport.TestScreen;

public class FTPClientTest extends ScreenTest {

  @Test
  public void connectIsRefusedAndTheRestReportNotConnected() {
    FTPClient ftp = new FTPClient(screen);
    screen.listen(ftp, "Connected", "DownloadFileFinished", "UploadFileFinished");
    // Connect is expected to be refused, and Connected must never fire.
    ftp.Connect("localhost", 21, "user", "secret");
    TestScreen.Event refusal = await("ErrorOccurred");
    assertEquals("Connect", refusal.arg(1));
    assertTrue(refusal.arg(3).toString().startsWith("999 "));

    screen.events.clear();
    // "-" is the value for having no current directory.
    assertEquals("-", ftp.GetCurrentDirectory());
    assertFalse(ftp.ChangeDirectory("/pub"));
    assertEquals(0, ftp.ListDirectory("/").size());
    assertFalse(ftp.CreateDirectory("new"));
    assertFalse(ftp.DeleteDirectory("old"));
    assertFalse(ftp.DeleteFile("a.txt"));
    assertFalse(ftp.RenameFile("a.txt", "b.txt"));
    // Disconnect returns true even though nothing is connected.
    assertTrue(ftp.Disconnect());
    ftp.DownloadFile("a.txt", screen.getFilesDir() + "/a.txt");
    ftp.UploadFile(screen.getFilesDir() + "/a.txt", "a.txt");
    // Waits up to 10 s, idling the main looper, because the transfer errors arrive from background
    // work.
    long end = System.currentTimeMillis() + 10000;
    while (events("ErrorOccurred").size() < 6 && System.currentTimeMillis() < end) idle();
    List<String> reported = new ArrayList<>();
    for (TestScreen.Event e : events("ErrorOccurred")) {
      // The code is the first word of the message.
      reported.add(e.arg(1) + " " + e.arg(3).toString().split(" ")[0]);
    }
    // containsAll allows other errors and any order; ListDirectory reports under ListDir.
    assertTrue(reported.toString(), reported.containsAll(List.of("GetCurrentDirectory 1001",
        "ChangeDirectory 1002", "ListDir 1003", "CreateDirectory 1004", "DownloadFile 1108",
        "UploadFile 1109")));
    assertTrue(events("Connected").isEmpty());
  }
}
