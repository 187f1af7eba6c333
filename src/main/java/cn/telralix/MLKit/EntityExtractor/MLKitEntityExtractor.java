/*
 * Wraps ML Kit on-device entity extraction as an App Inventor non-visible component: text goes in,
 * the model for the chosen language is downloaded if needed, the text is annotated, and the
 * annotations come back as a JSON string through events. ML Kit initialization is tracked in
 * static fields shared by all instances, while each instance holds one lazily built extractor that
 * is discarded whenever Language changes or the form is destroyed. The busy flag lets only one
 * download-or-extract request run at a time. On the Extract path the order is
 * downloadModelIfNeeded, then ModelDownloaded, then annotate, then GotEntities or NoEntityFound,
 * with failures reported as ModelDownloadFailed or ExtractFailed.
 */
package cn.telralix.MLKit.EntityExtractor;

import android.util.Log;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.appinventor.components.annotations.DesignerComponent;
import com.google.appinventor.components.annotations.DesignerProperty;
import com.google.appinventor.components.annotations.PropertyCategory;
import com.google.appinventor.components.annotations.SimpleEvent;
import com.google.appinventor.components.annotations.SimpleFunction;
import com.google.appinventor.components.annotations.SimpleObject;
import com.google.appinventor.components.annotations.SimpleProperty;
import com.google.appinventor.components.annotations.UsesLibraries;
import com.google.appinventor.components.annotations.UsesPermissions;
import com.google.appinventor.components.common.ComponentCategory;
import com.google.appinventor.components.runtime.AndroidNonvisibleComponent;
import com.google.appinventor.components.runtime.Component;
import com.google.appinventor.components.runtime.ComponentContainer;
import com.google.appinventor.components.runtime.EventDispatcher;
import com.google.appinventor.components.runtime.Form;
import com.google.appinventor.components.runtime.OnDestroyListener;
import com.google.firebase.components.ComponentRegistrar;
import com.google.mlkit.common.internal.CommonComponentRegistrar;
import com.google.mlkit.common.sdkinternal.MlKitContext;
import com.google.mlkit.nl.entityextraction.Entity;
import com.google.mlkit.nl.entityextraction.EntityAnnotation;
import com.google.mlkit.nl.entityextraction.EntityExtraction;
import com.google.mlkit.nl.entityextraction.EntityExtractor;
import com.google.mlkit.nl.entityextraction.EntityExtractorOptions;
import com.google.mlkit.nl.entityextraction.internal.EntityExtractionComponentRegistrar;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The listed libraries are bundled with the extension, and the INTERNET and network-state
 * permissions are there for the first-time model download.
 */
@DesignerComponent(version = 1, versionName = "1.0",
        description = "实体抽取：从一段文本里自动找出地址、日期时间、电话、邮箱、网址、金额、快递单号、航班号、ISBN、IBAN、银行卡号等信息，并给出各自在原文中的位置。抽取过程在设备本地完成，不上传文本。注意：语言模型首次使用需要联网从 Google 服务器下载（下载后永久离线可用），国内网络可能下载失败。这是 ML Kit 的 beta 功能。",
        category = ComponentCategory.EXTENSION, nonVisible = true,
        iconName = "aiwebres/icon.png", androidMinSdk = 21)
@SimpleObject(external = true)
@UsesLibraries(libraries =
        "entity-extraction-16.0.0-beta6.aar,"
                + "transport-api-2.2.1.aar,"
                + "transport-backend-cct-2.3.3.aar,"
                + "transport-runtime-2.2.6.aar,"
                + "javax.inject-1.jar,"
                + "play-services-base-18.5.0.aar,"
                + "play-services-basement-18.4.0.aar,"
                + "play-services-tasks-18.2.0.aar,"
                + "firebase-components-16.1.0.aar,"
                + "firebase-encoders-16.1.0.jar,"
                + "firebase-encoders-json-17.1.0.aar,"
                + "common-18.11.0.aar,"
                + "kotlin-stdlib-jdk7-1.7.20.jar,"
                + "kotlin-stdlib-1.7.20.jar,"
                + "annotations-13.0.jar")
@UsesPermissions(permissionNames = "android.permission.INTERNET,"
        + "android.permission.ACCESS_NETWORK_STATE")
public class MLKitEntityExtractor extends AndroidNonvisibleComponent implements Component, OnDestroyListener {

    /** ML Kit 实体抽取支持的语言（模型按语言各自下载）。 */
    private static final Set<String> LANGUAGES = new HashSet<>(Arrays.asList(
            "arabic", "chinese", "dutch", "english", "french", "german", "italian",
            "japanese", "korean", "polish", "portuguese", "russian", "spanish",
            "thai", "turkish"));

    /**
     * 进程内只初始化一次 ML Kit（静态标志，各实例共享）。
     * 初始化失败时记下原因，之后的错误消息里会附上它。
     */
    private static volatile boolean mlKitReady = false;
    /**
     * An empty string means no initialization failure has been recorded; withInitCause appends
     * text only when this is non-empty.
     */
    private static volatile String mlKitInitError = "";

    /**
     * Built by ensureExtractor for the language in effect at that moment; set back to null by
     * closeExtractor so the next request builds a fresh client.
     */
    private EntityExtractor extractor;
    /**
     * Always stored trimmed and lowercased; it is checked against LANGUAGES only when Extract or
     * DownloadModel runs, not when it is set.
     */
    private String language = "chinese";
    /**
     * Set to true only after every precondition check has passed, and cleared on each success or
     * failure callback, so the early returns never leave it stuck.
     */
    private boolean busy = false;
    private final Form form;

    public MLKitEntityExtractor(ComponentContainer container) {
        super(container.$form());
        this.form = container.$form();
        // Registering lets onDestroy release the extractor when the screen goes away.
        container.$form().registerForOnDestroy(this);
        // If initialization fails here, mlKitReady stays false, so each later constructor tries
        // again.
        ensureMlKitInitialized();
    }

    /**
     * 沿 cause 链找最内层的原始错误（最多深入 8 层），返回 "类名: 消息"。
     */
    private static String describeThrowable(Throwable t) {
        Throwable root = t;
        int guard = 0;
        // Walks down at most 8 causes and stops on a self-referencing cause, so cyclic or very
        // deep chains still end; wrapper → cause → root returns root.
        while (root.getCause() != null && root.getCause() != root && guard++ < 8) {
            root = root.getCause();
        }
        String msg = root.getMessage();
        // For example, an IllegalStateException with message "x" gives
        // "java.lang.IllegalStateException: x", and a null or empty message gives just the class
        // name.
        return root.getClass().getName() + (msg == null || msg.length() == 0 ? "" : (": " + msg));
    }

    /** 在 errorMessage 后追加 ML Kit 初始化失败的原因（未失败时原样返回）。 */
    private String withInitCause(String message) {
        String base = message == null ? "" : message;
        // The hint is added only while ML Kit is not ready and a failure reason has been recorded;
        // after a later successful initialization the message passes through unchanged.
        if (!mlKitReady && mlKitInitError.length() != 0) {
            return base + "【ML Kit 初始化失败：" + mlKitInitError + "。打包 APK 请确认该拓展已导入并重新打包；AI 伴侣联机需用最新版伴侣】";
        }
        return base;
    }

    private void ensureMlKitInitialized() {
        // After any instance succeeds, the static flag lets every later instance skip
        // initialization.
        if (mlKitReady) {
            return;
        }
        try {
            // The registrars are passed in explicitly, so ML Kit is started with just the common
            // and entity-extraction components.
            MlKitContext.initializeIfNeeded(form.getApplicationContext(),
                    Arrays.asList(new ComponentRegistrar[] {
                            new CommonComponentRegistrar(),
                            new EntityExtractionComponentRegistrar()
                    }));
            // Reached only if initializeIfNeeded returned normally.
            mlKitReady = true;
        } catch (Throwable t) {
            // Catching Throwable also covers Errors such as linkage errors raised when the ML Kit
            // classes cannot be loaded, so the constructor never throws.
            mlKitInitError = describeThrowable(t);
            Log.w("MLKitEntityExtractor", "MlKit 初始化失败", t);
        }
    }

    @DesignerProperty(defaultValue = "chinese", editorType = "text")
    @SimpleProperty(description = "文本语言，决定用哪个模型。默认 chinese。可选值：chinese、english、japanese、korean、french、german、spanish、italian、portuguese、dutch、polish、russian、arabic、thai、turkish。填了不支持的值会在抽取时报错并给出可用列表。改这个属性会重建抽取器。")
    public void Language(String value) {
        // For example, " English " becomes "english"; null or whitespace falls back to "chinese".
        String v = (value == null) ? "" : value.trim().toLowerCase();
        this.language = v.isEmpty() ? "chinese" : v;
        // Closing forces ensureExtractor to build a client for the new language; a request already
        // running keeps its own local reference to the old client.
        closeExtractor();
    }

    @SimpleProperty(category = PropertyCategory.BEHAVIOR)
    public String Language() {
        return language;
    }

    @SimpleProperty(category = PropertyCategory.BEHAVIOR,
            description = "是否正在抽取或下载模型。")
    public boolean Busy() {
        return busy;
    }

    @SimpleProperty(category = PropertyCategory.BEHAVIOR,
            description = "支持的语言，用英文逗号分隔，可直接显示给用户做选择。")
    public String SupportedLanguages() {
        // Holds the same names as LANGUAGES, only in display order, so any change must be made in
        // both places.
        return "chinese,english,japanese,korean,french,german,spanish,italian,portuguese,dutch,polish,russian,arabic,thai,turkish";
    }

    @SimpleFunction(description = "从文本里抽取实体。模型没下载会自动先下载再抽取（下载成功会先触发「模型下载完成」事件）。结果通过「获得实体」事件返回。")
    public void Extract(final String text) {
        if (text == null || text.trim().isEmpty()) {
            // 不经 fail()，以免清掉进行中请求的 busy 标志
            ExtractFailed("Extract", "要抽取的文本不能为空。");
            return;
        }
        // A concurrent call is rejected without going through fail, so the running request keeps
        // busy set.
        if (busy) {
            ExtractFailed("Extract", "正在处理上一次请求，请稍后再试。");
            return;
        }
        if (!LANGUAGES.contains(language)) {
            // fail clears busy, which is still false at this point, and posts ExtractFailed to the
            // UI thread.
            fail("Extract", "不支持的语言：" + language + "。可用值见「支持的语言」属性。");
            return;
        }
        final EntityExtractor ex;
        try {
            // Building the client can throw, for instance when ML Kit failed to initialize; that
            // message reaches ExtractFailed with the init cause appended.
            ex = ensureExtractor();
        } catch (Exception e) {
            fail("Extract", e.getMessage());
            return;
        }
        busy = true;
        ex.downloadModelIfNeeded()
                .addOnSuccessListener(new OnSuccessListener<Void>() {
                    @Override
                    public void onSuccess(Void v) {
                        // annotate runs only after the model download succeeds. As on the manual
                        // path, ModelDownloaded fires first, and busy stays true until annotation
                        // finishes.
                        ModelDownloaded();
                        ex.annotate(text)
                                .addOnSuccessListener(new OnSuccessListener<List<EntityAnnotation>>() {
                                    @Override
                                    public void onSuccess(List<EntityAnnotation> annotations) {
                                        // Cleared before the events fire, so a handler can start
                                        // the next request straight away.
                                        busy = false;
                                        if (annotations == null || annotations.isEmpty()) {
                                            NoEntityFound(text);
                                        } else {
                                            GotEntities(annotations.size(), toJson(annotations));
                                        }
                                    }
                                })
                                .addOnFailureListener(new OnFailureListener() {
                                    @Override
                                    public void onFailure(Exception e) {
                                        // Annotation errors go through fail, which clears busy and
                                        // reports under the operation name "Extract".
                                        fail("Extract", "抽取失败：" + msg(e));
                                    }
                                });
                    }
                })
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(Exception e) {
                        // On the Extract path a download failure is reported through
                        // ModelDownloadFailed, not ExtractFailed, with a network hint added.
                        busy = false;
                        ModelDownloadFailed("模型下载失败：" + msg(e)
                                + "（模型需从 Google 服务器下载，请确认网络可以访问 Google 服务；下载成功后即可永久离线使用）");
                    }
                });
    }

    @SimpleFunction(description = "手动下载当前语言的模型。一般不用单独调（「抽取」会自动下载），可用于启动时提前下好。")
    public void DownloadModel() {
        // Unlike Extract, every error here, including the busy and language checks, is reported
        // through ModelDownloadFailed.
        if (busy) {
            ModelDownloadFailed("正在处理上一次请求，请稍后再试。");
            return;
        }
        if (!LANGUAGES.contains(language)) {
            ModelDownloadFailed("不支持的语言：" + language + "。可用值见「支持的语言」属性。");
            return;
        }
        final EntityExtractor ex;
        try {
            ex = ensureExtractor();
        } catch (Exception e) {
            ModelDownloadFailed(e.getMessage());
            return;
        }
        busy = true;
        ex.downloadModelIfNeeded()
                .addOnSuccessListener(new OnSuccessListener<Void>() {
                    @Override
                    public void onSuccess(Void v) {
                        // Cleared before the event so a handler can call Extract right away.
                        busy = false;
                        ModelDownloaded();
                    }
                })
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(Exception e) {
                        busy = false;
                        ModelDownloadFailed("模型下载失败：" + msg(e));
                    }
                });
    }

    @SimpleFunction(description = "把实体类型编号转成可读名称（如 8 → PHONE）。一般用不到 —— 事件返回的 JSON 里已经带了名称。")
    public String TypeName(int type) {
        // Uses the same mapping that fills the name field in the GotEntities JSON.
        return typeName(type);
    }

    // ---- 本地辅助 ----

    private EntityExtractor ensureExtractor() {
        // The client is reused across calls until Language changes or the form is destroyed.
        if (extractor == null) {
            extractor = EntityExtraction.getClient(
                    new EntityExtractorOptions.Builder(language).build());
        }
        return extractor;
    }

    private void closeExtractor() {
        if (extractor != null) {
            try {
                // Errors from close are ignored, and the field is still set to null, so a failed
                // close never blocks building a new client.
                extractor.close();
            } catch (Exception ignored) {
            }
            extractor = null;
        }
    }

    /** 把 annotator 的结果转成易读 JSON：每项含 text/start/end 和 entities 数组。 */
    private String toJson(List<EntityAnnotation> annotations) {
        try {
            JSONArray arr = new JSONArray();
            for (EntityAnnotation a : annotations) {
                JSONObject o = new JSONObject();
                // For one phone number spanning characters 5 to 13 this builds
                // {"text":…,"start":5,"end":13,"entities":[{"type":8,"name":"PHONE"}]}; a null
                // annotated text becomes "".
                o.put("text", a.getAnnotatedText() == null ? "" : a.getAnnotatedText());
                o.put("start", a.getStart());
                o.put("end", a.getEnd());
                JSONArray es = new JSONArray();
                List<Entity> entities = a.getEntities();
                if (entities != null) {
                    for (Entity e : entities) {
                        JSONObject eo = new JSONObject();
                        eo.put("type", e.getType());
                        eo.put("name", typeName(e.getType()));
                        es.put(eo);
                    }
                }
                o.put("entities", es);
                arr.put(o);
            }
            return arr.toString();
        } catch (Exception e) {
            // On any JSON error the result is "[]", while the count that GotEntities receives
            // still comes from the list size, not from this string.
            return "[]";
        }
    }

    private String typeName(int type) {
        // Fixed codes 1 to 11; any other value, including 0 or a negative number, maps to
        // "UNKNOWN".
        switch (type) {
            case 1:  return "ADDRESS";
            case 2:  return "DATE_TIME";
            case 3:  return "EMAIL";
            case 4:  return "FLIGHT_NUMBER";
            case 5:  return "IBAN";
            case 6:  return "ISBN";
            case 7:  return "PAYMENT_CARD";
            case 8:  return "PHONE";
            case 9:  return "TRACKING_NUMBER";
            case 10: return "URL";
            case 11: return "MONEY";
            default: return "UNKNOWN";
        }
    }

    private String msg(Exception e) {
        // Returns "" for a null exception or a null message, so callers can concatenate the result
        // safely.
        return e == null || e.getMessage() == null ? "" : e.getMessage();
    }

    private void fail(final String op, final String message) {
        // busy is cleared right away on the calling thread, and only the event is posted to the UI
        // thread.
        busy = false;
        form.runOnUiThread(new Runnable() {
            @Override public void run() { ExtractFailed(op, message == null ? "" : message); }
        });
    }

    @Override
    public void onDestroy() {
        // Releases the extractor when the form is destroyed; calling it again is harmless because
        // it checks for null.
        closeExtractor();
    }

    // ---- 事件 ----

    @SimpleEvent(description = "抽取出实体。count 是实体个数；resultJson 是 JSON 数组，每一项含 text、start、end 三个字段，外加一个 entities 子数组（子项含 type、name 两个字段）。start/end 是在原文里的字符位置，可以用来做高亮。一段文字可能同时匹配多个类型，所以 entities 是数组。")
    public void GotEntities(int count, String resultJson) {
        // count is annotations.size(), and resultJson is the output of toJson.
        EventDispatcher.dispatchEvent(this, "GotEntities", count, resultJson);
    }

    @SimpleEvent(description = "文本里没找到任何实体。这不是错误。")
    public void NoEntityFound(String text) {
        // A null text is passed on as "".
        EventDispatcher.dispatchEvent(this, "NoEntityFound", text == null ? "" : text);
    }

    @SimpleEvent(description = "模型下载完成（自动下载和手动下载都会触发）。")
    public void ModelDownloaded() {
        EventDispatcher.dispatchEvent(this, "ModelDownloaded");
    }

    @SimpleEvent(description = "模型下载失败。最常见的原因是网络无法访问 Google 服务器。")
    public void ModelDownloadFailed(String errorMessage) {
        // withInitCause adds the recorded ML Kit initialization failure, if there is one, to every
        // message.
        EventDispatcher.dispatchEvent(this, "ModelDownloadFailed", withInitCause(errorMessage));
    }

    @SimpleEvent(description = "抽取失败。operation 是出错的方法名。")
    public void ExtractFailed(String operation, String errorMessage) {
        // operation is always "Extract" for calls made within this component.
        EventDispatcher.dispatchEvent(this, "ExtractFailed", operation, withInitCause(errorMessage));
    }
}
