/*
 * Tests the Markdown component. MarkdownToHtml is checked for strikethrough, insert, typographic
 * quotes and tables. MarkdownPreview places a WebView in a layout and loads a full HTML page.
 * SaveToImage refuses to run until a preview exists. The test calls the WebViewClient's
 * onPageFinished itself to signal that the page is ready.
 */
package cn.telralix.Markdown;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Color;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.LinearLayout;
import com.google.appinventor.components.runtime.HVArrangement;
import com.google.appinventor.components.runtime.errors.YailRuntimeError;
import org.junit.Test;
import org.robolectric.shadows.ShadowWebView;
import testsupport.ScreenTest;

public class MarkdownTest extends ScreenTest {

  /**
   * Holds a heading, ~~ strikethrough, ++ insert, straight quotes and a two-column table.
   */
  private static final String TEXT = "# Title\n\n~~old~~ ++new++ \"quoted\"\n\n| a | b |\n|---|---|\n| 1 | 2 |\n";

  @Test
  public void convertsMarkdownToHtml() {
    String html = new Markdown(screen).MarkdownToHtml(TEXT);
    assertTrue(html, html.contains("<h1>Title</h1>"));
    // Straight quotes become curly-quote entities.
    assertTrue(html, html.contains("<del>old</del> <ins>new</ins> &ldquo;quoted&rdquo;"));
    assertTrue(html, html.contains("<th>a</th>") && html.contains("<td>2</td>"));
  }

  @Test
  public void previewsInLayoutAndSavesOnlyAfterPreview() {
    Markdown markdown = new Markdown(screen);
    screen.listen(markdown, "OnPreviewReady", "OnImageGenerated");
    HVArrangement layout = new HVArrangement(screen, LinearLayout.VERTICAL);
    try {
      // Before any preview, SaveToImage throws a YailRuntimeError instead of raising an event.
      markdown.SaveToImage(false);
      fail();
    } catch (YailRuntimeError e) {
      assertEquals("请先调用MarkdownPreview完成预览", e.getMessage());
    }

    markdown.TransparentBackground(true);
    markdown.MarkdownPreview(layout, TEXT);
    // The WebView is the first child of the layout's view.
    WebView view = (WebView) ((ViewGroup) layout.getView()).getChildAt(0);
    ShadowWebView web = shadowOf(view);
    assertFalse(view.getSettings().getJavaScriptEnabled()); // a script in the text doesn't run
    assertEquals(Color.TRANSPARENT, web.getBackgroundColor());
    String page = web.getLastLoadDataWithBaseURL().data;
    assertTrue(page, page.startsWith("<!DOCTYPE html>") && page.contains("<h1>Title</h1>"));
    // OnPreviewReady is raised from the client's onPageFinished.
    web.getWebViewClient().onPageFinished(view, "about:blank");
    await("OnPreviewReady");

    // the same layout keeps its view
    markdown.MarkdownPreview(layout, "*second*");
    // A second preview reuses the same WebView instead of adding another.
    assertSame(view, ((ViewGroup) layout.getView()).getChildAt(0));
    assertTrue(web.getLastLoadDataWithBaseURL().data.contains("<em>second</em>"));
    markdown.TransparentBackground(false);
    // Changing the transparency after a preview updates the existing view's background.
    assertEquals(Color.WHITE, web.getBackgroundColor());

    // Robolectric's WebView has no content height to draw, so the capture reports its failure
    markdown.SaveToImage(false);
    // An empty path in OnImageGenerated reports the failure.
    assertEquals("", await("OnImageGenerated").arg(0));
  }
}
