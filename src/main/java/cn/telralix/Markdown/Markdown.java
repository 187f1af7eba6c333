/*
 * Converts Markdown text to HTML with flexmark and can show it in a WebView placed inside an App
 * Inventor arrangement, then capture that view as a PNG file. MarkdownToHtml does the plain
 * conversion. MarkdownPreview puts a WebView into the given layout, wraps the HTML in a full page
 * and loads it on the UI thread. When loading finishes, OnPreviewReady sets the isPreviewed flag,
 * which SaveToImage requires. SaveToImage then draws the WebView into a bitmap on the UI thread
 * and hands it to a background thread that writes the file and reports the path, or an empty
 * string, through OnImageGenerated.
 */
package cn.telralix.Markdown;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Environment;
import android.util.Log;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.google.appinventor.components.annotations.DesignerComponent;
import com.google.appinventor.components.annotations.DesignerProperty;
import com.google.appinventor.components.annotations.PropertyCategory;
import com.google.appinventor.components.annotations.SimpleEvent;
import com.google.appinventor.components.annotations.SimpleFunction;
import com.google.appinventor.components.annotations.SimpleObject;
import com.google.appinventor.components.annotations.SimpleProperty;
import com.google.appinventor.components.annotations.UsesLibraries;
import com.google.appinventor.components.annotations.UsesPermissions;
import com.google.appinventor.components.common.ComponentCategory;
import com.google.appinventor.components.common.PropertyTypeConstants;
import com.google.appinventor.components.runtime.AndroidNonvisibleComponent;
import com.google.appinventor.components.runtime.ComponentContainer;
import com.google.appinventor.components.runtime.EventDispatcher;
import com.google.appinventor.components.runtime.HVArrangement;
import com.google.appinventor.components.runtime.errors.YailRuntimeError;
import com.vladsch.flexmark.ext.gfm.strikethrough.StrikethroughExtension;
import com.vladsch.flexmark.ext.ins.InsExtension;
import com.vladsch.flexmark.ext.tables.TablesExtension;
import com.vladsch.flexmark.ext.typographic.TypographicExtension;
import com.vladsch.flexmark.html.HtmlRenderer;
import com.vladsch.flexmark.parser.Parser;
import com.vladsch.flexmark.util.ast.Node;
import com.vladsch.flexmark.util.misc.Extension;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;

@DesignerComponent(version = 1,versionName = "1.0",category = ComponentCategory.EXTENSION,
        nonVisible = true,
        description = "将Markdown格式文本转换为html格式或图片。",
        iconName = "aiwebres/icon.png",
        helpUrl="https://docs.example/reference/extensions/Markdown.html")
@SimpleObject(external = true)
@UsesLibraries(libraries = "flexmark-0.64.8.jar, flexmark-util-ast-0.64.8.jar, flexmark-ext-emoji-0.64.8.jar, flexmark-ext-gfm-strikethrough-0.64.8.jar,"  +
        "flexmark-ext-tables-0.64.8.jar, flexmark-ext-typographic-0.64.8.jar, flexmark-ext-ins-0.64.8.jar, flexmark-util-visitor-0.64.8.jar,"  +
        "flexmark-util-misc-0.64.8.jar, flexmark-util-builder-0.64.8.jar, flexmark-util-sequence-0.64.8.jar, flexmark-util-data-0.64.8.jar,"  +
        "flexmark-util-format-0.64.8.jar, flexmark-util-html-0.64.8.jar, flexmark-util-dependency-0.64.8.jar, flexmark-util-collection-0.64.8.jar")
@UsesPermissions(permissionNames = "android.permission.INTERNET, android.permission.WRITE_EXTERNAL_STORAGE")
public class Markdown extends AndroidNonvisibleComponent {
    /**
     * Parser and renderer are built once in the constructor and shared by every conversion call.
     */
    private final Parser markdownParser;
    private final HtmlRenderer htmlRenderer;
    private final Context context;
    /**
     * The same context object cast to Activity, used only for runOnUiThread.
     */
    private final Activity activity;
    /**
     * Layout most recently passed to MarkdownPreview; initWebView compares it with lastContainer
     * to decide whether the existing WebView can be reused.
     */
    private HVArrangement container;
    private WebView webView;
    private final String TAG = "Markdown";
    /**
     * Applied when a new WebView is created; TransparentBackground also applies it to an existing
     * one.
     */
    private boolean transparentbg = false;
    private HVArrangement lastContainer = null;
    /**
     * Set true by OnPreviewReady once a page finishes loading; SaveToImage refuses to run until
     * then.
     */
    private boolean isPreviewed = false; // 预览状态标志

    public Markdown(ComponentContainer container) {
        super(container.$form());
        this.context = container.$context();
        this.activity = container.$context();

        // The same list goes to both parser and renderer, so the table, strikethrough, typographic
        // and ins nodes the parser produces are also rendered as HTML.
        List<Extension> extensions = Arrays.asList(
                TablesExtension.create(),
                StrikethroughExtension.create(),
                TypographicExtension.create(),
                InsExtension.create()

        );

        // 初始化 Markdown 解析器和 HTML 渲染器
        markdownParser = Parser.builder().extensions(extensions).build();
        htmlRenderer = HtmlRenderer.builder().extensions(extensions).build();
    }

    /**
     * 初始化 WebView（复用现有实例）
     */

    private void initWebView() {
        // Previewing twice into the same layout keeps the WebView; switching to another layout
        // builds a new one there.
        if(webView!=null && container == lastContainer) return;
        ViewGroup viewGroup = (ViewGroup) container.getView();
        // Removes every child of the layout, not only an earlier WebView, so the layout ends up
        // showing only the preview.
        viewGroup.removeAllViews();
        webView = new WebView(this.context);
        WebSettings webSettings = webView.getSettings();
        // Scripts stay off, so the rendered Markdown HTML runs no JavaScript.
        webSettings.setJavaScriptEnabled(false);
        webSettings.setBuiltInZoomControls(false);
        webSettings.setDisplayZoomControls(false);
        // Together with the page's viewport meta tag, this fits the page to the view's width.
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setUseWideViewPort(true);
        webSettings.setDefaultFontSize(14);
        webSettings.setMinimumFontSize(12); // 最小字号

        viewGroup.addView(webView);
        // Transparency is set only here at creation time.
        if(transparentbg){
            webView.setBackgroundColor(Color.TRANSPARENT); // 设置 WebView 背景透明
            Drawable background = webView.getBackground();
            if (background != null) {
                background.setAlpha(0); // 设置背景透明度为 0
            }
        }
        lastContainer = container;
    }
    /**
     * 仅转换 Markdown 为 HTML
     */
    @SimpleFunction(description = "将Markdown文本转换为HTML")
    public String MarkdownToHtml(String markdown) {
        // Any exception during parsing or rendering is logged and replaced by a fixed error
        // paragraph, so callers always get a string and a preview shows the error text.
        try {
            // 解析 Markdown 并渲染为 HTML
            Node document = markdownParser.parse(markdown);
            return htmlRenderer.render(document);
        } catch (Exception e) {
            Log.e(TAG, "Markdown转换HTML出错", e);
            return "<p>Markdown转换错误</p>";
        }
    }

    /**
     * 预览Markdown内容到指定布局（仅显示，不生成图片）
     */
    @SimpleFunction(description = "预览Markdown内容到指定布局（不生成图片）")
    public void MarkdownPreview(HVArrangement layout, String markdown) {
        this.container = layout;
        initWebView();

        // 转换并显示HTML
        String html = MarkdownToHtml(markdown);
        // The HTML was already converted on the calling thread; only the WebView work is posted to
        // the UI thread.
        activity.runOnUiThread(() -> {
            // WebView加载完成后触发预览已加载事件
            webView.setWebViewClient(new WebViewClient() {
                @Override
                public void onPageFinished(WebView view, String url) {
                    OnPreviewReady();
                }
            });
            // Wraps the HTML fragment in a complete document with UTF-8 charset, a viewport tag
            // and base font sizes for body, code and tables.
            String fullHtml = "<!DOCTYPE html>" +
                    "<html><head>" +
                    "<meta charset=\"UTF-8\">" +
                    "<meta name=\"viewport\" content=\"width=device-width, initial-scale=1.0, minimum-scale=1.0\">" +
                    "<style>body {    font-size: 14px; padding: 6px; }pre, code { font-size: 13px; }table { width: 100%; }</style>" +
                    "</head><body>" + html + "</body></html>";
            // Content comes from the string rather than a URL; when it finishes loading, the
            // client above fires.
            webView.loadDataWithBaseURL(null, fullHtml, "text/html", "UTF-8", null);
        });
    }

    /**
     * 保存已预览的内容为图片（isPublic为true保存到相册，false保存到App私有目录）
     */
    @SimpleFunction(description = "将当前预览内容保存为图片，isPublic 为 “真” 时保存到相册，“假” 时保存到App私有目录。")
    public void SaveToImage(boolean isPublic) {
        // 检查是否已预览
        if (!isPreviewed || webView == null) {
            // Raised to the blocks when no preview has finished loading yet.
            throw new YailRuntimeError("请先调用MarkdownPreview完成预览", "SaveToImage");
        }
        // 执行图片生成（使用预览时的WebView）
        activity.runOnUiThread(() -> {
            try {
                // 获取WebView的真实渲染内容（包括滚动部分）
                int width = webView.getWidth();
                // Content height is in CSS pixels, so it is multiplied by the scale to get screen
                // pixels; for example, 800 at scale 2.0 gives a 1600-pixel bitmap covering the
                // whole page, not only the visible part.
                int height = (int) (webView.getContentHeight() * webView.getScale());

                // A width or height of zero makes createBitmap throw; the catch below then reports
                // an empty path.
                Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(bitmap);
                // Drawing happens here on the UI thread, while only the file write is moved to
                // another thread.
                webView.draw(canvas); // 关键方法：捕获WebView画布

                // 保存图片
                saveBitmapToFile(bitmap, isPublic);
            } catch (Exception e) {
                Log.e(TAG, "生成图片失败", e);
                OnImageGenerated("");
            }
        });
    }

    private void saveBitmapToFile(Bitmap bitmap, boolean isPublic) {
        // Compression and disk writing run on a separate thread; the bitmap is passed in and not
        // touched elsewhere afterward.
        new Thread(() -> {  // 在新线程中执行IO操作，避免阻塞UI
            try {
                File file;
                if (isPublic) {
                    // 公共相册目录
                    File pictures = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
                    if (!pictures.exists()) {
                        pictures.mkdirs();
                    }
                    // The file name is the current time in milliseconds, so successive saves
                    // normally produce distinct files.
                    file = new File(pictures, "markdown_" + System.currentTimeMillis() + ".png");
                } else {
                    // App私有目录
                    File pictures = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
                    if (!pictures.exists()) {
                        pictures.mkdirs();
                    }
                    file = new File(pictures, "markdown_" + System.currentTimeMillis() + ".png");
                }

                try (FileOutputStream out = new FileOutputStream(file)) {
                    // PNG is lossless, so the quality argument of 100 has no effect on the output.
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
                    String path = file.getAbsolutePath();

                    // 回到UI线程触发事件
                    activity.runOnUiThread(() -> OnImageGenerated(path));
                }
            } catch (IOException e) {
                Log.e(TAG, "保存图片失败", e);
                // An IOException reports an empty path, which is the same failure signal
                // SaveToImage uses.
                activity.runOnUiThread(() -> OnImageGenerated(""));
            }
        }).start();
    }
    /**
     * 事件：图片生成完成
     */
    @SimpleEvent(description = "图片保存完成时触发，参数为图片路径（失败时返回空字符串）")
    public void OnImageGenerated(String imagePath) {
        EventDispatcher.dispatchEvent(this, "OnImageGenerated", imagePath);
    }

    /**
     * 事件：Markdown预览加载完成
     */
    @SimpleEvent(description = "Markdown预览加载完成时触发")
    public void OnPreviewReady() {
        // The flag is set before dispatch, so a SaveToImage called from the event handler passes
        // its check.
        isPreviewed = true;
        EventDispatcher.dispatchEvent(this, "OnPreviewReady");
    }

    @DesignerProperty(editorType = PropertyTypeConstants.PROPERTY_TYPE_BOOLEAN,
            defaultValue = "False")
    @SimpleProperty(category = PropertyCategory.APPEARANCE,
            description = "设置WebView背景是否透明")
    public void TransparentBackground(boolean transp) {
        this.transparentbg = transp;
        if (webView != null) {
            // Repaints an existing view right away; false restores a white background.
            webView.setBackgroundColor(transp ? Color.TRANSPARENT : Color.WHITE);
        }
    }
}
