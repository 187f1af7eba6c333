/*
 * Wraps an Android WebView with JavaScript turned on and exposes a JsObject to the page under the
 * name "AppInventor". The WebViewString getter and setter pass straight through to that JsObject,
 * so the text the blocks see is whatever it holds. WebViewStringChanged raises the block event
 * with the value it is given.
 */
package cn.telralix.CustomWebView;

import android.app.Activity;
import android.view.View;
import android.webkit.WebView;

import com.google.appinventor.components.annotations.DesignerComponent;
import com.google.appinventor.components.annotations.SimpleEvent;
import com.google.appinventor.components.annotations.SimpleFunction;
import com.google.appinventor.components.annotations.SimpleObject;
import com.google.appinventor.components.annotations.SimpleProperty;
import com.google.appinventor.components.annotations.UsesPermissions;
import com.google.appinventor.components.common.ComponentCategory;
import com.google.appinventor.components.runtime.AndroidViewComponent;
import com.google.appinventor.components.runtime.ComponentContainer;
import com.google.appinventor.components.runtime.EventDispatcher;

@DesignerComponent(
        version = 1,
        versionName = "1.0",
        description = "自定义网页浏览框，网页通过 window.AppInventor 读写 WebViewString 与组件交换文本。",
        category = ComponentCategory.EXTENSION,
        nonVisible = false,
        iconName = "aiwebres/icon.png",
        helpUrl = "https://www.extensions.example/reference/extensions/CustomWebView.html")
@SimpleObject(external = true)
@UsesPermissions(permissionNames = "android.permission.INTERNET")
public class CustomWebView extends AndroidViewComponent {

    Activity activity;
    private final WebView webView;
    private final JsObject jsObject;

    /**
     * The WebView must be built and configured before container.$add runs, because $add places the
     * view that getView returns, and that is this webView.
     */
    public CustomWebView(ComponentContainer container) {
        super(container);
        activity = container.$context();
        webView = new WebView(activity);
        // JavaScript is enabled before any page loads, so pages loaded through GoToUrl can run
        // scripts and reach the bridge object.
        webView.getSettings().setJavaScriptEnabled(true);
        jsObject = new JsObject(this);
        // 网页中以 window.AppInventor 访问桥接对象
        webView.addJavascriptInterface(jsObject, "AppInventor");
        container.$add(this);
    }

    @Override
    public View getView() {
        return webView;
    }

    @SimpleFunction(description = "打开网址。")
    public void GoToUrl(String url) {
        // Returns at once, since loadUrl only starts the load; nothing here reports when the page
        // finishes or fails.
        webView.loadUrl(url);
    }

    @SimpleProperty(description = "与网页交换的文本，网页通过 window.AppInventor.getWebViewString() 读取。")
    public String WebViewString() {
        return jsObject.getWebViewString();
    }

    @SimpleProperty
    public void WebViewString(String newString) {
        jsObject.setWebViewStringFromBlocks(newString);
    }

    @SimpleEvent(description = "网页调用 window.AppInventor.setWebViewString() 改变文本时触发。")
    public void WebViewStringChanged(String value) {
        EventDispatcher.dispatchEvent(this, "WebViewStringChanged", value);
    }
}
