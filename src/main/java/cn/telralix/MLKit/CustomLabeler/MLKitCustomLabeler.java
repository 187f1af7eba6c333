/*
 * An App Inventor non-visible extension that labels images with a user-supplied TFLite
 * classification model through ML Kit's custom image labeler. The constructor initializes ML Kit
 * once per process, recording any failure in static fields instead of throwing. Each setter
 * discards the cached labeler, so the next labeling call rebuilds it with the current settings.
 * LabelFromFile and LabelFromBase64 check their input, set busy, and decode the image on a
 * background thread. They then hand it to process, whose task listeners raise GotLabels or
 * NoLabelFound, while every error path goes through fail and ends in LabelFailed.
 */
package cn.telralix.MLKit.CustomLabeler;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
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
import com.google.appinventor.components.runtime.util.YailList;
import com.google.firebase.components.ComponentRegistrar;
import com.google.mlkit.common.internal.CommonComponentRegistrar;
import com.google.mlkit.common.model.LocalModel;
import com.google.mlkit.common.sdkinternal.MlKitContext;
import com.google.mlkit.vision.common.InputImage;
import com.google.mlkit.vision.common.internal.VisionCommonRegistrar;
import com.google.mlkit.vision.label.ImageLabel;
import com.google.mlkit.vision.label.ImageLabeler;
import com.google.mlkit.vision.label.ImageLabeling;
import com.google.mlkit.vision.label.custom.CustomImageLabelerOptions;
import com.google.mlkit.vision.label.custom.internal.CustomLabelRegistrar;
import com.google.mlkit.vision.vkp.VkpRegistrar;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

@DesignerComponent(version = 1,
                   versionName = "1.0",
                   category = ComponentCategory.EXTENSION,
                   iconName = "aiwebres/icon.png",
                   androidMinSdk = 21,
                   nonVisible = true,
                   description = "自定义模型图像分类：用你自己训练的 TFLite 模型识别图片，可以认" +
                       "具体品类（花的品种、菜名、零件型号……），突破基础模型只有" +
                       " 400 个通用类别的限制。模型文件填素材文件名（如 flowers.tflite）" +
                       "或设备绝对路径都行。完全离线，设备无需 Google Play 服务。" +
                       "模型要求：TFLite 图像分类模型，建议带元数据（含标签），" +
                       "可用 Google Teachable Machine 或 AutoML Vision Edge 训练导出。")
@SimpleObject(external = true)
@UsesLibraries(libraries =
    "image-labeling-custom-17.0.3.aar," +
    "image-labeling-custom-common-17.0.0.aar," +
    "image-labeling-common-18.1.0.aar," +
    "vision-internal-vkp-18.2.3-armonly.aar," +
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
    "image-1.0.0-beta1.aar," +
    "vision-common-17.3.0.aar," +
    "vision-interfaces-16.3.0.aar," +
    "kotlin-stdlib-jdk7-1.7.20.jar," +
    "kotlin-stdlib-1.7.20.jar," +
    "annotations-13.0.jar")
@UsesPermissions(permissionNames = "android.permission.READ_EXTERNAL_STORAGE")
public class MLKitCustomLabeler extends AndroidNonvisibleComponent implements Component, OnDestroyListener {

    // Static, so one successful initialization covers every later instance in the process;
    // volatile so background threads see the write.
    private static volatile boolean mlKitReady = false;
    // Holds the described cause of a failed initialization and stays empty on success;
    // withInitCause appends it to failure messages.
    private static volatile String mlKitInitError = "";
    private final Form form;
    // Null until the first labeling after construction or after any setter; ensureLabeler builds
    // it lazily and closeLabeler resets it.
    private ImageLabeler labeler;
    // Trimmed, and empty when unset; any '/' in it makes ensureLabeler treat it as an absolute
    // device path.
    private String modelFile = "";
    private float confidenceThreshold = 0.5f;
    private int maxResultCount = 5;
    // True from an accepted labeling call until the success callback or fail clears it; a call
    // arriving meanwhile is rejected without touching it.
    private boolean busy = false;

    public MLKitCustomLabeler(ComponentContainer container) {
        super(container.$form());
        form = container.$form();
        // Registration lets onDestroy release the native labeler when the form goes away.
        form.registerForOnDestroy(this);
        ensureMlKitInitialized();
    }

    // Walks the cause chain to its innermost throwable, stopping at a self-referencing cause or
    // after 8 steps. For example, a RuntimeException wrapping an IOException with message "x"
    // yields "java.io.IOException: x", and a null or empty message drops the colon part.
    private static String describeThrowable(Throwable t) {
        Throwable cause = t;
        int guard = 0;
        while (cause.getCause() != null && cause.getCause() != cause && guard++ < 8) {
            cause = cause.getCause();
        }
        String message = cause.getMessage();
        return cause.getClass().getName()
            + (message == null || message.length() == 0 ? "" : ": " + message);
    }

    private String withInitCause(String message) {
        String result = message == null ? "" : message;
        // The hint is appended only while initialization has not succeeded and a cause was
        // recorded; otherwise the message passes through unchanged, with null becoming "".
        if (!mlKitReady && mlKitInitError.length() != 0) {
            result += "【ML Kit 初始化失败：" + mlKitInitError + "。打包 APK 请确认该拓展已导入并重新打包；"
                + "AI 伴侣联机需用最新版伴侣】";
        }
        return result;
    }

    private void ensureMlKitInitialized() {
        if (mlKitReady) return;
        try {
            // The registrars supply ML Kit's common, vision, custom-label and vkp components
            // explicitly; mlKitReady is set only if this call returns normally.
            MlKitContext.initializeIfNeeded(
                form.getApplicationContext(),
                Arrays.<ComponentRegistrar>asList(
                    new CommonComponentRegistrar(),
                    new VisionCommonRegistrar(),
                    new CustomLabelRegistrar(),
                    new VkpRegistrar()
                )
            );
            mlKitReady = true;
        } catch (Throwable t) {
            // Catching Throwable also records Errors such as a missing class from an absent
            // library, so the constructor itself never fails here.
            mlKitInitError = describeThrowable(t);
            Log.w("MLKitCustomLabeler", "MlKit 初始化失败", t);
        }
    }

    @DesignerProperty(editorType = PropertyTypeConstants.PROPERTY_TYPE_STRING,
        defaultValue = "")
    @SimpleProperty(description = "TFLite 模型文件。填**素材文件名**（如 flowers.tflite，先把文件"
        + "上传到项目素材）或**设备绝对路径**（含 / 即视为路径）。改这个属性会重建识别器，立即生效。")
    public void ModelFile(String value) {
        // Null becomes empty, which the labeling calls report as an unset model; closing the
        // labeler makes the new file take effect on the next call.
        modelFile = (value == null) ? "" : value.trim();
        closeLabeler();
    }

    @SimpleProperty(category = PropertyCategory.BEHAVIOR)
    public String ModelFile() {
        return modelFile;
    }

    @DesignerProperty(editorType = PropertyTypeConstants.PROPERTY_TYPE_FLOAT, defaultValue = "0.5")
    @SimpleProperty(description = "置信度阈值，0～1，默认 0.5。低于这个值的结果不返回。")
    public void ConfidenceThreshold(float value) {
        // Clamps into 0..1, so 1.7 becomes 1.0 and -0.2 becomes 0.0; closeLabeler is needed
        // because the threshold is baked into the labeler options at build time.
        confidenceThreshold = value < 0f ? 0f : (value > 1f ? 1f : value);
        closeLabeler();
    }

    @SimpleProperty(category = PropertyCategory.BEHAVIOR)
    public float ConfidenceThreshold() {
        return confidenceThreshold;
    }

    @DesignerProperty(editorType = PropertyTypeConstants.PROPERTY_TYPE_NON_NEGATIVE_INTEGER,
        defaultValue = "5")
    @SimpleProperty(description = "最多返回几个结果，默认 5。至少 1。")
    public void MaxResultCount(int value) {
        // Zero or negative values become 1.
        maxResultCount = value < 1 ? 1 : value;
        closeLabeler();
    }

    @SimpleProperty(category = PropertyCategory.BEHAVIOR)
    public int MaxResultCount() {
        return maxResultCount;
    }

    @SimpleProperty(category = PropertyCategory.BEHAVIOR,
        description = "是否正在识别。")
    public boolean Busy() {
        return busy;
    }

    @SimpleFunction(description = "用自定义模型识别图片文件。参数可以是素材文件名、设备路径、file:// 或 content:// 地址。")
    public void LabelFromFile(final String path) {
        if (path == null || path.trim().isEmpty()) {
            fail("LabelFromFile", "图片路径不能为空。");
            return;
        }
        // This rejection raises LabelFailed directly and leaves busy set, so the job already
        // running still owns the flag.
        if (busy) {
            LabelFailed("LabelFromFile", "正在识别，请稍后再试。");
            return;
        }
        if (modelFile.isEmpty()) {
            fail("LabelFromFile", "还没有设置「模型文件」属性。请填 TFLite 模型的素材文件名或设备绝对路径。");
            return;
        }
        // When this helper returns true, the call stops here; on a grant the handler re-enters
        // LabelFromFile, which repeats every check from the start.
        if (TiramisuUtil.requestImagePermissions(form, path, new PermissionResultHandler() {
            @Override
            public void HandlePermissionResponse(String permission, boolean granted) {
                if (granted) LabelFromFile(path);
                else fail("LabelFromFile", "没有读取图片的权限。");
            }
        })) {
            return;
        }
        // Set on the calling thread before the background job starts, so a second call made before
        // decoding finishes is already rejected.
        busy = true;
        AsynchUtil.runAsynchronously(new Runnable() {
            @Override
            public void run() {
                try {
                    // Decoding runs off the UI thread; rotation 0 is passed because no orientation
                    // is known for the bitmap.
                    Bitmap bitmap = MediaUtil.getBitmapDrawable(form, path).getBitmap();
                    process(InputImage.fromBitmap(bitmap, 0), "LabelFromFile");
                } catch (Exception e) {
                    // Any decode or lookup error goes through fail, which clears busy and raises
                    // LabelFailed on the UI thread.
                    fail("LabelFromFile", e.getMessage());
                }
            }
        });
    }

    @SimpleFunction(description = "用自定义模型识别 Base64 图片。支持带 data:image/...;base64, 前缀的写法。")
    public void LabelFromBase64(final String base64) {
        if (base64 == null || base64.trim().isEmpty()) {
            fail("LabelFromBase64", "Base64 图片不能为空。");
            return;
        }
        if (busy) {
            LabelFailed("LabelFromBase64", "正在识别，请稍后再试。");
            return;
        }
        if (modelFile.isEmpty()) {
            fail("LabelFromBase64", "还没有设置「模型文件」属性。请填 TFLite 模型的素材文件名或设备绝对路径。");
            return;
        }
        busy = true;
        AsynchUtil.runAsynchronously(new Runnable() {
            @Override
            public void run() {
                try {
                    String data = base64.trim();
                    // Strips a data-URI header only when the text starts with "data:", so
                    // "data:image/png;base64,AAAA" becomes "AAAA", while plain Base64 is kept
                    // whole.
                    int comma = data.indexOf(',');
                    if (data.startsWith("data:") && comma >= 0) {
                        data = data.substring(comma + 1);
                    }
                    // Base64.decode throws IllegalArgumentException on malformed input, and the
                    // catch below reports it as LabelFailed.
                    InputStream input = new ByteArrayInputStream(Base64.decode(data, Base64.DEFAULT));
                    Bitmap bitmap = BitmapFactory.decodeStream(input);
                    // decodeStream returns null when the bytes are not a decodable image, and that
                    // case is turned into an exception so it shares the failure path.
                    if (bitmap == null) {
                        throw new IllegalArgumentException("Base64 不是有效图片。");
                    }
                    process(InputImage.fromBitmap(bitmap, 0), "LabelFromBase64");
                } catch (Exception e) {
                    fail("LabelFromBase64", e.getMessage());
                }
            }
        });
    }

    // Runs on the background thread of the caller. The labeler is built here if needed, and the
    // result arrives through Task listeners, which run on the main thread when no executor is
    // given.
    private void process(InputImage image, final String op) {
        try {
            ImageLabeler current = ensureLabeler();
            current.process(image)
                .addOnSuccessListener(new OnSuccessListener<List<ImageLabel>>() {
                    @Override
                    public void onSuccess(List<ImageLabel> labels) {
                        // Cleared before any event fires, so an event handler can start another
                        // labeling right away.
                        busy = false;
                        // The labeler already applies the threshold and the maximum count, so an
                        // empty list means nothing scored high enough; this is reported as
                        // NoLabelFound rather than as an error.
                        if (labels == null || labels.isEmpty()) {
                            NoLabelFound(op);
                            return;
                        }
                        // names matches labels index for index, with null text replaced by "". The
                        // top label and confidence are both taken from element 0 of these lists.
                        List<String> names = new ArrayList<String>();
                        for (ImageLabel label : labels) {
                            names.add(label.getText() == null ? "" : label.getText());
                        }
                        GotLabels(names.get(0), labels.get(0).getConfidence(),
                            YailList.makeList(names), toJson(labels));
                    }
                })
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(Exception e) {
                        fail(op, e.getMessage());
                    }
                });
        } catch (Exception e) {
            fail(op, e.getMessage());
        }
    }

    private ImageLabeler ensureLabeler() {
        // A built labeler is reused across calls until a setter or onDestroy closes it.
        if (labeler == null) {
            if (modelFile.isEmpty()) {
                throw new IllegalStateException("还没有设置「模型文件」属性。请填 TFLite 模型的素材文件名或设备绝对路径。");
            }
            LocalModel.Builder model = new LocalModel.Builder();
            // A value containing '/' is treated as a device path, otherwise as an asset name
            if (modelFile.indexOf('/') >= 0) {
                model.setAbsoluteFilePath(modelFile);
            } else {
                model.setAssetFilePath(modelFile);
            }
            // Threshold and max count are captured into the options here, which is why every
            // setter must discard the labeler.
            labeler = ImageLabeling.getClient(new CustomImageLabelerOptions.Builder(model.build())
                .setConfidenceThreshold(confidenceThreshold)
                .setMaxResultCount(maxResultCount)
                .build());
        }
        return labeler;
    }

    private void closeLabeler() {
        if (labeler != null) {
            // Close errors are ignored, and the field is nulled either way so the next call always
            // builds a fresh labeler.
            try {
                labeler.close();
            } catch (Exception ignore) {
            }
            labeler = null;
        }
    }

    // Produces one object per label with label, confidence and index. JSONObject.put rejects a NaN
    // or infinite confidence, and in that case the whole result falls back to "[]".
    private String toJson(List<ImageLabel> labels) {
        try {
            JSONArray array = new JSONArray();
            for (ImageLabel label : labels) {
                JSONObject item = new JSONObject();
                item.put("label", label.getText() == null ? "" : label.getText());
                item.put("confidence", label.getConfidence());
                item.put("index", label.getIndex());
                array.put(item);
            }
            return array.toString();
        } catch (Exception e) {
            return "[]";
        }
    }

    private void fail(final String op, final String message) {
        // Clears busy on whatever thread reports the error, then posts the event to the UI thread;
        // a null message becomes "".
        busy = false;
        form.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                LabelFailed(op, message == null ? "" : message);
            }
        });
    }

    @Override
    public void onDestroy() {
        // Releases the labeler with the form; a later labeling call would simply build a new one.
        closeLabeler();
    }

    @SimpleEvent(description = "识别出结果。topLabel/topConfidence 是最可能的那个；"
        + "labels 是全部结果的标签列表（按置信度从高到低）；resultJson 是 JSON 数组，"
        + "每一项含 label、confidence、index 三个字段。标签文字来自你模型自带的"
        + "元数据，所以中文模型直接就是中文。")
    public void GotLabels(String topLabel, float topConfidence, YailList labels,
            String resultJson) {
        EventDispatcher.dispatchEvent(this, "GotLabels", topLabel, topConfidence, labels,
            resultJson);
    }

    @SimpleEvent(description = "没有结果超过置信度阈值。这不是错误 —— 可以调低阈值试试。")
    public void NoLabelFound(String operation) {
        EventDispatcher.dispatchEvent(this, "NoLabelFound", operation);
    }

    @SimpleEvent(description = "识别失败。常见原因：「模型文件」没设或文件不存在、模型"
        + "不是 TFLite 图像分类模型、模型缺少标签元数据。")
    public void LabelFailed(String operation, String errorMessage) {
        // Every failure message gets the stored ML Kit initialization cause appended while
        // initialization has not succeeded.
        EventDispatcher.dispatchEvent(this, "LabelFailed", operation,
            withInitCause(errorMessage));
    }
}
