/*
 * Wraps the Baidu speech SDK's recognition ("asr") and wake-up ("wp") engines as an App Inventor
 * non-visible component. Designer properties hold credentials and options, and they are read only
 * when a Start method builds its JSON parameters and sends the engine's start command. Each engine
 * is created lazily on the first Start call, registers this object as its listener, and is reused
 * afterwards. SDK callbacks arrive in onEvent, are posted to the UI thread, and handleEvent turns
 * each event name and its JSON payload into a component event. Stop and Cancel do nothing until
 * the matching Start has created the engine, and onDestroy shuts both engines down.
 */
package cn.telralix.BaiduSpeech;

import android.content.Context;
import android.util.Log;

import com.baidu.speech.EventListener;
import com.baidu.speech.EventManager;
import com.baidu.speech.EventManagerFactory;
import com.google.appinventor.components.annotations.DesignerComponent;
import com.google.appinventor.components.annotations.DesignerProperty;
import com.google.appinventor.components.annotations.PropertyCategory;
import com.google.appinventor.components.annotations.SimpleEvent;
import com.google.appinventor.components.annotations.SimpleFunction;
import com.google.appinventor.components.annotations.SimpleObject;
import com.google.appinventor.components.annotations.SimpleProperty;
import com.google.appinventor.components.annotations.UsesAssets;
import com.google.appinventor.components.annotations.UsesLibraries;
import com.google.appinventor.components.annotations.UsesPermissions;
import com.google.appinventor.components.common.ComponentCategory;
import com.google.appinventor.components.runtime.AndroidNonvisibleComponent;
import com.google.appinventor.components.runtime.ComponentContainer;
import com.google.appinventor.components.runtime.EventDispatcher;
import com.google.appinventor.components.runtime.OnDestroyListener;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 百度语音 SDK 封装：在线语音识别 + 语音唤醒。
 *
 * 识别属“讲话即触发”的事件模型：{@link #StartRecognize()} 启动后，引擎回调会触发
 * {@link #RecognizeReady()} / {@link #SpeechBegin()} / {@link #PartialResult(String)} /
 * {@link #Result(String, String)} / {@link #SpeechEnd()} / {@link #RecognizeFinish()} /
 * {@link #RecognizeError(int, int, String)} 一系列事件；唤醒同理触发
 * {@link #WakeUpSuccess(String)} / {@link #WakeUpError(int, String)}。
 */
@DesignerComponent(
        version = 1,
        versionName = "1.0",
        category = ComponentCategory.EXTENSION,
        iconName = "aiwebres/icon.png",
        helpUrl = "https://ext-studio.example/reference/extensions/BaiduSpeech.html",
        nonVisible = true,
        description = "百度语音：在线语音识别 + 语音唤醒。"
                + "需在百度智能云申请 AppId/ApiKey/SecretKey。<br/>"
                + "（语音合成 TTS 暂不提供）"
                + "由示例扩展工作室（https://ext-studio.example）开发及维护。")
@SimpleObject(external = true)
@UsesPermissions(permissionNames =
        "android.permission.RECORD_AUDIO,"
        + "android.permission.INTERNET,"
        + "android.permission.ACCESS_NETWORK_STATE,"
        + "android.permission.MODIFY_AUDIO_SETTINGS")
@UsesLibraries(libraries = "bdspeech.aar, bdspeech.jar")
@UsesAssets(fileNames = "WakeUp.bin")
public class BaiduSpeech extends AndroidNonvisibleComponent
        implements EventListener, OnDestroyListener {

    /**
     * Tag for the creation message and for warnings when an SDK event payload cannot be parsed.
     */
    private static final String LOG_TAG = "BaiduSpeechExt";

    /**
     * Taken from the container and passed to EventManagerFactory when each engine is first
     * created.
     */
    private final Context context;

    /**
     * Credentials start empty, and putAuth leaves any empty one out of the start parameters
     * entirely.
     */
    private String appId = "";
    private String apiKey = "";
    private String secretKey = "";
    /**
     * Kept as text and parsed on every StartRecognize, so a non-numeric value becomes a
     * RecognizeError rather than a start.
     */
    private String pid = "1537";
    /**
     * Sent unchanged as "kws-file" on each StartWakeUp, so a change takes effect only at the next
     * wake-up start.
     */
    private String wakeWordFile = "assets:///WakeUp.bin";
    /**
     * Read only while StartRecognize builds its parameters, so changing it mid-session affects the
     * next session only.
     */
    private boolean enablePartial = true;

    /**
     * Null until the first StartRecognize, and reset to null by onDestroy so a later start builds
     * a new engine.
     */
    private EventManager asr;
    private EventManager wp;

    /**
     * Registering for onDestroy lets the component cancel and release both engines when the form
     * closes.
     */
    public BaiduSpeech(ComponentContainer container) {
        super(container.$form());
        this.context = container.$context();
        form.registerForOnDestroy(this);
        Log.d(LOG_TAG, "BaiduSpeech Created");
    }

    // ── 属性：应用凭证 ─────────────────────────────────────────────────────

    @DesignerProperty(defaultValue = "", editorType = "string")
    @SimpleProperty(description = "百度智能云应用的 AppId。")
    public void AppId(String value) { this.appId = value; }

    @SimpleProperty(category = PropertyCategory.BEHAVIOR)
    public String AppId() { return appId; }

    @DesignerProperty(defaultValue = "", editorType = "string")
    @SimpleProperty(description = "百度智能云应用的 API Key。")
    public void ApiKey(String value) { this.apiKey = value; }

    @SimpleProperty(category = PropertyCategory.BEHAVIOR)
    public String ApiKey() { return apiKey; }

    @DesignerProperty(defaultValue = "", editorType = "string")
    @SimpleProperty(description = "百度智能云应用的 Secret Key。")
    public void SecretKey(String value) { this.secretKey = value; }

    @SimpleProperty(category = PropertyCategory.BEHAVIOR)
    public String SecretKey() { return secretKey; }

    @DesignerProperty(defaultValue = "1537", editorType = "string")
    @SimpleProperty(description = "识别语言模型 PID：1537=普通话(近场)，1737=英语，"
            + "1637=粤语，1936=普通话(远场)等。")
    public void Pid(String value) { this.pid = value; }

    @SimpleProperty(category = PropertyCategory.BEHAVIOR)
    public String Pid() { return pid; }

    // ── 属性：语音唤醒 ─────────────────────────────────────────────────────

    @DesignerProperty(defaultValue = "assets:///WakeUp.bin", editorType = "string")
    @SimpleProperty(description = "唤醒词文件路径（assets:///文件名 或 设备绝对路径）。"
            + "默认使用内置示例唤醒词。")
    public void WakeWordFile(String value) { this.wakeWordFile = value; }

    @SimpleProperty(category = PropertyCategory.BEHAVIOR)
    public String WakeWordFile() { return wakeWordFile; }

    @DesignerProperty(defaultValue = "True",
            editorType = "boolean")
    @SimpleProperty(description = "是否回传临时（不稳定）识别结果（PartialResult 事件）。")
    public void EnablePartial(boolean value) { this.enablePartial = value; }

    @SimpleProperty(category = PropertyCategory.BEHAVIOR)
    public boolean EnablePartial() { return enablePartial; }

    // ── 方法：语音识别 ─────────────────────────────────────────────────────

    @SimpleFunction(description = "开始在线语音识别（需录音权限）。引擎就绪后触发 "
            + "RecognizeReady，识别过程中触发 PartialResult / Result。")
    public void StartRecognize() {
        // The listener is registered only when the engine is created, so repeated starts never add
        // it twice.
        if (asr == null) {
            asr = EventManagerFactory.create(context, "asr");
            asr.registerListener(this);
        }
        try {
            JSONObject params = new JSONObject();
            // With only AppId set, the parameters begin as {"appid":"..."} and the pid, volume and
            // punctuation keys follow.
            putAuth(params);
            // parseInt throws NumberFormatException for text such as "abc", which the catch below
            // reports.
            params.put("pid", Integer.parseInt(pid));
            // Asks the engine for volume callbacks, which handleEvent turns into VolumeChanged.
            params.put("accept-audio-volume", true);
            params.put("disable_punctuation", false);
            // When false the key is left out, not sent as false.
            if (enablePartial) {
                params.put("realtime_data", true);
            }
            asr.send("asr.start", params.toString(), null, 0, 0);
        } catch (Exception e) {
            // Any failure here is reported with both codes set to -1 and is posted to the UI
            // thread like engine errors.
            dispatchRecognizeError(-1, -1, "启动识别失败：" + e.getMessage());
        }
    }

    @SimpleFunction(description = "停止识别（结束说话，等待最终结果）。")
    public void StopRecognize() {
        // Before the first StartRecognize there is no engine, so the call is silently ignored.
        if (asr != null) {
            asr.send("asr.stop", null, null, 0, 0);
        }
    }

    @SimpleFunction(description = "取消识别（立即丢弃，不返回结果）。")
    public void CancelRecognize() {
        // Unlike StopRecognize, this asks the engine to drop the session, so no final result is
        // expected.
        if (asr != null) {
            asr.send("asr.cancel", null, null, 0, 0);
        }
    }

    // ── 方法：语音唤醒 ─────────────────────────────────────────────────────

    @SimpleFunction(description = "开始语音唤醒（持续监听唤醒词，命中触发 WakeUpSuccess）。")
    public void StartWakeUp() {
        // Created and registered once, like the recognizer, and reused by later wake-up starts.
        if (wp == null) {
            wp = EventManagerFactory.create(context, "wp");
            wp.registerListener(this);
        }
        try {
            JSONObject params = new JSONObject();
            putAuth(params);
            params.put("kws-file", wakeWordFile);
            wp.send("wp.start", params.toString(), null, 0, 0);
        } catch (Exception e) {
            // Start failures are reported with error code -1 through the UI-thread helper.
            dispatchWakeUpError(-1, "启动唤醒失败：" + e.getMessage());
        }
    }

    @SimpleFunction(description = "停止语音唤醒。")
    public void StopWakeUp() {
        // Ignored when wake-up was never started.
        if (wp != null) {
            wp.send("wp.stop", null, null, 0, 0);
        }
    }

    // ── 事件 ───────────────────────────────────────────────────────────────

    @SimpleEvent(description = "识别引擎就绪，可以开始说话。")
    public void RecognizeReady() {
        // Each event method only raises the block event; handleEvent calls them on the UI thread.
        EventDispatcher.dispatchEvent(this, "RecognizeReady");
    }

    @SimpleEvent(description = "检测到用户开始说话。")
    public void SpeechBegin() {
        EventDispatcher.dispatchEvent(this, "SpeechBegin");
    }

    @SimpleEvent(description = "检测到用户停止说话。")
    public void SpeechEnd() {
        EventDispatcher.dispatchEvent(this, "SpeechEnd");
    }

    @SimpleEvent(description = "临时（不稳定）识别结果，持续触发。")
    public void PartialResult(String text) {
        // Fired only for "asr.partial" payloads whose result_type is partial_result.
        EventDispatcher.dispatchEvent(this, "PartialResult", text);
    }

    @SimpleEvent(description = "稳定识别结果。text 为识别文本，raw 为完整 JSON。")
    public void Result(String text, String raw) {
        // raw is the whole payload string, so blocks can read fields this component does not
        // unpack.
        EventDispatcher.dispatchEvent(this, "Result", text, raw);
    }

    @SimpleEvent(description = "实时音量回调（0~100）。")
    public void VolumeChanged(int volumePercent) {
        // The value comes from "volume-percent", or from "volume" when that key is missing.
        EventDispatcher.dispatchEvent(this, "VolumeChanged", volumePercent);
    }

    @SimpleEvent(description = "识别出错。errorCode 主错误码，subError 子错误码，message 描述。")
    public void RecognizeError(int errorCode, int subError, String message) {
        EventDispatcher.dispatchEvent(this, "RecognizeError", errorCode, subError, message);
    }

    @SimpleEvent(description = "本次识别正常结束。")
    public void RecognizeFinish() {
        EventDispatcher.dispatchEvent(this, "RecognizeFinish");
    }

    @SimpleEvent(description = "命中唤醒词。word 为识别到的唤醒词。")
    public void WakeUpSuccess(String word) {
        EventDispatcher.dispatchEvent(this, "WakeUpSuccess", word);
    }

    @SimpleEvent(description = "唤醒出错。errorCode 错误码，message 描述。")
    public void WakeUpError(int errorCode, String message) {
        EventDispatcher.dispatchEvent(this, "WakeUpError", errorCode, message);
    }

    // ── SDK 回调（转到 UI 线程处理） ───────────────────────────────────────

    @Override
    public void onEvent(String name, String params, byte[] data, int offset, int length) {
        // Events without a name are dropped, and a null payload becomes "" so the posted task
        // never holds null.
        if (name == null) return;
        final String s = params == null ? "" : params;
        // Posting here makes every component event and its block handlers run on the UI thread,
        // whatever thread the SDK calls from.
        form.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                handleEvent(name, s);
            }
        });
    }

    /**
     * Event names not listed below are ignored without any event or log.
     */
    private void handleEvent(String name, String params) {
        try {
            if ("asr.ready".equals(name)) {
                RecognizeReady();
            } else if ("asr.begin".equals(name)) {
                SpeechBegin();
            } else if ("asr.end".equals(name)) {
                SpeechEnd();
            } else if ("asr.partial".equals(name)) {
                // One event name carries both kinds of result. For example
                // {"result_type":"final_result","results_recognition":["你好"]} fires Result("你好",
                // payload), and other result types fire nothing.
                JSONObject obj = new JSONObject(params);
                String type = obj.optString("result_type");
                String text = firstResult(obj);
                if ("partial_result".equals(type)) {
                    PartialResult(text);
                } else if ("final_result".equals(type)) {
                    Result(text, params);
                }
            } else if ("asr.finish".equals(name)) {
                // A missing or zero "error" means success. For example
                // {"error":2,"sub_error":5,"desc":"x"} fires RecognizeError(2, 5, "x") instead of
                // RecognizeFinish.
                JSONObject obj = new JSONObject(params);
                int err = obj.optInt("error", 0);
                if (err != 0) {
                    RecognizeError(err, obj.optInt("sub_error", 0),
                            obj.optString("desc", "识别错误"));
                } else {
                    RecognizeFinish();
                }
            } else if ("asr.volume".equals(name)) {
                JSONObject obj = new JSONObject(params);
                // The nested optInt supplies the fallback, so {"volume":40} gives 40 and a payload
                // with neither key gives 0.
                VolumeChanged(obj.optInt("volume-percent", obj.optInt("volume", 0)));
            } else if ("wp.data".equals(name)) {
                JSONObject obj = new JSONObject(params);
                // errorCode 0 or missing counts as a hit, and the word is empty when the payload
                // has no "word".
                int errorCode = obj.optInt("errorCode", 0);
                if (errorCode == 0) {
                    WakeUpSuccess(obj.optString("word"));
                } else {
                    WakeUpError(errorCode, obj.optString("errorDesc", "唤醒错误"));
                }
            } else if ("wp.error".equals(name)) {
                JSONObject obj = new JSONObject(params);
                // A wp.error payload without errorCode is reported with -1.
                WakeUpError(obj.optInt("errorCode", -1),
                        obj.optString("errorDesc", "唤醒错误"));
            }
        } catch (Exception e) {
            // Bad JSON, including the "" used for a null payload, is only logged, so no component
            // event fires for that callback.
            Log.w(LOG_TAG, "解析事件失败 " + name + ": " + e.getMessage());
        }
    }

    // ── 生命周期 ───────────────────────────────────────────────────────────

    @Override
    public void onDestroy() {
        // Cancel rather than stop, so a pending recognition produces no final result while the
        // form is going away.
        if (asr != null) {
            asr.send("asr.cancel", null, null, 0, 0);
            asr.unregisterListener(this);
            asr = null;
        }
        if (wp != null) {
            wp.send("wp.stop", null, null, 0, 0);
            wp.unregisterListener(this);
            // Nulling both fields lets a later Start call create and register fresh engines.
            wp = null;
        }
    }

    // ── 工具 ───────────────────────────────────────────────────────────────

    // 仅写入已填写的凭证字段
    private void putAuth(JSONObject params) throws Exception {
        // Keys are "appid", "key" and "secret"; with all three empty the parameters carry no
        // credentials.
        if (!appId.isEmpty()) params.put("appid", appId);
        if (!apiKey.isEmpty()) params.put("key", apiKey);
        if (!secretKey.isEmpty()) params.put("secret", secretKey);
    }

    /**
     * Takes the first entry of results_recognition and otherwise falls back to best_result. For
     * example {"best_result":"hi"} gives "hi", and a payload with neither key gives "".
     */
    private String firstResult(JSONObject obj) {
        try {
            JSONArray arr = obj.optJSONArray("results_recognition");
            if (arr != null && arr.length() > 0) {
                return arr.getString(0);
            }
        } catch (Exception ignored) {
        }
        return obj.optString("best_result", "");
    }

    /**
     * Routes start failures through the UI thread so they reach blocks the same way as engine
     * errors from onEvent.
     */
    private void dispatchRecognizeError(final int code, final int sub, final String msg) {
        form.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                RecognizeError(code, sub, msg);
            }
        });
    }

    /**
     * Same pattern as dispatchRecognizeError, but for wake-up start failures.
     */
    private void dispatchWakeUpError(final int code, final String msg) {
        form.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                WakeUpError(code, msg);
            }
        });
    }
}
