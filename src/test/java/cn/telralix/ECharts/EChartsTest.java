/*
 * Builds ECharts and ECharts3D inside a vertical HVArrangement, then checks what Init produces: a
 * WebView as the layout's first child, with a transparent background. SaveImage must evaluate
 * getDataURL() in that view. Every chart and option call afterwards must raise ErrorOccurred with
 * the chart, "showChart", 3300 and a message starting "999 <name> ". Nothing may be loaded into
 * the view, and no bridge may be registered. assertRefused takes the number of errors expected for
 * all the calls made in the test.
 */
package cn.telralix.ECharts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Color;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.LinearLayout;
import com.google.appinventor.components.runtime.Component;
import com.google.appinventor.components.runtime.HVArrangement;
import com.google.appinventor.components.runtime.util.YailList;
import java.util.Arrays;
import java.util.List;
import org.junit.Test;
import org.robolectric.shadows.ShadowWebView;
import testsupport.ScreenTest;
import testsupport.TestScreen;

/** Off the chart platform, Init, TransparentBackground and SaveImage run; every chart is refused. */
public class EChartsTest extends ScreenTest {

  /**
   * Wraps the arguments in a YailList, the list type the component methods take.
   */
  private static YailList list(Object... items) {
    return YailList.makeList(Arrays.asList(items));
  }

  private ShadowWebView initTransparent(HVArrangement layout) {
    // Init puts the chart's WebView in as the layout's first child; the shadow is returned so
    // later checks can read what the view loaded or ran.
    WebView view = (WebView) ((ViewGroup) layout.getView()).getChildAt(0);
    assertEquals(Color.TRANSPARENT, shadowOf(view).getBackgroundColor());
    return shadowOf(view);
  }

  /**
   * Every error must name this chart and the same operation and code. The view must have no URL
   * loaded and no JavaScript interface under the upper-cased name, for example ECHARTS.
   */
  private void assertRefused(Component chart, String name, int calls, ShadowWebView web) {
    List<TestScreen.Event> errors = events("ErrorOccurred");
    assertEquals(calls, errors.size());
    for (TestScreen.Event e : errors) {
      assertSame(chart, e.arg(0));
      assertEquals("showChart", e.arg(1));
      assertEquals(3300, e.arg(2));
      assertTrue((String) e.arg(3), ((String) e.arg(3)).startsWith("999 " + name + " "));
    }
    assertNull(web.getLastLoadedUrl());
    assertNull(web.getJavascriptInterface(name.toUpperCase()));
  }

  @Test
  public void echartsRefusesEveryChartOffItsPlatform() {
    ECharts chart = new ECharts(screen);
    HVArrangement layout = new HVArrangement(screen, LinearLayout.VERTICAL);
    chart.TransparentBackground(true);
    chart.YAxisMin("0"); // before Init nothing is drawn yet
    chart.Init(layout);
    ShadowWebView web = initTransparent(layout);
    chart.SaveImage("/chart.png");
    // SaveImage asks the page for its image data by evaluating getDataURL().
    assertEquals("getDataURL();", web.getLastEvaluatedJavascript());
    // Only the file name is kept, so "/chart.png" becomes "chart.png".
    assertEquals("chart.png", chart.imagePath);

    YailList labels = list("a", "b");
    // rows is one series of two values; named holds name-and-value pairs.
    YailList rows = list(list(1, 2));
    YailList named = list(list("x", 1));
    chart.Bar("t", labels, labels, rows);
    chart.Line("t", labels, labels, rows, true);
    chart.Pie("t", list("60%"), named);
    chart.Gauge(0, 180, 0, 100, 42);
    chart.BarH("t", labels, labels, rows);
    chart.StackedBar("t", labels, labels, rows);
    chart.Area("t", labels, labels, rows);
    chart.StackedArea("t", labels, labels, rows);
    chart.Doughnut("t", named);
    chart.Rose("t", named);
    chart.Funnel("t", named);
    // Scatter and Bubble take a list of series, and each series is a list of points.
    chart.Scatter("t", labels, list(rows));
    chart.Bubble("t", labels, list(rows));
    chart.Radar("t", named, labels, rows);
    chart.Heatmap("t", labels, labels, list(list(0, 0, 1)));
    chart.Candlestick("t", labels, list(list(1, 2, 0, 3)));
    chart.Progress("t", 50);
    chart.Sankey("t", labels, list(list("a", "b", 1)));
    chart.Option("{series: []}");
    chart.Option(" ");
    chart.ThemeIndex(9);
    chart.YAxisMin("0");
    chart.ShowValue(false);
    chart.ShowAnimation(true);
    // 23 is the total for every call in this test; add or remove one call above and this number
    // must change with it.
    assertRefused(chart, "ECharts", 23, web);
  }

  @Test
  public void echarts3dRefusesEveryChartOffItsPlatform() {
    ECharts3D chart = new ECharts3D(screen);
    HVArrangement layout = new HVArrangement(screen, LinearLayout.VERTICAL);
    chart.TransparentBackground(true);
    chart.ThemeIndex(2);
    chart.ShowValue(true);
    chart.Init(layout);
    ShadowWebView web = initTransparent(layout);
    // A plain file name works here as well, and the 3D chart saves through the same getDataURL()
    // call.
    chart.SaveImage("surface.png");
    assertEquals("getDataURL();", web.getLastEvaluatedJavascript());

    YailList points = list(list(1, 2, 3), list(2, 3, 4));
    chart.SimpleSurface("t", points);
    chart.SimpleSurfaceWithEquation("t", "{x: {step: 1}}");
    chart.Bar3D("t", list("a"), list("b"), list(list(0, 0, 1)));
    chart.Scatter3D("t", points);
    chart.Line3D("t", points);
    chart.Option("{series: []}");
    chart.Option("");
    chart.ThemeIndex(0);
    chart.YAxisMin("dataMin");
    chart.ShowValue(true);
    chart.ShowAnimation(false);
    // 10 counts the errors from the whole test, including the setters made before Init.
    assertRefused(chart, "ECharts3D", 10, web);
  }
}
