/*
 * Points the shared chat base class at a second hosted model service. The constructor sets its
 * endpoint and a default model. Getter and setter pairs expose the inherited key, stream flag and
 * model name to the designer and blocks. The chat, image and video functions each hand their
 * inputs to an inherited method. State is held only in the inherited fields, so this class adds no
 * behaviour beyond defaults and block descriptions.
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

@DesignerComponent(version = 1, versionName = "1.1",
        description = "使用AppInventor2接入阿里通义千问大模型。" +
                "<a href=\"https://dashscope.console.aliyun.com/api-key_management\" target=\"_blank\">从阿里云获取 API Key >></a>",
        category = ComponentCategory.EXTENSION, nonVisible = true, iconName = "aiwebres/qwen.png",
        helpUrl = "https://www.extdocs.example/reference/extensions/LLMAI2Ext.html#Qwen")
@SimpleObject(external = true)
public class Qwen extends LLMBase {

    /**
     * Private tag, used only by the constructor's debug log line.
     */
    private static final String LOG_TAG = "Qwen";

    public Qwen(ComponentContainer container) {
        super(container);
        // Set after the super call, so this endpoint replaces any base URL the base constructor
        // may have chosen.
        baseURL = "https://dashscope.aliyuncs.com/compatible-mode/v1";
        // Same value as the ModelName designer default, which keeps code-created and
        // designer-placed components in step.
        modelName = "qwen-plus";
        Log.d(LOG_TAG, "Qwen Created");
    }

    @SimpleProperty(category = PropertyCategory.BEHAVIOR)
    public String APIKey() {
        return apiKey;
    }

    @DesignerProperty(editorType = "string")
    @SimpleProperty(description = "模型的Api Key。" +
            "<a href=\"https://dashscope.console.aliyun.com/api-key_management\" target=\"_blank\">从阿里云获取 API Key >></a>")
    public void APIKey(String apiKey) {
        // Saved as given; empty or null keys are not rejected at this point.
        this.apiKey = apiKey;
    }

    @SimpleProperty(category = PropertyCategory.BEHAVIOR)
    public boolean StreamMode() {
        return streamMode;
    }

    @DesignerProperty(editorType = "boolean", defaultValue = "True")
    @SimpleProperty(description = "流式输出模式是否开启，默认'真'。\n" +
            "流式输出，即生成内容时边计算边返回，减少等待时间，提高响应速度，适用于聊天、代码补全等场景。\n" +
            "不开启，则是最终仅一次返回全部内容。")
    public void StreamMode(boolean streamMode) {
        // Plain flag assignment; the designer shows true by default.
        this.streamMode = streamMode;
    }

    @SimpleProperty(category = PropertyCategory.BEHAVIOR)
    public String ModelName() {
        return modelName;
    }

    @DesignerProperty(editorType = "string", defaultValue = "qwen-plus")
    @SimpleProperty(description = "模型名称。")
    public void ModelName(String modelName) {
        // No validation, so a text-only name stays in place even when an image or video function
        // is called afterwards.
        this.modelName = modelName;
    }

    @Override
    @SimpleFunction(description = "开始与千问大模型进行对话。")
    public void Chat(String content) {
        // Exists to attach a service-specific block description; the work is the inherited Chat.
        super.Chat(content);
    }

    @SimpleFunction(description = "多模态对话：发送本地图片+文本。prompt: 提示词(如\"描述这张图片\"), imagePath: 手机本地图片路径。需先把 ModelName 设为支持视觉的模型，如 qwen3-vl-plus、qwen3-vl-flash、qwen-vl-plus、qwen-vl-max、qwen2.5-vl（qwen-plus 等纯文本模型不支持图片）")
    public void ChatWithImage(String prompt, String imagePath) {
        // Forwards prompt and local path unchanged to the inherited image handler.
        doChatWithImage(prompt, imagePath);
    }

    @SimpleFunction(description = "多模态对话：发送图片URL+文本。prompt: 提示词, imageUrl: 图片网络地址。需先把 ModelName 设为支持视觉的模型，如 qwen3-vl-plus、qwen3-vl-flash、qwen-vl-plus、qwen-vl-max、qwen2.5-vl（qwen-plus 等纯文本模型不支持图片）")
    public void ChatWithImageUrl(String prompt, String imageUrl) {
        // Forwards prompt and image address unchanged.
        doChatWithImageUrl(prompt, imageUrl);
    }

    @SimpleFunction(description = "视频多模态对话：发送视频URL+文本。prompt: 提示词(如\"描述这个视频\"), videoUrl: 视频网络地址。需先把 ModelName 设为支持视频理解的模型，如 qwen3-vl-plus、qwen-vl-max、qwen2.5-vl（qwen3-vl 系列）")
    public void ChatWithVideoUrl(String prompt, String videoUrl) {
        // Forwards prompt and video address to the inherited handler without checks.
        doChatWithVideoUrl(prompt, videoUrl);
    }

}
