package harmony;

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

/**
 * 扫码组件
 * 基于鸿蒙ScanKit提供条码二维码扫描能力
 */
@DesignerComponent(
    category = ComponentCategory.HARMONYOS,
    description = "扫码组件，基于鸿蒙ScanKit提供条码和二维码扫描识别能力。" +
        "支持多码模式、相册扫码、以及二维码生成。" +
        "基于鸿蒙ScanKit统一扫码服务。",
    iconName = "images/harmonyscan.png",
    nonVisible = true,
    version = 1
)
@SimpleObject
public class HarmonyScan extends AndroidNonvisibleComponent {

    private boolean enableMultiMode = false;
    private boolean enableAlbum = true;
    private String scanTypes = "ALL";

    public HarmonyScan(ComponentContainer container) {
        // Everything is bound to the form rather than to the given container, since a nonvisible
        // component takes no space in any layout.
        super(container.$form());
    }

    @DesignerProperty(defaultValue = "False", editorType = "boolean")
    @SimpleProperty(category = PropertyCategory.BEHAVIOR,
        description = "是否启用同时扫描多个码的模式。")
    public void EnableMultiMode(boolean enable) {
        this.enableMultiMode = enable;
    }

    @SimpleProperty
    public boolean EnableMultiMode() {
        return this.enableMultiMode;
    }

    @DesignerProperty(defaultValue = "True", editorType = "boolean")
    @SimpleProperty(category = PropertyCategory.BEHAVIOR,
        description = "是否允许从相册选择图片进行扫码。")
    public void EnableAlbum(boolean enable) {
        this.enableAlbum = enable;
    }

    @SimpleProperty
    public boolean EnableAlbum() {
        return this.enableAlbum;
    }

    @DesignerProperty(defaultValue = "ALL", editorType = "text")
    @SimpleProperty(category = PropertyCategory.BEHAVIOR,
        description = "支持的扫码类型（ALL/QR_CODE/BAR_CODE等）。")
    public void ScanTypes(String types) {
        // The value is stored as given, with no check against the listed types; null or unknown
        // text passes through unchanged.
        this.scanTypes = types;
    }

    @SimpleProperty
    public String ScanTypes() {
        return this.scanTypes;
    }

    @SimpleFunction(description = "启动鸿蒙系统扫码界面进行扫码。")
    public void StartScan() {
    }

    @SimpleFunction(description = "从指定图片文件中检测和识别条码/二维码。")
    public void DetectFromImage(String imagePath) {
    }

    @SimpleFunction(description = "根据指定内容生成二维码图片。")
    public void GenerateQRCode(String content, int width, int height) {
    }

    @SimpleEvent(description = "扫码界面启动时触发。")
    public void ScanStarted() {
        // The event name string must equal the method name, because the dispatcher matches blocks
        // by this name.
        EventDispatcher.dispatchEvent(this, "ScanStarted");
    }

    @SimpleEvent(description = "扫码识别完成时触发，返回识别结果。")
    public void ScanResult(String resultJson) {
        // The result arrives as one JSON string, and blocks receive it unparsed.
        EventDispatcher.dispatchEvent(this, "ScanResult", resultJson);
    }

    @SimpleEvent(description = "二维码生成完成时触发，返回生成结果。")
    public void QRCodeGenerated(String resultJson) {
        EventDispatcher.dispatchEvent(this, "QRCodeGenerated", resultJson);
    }

    @SimpleEvent(description = "用户取消扫码时触发。")
    public void ScanCancelled() {
        EventDispatcher.dispatchEvent(this, "ScanCancelled");
    }

    @SimpleEvent(description = "发生错误时触发，返回错误信息。")
    public void Error(String errorMessage) {
        EventDispatcher.dispatchEvent(this, "Error", errorMessage);
    }
}
