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
 * 鸿蒙自然语言处理组件。
 *
 * 提供端侧离线的中文分词和命名实体识别能力。
 * 基于鸿蒙Core NLP Kit。
 */
@DesignerComponent(
        category = ComponentCategory.HARMONYOS,
        description = "自然语言处理组件，提供端侧离线中文分词和命名实体识别能力。" +
                      "支持中文智能分词、实体识别（人名、地名、机构名等）。" +
                      "基于鸿蒙Core NLP Kit离线AI能力，无需联网。",
        iconName = "images/harmonynlp.png",
        nonVisible = true,
        version = 1
)
@SimpleObject
public class HarmonyNLP extends AndroidNonvisibleComponent {

    /**
     * Starts false and nothing in this class sets it to true, so IsInitialized always reports
     * false.
     */
    private boolean isInitialized = false;

    public HarmonyNLP(ComponentContainer container) {
        super(container.$form());
    }

    @SimpleProperty(
            category = PropertyCategory.BEHAVIOR,
            description = "NLP引擎是否已初始化完成。"
    )
    public boolean IsInitialized() {
        // Read-only; there is no setter, so only code inside this class can change the flag.
        return isInitialized;
    }

    @SimpleFunction(
            description = "初始化自然语言处理引擎，在使用其他功能前必须先调用。"
    )
    public void Initialize() {
    }

    @SimpleFunction(
            description = "对中文文本进行智能分词，返回分词结果。"
    )
    public void SegmentWords(String text) {
    }

    @SimpleFunction(
            description = "对文本进行命名实体识别，提取人名、地名、机构名等实体。"
    )
    public void ExtractEntities(String text) {
    }

    @SimpleFunction(
            description = "根据实体类型标识获取对应的中文名称。"
    )
    public String GetEntityTypeName(String type) {
        // Returns an empty string for every type key, known or unknown.
        return "";
    }

    @SimpleEvent(
            description = "NLP引擎初始化完成时触发。"
    )
    public void Initialized() {
        EventDispatcher.dispatchEvent(this, "Initialized");
    }

    @SimpleEvent(
            description = "中文分词完成时触发，返回分词结果。"
    )
    public void WordsSegmented(String resultJson) {
        EventDispatcher.dispatchEvent(this, "WordsSegmented", resultJson);
    }

    @SimpleEvent(
            description = "命名实体识别完成时触发，返回识别到的实体列表。"
    )
    public void EntitiesExtracted(String resultJson) {
        EventDispatcher.dispatchEvent(this, "EntitiesExtracted", resultJson);
    }

    @SimpleEvent(
            description = "发生错误时触发，返回错误信息。"
    )
    public void Error(String errorMessage) {
        // Dispatched by name; the event name must stay identical to this method's name.
        EventDispatcher.dispatchEvent(this, "Error", errorMessage);
    }
}
