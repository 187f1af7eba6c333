/*
 * Receives calls from chart page scripts and sends them on to either an ECharts or an ECharts3D
 * component. Each constructor fills exactly one parent, and is3D selects that parent. getDataURL
 * turns a PNG data URL into a file through the parent's asd, imagePath and GenerateImage. Both
 * annotated methods post the component events to the UI thread.
 */
package cn.telralix.ECharts;

import android.app.Activity;
import android.webkit.JavascriptInterface;

public class JsObject {
    // 支持3D扩展: 持有 ECharts(2D) 或 ECharts3D(3D) 的父组件
    private final ECharts parent;
    private final ECharts3D parent3D;
    private final Activity activity;
    /**
     * Fixed at construction; every method branches on it, because the unused parent field is null.
     */
    private final boolean is3D;

    public JsObject(ECharts eCharts) {
        parent = eCharts;
        parent3D = null;
        activity = eCharts.activity;
        is3D = false;
    }

    public JsObject(ECharts3D eCharts3D) {
        parent = null;
        parent3D = eCharts3D;
        activity = eCharts3D.activity;
        is3D = true;
    }

    @JavascriptInterface
    public void getDataURL(final String dataURL) {
        // Example: asd() "/storage/x" and imagePath "c.png" give "/storage/x/c.png".
        String filepath = is3D ? parent3D.asd() + "/" + parent3D.imagePath
                : parent.asd() + "/" + parent.imagePath;
        // 真正的图像数据需要去除开头: "data:image/png;base64,"
        String base64Data = dataURL.replace("data:image/png;base64,", "");
        boolean saved = is3D ? parent3D.GenerateImage(base64Data, filepath)
                : parent.GenerateImage(base64Data, filepath);
        // ImageSaved is raised only on success; failures are reported as error events by
        // GenerateImage.
        if (saved) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (is3D) parent3D.ImageSaved(filepath);
                    else parent.ImageSaved(filepath);
                }
            });
        }
    }

    @JavascriptInterface
    public void clicked(final String legend, final String label, final String data) {
        // Page calls arrive on a WebView background thread, so the Clicked event is posted to the
        // UI thread.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (is3D) parent3D.Clicked(legend, label, data);
                else parent.Clicked(legend, label, data);
            }
        });
    }
}
