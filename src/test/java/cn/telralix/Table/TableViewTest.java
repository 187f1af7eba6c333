/*
 * Drives TableView through its WebView. Script calls made before a table is shown throw. Data,
 * per-tag styles, a stylesheet, classes and a script are assembled into one HTML page loaded with
 * loadDataWithBaseURL, and SourceCode returns that page until the bridge sends a new one. Bridge
 * callbacks raise Click, OnScroll and AfterRunJs. The second test turns appearance properties into
 * CSS, places head and foot rows, and checks ScrollTo and ClearTable.
 */
package cn.telralix.Table;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.widget.LinearLayout;
import com.google.appinventor.components.runtime.HVArrangement;
import com.google.appinventor.components.runtime.errors.YailRuntimeError;
import com.google.appinventor.components.runtime.util.YailList;
import java.util.Arrays;
import org.junit.Test;
import org.robolectric.shadows.ShadowWebView;
import testsupport.ScreenTest;

public class TableViewTest extends ScreenTest {

  @Test
  public void showsStyledTableAndRunsScriptsOnIt() {
    TableView table = new TableView(screen);
    screen.listen(table, "OnShowTable", "AfterRunJs", "Click", "OnScroll");
    try {
      // RunJs before Init and ShowTable must throw with the message "ShowTable needed".
      table.RunJs("1");
      fail();
    } catch (YailRuntimeError e) {
      assertEquals("ShowTable needed", e.getMessage());
    }

    table.Init(new HVArrangement(screen, LinearLayout.VERTICAL));
    ShadowWebView web = shadowOf(table.webView);
    // With a head, the first data row is drawn with th cells. Cell ids are r<row>c<col> counted
    // from 1, so "name" is r1c1 and the "1" in the second row's second column is r2c2.
    table.HasHead(true);
    table.SetData(YailList.makeList(Arrays.asList(
        YailList.makeList(Arrays.asList("name", "n")), YailList.makeList(Arrays.asList("a", "1")))));
    table.SetStyle("td", "color", "red");
    table.SetStyleSheet(".odd {font-weight:bold}");
    // The tag is given as "TR"; the class script later uses the lower-case selector "tr".
    table.SetClass("TR", "odd");
    table.SetJavascript("var ready = 1;");
    web.performSuccessfulPageLoadClientCallbacks();
    table.ShowTable();
    // The page is the data of the last loadDataWithBaseURL, and before any bridge callback
    // SourceCode must equal it exactly.
    String page = web.getLastLoadDataWithBaseURL().data;
    assertEquals(page, table.SourceCode());
    assertTrue(page, page.contains("<th id=r1c1>name</th>") && page.contains("<td id=r2c2>1</td>"));
    assertTrue(page, page.contains("td {") && page.contains("color:red;") && page.contains(".odd {font-weight:bold}"));
    assertTrue(page, page.contains("<script type=\"text/javascript\">var ready = 1;</script>"));

    // the finished page gets its classes and hands its source back through the bridge
    await("OnShowTable");
    String js = web.getLastEvaluatedJavascript();
    assertTrue(js, js.contains("querySelectorAll(\"tr\").forEach(ele=>ele.className=\"odd\")"));
    JsObject bridge = (JsObject) web.getJavascriptInterface("TableView");
    // onSetClass replaces the stored source with the page's own HTML, which is what SourceCode
    // then returns.
    bridge.onSetClass("<html>classed</html>");
    assertEquals("<html>classed</html>", table.SourceCode());
    // Row, column and cell text reach the Click event unchanged and in that order.
    bridge.onClick("2", "1", "a");
    assertEquals(Arrays.asList("2", "1", "a"), Arrays.asList(await("Click").args));
    bridge.onScroll("2", "2");
    assertEquals("2", await("OnScroll").arg(1));

    // SetStyleWithJs styles the live page through a script instead of rebuilding it. Only the
    // start of the script is checked.
    table.SetStyleWithJs("td", "color", "blue");
    assertTrue(web.getLastEvaluatedJavascript().startsWith(
        "document.querySelectorAll('td').forEach(ele=>{ele.style = 'color:blue'});"));
    table.RunJs("document.title");
    assertEquals("document.title", web.getLastEvaluatedJavascript());
    // The WebView callback value is JSON-encoded, so AfterRunJs receives the string with its
    // quotes intact.
    web.getLastEvaluatedJavascriptCallback().onReceiveValue("\"t\"");
    assertEquals("\"t\"", await("AfterRunJs").arg(0));

    // ClearStyle drops both the per-tag style and the stylesheet, so the rebuilt page keeps
    // neither.
    table.ClearStyle();
    table.ShowTable();
    page = web.getLastLoadDataWithBaseURL().data;
    assertFalse(page, page.contains("color:red") || page.contains(".odd"));
  }

  @Test
  public void appliesAppearancePropertiesScrollsAndClears() {
    TableView table = new TableView(screen);
    // Set before Init, yet the new WebView still gets a transparent background colour of 0.
    table.TransparentBackground(true);
    table.Init(new HVArrangement(screen, LinearLayout.VERTICAL));
    ShadowWebView web = shadowOf(table.webView);
    assertEquals(0, web.getBackgroundColor());
    try {
      // ScrollTo is refused the same way as RunJs until a table is shown.
      table.ScrollTo(1, 1, false);
      fail();
    } catch (YailRuntimeError e) {
      assertEquals("ShowTable needed", e.getMessage());
    }
    table.HasHead(true);
    table.HasFoot(true);
    // Plain numbers such as "3" and "14" get "px" appended, while "2px" is kept as given.
    table.CellPadding("3");
    table.BorderWidth("2px");
    table.FontSize("14");
    table.BorderColor("#ccc");
    table.HeadBgColor("red");
    table.FootBgColor("blue");
    // Three one-cell rows with head and foot on: the first goes into thead as th, the last into
    // tfoot as td, and row ids tr1 and tr3 follow the row number.
    table.SetData(YailList.makeList(Arrays.asList(YailList.makeList(Arrays.asList("h")),
        YailList.makeList(Arrays.asList("b")), YailList.makeList(Arrays.asList("f")))));
    table.ShowTable();
    String page = table.SourceCode();
    assertTrue(page, page.contains("<thead><tr id=tr1><th id=r1c1>h</th></tr></thead>"));
    assertTrue(page, page.contains("<tfoot><tr id=tr3><td id=r3c1>f</td></tr></tfoot>"));
    assertTrue(page, page.contains("padding:3px;") && page.contains("border-width:2px;")
        && page.contains("font-size:14px;") && page.contains("border-color:#ccc;"));
    assertTrue(page, page.contains("thead th {background-color:red;}")
        && page.contains("tfoot tr {background-color:blue;}"));

    // The arguments are passed through as a call to the page's scrollTo function.
    table.ScrollTo(3, 1, true);
    assertEquals("scrollTo(3,1,true)", web.getLastEvaluatedJavascript());

    // the data and styles go; the basic table style comes back
    table.ClearTable();
    page = web.getLastLoadDataWithBaseURL().data;
    assertTrue(page, page.contains("<table onclick='tabClick();' id=table1><tbody></tbody></table>"));
    assertTrue(page, page.contains("td {") && !page.contains("background-color"));
  }
}
