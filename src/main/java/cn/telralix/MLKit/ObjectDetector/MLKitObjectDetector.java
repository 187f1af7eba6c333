/*
 * Finds objects in a picture with ML Kit and reports them as App Inventor events. A file path or
 * Base64 string is decoded to a bitmap on a background thread and passed to a detector that is
 * built only when first needed. The result list becomes one summary event carrying JSON, plus one
 * event per object, all posted to the UI thread. A busy flag admits one detection at a time; the
 * success listener or fail clears it. ML Kit setup runs once through static flags, and any setup
 * error is appended to later failure messages.
 */
package cn.telralix.MLKit.ObjectDetector;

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
import com.google.mlkit.common.sdkinternal.MlKitContext;
import com.google.mlkit.vision.common.InputImage;
import com.google.mlkit.vision.common.internal.VisionCommonRegistrar;
import com.google.mlkit.vision.objects.DetectedObject;
import com.google.mlkit.vision.objects.ObjectDetection;
import com.google.mlkit.vision.objects.ObjectDetector;
import com.google.mlkit.vision.objects.defaults.ObjectDetectorOptions;
import com.google.mlkit.vision.objects.defaults.internal.DefaultObjectsRegistrar;
import com.google.mlkit.vision.vkp.VkpRegistrar;

import java.io.ByteArrayInputStream;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 目标检测：找出图片里有哪些物体，并给出每个物体的位置（边界框）。
 *
 * 每个物体一个矩形框，外加可选的 5 大类粗分类（时尚商品/食物/家居/居家好物/植物）。
 *
 * 本组件用 Google ML Kit Object Detection：
 * 基础模型随拓展打包，完全离线，不依赖 Google Play 服务。输入图片：
 * 素材文件名 / 本地路径 / file:// / content:// 地址，或 Base64。
 *
 * 注意：基础模型只认 5 个大类；要精细分类需要
 * "自定义模型版本"的拓展。
 */
@UsesPermissions(permissionNames = "android.permission.READ_EXTERNAL_STORAGE")
@UsesLibraries(libraries = "object-detection-17.0.2.aar,object-detection-common-18.0.0.aar,"
        + "vision-internal-vkp-18.2.3-armonly.aar,"
        + "transport-api-2.2.1.aar,transport-backend-cct-2.3.3.aar,transport-runtime-2.2.6.aar,"
        + "javax.inject-1.jar,"
        + "play-services-base-18.5.0.aar,play-services-basement-18.4.0.aar,play-services-tasks-18.2.0.aar,"
        + "firebase-components-16.1.0.aar,firebase-encoders-16.1.0.jar,firebase-encoders-json-17.1.0.aar,"
        + "common-18.11.0.aar,image-1.0.0-beta1.aar,vision-common-17.3.0.aar,vision-interfaces-16.3.0.aar,"
        + "kotlin-stdlib-jdk7-1.7.20.jar,kotlin-stdlib-1.7.20.jar,annotations-13.0.jar")
@DesignerComponent(version = 1,
        versionName = "1.0",
        description = "目标检测：找出图片里有哪些物体，并给出每个物体的位置（矩形框）。"
                + "可选择只找最显眼的一个还是找出多个，可选择是否同时给出粗分类（时尚商品/食物/家居/居家好物/植物等 5 大类）。"
                + "模型随拓展打包，完全离线，设备无需 Google Play 服务，断网也能用。",
        category = ComponentCategory.EXTENSION,
        nonVisible = true,
        iconName = "aiwebres/icon.png",
        androidMinSdk = 21)
@SimpleObject(external = true)
public class MLKitObjectDetector extends AndroidNonvisibleComponent
        implements Component, OnDestroyListener {

    /**
     * Shared by every instance: once it is true, later constructors skip registrar setup. It is
     * volatile so a value written on one thread is seen by the others.
     */
    private static volatile boolean mlKitReady = false;
    /**
     * Holds the root-cause text of the last failed initialization. While no attempt has failed it
     * stays empty, which withInitCause treats as nothing to add.
     */
    private static volatile String mlKitInitError = "";

    private final Form form;
    /**
     * ensureDetector builds this and closeDetector resets it to null. A null value means the next
     * detection builds a detector from the current options.
     */
    private ObjectDetector detector;
    private boolean multipleObjects = true;
    private boolean classification = true;
    /**
     * Set before background work starts and cleared on success or by fail; while it is true, new
     * detection calls are rejected.
     */
    private boolean busy = false;

    public MLKitObjectDetector(ComponentContainer container) {
        super(container.$form());
        form = container.$form();
        // Registering here makes onDestroy run when the form is destroyed, so the detector is
        // closed along with it.
        form.registerForOnDestroy(this);
        ensureMlKitInitialized();
    }

    /**
     * Walks the cause chain to its deepest cause, stopping at a self-referencing cause or after 8
     * steps, then renders the class name plus the message. Example: a RuntimeException wrapping an
     * IllegalStateException with message "x" gives "java.lang.IllegalStateException: x". A null or
     * empty message gives the class name alone.
     */
    private static String describeThrowable(Throwable t) {
        Throwable root = t;
        int guard = 0;
        while (root.getCause() != null && root.getCause() != root && guard++ < 8) {
            root = root.getCause();
        }
        String msg = root.getMessage();
        return root.getClass().getName() + (msg == null || msg.length() == 0 ? "" : ": " + msg);
    }

    /**
     * Returns the message unchanged unless initialization has failed and left an error. In that
     * case the stored cause and a packaging hint are appended. A null message becomes an empty
     * base.
     */
    private String withInitCause(String message) {
        String base = message == null ? "" : message;
        if (mlKitReady || mlKitInitError.length() == 0) {
            return base;
        }
        return base + "【ML Kit 初始化失败：" + mlKitInitError
                + "。打包 APK 请确认该拓展已导入并重新打包；AI 伴侣联机需用最新版伴侣】";
    }

    /**
     * Registers the common, vision, object and VKP registrars with ML Kit's context. On any
     * Throwable the flag stays false and the error text is kept, so the next constructed instance
     * tries again.
     */
    private void ensureMlKitInitialized() {
        if (mlKitReady) {
            return;
        }
        try {
            List<ComponentRegistrar> registrars = Arrays.<ComponentRegistrar>asList(
                    new CommonComponentRegistrar(),
                    new VisionCommonRegistrar(),
                    new DefaultObjectsRegistrar(),
                    new VkpRegistrar());
            MlKitContext.initializeIfNeeded(form.getApplicationContext(), registrars);
            // Set only after initializeIfNeeded returns without throwing.
            mlKitReady = true;
        } catch (Throwable t) {
            mlKitInitError = describeThrowable(t);
            Log.w("MLKitObjectDetector", "MlKit 初始化失败", t);
        }
    }

    @DesignerProperty(defaultValue = "True", editorType = "boolean")
    @SimpleProperty(description = "是否检测多个物体。真（默认）= 找出画面里最多 5 个物体；"
            + "假 = 只找最显眼的那一个（更快）。改了会重建检测器，立即生效。")
    public void MultipleObjects(boolean value) {
        multipleObjects = value;
        // Closing the detector here makes the next detection rebuild it with the new setting.
        closeDetector();
    }

    @SimpleProperty(category = PropertyCategory.BEHAVIOR)
    public boolean MultipleObjects() {
        return multipleObjects;
    }

    @DesignerProperty(defaultValue = "True", editorType = "boolean")
    @SimpleProperty(description = "是否同时给出粗分类。真（默认）= 每个物体附带类别名和置信度；"
            + "假 = 只给位置框（更快）。注意基础模型只有 5 个大类，要精细分类请用自定义模型版本的拓展。")
    public void Classification(boolean value) {
        classification = value;
        // Same rebuild rule as MultipleObjects: the next detection picks up the new value.
        closeDetector();
    }

    @SimpleProperty(category = PropertyCategory.BEHAVIOR)
    public boolean Classification() {
        return classification;
    }

    @SimpleProperty(category = PropertyCategory.BEHAVIOR, description = "是否正在检测。")
    public boolean Busy() {
        return busy;
    }

    @SimpleFunction(description = "检测图片文件里的物体。参数可以是素材文件名、本地路径、file:// 或 content:// 地址。")
    public void DetectFromFile(final String path) {
        // Rejects null or whitespace-only paths before any busy or permission check.
        if (path == null || path.trim().isEmpty()) {
            fail("DetectFromFile", "图片路径不能为空。");
            return;
        }
        // Calls DetectFailed directly rather than fail, because fail would clear busy while the
        // earlier detection is still running.
        if (busy) {
            DetectFailed("DetectFromFile", "正在检测，请稍后再试。");
            return;
        }
        // When the helper returns true, a permission request is pending and this call stops. On
        // grant, the handler re-enters DetectFromFile, which repeats the checks above; on denial,
        // it reports a failure.
        if (TiramisuUtil.requestImagePermissions(form, path, new PermissionResultHandler() {
            @Override
            public void HandlePermissionResponse(String permission, boolean granted) {
                if (granted) {
                    DetectFromFile(path);
                } else {
                    fail("DetectFromFile", "没有读取图片的权限。");
                }
            }
        })) {
            return;
        }
        // Claimed on the calling thread before the background task starts, so a second call made
        // right after is rejected.
        busy = true;
        AsynchUtil.runAsynchronously(new Runnable() {
            @Override
            public void run() {
                try {
                    // Loading and decoding run on a background thread; any exception they throw
                    // ends in fail, which clears busy.
                    Bitmap bitmap = MediaUtil.getBitmapDrawable(form, path).getBitmap();
                    // Rotation 0 passes the bitmap as upright, so box coordinates are in the
                    // bitmap's own pixels.
                    InputImage image = InputImage.fromBitmap(bitmap, 0);
                    // The bitmap size is carried along so GotObjects can report the original
                    // dimensions.
                    process(image, "DetectFromFile", bitmap.getWidth(), bitmap.getHeight());
                } catch (Exception e) {
                    fail("DetectFromFile", e.getMessage());
                }
            }
        });
    }

    @SimpleFunction(description = "检测 Base64 图片里的物体。支持纯 Base64，也支持带 data:image/...;base64, 前缀的写法。")
    public void DetectFromBase64(final String base64) {
        if (base64 == null || base64.trim().isEmpty()) {
            fail("DetectFromBase64", "Base64 图片不能为空。");
            return;
        }
        if (busy) {
            DetectFailed("DetectFromBase64", "正在检测，请稍后再试。");
            return;
        }
        busy = true;
        AsynchUtil.runAsynchronously(new Runnable() {
            @Override
            public void run() {
                try {
                    String data = base64.trim();
                    // Strips a data-URI header only when the string starts with "data:" and
                    // contains a comma. For example, "data:image/png;base64,AAAA" keeps "AAAA",
                    // while a plain Base64 string passes through whole.
                    int comma = data.indexOf(',');
                    if (data.startsWith("data:") && comma >= 0) {
                        data = data.substring(comma + 1);
                    }
                    // The decoder throws IllegalArgumentException on malformed Base64, and the
                    // catch below turns that into a failure event.
                    byte[] bytes = Base64.decode(data, Base64.DEFAULT);
                    Bitmap bitmap = BitmapFactory.decodeStream(new ByteArrayInputStream(bytes));
                    // decodeStream returns null for bytes that are not a decodable image; throwing
                    // here sends that case down the same fail path.
                    if (bitmap == null) {
                        throw new IllegalArgumentException("Base64 不是有效图片。");
                    }
                    InputImage image = InputImage.fromBitmap(bitmap, 0);
                    process(image, "DetectFromBase64", bitmap.getWidth(), bitmap.getHeight());
                } catch (Exception e) {
                    fail("DetectFromBase64", e.getMessage());
                }
            }
        });
    }

    /**
     * Runs on the background thread. It gets or builds the detector, starts the asynchronous ML
     * Kit task and routes the result to events. The success listener or fail clears busy.
     */
    private void process(InputImage image, final String op, final int imageWidth, final int imageHeight) {
        try {
            ObjectDetector obj = ensureDetector();
            obj.process(image)
                    .addOnSuccessListener(new OnSuccessListener<List<DetectedObject>>() {
                        @Override
                        public void onSuccess(final List<DetectedObject> objects) {
                            busy = false;
                            // A null or empty result is reported as NoObjectFound, not as a
                            // failure.
                            if (objects == null || objects.isEmpty()) {
                                NoObjectFound(op);
                                return;
                            }
                            // The JSON is built before posting, so the UI runnable only dispatches
                            // events.
                            final String json = toJson(objects);
                            form.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // The summary event fires first, then one GotObject per object
                                    // in list order, with indices starting at 1. An object without
                                    // a box reports 0 for x, y, width and height.
                                    GotObjects(objects.size(), imageWidth, imageHeight, json);
                                    int i = 1;
                                    for (DetectedObject o : objects) {
                                        Rect box = o.getBoundingBox();
                                        GotObject(i,
                                                box == null ? 0 : box.left,
                                                box == null ? 0 : box.top,
                                                box == null ? 0 : box.width(),
                                                box == null ? 0 : box.height(),
                                                topLabel(o),
                                                topConfidence(o),
                                                trackingId(o));
                                        i++;
                                    }
                                }
                            });
                        }
                    })
                    .addOnFailureListener(new OnFailureListener() {
                        @Override
                        public void onFailure(Exception e) {
                            fail(op, e.getMessage());
                        }
                    });
        } catch (Exception e) {
            // Catches exceptions thrown while building the detector or starting the task, so busy
            // is cleared and a failure event is still raised.
            fail(op, e.getMessage());
        }
    }

    /**
     * Builds a detector in single-image mode only when none exists. The two option flags are read
     * only here, so a change takes effect through closeDetector.
     */
    private ObjectDetector ensureDetector() {
        if (detector == null) {
            ObjectDetectorOptions.Builder b = new ObjectDetectorOptions.Builder()
                    .setDetectorMode(ObjectDetectorOptions.SINGLE_IMAGE_MODE);
            if (multipleObjects) {
                b.enableMultipleObjects();
            }
            if (classification) {
                b.enableClassification();
            }
            detector = ObjectDetection.getClient(b.build());
        }
        return detector;
    }

    /**
     * Errors from close are ignored, so the field is still reset to null and the next detection
     * can build a fresh detector.
     */
    private void closeDetector() {
        if (detector != null) {
            try {
                detector.close();
            } catch (Exception ignored) {
            }
            detector = null;
        }
    }

    /** 该物体的首选类别名（未开启粗分类或分类为空时返回空字符串）。 */
    private String topLabel(DetectedObject o) {
        List<DetectedObject.Label> labels = o.getLabels();
        if (labels == null || labels.isEmpty()) {
            return "";
        }
        String t = labels.get(0).getText();
        return t == null ? "" : t;
    }

    /**
     * Reads the first label, the same one topLabel uses, so the name and score in GotObject belong
     * together; returns 0 when there are no labels.
     */
    private float topConfidence(DetectedObject o) {
        List<DetectedObject.Label> labels = o.getLabels();
        if (labels == null || labels.isEmpty()) {
            return 0f;
        }
        return labels.get(0).getConfidence();
    }

    /** 跟踪编号；没有编号（null）时统一成 -1。 */
    private int trackingId(DetectedObject o) {
        Integer id = o.getTrackingId();
        return id == null ? -1 : id;
    }

    /**
     * Serializes each object as bounds, trackingId and every label with its text, confidence and
     * index. For example, a box from (10,20) to (110,70) gives width 100 and height 50. The bounds
     * key is left out when there is no box, and any JSON error yields "[]".
     */
    private String toJson(List<DetectedObject> objects) {
        try {
            JSONArray array = new JSONArray();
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
                if (o.getLabels() != null) {
                    for (DetectedObject.Label l : o.getLabels()) {
                        JSONObject li = new JSONObject();
                        li.put("label", l.getText() == null ? "" : l.getText());
                        li.put("confidence", l.getConfidence());
                        li.put("index", l.getIndex());
                        labels.put(li);
                    }
                }
                item.put("labels", labels);
                array.put(item);
            }
            return array.toString();
        } catch (Exception e) {
            return "[]";
        }
    }

    /**
     * Callable from any thread. It clears busy, replaces a null message with an empty string and
     * posts DetectFailed to the UI thread.
     */
    private void fail(final String op, String message) {
        busy = false;
        final String msg = message == null ? "" : message;
        form.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                DetectFailed(op, msg);
            }
        });
    }

    @Override
    public void onDestroy() {
        // Frees the detector's resources; a detection started afterwards would build a new one.
        closeDetector();
    }

    @SimpleEvent(description = "检测完成的汇总。count 是物体个数；imageWidth/imageHeight 是原图尺寸（画框换算坐标时要用）；"
            + "resultJson 含每个物体的边界框、跟踪 id 和分类标签。")
    public void GotObjects(int count, int imageWidth, int imageHeight, String resultJson) {
        EventDispatcher.dispatchEvent(this, "GotObjects", count, imageWidth, imageHeight, resultJson);
    }

    @SimpleEvent(description = "每检测到一个物体触发一次，方便逐个画框。index 从 1 开始；"
            + "x/y 是框的左上角，width/height 是框的宽高（单位：原图像素）；"
            + "label/confidence 是粗分类结果（「是否分类」为假时 label 为空）；"
            + "trackingId 是跨帧跟踪编号，单张图片检测时为 -1。")
    public void GotObject(int index, int x, int y, int width, int height,
                          String label, float confidence, int trackingId) {
        EventDispatcher.dispatchEvent(this, "GotObject", index, x, y, width, height,
                label, confidence, trackingId);
    }

    @SimpleEvent(description = "图里没检测到物体。这不是错误 —— 目标检测适合画面里有明确主体的照片，"
            + "纯风景/纯文字图常常检测不到。")
    public void NoObjectFound(String operation) {
        EventDispatcher.dispatchEvent(this, "NoObjectFound", operation);
    }

    @SimpleEvent(description = "检测失败。operation 是出错的方法名。")
    public void DetectFailed(String operation, String errorMessage) {
        // Every failure report passes through withInitCause, so an initialization error is
        // appended whichever path raised the failure, including the busy rejection.
        EventDispatcher.dispatchEvent(this, "DetectFailed", operation, withInitCause(errorMessage));
    }
}
