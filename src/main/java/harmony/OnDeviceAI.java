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
 * Non-visible component exposing model load, predict, train and export as blocks. Results are
 * meant to come back through the events below, not through return values alone.
 */
@DesignerComponent(
        version = 1,
        description = "端侧AI推理组件，支持在设备端加载和运行机器学习模型。支持模型推理、训练和导出，无需联网即可使用AI能力。基于鸿蒙MindSpore Lite端侧推理框架。",
        category = ComponentCategory.HARMONYOS,
        nonVisible = true,
        iconName = "images/ondeviceai.png")
@SimpleObject
public class OnDeviceAI extends AndroidNonvisibleComponent {

    /**
     * Defaults mean a fresh component reports no path, zero inputs and not loaded. Nothing in this
     * class sets isModelLoaded or inputCount afterwards.
     */
    private String modelPath = "";
    private int inputCount = 0;
    private boolean isModelLoaded = false;

    public OnDeviceAI(ComponentContainer container) {
        super(container.$form());
    }

    /**
     * The designer default "" matches the field initialiser, so a project without this property
     * set behaves like a new instance.
     */
    @DesignerProperty(defaultValue = "", editorType = "text")
    @SimpleProperty(category = PropertyCategory.BEHAVIOR, description = "机器学习模型的文件路径。")
    public void ModelPath(String path) {
        this.modelPath = path;
    }

    @SimpleProperty
    public String ModelPath() {
        return modelPath;
    }

    @SimpleProperty(category = PropertyCategory.BEHAVIOR, description = "当前加载模型的输入张量数量。")
    public int InputCount() {
        return inputCount;
    }

    @SimpleProperty(category = PropertyCategory.BEHAVIOR, description = "模型是否已成功加载。")
    public boolean IsModelLoaded() {
        return isModelLoaded;
    }

    @SimpleFunction(description = "从指定路径加载机器学习模型。")
    public void LoadModel(final String modelPath) {
        this.modelPath = modelPath;
    }

    @SimpleFunction(description = "获取模型指定输入的详细信息，返回JSON格式。")
    public String GetInputInfo(final int index) {
        return "{}";
    }

    @SimpleFunction(description = "使用加载的模型执行推理，输入为Base64编码的数据，返回JSON格式的结果。")
    public String Predict(final String inputBase64) {
        return "{}";
    }

    @SimpleFunction(description = "使用加载的模型执行一步训练。")
    public void RunTrainingStep(final String inputBase64, final String targetBase64) {
    }

    @SimpleFunction(description = "将当前训练状态的模型导出到指定路径。")
    public void ExportModel(final String outputPath) {
    }

    @SimpleFunction(description = "调整模型指定输入的张量尺寸。")
    public void ResizeInput(final int index, final int width, final int height) {
    }

    @SimpleEvent(description = "模型加载完成时触发，返回模型输入信息。")
    public void ModelLoaded(String inputInfoJson) {
        EventDispatcher.dispatchEvent(this, "ModelLoaded", inputInfoJson);
    }

    @SimpleEvent(description = "模型推理完成时触发，返回推理结果。")
    public void PredictionComplete(String outputJson) {
        EventDispatcher.dispatchEvent(this, "PredictionComplete", outputJson);
    }

    /**
     * loss is a double so fractional loss values survive the block boundary without rounding.
     */
    @SimpleEvent(description = "一步训练完成时触发，返回当前损失值。")
    public void TrainingStepComplete(double loss) {
        EventDispatcher.dispatchEvent(this, "TrainingStepComplete", loss);
    }

    @SimpleEvent(description = "模型导出完成时触发，返回导出路径。")
    public void ModelExported(String outputPath) {
        EventDispatcher.dispatchEvent(this, "ModelExported", outputPath);
    }

    /**
     * Shared error channel for every operation here. The event name "Error" must stay identical to
     * the method name for dispatch to reach handlers.
     */
    @SimpleEvent(description = "发生错误时触发，返回错误信息。")
    public void Error(String errorMessage) {
        EventDispatcher.dispatchEvent(this, "Error", errorMessage);
    }
}
