/*
 * Wraps ML Kit's face mesh detector as a non-visual App Inventor component. A file path or Base64
 * string is decoded to a Bitmap on a background thread and handed to process. The detector's
 * success or failure listener then clears the busy flag and raises GotFaceMesh, NoFaceFound or
 * DetectFailed. The face list from the latest success is kept in lastResult, and RegionPoints,
 * AllPointsJson and BoundsJson build JSON strings from it on request, using 1-based face numbers.
 * The detector is built lazily from the UseCase setting and discarded when that setting changes or
 * the form is destroyed. ML Kit registration is attempted on construction until one instance
 * succeeds, and a recorded failure is appended to every DetectFailed message.
 */
package cn.telralix.MLKit.FaceMesh;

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
import com.google.mlkit.vision.common.PointF3D;
import com.google.mlkit.vision.common.internal.VisionCommonRegistrar;
import com.google.mlkit.vision.facemesh.FaceMesh;
import com.google.mlkit.vision.facemesh.FaceMeshDetection;
import com.google.mlkit.vision.facemesh.FaceMeshDetector;
import com.google.mlkit.vision.facemesh.FaceMeshDetectorOptions;
import com.google.mlkit.vision.facemesh.FaceMeshPoint;
import com.google.mlkit.vision.facemesh.internal.FaceMeshRegistrar;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 面部网格扩展：检测 468 个面部关键点（带 x/y/z 坐标）。
 *
 * <p>给 AR 贴纸、美颜效果等场景提供面部结构化输出。
 *
 * <p>关键约束（已写进 description）：
 *
 * <ol>
 *   <li>这是 ML Kit 的 <strong>beta</strong> 功能。
 *   <li>对输入画面有「离镜头近」要求：<strong>人脸离镜头较近</strong>（约 2 米内）。
 *       远距离 / 大角度侧脸会检测不到。
 *   <li>模型随扩展打包、<strong>完全离线</strong>、<strong>设备无需 Google Play 服务</strong>，
 *       断网也能用。
 * </ol>
 *
 * <p>数据模型：本组件保存「最近一次检测结果」在内存中，提供按区域取点 / 全部点 /
 * 边界框的 JSON 化接口。结果集通过事件 {@code GotFaceMesh} 异步通知。
 */
@DesignerComponent(
        version = 1,
        versionName = "1.0",
        category = ComponentCategory.EXTENSION,
        nonVisible = true,
        description =
                "面部网格：检测 468 个面部关键点（带 x/y/z 坐标），用于 AR 贴纸定位、美颜、面部特效。"
                        + "可按区域取点（脸廓、左右眼、眉毛、嘴唇、鼻梁）。"
                        + "模型随拓展打包，完全离线，设备无需 Google Play 服务，断网也能用。"
                        + "注意：这是 ML Kit 的 beta 功能，且要求人脸离镜头较近（约 2 米内）。",
        iconName = "aiwebres/icon.png",
        androidMinSdk = 21)
@SimpleObject(external = true)
// 把所有依赖库都列出来，打包时一起带上。
@UsesLibraries(
        libraries =
                // 面部网格模型
                "face-mesh-detection-16.0.0-beta3.aar,"
                        + "mediapipe-internal-17.0.0-beta10-armonly.aar,"
                        // ML Kit / GMS / Firebase 公共层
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
                        // Kotlin stdlib
                        + "kotlin-stdlib-jdk7-1.7.20.jar,"
                        + "kotlin-stdlib-1.7.20.jar,"
                        + "annotations-13.0.jar")
// 读取设备上的图片需要存储权限。
@UsesPermissions(permissionNames = "android.permission.READ_EXTERNAL_STORAGE")
public class MLKitFaceMesh extends AndroidNonvisibleComponent
        implements Component, OnDestroyListener {

    /* ============================ 区域常量 ============================ */

    /**
     * 区域名 → {@link FaceMesh} 区域码，供 {@code RegionPoints} 按名取点。
     */
    private static final Map<String, Integer> REGIONS = new HashMap<String, Integer>();

    static {
        // Keys must stay upper case, because RegionPoints trims and upper-cases the caller's name
        // before the lookup; for example " left_eye " becomes "LEFT_EYE" and yields code 6.
        // AvailableRegions lists the same names by hand, so a new entry belongs in both places.
        REGIONS.put("FACE_OVAL", 1);
        REGIONS.put("LEFT_EYEBROW_TOP", 2);
        REGIONS.put("LEFT_EYEBROW_BOTTOM", 3);
        REGIONS.put("RIGHT_EYEBROW_TOP", 4);
        REGIONS.put("RIGHT_EYEBROW_BOTTOM", 5);
        REGIONS.put("LEFT_EYE", 6);
        REGIONS.put("RIGHT_EYE", 7);
        REGIONS.put("UPPER_LIP_TOP", 8);
        REGIONS.put("UPPER_LIP_BOTTOM", 9);
        REGIONS.put("LOWER_LIP_TOP", 10);
        REGIONS.put("LOWER_LIP_BOTTOM", 11);
        REGIONS.put("NOSE_BRIDGE", 12);
    }

    /* ============================ ML Kit 初始化 ============================ */

    /**
     * 组件构造时显式调用 {@code MlKitContext.initializeIfNeeded(ctx, registrars)}，
     * 把所需的 {@code ComponentRegistrar} 注册进去；成功后不再重复。
     * 构造函数里抛异常会让扩展创建失败，故 try/catch 一切 Throwable，失败时记下原因，
     * 拼到每个 {@code DetectFailed} 的 errorMessage 里，免得问题被吞掉。
     */
    private static volatile boolean mlKitReady = false;

    /** 初始化失败时记下的诊断信息（根因的异常类名和消息）。 */
    private static volatile String mlKitInitError = "";

    /**
     * 取 Throwable 的根因（最多追 8 层），拼成「{@code class: message}」可读一行，便于从 App
     * Inventor 的 toast 直接看到原因。
     */
    private static String describeThrowable(Throwable t) {
        Throwable root = t;
        int hops = 0;
        // The second test stops on an exception that names itself as its cause. The hop count caps
        // the walk, so with ten nested throwables the one eight links below t is reported.
        while (root.getCause() != null && root.getCause() != root) {
            if (hops >= 8) break; // 防循环 + 上限
            root = root.getCause();
            hops++;
        }
        String msg = root.getMessage();
        // A null or empty message leaves only the class name, such as
        // "java.lang.IllegalStateException", with no trailing colon.
        return root.getClass().getName() + (msg == null || msg.length() == 0 ? "" : ": " + msg);
    }

    /**
     * 把诊断信息拼到任意错误消息上，让用户能从 toast 一行看到根因。
     *
     * @param base 调用方原本想展示给用户的错误消息（可能为 null）
     */
    private String withInitCause(String base) {
        String b = (base == null) ? "" : base;
        // The caller's text comes back unchanged once initialization has succeeded or when no
        // failure was recorded, so the bracketed note appears only while registration is failing.
        if (mlKitReady || mlKitInitError.length() == 0) return b;
        return b + "【ML Kit 初始化失败：" + mlKitInitError + "。"
                + "打包 APK 请确认该拓展已导入并重新打包；"
                + "AI 伴侣联机需用最新版伴侣】";
    }

    // Registers the common, vision-common and face-mesh registrars with ML Kit's context. Because
    // mlKitReady is static, later instances skip the attempt once any instance succeeds, while
    // after a failure the next constructed instance tries again.
    private void ensureMlKitInitialized() {
        if (mlKitReady) return;
        try {
            MlKitContext.initializeIfNeeded(
                    form.getApplicationContext(),
                    Arrays.asList(new ComponentRegistrar[]{
                        new CommonComponentRegistrar(),
                        new VisionCommonRegistrar(),
                        new FaceMeshRegistrar()
                    }));
            // Set only after initializeIfNeeded returns without throwing. withInitCause checks
            // this flag first, so an older mlKitInitError is ignored after a later success.
            mlKitReady = true;
        } catch (Throwable t) {
            // 记下原因，之后每次 DetectFailed 的错误消息都会带上它。
            mlKitInitError = describeThrowable(t);
            // The full Throwable goes to the log, while only the one-line root-cause summary
            // reaches the user.
            Log.w("MLKitFaceMesh", "MlKit 初始化失败", t);
        }
    }

    /* ============================ 字段 ============================ */

    private final Form form;

    /** 当前选定的检测模式："mesh" = 输出 468 个网格点（默认），
     *  "boundingbox" = 只输出人脸边界框（快得多，不给点）。改这个属性会重建检测器。 */
    private String useCase = "mesh";

    /** 检测器；惰性构造，第一次检测时建，设置 UseCase 时关掉，下次检测重建。 */
    private FaceMeshDetector detector;

    /** 最近一次识别结果里的 FaceMesh 列表；喂给按区域取点 / 全部点。null = 还没跑过任何检测。 */
    private List<FaceMesh> lastResult;

    /** 是否正在检测。一次只允许一次，不并发；上一次回调未到前，新检测被拒绝并提示。 */
    private boolean busy = false;

    public MLKitFaceMesh(ComponentContainer container) {
        super(container.$form());
        this.form = container.$form();
        // Registering here lets onDestroy close the detector along with the form; initialization
        // follows so the registrars are in place before any detection call.
        form.registerForOnDestroy(this);
        ensureMlKitInitialized(); // 确保使用检测 API 之前 registrar 已就位。
    }

    /* ============================ 属性 ============================ */

    /**
     * 检测模式。可填：
     *
     * <ul>
     *   <li>"mesh"（默认）= 输出 468 个面部网格点（带 x/y/z）。
     *   <li>"boundingbox"（或 "bounding_box"）= 只输出人脸边界框，<strong>不</strong>输出网格点，
     *       但<strong>快得多</strong> — 适合先判断「有没有脸 / 脸在哪」。
     * </ul>
     *
     * <p>填了认不出的值会回退到 "mesh"。改这个属性会重建检测器，下一次检测立刻用新模式。
     */
    @SimpleProperty(
            description = "检测模式。mesh（默认）= 输出 468 个网格点；boundingbox = 只输出人脸边界框"
                    + "（快得多，不给点）。填了认不出的值会回退到 mesh。改这个属性会重建检测器，"
                    + "立即生效。")
    @DesignerProperty(
            editorType = "text",
            defaultValue = "mesh")
    public void UseCase(String value) {
        // Null is treated as empty, and case and surrounding spaces are ignored, so " BoundingBox
        // " selects boundingbox while "box" or null falls back to mesh.
        String v = (value == null ? "" : value.trim().toLowerCase());
        if ("boundingbox".equals(v) || "bounding_box".equals(v)) {
            this.useCase = "boundingbox";
        } else {
            this.useCase = "mesh";
        }
        // The old client is closed rather than reconfigured; ensureDetector then builds a new one
        // with the chosen use case on the next process call.
        closeDetector();
    }

    @SimpleProperty(category = PropertyCategory.BEHAVIOR)
    public String UseCase() {
        return useCase;
    }

    /** 是否正在检测。一次只能跑一张，避免回调乱序。 */
    @SimpleProperty(category = PropertyCategory.BEHAVIOR, description = "是否正在检测。")
    public boolean Busy() {
        return busy;
    }

    /**
     * 返回所有可用区域名（英文），用「,」分隔的字符串。
     *
     * <p>每个区域名都可以喂给 {@code RegionPoints}。
     */
    @SimpleProperty(
            category = PropertyCategory.BEHAVIOR,
            description = "可用的区域名，用英文逗号分隔。可以直接显示给用户做选择。")
    public String AvailableRegions() {
        // This text is hard-coded and must be kept in step with the REGIONS keys.
        return "FACE_OVAL,LEFT_EYEBROW_TOP,LEFT_EYEBROW_BOTTOM,RIGHT_EYEBROW_TOP,"
                + "RIGHT_EYEBROW_BOTTOM,LEFT_EYE,RIGHT_EYE,UPPER_LIP_TOP,UPPER_LIP_BOTTOM,"
                + "LOWER_LIP_TOP,LOWER_LIP_BOTTOM,NOSE_BRIDGE";
    }

    /* ============================ 方法 ============================ */

    /**
     * 检测某个路径的图片里的面部网格。
     *
     * <p>支持路径：素材文件名、设备路径、{@code file://}、{@code content://}。调用后立刻返回，
     * 跑完后触发 {@code GotFaceMesh}（识别到至少 1 张脸）或 {@code NoFaceFound}（没识别到脸）或
     * {@code DetectFailed}（出错）。结果会缓存在组件里，可随后通过
     * {@code RegionPoints} / {@code AllPointsJson} 取。
     *
     * @param path 图片路径（为空 → DetectFailed）
     */
    @SimpleFunction(
            description =
                    "检测图片文件里的面部网格。参数可以是素材文件名、设备路径、file:// 或 content:// 地址。")
    public void DetectFromFile(final String path) {
        if (path == null || path.trim().isEmpty()) {
            // fail clears busy and posts DetectFailed to the UI thread.
            fail("DetectFromFile", "图片路径不能为空。");
            return;
        }
        if (busy) {
            // A rejected call reports directly without touching busy, so the detection already
            // running keeps its flag.
            DetectFailed("DetectFromFile", "正在检测，请稍后再试。");
            return;
        }
        // 需要弹运行时读图权限时先返回，授权后在回调里再走一遍。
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
        // busy is set on the calling thread before the background task starts, so a second call
        // made straight after this one is refused.
        busy = true;
        AsynchUtil.runAsynchronously(new Runnable() {
            @Override
            public void run() {
                try {
                    // Loading and decoding run off the UI thread; any exception here, including a
                    // failed load, ends in fail with the exception's message, which also clears
                    // busy.
                    Bitmap bmp = MediaUtil.getBitmapDrawable(form, path).getBitmap();
                    // Rotation 0 means the bitmap is analysed as stored, with no orientation
                    // correction.
                    process(InputImage.fromBitmap(bmp, 0), "DetectFromFile");
                } catch (Exception e) {
                    fail("DetectFromFile", e.getMessage());
                }
            }
        });
    }

    /**
     * 检测一张 Base64 图片（不带 {@code data:} 头也行）。
     *
     * <p>调用后立刻返回，跑完后触发 {@code GotFaceMesh} / {@code NoFaceFound}
     * / {@code DetectFailed}。
     *
     * @param base64 Base64 字符串
     */
    @SimpleFunction(
            description = "检测 Base64 图片里的面部网格。支持纯 Base64，也支持带 data:image/...;base64, 前缀的写法。")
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
                    int comma = data.indexOf(',');
                    // "data:image/png;base64,XXXX" — 砍掉头
                    if (data.startsWith("data:") && comma >= 0) {
                        data = data.substring(comma + 1);
                    }
                    InputStream in =
                            new ByteArrayInputStream(Base64.decode(data, Base64.DEFAULT));
                    Bitmap bmp = BitmapFactory.decodeStream(in);
                    // decodeStream returns null, rather than throwing, for bytes it cannot read as
                    // an image, so this check is what reports bad image data.
                    if (bmp == null) {
                        throw new IllegalArgumentException("Base64 不是有效图片。");
                    }
                    process(InputImage.fromBitmap(bmp, 0), "DetectFromBase64");
                } catch (Exception e) {
                    fail("DetectFromBase64", e.getMessage());
                }
            }
        });
    }

    /**
     * 取上一次检测结果里某个区域的点，返回 JSON 数组。
     *
     * <p>regionName 用 {@code AvailableRegions} 里的名字（如 {@code LEFT_EYE} /
     * {@code UPPER_LIP_TOP}）。每个点形如 {@code {"index":1,"x":312,"y":256,"z":0.4}}。
     *
     * <p>没有结果或名字不对时返回空数组 {@code []}。
     */
    @SimpleFunction(
            description =
                    "取上一次检测结果里某个区域的点，返回 JSON 数组。"
                            + "regionName 用「可用区域」属性里的名字（如 LEFT_EYE、UPPER_LIP_TOP）。"
                            + "faceIndex 从 1 开始。没有结果或名字不对时返回空数组 []。")
    public String RegionPoints(String regionName, int faceIndex) {
        // All three getters go through faceAt, so an index of 0, a negative value, a number past
        // the face count, or no earlier detection all give the empty result.
        FaceMesh fm = faceAt(faceIndex);
        if (fm == null) return "[]";
        Integer code = REGIONS.get(regionName == null ? "" : regionName.trim().toUpperCase());
        if (code == null) return "[]";
        try {
            // Any exception while reading or serialising the points also yields "[]", so callers
            // cannot tell an error apart from an unknown name or missing result.
            return pointsToJson(fm.getPoints(code)).toString();
        } catch (Exception e) {
            return "[]";
        }
    }

    /**
     * 取上一次检测结果的全部 468 个点，返回 JSON 数组。
     *
     * <p><strong>⚠️ 数据量大</strong>（几十 KB），只在确实需要全部点时用；
     * 一般用「区域点」就够了。faceIndex 从 1 开始。
     */
    @SimpleFunction(
            description =
                    "取上一次检测结果的全部 468 个点，返回 JSON 数组。"
                            + "⚠️ 数据量大（几十 KB），只在确实需要全部点时用；"
                            + "一般用「区域点」就够了。faceIndex 从 1 开始。")
    public String AllPointsJson(int faceIndex) {
        FaceMesh fm = faceAt(faceIndex);
        if (fm == null) return "[]";
        try {
            // The whole point list is serialised into one string, four fields per point, which is
            // where the large output size comes from.
            return pointsToJson(fm.getAllPoints()).toString();
        } catch (Exception e) {
            return "[]";
        }
    }

    /**
     * 取上一次检测结果里某张脸的边界框，返回 JSON 对象。
     *
     * <p>含 {@code left} / {@code top} / {@code right} / {@code bottom} / {@code width} /
     * {@code height}（像素）。faceIndex 从 1 开始。没有结果时返回空的 {@code {}}。
     */
    @SimpleFunction(
            description =
                    "取上一次检测结果里某张脸的边界框，返回一个 JSON 对象，"
                            + "含 left、top、right、bottom、width、height 六个字段。"
                            + "faceIndex 从 1 开始。没有结果时返回一个空的 JSON 对象。")
    public String BoundsJson(int faceIndex) {
        FaceMesh fm = faceAt(faceIndex);
        if (fm == null) return "{}";
        try {
            Rect b = fm.getBoundingBox();
            // A mesh without a bounding box is reported like a missing face, as "{}".
            if (b == null) return "{}";
            JSONObject o = new JSONObject();
            o.put("left", b.left);
            o.put("top", b.top);
            o.put("right", b.right);
            o.put("bottom", b.bottom);
            // width and height come from Rect as right minus left and bottom minus top; a box with
            // left 100 and right 300 gives width 200.
            o.put("width", b.width());
            o.put("height", b.height());
            return o.toString();
        } catch (Exception e) {
            return "{}";
        }
    }

    /* ============================ 内部 ============================ */

    /** 检测后端：缓存结果、并在成功/失败时触发事件。 */
    private void process(final InputImage input, final String op) {
        // Called on the background thread from the Detect methods; it returns as soon as the task
        // is submitted, and the listeners finish the work later.
        try {
            final FaceMeshDetector d = ensureDetector();
            d.process(input)
                    .addOnSuccessListener(
                            new OnSuccessListener<List<FaceMesh>>() {
                                @Override
                                public void onSuccess(List<FaceMesh> results) {
                                    // busy is cleared and lastResult replaced before any event
                                    // fires, so a GotFaceMesh handler can read points and start
                                    // another detection. An empty result replaces the cache too,
                                    // so after NoFaceFound the getters no longer return the older
                                    // faces.
                                    busy = false;
                                    lastResult = results;
                                    if (results == null || results.isEmpty()) {
                                        NoFaceFound(op);
                                        return;
                                    }
                                    // 第一张脸的简单信息（点数 + 包围框）；详细数据另取接口。
                                    FaceMesh first = results.get(0);
                                    // Only the first face's points are counted; an exception while
                                    // reading them reports 0 instead of cancelling the event.
                                    int pt = 0;
                                    try {
                                        List<FaceMeshPoint> pts = first.getAllPoints();
                                        if (pts != null) pt = pts.size();
                                    } catch (Exception ignored) {
                                        pt = 0;
                                    }
                                    // BoundsJson(1) reads the lastResult set just above. For
                                    // example, two faces with 468 points on the first give
                                    // GotFaceMesh(2, 468, first face's box as JSON).
                                    GotFaceMesh(results.size(), pt, BoundsJson(1));
                                }
                            })
                    .addOnFailureListener(
                            new OnFailureListener() {
                                @Override
                                public void onFailure(Exception e) {
                                    // Routing through fail clears busy, so a failed detection does
                                    // not block the next call.
                                    fail(op, e.getMessage());
                                }
                            });
        } catch (Exception e) {
            // Covers ensureDetector and the submit call itself, such as a failure creating the
            // client, so busy is not left set when no listener will ever run.
            fail(op, e.getMessage());
        }
    }

    /** 取 1-based faceIndex 的 FaceMesh；越界或空返回 null。 */
    private FaceMesh faceAt(int faceIndex) {
        if (lastResult == null || lastResult.isEmpty()) return null;
        // Converts the 1-based index: with three faces, 1 to 3 map to positions 0 to 2, while 4 or
        // 0 return null.
        int i = faceIndex - 1;
        if (i < 0 || i >= lastResult.size()) return null;
        return lastResult.get(i);
    }

    /** FaceMeshPoint 列表 → JSON 数组。 */
    private JSONArray pointsToJson(List<FaceMeshPoint> points) throws Exception {
        JSONArray arr = new JSONArray();
        if (points == null) return arr;
        for (FaceMeshPoint p : points) {
            JSONObject o = new JSONObject();
            // The index is written first so points from RegionPoints can be matched against the
            // same points in AllPointsJson.
            o.put("index", p.getIndex());
            PointF3D pos = p.getPosition();
            // A point with no position is still added, carrying only its index.
            if (pos != null) {
                o.put("x", pos.getX());
                o.put("y", pos.getY());
                // z 是深度坐标。
                o.put("z", pos.getZ());
            }
            arr.put(o);
        }
        return arr;
    }

    // One client is built and reused across detections until closeDetector clears the field.
    private FaceMeshDetector ensureDetector() {
        if (detector == null) {
            // UseCase：boundingbox → 0（只给人脸框，快得多，不给点）；
            // 其它一律 → 1（mesh，468 点）。
            int puc = "boundingbox".equals(useCase) ? 0 : 1;
            FaceMeshDetectorOptions opts =
                    new FaceMeshDetectorOptions.Builder().setUseCase(puc).build();
            detector = FaceMeshDetection.getClient(opts);
        }
        return detector;
    }

    private void closeDetector() {
        if (detector != null) {
            try {
                detector.close();
            } catch (Exception ignored) {
                // 关闭失败不影响后续重建
            }
            // The field is cleared even when close throws, so the next ensureDetector always
            // builds a fresh client.
            detector = null;
        }
    }

    private void fail(final String op, final String message) {
        // busy is reset at once on the calling thread, while the event is posted to the UI thread,
        // because fail is reached from background threads and task listeners.
        busy = false;
        form.runOnUiThread(
                new Runnable() {
                    @Override
                    public void run() {
                        DetectFailed(op, (message == null ? "" : message));
                    }
                });
    }

    @Override
    public void onDestroy() {
        // 关检测器释放原生资源。
        closeDetector();
        // Clearing the cache makes any later getter call return an empty JSON value.
        lastResult = null;
    }

    /* ============================ 事件 ============================ */

    @SimpleEvent(
            description =
                    "检测完成。faceCount 是人脸数；pointCount 是第一张脸的点数（mesh 模式下是 468，"
                            + "boundingbox 模式下是 0）；boundsJson 是第一张脸的边界框。"
                            + "要拿点请在这个事件里调「区域点」或「全部点」方法 —— 结果已缓存，可反复取不同区域。")
    public void GotFaceMesh(int faceCount, int pointCount, String boundsJson) {
        EventDispatcher.dispatchEvent(this, "GotFaceMesh", faceCount, pointCount, boundsJson);
    }

    @SimpleEvent(
            description =
                    "图里没检测到人脸。这不是错误 —— 面部网格要求人脸离镜头较近（约 2 米内）"
                            + "且基本正面，远景/大角度侧脸检测不到。")
    public void NoFaceFound(String operation) {
        EventDispatcher.dispatchEvent(this, "NoFaceFound", operation);
    }

    @SimpleEvent(description = "检测失败。operation 是出错的方法名。")
    public void DetectFailed(String operation, String errorMessage) {
        // Every failure message passes through withInitCause here, including the busy rejections
        // that call this event without going through fail.
        EventDispatcher.dispatchEvent(this, "DetectFailed", operation, withInitCause(errorMessage));
    }
}
