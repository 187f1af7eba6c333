/*
 * Runs offline text recognition on images for an App Inventor app, using ML Kit with a Latin or
 * Chinese model chosen by the Script property. RecognizeFromFile and RecognizeFromBase64 validate
 * input, set busy, then decode a Bitmap on a background thread and pass it to runRecognizer, which
 * builds a fresh recognizer client per call. The ML Kit task's listeners close that client and
 * report back through RecognitionSuccess, with the full text plus a nested block/line/element JSON
 * built by toJson, or through fail and RecognitionFailed. ML Kit setup is shared by all instances
 * in the process, and its first error is appended to every later failure message while setup stays
 * incomplete.
 */
package cn.telralix.MLKit.TextRecognizer;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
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
import com.google.appinventor.components.runtime.PermissionResultHandler;
import com.google.appinventor.components.runtime.util.AsynchUtil;
import com.google.appinventor.components.runtime.util.MediaUtil;
import com.google.appinventor.components.runtime.util.TiramisuUtil;
import com.google.firebase.components.ComponentRegistrar;
import com.google.mlkit.common.internal.CommonComponentRegistrar;
import com.google.mlkit.common.sdkinternal.MlKitContext;
import com.google.mlkit.vision.common.InputImage;
import com.google.mlkit.vision.common.internal.VisionCommonRegistrar;
import com.google.mlkit.vision.text.Text;
import com.google.mlkit.vision.text.TextRecognition;
import com.google.mlkit.vision.text.TextRecognizer;
import com.google.mlkit.vision.text.chinese.ChineseTextRecognizerOptions;
import com.google.mlkit.vision.text.internal.TextRegistrar;
import com.google.mlkit.vision.text.latin.TextRecognizerOptions;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * MLKitTextRecognizer
 * 描述：使用 Google ML Kit Text Recognition 的离线中文/拉丁文识别组件。
 * 版本：1.0
 */

@DesignerComponent(
    androidMinSdk = 23,
    category = ComponentCategory.EXTENSION,
    description = "ML Kit 离线图片文字识别（OCR）。模型随拓展打包，设备无需 Google Play 服务，断网也能用。支持拉丁字母（英文等）"
        + "与中文（简繁）两种脚本。",
    iconName = "aiwebres/icon.png",
    nonVisible = true,
    version = 2,
    versionName = "1.0"
)
@SimpleObject(external = true)
@UsesLibraries(libraries = "text-recognition-16.0.1.aar,text-recognition-chinese-16.0.1.aar,"
    + "text-recognition-bundled-common-17.0.0-armonly.aar,play-services-mlkit-text-recognition-19.0.1.aar,"
    + "play-services-mlkit-text-recognition-chinese-16.0.1.aar,play-services-mlkit-text-recognition-common-19.1.0.aar,"
    + "transport-api-2.2.1.aar,transport-backend-cct-2.3.3.aar,transport-runtime-2.2.6.aar,javax.inject-1.jar,"
    + "play-services-base-18.5.0.aar,play-services-basement-18.4.0.aar,play-services-tasks-18.2.0.aar,"
    + "firebase-components-16.1.0.aar,firebase-encoders-16.1.0.jar,firebase-encoders-json-17.1.0.aar,"
    + "common-18.11.0.aar,image-1.0.0-beta1.aar,vision-common-17.3.0.aar,vision-interfaces-16.3.0.aar,"
    + "kotlin-stdlib-jdk7-1.7.20.jar,kotlin-stdlib-1.7.20.jar,annotations-13.0.jar"
)
@UsesPermissions(permissionNames = "android.permission.READ_EXTERNAL_STORAGE")
public class MLKitTextRecognizer extends AndroidNonvisibleComponent implements Component {

    /**
     * Lower-case values the Script setter accepts as given; anything else becomes latin.
     */
    private static final Set<String> SUPPORTED_SCRIPTS =
        new HashSet<>(Arrays.asList("latin", "chinese"));

    /**
     * Static so ML Kit is registered once per process; it stays false after a failed attempt, so
     * the next ensureMlKitInitialized call tries again.
     */
    private static volatile boolean mlKitReady = false;
    /**
     * Description of the last failed setup, read by withInitCause; it is ignored once mlKitReady
     * turns true, so it is never cleared.
     */
    private static volatile String mlKitInitError = "";

    private final Form form;
    /**
     * Allows one recognition per instance at a time; set just before the background work starts
     * and cleared by fail or by the success listener.
     */
    private boolean busy = false;
    private String script = "latin";

    /**
     * Reports the innermost cause, because setup errors often arrive wrapped; e.g. a
     * RuntimeException wrapping IOException("x") gives "java.io.IOException: x".
     */
    private static String describeThrowable(Throwable t) {
        Throwable root = t;
        int guard = 0;
        // Follows at most 8 cause links and stops on a self-referencing cause, so a cyclic chain
        // cannot loop forever.
        while (root.getCause() != null && root.getCause() != root && guard++ < 8) {
            root = root.getCause();
        }
        String msg = root.getMessage();
        return root.getClass().getName() + ((msg == null || msg.length() == 0) ? "" : (": " + msg));
    }

    /**
     * A null message becomes "" first, so the event never carries null.
     */
    private String withInitCause(String message) {
        String base = message == null ? "" : message;
        // The setup hint is added only while ML Kit is still not ready and an error was recorded.
        if (!mlKitReady && mlKitInitError.length() != 0) {
            return base + "【ML Kit 初始化失败：" + mlKitInitError
                + "。打包 APK 请确认该拓展已导入并重新打包；AI 伴侣联机需用最新版伴侣】";
        }
        return base;
    }

    public MLKitTextRecognizer(ComponentContainer container) {
        super(container.$form());
        form = container.$form();
        // Before the first InputImage, which needs ML Kit set up.
        ensureMlKitInitialized();
    }

    @SimpleProperty(
        category = PropertyCategory.BEHAVIOR,
        description = "是否正在识别。"
    )
    public boolean Busy() {
        return busy;
    }

    @DesignerProperty(
        editorType = "text",
        defaultValue = "latin"
    )
    @SimpleProperty(
        description = "识别脚本，决定用哪套模型。可选值：latin（拉丁字母，英文/法文/西文等，默认）、chinese（"
            + "中文，简体繁体都能认，也能认其中夹杂的拉丁字母）。填了认不出的值会回退到 latin。"
    )
    public void Script(String script) {
        // A null value falls back to latin, the same as an unknown value.
        if (script == null) {
            this.script = "latin";
            return;
        }
        // Normalises case and spaces, so " Chinese " is stored as "chinese" and "japanese" as
        // "latin"; the stored value is read when the next recognition starts.
        String value = script.trim().toLowerCase();
        if (SUPPORTED_SCRIPTS.contains(value)) {
            this.script = value;
        } else {
            this.script = "latin";
        }
    }

    @SimpleProperty(
        category = PropertyCategory.BEHAVIOR,
        description = "当前识别脚本。"
    )
    public String Script() {
        return script;
    }

    @SimpleFunction(
        description = "识别图片文件中的文字。参数可以是资源文件、file://、content:// 或本地路径。"
    )
    public void RecognizeFromFile(final String path) {
        // Input errors raise the event at once on the calling thread and leave busy untouched.
        if (path == null || path.trim().isEmpty()) {
            RecognitionFailed("RecognizeFromFile", "图片路径不能为空。");
            return;
        }
        if (busy) {
            RecognitionFailed("RecognizeFromFile", "正在识别，请稍后再试。");
            return;
        }
        // A true return means a permission request is pending; on grant the handler calls this
        // method again, so every check above runs again before work starts.
        if (TiramisuUtil.requestImagePermissions(form, path, new PermissionResultHandler() {
            @Override
            public void HandlePermissionResponse(String permission, boolean granted) {
                if (granted) {
                    RecognizeFromFile(path);
                } else {
                    // Denial goes through fail, which also posts the event on the UI thread.
                    fail("RecognizeFromFile", "没有读取图片的权限。");
                }
            }
        })) {
            return;
        }
        // Set only after the permission check, so a pending request never leaves the component
        // stuck busy.
        busy = true;
        AsynchUtil.runAsynchronously(new Runnable() {
            @Override
            public void run() {
                try {
                    // Loading runs off the UI thread; any load or decode exception is routed to
                    // fail, which clears busy.
                    Bitmap bitmap = MediaUtil.getBitmapDrawable(form, path).getBitmap();
                    // Rotation 0 means the bitmap is recognised exactly as decoded.
                    runRecognizer(InputImage.fromBitmap(bitmap, 0), "RecognizeFromFile");
                } catch (Exception e) {
                    fail("RecognizeFromFile", e.getMessage());
                }
            }
        });
    }

    @SimpleFunction(
        description = "识别 Base64 图片中的文字。支持纯 Base64 或 data:image/...;base64, 前缀。"
    )
    public void RecognizeFromBase64(final String base64) {
        if (base64 == null || base64.trim().isEmpty()) {
            RecognitionFailed("RecognizeFromBase64", "Base64 图片不能为空。");
            return;
        }
        if (busy) {
            RecognitionFailed("RecognizeFromBase64", "正在识别，请稍后再试。");
            return;
        }
        busy = true;
        AsynchUtil.runAsynchronously(new Runnable() {
            @Override
            public void run() {
                try {
                    String data = base64.trim();
                    int comma = data.indexOf(',');
                    // Strips a data URL header only, e.g. "data:image/png;base64,iVBOR..." keeps
                    // what follows the first comma; plain Base64 has no comma and is passed
                    // through whole.
                    if (data.startsWith("data:") && comma >= 0) {
                        data = data.substring(comma + 1);
                    }
                    // Malformed Base64 throws IllegalArgumentException here, which the catch below
                    // turns into a failure event.
                    byte[] bytes = Base64.decode(data, Base64.DEFAULT);
                    InputStream inputStream = new ByteArrayInputStream(bytes);
                    Bitmap bitmap = BitmapFactory.decodeStream(inputStream);
                    // BitmapFactory returns null rather than throwing when the bytes are not an
                    // image, so that case is raised explicitly.
                    if (bitmap == null) {
                        throw new IllegalArgumentException("Base64 不是有效图片。");
                    }
                    runRecognizer(InputImage.fromBitmap(bitmap, 0), "RecognizeFromBase64");
                } catch (Exception e) {
                    fail("RecognizeFromBase64", e.getMessage());
                }
            }
        });
    }

    private void ensureMlKitInitialized() {
        if (mlKitReady) {
            return;
        }
        try {
            // Registers the common, vision and text components ML Kit needs before InputImage or
            // TextRecognition can be used.
            MlKitContext.initializeIfNeeded(
                form.getApplicationContext(),
                Arrays.<ComponentRegistrar>asList(
                    new CommonComponentRegistrar(),
                    new VisionCommonRegistrar(),
                    new TextRegistrar()
                )
            );
            mlKitReady = true;
        } catch (Throwable t) {
            mlKitInitError = describeThrowable(t);
            Log.w("MLKitTextRecognizer", "MlKit 初始化失败", t);
        }
    }

    /**
     * Retries setup in case it failed when the component was built; if it is still not ready, the
     * client calls below may throw.
     */
    private TextRecognizer createRecognizer() {
        ensureMlKitInitialized();
        // Reads script at call time, so a change to Script affects only recognitions started
        // later.
        if ("chinese".equals(script)) {
            return TextRecognition.getClient(new ChineseTextRecognizerOptions.Builder().build());
        }
        return TextRecognition.getClient(TextRecognizerOptions.DEFAULT_OPTIONS);
    }

    /**
     * Listeners added without an executor run on the main thread, so RecognitionSuccess is
     * dispatched there directly.
     */
    private void runRecognizer(InputImage image, final String operation) {
        final TextRecognizer recognizer = createRecognizer();
        recognizer.process(image)
            .addOnSuccessListener(new OnSuccessListener<Text>() {
                @Override
                public void onSuccess(final Text text) {
                    // busy is cleared before the event fires, so a handler can start another
                    // recognition right away.
                    busy = false;
                    recognizer.close();
                    RecognitionSuccess(text.getText(), toJson(text));
                }
            })
            .addOnFailureListener(new OnFailureListener() {
                @Override
                public void onFailure(Exception e) {
                    // Each client is closed in both outcomes because a new one is made per call.
                    recognizer.close();
                    fail(operation, e.getMessage());
                }
            });
    }

    /**
     * Output nests blocks, then lines, then elements; each level carries text, bounds and
     * cornerPoints.
     */
    private String toJson(Text text) {
        try {
            JSONObject result = new JSONObject();
            result.put("text", text.getText());
            JSONArray blocks = new JSONArray();
            for (Text.TextBlock block : text.getTextBlocks()) {
                JSONObject blockJson = new JSONObject();
                blockJson.put("text", block.getText());
                blockJson.put("bounds", boundsToJson(block.getBoundingBox()));
                blockJson.put("cornerPoints", pointsToJson(block.getCornerPoints()));
                blockJson.put("lines", linesToJson(block.getLines()));
                blocks.put(blockJson);
            }
            result.put("blocks", blocks);
            result.put("blockCount", blocks.length());
            // Reports the script field at the time of success, which may differ from the one used
            // if Script changed during recognition.
            result.put("script", script);
            return result.toString();
        } catch (Exception e) {
            // On any JSON error a fixed minimal object is returned; unlike the normal result it
            // has no script key.
            return "{\"text\":\"\",\"blocks\":[],\"blockCount\":0}";
        }
    }

    private JSONArray linesToJson(List<Text.Line> lines) throws Exception {
        JSONArray array = new JSONArray();
        for (Text.Line line : lines) {
            JSONObject item = new JSONObject();
            item.put("text", line.getText());
            item.put("bounds", boundsToJson(line.getBoundingBox()));
            item.put("cornerPoints", pointsToJson(line.getCornerPoints()));
            JSONArray elements = new JSONArray();
            for (Text.Element element : line.getElements()) {
                JSONObject elementJson = new JSONObject();
                elementJson.put("text", element.getText());
                elementJson.put("bounds", boundsToJson(element.getBoundingBox()));
                elementJson.put("cornerPoints", pointsToJson(element.getCornerPoints()));
                elements.put(elementJson);
            }
            item.put("elements", elements);
            array.put(item);
        }
        return array;
    }

    private JSONObject boundsToJson(Rect bounds) throws Exception {
        JSONObject json = new JSONObject();
        // A missing box becomes an empty object rather than null, so consumers always get a JSON
        // object.
        if (bounds == null) {
            return json;
        }
        json.put("left", bounds.left);
        json.put("top", bounds.top);
        json.put("right", bounds.right);
        json.put("bottom", bounds.bottom);
        return json;
    }

    private JSONArray pointsToJson(Point[] points) throws Exception {
        JSONArray array = new JSONArray();
        // A missing corner list becomes an empty array.
        if (points == null) {
            return array;
        }
        for (Point point : points) {
            JSONObject item = new JSONObject();
            item.put("x", point.x);
            item.put("y", point.y);
            array.put(item);
        }
        return array;
    }

    /**
     * Callable from any thread: busy is cleared immediately on the caller's thread, and the event
     * is posted to the UI thread.
     */
    private void fail(final String operation, final String message) {
        busy = false;
        form.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                RecognitionFailed(operation, message == null ? "" : message);
            }
        });
    }

    @SimpleEvent(
        description = "文字识别成功。text 为全文，resultJson 为包含文字块、行、元素和坐标的 JSON 文本。"
    )
    public void RecognitionSuccess(String text, String resultJson) {
        // The text argument repeats the top-level "text" value in resultJson.
        EventDispatcher.dispatchEvent(this, "RecognitionSuccess", text, resultJson);
    }

    @SimpleEvent(
        description = "文字识别失败。"
    )
    public void RecognitionFailed(String operation, String errorMessage) {
        // Every failure, whatever its source, passes through withInitCause so a setup problem is
        // visible to the app.
        EventDispatcher.dispatchEvent(this, "RecognitionFailed", operation, withInitCause(errorMessage));
    }
}
