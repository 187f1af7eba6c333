/*
 * Turns handwriting drawn on a chosen App Inventor Canvas into text with ML Kit digital ink
 * recognition, working through asynchronous Tasks whose listeners raise the component's events.
 * The component registers itself as the canvas's custom gesture detector, and onTouchEvent turns
 * each down, move and up sequence into an Ink stroke added to inkBuilder while the canvas keeps
 * drawing normally. Recognize, DownloadModel, CheckModel and DeleteModel each resolve LanguageTag
 * into a model through buildModel and resolveIdentifier, then chain RemoteModelManager tasks. The
 * busy flag keeps Recognize and DownloadModel from overlapping and is cleared again in their
 * completion listeners. ML Kit initialisation is tracked by static flags shared by all instances,
 * and is retried in each constructor until it succeeds.
 */
package cn.telralix.MLKit.Handwriting;

import android.util.Log;
import android.view.MotionEvent;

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
import com.google.appinventor.components.runtime.Canvas;
import com.google.appinventor.components.runtime.Component;
import com.google.appinventor.components.runtime.ComponentContainer;
import com.google.appinventor.components.runtime.EventDispatcher;
import com.google.appinventor.components.runtime.Form;
import com.google.appinventor.components.runtime.OnDestroyListener;
import com.google.firebase.components.ComponentRegistrar;
import com.google.mlkit.common.internal.CommonComponentRegistrar;
import com.google.mlkit.common.model.DownloadConditions;
import com.google.mlkit.common.model.RemoteModelManager;
import com.google.mlkit.common.sdkinternal.MlKitContext;
import com.google.mlkit.vision.digitalink.common.RecognitionCandidate;
import com.google.mlkit.vision.digitalink.common.RecognitionResult;
import com.google.mlkit.vision.digitalink.recognition.DigitalInkRecognition;
import com.google.mlkit.vision.digitalink.recognition.DigitalInkRecognitionModel;
import com.google.mlkit.vision.digitalink.recognition.DigitalInkRecognitionModelIdentifier;
import com.google.mlkit.vision.digitalink.recognition.DigitalInkRecognizer;
import com.google.mlkit.vision.digitalink.recognition.DigitalInkRecognizerOptions;
import com.google.mlkit.vision.digitalink.recognition.Ink;
import com.google.mlkit.vision.digitalink.recognition.RecognitionContext;
import com.google.mlkit.vision.digitalink.recognition.WritingArea;
import com.google.mlkit.vision.digitalink.recognition.internal.DigitalInkRecognitionRegistrar;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Declares a non-visible extension that needs network permissions for model downloads and bundles
 * the ML Kit, Play services and Firebase component libraries it loads at runtime.
 */
@DesignerComponent(
  category              = ComponentCategory.EXTENSION,
  description           = "手写识别：把用户在画布上写的字识别成文字。支持 300 多种语言 / 20 多种文字系统，也支持识别表情涂鸦和基本几何图形。识别过程完全在设备本地完成。用法极简：在设计器里给「书写画布」属性选一块画布，用户写完直接调「开始识别」即可，语言包没下载会自动下载。注意：语言包首次使用需要联网从 Google 服务器下载（下载后永久离线可用），国内网络可能下载失败。",
  iconName              = "aiwebres/icon.png",
  nonVisible            = true,
  version               = 1,
  versionName           = "1.0",
  androidMinSdk         = 21)
@SimpleObject(external = true)
@UsesPermissions(permissionNames =
    "android.permission.INTERNET," +
    "android.permission.ACCESS_NETWORK_STATE")
@UsesLibraries(libraries =
    "digital-ink-recognition-19.0.0.aar," +
    "digital-ink-common-16.0.0.aar," +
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
public class MLKitHandwriting extends AndroidNonvisibleComponent
        implements Component, OnDestroyListener, Canvas.ExtensionGestureDetector {

    // =============================================================
    //
    //   手写识别使用说明（语言标签）
    //
    // -------------------------------------------------------------
    //  1. 设计器「书写画布」属性：在设计器里选一块画布组件即可，
    //     不用改它的其他属性，画布本身照常绘制。
    //  2. 「识别语言」属性（LanguageTag）：填标准语言标签或者简称。
    //     常用值：
    //       zh-Hani      中文（简繁都能认，默认）
    //       zh-Hani-TW   繁体中文
    //       en-US        英文
    //       ja           日文
    //       ko           韩文
    //       emoji        表情涂鸦
    //       shapes       基本几何图形
    //       autodraw     涂鸦联想
    //     （完整语言列表见 ML Kit 官方文档）
    //  3. 改完语言首次调「开始识别」会自动下载对应语言包。
    //     也可以先调「下载语言包」预下载、「查询模型状态」看是否已下载。
    //  4. 调「清空涂鸦」会同时清空画布上写的内容和已采集的笔迹，方便重写。
    //
    // =============================================================

    private final Form form;
    /**
     * Canvas whose touches are captured; null until DrawingCanvas is set, and reset to null by
     * onDestroy.
     */
    private Canvas    canvas;                      // 「书写画布」
    /**
     * Never empty: the setter trims input and falls back to zh-Hani for null or blank values.
     */
    private String    languageTag    = "zh-Hani";  // 识别语言
    /**
     * Always at least 1 because the setter clamps it; passed to setMaxResultCount on each
     * recognition.
     */
    private int       maxResultCount = 1;          // 返回候选数
    /**
     * Never null; an empty value means no pre-context is set in buildContext.
     */
    private String    preContext     = "";         // 上文（提升识别准确率）

    // ML Kit 是否已初始化成功，以及失败时的原因（所有实例共享）
    private static volatile boolean mlKitReady     = false;
    /**
     * Empty until an initialisation attempt fails; written by ensureMlKitInitialized and read by
     * withInitCause.
     */
    private static volatile String  mlKitInitError = "";

    /**
     * Holds every completed stroke. Only Clear replaces it, so runRecognition builds from it
     * without discarding strokes and a second Recognize sees the same drawing plus any new
     * strokes.
     */
    private Ink.Builder        inkBuilder = Ink.builder();
    /**
     * Non-null only between ACTION_DOWN and the matching ACTION_UP or ACTION_CANCEL.
     */
    private Ink.Stroke.Builder strokeBuilder;
    /**
     * Counts strokes actually added to inkBuilder; Recognize refuses to run while it is zero.
     */
    private int                strokeCount = 0;
    /**
     * True from the start of Recognize or DownloadModel until its listeners report a result.
     */
    private boolean            busy        = false;

    // =============================================================
    //   构造函数和属性
    // =============================================================

    public MLKitHandwriting(ComponentContainer container) {
        super(container.$form());
        this.form = container.$form();
        // Registers for destruction so onDestroy can unhook the gesture detector from the canvas.
        form.registerForOnDestroy(this);
        // Runs on every construction; when an earlier instance failed, mlKitReady is still false,
        // so this instance tries again.
        ensureMlKitInitialized();
    }

    // 取异常链中最底层的原因（最多追 8 层），拼成「类名: 消息」
    private static String describeThrowable(Throwable t) {
        Throwable cur = t;
        int guard = 0;
        // Follows getCause down to the deepest cause, stopping at a self-referencing cause;
        // guard++ compares the old value, so at most 8 steps are taken.
        while (cur.getCause() != null && cur.getCause() != cur && guard++ < 8) {
            cur = cur.getCause();
        }
        String msg = cur.getMessage();
        // A RuntimeException caused by IllegalStateException("x") yields
        // "java.lang.IllegalStateException: x"; a null or empty message yields the class name
        // alone.
        return cur.getClass().getName()
                + ((msg == null || msg.length() == 0) ? "" : (": " + msg));
    }

    // 若 ML Kit 没初始化成功，把根因追加到错误信息后面
    private String withInitCause(String message) {
        // Null messages are treated as empty so the result is never null.
        String base = (message == null) ? "" : message;
        // Appends the recorded cause only while initialisation has failed and a cause exists.
        if (!mlKitReady && mlKitInitError.length() != 0) {
            return base + "【ML Kit 初始化失败：" + mlKitInitError
                    + "。打包 APK 请确认该拓展已导入并重新打包；AI 伴侣联机需用最新版伴侣】";
        }
        return base;
    }

    // 用 common 和 digitalink 两个 registrar 显式初始化 ML Kit，只在尚未成功时执行
    private void ensureMlKitInitialized() {
        // Once any instance succeeds, later constructions skip the work.
        if (mlKitReady) return;
        try {
            // Passes both registrars explicitly, so the common and digital ink components are
            // registered with the ML Kit context.
            MlKitContext.initializeIfNeeded(
                    form.getApplicationContext(),
                    Arrays.<ComponentRegistrar>asList(
                            new CommonComponentRegistrar(),
                            new DigitalInkRecognitionRegistrar()));
            // Set only when initialisation returns without throwing.
            mlKitReady = true;
        } catch (Throwable t) {
            // 记下根因，之后的失败事件会把它追加到错误信息里
            mlKitInitError = describeThrowable(t);
            Log.w("MLKitHandwriting", "MlKit 初始化失败", t);
        }
    }

    @DesignerProperty(editorType = "component:com.google.appinventor.components.runtime.Canvas")
    @SimpleProperty(description = "用户书写用的画布组件。在设计器里选好即可，之后用户在画布上画线，笔迹会被自动记录下来，画布本身的绘制功能不受影响。")
    public void DrawingCanvas(Canvas canvas) {
        // Unhooks the old canvas only when a different one is chosen, so it stops feeding strokes.
        if (this.canvas != null && this.canvas != canvas) {
            try { this.canvas.removeCustomGestureDetector(this); } catch (Exception ignored) {}
        }
        this.canvas = canvas;
        // A null canvas just clears the selection; strokes already collected stay in inkBuilder.
        if (canvas == null) return;
        try {
            canvas.registerCustomGestureDetector(this);
        } catch (Exception e) {
            // Registration failures are reported through the RecognizeFailed event rather than
            // thrown.
            RecognizeFailed("注册画布失败：" + e.getMessage());
        }
    }

    @SimpleProperty(category = PropertyCategory.BEHAVIOR)
    public Canvas DrawingCanvas() {
        return canvas;
    }

    @DesignerProperty(editorType = "text", defaultValue = "zh-Hani")
    @SimpleProperty(description = "识别语言。可以填标准语言标签，也可以填简称。常用值：zh-Hani 中文（默认，简繁都能认）、zh-Hani-TW 繁体、en-US 英文、ja 日文、ko 韩文、emoji 表情涂鸦、shapes 基本几何图形、autodraw 涂鸦联想。完整语言列表见 ML Kit 数字墨水文档。改了语言需要重新下载对应语言包。")
    public void LanguageTag(String tag) {
        // For example "  en-US " becomes "en-US", and "" becomes zh-Hani.
        this.languageTag = (tag == null || tag.trim().isEmpty()) ? "zh-Hani" : tag.trim();
    }

    @SimpleProperty(category = PropertyCategory.BEHAVIOR)
    public String LanguageTag() {
        return languageTag;
    }

    @DesignerProperty(editorType = "non_negative_integer", defaultValue = "1")
    @SimpleProperty(description = "返回几个候选结果。默认 1 个（最像的那个）。设成 5 之类的值可以在「识别成功」事件的 candidatesJson 里拿到多个候选，做候选字列表。")
    public void MaxResultCount(int count) {
        // Values below 1, such as 0 or -3, become 1.
        this.maxResultCount = (count >= 1) ? count : 1;
    }

    @SimpleProperty(category = PropertyCategory.BEHAVIOR)
    public int MaxResultCount() {
        return maxResultCount;
    }

    @SimpleProperty(description = "上文内容。填上用户已经输入的前一段文字，识别器会据此提升准确率（例如上文是「今天天」，接着写的字更可能被认成「气」）。")
    public void PreContext(String context) {
        // Null is stored as "", which buildContext then skips.
        this.preContext = (context == null) ? "" : context;
    }

    @SimpleProperty(category = PropertyCategory.BEHAVIOR)
    public String PreContext() {
        return preContext;
    }

    @SimpleProperty(category = PropertyCategory.BEHAVIOR,
        description = "当前已经采集到几笔笔迹。可以用它判断用户有没有写东西。")
    public int StrokeCount() {
        return strokeCount;
    }

    @SimpleProperty(category = PropertyCategory.BEHAVIOR, description = "是否正在识别或下载模型。")
    public boolean Busy() {
        return busy;
    }

    // =============================================================
    //   涂鸦管理
    // =============================================================

    @SimpleFunction(description = "清空已采集的笔迹，同时清空画布上的画面，方便重新写。")
    public void Clear() {
        // Replacing the builder drops every collected stroke; nulling strokeBuilder makes later
        // MOVE and UP events of a stroke in progress be ignored.
        inkBuilder   = Ink.builder();
        strokeBuilder = null;
        strokeCount  = 0;
        if (canvas != null) {
            // Canvas failures are swallowed, so the stroke reset still holds.
            try { canvas.Clear(); } catch (Exception ignored) {}
        }
    }

    // =============================================================
    //   识别
    // =============================================================

    @SimpleFunction(description = "识别当前笔迹。如果语言包还没下载，会自动先下载再识别（下载期间会先触发「模型下载完成」事件）。识别结果通过「识别成功」事件返回。")
    public void Recognize() {
        // Checks run in order: busy, canvas, strokes, then model; each rejection raises
        // RecognizeFailed and leaves busy unchanged.
        if (busy) {
            RecognizeFailed("正在处理上一次请求，请稍后再试。");
            return;
        }
        if (canvas == null) {
            RecognizeFailed("请先在设计器里给「书写画布」属性选一个画布组件。");
            return;
        }
        if (strokeCount == 0) {
            RecognizeFailed("还没有笔迹可以识别，请先在画布上书写。");
            return;
        }
        final DigitalInkRecognitionModel model = buildModel();
        // buildModel has already raised RecognizeFailed when it returns null.
        if (model == null) return;
        // Set only after every check passes; runRecognition or the download failure listener
        // clears it.
        busy = true;

        RemoteModelManager.getInstance().isModelDownloaded(model)
            .addOnSuccessListener(new OnSuccessListener<Boolean>() {
                @Override public void onSuccess(Boolean downloaded) {
                    // Boolean.TRUE.equals treats a null answer as not downloaded.
                    if (Boolean.TRUE.equals(downloaded)) {
                        runRecognition(model);
                    } else {
                        downloadThenRecognize(model);
                    }
                }
            })
            .addOnFailureListener(new OnFailureListener() {
                @Override public void onFailure(Exception e) {
                    // 查询失败也按未下载处理，交给后续下载动作统一报错
                    downloadThenRecognize(model);
                }
            });
    }

    // =============================================================
    //   模型管理
    // =============================================================

    @SimpleFunction(description = "手动下载当前语言的语言包。一般不需要单独调用（「开始识别」会自动下载），但可以用它在应用启动时提前下载好，让第一次识别不用等。")
    public void DownloadModel() {
        // A busy rejection is reported through ModelDownloadFailed, not RecognizeFailed.
        if (busy) {
            ModelDownloadFailed("正在处理上一次请求，请稍后再试。");
            return;
        }
        final DigitalInkRecognitionModel model = buildModel();
        // An unresolvable tag is reported through RecognizeFailed by buildModel, even on this
        // download path.
        if (model == null) return;
        busy = true;
        // Downloads with a DownloadConditions built with no conditions set.
        RemoteModelManager.getInstance()
            .download(model, new DownloadConditions.Builder().build())
            .addOnSuccessListener(new OnSuccessListener<Void>() {
                @Override public void onSuccess(Void unused) {
                    // busy is cleared before the event fires, so a handler that starts Recognize
                    // is not rejected.
                    busy = false;
                    ModelDownloaded();
                }
            })
            .addOnFailureListener(new OnFailureListener() {
                @Override public void onFailure(Exception e) {
                    busy = false;
                    ModelDownloadFailed(downloadErrorHint(e));
                }
            });
    }

    @SimpleFunction(description = "查询当前语言的语言包是否已经下载。结果通过「获得模型状态」事件返回。")
    public void CheckModel() {
        final DigitalInkRecognitionModel model = buildModel();
        if (model == null) return;
        RemoteModelManager.getInstance().isModelDownloaded(model)
            .addOnSuccessListener(new OnSuccessListener<Boolean>() {
                @Override public void onSuccess(Boolean downloaded) {
                    GotModelState(Boolean.TRUE.equals(downloaded));
                }
            })
            .addOnFailureListener(new OnFailureListener() {
                @Override public void onFailure(Exception e) {
                    // A failed query is reported the same way as a model that is not downloaded.
                    GotModelState(false);
                }
            });
    }

    @SimpleFunction(description = "删除当前语言的语言包，释放存储空间。结果通过「获得删除结果」事件返回。")
    public void DeleteModel() {
        final DigitalInkRecognitionModel model = buildModel();
        if (model == null) return;
        RemoteModelManager.getInstance().deleteDownloadedModel(model)
            .addOnSuccessListener(new OnSuccessListener<Void>() {
                @Override public void onSuccess(Void unused) {
                    GotDeleteResult(true, "");
                }
            })
            .addOnFailureListener(new OnFailureListener() {
                @Override public void onFailure(Exception e) {
                    // A null exception message is reported as an empty string.
                    GotDeleteResult(false, e.getMessage() == null ? "" : e.getMessage());
                }
            });
    }

    // =============================================================
    //   笔迹采集
    // =============================================================

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event == null) return false;
        // Each point is stamped with the wall clock in milliseconds at the moment it is handled.
        long t = System.currentTimeMillis();
        // getActionMasked drops the pointer index; pointer down and up events for extra fingers
        // fall to default and are ignored.
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // A new DOWN starts a fresh stroke and discards any unfinished one.
                strokeBuilder = Ink.Stroke.builder();
                strokeBuilder.addPoint(Ink.Point.create(event.getX(), event.getY(), t));
                break;
            case MotionEvent.ACTION_MOVE:
                // MOVE events without a preceding DOWN, such as after Clear or CANCEL, are
                // ignored.
                if (strokeBuilder != null) {
                    strokeBuilder.addPoint(Ink.Point.create(event.getX(), event.getY(), t));
                }
                break;
            // UP adds a final point and commits the stroke; DOWN, three MOVEs and UP give a
            // five-point stroke and raise strokeCount by one.
            case MotionEvent.ACTION_UP:
                if (strokeBuilder != null) {
                    strokeBuilder.addPoint(Ink.Point.create(event.getX(), event.getY(), t));
                    inkBuilder.addStroke(strokeBuilder.build());
                    strokeBuilder = null;
                    strokeCount++;
                }
                break;
            case MotionEvent.ACTION_CANCEL:
                // A cancelled gesture is dropped without touching strokeCount.
                strokeBuilder = null;
                break;
            default:
                break;
        }
        // 返回 false：让画布继续自己画线，不影响正常绘制
        return false;
    }

    // =============================================================
    //   内部工具
    // =============================================================

    private void downloadThenRecognize(final DigitalInkRecognitionModel model) {
        // busy stays true through the download; runRecognition clears it after recognition.
        RemoteModelManager.getInstance()
            .download(model, new DownloadConditions.Builder().build())
            .addOnSuccessListener(new OnSuccessListener<Void>() {
                @Override public void onSuccess(Void unused) {
                    // ModelDownloaded fires before recognition starts, so the automatic download
                    // inside Recognize is also visible to the app.
                    ModelDownloaded();
                    runRecognition(model);
                }
            })
            .addOnFailureListener(new OnFailureListener() {
                @Override public void onFailure(Exception e) {
                    // A failed download ends the Recognize request; no RecognizeFailed event
                    // follows.
                    busy = false;
                    ModelDownloadFailed(downloadErrorHint(e));
                }
            });
    }

    /**
     * Creates a new recognizer for each call and closes it in every success, failure and exception
     * path.
     */
    private void runRecognition(final DigitalInkRecognitionModel model) {
        DigitalInkRecognizer recognizer = null;
        try {
            DigitalInkRecognizerOptions options = DigitalInkRecognizerOptions.builder(model)
                    .setMaxResultCount(maxResultCount).build();
            recognizer = DigitalInkRecognition.getClient(options);
            // Builds the Ink from all strokes collected since the last Clear.
            Ink ink = inkBuilder.build();
            RecognitionContext ctx = buildContext();
            // A final copy lets the anonymous listeners close the recognizer.
            final DigitalInkRecognizer finalRecognizer = recognizer;
            recognizer.recognize(ink, ctx)
                .addOnSuccessListener(new OnSuccessListener<RecognitionResult>() {
                    @Override public void onSuccess(RecognitionResult result) {
                        // busy is cleared and the recognizer closed before any event fires.
                        busy = false;
                        closeQuietly(finalRecognizer);
                        List<RecognitionCandidate> cs =
                                (result == null) ? null : result.getCandidates();
                        // A null result or an empty candidate list is reported as a failure rather
                        // than as empty text.
                        if (cs == null || cs.isEmpty()) {
                            RecognizeFailed("没能识别出内容，请把字写得大一些、清楚一些。");
                            return;
                        }
                        // The first candidate becomes text; every candidate goes into the JSON.
                        String text = cs.get(0).getText();
                        GotText(text == null ? "" : text, candidatesJson(cs));
                    }
                })
                .addOnFailureListener(new OnFailureListener() {
                    @Override public void onFailure(Exception e) {
                        busy = false;
                        closeQuietly(finalRecognizer);
                        RecognizeFailed("识别失败：" + (e.getMessage() == null ? "" : e.getMessage()));
                    }
                });
        } catch (Exception e) {
            busy = false;
            closeQuietly(recognizer);
            RecognizeFailed("识别失败：" + e.getMessage());
        }
    }

    private RecognitionContext buildContext() {
        RecognitionContext.Builder b = RecognitionContext.builder();
        // Pre-context is set only when non-empty.
        if (preContext != null && !preContext.isEmpty()) b.setPreContext(preContext);
        if (canvas != null) {
            try {
                int w = canvas.Width();
                int h = canvas.Height();
                // The writing area is set only when both sizes are positive; a 300 by 200 canvas
                // gives WritingArea(300, 200), and failures reading the size are ignored.
                if (w > 0 && h > 0) b.setWritingArea(new WritingArea(w, h));
            } catch (Exception ignored) {}
        }
        return b.build();
    }

    // 把 languageTag 解析成识别模型，解不出来返回 null（并已对 RecognizeFailed 发过消息）
    private DigitalInkRecognitionModel buildModel() {
        DigitalInkRecognitionModelIdentifier id = resolveIdentifier(languageTag);
        if (id == null) {
            // Clears busy and raises RecognizeFailed before returning null, so callers just
            // return.
            busy = false;
            RecognizeFailed("识别不了的语言：" + languageTag + "。请填标准语言标签（如 zh-Hani、en-US、ja），或简称 emoji / shapes / autodraw。");
            return null;
        }
        return DigitalInkRecognitionModel.builder(id).build();
    }

    // 把语言标签解析成识别模型标识符，兼容大小写、连字符差异和简称
    private DigitalInkRecognitionModelIdentifier resolveIdentifier(String tag) {
        try {
            // Tries the library's own tag parser first; a null result or an exception falls
            // through to the reflection lookup.
            DigitalInkRecognitionModelIdentifier id =
                    DigitalInkRecognitionModelIdentifier.fromLanguageTag(tag);
            if (id != null) return id;
        } catch (Exception ignored) {}
        // 退化成反射取 DigitalInkRecognitionModelIdentifier 的静态常量
        // 比如 zh-Hani -> ZH_HANI, en-US -> EN_US, ja -> JA
        String fieldName = tag.trim().toUpperCase()
                .replace('-', '_').replace('.', '_');
        // ZH, ZH_CN and a Chinese alias word map to ZH_HANI; the following checks map DRAW and
        // further Chinese alias words to AUTODRAW, EMOJI and SHAPES.
        if ("中文".equals(tag.trim()) || "ZH".equals(fieldName) || "ZH_CN".equals(fieldName)) {
            fieldName = "ZH_HANI";
        }
        if ("DRAW".equals(fieldName) || "涂鸦".equals(tag.trim())) {
            fieldName = "AUTODRAW";
        }
        if ("表情".equals(tag.trim())) {
            fieldName = "EMOJI";
        }
        if ("图形".equals(tag.trim())) {
            fieldName = "SHAPES";
        }
        try {
            // getField finds only public fields; a missing field, a field of another type, or any
            // exception leads to null.
            Field f =
                    DigitalInkRecognitionModelIdentifier.class.getField(fieldName);
            Object v = f.get(null);
            if (v instanceof DigitalInkRecognitionModelIdentifier) {
                return (DigitalInkRecognitionModelIdentifier) v;
            }
        } catch (Exception ignored) {}
        return null;
    }

    /**
     * Produces an array such as [{"text":"a","score":0.5}]; score is omitted when the candidate
     * has none.
     */
    private String candidatesJson(List<RecognitionCandidate> candidates) {
        try {
            JSONArray arr = new JSONArray();
            for (RecognitionCandidate c : candidates) {
                JSONObject o = new JSONObject();
                o.put("text", c.getText() == null ? "" : c.getText());
                Float score = c.getScore();
                if (score != null) o.put("score", score.doubleValue());
                arr.put(o);
            }
            return arr.toString();
        } catch (Exception e) {
            // Any JSON failure yields an empty array instead of an exception.
            return "[]";
        }
    }

    // 下载失败时统一的用户提示：补上「语言包要从 Google 服务器下载」的说明
    private String downloadErrorHint(Exception e) {
        // A null exception or message contributes an empty string before the fixed advice text.
        String msg = (e == null || e.getMessage() == null) ? "" : e.getMessage();
        return "语言包下载失败：" + msg
                + "（语言包需要从 Google 服务器下载，请确认网络可以访问 Google 服务；"
                + "下载成功后即可永久离线使用）";
    }

    private void closeQuietly(DigitalInkRecognizer r) {
        if (r == null) return;
        // Close failures are swallowed so a completion listener always goes on to raise its event.
        try { r.close(); } catch (Exception ignored) {}
    }

    // =============================================================
    //   生命周期
    // =============================================================

    @Override
    public void onDestroy() {
        // Unhooks the gesture detector and drops the canvas; collected strokes stay in inkBuilder.
        if (canvas != null) {
            try { canvas.removeCustomGestureDetector(this); } catch (Exception ignored) {}
            canvas = null;
        }
    }

    // =============================================================
    //   事件
    // =============================================================

    @SimpleEvent(description = "识别成功。text 是最像的那个结果；candidatesJson 是全部候选结果的 JSON 数组（受「候选数量」属性控制），数组里每一项含 text、score 两个字段，可以用它做候选字列表。")
    public void GotText(String text, String candidatesJson) {
        EventDispatcher.dispatchEvent(this, "GotText", text, candidatesJson);
    }

    @SimpleEvent(description = "识别失败。")
    public void RecognizeFailed(String errorMessage) {
        // Both failure events pass their message through withInitCause, so an initialisation root
        // cause is appended to it.
        EventDispatcher.dispatchEvent(this, "RecognizeFailed", withInitCause(errorMessage));
    }

    @SimpleEvent(description = "语言包下载完成（自动下载和手动下载都会触发）。")
    public void ModelDownloaded() {
        EventDispatcher.dispatchEvent(this, "ModelDownloaded");
    }

    @SimpleEvent(description = "语言包下载失败。最常见的原因是网络无法访问 Google 服务器。")
    public void ModelDownloadFailed(String errorMessage) {
        EventDispatcher.dispatchEvent(this, "ModelDownloadFailed", withInitCause(errorMessage));
    }

    @SimpleEvent(description = "「查询模型状态」的结果。")
    public void GotModelState(boolean isDownloaded) {
        EventDispatcher.dispatchEvent(this, "GotModelState", isDownloaded);
    }

    @SimpleEvent(description = "「删除模型」的结果。")
    public void GotDeleteResult(boolean deleted, String errorMessage) {
        // A null error message is dispatched as an empty string.
        EventDispatcher.dispatchEvent(this,
                "GotDeleteResult", deleted, errorMessage == null ? "" : errorMessage);
    }
}
