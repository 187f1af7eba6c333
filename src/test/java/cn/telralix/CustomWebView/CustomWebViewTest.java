package cn.telralix.CustomWebView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;
import org.junit.Test;
import org.robolectric.shadows.ShadowWebView;
import testsupport.ScreenTest;

public class CustomWebViewTest extends ScreenTest {

  @Test
  public void opensPageAndExchangesWebViewStringWithIt() {
    CustomWebView view = new CustomWebView(screen);
    screen.listen(view, "WebViewStringChanged");
    ShadowWebView web = shadowOf((WebView) view.getView());

    view.GoToUrl("file:///android_asset/index.html");
    assertEquals("file:///android_asset/index.html", web.getLastLoadedUrl());

    // the blocks set the string without an event; the page reads it through its bridge
    view.WebViewString("from blocks");
    // "AppInventor" is the name under which the page reaches the bridge.
    JsObject bridge = (JsObject) web.getJavascriptInterface("AppInventor");
    assertEquals("from blocks", bridge.getWebViewString());
    // Runs queued work, so an event posted by the blocks' setter would have arrived by now.
    idle();
    assertTrue(events("WebViewStringChanged").isEmpty());

    // the page sets it: the blocks read it and get the event
    bridge.setWebViewString("from page");
    // The page's value is readable from the blocks at once, before the event is delivered.
    assertEquals("from page", view.WebViewString());
    assertEquals("from page", await("WebViewStringChanged").arg(0));
    // The event is raised on the view component itself.
    assertSame(view, await("WebViewStringChanged").component);
  }
}
