/*
 * Shows a PDF inside an App Inventor arrangement by hosting a WebView that loads the bundled
 * index.html page and hands it the resolved file path. LoadPDF resolves the path, swaps a fresh
 * WebView into the layout and registers JsObject under the name PdfViewer. When the page finishes
 * loading, webViewClient calls loadPdf with a file URL. The page reports back through JsObject,
 * which raises PdfLoaded, Scrolled and OnError on the UI thread. Preview and Goto need the WebView
 * that LoadPDF creates, and onDestroy tears it down with the form.
 */
package cn.telralix.Pdf;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.text.TextUtils;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.google.appinventor.components.annotations.DesignerComponent;
import com.google.appinventor.components.annotations.SimpleEvent;
import com.google.appinventor.components.annotations.SimpleFunction;
import com.google.appinventor.components.annotations.SimpleObject;
import com.google.appinventor.components.annotations.UsesAssets;
import com.google.appinventor.components.annotations.UsesPermissions;
import com.google.appinventor.components.common.ComponentCategory;
import com.google.appinventor.components.runtime.AndroidNonvisibleComponent;
import com.google.appinventor.components.runtime.Component;
import com.google.appinventor.components.runtime.ComponentContainer;
import com.google.appinventor.components.runtime.EventDispatcher;
import com.google.appinventor.components.runtime.HVArrangement;
import com.google.appinventor.components.runtime.OnDestroyListener;
import com.google.appinventor.components.runtime.ReplForm;
import com.google.appinventor.components.runtime.util.FileUtil;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;

/**
 * ================================================================================================
 * PDF预览拓展，采用 pdf.js 库，原生预览pdf文件。
 */

@DesignerComponent(
    version = 1,
    versionName = "1.0",
    description = "PDF预览拓展，采用 pdf.js 库，原生预览pdf文件。",
    category = ComponentCategory.EXTENSION,
    nonVisible = true,
    iconName = "aiwebres/icon.png",
    helpUrl = "https://www.extensions.example/reference/extensions/Pdf.html"
)
@SimpleObject(external = true)
@UsesPermissions(permissionNames = "android.permission.READ_EXTERNAL_STORAGE")
@UsesAssets(fileNames = "index.html, index.js, pdf.min.js, pdf.worker.min.js")
public class PdfViewer extends AndroidNonvisibleComponent implements Component, OnDestroyListener {
    private final Context context;
    /**
     * Runs after each page load and reads pdfFullPath at that moment, so the path must be set
     * before loadUrl, as LoadPDF does.
     */
    WebViewClient webViewClient = new WebViewClient() {
        public void onPageFinished(WebView view, String url) {
            if (PdfViewer.this.webView != null && !TextUtils.isEmpty(PdfViewer.this.pdfFullPath)) {
                PdfViewer.this.webView.evaluateJavascript("loadPdf('file://" + escapeJs(PdfViewer.this.pdfFullPath) + "');", null);
            }
        }
    };
    WebView webView;
    Activity activity;
    /**
     * The layout that holds the WebView, kept so onDestroy can empty it.
     */
    ViewGroup ll;
    /**
     * The resolved absolute path, shared between LoadPDF and the page-finished callback.
     */
    String pdfFullPath;

    public PdfViewer(ComponentContainer container) {
        super(container.$form());
        activity = container.$context();
        context = container.$context();
        // Lets onDestroy release the WebView when the form closes.
        form.registerForOnDestroy(this);
    }

    @SimpleFunction(description = "将 pdf 加载到布局中。pdfPath：如 '//assets.pdf' 或 'asd.pdf'")
    public void LoadPDF(HVArrangement layout, String pdfPath) {
       // The extension check ignores case, so 'Doc.PDF' passes. Anything else fires OnError
       // without touching the layout.
       if (TextUtils.isEmpty(pdfPath) || !pdfPath.toLowerCase().endsWith(".pdf")) {
            OnError("ONLY SUPPORT PDF FILE");
            return;
        }
        pdfFullPath = getAbsolutePath(pdfPath);
        // An empty result means the asset copy failed and OnError has already fired.
        if (TextUtils.isEmpty(pdfFullPath)) return;
        File f = new File(pdfFullPath);
        if (!f.exists()) {
            OnError("FILE NOT FOUND");
            return;
        }
        ViewGroup viewGroup = (ViewGroup)layout.getView();
        ll = viewGroup;
        viewGroup.removeAllViews();

        // The old WebView, already detached by removeAllViews, is destroyed before a new one is
        // built, so only one page and one bridge exist.
        destroyWebView();
        webView = new WebView(activity);
        viewGroup.addView(webView);
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setSupportZoom(true);
        settings.setBuiltInZoomControls(true);
        settings.setDisplayZoomControls(false);
        settings.setAllowFileAccess(true);
        
        // Lets a page loaded from a file URL read other file URLs such as the PDF, while universal
        // access from file URLs stays off.
        settings.setAllowFileAccessFromFileURLs(true);
        settings.setAllowUniversalAccessFromFileURLs(false);
        
        settings.setCacheMode(WebSettings.LOAD_DEFAULT);
        settings.setDomStorageEnabled(true);
        
        // PdfViewer is the global name the page's script uses to call pdfReady, scrolled and
        // error.
        webView.addJavascriptInterface(new JsObject(this), "PdfViewer");

        webView.setWebViewClient(webViewClient);
        try {
            webView.loadUrl(form.getAssetPathForExtension(this, "index.html"));
        } catch (IOException e) {
            OnError("INTERNAL ERROR");
            return;
        }
    }
    @SimpleFunction(description = "显示 pdf。pageRange 类似于 '1'、'2-5' 或 '1,3-5'。留空则显示全部。")
    public void Preview(String pageRange) {
        if (!ensureWebViewReady()) {
            return;
        }
        // Blank or whitespace input becomes '1-'. Other input is passed untrimmed and escaped, so
        // quotes cannot end the JS string.
        String range = pageRange.trim().equals("") ? "1-" : pageRange;
        webView.evaluateJavascript("preview('" + escapeJs(range) + "');", null);
    }

    @SimpleFunction(description = "滚动到页面。")
    public void Goto(int page) {
        if (!ensureWebViewReady()) {
            return;
        }
        // An int cannot break the script, so it is inserted without escaping.
        webView.evaluateJavascript("goto(" + page + ");", null);
    }

    @SimpleEvent
    public void OnError(String error) {
        EventDispatcher.dispatchEvent(this, "OnError", error);
    }

    @SimpleEvent
    public void PdfLoaded(String totalPage) {
        EventDispatcher.dispatchEvent(this, "PdfLoaded", totalPage);
    }

    @SimpleEvent
    public void Scrolled(String pageInView) {
        EventDispatcher.dispatchEvent(this, "Scrolled", pageInView);
    }

    String getAbsolutePath(String filename) {
        String path = filename.replaceAll("file://", "");
        if (path.startsWith("//")) {
            String assetPath = path.substring(2);
            // In the companion app, assets live under the app's external files dir, in a different
            // folder from API 29 on.
            if (ReplForm.class.isInstance(form)) {
                String asd = this.context.getExternalFilesDir(null).getPath();
                if (Build.VERSION.SDK_INT >= 29) {
                    return asd + "/assets/" + assetPath;
                }
                return asd + "/AppInventor/assets/" + assetPath;
            }
            // In a built app, the asset is copied to <filesDir>/pdfviewer/<assetPath> on every
            // call so the WebView can open it as a file; '//docs/a.pdf' becomes
            // <filesDir>/pdfviewer/docs/a.pdf.
            File cacheFile = new File(new File(this.context.getFilesDir(), "pdfviewer"), assetPath);
            File parent = cacheFile.getParentFile();
            if (parent != null && !parent.exists()) {
                parent.mkdirs();
            }
            String absolutePath = cacheFile.getAbsolutePath();
            try {
                InputStream assetStream = this.form.openAsset(assetPath);
                try {
                    FileUtil.writeStreamToFile(assetStream, absolutePath);
                    return absolutePath;
                } finally {
                    closeQuietly(assetStream);
                }
            } catch (IOException e) {
                OnError("FILE NOT FOUND");
                return "";
            }
        } else if (!path.startsWith("/mnt/sdcard/") && !path.startsWith("/storage/emulated/")) {
            // Other paths are taken relative to the app's external files dir, so 'asd.pdf' and
            // '/asd.pdf' both become <externalFilesDir>/asd.pdf.
            return path.startsWith("file:///") ? path.substring("file://".length()) : path.startsWith("/") ? this.context.getExternalFilesDir(null).getPath() + path : this.context.getExternalFilesDir(null).getPath() + "/" + path;
        } else {
            // Shared-storage paths are returned as given.
            return path;
        }
    }

    @Override
    public void onDestroy() {
        // Empties the arrangement first so the destroyed WebView is no longer attached.
        if (ll != null) {
            ll.removeAllViews();
        }
        destroyWebView();
        ll = null;
    }

    private boolean ensureWebViewReady() {
        if (webView == null) {
            OnError("PDF NOT LOADED");
            return false;
        }
        return true;
    }

    private void destroyWebView() {
        if (webView != null) {
            // Stops loading and destroys the view so its page and script bridge are released.
            // Nulling the field makes ensureWebViewReady report PDF NOT LOADED afterwards.
            webView.stopLoading();
            webView.removeAllViews();
            webView.destroy();
            webView = null;
        }
    }

    // Escapes a value for use inside a single-quoted JavaScript string literal.
    private static String escapeJs(String value) {
        // Backslashes are doubled first so the backslashes added by later replacements are not
        // doubled again; for example, a\b's becomes a\\b\'s.
        return value.replace("\\", "\\\\").replace("'", "\\'").replace("\n", "\\n").replace("\r", "\\r");
    }

    private static void closeQuietly(Closeable closeable) {
        if (closeable != null) {
            try {
                // Close failures are ignored because by then the copy has either been written or
                // already failed.
                closeable.close();
            } catch (IOException ignored) {
            }
        }
    }
}
