/*
 * Base for chat components that POST to an OpenAI-style /chat/completions endpoint. Subclasses
 * hold the settings in the protected fields and call Chat or the doChatWith* methods. These all
 * funnel into sendChat, which checks the settings on the caller's thread and then builds and sends
 * the request on a background thread. Replies, streamed or whole, come back as GotReasoning and
 * GotText events posted to the UI thread; every failure ends in RequestFailed through reportError.
 */
package cn.telralix.LLMAI2Ext;

import android.util.Base64;
import android.util.Log;

import com.google.appinventor.components.annotations.SimpleEvent;
import com.google.appinventor.components.annotations.SimpleObject;
import com.google.appinventor.components.annotations.UsesPermissions;
import com.google.appinventor.components.runtime.AndroidNonvisibleComponent;
import com.google.appinventor.components.runtime.Component;
import com.google.appinventor.components.runtime.ComponentContainer;
import com.google.appinventor.components.runtime.EventDispatcher;
import com.google.appinventor.components.runtime.util.AsynchUtil;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 大模型对话基础组件（OpenAI 兼容的 /chat/completions 接口）
 *
 * 子类设置 baseURL / modelName 等默认值并公开各自的属性；请求、流式解析与事件都在这里。
 */
@SimpleObject(external = true)
@UsesPermissions(permissionNames = "android.permission.INTERNET")
public abstract class LLMBase extends AndroidNonvisibleComponent implements Component {
    private static final String LOG_TAG = "LLMBase";

    protected String baseURL = "";
    protected String apiKey = "";
    protected String modelName = "";
    /**
     * Defaults to streaming. Its value is copied when a request starts, so changing it later does
     * not affect a request already running.
     */
    protected boolean streamMode = true;
    protected boolean thinkingEnabled = false;
    /**
     * Sent as reasoning_effort only when thinkingEnabled is true.
     */
    protected String reasoningEffort = "high";

    public LLMBase(ComponentContainer container) {
        super(container.$form());
    }

    // 文本对话
    public void Chat(String content) {
        // Sends the content as a plain string, with no media part.
        sendChat("Chat", content);
    }

    // 本地图片对话：图片读成 base64 data URL 发送
    protected void doChatWithImage(final String prompt, final String imagePath) {
        if (imagePath == null || imagePath.trim().isEmpty()) {
            reportError("ChatWithImage", -100, "图片路径(imagePath)不能为空！");
            return;
        }
        final String path = imagePath.trim().startsWith("file://") ? imagePath.trim().substring(7) : imagePath.trim();
        int dot = path.lastIndexOf('.');
        // The extension after the last dot is lowercased, so "a.JPG" gives "jpg", which is mapped
        // to "image/jpeg". A path with no dot also falls back to image/jpeg.
        String ext = dot < 0 ? "jpeg" : path.substring(dot + 1).toLowerCase();
        final String mime = "image/" + ("jpg".equals(ext) ? "jpeg" : ext);
        // The file is read on the worker thread; a missing file is reported as -1 like any other
        // exception of the request.
        sendChat("ChatWithImage", prompt, () -> {
            try (InputStream in = new FileInputStream(path)) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                // The loop copies 8 KB chunks until read returns -1 at end of file, so the whole
                // image is held in memory before base64 encoding.
                for (int n; (n = in.read(buffer)) > 0; ) bytes.write(buffer, 0, n);
                return mediaPart("image_url", "data:" + mime + ";base64,"
                        + Base64.encodeToString(bytes.toByteArray(), Base64.NO_WRAP));
            }
        });
    }

    // 网络图片对话
    protected void doChatWithImageUrl(String prompt, final String imageUrl) {
        if (imageUrl == null || imageUrl.trim().isEmpty()) {
            reportError("ChatWithImageUrl", -100, "图片地址(imageUrl)不能为空！");
            return;
        }
        // The URL is passed to the model as given, without being fetched or checked here.
        sendChat("ChatWithImageUrl", prompt, () -> mediaPart("image_url", imageUrl.trim()));
    }

    // 网络视频对话
    protected void doChatWithVideoUrl(String prompt, final String videoUrl) {
        if (videoUrl == null || videoUrl.trim().isEmpty()) {
            reportError("ChatWithVideoUrl", -100, "视频地址(videoUrl)不能为空！");
            return;
        }
        sendChat("ChatWithVideoUrl", prompt, () -> mediaPart("video_url", videoUrl.trim()));
    }

    private interface MediaPart {
        JSONObject build() throws Exception;
    }

    /**
     * Builds a content part such as {"type":"image_url","image_url":{"url":"..."}}, where the type
     * name doubles as the key of the nested object.
     */
    private static JSONObject mediaPart(String type, String url) throws Exception {
        return new JSONObject().put("type", type).put(type, new JSONObject().put("url", url));
    }

    private void sendChat(final String fnName, final String content) {
        sendChat(fnName, content, null);
    }

    // 校验设置后在后台发送；media 为空时 content 是纯文本，否则是 [文本, 图片/视频] 数组
    private void sendChat(final String fnName, final String content, final MediaPart media) {
        // Error code -100 marks a missing setting or argument found before any request is made.
        if (baseURL == null || baseURL.isEmpty()) {
            // These checks run on the caller's thread, and a failure dispatches RequestFailed at
            // once, before any thread starts.
            reportError(fnName, -100, "模型地址不能为空！");
            return;
        }
        if (apiKey == null || apiKey.isEmpty()) {
            reportError(fnName, -100, "API Key不能为空！");
            return;
        }
        if (content == null || content.trim().isEmpty()) {
            reportError(fnName, -100, "对话内容不能为空！");
            return;
        }
        final String url = baseURL + "/chat/completions";
        final boolean stream = streamMode;

        // Everything inside runs on a background thread, so every event raised from here goes
        // through form.runOnUiThread.
        AsynchUtil.runAsynchronously(() -> {
            HttpURLConnection conn = null;
            BufferedReader reader = null;
            try {
                JSONObject message = new JSONObject().put("role", "user");
                if (media == null) {
                    message.put("content", content);
                } else {
                    // With media, content becomes an array with a text part first and then the
                    // media part; media.build runs here, so a file read error becomes a -1
                    // failure.
                    message.put("content", new JSONArray()
                            .put(new JSONObject().put("type", "text").put("text", content))
                            .put(media.build()));
                }
                JSONObject data = new JSONObject();
                // modelName, apiKey and thinkingEnabled are read here on the worker thread, so
                // their values at send time are the ones used.
                data.put("model", modelName);
                data.put("messages", new JSONArray().put(message));
                data.put("stream", stream);
                if (thinkingEnabled) {
                    data.put("thinking", new JSONObject().put("type", "enabled"));
                    data.put("reasoning_effort", reasoningEffort);
                }

                conn = (HttpURLConnection) new URL(url).openConnection();
                conn.setRequestMethod("POST");
                conn.setRequestProperty("Authorization", "Bearer " + apiKey);
                conn.setRequestProperty("Content-Type", "application/json");
                conn.setDoOutput(true);
                OutputStreamWriter out = new OutputStreamWriter(conn.getOutputStream(), StandardCharsets.UTF_8);
                out.write(data.toString());
                out.flush();
                out.close();

                int responseCode = conn.getResponseCode();
                Log.d(LOG_TAG, fnName + " HTTP Code: " + responseCode);
                // Only 200 counts as success; any other status, including another 2xx, is reported
                // with the HTTP code and the error body.
                if (responseCode != HttpURLConnection.HTTP_OK) {
                    InputStream err = conn.getErrorStream();
                    String body = "";
                    if (err != null) {
                        reader = new BufferedReader(new InputStreamReader(err, StandardCharsets.UTF_8));
                        body = readAll(reader);
                    }
                    String errorMsg = "HTTP Error " + responseCode + ": " + body;
                    form.runOnUiThread(() -> reportError(fnName, responseCode, errorMsg));
                    return;
                }

                reader = new BufferedReader(new InputStreamReader(conn.getInputStream(), StandardCharsets.UTF_8));
                if (!stream) {
                    String resp = readAll(reader);
                    // A reply without choices[0].message is reported as -4 together with the raw
                    // response text.
                    JSONObject msg = firstChoice(new JSONObject(resp), "message");
                    if (msg == null) {
                        form.runOnUiThread(() -> reportError(fnName, -4, "响应中未找到回答：" + resp));
                        return;
                    }
                    final String reasoning = msg.optString("reasoning_content", "");
                    final String answer = msg.optString("content", "");
                    form.runOnUiThread(() -> {
                        // Reasoning, when present, is dispatched before the answer in the same UI
                        // task.
                        if (!reasoning.isEmpty()) GotReasoning(reasoning);
                        GotText(answer, true);
                    });
                    return;
                }

                // 流式：逐行读取 "data: {...}"，直到 "data: [DONE]"
                String line;
                boolean done = false;
                // Lines that do not start with "data:", such as the blank lines between events,
                // are skipped.
                while (!done && (line = reader.readLine()) != null) {
                    line = line.trim();
                    if (!line.startsWith("data:")) continue;
                    // Removes the five characters of "data:" and trims, so "data: {...}" yields
                    // "{...}".
                    String payload = line.substring(5).trim();
                    if ("[DONE]".equals(payload)) {
                        done = true;
                        continue;
                    }
                    // A payload that is not valid JSON throws and ends the whole request with a -1
                    // failure, after any pieces already delivered.
                    JSONObject delta = firstChoice(new JSONObject(payload), "delta");
                    if (delta == null) continue;
                    final String reasoning = delta.optString("reasoning_content", "");
                    final String piece = delta.optString("content", "");
                    if (!reasoning.isEmpty()) form.runOnUiThread(() -> GotReasoning(reasoning));
                    if (!piece.isEmpty()) form.runOnUiThread(() -> GotText(piece, false));
                }
                // A stream that closes without "[DONE]" is reported as -4, and no final GotText
                // with finished true is sent.
                if (!done) {
                    form.runOnUiThread(() -> reportError(fnName, -4, "流式响应未正常结束"));
                    return;
                }
                // The final GotText carries empty text with finished true, to mark the end after
                // the streamed pieces.
                form.runOnUiThread(() -> GotText("", true));
            } catch (Exception e) {
                Log.e(LOG_TAG, fnName + " error", e);
                form.runOnUiThread(() -> reportError(fnName, -1, "请求失败：" + e.getMessage()));
            } finally {
                try {
                    if (reader != null) reader.close();
                    if (conn != null) conn.disconnect();
                } catch (Exception e) {
                    // ignore
                }
            }
        });
    }

    // choices[0].message（整体）或 choices[0].delta（流式），缺失时为 null
    private static JSONObject firstChoice(JSONObject json, String key) {
        // Each step uses the opt* lookups, so missing or mistyped fields give null instead of
        // throwing.
        JSONArray choices = json.optJSONArray("choices");
        if (choices == null || choices.length() == 0) return null;
        JSONObject choice = choices.optJSONObject(0);
        return choice == null ? null : choice.optJSONObject(key);
    }

    /**
     * Joins the lines without separators, which fits single-line JSON bodies.
     */
    private static String readAll(BufferedReader reader) throws Exception {
        StringBuilder sb = new StringBuilder();
        String line;
        while ((line = reader.readLine()) != null) {
            sb.append(line);
        }
        return sb.toString();
    }

    // 错误码：-100 缺少设置或参数，-4 响应无法解析，-1 异常，其它为 HTTP 状态码
    protected void reportError(String functionName, int errorCode, String message) {
        // The event is dispatched on whichever thread calls this; the worker always reaches it
        // through runOnUiThread.
        Log.e(LOG_TAG, functionName + " " + errorCode + ": " + message);
        RequestFailed(functionName, errorCode, message);
    }

    @SimpleEvent(description = "收到回答。流式模式下每收到一段触发一次(finished 为假)，结束时再以空文本、finished 为真触发一次；"
            + "非流式模式下以完整回答、finished 为真触发一次。")
    public void GotText(String content, boolean finished) {
        EventDispatcher.dispatchEvent(this, "GotText", content, finished);
    }

    @SimpleEvent(description = "收到思考过程(ThinkingEnabled 开启且模型支持时)。流式模式下逐段触发，非流式模式下触发一次。")
    public void GotReasoning(String reasoning) {
        EventDispatcher.dispatchEvent(this, "GotReasoning", reasoning);
    }

    @SimpleEvent(description = "请求失败。functionName: 函数名, errorCode: 错误码(-100 缺少设置, -4 响应无效, -1 异常, 其它为 HTTP 状态码), errorMessage: 错误信息")
    public void RequestFailed(String functionName, int errorCode, String errorMessage) {
        EventDispatcher.dispatchEvent(this, "RequestFailed", functionName, errorCode, errorMessage);
    }
}
