/*
 * Shows a two-dimensional list as an HTML table inside a WebView that is placed in a chosen
 * layout. Init builds the WebView and registers a JavaScript bridge named TableView. The data,
 * style, class and script setters only record state, and ShowTable assembles and loads the whole
 * page from that state. When loading finishes, the WebViewClient applies the recorded class
 * assignments by script and fires OnShowTable. ScrollTo, SetStyleWithJs and RunJs act on the
 * loaded page, so they need ShowTable first; the page script reports clicks and scrolls to the
 * bridge's onClick and onScroll.
 */
package cn.telralix.Table;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.Log;
import android.view.ViewGroup;
import android.webkit.ValueCallback;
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
import com.google.appinventor.components.common.ComponentCategory;
import com.google.appinventor.components.runtime.AndroidNonvisibleComponent;
import com.google.appinventor.components.runtime.ComponentContainer;
import com.google.appinventor.components.runtime.EventDispatcher;
import com.google.appinventor.components.runtime.HVArrangement;
import com.google.appinventor.components.runtime.ReplForm;
import com.google.appinventor.components.runtime.errors.YailRuntimeError;
import com.google.appinventor.components.runtime.util.FileUtil;
import com.google.appinventor.components.runtime.util.YailList;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;

import org.json.JSONArray;
import org.json.JSONException;

@DesignerComponent(
        version = 1,
        versionName = "1.0",
        description = "将二维列表显示为表格视图。可以使用 css 自定义表格样式。",
        category = ComponentCategory.EXTENSION,
        nonVisible = true,
        iconName = "aiwebres/icon.png",
        helpUrl = "https://tables.example/reference/extensions/Table.html"
)
@SimpleObject(external = true)
public class TableView extends AndroidNonvisibleComponent {

    /**
     * Layout whose view hosts the WebView; it is set by Init.
     */
    HVArrangement container;
    /**
     * Stays null until Init runs; ShowTable throws while it is still null.
     */
    WebView webView;
    private String TAG = "TableView";
    /**
     * Set by ShowTable as soon as a load is requested, not when the load finishes; the shown code
     * never sets it back to false.
     */
    boolean isShowTable = false;
    /**
     * Only realInit reads this, so it must be set before Init to have any effect.
     */
    boolean transparentbg = false;
    /**
     * Maps each selector to its properties. The LinkedHashMap keeps selectors in the order they
     * were first added, so later selectors come later in the generated CSS and win ties of equal
     * specificity. The inner HashMaps do not keep property order.
     */
    private HashMap<String, HashMap<String, String>> STYLES = new LinkedHashMap<>();
    /**
     * Rows of cell text; rows may differ in length and each one becomes a row of cells.
     */
    private ArrayList<ArrayList<String>> DATAS = new ArrayList<>();
    /**
     * Keys are lower-cased selectors and values are class names; they are applied only after a
     * page finishes loading.
     */
    private HashMap<String, String> CLASSES = new HashMap<>();
    /**
     * When true, the first data row is rendered in thead as th cells.
     */
    private boolean hasHead = false;
    /**
     * When true, the last data row is rendered in tfoot.
     */
    private boolean hasFoot = false;
    /**
     * Raw CSS text, emitted after the generated rules so it comes later in the cascade.
     */
    private String styleSheet = "";
    /**
     * The head is left open so the script, link tags and style block can follow it.
     */
    private String htmlHead = "<!DOCTYPE html><html><head><meta charset=\"UTF-8\">" +
            "<meta content=\"width=device-width, initial-scale=1.0, maximum-scale=1.0, user-scalable=0\"" +
            "name=\"viewport\"/>";
    /**
     * tabClick climbs from the clicked node to the nearest td or th and reports a 1-based row
     * (rowIndex+1) and column (cellIndex+1) with the cell's innerHTML. The scroll handler takes
     * the first td whose box has x and y at or above -1 and reports it only when it changes. For
     * example, id "r12c3" loses its "r" to give "12c3", which splits on "c" into row "12" and
     * column "3". Header th cells are never reported by scrolling.
     */
    private String tableScript = "<script type=\"text/javascript\">" +
            "function tabClick(){var td=event.srcElement;while(td.localName!=\"td\"&&td.localName!=\"th\"){td=td.parentElement}var row=td.parentElement.rowIndex+1;var col=td.cellIndex+1;var value=td.innerHTML;var str='{\"row\":\"'+row+'\",\"col\":\"'+col+'\",\"value\":\"'+value+'\"}';if(window.TableView){window.TableView.onClick(row,col,value)}console.log(str)}" +
            "function scrollTo(row,col,isSmooth){var element=document.getElementById(\"r\"+row+\"c\"+col);if(element){if(isSmooth){element.scrollIntoView({behavior:'smooth'})}else{element.scrollIntoView({})}}}" +
            "function setStyle(style){document.querySelector(\"style\").innerText=style}" +
            "function setData(data){document.body.innerHTML=data}" +
            "var lastVisiblePage=\"r1c1\";" +
            "window.onscroll=function printVisible(){var visibleId=\"r1c1\";var cells=document.querySelectorAll(\"td\");for(var i=0;i<cells.length;i++){var rect=cells[i].getBoundingClientRect();if(rect.x>=-1&&rect.y>=-1){visibleId=cells[i].id;break}}if(lastVisiblePage!=visibleId){lastVisiblePage=visibleId;var temp=visibleId.replace(\"r\",\"\").split(\"c\");if(window.TableView){window.TableView.onScroll(temp[0],temp[1])}console.log(temp[0],temp[1])}};" +
            "</script>";
    /**
     * Holds the link tags that SetStyleSheet accumulates; ClearStyle empties it.
     */
    private String linkSheet = "";
    private String styleOpen = "<style type=\"text/css\">";
    private String styleString = "";
    private String styleCloseBodyOpen = "</style></head><body>";
    private String dataString = "";
    /**
     * SetJavascript replaces this rather than appending to it. It sits after the table markup, so
     * the script can reach the table's elements; ClearStyle and ClearTable leave it unchanged.
     */
    private String jsString = "";
    private String htmlClose = "</body></html>";
    /**
     * Java runs field initializers in textual order, so every part is already assigned here; the
     * dynamic parts are still empty at this point.
     */
    String sourcecode = htmlHead + tableScript + linkSheet + styleOpen + styleString + styleCloseBodyOpen + dataString + jsString + htmlClose;

    WebViewClient webViewClient = new WebViewClient() {

        @Override
        public void onPageFinished(WebView view, String url) {
            Log.i(TAG, "onPageFinished");
            // The class assignments run before the page HTML is handed to the bridge's onSetClass,
            // so the HTML it receives already carries those classes.
            String js = buildClassString();
            js += "window.TableView.onSetClass(document.documentElement.outerHTML); ";
            Log.i(TAG, js);
            webView.evaluateJavascript(js, null);//设置trs的class
            // Runs after every page finish, including the reload that ClearTable triggers.
            activity.runOnUiThread(new Runnable() {
                        public void run() {
                            OnShowTable();
                        }
                    }
            );

        }
    };
    /**
     * context and activity both come from $context(); activity is needed for runOnUiThread.
     */
    private Context context;
    Activity activity;

    public TableView(ComponentContainer container) {
        super(container.$form());
        context = container.$context();
        activity = container.$context();
        // Seeds the default rules first, so user styles with the same selector and property
        // overwrite them in place.
        basicStyle();
    }

    @SimpleFunction(description = "初始化表格视图到一个布局对象中。")
    public void Init(HVArrangement layout) {
        // Calling Init again builds a fresh WebView and discards the previous page, but
        // isShowTable keeps its old value.
        container = layout;
        realInit();
    }

    private void realInit() {
        ViewGroup viewGroup = (ViewGroup) container.getView();
        // Removes every existing child of the layout, not only an earlier table.
        viewGroup.removeAllViews();
        webView = new WebView(context);
        viewGroup.addView(webView);
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setSupportZoom(true);
        webSettings.setBuiltInZoomControls(true);
        webSettings.setDisplayZoomControls(false);
        webSettings.setAllowFileAccess(true);
        // The bridge is registered before any page loads, so the page script can find
        // window.TableView.
        webView.addJavascriptInterface(new JsObject(this), "TableView");
        webView.setWebViewClient(webViewClient);
        Log.i(TAG, "Init");
        // The background colour is set to transparent and the background drawable's alpha is also
        // zeroed.
        if (transparentbg) {
            webView.setBackgroundColor(Color.TRANSPARENT);
            Drawable background = webView.getBackground();
            if (background != null) {
                background.setAlpha(0);
            }
        }

    }

    @SimpleFunction(description = "设置数据：一个二维列表（列表的列表）")
    public void SetData(YailList data) {
        try {
            // The list is round-tripped through JSON, and each cell is taken as a string. DATAS is
            // replaced before the loop runs, so if a row is not a list, the JSONException is
            // caught and DATAS keeps only the rows parsed before that point.
            JSONArray arr = new JSONArray(data.toJSONString());
            DATAS = new ArrayList<>();
            for (int i = 0; i < arr.length(); i++) {
                ArrayList<String> rowList = new ArrayList<>();
                JSONArray row = arr.getJSONArray(i);
                for (int j = 0; j < row.length(); j++) {
                    rowList.add(row.getString(j));
                }
                DATAS.add(rowList);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @SimpleFunction(description = "设置样式：selector 选择器，如 td；attribute 属性，如 color；value 值，如 red。ShowTable 时生效。")
    public void SetStyle(String selector, String attribute, String value) {
        addStyle(selector, attribute, value);
    }

    @SimpleFunction(description = "设置样式表：css 文本、.css 文件路径（//开始表明在素材内）或 http(s) 网址。ShowTable 时生效。")
    public void SetStyleSheet(String sheet) {
        // The prefix test ignores case. Each call appends another link tag, so repeated sheets add
        // up until ClearStyle runs.
        if (sheet.toLowerCase().startsWith("http://") || sheet.toLowerCase().startsWith("https://")) {
            linkSheet += " <link rel=\"stylesheet\" href=\"" + sheet + "\">";
        } else if (sheet.toLowerCase().endsWith(".css")) {
            sheet = getFullPath(sheet);
            linkSheet += " <link rel=\"stylesheet\" href=\"" + sheet + "\">";
        } else {
            // Any text that is not a URL and not a .css path is treated as CSS and appended after
            // a space.
            styleSheet += " " + sheet;
        }
    }

    private void addStyle(String selector, String atrribute, String value) {
        HashMap<String, String> style;
        // Merges into the selector's existing property map; setting the same property again
        // overwrites its earlier value.
        if (STYLES.containsKey(selector)) {
            style = STYLES.get(selector);
        } else {
            style = new HashMap<>();
        }
        style.put(atrribute, value);
        STYLES.put(selector, style);
    }

    @SimpleFunction(description = "为 selector 选中的元素设置 class，className 为空则取消。表格显示完成时生效。")
    public void SetClass(String selector, String className) {
        // Selectors are lower-cased, so "TD" and "td" share one entry; an empty class name deletes
        // that entry.
        if (className.equals("")) {
            CLASSES.remove(selector.toLowerCase());
        } else {
            CLASSES.put(selector.toLowerCase(), className);
        }
    }

    @SimpleFunction(description = "设置随表格页面加载的 javascript 代码。ShowTable 时生效。")
    public void SetJavascript(String js) {
        jsString = "<script type=\"text/javascript\">" + js + "</script>";
    }

    @SimpleFunction(description = "清除表格数据。")
    public void ClearTable() {
        // Besides clearing the data, this drops all styles and restores only the default rules,
        // then reloads the page. It throws if Init has not run, because ShowTable throws. HasHead,
        // HasFoot and the page script stay as they were.
        DATAS = new ArrayList<>();
        ClearStyle();
        basicStyle();
        ShowTable();
    }

    @SimpleFunction(description = "清除所有样式、样式表和 class 设置。")
    public void ClearStyle() {
        // This also removes the default border and padding rules; only ClearTable and the
        // constructor add them back.
        STYLES = new LinkedHashMap<>();
        styleSheet = "";
        linkSheet = "";
        CLASSES = new HashMap<>();
    }

    @SimpleFunction(description = "显示数据表格。")
    public void ShowTable() {
        if (webView != null) {
            // Both strings are rebuilt on every call, so any change made since the last call shows
            // up in the new page.
            buildDataString();
            buildStyleString();
            sourcecode = htmlHead + tableScript + linkSheet + styleOpen + styleString + styleCloseBodyOpen + dataString + jsString + htmlClose;
            // The page is loaded from a string with an empty base URL.
            webView.loadDataWithBaseURL("", sourcecode, "text/html", "utf-8", null);
            isShowTable = true;
        } else {
            throw new YailRuntimeError("TableView not initialized", "ShowTable");
        }
    }

    @SimpleFunction(description = "表格视图滚动到指定的行和列。smooth：是否平滑滚动（如果容器/布局高度设置为自动，则不起作用）。")
    public void ScrollTo(int row, int col, boolean smooth) {
        if (isShowTable) {
            // The row and column must match the 1-based r{row}c{col} ids, where the header row is
            // row 1 when HasHead is on; smooth is inserted as true or false.
            webView.evaluateJavascript("scrollTo(" + row + "," + col + "," + smooth + ")", null);
        } else {
            throw new YailRuntimeError("ShowTable needed", "ScrollTo");
        }
    }

    @SimpleFunction(description = "在已显示的表格上立即设置样式（通过 javascript）。")
    public void SetStyleWithJs(String selector, String attribute, String value) {
        if (isShowTable) {
            // The assignment replaces each matched element's entire inline style with this single
            // declaration. The selector is placed inside single quotes, and the page HTML is then
            // sent to onSetClass again.
            String js = "document.querySelectorAll('" + selector + "').forEach(ele=>{ele.style = '" + attribute + ":" + value + "'});";
            js += "window.TableView.onSetClass(document.documentElement.outerHTML); ";
            webView.evaluateJavascript(js, null);
        } else {
            throw new YailRuntimeError("ShowTable needed", "SetStyleWithJs");
        }
    }

    @SimpleFunction(description = "在已显示的表格页面中运行 javascript，结果由 AfterRunJs 事件返回。")
    public void RunJs(String js) {
        if (isShowTable) {
            // WebView hands back the result as JSON text; for example, "1+1" yields 2 and a string
            // result arrives with quotes.
            webView.evaluateJavascript(js, new ValueCallback<String>() {
                @Override
                public void onReceiveValue(String value) {
                    AfterRunJs(value);
                }
            });
        } else {
            throw new YailRuntimeError("ShowTable needed", "RunJs");
        }
    }

    @SimpleEvent(description = "RunJs 运行完成时触发，result 为 javascript 的返回值（JSON 文本）。")
    public void AfterRunJs(String result) {
        EventDispatcher.dispatchEvent(this, "AfterRunJs", result);
    }

    @SimpleProperty(description = "表格页面的 HTML 源码。")
    public String SourceCode() {
        // Returns the page from the last ShowTable call, or the initial empty skeleton if
        // ShowTable has not run.
        return sourcecode;
    }


    ///////////////////////
    // Advanced Property //
    ///////////////////////
    @SimpleProperty(description = "单元格padding属性，如：3 or 3px。")
    public void CellPadding(String value) {
        // A bare number gets a px suffix, so "3" becomes "3px". The "th,td" selector is a separate
        // key added after the default "th" and "td" keys, so its rule is emitted later and
        // overrides the default 5px padding.
        if (!value.endsWith("px")) {
            value += "px";
        }
        addStyle("th,td", "padding", value);
    }

    @SimpleProperty(description = "表头背景颜色，如：red or #ccc。")
    public void HeadBgColor(String value) {
        addStyle("thead th", "background-color", value);
    }

    @SimpleProperty(description = "页脚背景颜色，如：red or #ccc。")
    public void FootBgColor(String value) {
        addStyle("tfoot tr", "background-color", value);
    }

    @SimpleProperty(description = "表格边框颜色，如：red or #ccc。")
    public void BorderColor(String value) {
        addStyle("th,td", "border-color", value);
    }

    @SimpleProperty(description = "表格是否有表头。")
    public void HasHead(boolean head) {
        // This value is read only when ShowTable builds the markup.
        hasHead = head;
    }

    @SimpleProperty(description = "表格是否有页脚。")
    public void HasFoot(boolean foot) {
        hasFoot = foot;
    }

    @SimpleProperty(description = "表格边框宽度，如：1 or 1px。")
    public void BorderWidth(String value) {
        if (!value.endsWith("px")) {
            value += "px";
        }
        addStyle("th,td", "border-width", value);
    }

    @SimpleProperty(description = "字体大小，如：14 or 14px。")
    public void FontSize(String value) {
        if (!value.endsWith("px")) {
            value += "px";
        }
        addStyle("th,td", "font-size", value);
    }

    @DesignerProperty(defaultValue = "False", editorType = DesignerProperty.PROPERTY_TYPE_BOOLEAN)
    @SimpleProperty(category = PropertyCategory.APPEARANCE, userVisible = false)
    public void TransparentBackground(final boolean transp) {
        // Takes effect only on the next Init.
        transparentbg = transp;
    }


    ////////////
    // Private //
    ////////////

    private void basicStyle() {
        // Gives the table collapsed 1px black borders, full width, centred text and 5px cell
        // padding.
        addStyle("table", "border-collapse", "collapse");
        addStyle("table", "width", "100%");
        addStyle("th", "border", "1px solid black");
        addStyle("th", "text-align", "center");
        addStyle("th", "padding", "5px");
        addStyle("td", "border", "1px solid black");
        addStyle("td", "text-align", "center");
        addStyle("td", "padding", "5px");
    }

    private String buildClassString() {
        StringBuilder result = new StringBuilder();
        for (Iterator<String> iterator = CLASSES.keySet().iterator(); iterator.hasNext(); ) {
            String key = iterator.next();
            // Each entry becomes one statement; for example, {"tr": "odd"} yields
            // document.querySelectorAll("tr").forEach(ele=>ele.className="odd"), which replaces
            // the element's whole class attribute.
            result.append("document.querySelectorAll(\"").append(key).append("\").forEach(ele=>ele.className=\"")
                    .append(CLASSES.get(key)).append("\"); ");
        }
        return result.toString();
    }

    private void buildStyleString() {
        StringBuilder result = new StringBuilder();
        for (Iterator<String> iterator = STYLES.keySet().iterator(); iterator.hasNext(); ) {
            String key = iterator.next();
            result.append(key).append(" {");
            HashMap<String, String> style = STYLES.get(key);
            for (Iterator<String> propertyIterator = style.keySet().iterator(); propertyIterator.hasNext(); ) {
                String property = propertyIterator.next();
                // Properties with empty values are skipped, so setting a value to "" removes that
                // property from the output.
                if (!style.get(property).equals("")) {
                    result.append(property).append(":").append(style.get(property)).append(";");
                }
            }
            result.append("} ");
        }
        styleString = result.toString();
        styleString += styleSheet;
    }

    private void buildDataString() {
        StringBuilder result = new StringBuilder();
        result.append("<table onclick='tabClick();' id=table1>");
        // The header needs at least one row, and its column count comes from the first row.
        if (hasHead & DATAS.size() > 0) {
            result.append("<thead>");
            result.append("<tr id=tr1>");
            for (int j = 0; j < DATAS.get(0).size(); j++) {
                result.append("<th id=r").append(1).append("c").append(j + 1);
                result.append(">").append(DATAS.get(0).get(j)).append("</th>");
            }
            result.append("</tr>");
            result.append("</thead>");
        }
        result.append("<tbody>");
        // Ids use i+1, so they stay absolute row numbers. For example, with 5 rows and both head
        // and foot on, i runs from 1 to 3: rows 2 to 4 go in the body, row 1 goes in thead and row
        // 5 goes in tfoot.
        for (int i = (hasHead ? 1 : 0); i < (hasFoot ? DATAS.size() - 1 : DATAS.size()); i++) {
            result.append("<tr id=tr").append(i + 1).append(">");
            ArrayList<String> row = DATAS.get(i);
            for (int j = 0; j < row.size(); j++) {
                result.append("<td id=r").append(i + 1).append("c").append(j + 1);
                result.append(">").append(row.get(j)).append("</td>");
            }
            result.append("</tr>");
        }
        result.append("</tbody>");
        // The footer needs at least two rows. With exactly two rows and both flags on, row 1 is
        // the header, the body is empty and row 2 is the footer.
        if (hasFoot & DATAS.size() > 1) {
            result.append("<tfoot>");
            // Footer cells are td rather than th, so the scroll handler's td scan includes them.
            result.append("<tr id=tr").append(DATAS.size()).append(">");
            for (int j = 0; j < DATAS.get(DATAS.size() - 1).size(); j++) {
                result.append("<td id=r").append(DATAS.size()).append("c").append(j + 1);
                result.append(">").append(DATAS.get(DATAS.size() - 1).get(j)).append("</td>");
            }
            result.append("</tr>");
            result.append("</tfoot>");
        }
        result.append("</table>");
        dataString = result.toString();
    }

    ////////////////
    // Event Area //
    ////////////////


    @SimpleEvent(description = "当表格被点击时。")
    public void Click(String row, String col, String value) {
        // Row and column arrive as strings holding 1-based numbers.
        EventDispatcher.dispatchEvent(this, "Click", row, col, value);
    }

    @SimpleEvent(description = "当表格滚动时（如果容器/布局高度设置为自动则不起作用）。")
    public void OnScroll(String row, String col) {
        EventDispatcher.dispatchEvent(this, "OnScroll", row, col);
    }

    @SimpleEvent(description = "表格显示完成时（ShowTable 函数调用后触发）。")
    public void OnShowTable() {
        // Fired from onPageFinished on the UI thread once a page loaded by ShowTable or ClearTable
        // completes.
        EventDispatcher.dispatchEvent(this, "OnShowTable");
    }

    private String getFullPath(String filename) {
        filename = filename.replaceAll("file://", "");
        String result = filename;
        if (filename.startsWith("//")) {
            filename = filename.substring(2);
            // In the companion app the asset is linked from the external files directory, and the
            // folder layout differs from API level 29 on.
            if (ReplForm.class.isInstance(form)) {
                String externalDir = context.getExternalFilesDir(null).getPath();
                if (Build.VERSION.SDK_INT >= 29) {
                    result = externalDir + "/assets/" + filename;
                } else {
                    result = externalDir + "/AppInventor/assets/" + filename;
                }
            } else {
                // In a built app the asset is copied into the internal files directory, and the
                // link points at that copy.
                result = context.getFilesDir().getPath() + "/" + filename;
                try {
                    InputStream in = form.openAsset(filename);
                    FileUtil.writeStreamToFile(in, result);
                } catch (IOException e) {
                    // a missing asset is ignored; the link still points at the target path
                }
            }
        } else {
            // Any path outside /storage/emulated/ counts as relative to the app's external files
            // directory, so "css/a.css" becomes <external files dir>/css/a.css.
            if (!result.startsWith("/storage/emulated/")) {
                if (result.startsWith("/")) {
                    result = context.getExternalFilesDir(null).getPath() + result;
                } else {
                    result = context.getExternalFilesDir(null).getPath() + "/" + result;
                }
            }
        }
        return "file://" + result;
    }
}
