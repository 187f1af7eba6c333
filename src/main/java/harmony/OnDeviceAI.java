/*
 * Loads a MindSpore Lite model from a file path or a packaged asset and runs it on the device.
 * LoadModel builds the model and records its input count. Inference, a training step, export and
 * input resizing all pass first through a shared ready check that needs a loaded model and a valid
 * input index. Input data arrive as Base64 text decoded straight into tensor bytes, and results
 * come back as JSON. Failures are reported through the Error event rather than thrown, and
 * functions that return text answer "{}" on failure.
 */
package harmony;

import android.util.Base64;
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
import com.google.appinventor.components.runtime.util.MediaUtil;
import com.mindspore.MSTensor;
import com.mindspore.Model;
import java.io.File;
import java.io.IOException;
import java.util.List;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@DesignerComponent(
        version = 1,
        description = "端侧AI推理组件，支持在设备端加载和运行机器学习模型。支持模型推理、训练和导出，无需联网即可使用AI能力。基于鸿蒙MindSpore Lite端侧推理框架。",
        category = ComponentCategory.HARMONYOS,
        nonVisible = true,
        iconName = "images/ondeviceai.png")
@SimpleObject
public class OnDeviceAI extends AndroidNonvisibleComponent {

    /**
     * Defaults mean a fresh component reports no path, zero inputs and not loaded; LoadModel sets
     * them.
     */
    private String modelPath = "";
    /**
     * Bounds the index check in ready; stays 0 while no model is loaded, so every index is then
     * out of range.
     */
    private int inputCount = 0;
    private boolean isModelLoaded = false;
    /**
     * Assigned only after a successful build, so a non-null model always matches isModelLoaded
     * being true.
     */
    private Model model;

    public OnDeviceAI(ComponentContainer container) {
        super(container.$form());
    }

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
        // Stored even if the load fails, so ModelPath reports the last path tried.
        this.modelPath = modelPath;
        // The old model is dropped before the new build, so a failed reload leaves no model loaded
        // instead of keeping the previous one.
        if (model != null) {
            model = null;
            isModelLoaded = false;
            inputCount = 0;
        }
        // A path with one leading slash, such as "/sdcard/net.ms", is used as it stands; a name
        // like "net.ms" or a "//" path goes to MediaUtil instead.
        try {
            // The engine reads a file: a packaged asset is copied out first.
            String file = modelPath != null && modelPath.startsWith("/") && !modelPath.startsWith("//")
                    ? modelPath : MediaUtil.copyMediaToTempFile(form, modelPath).getAbsolutePath();
            Model loaded = new Model();
            // build reports failure by returning false, which goes to Error; the model field is
            // left null.
            if (!loaded.build(file)) {
                Error("模型加载失败：" + modelPath);
                return;
            }
            model = loaded;
            isModelLoaded = true;
            // The input count comes from the engine, not the caller, and drives both the index
            // check and the JSON below.
            inputCount = model.getInputs().size();
            JSONArray inputs = new JSONArray();
            // ModelLoaded gets one object per input in index order; a two-input model yields an
            // array of two objects with index 0 and 1.
            for (int i = 0; i < inputCount; i++) {
                inputs.put(inputInfo(i));
            }
            ModelLoaded(inputs.toString());
        } catch (IOException | JSONException e) {
            Error("模型加载失败：" + e.getMessage());
        }
    }

    /**
     * Describes one input as index, name, shape list, element count and byte size; an image input
     * might give shape [1,224,224,3].
     */
    private JSONObject inputInfo(int index) throws JSONException {
        MSTensor tensor = model.getInputs().get(index);
        JSONArray shape = new JSONArray();
        for (int d : tensor.getShape()) {
            shape.put(d);
        }
        return new JSONObject().put("index", index).put("name", tensor.tensorName()).put("shape", shape)
                .put("elementNum", tensor.elementsNum()).put("byteSize", tensor.size());
    }

    /** Whether a model is loaded (raising Error if not) and the index names one of its inputs. */
    private boolean ready(int index) {
        // The loaded check comes first, so with no model the message says to load one rather than
        // reporting a bad index.
        if (!isModelLoaded) {
            Error("模型未加载，请先调用LoadModel");
            return false;
        }
        if (index < 0 || index >= inputCount) {
            Error("输入索引超出范围：" + index);
            return false;
        }
        return true;
    }

    /** Puts the Base64 data into the tensor, raising Error when it is no Base64 or not its size. */
    private boolean fill(MSTensor tensor, String base64) {
        byte[] bytes;
        try {
            // A null argument is decoded as an empty string instead of being passed to decode.
            bytes = Base64.decode(base64 == null ? "" : base64, Base64.DEFAULT);
        } catch (IllegalArgumentException e) {
            Error("输入数据不是有效的Base64编码");
            return false;
        }
        // A false result from setData is reported as a size mismatch. For example, a [1,224,224,3]
        // float tensor needs 602112 bytes, and the message shows that number next to the received
        // length.
        if (!tensor.setData(bytes)) {
            Error("输入数据大小不符：" + tensor.tensorName() + " 需要" + tensor.size() + "字节，收到" + bytes.length + "字节");
            return false;
        }
        return true;
    }

    @SimpleFunction(description = "获取模型指定输入的详细信息，返回JSON格式。")
    public String GetInputInfo(final int index) {
        if (!ready(index)) {
            return "{}";
        }
        try {
            return inputInfo(index).toString();
        } catch (JSONException e) {
            Error(e.getMessage());
            return "{}";
        }
    }

    @SimpleFunction(description = "使用加载的模型执行推理，输入为Base64编码的数据，返回JSON格式的结果。")
    public String Predict(final String inputBase64) {
        // ready(0) confirms the model has at least one input. Only input 0 is filled, so any other
        // inputs keep whatever data they held.
        if (!ready(0) || !fill(model.getInputs().get(0), inputBase64)) {
            return "{}";
        }
        if (!model.predict()) {
            Error("模型推理失败");
            return "{}";
        }
        try {
            JSONArray outputs = new JSONArray();
            // Each output becomes {"name","shape","data"}, and the whole result is
            // {"outputs":[...]} in the engine's output order.
            for (MSTensor tensor : model.getOutputs()) {
                JSONArray shape = new JSONArray();
                for (int d : tensor.getShape()) {
                    shape.put(d);
                }
                JSONArray data = new JSONArray();
                for (float v : tensor.getFloatData()) {
                    data.put(v);
                }
                outputs.put(new JSONObject().put("name", tensor.tensorName()).put("shape", shape).put("data", data));
            }
            String json = new JSONObject().put("outputs", outputs).toString();
            // The event carries the same JSON that the call returns.
            PredictionComplete(json);
            return json;
        } catch (JSONException e) {
            Error(e.getMessage());
            return "{}";
        }
    }

    @SimpleFunction(description = "使用加载的模型执行一步训练。")
    public void RunTrainingStep(final String inputBase64, final String targetBase64) {
        if (!ready(0)) {
            return;
        }
        // Train mode is switched on before the tensors are filled. The finally block turns it off
        // on every exit, including the early returns after a failed fill or step.
        model.setTrainMode(true);
        try {
            List<MSTensor> inputs = model.getInputs();
            // The sample goes into the first input and the target into the last one.
            if (!fill(inputs.get(0), inputBase64) || !fill(inputs.get(inputs.size() - 1), targetBase64)) {
                return;
            }
            if (!model.runStep()) {
                Error("训练失败");
                return;
            }
            // The first float of the first output is reported as the loss.
            TrainingStepComplete(model.getOutputs().get(0).getFloatData()[0]);
        } finally {
            model.setTrainMode(false);
        }
    }

    @SimpleFunction(description = "将当前训练状态的模型导出到指定路径。")
    public void ExportModel(final String outputPath) {
        if (!ready(0)) {
            return;
        }
        // getAbsoluteFile gives a bare file name a parent directory. Missing folders are created
        // so export can write there; mkdirs' result is not checked, and a failed export still
        // reaches Error.
        File parent = new File(outputPath).getAbsoluteFile().getParentFile();
        if (parent != null) {
            parent.mkdirs();
        }
        if (model.export(outputPath)) {
            ModelExported(outputPath);
        } else {
            Error("模型导出失败：" + outputPath);
        }
    }

    @SimpleFunction(description = "调整模型指定输入的张量尺寸。")
    public void ResizeInput(final int index, final int width, final int height) {
        if (!ready(index)) {
            return;
        }
        List<MSTensor> inputs = model.getInputs();
        int[] shape = inputs.get(index).getShape();
        // Only rank-4 inputs are accepted, read as NHWC: index 1 is height and index 2 is width.
        if (shape.length != 4) {
            Error("输入" + index + "不是NHWC图像张量，无法调整宽高");
            return;
        }
        // resize takes a shape for every input, so the others are passed their current shapes
        // unchanged.
        int[][] dims = new int[inputs.size()][];
        for (int i = 0; i < dims.length; i++) {
            dims[i] = inputs.get(i).getShape();
        }
        // Batch and channels are kept: [1,224,224,3] resized to width 320 and height 240 becomes
        // [1,240,320,3].
        dims[index] = new int[] {shape[0], height, width, shape[3]};
        if (!model.resize(inputs, dims)) {
            Error("调整输入尺寸失败：" + width + "x" + height);
        }
    }

    @SimpleEvent(description = "模型加载完成时触发，返回模型输入信息。")
    public void ModelLoaded(String inputInfoJson) {
        EventDispatcher.dispatchEvent(this, "ModelLoaded", inputInfoJson);
    }

    @SimpleEvent(description = "模型推理完成时触发，返回推理结果。")
    public void PredictionComplete(String outputJson) {
        EventDispatcher.dispatchEvent(this, "PredictionComplete", outputJson);
    }

    @SimpleEvent(description = "一步训练完成时触发，返回当前损失值。")
    public void TrainingStepComplete(double loss) {
        EventDispatcher.dispatchEvent(this, "TrainingStepComplete", loss);
    }

    @SimpleEvent(description = "模型导出完成时触发，返回导出路径。")
    public void ModelExported(String outputPath) {
        EventDispatcher.dispatchEvent(this, "ModelExported", outputPath);
    }

    @SimpleEvent(description = "发生错误时触发，返回错误信息。")
    public void Error(String errorMessage) {
        // Every failure path in this component ends here instead of throwing to the blocks.
        EventDispatcher.dispatchEvent(this, "Error", errorMessage);
    }
}
