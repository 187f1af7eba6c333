/*
 * Draws ECharts charts inside an App Inventor arrangement by hosting a WebView that loads a
 * bundled theme page and then runs one chart call built as JavaScript text. Init puts a new
 * WebView into the layout. Each chart method writes its call into the shared js field and calls
 * showChart, which checks the platform and reloads the theme page. When loading finishes, the page
 * client sets the yAxisMin, showValue and animation globals and then evaluates js. Property
 * setters change that shared state and redraw once Init has run, and GenerateImage writes Base64
 * image text to a file.
 */
package cn.telralix.ECharts;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.Log;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.google.appinventor.components.annotations.DesignerComponent;
import com.google.appinventor.components.annotations.DesignerProperty;
import com.google.appinventor.components.annotations.PropertyCategory;
import com.google.appinventor.components.annotations.SimpleEvent;
import com.google.appinventor.components.annotations.SimpleFunction;
import com.google.appinventor.components.annotations.SimpleObject;
import com.google.appinventor.components.annotations.SimpleProperty;
import com.google.appinventor.components.annotations.UsesAssets;
import com.google.appinventor.components.common.ComponentCategory;
import com.google.appinventor.components.runtime.AndroidNonvisibleComponent;
import com.google.appinventor.components.runtime.Component;
import com.google.appinventor.components.runtime.ComponentContainer;
import com.google.appinventor.components.runtime.EventDispatcher;
import com.google.appinventor.components.runtime.HVArrangement;
import com.google.appinventor.components.runtime.util.YailList;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Base64;

/**
 * showChart loads "<theme>.html" from the extension assets, so every name in themes needs a
 * matching html entry in the UsesAssets list below.
 */
@DesignerComponent(
        version = 2,
        versionName = "2.0",
        iconName = "aiwebres/pie-chart.png",
        category = ComponentCategory.EXTENSION,
        nonVisible = true,
        description = "使用AppInventor2布局进行展示的图表拓展，基于<a href=\"https://echarts.apache.org/\" target=\"_blank\">ECharts</a>强大的js图表库开发。内置柱状/折线/饼图/条形/堆叠/面积/环形/玫瑰/漏斗/散点/气泡/雷达/热力/K线/进度环/桑基/仪表等常用图表，并提供通用 Option 接口绘制任意图表。",
        helpUrl = "https://www.chartsite.example/reference/extensions/ECharts.html")
@SimpleObject(external = true)
@UsesAssets(
        fileNames = "chart.js,dark.html,dark.js,"
                + "default.html,echarts.min.js,infographic.html,infographic.js,macarons.html,macarons.js,"
                + "roma.html,roma.js,shine.html,shine.js,vintage.html,vintage.js,"
                + "echarts-gl.min.js,")

public class ECharts extends AndroidNonvisibleComponent implements Component {

    /**
     * Component name reported in every error event raised by formError.
     */
    private static final String NAME = "ECharts";
    private static final String LOG_TAG = "ECharts";
    /**
     * Message sent by showChart, with error number 999, when the platform check failed.
     */
    private static final String PLATFORM_ERROR = "温馨提示: 此组件仅限 https://www.chartsite.example 平台使用！访问网址，联系客服可购买无限制版本。";

    Activity activity;
    /**
     * Last chart call text. It is replayed on every page load, so a theme or property change
     * redraws the same chart. It stays empty until a chart method runs.
     */
    private String js = "";
    WebView webView;
    String imagePath;
    Context context;
    /**
     * One-based index into themes. ThemeIndex keeps it within 1 to 7, and the default of 1 selects
     * "default".
     */
    private int theme = 1;
    private HVArrangement layout = null;
    /**
     * Order matches the ThemeIndex numbering, so index 2 loads dark.html.
     */
    private String[] themes = {"default", "dark", "macarons", "roma", "shine", "vintage", "infographic"};
    /**
     * Kept as text and spliced into JavaScript unquoted, so "null" becomes a JS null and "5"
     * becomes the number 5.
     */
    private String yAxisMin = "null";
    private boolean valueVisible = true;
    private boolean animation = false;
    /**
     * Read only inside Init, when the WebView is created.
     */
    boolean transparentbg = false;

    WebViewClient webViewClient = new WebViewClient() {
        @Override
        public void onPageFinished(WebView view, String url) {
            // The globals are set before runjs so the chart function sees them. With the defaults
            // the text is "yAxisMin=null; showValue=true; animation=false;".
            webView.evaluateJavascript("yAxisMin=" + yAxisMin + "; showValue=" + valueVisible + "; animation=" + animation + ";", null);
            runjs();
        }
    };

    /**
     * Computed once in the constructor. After that, every chart draw depends on it.
     */
    private boolean isPlatformValid = false;

    public ECharts(ComponentContainer container) {
        super(container.$form());
        activity = container.$context();
        context = container.$context();
        
        // 平台验证
        isPlatformValid = checkPlatformValidity();
        
        Log.d(LOG_TAG, "ECharts extension Created");
    }

    /**
     * Reads the static field by reflection, so there is no compile-time dependency. A missing
     * class or field, or a non-String value (a ClassCastException), lands in the catch and gives
     * false, and so does a null value.
     */
    private boolean checkPlatformValidity() {
        try {
            // 检查YaVersion.RENDEZVOUS_SERVER字段
            Class<?> yaVersionClass = Class.forName("com.google.appinventor.components.common.YaVersion");
            java.lang.reflect.Field rendezvousServerField = yaVersionClass.getField("RENDEZVOUS_SERVER");
            String rendezvousServer = (String) rendezvousServerField.get(null);
            
            if (rendezvousServer != null && rendezvousServer.contains("chartsite.example")) {
                Log.i(LOG_TAG, "平台验证通过: " + rendezvousServer);
                return true;
            } else {
                Log.e(LOG_TAG, "平台验证失败: " + rendezvousServer);
                return false;
            }
        } catch (Exception e) {
            Log.e(LOG_TAG, "平台验证异常: " + e.getMessage(), e);
            return false;
        }
    }

    /**
     * Every error uses event code 3300. errorNumber tells the cases apart: 999 for a failed
     * platform check, -2 for a theme page that cannot be resolved, -1 for an image write failure.
     */
    protected void formError(String functionName, int errorNumber, String message) {
        form.dispatchErrorOccurredEvent(this, functionName, 3300,
                errorNumber, NAME, message);

    }

    /**
     * Must run before any chart method, property redraw or SaveImage, because webView is only
     * created here. Calling it again removes every child of the arrangement and replaces the
     * WebView. The old js text is not drawn again until the next chart call or property change.
     */
    @SimpleFunction(description = "图表拓展初始化。参数是布局对象，指示图表显示的位置。")
    public void Init(HVArrangement layout) {
        this.layout = layout;
        ViewGroup view = (ViewGroup) layout.getView();
        view.removeAllViews();
        webView = new WebView(activity);
        // Transparency is applied only here, so TransparentBackground set after Init takes effect
        // only on the next Init.
        if (transparentbg) {
            // 将webView本身设置为透明
            webView.setBackgroundColor(Color.TRANSPARENT);
            // 让webView的背景透明
            Drawable bg = webView.getBackground();
            if (bg != null) {
                bg.setAlpha(0);
            }
        }
        view.addView(webView);
    }

    /**
     * Reloads the whole page on each call. The chart itself is drawn later, in onPageFinished, not
     * here.
     */
    private void showChart() {
        if (!isPlatformValid) {
            formError("showChart", 999, PLATFORM_ERROR);
            return;
        }
        
        // The client, settings and interface are set again on every call. The interface exposes a
        // JsObject to page scripts under the name ECHARTS.
        webView.setWebViewClient(webViewClient);
        webView.getSettings().setAllowFileAccess(true);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.addJavascriptInterface(new JsObject(this), "ECHARTS");
        try {
            // theme - 1 maps 1..7 to array slots 0..6, so theme 3 loads "macarons.html". An
            // IOException while resolving the asset path becomes error -2.
            webView.loadUrl(form.getAssetPathForExtension(this, themes[theme - 1] + ".html"));
        } catch (IOException e) {
            formError("showChart", -2, e.getMessage());
        }
    }

    @SimpleFunction(description = "画柱状图。title：标题，文本； legends: 图例，列表； labels: 标签，列表; datas: 数据，二维列表。")
    public void Bar(String title, YailList legends, YailList labels, YailList datas) {
        // The title goes through jsStr, and each list is written as a JSON array by toJSONString,
        // giving bar('title',[...],[...],[[...]]);.
        js = "bar(" + jsStr(title) + "," + legends.toJSONString() + "," + labels.toJSONString() + "," + datas.toJSONString() + ");";
        showChart();
    }

    @SimpleFunction(description = "画折线图。title：标题，文本； legends: 图例，列表； labels: 标签，列表; datas: 数据，二维列表；smooth：是否平滑。")
    public void Line(String title, YailList legends, YailList labels, YailList datas, boolean smooth) {
        // smooth is appended as the bare literal true or false.
        js = "line(" + jsStr(title) + "," + legends.toJSONString() + "," + labels.toJSONString() + "," + datas.toJSONString() + "," + smooth + ");";
        showChart();
    }

    @SimpleFunction(description = "画饼图。title：标题，文本； radius：半径，列表，如['33%','60%']-空心饼图，['60%']-实心饼图；" +
            " data：{value,name}字典列表，例如 [ { value: 484, name: '项目1' },{ value: 300, name: '项目2' } ]")
    public void Pie(String title, YailList radius, YailList data) {
        // radius is passed through as a JSON array, for example ["33%","60%"] for a hollow pie.
        js = "pie(" + jsStr(title) + "," + radius.toJSONString() + "," + data.toJSONString() + ");";
        showChart();
    }

    @SimpleFunction(description = "画仪表图。startAngle：起始角度； endAngle：结束角度； min：最小值； max：最大值； value：当前值。")
    public void Gauge(int startAngle, int endAngle, int min, int max, float value) {
        // Numbers are concatenated directly. A value of 12.5 appears as 12.5, and the ints appear
        // without a decimal point.
        js = "gauge(" + startAngle + "," + endAngle + "," + min + "," + max + "," + value + ");";
        showChart();
    }

    // 将Java String安全转义后嵌入JS字符串字面量
    private String jsStr(String s) {
        // Backslashes are escaped first, so the backslashes added for quotes are not doubled
        // again. For example, a'b\c becomes 'a\'b\\c', LF becomes \n and CR is dropped. Null gives
        // an empty literal.
        if (s == null) return "''";
        return "'" + s.replace("\\", "\\\\").replace("'", "\\'").replace("\n", "\\n").replace("\r", "") + "'";
    }

    @SimpleFunction(description = "画条形图(横向柱状图)。title：标题； legends：图例，列表； labels：标签，列表； datas：数据，二维列表(每行对应一个图例)。")
    public void BarH(String title, YailList legends, YailList labels, YailList datas) {
        js = "barh(" + jsStr(title) + "," + legends.toJSONString() + "," + labels.toJSONString() + "," + datas.toJSONString() + ");";
        showChart();
    }

    @SimpleFunction(description = "画堆叠柱状图。title：标题； legends：图例，列表； labels：标签，列表； datas：数据，二维列表(每行对应一个图例，按标签堆叠)。")
    public void StackedBar(String title, YailList legends, YailList labels, YailList datas) {
        js = "stackedBar(" + jsStr(title) + "," + legends.toJSONString() + "," + labels.toJSONString() + "," + datas.toJSONString() + ");";
        showChart();
    }

    @SimpleFunction(description = "画面积图。title：标题； legends：图例，列表； labels：标签，列表； datas：数据，二维列表。")
    public void Area(String title, YailList legends, YailList labels, YailList datas) {
        js = "area(" + jsStr(title) + "," + legends.toJSONString() + "," + labels.toJSONString() + "," + datas.toJSONString() + ");";
        showChart();
    }

    @SimpleFunction(description = "画堆叠面积图。title：标题； legends：图例，列表； labels：标签，列表； datas：数据，二维列表(按标签堆叠)。")
    public void StackedArea(String title, YailList legends, YailList labels, YailList datas) {
        js = "stackedArea(" + jsStr(title) + "," + legends.toJSONString() + "," + labels.toJSONString() + "," + datas.toJSONString() + ");";
        showChart();
    }

    @SimpleFunction(description = "画环形图。title：标题； data：{value,name}字典列表，例如 [{value:484,name:'项目1'},{value:300,name:'项目2'}]。")
    public void Doughnut(String title, YailList data) {
        js = "doughnut(" + jsStr(title) + "," + data.toJSONString() + ");";
        showChart();
    }

    @SimpleFunction(description = "画玫瑰图(南丁格尔图)。title：标题； data：{value,name}字典列表。")
    public void Rose(String title, YailList data) {
        js = "rose(" + jsStr(title) + "," + data.toJSONString() + ");";
        showChart();
    }

    @SimpleFunction(description = "画漏斗图。title：标题； data：{value,name}字典列表。")
    public void Funnel(String title, YailList data) {
        js = "funnel(" + jsStr(title) + "," + data.toJSONString() + ");";
        showChart();
    }

    @SimpleFunction(description = "画散点图。title：标题； legends：图例，列表； datas：三维列表——每个图例一组点，每个点为[x,y]，如 [ [[10,20],[15,25]] ]。")
    public void Scatter(String title, YailList legends, YailList datas) {
        js = "scatter(" + jsStr(title) + "," + legends.toJSONString() + "," + datas.toJSONString() + ");";
        showChart();
    }

    @SimpleFunction(description = "画气泡图。title：标题； legends：图例，列表； datas：三维列表——每个图例一组点，每个点为[x,y,大小]。")
    public void Bubble(String title, YailList legends, YailList datas) {
        js = "bubble(" + jsStr(title) + "," + legends.toJSONString() + "," + datas.toJSONString() + ");";
        showChart();
    }

    @SimpleFunction(description = "画雷达图。title：标题； indicators：维度，列表——每项为[名称,最大值]，如 [['销量',100],['服务',100]]； legends：图例，列表； datas：二维列表(每行一个图例，数值顺序对应 indicators)。")
    public void Radar(String title, YailList indicators, YailList legends, YailList datas) {
        js = "radar(" + jsStr(title) + "," + indicators.toJSONString() + "," + legends.toJSONString() + "," + datas.toJSONString() + ");";
        showChart();
    }

    @SimpleFunction(description = "画热力图。title：标题； xLabels：X轴类目，列表； yLabels：Y轴类目，列表； datas：二维列表——每项为[x下标,y下标,数值]。")
    public void Heatmap(String title, YailList xLabels, YailList yLabels, YailList datas) {
        js = "heatmap(" + jsStr(title) + "," + xLabels.toJSONString() + "," + yLabels.toJSONString() + "," + datas.toJSONString() + ");";
        showChart();
    }

    @SimpleFunction(description = "画K线图(蜡烛图)。title：标题； labels：日期类目，列表； datas：二维列表——每项为[开盘,收盘,最低,最高]。")
    public void Candlestick(String title, YailList labels, YailList datas) {
        js = "candlestick(" + jsStr(title) + "," + labels.toJSONString() + "," + datas.toJSONString() + ");";
        showChart();
    }

    @SimpleFunction(description = "画进度环(百分比仪表)。title：标题； value：进度值，0~100。")
    public void Progress(String title, float value) {
        // Java float formatting is used, so a value of 40 is written as 40.0.
        js = "progress(" + jsStr(title) + "," + value + ");";
        showChart();
    }

    @SimpleFunction(description = "画桑基图(流向图)。title：标题； nodes：节点名称，列表，如 ['A','B','C']； links：二维列表——每项为[来源,目标,数值]，如 [['A','B',5]]。")
    public void Sankey(String title, YailList nodes, YailList links) {
        js = "sankey(" + jsStr(title) + "," + nodes.toJSONString() + "," + links.toJSONString() + ");";
        showChart();
    }

    @SimpleFunction(description = "通用：直接传入 ECharts 配置(option)的 JSON 文本，可绘制任意图表(树图/旭日/词云/地图/自定义等)。可从 echarts.apache.org 官网示例复制 option。")
    public void Option(String option) {
        // Null or blank text is ignored, which keeps the previous chart in js.
        if (option == null || option.trim().isEmpty()) return;
        // The option text is spliced unquoted, so it must already be a valid JavaScript expression
        // such as an object literal.
        js = "rawOption(" + option + ");";
        showChart();
    }


    private void runjs() {
        // Runs whatever js holds at load time. Before any chart method has run, that is an empty
        // string.
        webView.evaluateJavascript(js, null);
    }

    @SimpleFunction(description = "将图表作为图像保存到 ASD 目录。")
    public void SaveImage(String imageName) {
        imagePath = imageName;
        // Only one leading slash is removed, so "/a.png" becomes "a.png" and "//a.png" becomes
        // "/a.png".
        if (imagePath.startsWith("/")) imagePath = imagePath.substring(1);//路径不以"/"开始
        // The name is stored in imagePath before the page's getDataURL function is invoked.
        webView.evaluateJavascript("getDataURL();", null);
    }

    @SimpleEvent(description = "图片保存完成时触发，参数为图片路径（保存失败时不触发）")
    public void ImageSaved(String imagePath) {
        EventDispatcher.dispatchEvent(this, "ImageSaved", "file://" + imagePath);
    }

    @SimpleEvent(description = "图表被点击时触发。参数 legend: 当前被点击的图例； label: 当前被点击的标签; data: 当前被点击的数据。")
    public void Clicked(String legend, String label, String value) {
        EventDispatcher.dispatchEvent(this, "Clicked", legend, label, value);
    }

    @SimpleProperty(description = "主题设置，数字：1 default, 2 dark, 3 macarons, 4 roma, 5 shine, 6 vintage, 7 infographic")
    public void ThemeIndex(int t) {
        // Out-of-range input is clamped: 0 becomes 1 and 9 becomes 7. It redraws only after Init
        // has set layout.
        if (t < 1) t = 1;
        this.theme = t > 7 ? 7 : t;
        if (this.layout != null) {
            this.showChart();
        }
    }

    @SimpleProperty(description = "Y轴刻度最小显示值：一个数字 - Y轴从该数字开始，或 'dataMin' - 取数据中最小值 或 'null' - 自动计算")
    public void YAxisMin(String yAxisMin) {
        // The new value reaches the page on the next load, when onPageFinished writes it into the
        // yAxisMin global.
        this.yAxisMin = yAxisMin;
        if (this.layout != null) {
            this.showChart();
        }
    }

    @SimpleProperty(description = "是否显示数字提示。")
    public void ShowValue(boolean valueVisible) {
        this.valueVisible = valueVisible;
        if (this.layout != null) {
            this.showChart();
        }
    }

    @SimpleProperty(description = "动画是否开启。")
    public void ShowAnimation(boolean animation) {
        this.animation = animation;
        if (this.layout != null) {
            this.showChart();
        }
    }

    // 背景透明属性，必须在Init之前设置有效
    @DesignerProperty(editorType = DesignerProperty.PROPERTY_TYPE_BOOLEAN, defaultValue = "False")
    @SimpleProperty(
            description = "背景是否透明，需在Init初始化之前设置。", category = PropertyCategory.APPEARANCE, userVisible = false)
    public void TransparentBackground(boolean transp) {
        // Only stores the flag. Init reads it when building the WebView.
        transparentbg = transp;
    }

    /**
     * 生成图片
     */
    public boolean GenerateImage(String imgStr, String imgFilePath) {
        // Null input returns false without raising an error event.
        if (imgStr == null)
            return false;
        // The basic decoder rejects characters outside the Base64 alphabet. Text with a
        // "data:image/png;base64," prefix fails, and that becomes error -1 and false.
        Base64.Decoder decoder = Base64.getDecoder();
        try {
            byte[] b = decoder.decode(imgStr);
            for (int i = 0; i < b.length; ++i) {
                if (b[i] < 0) {
                    b[i] += 256;
                }
            }
            // Creates the file, or truncates an existing one, at imgFilePath. Parent directories
            // must already exist, or the constructor throws into the catch.
            OutputStream out = new FileOutputStream(imgFilePath);
            out.write(b);
            out.flush();
            out.close();
            return true;
        } catch (Exception e) {
            formError("GenerateImage", -1, e.getMessage());
            return false;
        }
    }

    // 应用专属外部存储目录(ASD)路径
    public String asd() {
        String realpath = "";
        // From API 29 the app-specific external directory is returned as is. Older versions append
        // /AppInventor, so ".../files" becomes ".../files/AppInventor".
        if (Build.VERSION.SDK_INT >= 29) {
            realpath = context.getExternalFilesDir(null).getPath();
        } else {
            realpath = context.getExternalFilesDir(null).getPath() + "/AppInventor";
        }
        return realpath;
    }
}
