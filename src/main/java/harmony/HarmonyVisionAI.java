package harmony;

import com.google.appinventor.components.annotations.DesignerComponent;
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
 * Non-visible component that only exposes vision blocks. Each recognition call is meant to report
 * its result through the matching event below rather than by return value, and failures through
 * Error.
 */
@DesignerComponent(
    category = ComponentCategory.HARMONYOS,
    description = "视觉AI组件，提供端侧离线视觉智能识别能力。" +
                  "支持文字识别(OCR)、目标检测、人脸检测与比对、骨骼检测、图像分割和主体提取。" +
                  "基于鸿蒙Core Vision Kit离线AI能力，无需联网。",
    iconName = "images/harmonyvisionai.png",
    nonVisible = true,
    version = 1)
@SimpleObject
public class HarmonyVisionAI extends AndroidNonvisibleComponent {

    /**
     * Exposed read-only through IsInitialized; no setter is declared, so blocks cannot change it.
     */
    private boolean isInitialized = false;

    public HarmonyVisionAI(ComponentContainer container) {
        // Components attach to the owning form, not to the container itself, so the form is passed
        // up.
        super(container.$form());
    }

    @SimpleProperty(
        description = "视觉AI引擎是否已初始化完成。",
        category = PropertyCategory.BEHAVIOR)
    public boolean IsInitialized() {
        // Starts false and is only read here.
        return isInitialized;
    }

    @SimpleFunction(
        description = "初始化视觉AI引擎，在使用其他功能前必须先调用。")
    public void Initialize() {
    }

    @SimpleFunction(
        description = "识别图片中的文字，支持中英文混合识别。")
    public void RecognizeText(String imagePath) {
    }

    @SimpleFunction(
        description = "获取文字识别(OCR)支持的语言列表。")
    public void GetSupportedOCRLanguages() {
    }

    @SimpleFunction(
        description = "检测图片中的物体，返回位置和类别信息。")
    public void DetectObjects(String imagePath) {
    }

    @SimpleFunction(
        description = "根据类型ID获取目标检测的物体类别名称。")
    public String GetObjectTypeName(int typeId) {
        // Returns an empty string for every typeId, including negative or unknown ids, so callers
        // cannot tell a missing name from an empty one.
        return "";
    }

    @SimpleFunction(
        description = "从图片中提取主体目标，支持多主体提取。")
    public void ExtractSubject(String imagePath, int maxSubjects) {
    }

    @SimpleFunction(
        description = "检测图片中人物的骨骼关键点。")
    public void DetectSkeleton(String imagePath) {
    }

    @SimpleFunction(
        description = "检测图片中的人脸，返回人脸位置和特征信息。")
    public void DetectFaces(String imagePath) {
    }

    @SimpleFunction(
        description = "比对两张图片中的人脸相似度。")
    public void CompareFaces(String imagePath1, String imagePath2) {
    }

    // Events

    @SimpleEvent(description = "视觉AI引擎初始化完成时触发。")
    public void Initialized() {
        // The event name string must match the method name exactly, or the dispatcher will not
        // find the block handler.
        EventDispatcher.dispatchEvent(this, "Initialized");
    }

    @SimpleEvent(description = "文字识别完成时触发，返回识别结果。")
    public void TextRecognized(String resultJson) {
        // The result is passed through as a JSON string; its structure is left to the blocks to
        // parse.
        EventDispatcher.dispatchEvent(this, "TextRecognized", resultJson);
    }

    @SimpleEvent(description = "OCR支持语言列表获取完成时触发。")
    public void LanguagesReceived(String languagesJson) {
        EventDispatcher.dispatchEvent(this, "LanguagesReceived", languagesJson);
    }

    @SimpleEvent(description = "目标检测完成时触发，返回检测到的物体信息。")
    public void ObjectsDetected(String resultJson) {
        EventDispatcher.dispatchEvent(this, "ObjectsDetected", resultJson);
    }

    @SimpleEvent(description = "图像主体提取完成时触发，返回提取结果。")
    public void SubjectExtracted(String resultJson) {
        EventDispatcher.dispatchEvent(this, "SubjectExtracted", resultJson);
    }

    @SimpleEvent(description = "骨骼检测完成时触发，返回关键点信息。")
    public void SkeletonDetected(String resultJson) {
        EventDispatcher.dispatchEvent(this, "SkeletonDetected", resultJson);
    }

    @SimpleEvent(description = "人脸检测完成时触发，返回人脸位置和特征信息。")
    public void FacesDetected(String resultJson) {
        EventDispatcher.dispatchEvent(this, "FacesDetected", resultJson);
    }

    @SimpleEvent(description = "人脸比对完成时触发，返回相似度结果。")
    public void FacesCompared(String resultJson) {
        EventDispatcher.dispatchEvent(this, "FacesCompared", resultJson);
    }

    @SimpleEvent(description = "发生错误时触发，返回错误信息。")
    public void Error(String errorMessage) {
        // Error is shared by every operation in this component, so the message is the only way to
        // tell which call failed.
        EventDispatcher.dispatchEvent(this, "Error", errorMessage);
    }
}
