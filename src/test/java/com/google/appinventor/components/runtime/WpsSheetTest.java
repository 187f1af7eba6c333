/*
 * Runs WpsSheet against a local WebhookServer that holds one sheet, Scores. The test writes a
 * range, adds, reads, filters and removes rows, clears a cell and reads the whole sheet, then runs
 * a script and checks the error reports for an unknown sheet and a wrong token. Each operation's
 * result comes back as its named event. The call helper waits for that event and then clears the
 * recorded events, so later waits see only new ones.
 */
package com.google.appinventor.components.runtime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import airscript.WebhookServer;
import com.google.appinventor.components.runtime.util.YailDictionary;
import com.google.appinventor.components.runtime.util.YailList;
import java.util.Arrays;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import testsupport.TestScreen;
import testsupport.ScreenTest;

public class WpsSheetTest extends ScreenTest {
  private WebhookServer server;
  private WpsSheet sheet;

  @Before
  public void startWebhook() throws Exception {
    // Port 0 lets the server take any free port; the component is pointed at the server's url and
    // given the same token.
    server = new WebhookServer(0, "tok");
    server.addSheet("Scores");
    sheet = new WpsSheet(screen);
    screen.listen(sheet, "GotCellData", "FinishedWriteRange", "FinishedAddRow", "GotRowData",
        "FinishedRemoveRow", "GotSheetData", "FinishedClearRange", "GotFilterResult",
        "GotScriptResult", "ErrorOccurred");
    sheet.WebhookUrl(server.url());
    sheet.Token("tok");
  }

  @After
  public void stopWebhook() {
    server.stop();
  }

  private Object call(String event) {
    // The first argument is read from the recorded event, or null is returned when the event has
    // no arguments.
    Object result = await(event).args.length > 0 ? events(event).get(0).arg(0) : null;
    screen.events.clear();
    return result;
  }

  @Test
  public void readsAndWritesTheSheetThroughTheWebhook() {
    sheet.WriteRange("Scores", "A1", list(list("name", "score"), list("ann", 3), list("bob")));
    call("FinishedWriteRange");
    sheet.AddRow("Scores", list("cy", 2.5));
    // After the three written rows, the added row is number 4.
    assertEquals(4, call("FinishedAddRow"));
    sheet.ReadCell("Scores", "B2");
    // The number 3 written to B2 reads back as the text 3.
    assertEquals("3", call("GotCellData"));
    sheet.ReadRow("Scores", 3);
    assertEquals(Arrays.asList("bob"), call("GotRowData"));
    sheet.ReadWithPartialFilter("Scores", 1, "b");
    TestScreen.Event filtered = await("GotFilterResult");
    // A partial filter on column 1 for b matches bob's row, row 3.
    assertEquals(Arrays.asList(3), filtered.arg(0));
    screen.events.clear();
    sheet.RemoveRow("Scores", 2);
    call("FinishedRemoveRow");
    sheet.ClearRange("Scores", "B3");
    call("FinishedClearRange");
    sheet.ReadSheet("Scores");
    // Removing row 2 (ann) moves bob and cy up; clearing B3 then blanks cy's score, and bob's
    // score, never written, also reads empty.
    assertEquals(Arrays.asList(Arrays.asList("name", "score"), Arrays.asList("bob", ""),
        Arrays.asList("cy", "")), call("GotSheetData"));

    YailDictionary argv = new YailDictionary();
    argv.put("name", "ann");
    sheet.RunScript(argv);
    // The script result comes back as a dictionary holding the name argument.
    assertEquals("ann", ((YailDictionary) call("GotScriptResult")).get("name"));

    sheet.ReadSheet("Missing");
    assertTrue(call("ErrorOccurred").toString().contains("no sheet named Missing"));
    sheet.Token("wrong");
    sheet.ReadSheet("");
    // With a wrong token the request fails on the token, whatever the sheet name.
    assertTrue(call("ErrorOccurred").toString().startsWith("ReadSheet: 脚本令牌无效"));
  }

  private static YailList list(Object... items) {
    return YailList.makeList(items);
  }
}
