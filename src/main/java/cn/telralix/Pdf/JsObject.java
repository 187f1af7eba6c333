/*
 * Bridges calls from the viewer page's JavaScript back to the PdfViewer component. Each exposed
 * method forwards its string argument to the matching PdfViewer event method.
 */
package cn.telralix.Pdf;

import android.app.Activity;
import android.webkit.JavascriptInterface;

public class JsObject {
    private final Activity activity;
    private final PdfViewer parent;

    public JsObject(PdfViewer pdfViewer) {
        parent = pdfViewer;
        activity = pdfViewer.activity;
    }

    /**
     * WebView runs interface methods on a background thread, so each method posts its event to the
     * UI thread with runOnUiThread.
     */
    @JavascriptInterface
    public void pdfReady(String totalpage) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                parent.PdfLoaded(totalpage);
            }
        });
    }
    @JavascriptInterface
    public void scrolled(String pageInview) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                parent.Scrolled(pageInview);
            }
        });
    }
    @JavascriptInterface
    public void error(String reason) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                parent.OnError(reason);
            }
        });
    }
}
