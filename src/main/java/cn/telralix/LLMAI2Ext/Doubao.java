/*
 * Provides a non-visible App Inventor component for chat and image generation against an HTTP
 * model API, layered on LLMBase. The constructor replaces the inherited base URL and model with
 * this component's defaults, and the properties read and write inherited and local fields. Chat
 * runs only once ModelName is set; the image, image-URL and video-URL chat calls go straight to
 * inherited helpers. GenerateImage and GenerateImageFromUrl share one private method: it checks
 * its inputs on the caller's thread, then POSTs JSON on a background thread and returns the
 * outcome through runOnUiThread, as GotImage or reportError. The base URL, key and image fields
 * are read when the background task runs, not when the block is called.
 */
package cn.telralix.LLMAI2Ext;

import android.util.Log;

import com.google.appinventor.components.annotations.DesignerComponent;
import com.google.appinventor.components.annotations.DesignerProperty;
import com.google.appinventor.components.annotations.PropertyCategory;
import com.google.appinventor.components.annotations.SimpleEvent;
import com.google.appinventor.components.annotations.SimpleFunction;
import com.google.appinventor.components.annotations.SimpleObject;
import com.google.appinventor.components.annotations.SimpleProperty;
import com.google.appinventor.components.annotations.UsesPermissions;
import com.google.appinventor.components.common.ComponentCategory;
import com.google.appinventor.components.runtime.ComponentContainer;
import com.google.appinventor.components.runtime.EventDispatcher;
import com.google.appinventor.components.runtime.util.AsynchUtil;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 火山引擎(豆包/Ark)在线大模型
 *
 * 继承LLMBase
 *
 */
@DesignerComponent(
        version = 1,
        versionName = "1.0",
        description = "使用App Inventor 2接入豆包大模型(火山引擎Ark平台)，支持多模态图片/视频识别，以及文生图/图生图(Seedream)。" +
                "<a href=\"https://console.volcengine.com/ark/region:ark+cn-beijing/apiKey\" target=\"_blank\">从火山引擎获取 API Key >></a> " +
                "<a href=\"https://www.volcengine.com/docs/82379/1298454\" target=\"_blank\">API文档</a>",
        category = ComponentCategory.EXTENSION,
        nonVisible = true,
        helpUrl = "https://www.telralix.cn/reference/extensions/LLMAI2Ext.html#Doubao",
        iconName = "aiwebres/doubao.png")
@SimpleObject(external = true)
@UsesPermissions(permissionNames = "android.permission.INTERNET, android.permission.READ_EXTERNAL_STORAGE")
public class Doubao extends LLMBase {
    /**
     * Tag for every Log call in this class, both from the constructor and from the background
     * image task.
     */
    private static final String LOG_TAG = "Doubao";

    // 文生图/图生图模型名称（与对话模型 ModelName 分开，默认 Seedream 系列）
    private String imageModelName = "doubao-seedream-4-0-250828";
    // 生成图片尺寸，如 "1K" / "2K" / "4K" 或具体像素 "1024x1024"，默认 2K
    private String imageSize = "2K";
    // 生成图片是否添加水印，默认不加
    private boolean imageWatermark = false;

    public Doubao(ComponentContainer container) {
        // The superclass constructor runs first; the two assignments below then replace any values
        // it left in the inherited baseURL and modelName fields.
        super(container);
        // 默认火山引擎Ark平台地址
        baseURL = "https://ark.cn-beijing.volces.com/api/v3";
        // 对话模型：接入点ID(ep-xxx)或模型名，默认为空
        modelName = "";
        Log.d(LOG_TAG, "Doubao Created");
    }

    //----------[ BaseURL ]----------
    @SimpleProperty(category = PropertyCategory.BEHAVIOR)
    public String BaseURL() {
        return baseURL;
    }

    /**
     * This designer default matches the constructor value, so a fresh component and the designer
     * show the same address.
     */
    @DesignerProperty(defaultValue = "https://ark.cn-beijing.volces.com/api/v3",
            editorType = "string")
    @SimpleProperty(description = "API基础URL，默认火山引擎Ark平台地址")
    public void BaseURL(String baseURL) {
        // Stored without checks; a null or empty value is caught by generateImage, which reports
        // -100 before any request.
        this.baseURL = baseURL;
    }


    //----------[ API Key ]----------
    @SimpleProperty(category = PropertyCategory.BEHAVIOR)
    public String APIKey() {
        return apiKey;
    }

    @DesignerProperty(editorType = "string")
    @SimpleProperty(description = "火山引擎API Key。" +
            "<a href=\"https://console.volcengine.com/ark/region:ark+cn-beijing/apiKey\" target=\"_blank\">从火山引擎获取 API Key >></a>")
    public void APIKey(String apiKey) {
        // When the key is empty, generateImage sends the request with no Authorization header at
        // all.
        this.apiKey = apiKey;
    }

    //----------[ StreamMode ]----------
    @SimpleProperty(category = PropertyCategory.BEHAVIOR)
    public boolean StreamMode() {
        return streamMode;
    }

    @DesignerProperty(defaultValue = "True",
            editorType = "boolean")
    @SimpleProperty(description = "流式输出模式，默认开启")
    public void StreamMode(boolean streamMode) {
        this.streamMode = streamMode;
    }

    //----------[ Model Name ]----------
    @SimpleProperty(category = PropertyCategory.BEHAVIOR)
    public String ModelName() {
        return modelName;
    }

    /**
     * The empty default matches the constructor, so Chat reports error -100 until a value is set.
     */
    @DesignerProperty(defaultValue = "", editorType = "string")
    @SimpleProperty(description = "对话/识图模型：可填接入点ID（ep-开头，如 ep-20250101xxxxx，在火山引擎Ark「在线推理」创建），也可直接填模型名（如 doubao-seed-1.6、doubao-pro-32k-240515，需API Key鉴权，默认最新版）。两者均可，组件原样传给方舟自动识别。")
    public void ModelName(String modelName) {
        this.modelName = modelName;
    }

    //----------[ ImageModelName ]----------
    @SimpleProperty(category = PropertyCategory.BEHAVIOR)
    public String ImageModelName() {
        return imageModelName;
    }

    @DesignerProperty(defaultValue = "doubao-seedream-4-0-250828",
            editorType = "string")
    @SimpleProperty(description = "【仅文生图/图生图用】生图模型，如 doubao-seedream-4-0-250828、doubao-seedream-5.0-lite。" +
            "注意：对话(Chat)和识图(ChatWithImage/ChatWithImageUrl/ChatWithVideoUrl)都用 ModelName 属性、不读本属性，只有 GenerateImage / GenerateImageFromUrl 才用它。")
    public void ImageModelName(String imageModelName) {
        // Only generateImage reads this field; an empty value stops generation with error -100.
        this.imageModelName = imageModelName;
    }

    //----------[ ImageSize ]----------
    @SimpleProperty(category = PropertyCategory.BEHAVIOR)
    public String ImageSize() {
        return imageSize;
    }

    @DesignerProperty(defaultValue = "2K", editorType = "string")
    @SimpleProperty(description = "【仅文生图】生成图片尺寸：可填 1K/2K/4K，或具体像素如 1024x1024、2048x2048。")
    public void ImageSize(String imageSize) {
        // Sent unchanged as the request's "size" field; an empty string leaves that field out, so
        // the server picks the size.
        this.imageSize = imageSize;
    }

    //----------[ ImageWatermark ]----------
    @SimpleProperty(category = PropertyCategory.BEHAVIOR)
    public boolean ImageWatermark() {
        return imageWatermark;
    }

    @DesignerProperty(defaultValue = "False",
            editorType = "boolean")
    @SimpleProperty(description = "【仅文生图】生成的图片是否添加水印，默认不加。")
    public void ImageWatermark(boolean imageWatermark) {
        // Always sent, as a JSON boolean, in every image request.
        this.imageWatermark = imageWatermark;
    }

    // 覆盖Chat，添加ModelName检查
    @Override
    @SimpleFunction(description = "开始与豆包大模型对话。")
    public void Chat(String content) {
        // Null or "" is rejected before delegating; no trim is done, so a value of " " passes this
        // check.
        if (modelName == null || modelName.isEmpty()) {
            reportError("Chat", -100, "模型接入点ID(ModelName)不能为空！请在火山引擎Ark平台创建接入点(ep-xxx)并填到 ModelName 属性。");
            return;
        }
        super.Chat(content);
    }

    // 图片对话，本地图片上传
    @SimpleFunction(description = "多模态对话：发送本地图片+文本。prompt: 提示词(如\"描述这张图片\"), imagePath: 手机本地图片路径")
    public void ChatWithImage(final String prompt, final String imagePath) {
        // Delegates directly; the ModelName check in Chat is not applied on this path.
        doChatWithImage(prompt, imagePath);
    }

    // 图片对话，网络图片URL
    @SimpleFunction(description = "多模态对话：发送图片URL+文本。prompt: 提示词, imageUrl: 图片网络地址")
    public void ChatWithImageUrl(final String prompt, final String imageUrl) {
        doChatWithImageUrl(prompt, imageUrl);
    }

    // 视频理解（多模态），发送视频URL+文本
    @SimpleFunction(description = "视频多模态对话：发送视频URL+文本。prompt: 提示词(如\"描述这个视频\"), videoUrl: 视频网络地址。需使用支持视频理解的模型")
    public void ChatWithVideoUrl(final String prompt, final String videoUrl) {
        doChatWithVideoUrl(prompt, videoUrl);
    }

    //----------[ 文生图 / 图生图 ]----------
    // 豆包生成完成触发事件：返回生成图片的临时URL
    @SimpleEvent(description = "图片生成完成时触发。imageUrl 为生成图片的临时URL（可用 Image 组件显示，建议尽快下载保存——该URL有时效）。")
    public void GotImage(final String imageUrl) {
        // generateImage calls this only from form.runOnUiThread, so block handlers run on the UI
        // thread.
        EventDispatcher.dispatchEvent(this, "GotImage", imageUrl);
    }

    // 文生图：根据提示词生成图片
    @SimpleFunction(description = "文生图：根据文字描述生成图片。生成完成会触发 GotImage 事件返回图片URL（可用 Image 组件显示或下载保存）。prompt: 图片描述（≤300汉字）。")
    public void GenerateImage(final String prompt) {
        // An empty reference URL makes generateImage leave out the "image" field, which gives a
        // text-only request.
        generateImage(prompt, "", "GenerateImage");
    }

    // 图生图：基于一张参考图URL + 文字描述生成新图
    @SimpleFunction(description = "图生图：基于一张参考图URL + 文字描述生成新图片。prompt: 描述, imageUrl: 参考图网络地址。生成完成触发 GotImage 事件。")
    public void GenerateImageFromUrl(final String prompt, final String imageUrl) {
        // The function name is passed along so every error this request reports names the block
        // that started it.
        generateImage(prompt, imageUrl, "GenerateImageFromUrl");
    }

    // 文生图/图生图 核心请求（私有复用）
    private void generateImage(final String prompt, final String imageUrl, final String fnName) {
        // Checks run on the caller's thread in this order, and the first failure reports -100 and
        // returns before any background work starts.
        if (baseURL == null || baseURL.isEmpty()) {
            reportError(fnName, -100, "模型地址不能为空！");
            return;
        }
        if (imageModelName == null || imageModelName.isEmpty()) {
            reportError(fnName, -100, "生图模型(ImageModelName)不能为空！");
            return;
        }
        // Trimming means a prompt made only of spaces is rejected; the trimmed text is what gets
        // sent.
        if (prompt == null || prompt.trim().isEmpty()) {
            reportError(fnName, -100, "图片描述(prompt)不能为空！");
            return;
        }
        final String finalPrompt = prompt.trim();
        // A null image URL becomes "", so the request builder needs only one isEmpty test.
        final String ref = imageUrl == null ? "" : imageUrl.trim();

        // Network I/O happens off the UI thread; every result or error goes back through
        // form.runOnUiThread.
        AsynchUtil.runAsynchronously(() -> {
            HttpURLConnection conn = null;
            BufferedReader reader = null;
            try {
                URL url = new URL(baseURL + "/images/generations");
                conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod("POST");
                if (apiKey != null && !apiKey.isEmpty()) {
                    conn.setRequestProperty("Authorization", "Bearer " + apiKey);
                }
                conn.setRequestProperty("Content-Type", "application/json");
                conn.setDoOutput(true);

                // For example, prompt "a cat" with defaults gives
                // {"model":imageModelName,"prompt":"a
                // cat","size":"2K","response_format":"url","watermark":false}.
                JSONObject data = new JSONObject();
                data.put("model", imageModelName);
                data.put("prompt", finalPrompt);
                if (imageSize != null && !imageSize.isEmpty()) {
                    data.put("size", imageSize);
                }
                // 直接返回图片URL
                data.put("response_format", "url");
                data.put("watermark", imageWatermark);
                // 图生图：传入参考图
                if (!ref.isEmpty()) {
                    data.put("image", ref);
                }

                // Logs the whole request body, including the prompt; the API key is in a header
                // and is not logged.
                Log.d(LOG_TAG, "GenerateImage POST: " + data.toString());

                // OutputStreamWriter without a charset encodes with the platform's default
                // charset.
                OutputStreamWriter out = new OutputStreamWriter(conn.getOutputStream());
                out.write(data.toString());
                out.flush();
                out.close();

                // Reading the response code sends the request and waits for the status line.
                int responseCode = conn.getResponseCode();
                Log.d(LOG_TAG, "GenerateImage HTTP Code: " + responseCode);

                // Only status 200 counts as success; any other code takes the error branch.
                if (responseCode == HttpURLConnection.HTTP_OK) {
                    reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                    StringBuilder sb = new StringBuilder();
                    String line;
                    while ((line = reader.readLine()) != null) {
                        sb.append(line);
                    }
                    String resp = sb.toString();
                    // A body that is not valid JSON throws here, and the catch below reports it as
                    // -1.
                    JSONObject json = new JSONObject(resp);
                    JSONArray arr = json.optJSONArray("data");
                    if (arr != null && arr.length() > 0) {
                        // Only the first entry of "data" is used; with [{url:a},{url:b}], GotImage
                        // fires once, with a.
                        final String imgUrl = arr.getJSONObject(0).optString("url", "");
                        if (!imgUrl.isEmpty()) {
                            form.runOnUiThread(() -> GotImage(imgUrl));
                        } else {
                            // Error -4 covers a successful status whose first entry has no usable
                            // "url"; the raw body is included for diagnosis.
                            form.runOnUiThread(() -> reportError(fnName, -4, "生图成功但未返回URL，请确认 response_format。原始响应：" + resp));
                        }
                    } else {
                        // Error -4 is also used when "data" is missing or empty.
                        form.runOnUiThread(() -> reportError(fnName, -4, "生图响应中未找到图片数据：" + resp));
                    }
                } else {
                    // For a failing status the server's error body is read and reported with the
                    // HTTP status as the error code, e.g. 401 gives reportError(fnName, 401, "HTTP
                    // Error 401: ...").
                    BufferedReader errorReader = new BufferedReader(new InputStreamReader(conn.getErrorStream()));
                    StringBuilder errorResponse = new StringBuilder();
                    String line;
                    while ((line = errorReader.readLine()) != null) {
                        errorResponse.append(line);
                    }
                    errorReader.close();
                    String errorMsg = "HTTP Error " + responseCode + ": " + errorResponse.toString();
                    Log.e(LOG_TAG, errorMsg);
                    form.runOnUiThread(() -> reportError(fnName, responseCode, errorMsg));
                }
            } catch (Exception e) {
                Log.e(LOG_TAG, "GenerateImage error", e);
                // Any exception in building, sending or parsing reports -1 with its message.
                form.runOnUiThread(() -> reportError(fnName, -1, "生图失败：" + e.getMessage()));
            } finally {
                // Errors while closing are swallowed so they cannot replace a result or error that
                // was already posted.
                try {
                    if (reader != null) reader.close();
                    if (conn != null) conn.disconnect();
                } catch (Exception e) {
                    // ignore
                }
            }
        });
    }
}
