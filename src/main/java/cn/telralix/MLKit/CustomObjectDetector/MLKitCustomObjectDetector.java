/*
 * Runs a custom TFLite object-detection model on images given as a file reference or Base64 text,
 * and reports the results through App Inventor events. Each Detect function checks its input and
 * the busy flag, then decodes a bitmap on a background thread and hands it to process(). process()
 * submits the bitmap to a lazily built detector and, on success, clears busy and fires one summary
 * event followed by one event per object. Errors are reported through fail(). Property setters
 * drop the cached detector so the next detection rebuilds it. ML Kit registration is tried at
 * construction and is tracked in static fields, so it is shared by all instances in the process.
 */
package cn.telralix.MLKit.CustomObjectDetector;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.util.Base64;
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
import com.google.appinventor.components.common.PropertyTypeConstants;
import com.google.appinventor.components.runtime.AndroidNonvisibleComponent;
import com.google.appinventor.components.runtime.Component;
import com.google.appinventor.components.runtime.ComponentContainer;
import com.google.appinventor.components.runtime.EventDispatcher;
import com.google.appinventor.components.runtime.Form;
import com.google.appinventor.components.runtime.OnDestroyListener;
import com.google.appinventor.components.runtime.PermissionResultHandler;
import com.google.appinventor.components.runtime.util.AsynchUtil;
import com.google.appinventor.components.runtime.util.MediaUtil;
import com.google.appinventor.components.runtime.util.TiramisuUtil;
import com.google.firebase.components.ComponentRegistrar;
import com.google.mlkit.common.internal.CommonComponentRegistrar;
import com.google.mlkit.common.model.LocalModel;
import com.google.mlkit.common.sdkinternal.MlKitContext;
import com.google.mlkit.vision.common.InputImage;
import com.google.mlkit.vision.common.internal.VisionCommonRegistrar;
import com.google.mlkit.vision.objects.DetectedObject;
import com.google.mlkit.vision.objects.ObjectDetection;
import com.google.mlkit.vision.objects.ObjectDetector;
import com.google.mlkit.vision.objects.custom.CustomObjectDetectorOptions;
import com.google.mlkit.vision.objects.custom.internal.CustomObjectsRegistrar;
import com.google.mlkit.vision.vkp.VkpRegistrar;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 自定义模型目标检测扩展：用 TFLite 目标检测模型检测图片里的物体。
 */
@DesignerComponent(
    version = 1,
    versionName = "1.0",
    category = ComponentCategory.EXTENSION,
    nonVisible = true,
    iconName = "aiwebres/icon.png",
    androidMinSdk = 21,
    description = "自定义模型目标检测：用你自己训练的 TFLite 模型找出图片里的物体、"
        + "给出位置矩形框并做精细分类，突破基础模型只有 5 个大类的限制。"
        + "模型文件填素材文件名（如 parts.tflite）或设备绝对路径都行。"
        + "完全离线，设备无需 Google Play 服务。"
        + "模型要求：TFLite 目标检测模型，建议带元数据（含标签），可用 AutoML Vision Edge 训练导出。")
@UsesPermissions(permissionNames = "android.permission.READ_EXTERNAL_STORAGE")
@UsesLibraries(libraries = "object-detection-custom-17.0.2.aar,"
    + "object-detection-common-18.0.0.aar,"
    + "vision-internal-vkp-18.2.3-armonly.aar,"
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
    + "image-1.0.0-beta1.aar,"
    + "vision-common-17.3.0.aar,"
    + "vision-interfaces-16.3.0.aar,"
    + "kotlin-stdlib-jdk7-1.7.20.jar,"
    + "kotlin-stdlib-1.7.20.jar,"
    + "annotations-13.0.jar")
@SimpleObject(external = true)
public class MLKitCustomObjectDetector extends AndroidNonvisibleComponent implements Component, OnDestroyListener {

    /**
     * Static so a successful registration by one instance lets every later instance skip it;
     * volatile because it is read from background detection threads as well as set at
     * construction.
     */
    private static volatile boolean mlKitReady = false;
    /**
     * Holds the last registration failure text; it is only appended to error messages while
     * mlKitReady is still false.
     */
    private static volatile String mlKitInitError = "";

    private final Form form;
    /**
     * Cached detector, built by ensureDetector() on first use and set back to null by
     * closeDetector() whenever a setting changes or the form is destroyed.
     */
    private ObjectDetector detector;

    /**
     * Trimmed model reference; an empty value blocks detection before any background work starts.
     */
    private String modelFile = "";
    private boolean multipleObjects = true;
    private boolean classification = true;
    /**
     * Set true before the background work starts and cleared on success or in fail(), so only one
     * detection runs at a time.
     */
    private boolean busy = false;

    public MLKitCustomObjectDetector(ComponentContainer container) {
        super(container.$form());
        this.form = container.$form();
        form.registerForOnDestroy(this);
        // Registration happens here, not at first detection, so a failure is already recorded when
        // a later DetectFailed needs to explain it.
        ensureMlKitInitialized();
    }

    /**
     * Follows the cause chain to the innermost exception, stopping at a self-referencing cause or
     * after at most eight steps. For example, a RuntimeException whose cause is an error with
     * message "x" becomes that error's class name followed by ": x".
     */
    private static String describeThrowable(Throwable t) {
        Throwable root = t; int guard = 0;
        while (root.getCause() != null && root.getCause() != root && guard++ < 8) root = root.getCause();
        String msg = root.getMessage();
        return root.getClass().getName() + ((msg == null || msg.length() == 0) ? "" : ": " + msg);
    }
    /**
     * Adds the recorded registration failure to a user-facing message, so that a detection error
     * caused by ML Kit never having registered shows its root cause. A null message is treated as
     * empty.
     */
    private String withInitCause(String message) {
        String base = message == null ? "" : message;
        if (!mlKitReady && mlKitInitError.length() != 0) {
            return base + "【ML Kit 初始化失败：" + mlKitInitError + "。打包 APK 请确认该拓展已导入并重新打包；AI 伴侣联机需用最新版伴侣】";
        }
        return base;
    }
    /**
     * Catches Throwable rather than Exception, so errors thrown while loading the ML Kit registrar
     * classes are recorded instead of escaping the constructor. After a failure mlKitReady stays
     * false, so the next new instance tries again and overwrites the error text.
     */
    private void ensureMlKitInitialized() {
        if (mlKitReady) return;
        try {
            // These registrars are passed explicitly to initializeIfNeeded, together with the
            // application context.
            List<ComponentRegistrar> registrars = Arrays.<ComponentRegistrar>asList(
                new CommonComponentRegistrar(), new VisionCommonRegistrar(),
                new CustomObjectsRegistrar(), new VkpRegistrar());
            MlKitContext.initializeIfNeeded(form.getApplicationContext(), registrars);
            // Only reached if initializeIfNeeded returned without throwing.
            mlKitReady = true;
        } catch (Throwable t) {
            mlKitInitError = describeThrowable(t);
            Log.w("MLKitCustomObjectDetector", "MlKit 初始化失败", t);
        }
    }

    // ---------- Designer properties ----------

    @DesignerProperty(editorType = PropertyTypeConstants.PROPERTY_TYPE_STRING, defaultValue = "")
    @SimpleProperty(description = "TFLite 模型文件。填**素材文件名**（如 parts.tflite，先把文件上传到项目素材）"
            + "或**设备绝对路径**（含 / 即视为路径）。改这个属性会重建检测器，立即生效。")
    public void ModelFile(String value) {
        // A null value is stored as empty, so later isEmpty() checks never see null.
        modelFile = (value == null) ? "" : value.trim();
        // Discarding the detector makes the next detection rebuild it with the new model; the same
        // pattern is used by the two boolean setters below.
        closeDetector();
    }
    @SimpleProperty(category = PropertyCategory.BEHAVIOR)
    public String ModelFile() { return modelFile; }

    @DesignerProperty(editorType = PropertyTypeConstants.PROPERTY_TYPE_BOOLEAN, defaultValue = "True")
    @SimpleProperty(description = "是否检测多个物体。真（默认）= 找出画面里最多 5 个物体；假 = 只找最显眼的那一个（更快）。"
            + "改了会重建检测器，立即生效。")
    public void MultipleObjects(boolean value) { multipleObjects = value; closeDetector(); }
    @SimpleProperty(category = PropertyCategory.BEHAVIOR)
    public boolean MultipleObjects() { return multipleObjects; }

    @DesignerProperty(editorType = PropertyTypeConstants.PROPERTY_TYPE_BOOLEAN, defaultValue = "True")
    @SimpleProperty(description = "是否同时给出粗分类。真（默认）= 每个物体附带类别名和置信度；假 = 只给位置框（更快）。"
            + "自定义模型的分类标签来自模型自带的元数据，所以中文模型直接就是中文。")
    public void Classification(boolean value) { classification = value; closeDetector(); }
    @SimpleProperty(category = PropertyCategory.BEHAVIOR)
    public boolean Classification() { return classification; }

    /**
     * Read-only from blocks; only the detection paths and fail() change it.
     */
    @SimpleProperty(category = PropertyCategory.BEHAVIOR,
        description = "是否正在检测。")
    public boolean Busy() { return busy; }

    // ---------- Function: 图片 ----------

    @SimpleFunction(description = "检测图片文件里的物体。参数可以是素材文件名、本地路径、file:// 或 content:// 地址。")
    public void DetectFromFile(final String path) {
        // Empty input fails through fail(), which also clears busy; busy is false at this point
        // unless a detection is running.
        if (path == null || path.trim().isEmpty()) { fail("DetectFromFile", "图片路径不能为空。"); return; }
        // Calls DetectFailed directly instead of fail() so the busy flag of the detection already
        // in progress is left set.
        if (busy) { DetectFailed("DetectFromFile", "正在检测，请稍后再试。"); return; }
        if (modelFile.isEmpty()) { fail("DetectFromFile", "还没有设置「模型文件」属性。请填 TFLite 模型的素材文件名或设备绝对路径。"); return; }
        // When requestImagePermissions returns true, a permission request is pending. Its handler
        // calls this method again on grant, and that second call passes the busy check because
        // busy has not been set yet.
        if (TiramisuUtil.requestImagePermissions(form, path, new PermissionResultHandler() {
            @Override public void HandlePermissionResponse(String permission, boolean granted) {
                if (granted) DetectFromFile(path);
                else fail("DetectFromFile", "没有读取图片的权限。");
            }
        })) return;
        // Set only after all checks pass, so an early return never leaves the component stuck as
        // busy.
        busy = true;
        AsynchUtil.runAsynchronously(new Runnable() {
            @Override public void run() {
                try {
                    Bitmap bitmap = MediaUtil.getBitmapDrawable(form, path).getBitmap();
                    // Rotation 0 is passed, so the bitmap is analysed exactly as decoded. Its own
                    // size is forwarded as the image dimensions for the summary event.
                    process(InputImage.fromBitmap(bitmap, 0), "DetectFromFile",
                            bitmap.getWidth(), bitmap.getHeight());
                } catch (Exception e) { fail("DetectFromFile", e.getMessage()); }
            }
        });
    }

    @SimpleFunction(description = "检测 Base64 图片里的物体。支持纯 Base64，也支持带 data:image/...;base64, 前缀的写法。")
    public void DetectFromBase64(final String base64) {
        if (base64 == null || base64.trim().isEmpty()) { fail("DetectFromBase64", "Base64 图片不能为空。"); return; }
        if (busy) { DetectFailed("DetectFromBase64", "正在检测，请稍后再试。"); return; }
        if (modelFile.isEmpty()) { fail("DetectFromBase64", "还没有设置「模型文件」属性。请填 TFLite 模型的素材文件名或设备绝对路径。"); return; }
        busy = true;
        AsynchUtil.runAsynchronously(new Runnable() {
            @Override public void run() {
                try {
                    String data = base64.trim();
                    int comma = data.indexOf(',');
                    // A prefix is stripped only when the text starts with "data:" and contains a
                    // comma; everything after the first comma is decoded. Plain Base64 has no
                    // comma and is decoded whole.
                    if (data.startsWith("data:") && comma >= 0) data = data.substring(comma + 1);
                    // Base64.decode throws IllegalArgumentException on malformed input, which the
                    // catch below turns into DetectFailed.
                    InputStream in = new ByteArrayInputStream(Base64.decode(data, Base64.DEFAULT));
                    Bitmap bitmap = BitmapFactory.decodeStream(in);
                    // decodeStream returns null for bytes that are not a decodable image, so this
                    // turns that case into an error message.
                    if (bitmap == null) throw new IllegalArgumentException("Base64 不是有效图片。");
                    process(InputImage.fromBitmap(bitmap, 0), "DetectFromBase64",
                            bitmap.getWidth(), bitmap.getHeight());
                } catch (Exception e) { fail("DetectFromBase64", e.getMessage()); }
            }
        });
    }

    // ---------- 处理 ----------

    private void process(InputImage image, final String op, final int imageWidth, final int imageHeight) {
        try {
            // May throw IllegalStateException or a model-loading error; the outer catch routes
            // both to fail() so busy is cleared.
            ObjectDetector client = ensureDetector();
            client.process(image)
                    .addOnSuccessListener(new OnSuccessListener<List<DetectedObject>>() {
                        @Override public void onSuccess(final List<DetectedObject> objects) {
                            // Cleared before any event fires, so an event handler can start a new
                            // detection straight away.
                            busy = false;
                            if (objects == null || objects.isEmpty()) {
                                // An empty or null list fires NoObjectFound instead of the two
                                // result events, so GotObjects always has a count of at least 1.
                                NoObjectFound(op); return;
                            }
                            // The JSON is built before switching threads, so the UI runnable only
                            // dispatches events.
                            final String json = toJson(objects);
                            form.runOnUiThread(new Runnable() { @Override public void run() {
                                // 先触发汇总事件（个数、原图尺寸、整包 JSON），再逐个触发 GotObject
                                GotObjects(objects.size(), imageWidth, imageHeight, json);
                                // Indexes are 1-based and follow list order; with three objects
                                // GotObject fires for indexes 1, 2 and 3 after the single
                                // GotObjects.
                                int idx = 1;
                                for (DetectedObject o : objects) {
                                    Rect box = o.getBoundingBox();
                                    // A missing bounding box is reported as a zero rectangle at
                                    // 0,0 instead of skipping the object.
                                    GotObject(idx,
                                            (box == null) ? 0 : box.left,
                                            (box == null) ? 0 : box.top,
                                            (box == null) ? 0 : box.width(),
                                            (box == null) ? 0 : box.height(),
                                            topLabel(o),
                                            topConfidence(o),
                                            trackingId(o));
                                    idx++;
                                }
                            } });
                        }
                    })
                    .addOnFailureListener(new OnFailureListener() {
                        // Detection failures from ML Kit go through fail(), which clears busy and
                        // reports the message on the UI thread.
                        @Override public void onFailure(Exception e) { fail(op, e.getMessage()); }
                    });
        } catch (Exception e) { fail(op, e.getMessage()); }
    }

    // ---------- 构建检测器 ----------

    private ObjectDetector ensureDetector() {
        // The detector is built lazily and reused until a setter or onDestroy clears it.
        if (detector == null) {
            if (modelFile.isEmpty()) throw new IllegalStateException(
                    "还没有设置「模型文件」属性。请填 TFLite 模型的素材文件名或设备绝对路径。");
            LocalModel.Builder model = new LocalModel.Builder();
            // Any slash selects an absolute file path, so "parts.tflite" loads from assets while
            // "/sdcard/m.tflite", and also a relative name such as "models/m.tflite", is passed to
            // setAbsoluteFilePath.
            if (modelFile.indexOf('/') >= 0) {
                // 含 / 视为设备文件系统绝对路径
                model.setAbsoluteFilePath(modelFile);
            } else {
                // 否则视为打包在 APK assets/ 里的素材
                model.setAssetFilePath(modelFile);
            }
            CustomObjectDetectorOptions.Builder b =
                    new CustomObjectDetectorOptions.Builder(model.build())
                            .setDetectorMode(CustomObjectDetectorOptions.SINGLE_IMAGE_MODE);
            if (multipleObjects) b.enableMultipleObjects();
            if (classification) b.enableClassification();
            detector = ObjectDetection.getClient(b.build());
        }
        return detector;
    }

    private void closeDetector() {
        if (detector != null) {
            // Close errors are ignored, because the reference is dropped anyway and a new detector
            // will be built.
            try { detector.close(); } catch (Exception ignored) {}
            detector = null;
        }
    }

    // ---------- 工具 ----------

    private String topLabel(DetectedObject o) {
        // Only the first label in the list is reported; an object with no labels, for example when
        // classification is off, gives an empty string.
        List<DetectedObject.Label> labels = o.getLabels();
        if (labels == null || labels.isEmpty()) return "";
        String l = labels.get(0).getText();
        return (l == null) ? "" : l;
    }

    private float topConfidence(DetectedObject o) {
        List<DetectedObject.Label> labels = o.getLabels();
        // 0 is the fallback for an object without labels, matching the empty label from topLabel.
        if (labels == null || labels.isEmpty()) return 0f;
        return labels.get(0).getConfidence();
    }

    private int trackingId(DetectedObject o) {
        Integer id = o.getTrackingId();
        // -1 stands in for a missing tracking id, so the event always gets an int.
        return (id == null) ? -1 : id;
    }

    /**
     * Produces one JSON object per detection with a bounds object (only when a box exists),
     * trackingId and the full label list. A box from (10,20) to (110,70) gives width 100 and
     * height 50.
     */
    private String toJson(List<DetectedObject> objects) {
        try {
            JSONArray arr = new JSONArray();
            for (DetectedObject o : objects) {
                JSONObject item = new JSONObject();
                Rect box = o.getBoundingBox();
                if (box != null) {
                    JSONObject b = new JSONObject();
                    b.put("left", box.left);
                    b.put("top", box.top);
                    b.put("right", box.right);
                    b.put("bottom", box.bottom);
                    b.put("width", box.width());
                    b.put("height", box.height());
                    item.put("bounds", b);
                }
                item.put("trackingId", trackingId(o));
                JSONArray labels = new JSONArray();
                // Unlike the events, the JSON keeps every label with its confidence and index, not
                // just the first one.
                if (o.getLabels() != null) {
                    for (DetectedObject.Label l : o.getLabels()) {
                        JSONObject lj = new JSONObject();
                        lj.put("label", l.getText() == null ? "" : l.getText());
                        lj.put("confidence", l.getConfidence());
                        lj.put("index", l.getIndex());
                        labels.put(lj);
                    }
                }
                item.put("labels", labels);
                arr.put(item);
            }
            return arr.toString();
        } catch (Exception e) {
            // If a JSON error occurs, an empty array is returned instead, so GotObjects still
            // fires with a parseable string.
            return "[]";
        }
    }

    /**
     * Clears busy first so every error path re-enables detection, then dispatches on the UI thread
     * so it can be called from background threads. A null message, as from exceptions without
     * text, becomes empty.
     */
    private void fail(final String op, final String message) {
        busy = false;
        form.runOnUiThread(new Runnable() { @Override public void run() {
            DetectFailed(op, (message == null) ? "" : message);
        } });
    }

    @Override
    public void onDestroy() {
        // Releases the detector with the form; no further detection is expected afterwards.
        closeDetector();
    }

    // ---------- Events ----------

    @SimpleEvent(description = "检测完成的汇总。count 是物体个数；"
        + "imageWidth/imageHeight 是原图尺寸（画框换算坐标时要用）；"
        + "resultJson 含每个物体的边界框、跟踪 id 和分类标签。")
	public void GotObjects(int count, int imageWidth, int imageHeight, String resultJson) {
        // Dispatched before any GotObject, so handlers can prepare for the count and image size
        // before per-object boxes arrive.
        EventDispatcher.dispatchEvent(this, "GotObjects", count, imageWidth, imageHeight, resultJson);
    }

    @SimpleEvent(description = "每检测到一个物体触发一次，方便逐个画框。"
        + "index 从 1 开始；x/y 是框的左上角，width/height 是框的宽高（单位：原图像素）；"
        + "label/confidence 是粗分类结果（「是否分类」为假时 label 为空）；"
        + "trackingId 是跨帧跟踪编号，单张图片检测时为 -1。")
	public void GotObject(int index, int x, int y, int width, int height,
                          String label, float confidence, int trackingId) {
        // Coordinates come straight from the bounding box, in pixels of the decoded bitmap.
        EventDispatcher.dispatchEvent(this, "GotObject", index, x, y, width, height,
            label, confidence, trackingId);
    }

    @SimpleEvent(description = "图里没检测到物体。这不是错误 —— 目标检测适合画面里有明确主体的照片，"
        + "纯风景/纯文字图常常检测不到。")
	public void NoObjectFound(String operation) {
        // Fired from the success listener with the operation name ("DetectFromFile" or
        // "DetectFromBase64") so handlers can tell the sources apart.
        EventDispatcher.dispatchEvent(this, "NoObjectFound", operation);
    }

    @SimpleEvent(description = "检测失败。常见原因：「模型文件」没设或文件不存在、"
        + "模型不是 TFLite 目标检测模型、模型缺少标签元数据。")
	public void DetectFailed(String operation, String errorMessage) {
        // Every failure message passes through withInitCause, so registration problems are
        // appended here instead of at each call site.
        EventDispatcher.dispatchEvent(this, "DetectFailed", operation, withInitCause(errorMessage));
    }
}
