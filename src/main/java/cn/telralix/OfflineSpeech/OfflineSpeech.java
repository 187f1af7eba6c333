/*
 * Wraps the Vosk offline speech recognizer as a non-visible App Inventor component that loads a
 * model and turns microphone audio or a WAV file into text events. The model-loading methods run
 * on a background thread. They resolve a model directory or zip, download and extract it into an
 * app-private vosk-model folder when needed, and then install a new Model through
 * loadModelInternal. The recognition methods build a fresh Recognizer from the current model and
 * hand it to a microphone SpeechService or a file SpeechStreamService, with this object as the
 * listener. Listener callbacks, errors and progress messages are posted to the UI thread before
 * the matching block event fires. The model, the ready flag and the two service references are
 * shared by all these paths, and stopAll runs before a service or the model is replaced.
 */
package cn.telralix.OfflineSpeech;

import android.content.Context;
import android.util.Log;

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
import com.google.appinventor.components.runtime.ComponentContainer;
import com.google.appinventor.components.runtime.EventDispatcher;
import com.google.appinventor.components.runtime.OnDestroyListener;
import com.google.appinventor.components.runtime.util.AsynchUtil;
import com.google.appinventor.components.runtime.util.BulkPermissionRequest;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.json.JSONObject;
import org.vosk.LibVosk;
import org.vosk.LogLevel;
import org.vosk.Model;
import org.vosk.Recognizer;
import org.vosk.android.RecognitionListener;
import org.vosk.android.SpeechService;
import org.vosk.android.SpeechStreamService;

/**
 * The annotations register the component with the designer, bundle the Vosk and JNA libraries, and
 * declare the microphone permission used by StartListening and the network permission used by
 * downloadModel.
 */
@DesignerComponent(version = 3,
        versionName = "3.0",
        description = "离线语音识别：完全离线、支持中文的实时麦克风识别与音频文件识别（底层采用权威开源引擎 Vosk/Kaldi）。"
                + "默认中文小模型由 LoadDefaultModel 首次联网下载并缓存（之后全程离线）；更大更准的模型用 OpenModelZip 直接加载下载的压缩包，"
                + "或 OpenModel 加载已解压的模型目录。"
                + "<br/>由示例扩展工作室（https://www.speech-dev.example）开发及维护。",
        category = ComponentCategory.EXTENSION,
        nonVisible = true,
        iconName = "aiwebres/icon.png",
        helpUrl = "https://www.speech-dev.example/reference/extensions/OfflineSpeech.html")
@SimpleObject(external = true)
@UsesLibraries(libraries = "vosk.aar, vosk.jar, jna.jar")
@UsesPermissions({"android.permission.RECORD_AUDIO", "android.permission.INTERNET"})
public class OfflineSpeech extends AndroidNonvisibleComponent
        implements RecognitionListener, OnDestroyListener {

    private static final String LOG_TAG = "VoskExtension";

    // ---- 默认模型（首次联网下载，之后离线） ----
    // vosk-model-small-cn-0.22（zip 约 42MB，解压后约 68MB，中文通用小模型）
    // 可用 DefaultModelUrl 属性换成镜像地址，或改为其它 alphacephei.com 模型 zip 直链
    private static final String DEFAULT_MODEL_URL =
            "https://www.speech-dev.example/static/models/vosk-model-small-cn-0.22.zip";
    // Written into an extraction folder once unzipModel has finished it.
    private static final String EXTRACTED_MARKER = ".complete";

    // Supplies the external, internal and cache app directories used for model storage, path
    // lookup and asset copies.
    private final Context context;

    // This value is passed both to each Recognizer and to the microphone or file service, so it
    // has to match the rate the loaded model expects.
    private float sampleRate = 16000.0f;
    private boolean showWords = false;
    // Zero keeps the recognizer's default of a single best result, because newRecognizer only
    // calls setMaxAlternatives for values above zero.
    private int maxAlternatives = 0;

    // Holds the model that every new Recognizer is built from; it is replaced only by
    // loadModelInternal and released by closeModel.
    private Model model;
    // At most one of these two services is active at a time, because StartListening and
    // RecognizeFile both call stopAll before creating their own.
    private SpeechService speechService;
    private SpeechStreamService speechStreamService;

    // Set to true only after a new Model is installed, and reset to false when loading,
    // downloading or extraction fails; StartListening and RecognizeFile check it together with the
    // model reference.
    private boolean modelReady = false;
    // When false, StartListening asks for the microphone permission and returns instead of
    // recording.
    private boolean havePermission;
    private String defaultModelUrl = DEFAULT_MODEL_URL;

    public OfflineSpeech(ComponentContainer container) {
        super(container.$form());
        context = container.$context();
        // Catching Throwable also absorbs Errors thrown while the native library initialises, so
        // creating the component never fails at this point.
        try {
            LibVosk.setLogLevel(LogLevel.WARNINGS);
        } catch (Throwable ignored) {
            // 设置日志级别失败时静默忽略
        }
        // Registering here makes onDestroy stop any running service and close the model when the
        // form goes away.
        form.registerForOnDestroy(this);
        // 录音权限仅在真正开始识别时才询问
        havePermission = !form.isDeniedPermission("android.permission.RECORD_AUDIO");
        Log.d(LOG_TAG, "OfflineSpeech Created");
    }

    // ---------------------------------------------------------------------
    // Properties
    // ---------------------------------------------------------------------

    @SimpleProperty(description = "识别采样率（Hz），需与模型匹配，通常为 16000。")
    @DesignerProperty(defaultValue = "16000", editorType = "non_negative_float")
    public void SampleRate(float rate) {
        // The value is not validated, and it only takes effect for the next StartListening or
        // RecognizeFile, because newRecognizer and the services read it at creation time.
        sampleRate = rate;
    }

    @SimpleProperty(category = PropertyCategory.BEHAVIOR)
    public float SampleRate() {
        return sampleRate;
    }

    @SimpleProperty(description = "是否在结果中包含每个词的时间戳信息（JSON 中的 result 字段）。")
    @DesignerProperty(defaultValue = "False", editorType = "boolean")
    public void ShowWords(boolean show) {
        showWords = show;
    }

    @SimpleProperty(category = PropertyCategory.BEHAVIOR)
    public boolean ShowWords() {
        return showWords;
    }

    @SimpleProperty(description = "返回的候选结果数量（0 表示只返回最可能的一个）。")
    @DesignerProperty(defaultValue = "0", editorType = "non_negative_integer")
    public void MaxAlternatives(int n) {
        maxAlternatives = n;
    }

    @SimpleProperty(category = PropertyCategory.BEHAVIOR)
    public int MaxAlternatives() {
        return maxAlternatives;
    }

    @SimpleProperty(category = PropertyCategory.BEHAVIOR,
            description = "默认模型压缩包的下载地址（LoadDefaultModel 使用）。默认指向中文小模型；"
                    + "可换成镜像地址，或 alphacephei.com/vosk/models 上其它模型的 zip 直链，"
                    + "改地址后重新调用 LoadDefaultModel 即下载并缓存该模型。")
    public void DefaultModelUrl(String url) {
        // A null or blank value is ignored and the previous address is kept; other values are
        // stored trimmed.
        if (url != null && !url.trim().isEmpty()) {
            defaultModelUrl = url.trim();
        }
    }

    @SimpleProperty(category = PropertyCategory.BEHAVIOR)
    public String DefaultModelUrl() {
        return defaultModelUrl;
    }

    @SimpleProperty(category = PropertyCategory.BEHAVIOR,
            description = "模型是否已加载完成（加载完成后才能开始识别）。")
    public boolean ModelReady() {
        return modelReady;
    }

    // ---------------------------------------------------------------------
    // Model loading
    // ---------------------------------------------------------------------

    @SimpleFunction(description = "加载指定目录中的 Vosk 模型（异步）。"
            + "modelPath 为设备上已解压的模型目录（目录内应有 am、conf、graph 等文件夹）。"
            + "支持绝对路径，也支持应用文件目录下的相对文件名。"
            + "加载完成触发 ModelLoaded 事件，失败触发 Error 事件。")
    public void OpenModel(final String modelPath) {
        // Both path resolution and model construction run off the UI thread; the outcome comes
        // back only through the ModelLoaded or Error events.
        AsynchUtil.runAsynchronously(new Runnable() {
            @Override
            public void run() {
                // resolveExistingPath can return a path that does not exist, so the isDirectory
                // test is what decides between loading and reporting an error.
                File dir = resolveExistingPath(modelPath);
                if (dir != null && dir.isDirectory()) {
                    loadModelInternal("OpenModel", dir);
                } else {
                    dispatchError("OpenModel", "找不到模型目录：" + modelPath
                            + "。请指向解压后的模型目录（内含 am、conf、graph 文件夹）；相对文件名会到应用文件目录查找。"
                            + "要直接加载压缩包请用 OpenModelZip。");
                }
            }
        });
    }

    @SimpleFunction(description = "解压并加载设备上的 Vosk 模型压缩包（异步）。zipPath 支持绝对路径"
            + "或应用文件目录下的相对文件名（例如用 Web 组件下载保存的 vosk-model-small-cn-0.22.zip）。"
            + "同一压缩包只在首次解压，之后直接加载。大模型解压需要几分钟，期间触发 ModelProgress 事件。")
    public void OpenModelZip(final String zipPath) {
        AsynchUtil.runAsynchronously(new Runnable() {
            @Override
            public void run() {
                File zip = resolveExistingPath(zipPath);
                if (zip == null || !zip.isFile()) {
                    dispatchError("OpenModelZip", "找不到模型压缩包：" + zipPath
                            + "。Web 组件（SaveResponse 为真）下载的文件保存在应用文件目录，可直接用文件名。");
                    return;
                }
                // The cache folder is named after the zip without its last extension, so
                // "model.zip" becomes "model" and "a.b.zip" becomes "a.b"; a leading dot such as
                // ".zip" leaves the name whole. Two zips with the same file name share one
                // extraction folder.
                String base = zip.getName();
                int dot = base.lastIndexOf('.');
                if (dot > 0) {
                    base = base.substring(0, dot);
                }
                File extractDir = new File(modelStorageDir(), "unzipped/" + base);
                try {
                    // An existing extraction is reused when its completion marker and a model root
                    // are present under unzipped/<base>, so a second call skips the slow unzip; an
                    // incomplete earlier extraction is wiped and redone.
                    File modelDir = findExtractedModel(extractDir);
                    if (modelDir == null) {
                        dispatchProgress("正在解压模型 " + zip.getName() + "，大模型需要几分钟，请耐心等待…");
                        // Removes leftovers from an interrupted extraction, so old files never mix
                        // with the new contents.
                        deleteRecursively(extractDir);
                        modelDir = unzipModel(zip, extractDir);
                        dispatchProgress("解压完成，正在加载模型…");
                    }
                    loadModelInternal("OpenModelZip", modelDir);
                } catch (Exception e) {
                    modelReady = false;
                    dispatchError("OpenModelZip", "解压或加载模型失败：" + e.getMessage());
                }
            }
        });
    }

    @SimpleFunction(description = "加载默认中文小模型（vosk-model-small-cn-0.22，zip 约42MB）。"
            + "首次调用会联网从 DefaultModelUrl 下载并解压缓存到应用目录（下载/解压进度经 ModelProgress 事件提示，只需这一次）；"
            + "之后调用直接加载本地缓存，全程离线。下载地址可用 DefaultModelUrl 属性换成镜像或其它模型。"
            + "加载完成触发 ModelLoaded 事件，失败触发 Error 事件。")
    public void LoadDefaultModel() {
        AsynchUtil.runAsynchronously(new Runnable() {
            @Override
            public void run() {
                // Reads the address once, so changing DefaultModelUrl while this task runs does
                // not affect the current download.
                String url = defaultModelUrl;
                // For an address ending in "dir/m.zip?v=2", name is "m.zip" and the extraction
                // folder is unzipped/m; an address ending in "/" gives an empty name and is
                // rejected.
                String name = urlFileName(url);
                if (name == null || name.isEmpty()) {
                    modelReady = false;
                    dispatchError("LoadDefaultModel", "默认模型地址无效：" + url + "。可用 DefaultModelUrl 属性重新设置。");
                    return;
                }
                File extractDir = new File(modelStorageDir(), "unzipped/" + stripZipExt(name));
                try {
                    File modelDir = findExtractedModel(extractDir);
                    if (modelDir == null) {
                        // The zip keeps its URL file name in the storage folder and stays there
                        // after extraction. Because downloadModel creates this file only by
                        // renaming a finished .part file, an existing file is reused without any
                        // network access.
                        File zip = new File(modelStorageDir(), name);
                        if (!zip.isFile()) {
                            zip = downloadModel(url, zip);
                        }
                        dispatchProgress("正在解压默认模型（约68MB，只需这一次）…");
                        deleteRecursively(extractDir);
                        modelDir = unzipModel(zip, extractDir);
                        dispatchProgress("解压完成，正在加载模型…");
                    }
                    loadModelInternal("LoadDefaultModel", modelDir);
                } catch (Exception e) {
                    modelReady = false;
                    dispatchError("LoadDefaultModel", "下载或加载默认模型失败："
                            + e.getMessage() + "。首次使用需要联网下载模型（约42MB），请检查网络后重试；"
                            + "也可用 OpenModelZip 加载手动下载的模型压缩包。");
                }
            }
        });
    }

    @SimpleFunction(description = "兼容旧项目的别名：效果与 LoadDefaultModel 相同。"
            + "（旧版曾把模型内置在拓展包里，那会让拓展包超 40MB、无法编译 APK，已改为首次联网下载并缓存。）")
    public void LoadBundledModel() {
        // Runs exactly the same background task as LoadDefaultModel.
        LoadDefaultModel();
    }

    // ---------------------------------------------------------------------
    // Recognition control
    // ---------------------------------------------------------------------

    @SimpleFunction(description = "开始实时麦克风识别（需录音权限，需先加载模型）。"
            + "识别过程中持续触发 PartialResult / Result 事件。")
    public void StartListening() {
        // Refuses to start while no model is installed or the last load failed.
        if (!modelReady || model == null) {
            dispatchError("StartListening", "模型尚未加载，请先调用 LoadDefaultModel / OpenModelZip / OpenModel。");
            return;
        }
        if (!havePermission) {
            // 首次真正要录音时才弹权限；允许后自动继续开始识别
            final OfflineSpeech speech = this;
            // The permission request runs on the UI thread. After the user grants it, the flag is
            // set and StartListening is called again, which then passes this check; on denial
            // nothing further happens here.
            form.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    form.askPermission(new BulkPermissionRequest(speech, "StartListening",
                            "android.permission.RECORD_AUDIO") {
                        @Override
                        public void onGranted() {
                            speech.havePermission = true;
                            speech.StartListening();
                        }
                    });
                }
            });
            return;
        }
        try {
            // Stops any running microphone or file recognition first, so only one service feeds
            // this listener.
            stopAll();
            Recognizer recognizer = newRecognizer();
            // SpeechService records from the microphone at sampleRate and delivers the results to
            // the RecognitionListener callbacks below.
            speechService = new SpeechService(recognizer, sampleRate);
            speechService.startListening(this);
        } catch (Exception e) {
            dispatchError("StartListening", "启动识别失败：" + e.getMessage());
        }
    }

    @SimpleFunction(description = "停止麦克风识别（会触发一次 FinalResult 事件）。")
    public void StopListening() {
        // Affects only microphone recognition; a running file recognition is not stopped here.
        if (speechService != null) {
            speechService.stop();
            speechService = null;
        }
    }

    @SimpleFunction(description = "暂停或恢复麦克风识别。")
    public void Pause(boolean paused) {
        // Has no effect when no microphone recognition is running.
        if (speechService != null) {
            speechService.setPause(paused);
        }
    }

    @SimpleFunction(description = "取消识别（丢弃当前结果，不触发 FinalResult）。")
    public void Cancel() {
        if (speechService != null) {
            speechService.cancel();
            speechService = null;
        }
    }

    @SimpleFunction(description = "识别一个 WAV 音频文件（16kHz、单声道、16bit PCM）。"
            + "wavPath 为设备上的文件路径（支持相对文件名）。结果通过 Result / FinalResult 事件返回。")
    public void RecognizeFile(String wavPath) {
        if (!modelReady || model == null) {
            dispatchError("RecognizeFile", "模型尚未加载，请先加载模型。");
            return;
        }
        // Relative names are searched in the app directories and then in the project assets, in
        // the same way as for models.
        File wav = resolveExistingPath(wavPath);
        if (wav == null || !wav.isFile()) {
            dispatchError("RecognizeFile", "找不到音频文件：" + wavPath);
            return;
        }
        try {
            // Ends any microphone session as well, so the file recognition does not share the
            // listener with it.
            stopAll();
            Recognizer recognizer = newRecognizer();
            InputStream is = new FileInputStream(wav);
            // 跳过 44 字节 WAV 头
            //noinspection ResultOfMethodCallIgnored
            is.skip(44);
            // The stream service reads the rest of the file at sampleRate and ends with
            // onFinalResult.
            speechStreamService = new SpeechStreamService(recognizer, is, sampleRate);
            speechStreamService.start(this);
        } catch (Exception e) {
            dispatchError("RecognizeFile", "识别文件失败：" + e.getMessage());
        }
    }

    // ---------------------------------------------------------------------
    // Events
    // ---------------------------------------------------------------------

    @SimpleEvent(description = "模型加载完成时触发，此后即可开始识别。")
    public void ModelLoaded() {
        // The event methods fire block handlers and are only called from code already posted to
        // the UI thread.
        EventDispatcher.dispatchEvent(this, "ModelLoaded");
    }

    @SimpleEvent(description = "模型准备过程中的进度提示（如解压模型），可在界面上显示，避免看起来像卡死。")
    public void ModelProgress(String message) {
        EventDispatcher.dispatchEvent(this, "ModelProgress", message);
    }

    @SimpleEvent(description = "识别到中间（不稳定）结果时持续触发。")
    public void PartialResult(String text) {
        EventDispatcher.dispatchEvent(this, "PartialResult", text);
    }

    @SimpleEvent(description = "识别到一段稳定结果时触发。raw 为完整 JSON 结果。")
    public void Result(String text, String raw) {
        EventDispatcher.dispatchEvent(this, "Result", text, raw);
    }

    @SimpleEvent(description = "识别结束（停止或文件识别完成）时触发最终结果。")
    public void FinalResult(String text, String raw) {
        EventDispatcher.dispatchEvent(this, "FinalResult", text, raw);
    }

    @SimpleEvent(description = "发生错误时触发。")
    public void Error(String operation, String message) {
        EventDispatcher.dispatchEvent(this, "Error", operation, message);
    }

    // ---------------------------------------------------------------------
    // RecognitionListener（识别结果回调，切到 UI 线程分发事件）
    // ---------------------------------------------------------------------

    @Override
    public void onPartialResult(final String hypothesis) {
        // Vosk puts interim text under "partial", for example {"partial":"hello"} gives "hello";
        // parsing happens on the recognizer's thread before the event is posted.
        final String text = extractField(hypothesis, "partial");
        form.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                PartialResult(text);
            }
        });
    }

    @Override
    public void onResult(final String hypothesis) {
        // Stable results carry their text under "text"; the full JSON is passed on as raw so that
        // words or alternatives stay available.
        final String text = extractField(hypothesis, "text");
        form.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Result(text, hypothesis);
            }
        });
    }

    @Override
    public void onFinalResult(final String hypothesis) {
        final String text = extractField(hypothesis, "text");
        form.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                FinalResult(text, hypothesis);
            }
        });
        // Drops the file service reference once its final result has arrived, so a later stopAll
        // does not try to stop it again.
        if (speechStreamService != null) {
            speechStreamService = null;
        }
    }

    @Override
    public void onError(Exception e) {
        // A null exception is reported with a generic message instead of calling getMessage on it.
        dispatchError("Recognize", e == null ? "未知错误" : e.getMessage());
    }

    @Override
    public void onTimeout() {
        // 超时不做处理
    }

    // ---------------------------------------------------------------------
    // 生命周期
    // ---------------------------------------------------------------------

    @Override
    public void onDestroy() {
        // Services are stopped before the model is closed, because their recognizers were built
        // from it.
        stopAll();
        closeModel();
    }

    // ---------------------------------------------------------------------
    // 内部工具
    // ---------------------------------------------------------------------

    private void loadModelInternal(String operation, File modelDir) {
        try {
            // The new Model is built before anything is torn down. If building fails, the old
            // model object stays assigned, but modelReady becomes false, so recognition calls
            // refuse to run until a load succeeds.
            Model loaded = new Model(modelDir.getAbsolutePath());
            // Recognition using the old model is stopped before that model is closed and replaced.
            stopAll();
            closeModel();
            model = loaded;
            modelReady = true;
            form.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    ModelLoaded();
                }
            });
        } catch (Exception e) {
            modelReady = false;
            dispatchError(operation, "加载模型失败：" + e.getMessage()
                    + "（模型目录：" + modelDir.getAbsolutePath() + "）");
        }
    }

    /** 模型存放/解压用的应用目录 */
    private File modelStorageDir() {
        // Falls back to internal storage when getExternalFilesDir returns null, for example when
        // shared storage is unavailable.
        File ext = context.getExternalFilesDir(null);
        File base = ext != null ? ext : context.getFilesDir();
        File dir = new File(base, "vosk-model");
        if (!dir.exists()) {
            //noinspection ResultOfMethodCallIgnored
            dir.mkdirs();
        }
        return dir;
    }

    /**
     * 把用户传入的路径解析成设备上真实存在的文件/目录：绝对路径原样返回；
     * 相对名则到应用文件/缓存目录里查找（Web 组件下载保存的文件即在这里）；
     * 仍找不到再尝试从项目 assets 里拷贝；都找不到时返回原路径。
     */
    private File resolveExistingPath(String name) {
        if (name == null) {
            return null;
        }
        String s = name.trim();
        if (s.isEmpty()) {
            return null;
        }
        // Absolute paths are returned without any existence check; callers test isFile or
        // isDirectory themselves.
        File f = new File(s);
        if (f.isAbsolute()) {
            return f;
        }
        // The lookup order is external files, internal files, then cache, and the first existing
        // match is used; any of these roots may be null and is then skipped.
        File[] roots = new File[] {
                context.getExternalFilesDir(null), context.getFilesDir(), context.getCacheDir()
        };
        for (File root : roots) {
            if (root == null) {
                continue;
            }
            File candidate = new File(root, s);
            if (candidate.exists()) {
                return candidate;
            }
        }
        // Tried only after no app directory contains the name.
        File fromAsset = copyAssetToCache(s);
        if (fromAsset != null) {
            return fromAsset;
        }
        // The relative path is returned as it is, and the caller's existence check then reports it
        // as not found.
        return f;
    }

    /** 把项目 Assets 里的文件拷到缓存目录并返回；不存在或失败返回 null */
    private File copyAssetToCache(String name) {
        InputStream in = null;
        OutputStream out = null;
        try {
            in = form.openAsset(name);
            // Every character other than ASCII letters, digits, underscore, dot and dash becomes
            // an underscore, so "sounds/a b.wav" is cached as ai-asset-sounds_a_b.wav. Repeated
            // calls overwrite the same copy.
            String safe = name.replaceAll("[^\\w.-]", "_");
            File cached = new File(context.getCacheDir(), "ai-asset-" + safe);
            out = new BufferedOutputStream(new FileOutputStream(cached));
            byte[] bufArr = new byte[32768];
            int readn;
            // read returns -1 at the end of the stream, which ends the loop.
            while ((readn = in.read(bufArr)) > 0) {
                out.write(bufArr, 0, readn);
            }
            out.flush();
            return cached;
        } catch (Exception e) {
            return null;
        } finally {
            closeQuietly(in);
            closeQuietly(out);
        }
    }

    /**
     * 下载模型压缩包到 dest（带进度提示），失败抛出异常，不留半截文件。
     * 在后台线程调用（LoadDefaultModel 的 AsynchUtil 任务内）。
     */
    private File downloadModel(String urlStr, File dest) throws Exception {
        dispatchProgress("首次使用：正在下载中文模型（约42MB，只需这一次）…");
        // Data is written to a .part file and renamed only when complete, so dest exists only
        // after a full download, which is what LoadDefaultModel's isFile check relies on.
        File part = new File(dest.getAbsolutePath() + ".part");
        InputStream in = null;
        OutputStream out = null;
        try {
            HttpURLConnection conn =
                    (HttpURLConnection) new URL(urlStr).openConnection();
            // Allows 15 seconds to connect and up to 60 seconds between reads before an exception
            // ends the download.
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(60000);
            int code = conn.getResponseCode();
            // Any status other than 200, after the connection's own redirect handling, counts as a
            // failure.
            if (code != HttpURLConnection.HTTP_OK) {
                throw new IOException("服务器返回 HTTP " + code);
            }
            // getContentLength returns -1 when the size is unknown, and percentage messages are
            // then skipped.
            long total = conn.getContentLength();
            in = new BufferedInputStream(conn.getInputStream());
            File parent = dest.getParentFile();
            if (parent != null) {
                //noinspection ResultOfMethodCallIgnored
                parent.mkdirs();
            }
            out = new BufferedOutputStream(new FileOutputStream(part));
            byte[] bufArr = new byte[32768];
            long done = 0;
            int lastPct = -1;
            int readn;
            while ((readn = in.read(bufArr)) > 0) {
                out.write(bufArr, 0, readn);
                done += readn;
                if (total > 0) {
                    // The long arithmetic avoids overflow. For example, 21,000,000 of 42,000,000
                    // bytes gives 50, and a message is sent only when the whole percentage
                    // changes, so there are at most 101 of them.
                    int pct = (int) (done * 100 / total);
                    if (pct != lastPct) {
                        lastPct = pct;
                        dispatchProgress("模型下载中 " + pct + "%…");
                    }
                }
            }
            out.flush();
            if (!part.renameTo(dest)) {
                throw new IOException("保存下载文件失败（存储空间不足？）");
            }
            return dest;
        } catch (Exception e) {
            //noinspection ResultOfMethodCallIgnored
            part.delete();
            // The partial file has already been removed, and the exception goes on to
            // LoadDefaultModel's catch, which raises the Error event.
            throw e;
        } finally {
            closeQuietly(in);
            closeQuietly(out);
        }
    }

    /** 取 URL 的文件名部分（去掉查询串） */
    private static String urlFileName(String url) {
        // An empty result is treated as an invalid address by LoadDefaultModel.
        if (url == null) {
            return "";
        }
        String s = url.trim();
        int qm = s.indexOf('?');
        if (qm >= 0) {
            s = s.substring(0, qm);
        }
        // Keeps only the text after the last slash, so a URL ending in "/" yields an empty name.
        int slash = s.lastIndexOf('/');
        if (slash >= 0) {
            s = s.substring(slash + 1);
        }
        return s.trim();
    }

    private static String stripZipExt(String name) {
        // The check ignores case, so "M.ZIP" becomes "M"; other names are returned unchanged and
        // null becomes empty.
        if (name != null && name.toLowerCase().endsWith(".zip")) {
            return name.substring(0, name.length() - 4);
        }
        return name == null ? "" : name;
    }

    /** 解压模型压缩包到 destDir，返回模型根目录（含 am/conf 的那一级） */
    private File unzipModel(File zipFile, File destDir) throws Exception {
        ZipInputStream zin = null;
        try {
            zin = new ZipInputStream(new BufferedInputStream(new FileInputStream(zipFile)));
            ZipEntry entry;
            // The trailing separator stops a sibling folder such as ".../model2" from passing as a
            // prefix of ".../model".
            String destPrefix = destDir.getCanonicalPath() + File.separator;
            byte[] bufArr = new byte[32768];
            while ((entry = zin.getNextEntry()) != null) {
                File out = new File(destDir, entry.getName());
                // Entries that would resolve outside destDir are skipped without any error.
                if (!out.getCanonicalPath().startsWith(destPrefix)) {
                    continue; // 防止 zip 路径穿越
                }
                if (entry.isDirectory()) {
                    //noinspection ResultOfMethodCallIgnored
                    out.mkdirs();
                } else {
                    File parent = out.getParentFile();
                    if (parent != null) {
                        //noinspection ResultOfMethodCallIgnored
                        parent.mkdirs();
                    }
                    OutputStream os = null;
                    try {
                        os = new BufferedOutputStream(new FileOutputStream(out));
                        int readn;
                        // zin.read returns data only for the current entry and signals its end, so
                        // each file receives exactly its own bytes.
                        while ((readn = zin.read(bufArr)) > 0) {
                            os.write(bufArr, 0, readn);
                        }
                    } finally {
                        closeQuietly(os);
                    }
                }
                zin.closeEntry();
            }
        } finally {
            closeQuietly(zin);
        }
        // Searching after extraction handles both zips that hold the model files at the top level
        // and zips that wrap them in one folder.
        File modelDir = findModelRoot(destDir);
        if (modelDir == null) {
            throw new Exception("压缩包里没有找到 Vosk 模型（缺少 am/conf 目录），请使用从 alphacephei.com/vosk/models 下载的模型压缩包。");
        }
        // The marker is written last, so an extraction cut short is found without it and redone.
        if (!new File(destDir, EXTRACTED_MARKER).createNewFile()) {
            throw new IOException("保存解压状态失败");
        }
        return modelDir;
    }

    /** The model root of a finished extraction, or null when unzipModel has not completed there. */
    private File findExtractedModel(File extractDir) {
        // Without the marker the folder is treated as unfinished, even if model files are present.
        return new File(extractDir, EXTRACTED_MARKER).isFile() ? findModelRoot(extractDir) : null;
    }

    /** 在解压目录中向下查找真正的模型根目录（判据：同时包含 am 与 conf 文件夹） */
    private File findModelRoot(File dir) {
        // Only the folder itself and its direct children are checked, and the first child that
        // qualifies in listFiles order is returned; deeper nesting is not found.
        if (isModelDir(dir)) {
            return dir;
        }
        File[] children = dir.listFiles();
        if (children != null) {
            for (File child : children) {
                if (child.isDirectory() && isModelDir(child)) {
                    return child;
                }
            }
        }
        return null;
    }

    private boolean isModelDir(File dir) {
        // A folder counts as a model root only when both am and conf subfolders exist; graph is
        // not checked.
        return new File(dir, "am").isDirectory() && new File(dir, "conf").isDirectory();
    }

    // Children are deleted before their parent so that directories are empty when deleted;
    // failures are ignored.
    private void deleteRecursively(File f) {
        if (f == null || !f.exists()) {
            return;
        }
        File[] children = f.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteRecursively(child);
            }
        }
        //noinspection ResultOfMethodCallIgnored
        f.delete();
    }

    private Recognizer newRecognizer() throws IOException {
        // A new recognizer is built for each session, so it picks up the current sampleRate,
        // showWords and maxAlternatives values.
        Recognizer recognizer = new Recognizer(model, sampleRate);
        if (maxAlternatives > 0) {
            recognizer.setMaxAlternatives(maxAlternatives);
        }
        recognizer.setWords(showWords);
        return recognizer;
    }

    // Errors from stopping are ignored, and both references are cleared in any case, so the next
    // session starts from a clean state.
    private void stopAll() {
        if (speechService != null) {
            try {
                speechService.stop();
            } catch (Exception ignored) {
            }
            speechService = null;
        }
        if (speechStreamService != null) {
            try {
                speechStreamService.stop();
            } catch (Exception ignored) {
            }
            speechStreamService = null;
        }
    }

    private void closeModel() {
        if (model != null) {
            try {
                // Close errors are ignored and the reference is cleared, so a second call does
                // nothing.
                model.close();
            } catch (Exception ignored) {
            }
            model = null;
        }
    }

    // Null gives "", a missing field gives "", and text that is not valid JSON is returned
    // unchanged as the result text.
    private String extractField(String json, String field) {
        if (json == null) {
            return "";
        }
        try {
            JSONObject obj = new JSONObject(json);
            return obj.optString(field, "");
        } catch (Exception e) {
            return json;
        }
    }

    // Logs on the calling thread, then posts the Error event, so it is safe to call from
    // background tasks and from recognizer callbacks.
    private void dispatchError(final String operation, final String message) {
        Log.w(LOG_TAG, operation + ": " + message);
        form.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Error(operation, message);
            }
        });
    }

    // Progress messages come from background tasks and are posted to the UI thread before
    // ModelProgress fires.
    private void dispatchProgress(final String message) {
        form.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ModelProgress(message);
            }
        });
    }

    // Used in finally blocks so that a close failure does not hide the original result or
    // exception.
    private static void closeQuietly(Closeable c) {
        if (c != null) {
            try {
                c.close();
            } catch (Exception ignored) {
            }
        }
    }
}
