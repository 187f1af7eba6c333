/*
 * Turns ML Kit barcode scanning into an App Inventor extension with two paths. In the image path,
 * RecognizeFromFile or RecognizeFromBase64 decodes a bitmap on a background thread, runs a
 * short-lived scanner and reports every barcode found; the busy flag allows one image job at a
 * time. In the live path, StartScan puts a SurfaceView into the chosen container, opens the camera
 * once the surface exists, and hands NV21 preview frames one at a time to a long-lived scanner,
 * reporting only the first barcode per frame. Both paths end in dispatchBarcode, which raises
 * GotBarcode and then a type-specific event on the UI thread. Failures go through fail and
 * ScanFailed.
 */
package cn.telralix.MLKit.CodeScanner;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.graphics.Point;
import android.graphics.Rect;
import android.hardware.Camera;
import android.util.Base64;
import android.util.Log;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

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
import com.google.appinventor.components.runtime.AndroidViewComponent;
import com.google.appinventor.components.runtime.Component;
import com.google.appinventor.components.runtime.ComponentContainer;
import com.google.appinventor.components.runtime.EventDispatcher;
import com.google.appinventor.components.runtime.Form;
import com.google.appinventor.components.runtime.OnDestroyListener;
import com.google.appinventor.components.runtime.OnPauseListener;
import com.google.appinventor.components.runtime.OnResumeListener;
import com.google.appinventor.components.runtime.PermissionResultHandler;
import com.google.appinventor.components.runtime.util.AsynchUtil;
import com.google.appinventor.components.runtime.util.MediaUtil;
import com.google.appinventor.components.runtime.util.TiramisuUtil;
import com.google.firebase.components.ComponentRegistrar;
import com.google.mlkit.common.internal.CommonComponentRegistrar;
import com.google.mlkit.common.sdkinternal.MlKitContext;
import com.google.mlkit.vision.barcode.BarcodeScanner;
import com.google.mlkit.vision.barcode.BarcodeScannerOptions;
import com.google.mlkit.vision.barcode.BarcodeScanning;
import com.google.mlkit.vision.barcode.common.Barcode;
import com.google.mlkit.vision.barcode.internal.BarcodeRegistrar;
import com.google.mlkit.vision.common.InputImage;
import com.google.mlkit.vision.common.internal.VisionCommonRegistrar;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Registers with the form for pause, resume and destroy. A live camera session is released when
 * the screen pauses, rebuilt in the same container on resume, and stopped for good on destroy.
 * Image jobs and the live session keep separate state: busy guards image jobs, while scanning and
 * frameInFlight guard the live session. An image can therefore be recognized while the camera
 * runs.
 */
@DesignerComponent(version = 1,
        versionName = "1.0",
        description = "离线条码 / 二维码识别。既能识别图片里的条码，也能打开摄像头实时扫描。模型随拓展打包，设备无需安装 Google Play 服务，断网也能用。支持 QR、Data Matrix、PDF417、Aztec 等二维码，以及 EAN-13/8、UPC-A/E、Code-39/93/128、ITF、Codabar 等一维条码。识别结果除通用的「扫描到条码」事件外，还会按内容类型触发网址 / WiFi / 名片 / 短信等专用事件。",
        category = ComponentCategory.EXTENSION,
        nonVisible = true,
        iconName = "aiwebres/icon.png",
        androidMinSdk = 21)
@SimpleObject(external = true)
@UsesLibraries(libraries = "barcode-scanning-17.3.0.aar,play-services-mlkit-barcode-scanning-18.3.1.aar,barcode-scanning-common-17.0.0.aar,transport-api-2.2.1.aar,transport-backend-cct-2.3.3.aar,transport-runtime-2.2.6.aar,javax.inject-1.jar,play-services-base-18.5.0.aar,play-services-basement-18.4.0.aar,play-services-tasks-18.2.0.aar,firebase-components-16.1.0.aar,firebase-encoders-16.1.0.jar,firebase-encoders-json-17.1.0.aar,common-18.11.0.aar,image-1.0.0-beta1.aar,vision-common-17.3.0.aar,vision-interfaces-16.3.0.aar,kotlin-stdlib-jdk7-1.7.20.jar,kotlin-stdlib-1.7.20.jar,annotations-13.0.jar")
@UsesPermissions(permissionNames =
        "android.permission.CAMERA," +
                "android.permission.READ_EXTERNAL_STORAGE")
public class MLKitCodeScanner extends AndroidNonvisibleComponent
        implements Component, OnPauseListener, OnResumeListener, OnDestroyListener {

    /**
     * Window for suppressing a repeated value in continuous mode. Only dispatched results update
     * the timestamp. With one code held in view, it is dispatched at 0 ms, dropped at 1200 ms
     * (1200 < 1500), and dispatched again at 1600 ms (1600 − 0 ≥ 1500).
     */
    private static final long DUPLICATE_WINDOW_MS = 1500L;
    // ML Kit 初始化标记：进程级一次即可。初始化失败时不抛出，只记下原因，
    // 组件照常创建，之后识别 / 扫描失败时把该原因拼进错误信息。
    private static volatile boolean mlKitReady = false;
    /**
     * Stays empty while no failure has been recorded; withInitCause appends the cause only when
     * this is non-empty and mlKitReady is false.
     */
    private static volatile String mlKitInitError = "";
    /**
     * Owning screen, used as the Android context for views, for the display rotation and
     * permission requests, and to post work to the UI thread.
     */
    private final Form form;

    /**
     * Host ViewGroup that the preview holder was added to. detachPreview removes the holder from
     * it, and onPause copies it into resumeParent.
     */
    private ViewGroup previewParent;
    /**
     * Wrapper added to the host, so detaching has to remove only this one view.
     */
    private FrameLayout previewHolder;
    /**
     * Surface whose holder callbacks open, re-orient and release the camera.
     */
    private SurfaceView surfaceView;
    /**
     * Open camera, or null when none is open; applyTorch and surfaceChanged do nothing while it is
     * null.
     */
    private Camera camera;
    /**
     * Container the preview is reattached to on resume. It is set only by onPause while scanning,
     * and cleared by StopScan and by onResume before reattaching.
     */
    private ViewGroup resumeParent;

    /**
     * Long-lived scanner for live frames. It is built lazily in attachPreview with the formats in
     * effect then, and rebuilt when Formats changes during a scan. onPause leaves it open, so a
     * resumed session reuses it.
     */
    private BarcodeScanner liveScanner;

    /**
     * Raw format text as set. buildOptions parses it anew every time a scanner is built, so a
     * change takes effect at the next scanner creation.
     */
    private String formats = "all";
    /**
     * false stops the session after the first dispatched barcode; true keeps scanning, with
     * duplicate suppression.
     */
    private boolean continuousScan = false;
    /**
     * Desired torch state. It is kept while no camera is open and applied by openCamera after the
     * preview starts.
     */
    private boolean torch = false;
    /**
     * Designer-chosen component; its view is checked to be a ViewGroup only when StartScan runs.
     */
    private AndroidViewComponent previewContainer;

    /**
     * True from the start of an image job until its success listener or fail clears it; the live
     * path never sets it.
     */
    private boolean busy = false;
    /**
     * True while a live session is set up. attachPreview sets it before the camera opens so the
     * first frames are not dropped. StopScan, onPause and setup failures clear it, and handleFrame
     * checks it both before and after recognition.
     */
    private boolean scanning = false;
    /**
     * Set while one frame is being recognized. Frames arriving meanwhile go straight back to the
     * camera, so at most one frame is processed at a time.
     */
    private boolean frameInFlight = false;
    /**
     * Rotation in degrees, passed both to setDisplayOrientation and to InputImage so the scanner
     * reads frames in the orientation shown on screen.
     */
    private int cameraRotation = 0;

    /**
     * Last dispatched raw value and its time in milliseconds. StartScan resets both, so a new
     * session reports its first code even when it matches the previous one.
     */
    private String lastRawValue = "";
    private long lastRawValueAt = 0;

    /**
     * The form is stored before ensureMlKitInitialized runs, because initialization uses its
     * application context. An initialization failure does not stop construction.
     */
    public MLKitCodeScanner(ComponentContainer container) {
        super(container.$form());
        form = container.$form();
        form.registerForOnPause(this);
        form.registerForOnResume(this);
        form.registerForOnDestroy(this);
        // Runs on every construction but returns at once after an earlier success; after a
        // failure, each new component tries again.
        ensureMlKitInitialized();
    }

    // 取异常链最深一层的根因（最多向下 8 层），输出为"类名: 消息"。
    private static String describeThrowable(Throwable t) {
        // The cause != root test stops on a self-referencing chain, and the counter caps the walk
        // at eight steps down. For t wrapping A wrapping B, B is reported as "class: message", or
        // as the class name alone when its message is null or empty.
        Throwable root = t;
        for (int i = 0; root.getCause() != null && root.getCause() != root && i < 8; i++) {
            root = root.getCause();
        }
        String msg = root.getMessage();
        return root.getClass().getName() + (msg == null || msg.length() == 0 ? "" : ": " + msg);
    }

    // ML Kit 初始化失败时，把此前记录的失败原因拼进错误信息。
    private String withInitCause(String message) {
        // A null message becomes empty. The note is appended only after a recorded init failure,
        // so ordinary errors pass through unchanged.
        String m = message == null ? "" : message;
        return (!mlKitReady && mlKitInitError.length() != 0)
                ? m + "【ML Kit 初始化失败：" + mlKitInitError
                  + "。打包 APK 请确认该拓展已导入并重新打包；AI 伴侣联机需用最新版伴侣】"
                : m;
    }

    private void ensureMlKitInitialized() {
        // The volatile flag makes one component's success visible to later ones;
        // initializeIfNeeded is handed the common, barcode and vision registrars listed here.
        if (mlKitReady) return;
        try {
            MlKitContext.initializeIfNeeded(form.getApplicationContext(), Arrays.<ComponentRegistrar>asList(
                    new CommonComponentRegistrar(),
                    new BarcodeRegistrar(),
                    new VisionCommonRegistrar()));
            mlKitReady = true;
        } catch (Throwable t) {
            mlKitInitError = describeThrowable(t);
            Log.w("MLKitCodeScanner", "MlKit 初始化失败", t);
        }
    }

    @DesignerProperty(editorType = "text",
            defaultValue = "all")
    @SimpleProperty(description = "要识别的条码类型，多个用英文逗号分隔。填 all 表示全部类型（默认）。可选值：qr、datamatrix、pdf417、aztec、ean13、ean8、upca、upce、code39、code93、code128、itf、codabar。只勾选实际需要的类型可以显著提升识别速度。")
    public void Formats(String formats) {
        // Null or blank falls back to "all". Otherwise the text is stored trimmed but not
        // validated, and unknown names are dropped later by parseFormats.
        this.formats = (formats == null || formats.trim().isEmpty()) ? "all" : formats.trim();
        // During a live scan the scanner is replaced at once, so later frames use the new formats;
        // otherwise the next scanner built picks them up.
        if (scanning) {
            closeLiveScanner();
            liveScanner = BarcodeScanning.getClient(buildOptions());
        }
    }

    @SimpleProperty(category = PropertyCategory.BEHAVIOR)
    public String Formats() {
        return formats;
    }

    @DesignerProperty(editorType = "boolean",
            defaultValue = "False")
    @SimpleProperty(description = "实时扫描是否连续识别。false（默认）扫到第一个条码就自动停止摄像头；true 则持续扫描，适合连续扫多个条码的场景（同一个条码在 1.5 秒内不会重复触发）。")
    public void ContinuousScan(boolean continuous) {
        // handleFrame reads this for each result, so a change during a scan applies to the next
        // barcode found.
        continuousScan = continuous;
    }

    @SimpleProperty(category = PropertyCategory.BEHAVIOR)
    public boolean ContinuousScan() {
        return continuousScan;
    }

    @DesignerProperty(editorType = "component:com.google.appinventor.components.runtime.AndroidViewComponent")
    @SimpleProperty(description = "用来显示摄像头预览画面的可见组件，一般选一个水平布局或垂直布局。在设计器里选好即可，「开始扫描」会把画面放进它里面。该布局需要有明确的宽高（例如宽度「充满」、高度 300 像素），否则可能看不到画面。")
    public void PreviewContainer(AndroidViewComponent container) {
        // Stored without checks; StartScan later verifies that its view can hold children.
        previewContainer = container;
    }

    @SimpleProperty(category = PropertyCategory.BEHAVIOR)
    public AndroidViewComponent PreviewContainer() {
        return previewContainer;
    }

    @SimpleProperty(description = "闪光灯（手电筒）开关，仅在实时扫描进行中有效。")
    public void Torch(boolean on) {
        // Applied at once when a camera is open; otherwise only remembered until openCamera calls
        // applyTorch.
        torch = on;
        applyTorch();
    }

    @SimpleProperty(category = PropertyCategory.BEHAVIOR)
    public boolean Torch() {
        return torch;
    }

    @SimpleProperty(category = PropertyCategory.BEHAVIOR, description = "摄像头实时扫描是否正在进行。")
    public boolean Scanning() {
        return scanning;
    }

    @SimpleProperty(category = PropertyCategory.BEHAVIOR, description = "是否正在识别图片。")
    public boolean Busy() {
        return busy;
    }

    @SimpleFunction(description = "识别图片文件中的条码。参数可以是素材文件名、本地路径、file:// 或 content:// 地址。")
    public void RecognizeFromFile(final String path) {
        // Blank input is rejected before the busy check and before any permission prompt.
        if (path == null || path.trim().isEmpty()) {
            fail("RecognizeFromFile", "图片路径不能为空。");
            return;
        }
        // A second request while a job runs is rejected through ScanFailed directly rather than
        // fail, so the running job's busy flag stays set.
        if (busy) {
            ScanFailed("RecognizeFromFile", "正在识别，请稍后再试。");
            return;
        }
        // When the helper returns true, a permission prompt is pending and this call ends. The
        // handler then either re-enters RecognizeFromFile with the same path or reports the
        // denial.
        if (TiramisuUtil.requestImagePermissions(form, path, new PermissionResultHandler() {
            @Override
            public void HandlePermissionResponse(String permission, boolean granted) {
                if (granted) {
                    RecognizeFromFile(path);
                } else {
                    fail("RecognizeFromFile", "没有读取图片的权限。");
                }
            }
        })) {
            return;
        }
        // Set on the calling thread before the worker starts, so a call made right after this one
        // already sees busy.
        busy = true;
        AsynchUtil.runAsynchronously(new Runnable() {
            @Override
            public void run() {
                try {
                    // Loading runs off the UI thread. Any exception here, including one from a
                    // null drawable, ends in fail, which turns a null message into an empty one.
                    Bitmap bitmap = MediaUtil.getBitmapDrawable(form, path).getBitmap();
                    // Rotation 0: the bitmap is scanned as stored, without rotation.
                    recognizeBitmap(InputImage.fromBitmap(bitmap, 0), "RecognizeFromFile");
                } catch (Exception e) {
                    fail("RecognizeFromFile", e.getMessage());
                }
            }
        });
    }

    @SimpleFunction(description = "识别 Base64 图片中的条码。支持纯 Base64，也支持带 data:image/...;base64, 前缀的写法。")
    public void RecognizeFromBase64(final String base64) {
        if (base64 == null || base64.trim().isEmpty()) {
            fail("RecognizeFromBase64", "Base64 图片不能为空。");
            return;
        }
        if (busy) {
            ScanFailed("RecognizeFromBase64", "正在识别，请稍后再试。");
            return;
        }
        busy = true;
        AsynchUtil.runAsynchronously(new Runnable() {
            @Override
            public void run() {
                try {
                    // Only a string that starts with "data:" loses everything up to and including
                    // its first comma, so "data:image/png;base64,<payload>" leaves "<payload>".
                    // Without the prefix the text is passed on whole; plain Base64 never contains
                    // a comma.
                    String data = base64.trim();
                    int comma = data.indexOf(',');
                    if (data.startsWith("data:") && comma >= 0) {
                        data = data.substring(comma + 1);
                    }
                    // Base64.DEFAULT tolerates line breaks; malformed input throws
                    // IllegalArgumentException, which is caught below and reported through fail.
                    byte[] bytes = Base64.decode(data, Base64.DEFAULT);
                    InputStream inputStream = new ByteArrayInputStream(bytes);
                    Bitmap bitmap = BitmapFactory.decodeStream(inputStream);
                    // decodeStream returns null for bytes that are not a supported image. Throwing
                    // here sends that case down the same fail path.
                    if (bitmap == null) {
                        throw new IllegalArgumentException("Base64 不是有效图片。");
                    }
                    recognizeBitmap(InputImage.fromBitmap(bitmap, 0), "RecognizeFromBase64");
                } catch (Exception e) {
                    fail("RecognizeFromBase64", e.getMessage());
                }
            }
        });
    }

    private void recognizeBitmap(InputImage image, final String operation) {
        // A fresh scanner is built for each image from the current Formats. It is closed in both
        // listeners, so no scanner outlives its job.
        final BarcodeScanner scanner = BarcodeScanning.getClient(buildOptions());
        scanner.process(image)
                .addOnSuccessListener(new OnSuccessListener<List<Barcode>>() {
                    @Override
                    public void onSuccess(List<Barcode> barcodes) {
                        // busy is cleared before any event is raised, so handlers of these events
                        // can start another image job.
                        busy = false;
                        scanner.close();
                        // An empty result raises NoBarcodeFound with the operation name, not
                        // ScanFailed.
                        if (barcodes == null || barcodes.isEmpty()) {
                            NoBarcodeFound(operation);
                            return;
                        }
                        // Every barcode in the image is reported in the scanner's order, each with
                        // its own GotBarcode and typed event; the live path reports only the
                        // first.
                        for (Barcode barcode : barcodes) {
                            dispatchBarcode(barcode);
                        }
                    }
                })
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(Exception e) {
                        scanner.close();
                        // fail also clears busy, so a failed job frees the component for the next
                        // image.
                        fail(operation, e.getMessage());
                    }
                });
    }

    @SimpleFunction(description = "打开摄像头开始实时扫描，预览画面显示在「预览容器」属性指定的组件里。扫到条码后触发「扫描到条码」事件；若「连续识别」为否则自动停止。")
    public void StartScan() {
        // The container check comes first, so a missing container is reported without asking for
        // camera permission.
        if (previewContainer == null) {
            fail("StartScan", "请先在设计器里给「预览容器」属性选一个可见组件（如水平布局），用来显示摄像头画面。");
            return;
        }
        // While a prompt is pending this call ends. Granting re-enters StartScan from the top;
        // denying reports through fail.
        if (form.isDeniedPermission("android.permission.CAMERA")) {
            form.askPermission("android.permission.CAMERA", new PermissionResultHandler() {
                @Override
                public void HandlePermissionResponse(String permission, boolean granted) {
                    if (granted) {
                        StartScan();
                    } else {
                        fail("StartScan", "没有摄像头权限，无法实时扫描。");
                    }
                }
            });
            return;
        }
        // Restarting tears down the old session completely, including closing the live scanner, so
        // attachPreview builds a new one with the current formats.
        if (scanning) {
            StopScan();
        }
        View hostView = previewContainer.getView();
        // A ViewGroup is required because the preview holder is added to it as a child.
        if (!(hostView instanceof ViewGroup)) {
            fail("StartScan", "「预览容器」选的组件不能容纳预览画面，请改用水平布局或垂直布局。");
            return;
        }
        // Clearing the duplicate memory lets the first code of the new session fire even if it
        // equals the last one seen.
        lastRawValue = "";
        lastRawValueAt = 0;
        attachPreview((ViewGroup) hostView);
    }

    private void attachPreview(ViewGroup hostView) {
        // Remembered first, so the catch block and a later detachPreview know where the holder
        // went.
        previewParent = hostView;
        try {
            // After onPause the scanner is still set and is reused here; after StopScan it is null
            // and a new one is built.
            if (liveScanner == null) {
                liveScanner = BarcodeScanning.getClient(buildOptions());
            }
            // SurfaceView and holder are both MATCH_PARENT, so the preview takes the host's full
            // area.
            previewHolder = new FrameLayout(form);
            surfaceView = new SurfaceView(form);
            previewHolder.addView(surfaceView, new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
            hostView.addView(previewHolder, new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            // Set before the callback is registered, so frames from the camera opened later pass
            // the scanning check in handleFrame.
            scanning = true;
            surfaceView.getHolder().addCallback(new SurfaceHolder.Callback() {
                @Override
                public void surfaceCreated(SurfaceHolder holder) {
                    // The camera opens only once the surface exists, because setPreviewDisplay
                    // needs the holder of a live surface.
                    openCamera(holder);
                }

                @Override
                public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
                    // On resize or rotation the preview is stopped, re-oriented and restarted.
                    // Errors are swallowed, and the stored rotation still changes.
                    if (camera != null) {
                        try {
                            camera.stopPreview();
                            cameraRotation = computeRotation();
                            camera.setDisplayOrientation(cameraRotation);
                            camera.startPreview();
                        } catch (Exception ignored) {
                        }
                    }
                }

                @Override
                public void surfaceDestroyed(SurfaceHolder holder) {
                    // The surface can go away without StopScan, for example when its view is
                    // removed, so the camera is released here too. releaseCamera returns early
                    // when the camera is already gone.
                    releaseCamera();
                }
            });
        } catch (Exception e) {
            // A setup failure removes any partly inserted view before it is reported.
            scanning = false;
            detachPreview();
            fail("StartScan", "无法启动实时扫描：" + e.getMessage());
        }
    }

    @SimpleFunction(description = "停止摄像头实时扫描并移除预览画面。")
    public void StopScan() {
        // scanning is cleared first, so frames or results arriving during teardown are ignored.
        scanning = false;
        // Clearing resumeParent keeps onResume from restarting a session that was stopped on
        // purpose.
        resumeParent = null;
        // Teardown order is camera, then view, then scanner; each step tolerates its resource
        // already being gone.
        releaseCamera();
        detachPreview();
        closeLiveScanner();
    }

    private void openCamera(SurfaceHolder holder) {
        try {
            // Camera.open() without an id opens the first back-facing camera and returns null when
            // there is none. The null is turned into an exception so it is reported by the catch
            // below.
            camera = Camera.open();
            if (camera == null) {
                throw new IllegalStateException("没有可用的后置摄像头。");
            }
            // Computed before parameters are set, so the display and the frame images use the same
            // value.
            cameraRotation = computeRotation();
            Camera.Parameters params = camera.getParameters();
            // NV21 is requested explicitly because frames are wrapped as NV21 below, and the
            // buffer size assumes its bits per pixel.
            params.setPreviewFormat(ImageFormat.NV21);
            // null only when the camera lists no sizes; the camera's default size then stays.
            Camera.Size preview = choosePreviewSize(params);
            if (preview != null) {
                params.setPreviewSize(preview.width, preview.height);
            }
            List<String> focusModes = params.getSupportedFocusModes();
            // Continuous-picture focus is used only when it is listed; otherwise the camera's
            // default focus mode stays.
            if (focusModes != null && focusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
                params.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
            }
            camera.setParameters(params);
            camera.setDisplayOrientation(cameraRotation);
            camera.setPreviewDisplay(holder);
            // Read back from the camera after setParameters, rather than taken from
            // choosePreviewSize, so the buffer size and the frame dimensions both use the size the
            // camera reports.
            final Camera.Size previewSize = camera.getParameters().getPreviewSize();
            // NV21 has 12 bits per pixel, so 1280×720 gives 1280 × 720 × 12 / 8 = 1,382,400 bytes.
            int bufferSize = previewSize.width * previewSize.height
                    * ImageFormat.getBitsPerPixel(ImageFormat.NV21) / 8;
            // With setPreviewCallbackWithBuffer, the camera delivers frames only into queued
            // buffers. Two buffers let one hold a frame under recognition while the other receives
            // the next. Each buffer must be re-queued after use, or delivery stops.
            camera.addCallbackBuffer(new byte[bufferSize]);
            camera.addCallbackBuffer(new byte[bufferSize]);
            camera.setPreviewCallbackWithBuffer(new Camera.PreviewCallback() {
                @Override
                public void onPreviewFrame(byte[] data, Camera cam) {
                    // previewSize is captured as final, so every frame is wrapped with the
                    // dimensions fixed when the camera opened.
                    handleFrame(data, cam, previewSize.width, previewSize.height);
                }
            });
            camera.startPreview();
            // Applied after startPreview, so a torch value set before the scan takes effect.
            applyTorch();
        } catch (Exception e) {
            // This runs from the surface callback, not inside StartScan, so any failure undoes the
            // whole session here and is reported under StartScan.
            scanning = false;
            releaseCamera();
            detachPreview();
            fail("StartScan", "打开摄像头失败：" + e.getMessage());
        }
    }

    private void handleFrame(byte[] data, Camera cam, int width, int height) {
        // Frames arriving while no session is active are dropped.
        if (!scanning || liveScanner == null) {
            return;
        }
        // 上一帧仍在识别中：直接把缓冲区还给相机，丢弃本帧
        if (frameInFlight) {
            cam.addCallbackBuffer(data);
            return;
        }
        // Set before process, so a frame delivered on the other buffer meanwhile is dropped by the
        // check above.
        frameInFlight = true;
        try {
            // The frame is wrapped with the same rotation the display uses, so the scanner reads
            // codes in the orientation shown.
            InputImage image = InputImage.fromByteArray(data, width, height, cameraRotation, ImageFormat.NV21);
            liveScanner.process(image)
                    .addOnSuccessListener(new OnSuccessListener<List<Barcode>>() {
                        @Override
                        public void onSuccess(List<Barcode> barcodes) {
                            // The flag is cleared and the buffer re-queued before any early
                            // return, so the camera keeps delivering frames whether or not a code
                            // was found.
                            frameInFlight = false;
                            returnBuffer(cam, data);
                            // !scanning discards a result that finished after StopScan or onPause.
                            if (barcodes == null || barcodes.isEmpty() || !scanning) {
                                return;
                            }
                            // Only the first barcode of a frame is used, and a null raw value is
                            // compared as empty.
                            Barcode barcode = barcodes.get(0);
                            String raw = barcode.getRawValue() == null ? "" : barcode.getRawValue();
                            long now = System.currentTimeMillis();
                            // Duplicates are suppressed only in continuous mode; in single mode
                            // the session stops after the first dispatch, so nothing repeats.
                            if (continuousScan && raw.equals(lastRawValue) && now - lastRawValueAt < DUPLICATE_WINDOW_MS) {
                                return;
                            }
                            lastRawValue = raw;
                            lastRawValueAt = now;
                            // StopScan runs before the events are posted, so Scanning already
                            // reads false inside GotBarcode and a handler may call StartScan
                            // again.
                            if (!continuousScan) {
                                StopScan();
                            }
                            dispatchBarcode(barcode);
                        }
                    })
                    .addOnFailureListener(new OnFailureListener() {
                        @Override
                        public void onFailure(Exception e) {
                            // A failed recognition of one frame raises no event; scanning goes on
                            // with the next frame.
                            frameInFlight = false;
                            returnBuffer(cam, data);
                        }
                    });
        } catch (Exception e) {
            // Exceptions from building the image or starting process take the same quiet path.
            frameInFlight = false;
            returnBuffer(cam, data);
        }
    }

    private void returnBuffer(Camera cam, byte[] data) {
        // The camera may already be released when a late result returns; the resulting exception
        // is ignored.
        try {
            cam.addCallbackBuffer(data);
        } catch (Exception ignored) {
        }
    }

    /**
     * Picks the largest size, by area, that fits within 1280×720, otherwise the smallest size
     * listed. {1920×1080, 1280×720, 640×480} gives 1280×720; {3840×2160, 1920×1080} gives
     * 1920×1080. Both sides must fit, so 720×1280 is excluded because its height exceeds 720.
     */
    private Camera.Size choosePreviewSize(Camera.Parameters params) {
        List<Camera.Size> sizes = params.getSupportedPreviewSizes();
        if (sizes == null || sizes.isEmpty()) {
            return null;
        }
        Camera.Size best = null;
        for (Camera.Size size : sizes) {
            if (size.width <= 1280 && size.height <= 720) {
                // Area comparison: 1280×720 (921,600) beats 960×720 (691,200).
                if (best == null || size.width * size.height > best.width * best.height) {
                    best = size;
                }
            }
        }
        if (best != null) {
            return best;
        }
        // Fallback when nothing fits: the smallest area keeps the frame size, and so the buffer
        // size, as low as the camera allows.
        Camera.Size smallest = sizes.get(0);
        for (Camera.Size size : sizes) {
            if (size.width * size.height < smallest.width * smallest.height) {
                smallest = size;
            }
        }
        return smallest;
    }

    /**
     * Maps the display rotation to degrees and combines it with the sensor orientation of camera
     * id 0: front cameras add, back cameras subtract. A back sensor at 90 gives 90 in portrait
     * (display 0) and 0 in landscape (display 90); a front sensor at 270 with display 90 gives
     * (270 + 90) % 360 = 0.
     */
    private int computeRotation() {
        int displayRotation = 0;
        try {
            int r = form.getWindowManager().getDefaultDisplay().getRotation();
            switch (r) {
                case Surface.ROTATION_90:
                    displayRotation = 90;
                    break;
                case Surface.ROTATION_180:
                    displayRotation = 180;
                    break;
                case Surface.ROTATION_270:
                    displayRotation = 270;
                    break;
                // Any value outside the three cases above, and a failed lookup, count as 0.
                default:
                    displayRotation = 0;
                    break;
            }
        } catch (Exception ignored) {
        }
        Camera.CameraInfo info = new Camera.CameraInfo();
        try {
            Camera.getCameraInfo(0, info);
        } catch (Exception e) {
            // When the camera info cannot be read, a back camera mounted at 90 degrees is assumed.
            info.orientation = 90;
            info.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        }
        if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            return (info.orientation + displayRotation) % 360;
        }
        // Adding 360 keeps the result non-negative: orientation 90 with display 270 gives (90 −
        // 270 + 360) % 360 = 180.
        return (info.orientation - displayRotation + 360) % 360;
    }

    private void applyTorch() {
        // Without a camera, without flash support, or when the wanted mode is not listed, nothing
        // changes; the Torch getter still reports the stored value.
        if (camera == null) {
            return;
        }
        try {
            Camera.Parameters params = camera.getParameters();
            List<String> modes = params.getSupportedFlashModes();
            if (modes == null) {
                return;
            }
            String want = torch ? Camera.Parameters.FLASH_MODE_TORCH : Camera.Parameters.FLASH_MODE_OFF;
            if (modes.contains(want)) {
                params.setFlashMode(want);
                camera.setParameters(params);
            }
        } catch (Exception ignored) {
        }
    }

    private void releaseCamera() {
        // Reset even when no camera is open, so a new session never starts with a stale in-flight
        // mark that would drop every frame.
        frameInFlight = false;
        if (camera == null) {
            return;
        }
        try {
            // The callback is removed before stopPreview, so no more frames reach handleFrame.
            // Each step swallows its own error, so release is still attempted and the field is
            // still nulled.
            camera.setPreviewCallbackWithBuffer(null);
            camera.stopPreview();
        } catch (Exception ignored) {
        }
        try {
            camera.release();
        } catch (Exception ignored) {
        }
        camera = null;
    }

    /**
     * Callers include recognition listeners and surface callbacks, so the removal is posted to the
     * UI thread. The fields are copied into locals and cleared at once, so a new attachPreview
     * made before the post runs is not undone. If either field is null, nothing is removed, but
     * both are still cleared.
     */
    private void detachPreview() {
        if (previewParent != null && previewHolder != null) {
            final ViewGroup parent = previewParent;
            final FrameLayout holder = previewHolder;
            form.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        parent.removeView(holder);
                    } catch (Exception ignored) {
                    }
                }
            });
        }
        previewHolder = null;
        surfaceView = null;
        previewParent = null;
    }

    /**
     * Does nothing when no scanner is held. Nulling the field makes attachPreview create a fresh
     * client next time.
     */
    private void closeLiveScanner() {
        if (liveScanner != null) {
            try {
                liveScanner.close();
            } catch (Exception ignored) {
            }
            liveScanner = null;
        }
    }

    @Override
    public void onPause() {
        // Only an active session is remembered for resume. Unlike StopScan, the live scanner stays
        // open.
        if (scanning) {
            resumeParent = previewParent;
            releaseCamera();
            detachPreview();
            scanning = false;
        }
    }

    @Override
    public void onResume() {
        // resumeParent is cleared before reattaching, so a failing attach is not retried on every
        // resume.
        if (resumeParent != null) {
            ViewGroup parent = resumeParent;
            resumeParent = null;
            attachPreview(parent);
        }
    }

    @Override
    public void onDestroy() {
        // A full stop releases the camera, the preview and the live scanner when the screen is
        // destroyed.
        StopScan();
    }

    /**
     * An empty parse result means all formats. Otherwise the list is split into a first format
     * plus the rest, because the builder takes (int, int...). [QR, EAN_13, CODE_128] gives first
     * QR and rest {EAN_13, CODE_128}; a single format gives an empty rest.
     */
    private BarcodeScannerOptions buildOptions() {
        List<Integer> formatList = parseFormats(formats);
        if (formatList.isEmpty()) {
            return new BarcodeScannerOptions.Builder()
                    .setBarcodeFormats(Barcode.FORMAT_ALL_FORMATS)
                    .build();
        }
        int first = formatList.get(0);
        int[] rest = new int[formatList.size() - 1];
        for (int i = 1; i < formatList.size(); i++) {
            rest[i - 1] = formatList.get(i);
        }
        return new BarcodeScannerOptions.Builder()
                .setBarcodeFormats(first, rest)
                .build();
    }

    /**
     * Lowercases the text, splits it on ASCII commas, full-width commas and whitespace, and strips
     * '-' and '_'. "QR, ean-13 EAN_13 foo" gives qr, ean13, ean13, foo, which yields [QR, EAN_13]:
     * the duplicate is dropped and the unknown "foo" is skipped. "all" anywhere returns an empty
     * list at once, as does a list of only unknown names; buildOptions treats both as all formats.
     */
    private List<Integer> parseFormats(String value) {
        List<Integer> result = new ArrayList<>();
        if (value == null) {
            return result;
        }
        String[] parts = value.toLowerCase().split("[,，\\s]+");
        for (String part : parts) {
            String name = part.trim().replace("-", "").replace("_", "");
            // Empty pieces come from a leading separator: ",qr" splits into "" and "qr".
            if (name.isEmpty()) {
                continue;
            }
            if ("all".equals(name)) {
                return new ArrayList<>();
            }
            int format = formatFromName(name);
            if (format != 0 && !result.contains(format)) {
                result.add(format);
            }
        }
        return result;
    }

    /**
     * Expects names already normalized by parseFormats; both "qr" and "qrcode" map to QR. The
     * return value 0 is the not-found marker that parseFormats skips.
     */
    private int formatFromName(String name) {
        if ("qr".equals(name) || "qrcode".equals(name)) return Barcode.FORMAT_QR_CODE;
        if ("datamatrix".equals(name)) return Barcode.FORMAT_DATA_MATRIX;
        if ("pdf417".equals(name)) return Barcode.FORMAT_PDF417;
        if ("aztec".equals(name)) return Barcode.FORMAT_AZTEC;
        if ("ean13".equals(name)) return Barcode.FORMAT_EAN_13;
        if ("ean8".equals(name)) return Barcode.FORMAT_EAN_8;
        if ("upca".equals(name)) return Barcode.FORMAT_UPC_A;
        if ("upce".equals(name)) return Barcode.FORMAT_UPC_E;
        if ("code39".equals(name)) return Barcode.FORMAT_CODE_39;
        if ("code93".equals(name)) return Barcode.FORMAT_CODE_93;
        if ("code128".equals(name)) return Barcode.FORMAT_CODE_128;
        if ("itf".equals(name)) return Barcode.FORMAT_ITF;
        if ("codabar".equals(name)) return Barcode.FORMAT_CODABAR;
        return 0;
    }

    private void dispatchBarcode(final Barcode barcode) {
        // The strings and JSON are built on the calling thread. Only the event calls are posted to
        // the UI thread, together in one task, so GotBarcode always runs right before its typed
        // event.
        final String raw = nullToEmpty(barcode.getRawValue());
        final String display = nullToEmpty(barcode.getDisplayValue());
        final String format = formatName(barcode.getFormat());
        final String valueType = valueTypeName(barcode.getValueType());
        final String detail = detailJson(barcode);
        form.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                GotBarcode(raw, format, valueType, display, detail);
                dispatchTyped(barcode);
            }
        });
    }

    /**
     * Only the nine value types listed here raise a typed event. Others, such as TEXT, PRODUCT and
     * ISBN, get only GotBarcode, and a null payload object also skips the typed event.
     */
    private void dispatchTyped(Barcode barcode) {
        switch (barcode.getValueType()) {
            case Barcode.TYPE_URL: {
                Barcode.UrlBookmark url = barcode.getUrl();
                if (url != null) {
                    GotUrl(nullToEmpty(url.getTitle()), nullToEmpty(url.getUrl()));
                }
                break;
            }
            case Barcode.TYPE_WIFI: {
                Barcode.WiFi wifi = barcode.getWifi();
                if (wifi != null) {
                    GotWifi(nullToEmpty(wifi.getSsid()), nullToEmpty(wifi.getPassword()),
                            encryptionName(wifi.getEncryptionType()));
                }
                break;
            }
            case Barcode.TYPE_CONTACT_INFO: {
                Barcode.ContactInfo contact = barcode.getContactInfo();
                if (contact != null) {
                    // A contact is flattened to one string per field: the first phone, the first
                    // email, the first address's lines joined with spaces, and all URLs joined
                    // with commas.
                    GotContact(personName(contact), firstPhone(contact), firstEmail(contact),
                            nullToEmpty(contact.getOrganization()), nullToEmpty(contact.getTitle()),
                            firstAddress(contact), joinList(contact.getUrls()));
                }
                break;
            }
            case Barcode.TYPE_EMAIL: {
                Barcode.Email email = barcode.getEmail();
                if (email != null) {
                    GotEmail(nullToEmpty(email.getAddress()), nullToEmpty(email.getSubject()),
                            nullToEmpty(email.getBody()), emailTypeName(email.getType()));
                }
                break;
            }
            case Barcode.TYPE_PHONE: {
                Barcode.Phone phone = barcode.getPhone();
                if (phone != null) {
                    GotPhone(nullToEmpty(phone.getNumber()), phoneTypeName(phone.getType()));
                }
                break;
            }
            case Barcode.TYPE_SMS: {
                Barcode.Sms sms = barcode.getSms();
                if (sms != null) {
                    GotSms(nullToEmpty(sms.getPhoneNumber()), nullToEmpty(sms.getMessage()));
                }
                break;
            }
            case Barcode.TYPE_GEO: {
                Barcode.GeoPoint geo = barcode.getGeoPoint();
                if (geo != null) {
                    GotGeoPoint(geo.getLat(), geo.getLng());
                }
                break;
            }
            case Barcode.TYPE_CALENDAR_EVENT: {
                Barcode.CalendarEvent event = barcode.getCalendarEvent();
                if (event != null) {
                    // Start and end become formatted text, or empty when the scanner gives no
                    // time.
                    GotCalendarEvent(nullToEmpty(event.getSummary()), nullToEmpty(event.getDescription()),
                            nullToEmpty(event.getLocation()), calendarTime(event.getStart()),
                            calendarTime(event.getEnd()));
                }
                break;
            }
            case Barcode.TYPE_DRIVER_LICENSE: {
                Barcode.DriverLicense license = barcode.getDriverLicense();
                if (license != null) {
                    GotDriverLicense(nullToEmpty(license.getFirstName()), nullToEmpty(license.getLastName()),
                            nullToEmpty(license.getLicenseNumber()), nullToEmpty(license.getBirthDate()),
                            nullToEmpty(license.getExpiryDate()));
                }
                break;
            }
            default:
                break;
        }
    }

    @SimpleEvent(description = "扫描到条码（任何类型都会触发）。rawValue 是条码原始内容；format 是条码格式（如 QR_CODE、EAN_13）；valueType 是内容类型（如 URL、WIFI、TEXT）；displayValue 是适合直接显示给用户的文本；detailJson 是结构化详情（含边界坐标和该类型的全部字段）。")
    public void GotBarcode(String rawValue, String format, String valueType, String displayValue, String detailJson) {
        // Each event method only forwards its arguments to EventDispatcher under its own name; the
        // blocks receive them with the parameter names declared here.
        EventDispatcher.dispatchEvent(this, "GotBarcode", rawValue, format, valueType, displayValue, detailJson);
    }

    @SimpleEvent(description = "扫描到网址类二维码。")
    public void GotUrl(String title, String url) {
        EventDispatcher.dispatchEvent(this, "GotUrl", title, url);
    }

    @SimpleEvent(description = "扫描到 WiFi 配置二维码。encryption 为 OPEN、WPA 或 WEP。")
    public void GotWifi(String ssid, String password, String encryption) {
        EventDispatcher.dispatchEvent(this, "GotWifi", ssid, password, encryption);
    }

    @SimpleEvent(description = "扫描到名片（联系人）二维码。多个网址用英文逗号分隔。")
    public void GotContact(String name, String phone, String email, String organization,
                           String title, String address, String urls) {
        EventDispatcher.dispatchEvent(this, "GotContact", name, phone, email, organization, title, address, urls);
    }

    @SimpleEvent(description = "扫描到电子邮件二维码。")
    public void GotEmail(String address, String subject, String body, String type) {
        EventDispatcher.dispatchEvent(this, "GotEmail", address, subject, body, type);
    }

    @SimpleEvent(description = "扫描到电话号码二维码。")
    public void GotPhone(String number, String type) {
        EventDispatcher.dispatchEvent(this, "GotPhone", number, type);
    }

    @SimpleEvent(description = "扫描到短信二维码。")
    public void GotSms(String phoneNumber, String message) {
        EventDispatcher.dispatchEvent(this, "GotSms", phoneNumber, message);
    }

    @SimpleEvent(description = "扫描到地理位置二维码。")
    public void GotGeoPoint(double latitude, double longitude) {
        EventDispatcher.dispatchEvent(this, "GotGeoPoint", latitude, longitude);
    }

    @SimpleEvent(description = "扫描到日历事件二维码。时间为 yyyy-MM-dd HH:mm:ss 文本，缺省时为空。")
    public void GotCalendarEvent(String summary, String description, String location, String start, String end) {
        EventDispatcher.dispatchEvent(this, "GotCalendarEvent", summary, description, location, start, end);
    }

    @SimpleEvent(description = "扫描到驾照 / 身份证件条码（主要是北美 PDF417 规范）。")
    public void GotDriverLicense(String firstName, String lastName, String licenseNumber,
                                 String birthDate, String expiryDate) {
        EventDispatcher.dispatchEvent(this, "GotDriverLicense", firstName, lastName, licenseNumber, birthDate, expiryDate);
    }

    @SimpleEvent(description = "图片里没有找到任何条码。operation 是发起识别的方法名。")
    public void NoBarcodeFound(String operation) {
        EventDispatcher.dispatchEvent(this, "NoBarcodeFound", operation);
    }

    @SimpleEvent(description = "识别或扫描失败。operation 是出错的方法名。")
    public void ScanFailed(String operation, String errorMessage) {
        // The one place where the ML Kit init cause is appended, so both fail and the direct busy
        // rejections carry it.
        EventDispatcher.dispatchEvent(this, "ScanFailed", operation, withInitCause(errorMessage));
    }

    private void fail(final String operation, final String message) {
        // busy is cleared on the calling thread, and only the event is posted to the UI thread.
        // This lets fail be used from background workers and listeners alike.
        busy = false;
        form.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ScanFailed(operation, message == null ? "" : message);
            }
        });
    }

    /**
     * Builds an object with rawValue, displayValue, format and valueType, plus "bounds" {left,
     * top, right, bottom} and "cornerPoints" [{x, y}, ...] when the scanner supplies them, plus
     * one typed section such as "url" {title, url}.
     */
    private String detailJson(Barcode barcode) {
        try {
            JSONObject json = new JSONObject();
            json.put("rawValue", nullToEmpty(barcode.getRawValue()));
            json.put("displayValue", nullToEmpty(barcode.getDisplayValue()));
            json.put("format", formatName(barcode.getFormat()));
            json.put("valueType", valueTypeName(barcode.getValueType()));
            Rect box = barcode.getBoundingBox();
            if (box != null) {
                JSONObject bounds = new JSONObject();
                bounds.put("left", box.left);
                bounds.put("top", box.top);
                bounds.put("right", box.right);
                bounds.put("bottom", box.bottom);
                json.put("bounds", bounds);
            }
            Point[] corners = barcode.getCornerPoints();
            if (corners != null) {
                JSONArray points = new JSONArray();
                for (Point point : corners) {
                    JSONObject p = new JSONObject();
                    p.put("x", point.x);
                    p.put("y", point.y);
                    points.put(p);
                }
                json.put("cornerPoints", points);
            }
            putTypedDetail(json, barcode);
            return json.toString();
        } catch (Exception e) {
            // Any JSON failure yields a minimal object with an empty rawValue rather than an empty
            // string, so the event argument still parses as JSON.
            return "{\"rawValue\":\"\"}";
        }
    }

    /**
     * Adds the payload of every typed value (URL, WiFi, contact, email, phone, SMS, geo, calendar
     * event, driver licence) with the fields its typed event carries. Other types carry only the
     * common fields and geometry.
     */
    private void putTypedDetail(JSONObject json, Barcode barcode) throws Exception {
        switch (barcode.getValueType()) {
            case Barcode.TYPE_URL: {
                Barcode.UrlBookmark url = barcode.getUrl();
                if (url != null) {
                    JSONObject item = new JSONObject();
                    item.put("title", nullToEmpty(url.getTitle()));
                    item.put("url", nullToEmpty(url.getUrl()));
                    json.put("url", item);
                }
                break;
            }
            case Barcode.TYPE_WIFI: {
                Barcode.WiFi wifi = barcode.getWifi();
                if (wifi != null) {
                    JSONObject item = new JSONObject();
                    item.put("ssid", nullToEmpty(wifi.getSsid()));
                    item.put("password", nullToEmpty(wifi.getPassword()));
                    item.put("encryption", encryptionName(wifi.getEncryptionType()));
                    json.put("wifi", item);
                }
                break;
            }
            case Barcode.TYPE_CONTACT_INFO: {
                Barcode.ContactInfo contact = barcode.getContactInfo();
                if (contact != null) {
                    JSONObject item = new JSONObject();
                    item.put("name", personName(contact));
                    item.put("organization", nullToEmpty(contact.getOrganization()));
                    item.put("title", nullToEmpty(contact.getTitle()));
                    item.put("phone", firstPhone(contact));
                    item.put("email", firstEmail(contact));
                    item.put("address", firstAddress(contact));
                    item.put("urls", joinList(contact.getUrls()));
                    json.put("contact", item);
                }
                break;
            }
            case Barcode.TYPE_EMAIL: {
                Barcode.Email email = barcode.getEmail();
                if (email != null) {
                    JSONObject item = new JSONObject();
                    item.put("address", nullToEmpty(email.getAddress()));
                    item.put("subject", nullToEmpty(email.getSubject()));
                    item.put("body", nullToEmpty(email.getBody()));
                    item.put("type", emailTypeName(email.getType()));
                    json.put("email", item);
                }
                break;
            }
            case Barcode.TYPE_PHONE: {
                Barcode.Phone phone = barcode.getPhone();
                if (phone != null) {
                    JSONObject item = new JSONObject();
                    item.put("number", nullToEmpty(phone.getNumber()));
                    item.put("type", phoneTypeName(phone.getType()));
                    json.put("phone", item);
                }
                break;
            }
            case Barcode.TYPE_SMS: {
                Barcode.Sms sms = barcode.getSms();
                if (sms != null) {
                    JSONObject item = new JSONObject();
                    item.put("phoneNumber", nullToEmpty(sms.getPhoneNumber()));
                    item.put("message", nullToEmpty(sms.getMessage()));
                    json.put("sms", item);
                }
                break;
            }
            case Barcode.TYPE_GEO: {
                Barcode.GeoPoint geo = barcode.getGeoPoint();
                if (geo != null) {
                    JSONObject item = new JSONObject();
                    // Latitude and longitude are stored as JSON numbers, not text.
                    item.put("latitude", geo.getLat());
                    item.put("longitude", geo.getLng());
                    json.put("geoPoint", item);
                }
                break;
            }
            case Barcode.TYPE_CALENDAR_EVENT: {
                Barcode.CalendarEvent event = barcode.getCalendarEvent();
                if (event != null) {
                    JSONObject item = new JSONObject();
                    item.put("summary", nullToEmpty(event.getSummary()));
                    item.put("description", nullToEmpty(event.getDescription()));
                    item.put("location", nullToEmpty(event.getLocation()));
                    item.put("start", calendarTime(event.getStart()));
                    item.put("end", calendarTime(event.getEnd()));
                    json.put("calendarEvent", item);
                }
                break;
            }
            case Barcode.TYPE_DRIVER_LICENSE: {
                Barcode.DriverLicense license = barcode.getDriverLicense();
                if (license != null) {
                    JSONObject item = new JSONObject();
                    item.put("firstName", nullToEmpty(license.getFirstName()));
                    item.put("lastName", nullToEmpty(license.getLastName()));
                    item.put("licenseNumber", nullToEmpty(license.getLicenseNumber()));
                    item.put("birthDate", nullToEmpty(license.getBirthDate()));
                    item.put("expiryDate", nullToEmpty(license.getExpiryDate()));
                    json.put("driverLicense", item);
                }
                break;
            }
            default:
                break;
        }
    }

    /**
     * Unmapped constants, including any format beyond the thirteen listed, become "UNKNOWN".
     */
    private String formatName(int format) {
        switch (format) {
            case Barcode.FORMAT_QR_CODE: return "QR_CODE";
            case Barcode.FORMAT_DATA_MATRIX: return "DATA_MATRIX";
            case Barcode.FORMAT_PDF417: return "PDF417";
            case Barcode.FORMAT_AZTEC: return "AZTEC";
            case Barcode.FORMAT_EAN_13: return "EAN_13";
            case Barcode.FORMAT_EAN_8: return "EAN_8";
            case Barcode.FORMAT_UPC_A: return "UPC_A";
            case Barcode.FORMAT_UPC_E: return "UPC_E";
            case Barcode.FORMAT_CODE_39: return "CODE_39";
            case Barcode.FORMAT_CODE_93: return "CODE_93";
            case Barcode.FORMAT_CODE_128: return "CODE_128";
            case Barcode.FORMAT_ITF: return "ITF";
            case Barcode.FORMAT_CODABAR: return "CODABAR";
            default: return "UNKNOWN";
        }
    }

    private String valueTypeName(int type) {
        switch (type) {
            case Barcode.TYPE_URL: return "URL";
            case Barcode.TYPE_WIFI: return "WIFI";
            // CONTACT_INFO is reported as "CONTACT"; any unlisted type becomes "UNKNOWN".
            case Barcode.TYPE_CONTACT_INFO: return "CONTACT";
            case Barcode.TYPE_EMAIL: return "EMAIL";
            case Barcode.TYPE_PHONE: return "PHONE";
            case Barcode.TYPE_SMS: return "SMS";
            case Barcode.TYPE_GEO: return "GEO";
            case Barcode.TYPE_CALENDAR_EVENT: return "CALENDAR_EVENT";
            case Barcode.TYPE_DRIVER_LICENSE: return "DRIVER_LICENSE";
            case Barcode.TYPE_PRODUCT: return "PRODUCT";
            case Barcode.TYPE_ISBN: return "ISBN";
            case Barcode.TYPE_TEXT: return "TEXT";
            default: return "UNKNOWN";
        }
    }

    private String encryptionName(int type) {
        switch (type) {
            case Barcode.WiFi.TYPE_OPEN: return "OPEN";
            case Barcode.WiFi.TYPE_WPA: return "WPA";
            case Barcode.WiFi.TYPE_WEP: return "WEP";
            // Any other encryption constant becomes "UNKNOWN"; the same fallback applies to the
            // email and phone type names below.
            default: return "UNKNOWN";
        }
    }

    private String emailTypeName(int type) {
        switch (type) {
            case Barcode.Email.TYPE_WORK: return "WORK";
            case Barcode.Email.TYPE_HOME: return "HOME";
            default: return "UNKNOWN";
        }
    }

    private String phoneTypeName(int type) {
        switch (type) {
            case Barcode.Phone.TYPE_WORK: return "WORK";
            case Barcode.Phone.TYPE_HOME: return "HOME";
            case Barcode.Phone.TYPE_FAX: return "FAX";
            case Barcode.Phone.TYPE_MOBILE: return "MOBILE";
            default: return "UNKNOWN";
        }
    }

    private String personName(Barcode.ContactInfo contact) {
        Barcode.PersonName name = contact.getName();
        if (name == null) {
            return "";
        }
        String formatted = name.getFormattedName();
        // A non-blank formatted name wins. Otherwise first and last are joined by a space and
        // trimmed, so a missing first name with last "Li" gives "Li".
        if (formatted != null && !formatted.trim().isEmpty()) {
            return formatted;
        }
        String first = nullToEmpty(name.getFirst());
        String last = nullToEmpty(name.getLast());
        return (first + " " + last).trim();
    }

    private String firstPhone(Barcode.ContactInfo contact) {
        List<Barcode.Phone> phones = contact.getPhones();
        if (phones == null || phones.isEmpty()) {
            return "";
        }
        // Only the first phone is reported, even when the contact lists several.
        return nullToEmpty(phones.get(0).getNumber());
    }

    private String firstEmail(Barcode.ContactInfo contact) {
        List<Barcode.Email> emails = contact.getEmails();
        if (emails == null || emails.isEmpty()) {
            return "";
        }
        // Only the first email address is reported.
        return nullToEmpty(emails.get(0).getAddress());
    }

    private String firstAddress(Barcode.ContactInfo contact) {
        List<Barcode.Address> addresses = contact.getAddresses();
        if (addresses == null || addresses.isEmpty()) {
            return "";
        }
        String[] lines = addresses.get(0).getAddressLines();
        if (lines == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        // Non-blank lines of the first address are trimmed and joined with single spaces: {"A ",
        // "", " B"} gives "A B".
        for (String line : lines) {
            if (line != null && !line.trim().isEmpty()) {
                if (sb.length() > 0) sb.append(" ");
                sb.append(line.trim());
            }
        }
        return sb.toString();
    }

    private String joinList(List<String> values) {
        if (values == null || values.isEmpty()) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        // Null and blank entries are skipped and the rest trimmed and comma-joined: [" a ", null,
        // "", "b"] gives "a,b".
        for (String value : values) {
            if (value != null && !value.trim().isEmpty()) {
                if (sb.length() > 0) sb.append(",");
                sb.append(value.trim());
            }
        }
        return sb.toString();
    }

    private String calendarTime(Barcode.CalendarDateTime time) {
        if (time == null) {
            return "";
        }
        // Each field is zero-padded as returned, with no range adjustment: a month of 3 prints as
        // "03" and a year below 1000 gets leading zeros. A null time gives "".
        return String.format("%04d-%02d-%02d %02d:%02d:%02d",
                time.getYear(), time.getMonth(), time.getDay(),
                time.getHours(), time.getMinutes(), time.getSeconds());
    }

    private String nullToEmpty(String value) {
        return value == null ? "" : value;
    }
}
