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
      table.RunJs("1");
      fail();
    } catch (YailRuntimeError e) {
      assertEquals("ShowTable needed", e.getMessage());
    }

    table.Init(new HVArrangement(screen, LinearLayout.VERTICAL));
    ShadowWebView web = shadowOf(table.webView);
    table.HasHead(true);
    table.SetData(YailList.makeList(Arrays.asList(
        YailList.makeList(Arrays.asList("name", "n")), YailList.makeList(Arrays.asList("a", "1")))));
    table.SetStyle("td", "color", "red");
    table.SetStyleSheet(".odd {font-weight:bold}");
    table.SetClass("TR", "odd");
    table.SetJavascript("var ready = 1;");
    web.performSuccessfulPageLoadClientCallbacks();
    table.ShowTable();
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
    bridge.onSetClass("<html>classed</html>");
    assertEquals("<html>classed</html>", table.SourceCode());
    bridge.onClick("2", "1", "a");
    assertEquals(Arrays.asList("2", "1", "a"), Arrays.asList(await("Click").args));
    bridge.onScroll("2", "2");
    assertEquals("2", await("OnScroll").arg(1));

    table.SetStyleWithJs("td", "color", "blue");
    assertTrue(web.getLastEvaluatedJavascript().startsWith(
        "document.querySelectorAll('td').forEach(ele=>{ele.style = 'color:blue'});"));
    table.RunJs("document.title");
    assertEquals("document.title", web.getLastEvaluatedJavascript());
    web.getLastEvaluatedJavascriptCallback().onReceiveValue("\"t\"");
    assertEquals("\"t\"", await("AfterRunJs").arg(0));

    table.ClearStyle();
    table.ShowTable();
    page = web.getLastLoadDataWithBaseURL().data;
    assertFalse(page, page.contains("color:red") || page.contains(".odd"));
  }
}
