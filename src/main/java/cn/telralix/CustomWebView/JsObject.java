/*
 * Bridges a page and its CustomWebView parent: page scripts read and write webViewString through
 * the two annotated methods, and a page write also raises WebViewStringChanged on the parent,
 * while blocks write through setWebViewStringFromBlocks without an event.
 */
package cn.telralix.CustomWebView;

import android.app.Activity;
import android.webkit.JavascriptInterface;

public class JsObject {

    // 网页与组件之间传递 WebViewString 的桥接对象
    private final CustomWebView parent;
    private final Activity activity;
    /**
     * Shared by page calls and block calls; starts empty rather than null, so a read before any
     * write returns an empty string.
     */
    String webViewString = "";

    public JsObject(CustomWebView cwv) {
        parent = cwv;
        activity = cwv.activity;
    }

    @JavascriptInterface
    public String getWebViewString() {
        return webViewString;
    }

    @JavascriptInterface
    public void setWebViewString(final String newString) {
        webViewString = newString;
        //fire WebViewStringChanged on the UI thread
        activity.runOnUiThread(new Runnable() {
            @Override
                public void run() {
                parent.WebViewStringChanged(newString);
            }
        });
    }

    public void setWebViewStringFromBlocks(final String newString) {
		//直接赋值给webviewstring，不触发事件。
        webViewString = newString;
    }
}
