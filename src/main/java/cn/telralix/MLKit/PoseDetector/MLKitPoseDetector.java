/*
 * Runs offline human pose detection on a still image for an App Inventor app and reports the
 * landmarks as JSON text through events. The constructor triggers a process-wide ML Kit setup with
 * explicit registrars, and its outcome is kept in static fields that later failure messages
 * consult. Each detect call first claims the busy flag, decodes its input on the UI thread, and
 * builds a fresh detector from the current AccurateMode value. The asynchronous result then goes
 * to DetectionSuccess, or through fail to DetectionFailed, and both of these paths clear busy so
 * the next request can start.
 */
package cn.telralix.MLKit.PoseDetector;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;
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
import com.google.appinventor.components.annotations.UsesPermissions;
import com.google.appinventor.components.common.ComponentCategory;
import com.google.appinventor.components.runtime.AndroidNonvisibleComponent;
import com.google.appinventor.components.runtime.Component;
import com.google.appinventor.components.runtime.ComponentContainer;
import com.google.appinventor.components.runtime.EventDispatcher;
import com.google.appinventor.components.runtime.Form;
import com.google.appinventor.components.runtime.util.MediaUtil;
import com.google.firebase.components.ComponentRegistrar;
import com.google.mlkit.common.internal.CommonComponentRegistrar;
import com.google.mlkit.common.sdkinternal.MlKitContext;
import com.google.mlkit.vision.common.InputImage;
import com.google.mlkit.vision.common.internal.VisionCommonRegistrar;
import com.google.mlkit.vision.pose.Pose;
import com.google.mlkit.vision.pose.PoseDetection;
import com.google.mlkit.vision.pose.PoseDetector;
import com.google.mlkit.vision.pose.PoseDetectorOptionsBase;
import com.google.mlkit.vision.pose.PoseLandmark;
import com.google.mlkit.vision.pose.accurate.AccuratePoseDetectorOptions;
import com.google.mlkit.vision.pose.defaults.PoseDetectorOptions;
import com.google.mlkit.vision.pose.internal.PoseRegistrar;

import java.util.Arrays;
import java.util.List;

@DesignerComponent(
        version = MLKitPoseDetector.VERSION,
        versionName = "1.0",
        description = "人体姿势检测（ML Kit，离线）。识别 33 个人体关键点及其坐标与置信度，可用于体感游戏、健身计数、动作打分。模型随扩展打包，无需 Google Play 服务。",
        category = ComponentCategory.EXTENSION,
        nonVisible = true,
        helpUrl = "https://www.extension-docs.example/reference/extensions/MLKitPoseDetector.html",
        iconName = "aiwebres/icon.png")
@SimpleObject(external = true)
@UsesLibraries(libraries = "pose-detection-18.0.0-beta5.aar,pose-detection-common-18.0.0-beta5.aar,common-18.11.0.aar," +
        "vision-common-17.3.0.aar,vision-interfaces-16.3.0.aar,image-1.0.0-beta1.aar," +
        "play-services-base-18.5.0.aar,play-services-basement-18.4.0.aar,play-services-tasks-18.2.0.aar")
@UsesPermissions(permissionNames = "android.permission.READ_EXTERNAL_STORAGE")
public class MLKitPoseDetector extends AndroidNonvisibleComponent implements Component {

    /**
     * Fed into the designer annotation's version attribute above.
     */
    public static final int VERSION = 1;

    // ===== MLKit 静态初始化状态（进程内共享） =====
    private static volatile boolean mlKitReady = false;
    /**
     * Stays empty until an initialization attempt throws, then holds the described root cause.
     * Like mlKitReady it is static, so one failed attempt colours failure messages from every
     * instance until a later attempt succeeds.
     */
    private static volatile String  mlKitInitError = "";

    /** 关键点名称（按 ML Kit PoseLandmark 常量 0~32 的顺序） */
    private static final String[] LANDMARK_NAMES = {
            "NOSE", "LEFT_EYE_INNER", "LEFT_EYE", "LEFT_EYE_OUTER", "RIGHT_EYE_INNER",
            "RIGHT_EYE", "RIGHT_EYE_OUTER", "LEFT_EAR", "RIGHT_EAR", "LEFT_MOUTH",
            "RIGHT_MOUTH", "LEFT_SHOULDER", "RIGHT_SHOULDER", "LEFT_ELBOW", "RIGHT_ELBOW",
            "LEFT_WRIST", "RIGHT_WRIST", "LEFT_PINKY", "RIGHT_PINKY", "LEFT_INDEX",
            "RIGHT_INDEX", "LEFT_THUMB", "RIGHT_THUMB", "LEFT_HIP", "RIGHT_HIP",
            "LEFT_KNEE", "RIGHT_KNEE", "LEFT_ANKLE", "RIGHT_ANKLE", "LEFT_HEEL",
            "RIGHT_HEEL", "LEFT_FOOT_INDEX", "RIGHT_FOOT_INDEX"
    };

    /**
     * Used as the application context source, the media loader's context and the UI-thread poster.
     */
    private final Form form;
    /**
     * Read only when runDetector builds its options, so a change applies to the next detection,
     * not one already running.
     */
    private boolean accurateMode = false;   // false=快速，true=精确
    /**
     * Set by guardBusy and cleared by the success listener or fail; volatile so a write made on
     * one thread is visible to reads on another.
     */
    private volatile boolean busy = false;

    /**
     * Initialization failure does not throw here; the component is still created and the error
     * only surfaces later in DetectionFailed messages.
     */
    public MLKitPoseDetector(ComponentContainer container) {
        super(container.$form());
        this.form = container.$form();
        ensureMlKitInitialized();
    }

    // =====================================================================
    // 初始化
    // =====================================================================

    private static String describeThrowable(Throwable t) {
        // Walks to the innermost cause, stopping at a self-referencing cause or after at most 8
        // steps, so a long or cyclic chain cannot loop forever. A RuntimeException wrapping
        // IllegalStateException("x") yields "java.lang.IllegalStateException: x".
        Throwable inner = t;
        int guard = 0;
        while (inner.getCause() != null && inner.getCause() != inner && guard++ < 8) {
            inner = inner.getCause();
        }
        String msg = inner.getMessage();
        // A null or empty message leaves just the class name, with no trailing colon.
        return inner.getClass().getName() + ((msg == null || msg.length() == 0) ? "" : (": " + msg));
    }

    /**
     * Appends the recorded initialization error only while ML Kit is not ready and an error
     * exists; otherwise returns the message unchanged, with null turned into an empty string.
     */
    private String withInitCause(String msg) {
        if (msg == null) msg = "";
        if (!mlKitReady && mlKitInitError.length() != 0) {
            return msg + "【ML Kit 初始化失败："
                    + mlKitInitError
                    + "。打包 APK 请确认该拓展已导入并重新打包；AI 伴侣联机需用最新版伴侣】";
        }
        return msg;
    }

    /** 用显式注册器初始化 ML Kit。 */
    private void ensureMlKitInitialized() {
        // Skips work once any instance has succeeded; after a failure, each new instance tries
        // again.
        if (mlKitReady) return;
        // Catching Throwable also covers Errors such as class-linkage failures, not only
        // exceptions, so construction still completes.
        try {
            MlKitContext.initializeIfNeeded(form.getApplicationContext(),
                    Arrays.<ComponentRegistrar>asList(
                            new CommonComponentRegistrar(),
                            new VisionCommonRegistrar(),
                            new PoseRegistrar()));
            // Set only after initializeIfNeeded returns normally.
            mlKitReady = true;
        } catch (Throwable t) {
            mlKitInitError = describeThrowable(t);
            Log.w("MLKitPoseDetector", "MlKit 初始化失败", t);
        }
    }

    // =====================================================================
    // 属性
    // =====================================================================

    @SimpleProperty(category = PropertyCategory.BEHAVIOR,
            description = "是否使用精确模式。精确模式识别更准但更慢，默认关闭（快速模式，适合实时场景）。")
    public boolean AccurateMode() {
        return accurateMode;
    }

    @SimpleProperty
    public void AccurateMode(boolean accurateMode) {
        // No validation or side effect; the value is picked up by the next runDetector call.
        this.accurateMode = accurateMode;
    }

    @SimpleProperty(category = PropertyCategory.BEHAVIOR, description = "是否正在检测中。")
    public boolean Busy() {
        return busy;
    }

    // =====================================================================
    // 方法
    // =====================================================================

    @SimpleFunction(description = "检测图片文件中的人体姿势。路径可以是素材名、file://、content:// 或本地路径。成功后触发 DetectionSuccess 事件。")
    public void DetectFromFile(final String path) {
        // When a detection is already running, the rejection event fires synchronously and nothing
        // is queued.
        if (guardBusy("DetectFromFile")) return;
        // Loading and detection are posted to the UI thread, so this method returns before the
        // image is even read.
        form.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Any exception while loading or wrapping the image is routed to fail, which
                    // also releases the busy flag.
                    Bitmap bitmap = MediaUtil.getBitmapDrawable(form, path).getBitmap();
                    // A rotation of 0 means the bitmap's pixels are taken upright as they are.
                    runDetector(InputImage.fromBitmap(bitmap, 0), "DetectFromFile");
                } catch (Exception e) {
                    fail("DetectFromFile", e.getMessage());
                }
            }
        });
    }

    @SimpleFunction(description = "检测 Base64 图片中的人体姿势。支持纯 Base64 或 data:image/...;base64, 前缀。")
    public void DetectFromBase64(final String base64) {
        if (guardBusy("DetectFromBase64")) return;
        form.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Null becomes empty, and surrounding whitespace is removed before decoding.
                    String data = base64 == null ? "" : base64.trim();
                    int comma = data.indexOf(',');
                    // The prefix is stripped only when the text starts with "data:" and has a
                    // comma after it; "data:image/png;base64,AAAA" becomes "AAAA".
                    if (data.startsWith("data:") && comma > 0) data = data.substring(comma + 1);

                    // Malformed Base64 makes Base64.decode throw IllegalArgumentException, which
                    // the catch below reports.
                    byte[] bytes = Base64.decode(data, Base64.DEFAULT);
                    Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
                    // decodeByteArray signals undecodable bytes with null, which is turned into an
                    // exception so it takes the same fail path.
                    if (bitmap == null) throw new IllegalArgumentException("Base64 数据不是有效图片");
                    runDetector(InputImage.fromBitmap(bitmap, 0), "DetectFromBase64");
                } catch (Exception e) {
                    fail("DetectFromBase64", e.getMessage());
                }
            }
        });
    }

    // =====================================================================
    // 事件
    // =====================================================================

    @SimpleEvent(description = "姿势检测成功。resultJson 为 JSON 文本（landmarks 数组），landmarkCount 为识别到的关键点数量（未识别到人体时为 0）。")
    public void DetectionSuccess(String resultJson, int landmarkCount) {
        // landmarkCount equals the number of entries in the JSON array, 0 when no person was
        // found.
        EventDispatcher.dispatchEvent(this, "DetectionSuccess", resultJson, landmarkCount);
    }

    @SimpleEvent(description = "姿势检测失败。")
    public void DetectionFailed(String operation, String errorMessage) {
        // Every failure, including busy rejections, has the initialization cause appended when one
        // is recorded.
        EventDispatcher.dispatchEvent(this, "DetectionFailed", operation, withInitCause(errorMessage));
    }

    // =====================================================================
    // 内部
    // =====================================================================

    private boolean guardBusy(String operation) {
        // Returns true after reporting the rejection; otherwise claims busy and returns false,
        // leaving the caller responsible for reaching the success listener or fail so the flag is
        // released.
        if (busy) {
            DetectionFailed(operation, "正在检测中，请稍候");
            return true;
        }
        busy = true;
        return false;
    }

    /**
     * A new detector client is created per request and closed in whichever listener receives the
     * result.
     */
    private void runDetector(InputImage image, final String operation) {
        // 精确模式用 ML Kit 的精确模型，快速模式用基础模型；检测模式取单张图片（2），
        // 硬件配置使用 ML Kit 的常量值：精确模式取 2，快速模式取 1
        PoseDetectorOptionsBase options = accurateMode
                ? new AccuratePoseDetectorOptions.Builder()
                        .setDetectorMode(2)
                        .setPreferredHardwareConfigs(2)
                        .build()
                : new PoseDetectorOptions.Builder()
                        .setDetectorMode(2)
                        .setPreferredHardwareConfigs(1)
                        .build();

        // Final so both anonymous listeners can close it after delivering their result.
        final PoseDetector detector = PoseDetection.getClient(options);
        detector.process(image)
                .addOnSuccessListener(new OnSuccessListener<Pose>() {
                    @Override
                    public void onSuccess(Pose pose) {
                        // Cleared before DetectionSuccess so that a handler starting another
                        // detection from inside the event is not rejected by guardBusy.
                        busy = false;
                        List<PoseLandmark> all = pose.getAllPoseLandmarks();
                        // A null landmark list produces an empty array and a count of 0.
                        DetectionSuccess(toJson(all), all != null ? all.size() : 0);
                        detector.close();
                    }
                })
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(Exception e) {
                        // fail clears busy and posts the event; the detector is closed afterwards
                        // either way.
                        fail(operation, e.getMessage());
                        detector.close();
                    }
                });
    }

    /** 关键点列表序列化为 JSON 文本：{"landmarks":[{"type":0,"name":"NOSE","x":..,"y":..,"z":..,"inFrameLikelihood":0.99},...]} */
    private String toJson(List<PoseLandmark> all) {
        // Built by hand; names come from the fixed table, so no string escaping is needed. One
        // landmark looks like
        // {"type":0,"name":"NOSE","x":120.5,"y":88.0,"z":-3.2,"inFrameLikelihood":0.99}.
        StringBuilder sb = new StringBuilder("{\"landmarks\":[");
        if (all != null) {
            for (int i = 0; i < all.size(); i++) {
                PoseLandmark lm = all.get(i);
                // A comma precedes every object except the first.
                if (i > 0) sb.append(',');
                int type = lm.getLandmarkType();
                sb.append("{\"type\":").append(type)
                        .append(",\"name\":\"").append(nameOf(type)).append('"')
                        .append(",\"x\":").append(lm.getPosition3D().getX())
                        .append(",\"y\":").append(lm.getPosition3D().getY())
                        .append(",\"z\":").append(lm.getPosition3D().getZ())
                        .append(",\"inFrameLikelihood\":").append(lm.getInFrameLikelihood())
                        .append('}');
            }
        }
        // With a null or empty list the result is {"landmarks":[]}.
        sb.append("]}");
        return sb.toString();
    }

    private static String nameOf(int type) {
        // Types 0 to 32 map to the table entries; anything else, such as 40, becomes "TYPE_40".
        if (type >= 0 && type < LANDMARK_NAMES.length) return LANDMARK_NAMES[type];
        return "TYPE_" + type;
    }

    /**
     * busy is released at once, but the event is posted to the UI thread so handlers run there
     * whichever thread called fail.
     */
    private void fail(final String operation, final String message) {
        busy = false;
        form.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // A null message, e.g. from an exception without text, is replaced with a generic
                // unknown-error message.
                DetectionFailed(operation, message == null ? "未知错误" : message);
            }
        });
    }
}
