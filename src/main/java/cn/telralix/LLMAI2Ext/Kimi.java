/*
 * Adapts the inherited chat machinery to one hosted model service. The constructor fixes the
 * endpoint and a default model. The property pairs read and write the inherited apiKey, streamMode
 * and modelName fields. Each block function forwards its arguments to an inherited method. Because
 * those fields live in the base class, the values set here are the ones the base class holds
 * whenever a chat function runs.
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
        description = "使用AppInventor2接入Kimi大模型。" +
                "<a href=\"https://platform.moonshot.cn/console/api-keys\" target=\"_blank\">从 Moonshot 获取 API Key >></a>",
        category = ComponentCategory.EXTENSION, nonVisible = true, iconName = "aiwebres/kimi.png",
        helpUrl = "https://www.extdocs.example/reference/extensions/LLMAI2Ext.html#Kimi")
@SimpleObject(external = true)
public class Kimi extends LLMBase {

    /**
     * Private tag, used only by the constructor's debug log line.
     */
    private static final String LOG_TAG = "Kimi";

    public Kimi(ComponentContainer container) {
        super(container);
        // These assignments run after super(container), so they replace any base URL or model the
        // base constructor may have set.
        baseURL = "https://api.moonshot.cn/v1";
        // Matches the ModelName designer default below, so the model is the same whether or not
        // the designer applies its default.
        modelName = "moonshot-v1-8k";
        Log.d(LOG_TAG, "Kimi Created");
    }

    @SimpleProperty(category = PropertyCategory.BEHAVIOR)
    public String APIKey() {
        return apiKey;
    }

    @DesignerProperty(editorType = "string")
    @SimpleProperty(description = "模型的Api Key。" +
            "<a href=\"https://platform.moonshot.cn/console/api-keys\" target=\"_blank\">从 Moonshot 获取 API Key >></a>")
    public void APIKey(String apiKey) {
        // Stores the key exactly as given, with no trimming and no check for empty or null text.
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
        // Stores the flag unchanged; the designer default for this property is true.
        this.streamMode = streamMode;
    }

    @SimpleProperty(category = PropertyCategory.BEHAVIOR)
    public String ModelName() {
        return modelName;
    }

    @DesignerProperty(editorType = "string", defaultValue = "moonshot-v1-8k")
    @SimpleProperty(description = "模型名称。")
    public void ModelName(String modelName) {
        // Any string is accepted here, including one naming a model that cannot handle the request
        // later sent.
        this.modelName = modelName;
    }

    @Override
    @SimpleFunction(description = "开始与 Kimi 大模型进行对话。")
    public void Chat(String content) {
        // Overridden only so the block carries this service's description; the call goes straight
        // to the inherited Chat.
        super.Chat(content);
    }

    @SimpleFunction(description = "多模态对话：发送本地图片+文本。prompt: 提示词(如\"描述这张图片\"), imagePath: 手机本地图片路径。需先把 ModelName 设为视觉模型(如 moonshot-v1-8k-vision-preview、kimi-k2.5、kimi-latest)。Kimi 推荐用本式：本地图片会自动转 base64，符合 Moonshot 要求。")
    public void ChatWithImage(String prompt, String imagePath) {
        // Passes prompt and path through unchanged with no local checks; picking an image-capable
        // ModelName first is left to the caller.
        doChatWithImage(prompt, imagePath);
    }

    @SimpleFunction(description = "多模态对话：发送图片URL+文本。prompt: 提示词, imageUrl: 图片网络地址。注意：Moonshot 官方接口不支持图片URL、仅支持 base64，Kimi 下本式通常会失败，请改用 ChatWithImage(本地图片)。视觉模型见类顶部说明。")
    public void ChatWithImageUrl(String prompt, String imageUrl) {
        // Forwards to the inherited URL-based image handler without changes.
        doChatWithImageUrl(prompt, imageUrl);
    }

    @SimpleFunction(description = "视频多模态对话：发送视频URL+文本。prompt: 提示词(如\"描述这个视频\"), videoUrl: 视频网络地址。需用支持视频的模型(如 kimi-k2.6、kimi-k2.7-code)。注意：Moonshot 视频需经 file-ID(ms://) 上传、不支持普通网络URL，本式可能失败。")
    public void ChatWithVideoUrl(String prompt, String videoUrl) {
        // Forwards prompt and video address to the inherited handler as they are.
        doChatWithVideoUrl(prompt, videoUrl);
    }

}
