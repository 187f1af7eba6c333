/*
 * Exposes a DeepSeek chat model as a non-visible App Inventor extension component that builds on
 * LLMBase. The constructor presets the endpoint, model name and thinking switch in fields
 * inherited from LLMBase. Each getter and setter pair reads or writes one of those shared fields
 * directly. The chat functions pass their arguments straight to base-class methods, which read
 * whatever values the fields hold when they are called, so properties should be set before
 * chatting.
 */
package cn.telralix.LLMAI2Ext;

import android.util.Log;

import com.google.appinventor.components.annotations.DesignerComponent;
import com.google.appinventor.components.annotations.DesignerProperty;
import com.google.appinventor.components.annotations.PropertyCategory;
import com.google.appinventor.components.annotations.SimpleFunction;
import com.google.appinventor.components.annotations.SimpleObject;
import com.google.appinventor.components.annotations.SimpleProperty;
import com.google.appinventor.components.common.ComponentCategory;
import com.google.appinventor.components.runtime.ComponentContainer;

/**
 * @Title      : DeepSeek.java
 * @Description: DeepSeek模型适配
 */
@DesignerComponent(
        version=3,
        description="使用AppInventor2接入DeepSeek大模型（支持思考模式与图片识别）。"
                + "<a href=\"https://platform.deepseek.com/api_keys\" target=\"_blank\">"
                + "从深度求索获取 API Key >></a>",
        category=ComponentCategory.EXTENSION,
        nonVisible=true,
        iconName="aiwebres/deepseek.png",
        versionName="2.1",
        helpUrl = "https://www.extdocs.example/reference/extensions/LLMAI2Ext.html#DeepSeek")
@SimpleObject(external = true)
public class DeepSeek extends LLMBase {
    /**
     * Tag used with android.util.Log, so this component's messages can be filtered in logcat.
     */
    private static final String LOG_TAG = "DeepSeek";

    /**
     * Sets the defaults before any designer or block property is applied; a later setter call
     * overwrites them.
     */
    public DeepSeek(ComponentContainer container) {
        super(container);
        baseURL = "https://api.deepseek.com";
        modelName = "deepseek-flash";
        // Starts with thinking off, which matches the designer default of False on
        // ThinkingEnabled.
        thinkingEnabled = false;
        Log.d(LOG_TAG, "DeepSeek Created");
    }

    @SimpleProperty(category = PropertyCategory.BEHAVIOR)
    public String BaseURL() {
        return baseURL;
    }

    @DesignerProperty(
            defaultValue = "https://api.deepseek.com",
            editorType = "string"
    )
    @SimpleProperty(
            description = "DeepSeek 基础 URL，默认是官方地址，可修改接入第三方DeepSeek服务地址。"
    )
    public void BaseURL(String baseURL) {
        // Stored without any check or trimming, so an empty or null value reaches the base-class
        // requests as it is.
        this.baseURL = baseURL;
    }

    @SimpleProperty(category = PropertyCategory.BEHAVIOR)
    public String APIKey() {
        return apiKey;
    }

    @DesignerProperty(
            editorType = "string"
    )
    @SimpleProperty(
            description = "模型的Api Key。"
                    + "<a href=\"https://platform.deepseek.com/api_keys\" target=\"_blank\">"
                    + "从深度求索获取 API Key >></a>"
    )
    public void APIKey(String apiKey) {
        // The key is kept in the inherited field and never validated here; an unset key stays
        // whatever LLMBase initialised it to.
        this.apiKey = apiKey;
    }

    @SimpleProperty(category = PropertyCategory.BEHAVIOR)
    public boolean StreamMode() {
        return streamMode;
    }

    @DesignerProperty(
            defaultValue = "True",
            editorType = "boolean"
    )
    @SimpleProperty(
            description = "流式输出模式是否开启，默认'真'。\n"
                    + "流式输出，即生成内容时边计算边返回，减少等待时间，提高响应速度，适用于聊天、代码补全等场景。\n"
                    + "不开启，则是最终仅一次返回全部内容。"
    )
    public void StreamMode(boolean streamMode) {
        // Only stores the flag; how streamed and one-shot replies differ is decided in LLMBase.
        this.streamMode = streamMode;
    }

    @SimpleProperty(category = PropertyCategory.BEHAVIOR)
    public String ModelName() {
        return modelName;
    }

    @DesignerProperty(
            defaultValue = "deepseek-flash",
            editorType = "string"
    )
    @SimpleProperty(
            description = "模型名称。官方模型使用 deepseek-flash，同时支持文本和图片理解。"
                    + "调用 ChatWithImage/ChatWithImageUrl 时使用该模型。"
    )
    public void ModelName(String modelName) {
        // The same field names the model for both text chat and the image functions, so changing
        // it affects all three.
        this.modelName = modelName;
    }

    @Override
    @SimpleFunction(
            description = "开始与 DeepSeek 大模型进行对话。"
    )
    public void Chat(String content) {
        // Overridden only to attach the block description; the behaviour is entirely that of
        // LLMBase.Chat.
        super.Chat(content);
    }

    @SimpleProperty(category = PropertyCategory.BEHAVIOR)
    public boolean ThinkingEnabled() {
        return thinkingEnabled;
    }

    @DesignerProperty(
            defaultValue = "False",
            editorType = "boolean"
    )
    @SimpleProperty(
            category = PropertyCategory.BEHAVIOR,
            description = "思考模式开关（由服务模型支持）。开启后模型会先思考再回答，"
                    + "回答质量更高但耗时更长、token 消耗更多。默认关闭。"
                    + "思考过程通过 GotReasoning 事件输出（不连接该事件即不显示）。"
    )
    public void ThinkingEnabled(boolean enabled) {
        // Only records the switch; the field is read by the base class when it sends a request.
        this.thinkingEnabled = enabled;
    }

    @SimpleProperty(category = PropertyCategory.BEHAVIOR)
    public String ReasoningEffort() {
        return reasoningEffort;
    }

    @DesignerProperty(
            defaultValue = "high",
            editorType = "choices",
            editorArgs = {"high", "max"}
    )
    @SimpleProperty(
            category = PropertyCategory.BEHAVIOR,
            description = "思考强度控制。high 适合普通对话，max 适合复杂推理和 Agent 类请求。"
    )
    public void ReasoningEffort(String effort) {
        // The designer limits the choice to high or max, but a block can pass any string, and it
        // is stored unchecked.
        this.reasoningEffort = effort;
    }

    @SimpleFunction(
            description = "多模态对话：发送本地图片+文本。prompt: 提示词(如\"描述这张图片\"), "
                    + "imagePath: 手机本地图片路径。官方模型使用 deepseek-flash（支持图片，不支持视频）"
    )
    public void ChatWithImage(String prompt, String imagePath) {
        // Forwards unchanged; reading the local file at imagePath and sending it are handled by
        // the base-class helper.
        doChatWithImage(prompt, imagePath);
    }

    @SimpleFunction(
            description = "多模态对话：发送图片URL+文本。prompt: 提示词, "
                    + "imageUrl: 图片网络地址。官方模型使用 deepseek-flash（支持图片，不支持视频）"
    )
    public void ChatWithImageUrl(String prompt, String imageUrl) {
        // Forwards unchanged; the URL is handed to the base-class helper without being fetched or
        // checked here.
        doChatWithImageUrl(prompt, imageUrl);
    }
}
