/*
 * Wraps ML Kit's on-device smart reply as an App Inventor non-visible component. Blocks append
 * remote and local messages, in conversation order, to an in-memory history capped at 30, and
 * SuggestReplies sends a copy of that history to a lazily created generator. The asynchronous
 * result becomes one of the GotSuggestions, LanguageNotSupported, NoReplyAvailable or
 * SuggestFailed events, and a busy flag rejects overlapping requests. ML Kit setup runs through
 * static flags shared by all instances, and any recorded setup error is appended to every failure
 * message. The form's destroy callback closes the generator and empties the history.
 */
package cn.telralix.MLKit.SmartReply;

import android.util.Log;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.appinventor.components.annotations.DesignerComponent;
import com.google.appinventor.components.annotations.PropertyCategory;
import com.google.appinventor.components.annotations.SimpleEvent;
import com.google.appinventor.components.annotations.SimpleFunction;
import com.google.appinventor.components.annotations.SimpleObject;
import com.google.appinventor.components.annotations.SimpleProperty;
import com.google.appinventor.components.annotations.UsesLibraries;
import com.google.appinventor.components.common.ComponentCategory;
import com.google.appinventor.components.runtime.AndroidNonvisibleComponent;
import com.google.appinventor.components.runtime.Component;
import com.google.appinventor.components.runtime.ComponentContainer;
import com.google.appinventor.components.runtime.EventDispatcher;
import com.google.appinventor.components.runtime.Form;
import com.google.appinventor.components.runtime.OnDestroyListener;
import com.google.appinventor.components.runtime.util.YailList;
import com.google.firebase.components.ComponentRegistrar;
import com.google.mlkit.common.internal.CommonComponentRegistrar;
import com.google.mlkit.common.sdkinternal.MlKitContext;
import com.google.mlkit.nl.languageid.bundled.internal.ThickLanguageIdRegistrar;
import com.google.mlkit.nl.languageid.internal.LanguageIdRegistrar;
import com.google.mlkit.nl.smartreply.SmartReply;
import com.google.mlkit.nl.smartreply.SmartReplyGenerator;
import com.google.mlkit.nl.smartreply.SmartReplySuggestion;
import com.google.mlkit.nl.smartreply.SmartReplySuggestionResult;
import com.google.mlkit.nl.smartreply.TextMessage;
import com.google.mlkit.nl.smartreply.bundled.internal.ThickSmartReplyRegistrar;
import com.google.mlkit.nl.smartreply.internal.SmartReplyRegistrar;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@SimpleObject(external = true)
@UsesLibraries(libraries = "smart-reply-17.0.4.aar," +
        "smart-reply-common-16.1.0.aar," +
        "language-id-17.0.6.aar," +
        "language-id-common-16.1.0.aar," +
        "transport-api-2.2.1.aar," +
        "transport-backend-cct-2.3.3.aar," +
        "transport-runtime-2.2.6.aar," +
        "javax.inject-1.jar," +
        "play-services-base-18.5.0.aar," +
        "play-services-basement-18.4.0.aar," +
        "play-services-tasks-18.2.0.aar," +
        "firebase-components-16.1.0.aar," +
        "firebase-encoders-16.1.0.jar," +
        "firebase-encoders-json-17.1.0.aar," +
        "common-18.11.0.aar," +
        "kotlin-stdlib-jdk7-1.7.20.jar," +
        "kotlin-stdlib-1.7.20.jar," +
        "annotations-13.0.jar")
@DesignerComponent(
        version = 1,
        versionName = "1.0",
        description = "智能回复：根据对话上下文生成 1～3 条候选回复"
                + "（像输入法上方的快捷回复）。"
                + "⚠️ **只支持英语对话** —— ML Kit 的模型只训练了英语，"
                + "中文对话会触发「语言不支持」事件。"
                + "模型随拓展打包，完全离线，设备无需 Google Play 服务。"
                + "用法：用「添加对方消息」/「添加本人消息」按顺序喂入对话，"
                + "再调「生成回复建议」。",
        category = ComponentCategory.EXTENSION,
        nonVisible = true,
        androidMinSdk = 21,
        iconName = "aiwebres/icon.png")
public class MLKitSmartReply extends AndroidNonvisibleComponent implements Component, OnDestroyListener {

    /**
     * After each add, trim drops the oldest messages beyond this count.
     */
    private static final int MAX_HISTORY = 30;
    private final Form form;
    private final List<TextMessage> conversation = new ArrayList<>();
    private SmartReplyGenerator generator;
    /**
     * Set before a request starts and cleared on every completion path (success, failure,
     * synchronous exception), so SuggestReplies can refuse a second concurrent call.
     */
    private boolean busy = false;

    /** ML Kit 初始化是否成功。 */
    private static volatile boolean mlKitReady = false;
    /** ML Kit 初始化失败的原因（空串 = 未失败）。 */
    private static volatile String mlKitInitError = "";

    /**
     * Registers for the form's destroy callback so onDestroy can release the generator, then
     * attempts ML Kit setup; a setup failure does not throw here, it only records the cause for
     * later messages.
     */
    public MLKitSmartReply(ComponentContainer container) {
        super(container.$form());
        form = container.$form();
        form.registerForOnDestroy(this);
        // 显式初始化 ML Kit 的组件注册器
        ensureMlKitInitialized();
    }

    /**
     * 把一个 Throwable 的「最底层 cause」（最多向下 8 层）描述成可读字符串。
     */
    private static String describeThrowable(Throwable t) {
        Throwable root = t;
        int guard = 0;
        // Follows the cause chain while it continues and does not point to itself, for at most 8
        // steps; e.g. a RuntimeException wrapping IllegalStateException("x") yields
        // "java.lang.IllegalStateException: x".
        while (root.getCause() != null && root.getCause() != root && guard++ < 8) {
            root = root.getCause();
        }
        String msg = root.getMessage();
        return root.getClass().getName() + (msg == null || msg.length() == 0 ? "" : ": " + msg);
    }

    /** 把 ML Kit 初始化错误拼到报错信息后，让用户/AI 伴侣能看到真实诊断。 */
    private String withInitCause(String message) {
        String base = message == null ? "" : message;
        // mlKitInitError is not reset on a later success, so mlKitReady is checked as well; a
        // recorded error is appended only while setup has still not succeeded.
        if (!mlKitReady && mlKitInitError.length() != 0) {
            return base + "【ML Kit 初始化失败：" + mlKitInitError
                    + "。打包 APK 请确认该拓展已导入并重新打包；AI 伴侣联机需用最新版伴侣】";
        }
        return base;
    }

    /**
     * 确保 ML Kit 在当前进程里完成了初始化（注册各组件注册器）。
     * 失败原因写入 mlKitInitError。
     */
    private void ensureMlKitInitialized() {
        // Only success is remembered, so each new instance retries setup after an earlier failure.
        if (mlKitReady) return;
        try {
            MlKitContext.initializeIfNeeded(form.getApplicationContext(),
                    Arrays.<ComponentRegistrar>asList(
                            new CommonComponentRegistrar(),
                            new ThickLanguageIdRegistrar(),
                            new LanguageIdRegistrar(),
                            new ThickSmartReplyRegistrar(),
                            new SmartReplyRegistrar()));
            mlKitReady = true;
        } catch (Throwable t) {
            // catch Throwable（含 Error）只记录不中断
            mlKitInitError = describeThrowable(t);
            // The log keeps the full stack trace, while event messages get only the root-cause
            // text stored above.
            Log.w("MLKitSmartReply", "MlKit 初始化失败", t);
        }
    }

    // ---------- Properties ----------

    @SimpleProperty(category = PropertyCategory.BEHAVIOR,
            description = "是否正在生成建议。")
    public boolean Busy() {
        return busy;
    }

    @SimpleProperty(category = PropertyCategory.BEHAVIOR,
            description = "当前对话历史里有多少条消息。")
    public int MessageCount() {
        return conversation.size();
    }

    // ---------- Methods ----------

    @SimpleFunction(description = "添加一条**对方**发来的消息。userId 用来区分"
            + "不同的对话人（群聊时有用），单人对话随便填一个固定值即可，如 \"friend\"。"
            + "按对话发生的先后顺序调用。")
    public void AddRemoteMessage(String text, String userId) {
        // Blank or whitespace-only text is rejected through SuggestFailed naming this block;
        // otherwise the text is stored as given, untrimmed.
        if (text == null || text.trim().isEmpty()) {
            fail("AddRemoteMessage", "消息内容不能为空。");
            return;
        }
        // A missing or blank userId falls back to "remote", and other ids are trimmed, so " friend
        // " and "friend" count as the same participant.
        String uid = (userId == null || userId.trim().isEmpty()) ? "remote" : userId.trim();
        // The timestamp is taken at call time, so the order of Add calls is the order the model
        // sees.
        conversation.add(TextMessage.createForRemoteUser(text, System.currentTimeMillis(), uid));
        trim();
    }

    @SimpleFunction(description = "添加一条**本人**发出的消息。按对话发生的先后顺序调用。")
    public void AddLocalMessage(String text) {
        if (text == null || text.trim().isEmpty()) {
            fail("AddLocalMessage", "消息内容不能为空。");
            return;
        }
        // Local messages carry no user id; after the add, trim keeps the history at MAX_HISTORY,
        // e.g. a 31st message evicts the first.
        conversation.add(TextMessage.createForLocalUser(text, System.currentTimeMillis()));
        trim();
    }

    @SimpleFunction(description = "清空对话历史。开始一段新对话时调用。")
    public void ClearConversation() {
        // Clearing leaves busy untouched, so a running request still completes on the history it
        // copied.
        conversation.clear();
    }

    @SimpleFunction(description = "根据当前对话历史生成回复建议。结果通过"
            + "「获得回复建议」事件返回（1～3 条）。"
            + "注意：对话的**最后一条必须是对方发的**，否则没有可回复的内容。")
    public void SuggestReplies() {
        // An empty history and an in-flight request are both reported through SuggestFailed
        // instead of being silently ignored.
        if (conversation.isEmpty()) {
            fail("SuggestReplies", "对话历史是空的，请先用「添加对方消息」喂入至少一条消息。");
            return;
        }
        if (busy) {
            fail("SuggestReplies", "正在生成，请稍后再试。");
            return;
        }
        busy = true;
        try {
            // A copy of the history is sent so that Add or Clear calls made while the model runs
            // cannot change the request.
            ensureGenerator()
                    .suggestReplies(new ArrayList<>(conversation))
                    .addOnSuccessListener(new OnSuccessListener<SmartReplySuggestionResult>() {
                        @Override
                        public void onSuccess(SmartReplySuggestionResult result) {
                            busy = false;
                            if (result == null) {
                                fail("SuggestReplies", "没有返回结果。");
                                return;
                            }
                            int status = result.getStatus();
                            // Status is checked before suggestions: unsupported language and
                            // no-reply each map to their own event, and a success status carrying
                            // no suggestions is also treated as no reply.
                            if (status == SmartReplySuggestionResult.STATUS_NOT_SUPPORTED_LANGUAGE) {
                                LanguageNotSupported();
                                return;
                            }
                            if (status == SmartReplySuggestionResult.STATUS_NO_REPLY) {
                                NoReplyAvailable();
                                return;
                            }
                            List<SmartReplySuggestion> suggestions = result.getSuggestions();
                            if (suggestions == null || suggestions.isEmpty()) {
                                NoReplyAvailable();
                                return;
                            }
                            List<String> texts = new ArrayList<>();
                            for (SmartReplySuggestion s : suggestions) {
                                // Null texts become empty strings so the count always equals the
                                // list length.
                                texts.add(s.getText() == null ? "" : s.getText());
                            }
                            GotSuggestions(texts.size(), YailList.makeList(texts));
                        }
                    })
                    .addOnFailureListener(new OnFailureListener() {
                        @Override
                        public void onFailure(Exception e) {
                            // Task failures clear busy and report the exception message; fail
                            // turns a null message into an empty string.
                            busy = false;
                            fail("SuggestReplies", e.getMessage());
                        }
                    });
        } catch (Exception e) {
            // Covers exceptions thrown synchronously while creating the client or submitting the
            // request, which would otherwise leave busy stuck at true.
            busy = false;
            fail("SuggestReplies", e.getMessage());
        }
    }

    // ---------- Internals ----------

    private void trim() {
        // Removes from the front, so the newest MAX_HISTORY messages are the ones kept.
        while (conversation.size() > MAX_HISTORY) {
            conversation.remove(0);
        }
    }

    /**
     * The client is created on first use and then reused; onDestroy nulls it, so a later call
     * would build a fresh one.
     */
    private SmartReplyGenerator ensureGenerator() {
        if (generator == null) {
            generator = SmartReply.getClient();
        }
        return generator;
    }

    private void fail(final String op, final String message) {
        // Posting to the UI thread lets the failure event reach blocks on the form's thread,
        // whichever thread calls fail.
        form.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                SuggestFailed(op, message == null ? "" : message);
            }
        });
    }

    @Override
    public void onDestroy() {
        if (generator != null) {
            try {
                // Close errors are swallowed so destruction always goes on to clear the history.
                generator.close();
            } catch (Exception ignored) {
            }
            generator = null;
        }
        conversation.clear();
    }

    // ---------- Events ----------

    @SimpleEvent(description = "获得回复建议（1～3 条）。suggestions 是候选回复文本的列表，"
            + "可以直接给列表显示框，或做成几个按钮让用户一键发送。")
    public void GotSuggestions(int count, YailList suggestions) {
        EventDispatcher.dispatchEvent(this, "GotSuggestions", count, suggestions);
    }

    @SimpleEvent(description = "⚠️ 对话语言不支持 —— ML Kit 的智能回复**只支持英语**。"
            + "中文对话会走到这里。这不是错误，是能力边界。")
    public void LanguageNotSupported() {
        EventDispatcher.dispatchEvent(this, "LanguageNotSupported");
    }

    @SimpleEvent(description = "模型认为没有合适的回复可建议"
            + "（例如最后一条是本人发的、或内容不适合快捷回复）。这不是错误。")
    public void NoReplyAvailable() {
        EventDispatcher.dispatchEvent(this, "NoReplyAvailable");
    }

    @SimpleEvent(description = "生成失败。operation 是出错的方法名。")
    public void SuggestFailed(String operation, String errorMessage) {
        // Every failure, empty-input ones included, carries the recorded ML Kit setup error while
        // setup has not succeeded.
        EventDispatcher.dispatchEvent(this, "SuggestFailed", operation, withInitCause(errorMessage));
    }
}
