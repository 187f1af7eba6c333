/*
 * Wraps on-device ML Kit translation as a non-visible App Inventor component whose results come
 * back only through events. The constructor runs a one-time global ML Kit setup; if that fails,
 * the cause is stored and appended to later error events. Translate and DownloadModel build a
 * cached Translator on demand from the current source and target tags, download its model under
 * the current network conditions and report through events. A shared busy flag lets only one of
 * these two run at a time. Changing a language, deleting a model or destroying the form closes the
 * cached translator, so the next call builds a new one for the current pair.
 */
package cn.telralix.MLKit.Translator;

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
import com.google.appinventor.components.runtime.util.YailList;
import com.google.firebase.components.ComponentRegistrar;
import com.google.mlkit.common.internal.CommonComponentRegistrar;
import com.google.mlkit.common.model.DownloadConditions;
import com.google.mlkit.common.model.RemoteModelManager;
import com.google.mlkit.common.sdkinternal.MlKitContext;
import com.google.mlkit.nl.translate.NaturalLanguageTranslateRegistrar;
import com.google.mlkit.nl.translate.TranslateLanguage;
import com.google.mlkit.nl.translate.TranslateRemoteModel;
import com.google.mlkit.nl.translate.Translation;
import com.google.mlkit.nl.translate.Translator;
import com.google.mlkit.nl.translate.TranslatorOptions;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

/**
 * Declares a non-visible extension. The INTERNET and ACCESS_NETWORK_STATE permissions serve the
 * model downloads, and the listed archives are packaged with the component so the ML Kit and Play
 * services classes referenced below resolve at runtime.
 */
@DesignerComponent(
    category = ComponentCategory.EXTENSION,
    androidMinSdk = 21,
    description = "离线翻译：支持 50 多种语言互译，翻译过程完全在设备本地完成，不上传文本。"
            + "用法极简：设好源语言和目标语言，直接调「翻译」即可，语言包没下载会自动下载。"
            + "注意：语言包首次使用需要联网从 Google 服务器下载（每种语言约 30MB，下载后永久离线可用），"
            + "国内网络可能下载失败。",
    version = 1,
    versionName = "1.0",
    nonVisible = true,
    iconName = "aiwebres/icon.png")
@SimpleObject(external = true)
@UsesLibraries(libraries =
    "translate-17.0.3-armonly.aar,"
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
@UsesPermissions(permissionNames =
    "android.permission.INTERNET,"
    + "android.permission.ACCESS_NETWORK_STATE")
public class MLKitTranslator extends AndroidNonvisibleComponent implements Component, OnDestroyListener {

    /**
     * Supplies the application context for ML Kit setup, the UI thread for failure events and the
     * destroy callback.
     */
    private final Form form;

    /**
     * Cached client for the current language pair; null means ensureTranslator must build a new
     * one on the next request.
     */
    private Translator translator;
    /**
     * Raw trimmed tags, checked only when a translator or model is built, so an unsupported tag is
     * accepted here and reported later.
     */
    private String sourceLanguage = "zh";
    private String targetLanguage = "en";
    private boolean downloadOnWifiOnly = false;
    /**
     * Set just before a download starts and cleared in every terminal callback, either directly or
     * through fail, so Translate and DownloadModel reject overlapping requests.
     */
    private boolean busy = false;

    // ML Kit 全局初始化是否成功，及失败原因。初始化只成功一次（静态 latch），
    // 失败时 catch Throwable 不外抛，失败信息缓存下来附在事件 errorMessage 里带回积木。
    private static volatile boolean mlKitReady = false;
    /**
     * An empty string means no failure has been recorded; withInitCause appends the text only when
     * it is non-empty and setup has not succeeded.
     */
    private static volatile String mlKitInitError = "";

    public MLKitTranslator(ComponentContainer container) {
        super(container.$form());
        this.form = container.$form();
        // Lets onDestroy close the cached translator when the form goes away.
        form.registerForOnDestroy(this);
        // Runs on every construction but returns at once after any instance has succeeded.
        ensureMlKitInitialized();
    }

    // ============================== 内部工具 ==============================

    // 沿 getCause 找最内层 cause（最多 8 层），给出 "Class.Name: message"。
    private static String describeThrowable(Throwable t) {
        // Walks the cause chain to at most 8 hops and stops at a self-referencing cause, so a
        // cyclic chain cannot loop forever. Example: a RuntimeException wrapping
        // IllegalStateException("x") yields "java.lang.IllegalStateException: x".
        Throwable deepest = t;
        for (int i = 0; i < 8 && deepest.getCause() != null && deepest.getCause() != deepest; i++) {
            deepest = deepest.getCause();
        }
        String msg = deepest.getMessage();
        String className = deepest.getClass().getName();
        // When the message is null or empty, the colon is left out and only the class name is
        // returned.
        return className + ((msg == null || msg.length() == 0) ? "" : (": " + msg));
    }

    // ML Kit 初始化失败时把失败原因附在 errorMessage 后面。
    private String withInitCause(String message) {
        if (message == null) message = "";
        // Once setup has succeeded, mlKitReady suppresses any earlier error even though
        // mlKitInitError is never cleared.
        if (!mlKitReady && mlKitInitError.length() != 0) {
            return message
                + "【ML Kit 初始化失败："
                + mlKitInitError
                + "。打包 APK 请确认该拓展已导入并重新打包；AI 伴侣联机需用最新版伴侣】";
        }
        return message;
    }

    // ML Kit 全局初始化（只做一次），注册 CommonComponentRegistrar 和
    // NaturalLanguageTranslateRegistrar；无论如何永不抛。
    private void ensureMlKitInitialized() {
        if (mlKitReady) return;
        try {
            // Registers the common and translate registrars with the application context, so the
            // translate client and the model manager used below can be obtained.
            MlKitContext.initializeIfNeeded(
                form.getApplicationContext(),
                Arrays.<ComponentRegistrar>asList(
                    new CommonComponentRegistrar(),
                    new NaturalLanguageTranslateRegistrar()));
            mlKitReady = true;
        } catch (Throwable t) {
            mlKitInitError = describeThrowable(t);
            Log.w("MLKitTranslator", "MlKit 初始化失败", t);
        }
    }

    // ============================== 设计器属性 ==============================

    @DesignerProperty(defaultValue = "zh", editorType = "text")
    @SimpleProperty(description =
        "源语言标签。常用：zh 中文、en 英文、ja 日文、ko 韩文、fr 法文、de 德文、"
            + "es 西班牙文、ru 俄文、th 泰文、vi 越南文。完整列表用「支持的语言」块查看。")
    public void SourceLanguage(String tag) {
        // Blank input falls back to "zh". Closing the cached translator makes the next request use
        // the new pair.
        this.sourceLanguage = normalize(tag, "zh");
        closeTranslator();
    }

    @SimpleProperty(category = PropertyCategory.BEHAVIOR)
    public String SourceLanguage() {
        return sourceLanguage;
    }

    @DesignerProperty(defaultValue = "en", editorType = "text")
    @SimpleProperty(description = "目标语言标签，取值同「源语言」。")
    public void TargetLanguage(String tag) {
        // Same as SourceLanguage, with "en" as the fallback.
        this.targetLanguage = normalize(tag, "en");
        closeTranslator();
    }

    @SimpleProperty(category = PropertyCategory.BEHAVIOR)
    public String TargetLanguage() {
        return targetLanguage;
    }

    @DesignerProperty(defaultValue = "False", editorType = "boolean")
    @SimpleProperty(description =
        "是否只在 WiFi 下下载语言包。真 = 省流量，但用户在移动网络下会一直下载不了（要提示他连 WiFi）；"
            + "假（默认）= 任何网络都下。")
    public void DownloadOnWifiOnly(boolean value) {
        // Read by conditions() when each download starts, so it does not change a download already
        // in progress.
        this.downloadOnWifiOnly = value;
    }

    @SimpleProperty(category = PropertyCategory.BEHAVIOR)
    public boolean DownloadOnWifiOnly() {
        return downloadOnWifiOnly;
    }

    @SimpleProperty(category = PropertyCategory.BEHAVIOR,
                    description = "是否正在翻译或下载语言包。")
    public boolean Busy() {
        return busy;
    }

    // ============================== 方法 ==============================

    @SimpleFunction(description =
        "翻译文本。语言包没下载会自动先下载再翻译（下载成功会先触发「语言包下载完成」事件）。"
            + "结果通过「翻译完成」事件返回。")
    public void Translate(final String text) {
        // Refusals go straight to the event: fail() would clear a running request's busy flag.
        if (text == null || text.trim().isEmpty()) {
            // Blank or whitespace-only text is rejected before any translator or download work.
            TranslateFailed("Translate", "要翻译的文本不能为空。");
            return;
        }
        if (busy) {
            TranslateFailed("Translate", "正在处理上一次请求，请稍后再试。");
            return;
        }
        // Compares the raw tags, so a pair such as "en" and "en" echoes the input without building
        // a translator or downloading anything.
        if (sourceLanguage.equals(targetLanguage)) {
            GotTranslation(text, text);
            return;
        }

        final Translator t;
        try {
            // Throws IllegalArgumentException for an unsupported tag. busy is still false here, so
            // clearing it in fail changes nothing.
            t = ensureTranslator();
        } catch (Exception e) {
            fail("Translate", e.getMessage());
            return;
        }
        // Set only after the translator has been built, so a validation failure cannot leave the
        // component stuck busy.
        busy = true;
        // The translation is chained inside the download's success listener, so it only runs once
        // the model is on the device.
        t.downloadModelIfNeeded(conditions())
            .addOnSuccessListener(new OnSuccessListener<Void>() {
                @Override
                public void onSuccess(Void aVoid) {
                    // 语言包就绪，翻译。
                    ModelDownloaded();
                    // Uses t, the translator captured before the download, not the field.
                    t.translate(text)
                        .addOnSuccessListener(new OnSuccessListener<String>() {
                            @Override
                            public void onSuccess(String result) {
                                // busy is cleared before the event is raised, so a GotTranslation
                                // handler can immediately call Translate again. A null result
                                // becomes "".
                                busy = false;
                                GotTranslation(text, result == null ? "" : result);
                            }
                        })
                        .addOnFailureListener(new OnFailureListener() {
                            @Override
                            public void onFailure(Exception e) {
                                // fail clears busy and raises TranslateFailed on the UI thread.
                                fail("Translate", "翻译失败：" + msg(e));
                            }
                        });
                }
            })
            .addOnFailureListener(new OnFailureListener() {
                @Override
                public void onFailure(Exception e) {
                    // A download failure inside Translate is reported as ModelDownloadFailed, not
                    // TranslateFailed, with the network hint.
                    busy = false;
                    ModelDownloadFailed(downloadHint(e));
                }
            });
    }

    @SimpleFunction(description =
        "手动下载当前语言对的语言包。一般不用单独调（「翻译」会自动下载），但可以在应用启动时"
            + "提前下好，让第一次翻译不用等。")
    public void DownloadModel() {
        if (busy) {
            // Rejected without touching busy, because a request is still running.
            ModelDownloadFailed("正在处理上一次请求，请稍后再试。");
            return;
        }
        final Translator t;
        try {
            t = ensureTranslator();
        } catch (Exception e) {
            // An unsupported tag is reported through ModelDownloadFailed; busy was never set.
            ModelDownloadFailed(e.getMessage());
            return;
        }
        busy = true;
        t.downloadModelIfNeeded(conditions())
            .addOnSuccessListener(new OnSuccessListener<Void>() {
                @Override
                public void onSuccess(Void aVoid) {
                    busy = false;
                    ModelDownloaded();
                }
            })
            .addOnFailureListener(new OnFailureListener() {
                @Override
                public void onFailure(Exception e) {
                    busy = false;
                    ModelDownloadFailed(downloadHint(e));
                }
            });
    }

    @SimpleFunction(description =
        "查询某个语言的语言包是否已下载。languageTag 留空则查「目标语言」。"
            + "结果通过「获得模型状态」事件返回。")
    public void CheckModel(String languageTag) {
        // Blank input means targetLanguage; otherwise the trimmed tag. The fallback passed to
        // normalize is never used here, because blank input is handled first.
        String tag = (languageTag == null || languageTag.trim().isEmpty())
            ? targetLanguage : normalize(languageTag, targetLanguage);
        final TranslateRemoteModel model = buildModel(tag);
        // null means the tag could not be mapped to an ML Kit language.
        if (model == null) {
            fail("CheckModel", unknownLanguage(tag));
            return;
        }
        RemoteModelManager.getInstance().isModelDownloaded(model)
            .addOnSuccessListener(new OnSuccessListener<Boolean>() {
                @Override
                public void onSuccess(Boolean downloaded) {
                    // Boolean.TRUE.equals treats a null result as not downloaded.
                    GotModelState(tag, Boolean.TRUE.equals(downloaded));
                }
            })
            .addOnFailureListener(new OnFailureListener() {
                @Override
                public void onFailure(Exception e) {
                    // A failed query is reported as not downloaded and carries no error text.
                    GotModelState(tag, false);
                }
            });
    }

    @SimpleFunction(description =
        "删除某个语言的语言包，释放存储空间（每个约 30MB）。languageTag 留空则删「目标语言」。")
    public void DeleteModel(String languageTag) {
        // Same tag selection as CheckModel.
        String tag = (languageTag == null || languageTag.trim().isEmpty())
            ? targetLanguage : normalize(languageTag, targetLanguage);
        final TranslateRemoteModel model = buildModel(tag);
        if (model == null) {
            fail("DeleteModel", unknownLanguage(tag));
            return;
        }
        RemoteModelManager.getInstance().deleteDownloadedModel(model)
            .addOnSuccessListener(new OnSuccessListener<Void>() {
                @Override
                public void onSuccess(Void aVoid) {
                    // The cached client is closed so the next Translate or DownloadModel builds a
                    // new one for the current pair.
                    closeTranslator();
                    GotDeleteResult(tag, true, "");
                }
            })
            .addOnFailureListener(new OnFailureListener() {
                @Override
                public void onFailure(Exception e) {
                    // A null exception or message becomes an empty error string.
                    GotDeleteResult(tag, false, msg(e));
                }
            });
    }

    @SimpleFunction(description =
        "列出已经下载到本机的语言包。结果通过「获得已下载语言」事件返回。")
    public void ListDownloadedModels() {
        RemoteModelManager.getInstance().getDownloadedModels(TranslateRemoteModel.class)
            .addOnSuccessListener(new OnSuccessListener<Set<TranslateRemoteModel>>() {
                @Override
                public void onSuccess(Set<TranslateRemoteModel> models) {
                    // A null set or a model with a null language is skipped, so count always
                    // equals the list length.
                    List<String> tags = new ArrayList<>();
                    if (models != null) {
                        for (TranslateRemoteModel m : models) {
                            String lang = m.getLanguage();
                            if (lang != null) tags.add(lang);
                        }
                    }
                    GotDownloadedModels(tags.size(), YailList.makeList(tags));
                }
            })
            .addOnFailureListener(new OnFailureListener() {
                @Override
                public void onFailure(Exception e) {
                    // A failed lookup looks the same as having no models: count 0 and an empty
                    // list.
                    GotDownloadedModels(0, YailList.makeList(new ArrayList<String>()));
                }
            });
    }

    @SimpleFunction(description = "返回全部支持的语言标签列表，可用于做语言选择下拉框。")
    public YailList SupportedLanguages() {
        // Unlike the other methods, this returns its result directly. If the lookup throws or
        // gives null, the list is empty.
        List<String> all = new ArrayList<>();
        try {
            List<String> langs = TranslateLanguage.getAllLanguages();
            if (langs != null) all.addAll(langs);
        } catch (Exception ignored) {
        }
        return YailList.makeList(all);
    }

    // ============================== 内部工具 ==============================

    // 取标准化的语言标签：去空白，空就用 fallback。
    private String normalize(String lang, String fallback) {
        if (lang == null || lang.trim().isEmpty()) return fallback;
        return lang.trim();
    }

    // 语言标签校验：返回合法的 ML Kit 语言常量，不合法返回 null（由调用方报错）。
    private String toMlKitLanguage(String tag) {
        try {
            // A null from the library or any exception maps to null, which every caller treats as
            // an unsupported tag.
            return TranslateLanguage.fromLanguageTag(tag);
        } catch (Exception e) {
            return null;
        }
    }

    // 按语言标签构造 RemoteModel；标签非法返回 null。
    private TranslateRemoteModel buildModel(String tag) {
        String lang = toMlKitLanguage(tag);
        if (lang == null) return null;
        return new TranslateRemoteModel.Builder(lang).build();
    }

    // 懒建翻译器；语言标签变了要先关旧的重建。源/目标语言非法直接抛，调用方 catch 后 fail。
    private Translator ensureTranslator() {
        // Built only when the field is null. The language setters, a successful delete and
        // onDestroy reset it.
        if (translator == null) {
            String src = toMlKitLanguage(sourceLanguage);
            String dst = toMlKitLanguage(targetLanguage);
            // The source tag is checked first, so when both are invalid the message names the
            // source.
            if (src == null) throw new IllegalArgumentException(unknownLanguage(sourceLanguage));
            if (dst == null) throw new IllegalArgumentException(unknownLanguage(targetLanguage));
            TranslatorOptions opts = new TranslatorOptions.Builder()
                .setSourceLanguage(src)
                .setTargetLanguage(dst)
                .build();
            translator = Translation.getClient(opts);
        }
        return translator;
    }

    private void closeTranslator() {
        if (translator != null) {
            try {
                // Errors from close are ignored, and the field is set to null either way so the
                // next request rebuilds the client.
                translator.close();
            } catch (Exception ignored) {
            }
            translator = null;
        }
    }

    private DownloadConditions conditions() {
        DownloadConditions.Builder b = new DownloadConditions.Builder();
        // Without requireWifi, the builder's default conditions apply.
        if (downloadOnWifiOnly) b.requireWifi();
        return b.build();
    }

    private String unknownLanguage(String tag) {
        return "不支持的语言：" + tag + "。请填标准语言标签（如 zh、en、ja），"
            + "可用「支持的语言」块查看完整列表。";
    }

    // 下载失败统一提示，带上 WiFi 条件和网络说明。
    private String downloadHint(Exception e) {
        // The WiFi note is added only when downloadOnWifiOnly is set. Example: a failure with
        // message "m" and WiFi-only enabled gives the prefix, "m", the WiFi note, then the network
        // note.
        return "语言包下载失败：" + msg(e)
            + (downloadOnWifiOnly ? "（当前设置了「仅 WiFi 下载」，请确认已连接 WiFi）" : "")
            + "（语言包需从 Google 服务器下载，请确认网络可以访问 Google 服务；"
            + "下载成功后即可永久离线使用）";
    }

    private String msg(Exception e) {
        // Returns "" for a null exception or a null message, so string concatenation never inserts
        // "null".
        return (e == null || e.getMessage() == null) ? "" : e.getMessage();
    }

    // 在主线程上报失败事件。
    private void fail(final String op, final String message) {
        // busy is cleared at once on the calling thread; the event is raised later when the posted
        // Runnable runs.
        busy = false;
        // Posting through runOnUiThread raises the event on the UI thread whichever thread calls
        // fail.
        form.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                TranslateFailed(op, message == null ? "" : message);
            }
        });
    }

    @Override
    public void onDestroy() {
        // Releases the cached client when the form is destroyed; it is registered for this in the
        // constructor.
        closeTranslator();
    }

    // ============================== 事件 ==============================

    @SimpleEvent(description =
        "翻译完成。originalText 是原文，translatedText 是译文。源语言与目标语言相同时"
            + "会原样返回（不消耗下载）。")
    public void GotTranslation(String originalText, String translatedText) {
        EventDispatcher.dispatchEvent(this, "GotTranslation", originalText, translatedText);
    }

    @SimpleEvent(description = "翻译失败。operation 是出错的方法名。")
    public void TranslateFailed(String operation, String errorMessage) {
        // The message passes through withInitCause, so a stored setup failure reaches the handler.
        EventDispatcher.dispatchEvent(this, "TranslateFailed", operation, withInitCause(errorMessage));
    }

    @SimpleEvent(description = "语言包下载完成（自动下载和手动下载都会触发）。")
    public void ModelDownloaded() {
        EventDispatcher.dispatchEvent(this, "ModelDownloaded");
    }

    @SimpleEvent(description = "语言包下载失败。最常见的原因是网络无法访问 Google 服务器。")
    public void ModelDownloadFailed(String errorMessage) {
        // Also passes through withInitCause, like TranslateFailed.
        EventDispatcher.dispatchEvent(this, "ModelDownloadFailed", withInitCause(errorMessage));
    }

    @SimpleEvent(description = "「查询模型状态」的结果。")
    public void GotModelState(String languageTag, boolean isDownloaded) {
        EventDispatcher.dispatchEvent(this, "GotModelState", languageTag, isDownloaded);
    }

    @SimpleEvent(description = "「删除模型」的结果。")
    public void GotDeleteResult(String languageTag, boolean deleted, String errorMessage) {
        // A null error message is sent as "", so handlers always receive a string.
        EventDispatcher.dispatchEvent(this, "GotDeleteResult",
            languageTag, deleted, errorMessage == null ? "" : errorMessage);
    }

    @SimpleEvent(description = "「列出已下载语言包」的结果。languageTags 是语言标签列表。")
    public void GotDownloadedModels(int count, YailList languageTags) {
        EventDispatcher.dispatchEvent(this, "GotDownloadedModels", count, languageTags);
    }
}
