/*
 * Shows an echarts-gl chart inside an App Inventor arrangement through a WebView. Init puts a
 * fresh WebView into the arrangement. Each chart function stores one JavaScript call in js and
 * then calls showChart, which checks the platform flag, enables JavaScript and file access,
 * registers the bridge as ECHARTS3D and loads the themed HTML asset. When the page finishes
 * loading, onPageFinished sets the yAxisMin, showValue and animation globals and then runs js.
 * Only the latest stored call survives, so each property reload after Init redraws that last
 * chart.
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

/**
 * ECharts3D - 3D图表拓展组件 v2.0
 * v2.0: 参数化扩展——内置 3D 曲面 / 3D 柱状图 / 3D 散点图 / 3D 折线，
 *       并提供通用 Option 接口直接传 ECharts 配置(可绘制任意3D图表：地球/3D地图/GL关系图等)
 * 基于 echarts-gl 开发
 */
@DesignerComponent(
        version = 2,
        versionName = "2.0",
        description = "使用AppInventor2布局进行展示的3D图表拓展，基于<a href=\"https://echarts.apache.org/\" target=\"_blank\">ECharts</a>的 echarts-gl 开发。"
                + "v2.0 起内置3D曲面、3D柱状图、3D散点图、3D折线图，"
                + "并提供通用 Option 接口绘制任意3D图表(地球/3D地图/GL关系图等)。",
        category = ComponentCategory.EXTENSION,
        nonVisible = true,
        helpUrl = "https://www.charts-platform.example/reference/extensions/ECharts.html#ECharts3D",
        iconName = "aiwebres/pie3d-chart.png")
@SimpleObject(external = true)
public class ECharts3D extends AndroidNonvisibleComponent implements Component {

    private final static String LOG_TAG = "ECharts3D";
    private static final String NAME = "ECharts3D";
    private static final String PLATFORM_ERROR = "温馨提示: 此组件仅限 https://www.charts-platform.example 平台使用！访问网址，联系客服可购买无限制版本。";

    Activity activity;
    Context context;

    /**
     * Relative file name set by SaveImage; the bridge's getDataURL joins it to asd() to build the
     * output path.
     */
    String imagePath;
    /**
     * Last chart request as a JavaScript statement; while it is still empty, a reload triggered by
     * a property setter evaluates an empty script.
     */
    private String js = "";
    /**
     * One-based theme number; showChart reads themes[theme - 1], and ThemeIndex keeps the value
     * between 1 and 7 to match the seven names.
     */
    private int theme = 1;
    private HVArrangement layout = null;
    /**
     * Each name is also an HTML asset name, e.g. "dark" loads dark.html.
     */
    private String[] themes = {"default", "dark", "macarons", "roma", "shine", "vintage", "infographic"};
    /**
     * Kept as text and inserted verbatim into JavaScript source, so the default "null" becomes the
     * JavaScript null and "3" becomes a number.
     */
    private String yAxisMin = "null";
    private boolean valueVisible = true;        // 内置图表是否显示数字提示
    private boolean animation = false;          // 动画是否开启。
    /**
     * Created only by Init; showChart, runjs and SaveImage all need Init to have run first.
     */
    WebView webView;
    /**
     * Read only in Init, so it affects a WebView only if set before that WebView is created.
     */
    boolean transparentbg = false; // 透明背景,可以看到其后的容器内容

    /**
     * Runs after every page load that showChart starts; the globals are set before runjs so the
     * chart function sees current settings, e.g. with defaults "yAxisMin=null; showValue=true;
     * animation=false;".
     */
    WebViewClient webViewClient = new WebViewClient() {
        @Override
        public void onPageFinished(WebView view, String url) {
            Log.d(LOG_TAG, "onPageFinished");
            webView.evaluateJavascript("yAxisMin=" + yAxisMin + "; showValue=" + valueVisible + "; animation=" + animation + ";", null);
            runjs();
        }
    };

    /**
     * Computed once in the constructor and checked on every showChart call.
     */
    private boolean isPlatformValid = false;

    public ECharts3D(ComponentContainer container) {
        super(container.$form());
        activity = container.$context();
        context = container.$context();
        // 只在平台验证时初始化，不进行其他处理
        isPlatformValid = checkPlatformValidity();
        Log.d(LOG_TAG, NAME + " extension Created");
    }

    /**
     * 验证平台有效性
     * 检查 YaVersion.RENDEZVOUS_SERVER 是否包含平台域名
     */
    private boolean checkPlatformValidity() {
        // Any failure, such as a missing class or field or a non-String value, lands in the catch
        // and yields false.
        try {
            // 使用反射访问 YaVersion.RENDEZVOUS_SERVER 常量
            Class<?> yaVersionClass = Class.forName("com.google.appinventor.components.common.YaVersion");
            java.lang.reflect.Field rendezvousServerField = yaVersionClass.getField("RENDEZVOUS_SERVER");
            String rendezvousServer = (String) rendezvousServerField.get(null);

            // 检查是否包含平台域名
            if (rendezvousServer != null && rendezvousServer.contains("charts-platform.example")) {
                Log.i(LOG_TAG, "平台验证通过: " + rendezvousServer);
                return true;
            } else {
                Log.e(LOG_TAG, "平台验证失败: " + rendezvousServer);
                return false;
            }
        } catch (Exception e) {
            // 如果无法获取或验证，默认为无效
            Log.e(LOG_TAG, "平台验证异常: " + e.getMessage(), e);
            return false;
        }
    }

    /**
     * 上报平台错误信息
     *
     * @param functionName 功能名称
     * @param errorNumber 原始错误码
     * @param message 错误信息
     */
    protected void formError(String functionName, int errorNumber, String message) {
        // Every error goes out under code 3300 with errorNumber as the second number: 999 for
        // platform, -2 for asset lookup, -1 for image writing.
        form.dispatchErrorOccurredEvent(this, functionName, 3300, errorNumber, NAME, message);
    }

    @SimpleFunction(description = "layout: where the chart to be shown")
    public void Init(HVArrangement layout) {
        this.layout = layout;
        ViewGroup viewGroup = (ViewGroup) layout.getView();
        // Clearing the children first means a second Init replaces the earlier WebView instead of
        // stacking a second one.
        viewGroup.removeAllViews();
        webView = new WebView(activity);
        if (transparentbg) {
            webView.setBackgroundColor(Color.TRANSPARENT);
            Drawable bkg = webView.getBackground();
            if (bkg != null) {
                bkg.setAlpha(0); // a value between 0 (completely transparent) and 255 (completely opaque)
            }
        }
        viewGroup.addView(webView);
    }

    private void showChart() {
        // With an invalid platform, every chart function, and every property reload after Init,
        // stops here with error 999 and loads nothing.
        if (!isPlatformValid) {
            formError("showChart", 999, PLATFORM_ERROR);
            return;
        }
        webView.setWebViewClient(webViewClient);
        webView.getSettings().setAllowFileAccess(true);
        webView.getSettings().setJavaScriptEnabled(true);
        // Exposes the bridge's getDataURL and clicked methods to page scripts under the name
        // ECHARTS3D; this runs again on every showChart call.
        webView.addJavascriptInterface(new JsObject(this), "ECHARTS3D");
        try {
            // Example: theme 2 loads dark.html from this extension's assets; an IOException from
            // the path lookup reports -2.
            webView.loadUrl(form.getAssetPathForExtension(this, themes[theme - 1] + ".html"));
        } catch (IOException e) {
            formError("showChart", -2, e.getMessage());
        }
    }

    private void runjs() {
        // The callback is null, so whatever the script returns is discarded.
        webView.evaluateJavascript(js, null);
    }

    @SimpleFunction(description = "根据数据点画3D曲面·简单曲面。第一个参数：标题。第二个参数：[x,y,z]三元素列表的列表，例如 [ [-5, -5, 0.5], [-4, -5, 0.6], ... ]")
    public void SimpleSurface(String title, YailList data) {
        // The list is serialized as JSON array text, e.g. [[-5,-5,0.5],[-4,-5,0.6]]; the null
        // third argument selects the point form over the equation form.
        js = "simple_surface(" + jsStr(title) + "," + data.toJSONString() + ", null);";
        showChart();
    }

    @SimpleFunction(description = "根据坐标方程式画3D曲面·简单曲面。第一个参数：标题。第二个参数：坐标方程式JSON字符串，详见帮助文档。")
    public void SimpleSurfaceWithEquation(String title, String equationJsonStr) {
        // The equation text goes into the call unquoted, so it must already be a valid JavaScript
        // expression.
        js = "simple_surface(" + jsStr(title) + ",null," + equationJsonStr + ");";
        showChart();
    }

    /* JS字符串字面量安全转义(转义 \、单引号、换行，去掉回车) */
    private String jsStr(String s) {
        // Backslashes are doubled before quotes and newlines are escaped, so the added escapes are
        // not doubled again; null gives '', and It's gives 'It\'s'.
        if (s == null) return "''";
        return "'" + s.replace("\\", "\\\\")
                .replace("'", "\\'")
                .replace("\n", "\\n")
                .replace("\r", "") + "'";
    }

    /* ===== v2.0 内置3D图表: 封装为JS函数调用(被HTML暴露) ===== */

    @SimpleFunction(description = "画3D柱状图。title：标题； xLabels：X轴类目，列表； yLabels：Y轴类目，列表； datas：二维列表——每项为[x下标,y下标,数值]，柱高按数值着色。")
    public void Bar3D(String title, YailList xLabels, YailList yLabels, YailList datas) {
        // Argument order is title, X categories, Y categories, then the [x index, y index, value]
        // triples, all as JSON text.
        js = "bar3d(" + jsStr(title) + "," + xLabels.toJSONString() + "," + yLabels.toJSONString()
                + "," + datas.toJSONString() + ");";
        showChart();
    }

    @SimpleFunction(description = "画3D散点图。title：标题； datas：二维列表——每项为[x,y,z]，按 z 值着色。")
    public void Scatter3D(String title, YailList datas) {
        js = "scatter3d(" + jsStr(title) + "," + datas.toJSONString() + ");";
        showChart();
    }

    @SimpleFunction(description = "画3D折线图。title：标题； datas：二维列表——每项为[x,y,z]，按顺序连成一条空间折线。")
    public void Line3D(String title, YailList datas) {
        js = "line3d(" + jsStr(title) + "," + datas.toJSONString() + ");";
        showChart();
    }

    @SimpleFunction(description = "通用3D：直接传入 ECharts 配置(option)的 JSON 文本，可绘制任意3D图表(地球/3D地图/GL关系图/飞线等)。可从 echarts.apache.org GL 示例复制 option。")
    public void Option(String option) {
        // Null or blank input returns early, leaving js and the current chart unchanged.
        if (option != null && !option.trim().isEmpty()) {
            // The option text is inserted unquoted, so it must be a JavaScript object literal such
            // as {"series":[]}.
            js = "rawOption3D(" + option + ");";
            showChart();
        }
    }

    @SimpleFunction(description = "将图表作为图像保存到 ASD 目录。")
    public void SaveImage(String imageName) {
        imagePath = imageName;
        // Drops at most one leading slash, e.g. "/a/b.png" becomes "a/b.png", because the bridge
        // adds its own "/" after asd().
        if (imagePath.startsWith("/")) {
            imagePath = imagePath.substring(1);
        }
        Log.d(LOG_TAG, "SaveImage filename:" + imageName);
        // Writes nothing here; the file is written by the bridge's getDataURL through
        // GenerateImage, using the imagePath stored above.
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
        // Clamps the input: 0 or below gives 1, above 7 gives 7, so 9 loads infographic.html.
        theme = (t > 0) ? ((t > 7) ? 7 : t) : 1;
        if (layout != null) {
            showChart();
        }
    }

    @SimpleProperty(description = "Y轴刻度最小显示值：一个数字 - Y轴从该数字开始，或 'dataMin' - 取数据中最小值 或 'null' - 自动计算")
    public void YAxisMin(String yAxisMin) {
        this.yAxisMin = yAxisMin;
        // These setters reload the chart right away once Init has run; before Init, no reload takes place.
        if (layout != null) {
            showChart();
        }
    }

    @SimpleProperty(description = "是否显示数字提示。")
    public void ShowValue(boolean valueVisible) {
        this.valueVisible = valueVisible;
        if (layout != null) {
            showChart();
        }
    }

    @SimpleProperty(description = "动画是否开启。")
    public void ShowAnimation(boolean animation) {
        this.animation = animation;
        if (layout != null) {
            showChart();
        }
    }

    @DesignerProperty(defaultValue = "False", editorType = "boolean")
    @SimpleProperty(description = "背景是否透明，需在Init初始化之前设置。", category = PropertyCategory.APPEARANCE, userVisible = false)
    public void TransparentBackground(boolean transp) {
        // Stores the flag without any reload; only the next Init reads it.
        this.transparentbg = transp;
    }

    /* 根据base64图像数据生成图像文件 */
    public boolean GenerateImage(String imgStr, String imgFilePath) {
        if (imgStr == null) {
            return false;
        }
        // Malformed Base64 throws IllegalArgumentException, which the catch reports as error -1
        // with a false result.
        java.util.Base64.Decoder decoder = java.util.Base64.getDecoder();
        try {
            // 解码
            byte[] b = decoder.decode(imgStr);
            // 处理数据
            for (int i = 0; i < b.length; ++i) {
                if (b[i] < 0) {
                    b[i] += 256;
                }
            }
            // 写入文件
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

    // 返回应用专属(ASD)目录路径
    public String asd() {
        String filepath;
        // From Android 10 (Q) on, the app's external files directory is used as is; before that,
        // "/AppInventor" is appended to it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            filepath = context.getExternalFilesDir(null).getPath();
        } else {
            filepath = context.getExternalFilesDir(null).getPath() + "/AppInventor";
        }
        return filepath;
    }
}
