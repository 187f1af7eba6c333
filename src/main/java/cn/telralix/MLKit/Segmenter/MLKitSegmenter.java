/*
 * A non-visible App Inventor component that separates people from the background in a photo using
 * ML Kit's selfie segmenter, then saves a recoloured PNG. Each public action goes through run,
 * which checks the input, requests read permission if needed, and loads bitmaps on a worker
 * thread. It then hands the image to a lazily created segmenter and rebuilds pixels in compose on
 * another worker thread. The result is written by savePng and reported through GotResult or
 * SegmentFailed on the UI thread. The busy flag is shared by these threads and allows one job at a
 * time; ML Kit initialization state is static and shared by every instance.
 */
package cn.telralix.MLKit.Segmenter;

import android.graphics.Bitmap;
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
import com.google.mlkit.vision.segmentation.Segmentation;
import com.google.mlkit.vision.segmentation.SegmentationMask;
import com.google.mlkit.vision.segmentation.Segmenter;
import com.google.mlkit.vision.segmentation.internal.SegmentationRegistrar;
import com.google.mlkit.vision.segmentation.selfie.SelfieSegmenterOptions;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.Arrays;

@DesignerComponent(
    androidMinSdk = 21,
    category = ComponentCategory.EXTENSION,
    description = "人像分割：把照片里的人和背景分开。可以抠出人像（背景透明）、换纯色背景、换图片背景、背景虚化。"
            + "模型随拓展打包，完全离线，设备无需 Google Play 服务，断网也能用。结果直接存成 PNG 并返回文件路径，"
            + "可以直接给「图像」组件显示、「分享」组件发送。",
    iconName = "aiwebres/icon.png",
    nonVisible = true,
    version = 1,
    versionName = "1.0")
@SimpleObject(external = true)
@UsesLibraries(libraries = "segmentation-selfie-16.0.0-beta6.aar,mediapipe-internal-17.0.0-beta10-armonly.aar,"
        + "transport-api-2.2.1.aar,transport-backend-cct-2.3.3.aar,transport-runtime-2.2.6.aar,"
        + "javax.inject-1.jar,play-services-base-18.5.0.aar,play-services-basement-18.4.0.aar,"
        + "play-services-tasks-18.2.0.aar,firebase-components-16.1.0.aar,firebase-encoders-16.1.0.jar,"
        + "firebase-encoders-json-17.1.0.aar,common-18.11.0.aar,image-1.0.0-beta1.aar,"
        + "vision-common-17.3.0.aar,vision-interfaces-16.3.0.aar,kotlin-stdlib-jdk7-1.7.20.jar,"
        + "kotlin-stdlib-1.7.20.jar,annotations-13.0.jar")
@UsesPermissions(permissionNames = "android.permission.READ_EXTERNAL_STORAGE")
public class MLKitSegmenter extends AndroidNonvisibleComponent implements Component, OnDestroyListener {

    /**
     * Subfolder name under the app's external files dir, or under its cache dir as a fallback.
     * ClearCache and savePng both resolve it through outputDir.
     */
    private static final String OUTPUT_DIR = "MLKitSegmenter";

    /**
     * Static, so a successful initialization in one instance lets later instances skip
     * registration; volatile so worker threads see the update.
     */
    private static volatile boolean mlKitReady = false;
    /**
     * Holds the last initialization failure text, which withInitCause appends to error events
     * while mlKitReady is still false.
     */
    private static volatile String mlKitInitError = "";

    private final Form form;
    /**
     * Created on first use by ensureSegmenter and released in onDestroy, which sets it back to
     * null.
     */
    private Segmenter segmenter;
    /**
     * Foreground cutoff compared with each mask confidence in compose; the setter keeps it within
     * 0 to 1.
     */
    private float threshold = 0.5f;
    /**
     * Set just before work starts and cleared by fail or after the PNG is saved; while true, run
     * rejects new requests.
     */
    private boolean busy = false;

    public MLKitSegmenter(ComponentContainer container) {
        super(container.$form());
        form = container.$form();
        // Registering for destroy lets onDestroy close the segmenter when the form goes away.
        form.registerForOnDestroy(this);
        // Runs on every construction, but it only does work until one attempt succeeds; after a
        // failure the next instance tries again.
        ensureMlKitInitialized();
    }

    // ----- MlKit 手动初始化 -----
    // 只注册本拓展会用到的 ComponentRegistrar。

    private static String describeThrowable(Throwable t) {
        // Walks the cause chain to the deepest cause, stopping at a self-referencing cause and
        // after at most 8 steps. The guard is tested before it increments, so values 0 through 7
        // permit a step.
        Throwable inner = t;
        int guard = 0;
        while (inner.getCause() != null && inner.getCause() != inner && guard++ < 8) {
            inner = inner.getCause();
        }
        String msg = inner.getMessage();
        // Gives the class name alone when the message is null or empty, otherwise "Class:
        // message".
        return inner.getClass().getName() + ((msg == null || msg.length() == 0) ? "" : (": " + msg));
    }

    /**
     * A null message becomes an empty string before any note is appended.
     */
    private String withInitCause(String message) {
        String msg = message == null ? "" : message;
        // The note is added only while initialization has not succeeded and a failure was
        // recorded, so ordinary errors pass through unchanged.
        if (!mlKitReady && mlKitInitError.length() != 0) {
            msg += "【ML Kit 初始化失败：" + mlKitInitError
                + "。打包 APK 请确认该拓展已导入并重新打包；AI 伴侣联机需用最新版伴侣】";
        }
        return msg;
    }

    private void ensureMlKitInitialized() {
        if (mlKitReady) {
            return;
        }
        try {
            // Registers only the common, vision-common and segmentation registrars with the
            // application context; initializeIfNeeded does nothing if ML Kit is already set up.
            MlKitContext.initializeIfNeeded(form.getApplicationContext(), Arrays.asList(
                new ComponentRegistrar[]{
                    new CommonComponentRegistrar(),
                    new VisionCommonRegistrar(),
                    new SegmentationRegistrar()
                }
            ));
            // Reached only if registration threw nothing; any Throwable leaves the flag false and
            // records its description instead.
            mlKitReady = true;
        } catch (Throwable t) {
            mlKitInitError = describeThrowable(t);
            Log.w("MLKitSegmenter", "MlKit 初始化失败", t);
        }
    }

    // ----- 设计器属性 -----

    @DesignerProperty(
        editorType = "float",
        defaultValue = "0.5")
    @SimpleProperty(description = "前景判定阈值，0～1。模型给每个像素一个「属于人像」的置信度，"
        + "高于这个值就算人像。默认 0.5；调高会更保守（边缘可能被切掉），调低会更宽松（可能带上背景）。")
    public void Threshold(float value) {
        // Out-of-range values are clamped, not rejected: -0.3 becomes 0 and 1.7 becomes 1. At 0,
        // every pixel passes the >= test in compose and stays foreground.
        threshold = value < 0 ? 0 : (value > 1 ? 1 : value);
    }

    @SimpleProperty(category = PropertyCategory.BEHAVIOR)
    public float Threshold() {
        return threshold;
    }

    @SimpleProperty(category = PropertyCategory.BEHAVIOR, description = "是否正在处理。")
    public boolean Busy() {
        return busy;
    }

    // ----- 方法 -----

    @SimpleFunction(description = "抠出人像，背景变透明，输出 PNG。"
        + "image 可以是素材文件名、本地路径、file:// 或 content:// 地址。")
    public void ExtractPerson(String image) {
        // Colour and radius are unused in this mode, so placeholders are passed.
        run(image, "ExtractPerson", Mode.TRANSPARENT, 0, null, 0);
    }

    @SimpleFunction(description = "把背景换成纯色，输出 PNG。"
        + "color 用颜色块或 &HAARRGGBB 格式的数字。")
    public void ReplaceBackgroundWithColor(String image, int color) {
        // The colour is an ARGB int that compose writes directly into background pixels, so its
        // alpha byte carries through to the PNG.
        run(image, "ReplaceBackgroundWithColor", Mode.COLOR, color, null, 0);
    }

    @SimpleFunction(description = "把背景换成另一张图片，输出 PNG。背景图会被缩放到与原图一样大。")
    public void ReplaceBackgroundWithImage(String image, String backgroundImage) {
        run(image, "ReplaceBackgroundWithImage", Mode.IMAGE, 0, backgroundImage, 0);
    }

    @SimpleFunction(description = "把背景虚化（人像保持清晰），输出 PNG。"
        + "radius 是虚化强度，建议 8～25；太大很慢。")
    public void BlurBackground(String image, int radius) {
        // Radius is clamped to 1 through 40 before use: 0 becomes 1 and 60 becomes 40. A radius of
        // 40 gives an 81-pixel box in each blur pass.
        run(image, "BlurBackground", Mode.BLUR, 0, null, radius < 1 ? 1 : (radius > 40 ? 40 : radius));
    }

    @SimpleFunction(description = "清空本拓展生成的所有图片，返回删除的文件个数。")
    public int ClearCache() {
        File dir = outputDir();
        // Returns 0 when there is no storage base or the folder was never created.
        if (dir == null || !dir.exists()) {
            return 0;
        }
        File[] files = dir.listFiles();
        if (files == null) {
            return 0;
        }
        int count = 0;
        for (File file : files) {
            // Only regular files are counted, and only when delete succeeds; subfolders are left
            // in place.
            if (file.isFile() && file.delete()) {
                count++;
            }
        }
        return count;
    }

    // ----- 处理 -----

    private enum Mode {
        TRANSPARENT, COLOR, IMAGE, BLUR
    }

    private void run(final String image, final String op, final Mode mode, final int color,
                     final String backgroundImage, final int radius) {
        // Blank or whitespace-only paths are rejected before any permission request or thread
        // work.
        if (image == null || image.trim().isEmpty()) {
            fail(op, "图片路径不能为空。");
            return;
        }
        // Uses SegmentFailed directly instead of fail, because fail would clear busy and let a
        // second job start while the first one is still running.
        if (busy) {
            SegmentFailed(op, "正在处理，请稍后再试。");
            return;
        }
        // 需要时先请求读取图片的权限，授权后重新执行
        if (TiramisuUtil.requestImagePermissions(form, image, new PermissionResultHandler() {
            @Override
            public void HandlePermissionResponse(String permission, boolean granted) {
                if (granted) {
                    run(image, op, mode, color, backgroundImage, radius);
                } else {
                    fail(op, "没有读取图片的权限。");
                }
            }
        })) {
            return;
        }
        // Set only after both checks and the permission step pass, so a pending permission prompt
        // does not leave the component busy.
        busy = true;
        AsynchUtil.runAsynchronously(new Runnable() {
            @Override
            public void run() {
                try {
                    // Both bitmaps are decoded on the worker thread; a load error here lands in
                    // the outer catch and is reported through fail.
                    final Bitmap source = MediaUtil.getBitmapDrawable(form, image).getBitmap();
                    final Bitmap background = (mode == Mode.IMAGE)
                        ? MediaUtil.getBitmapDrawable(form, backgroundImage).getBitmap() : null;

                    // Rotation 0 tells ML Kit the bitmap is already upright.
                    InputImage input = InputImage.fromBitmap(source, 0);
                    ensureSegmenter().process(input)
                        .addOnSuccessListener(new OnSuccessListener<SegmentationMask>() {
                            @Override
                            public void onSuccess(final SegmentationMask mask) {
                                // Play Services Task listeners added without an executor run on
                                // the main thread, so the pixel work is moved back to a background
                                // thread.
                                AsynchUtil.runAsynchronously(new Runnable() {
                                    @Override
                                    public void run() {
                                        try {
                                            Bitmap out = compose(source, mask, mode, color, background, radius);
                                            final String path = savePng(out);
                                            // Cleared before the save result is checked, so a
                                            // failed save and a successful one both release the
                                            // component.
                                            busy = false;
                                            if (path == null) {
                                                fail(op, "结果图片保存失败。");
                                                return;
                                            }
                                            final int w = out.getWidth();
                                            final int h = out.getHeight();
                                            form.runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    GotResult(path, w, h);
                                                }
                                            });
                                        } catch (Exception e) {
                                            // Errors in compose or savePng, including missing
                                            // background pixels, end up here with the exception
                                            // message.
                                            fail(op, "合成失败：" + e.getMessage());
                                        }
                                    }
                                });
                            }
                        })
                        .addOnFailureListener(new OnFailureListener() {
                            @Override
                            public void onFailure(Exception e) {
                                // Segmenter failures arrive here, and fail forwards the message,
                                // which withInitCause can extend.
                                fail(op, e.getMessage());
                            }
                        });
                } catch (Exception e) {
                    fail(op, e.getMessage());
                }
            }
        });
    }

    /** 按置信度掩码合成最终图。 */
    private Bitmap compose(Bitmap source, SegmentationMask mask, Mode mode, int color, Bitmap background, int radius) {
        int w = source.getWidth();
        int h = source.getHeight();
        int mw = mask.getWidth();
        int mh = mask.getHeight();

        // 前景置信度；mask 尺寸可能与原图不同，按比例采样
        ByteBuffer buffer = mask.getBuffer();
        ((Buffer) buffer).rewind();

        // Reads the whole source as packed ARGB ints in row-major order, so the pixel at x, y is
        // at index y * w + x.
        int[] src = new int[w * h];
        source.getPixels(src, 0, w, 0, 0, w, h);

        // 背景像素：换图时按原图大小缩放
        int[] bg = null;
        // A background bitmap of any size is stretched to exactly w by h with filtering, so its
        // indices match src.
        if (mode == Mode.IMAGE && background != null) {
            Bitmap scaled = Bitmap.createScaledBitmap(background, w, h, true);
            bg = new int[w * h];
            scaled.getPixels(bg, 0, w, 0, 0, w, h);
            // createScaledBitmap can return the same object when the size already matches, and
            // that object must not be recycled here.
            if (scaled != background) {
                scaled.recycle();
            }
        } else if (mode == Mode.BLUR) {
            // Blur mode builds its background from the source photo, so the person stays sharp
            // over a blurred copy of the scene.
            bg = blur(src, w, h, radius);
        }

        // 读出掩码的置信度
        float[] conf = new float[mw * mh];
        // The buffer was rewound above, so reading starts at its first float. The loop stops early
        // if fewer than 4 bytes remain; unread entries stay 0.0 and count as background for any
        // threshold above 0.
        for (int i = 0; i < conf.length && buffer.remaining() >= 4; i++) {
            conf[i] = buffer.getFloat();
        }

        int[] out = new int[w * h];
        for (int y = 0; y < h; y++) {
            // Nearest-neighbour mapping from image row to mask row; the long cast keeps y * mh
            // from overflowing. For h = 1000, mh = 256 and y = 500, my = 128.
            int my = (mh == h) ? y : (int) ((long) y * mh / h);
            for (int x = 0; x < w; x++) {
                int mx = (mw == w) ? x : (int) ((long) x * mw / w);
                int idx = y * w + x;
                float alpha = conf[my * mw + mx];
                // Pixels at or above the threshold keep their original colour, including alpha;
                // only the rest are replaced.
                if (alpha >= threshold) {
                    out[idx] = src[idx];
                } else {
                    switch (mode) {
                        case TRANSPARENT:
                            // 0 is fully transparent black, which makes the background see-through
                            // in the PNG.
                            out[idx] = 0;
                            break;
                        case COLOR:
                            out[idx] = color;
                            break;
                        case IMAGE:
                        case BLUR:
                            // Falls back to transparent when an IMAGE request arrives with a null
                            // background bitmap.
                            out[idx] = (bg != null) ? bg[idx] : 0;
                            break;
                        default:
                            out[idx] = 0;
                    }
                }
            }
        }

        Bitmap result = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        result.setPixels(out, 0, w, 0, 0, w, h);
        return result;
    }

    // ----- 背景虚化：可分离盒式模糊（横向、纵向各一遍） -----

    private int[] blur(int[] pixels, int w, int h, int radius) {
        // Two separate passes of width 2r+1 give the same result as a square box of that size, at
        // per-pixel cost independent of radius.
        int[] tmp = new int[w * h];
        int[] out = new int[w * h];
        boxBlurHorizontal(pixels, tmp, w, h, radius);
        boxBlurVertical(tmp, out, w, h, radius);
        return out;
    }

    private void boxBlurHorizontal(int[] in, int[] out, int w, int h, int r) {
        // Each output channel is the integer mean over div samples; r = 2 gives div = 5.
        int div = r + r + 1;
        for (int y = 0; y < h; y++) {
            int row = y * w;
            int a = 0, rr = 0, g = 0, b = 0;
            // Seeds the running sums for x = 0; positions past the edge are clamped, so the edge
            // pixel repeats. For r = 2 the window is in[0] three times, then in[1] and in[2].
            for (int i = -r; i <= r; i++) {
                int c = in[row + clamp(i, 0, w - 1)];
                // Unsigned shift for alpha, because a signed shift would make alpha values of 128
                // and above negative.
                a += (c >>> 24);
                rr += (c >> 16) & 0xFF;
                g += (c >> 8) & 0xFF;
                b += c & 0xFF;
            }
            for (int x = 0; x < w; x++) {
                out[row + x] = ((a / div) << 24) | ((rr / div) << 16) | ((g / div) << 8) | (b / div);
                // Slides the window one step: adds the pixel entering at x+r+1 and removes the one
                // leaving at x-r. Indices are clamped, so edge pixels repeat at both ends.
                int addIdx = clamp(x + r + 1, 0, w - 1);
                int subIdx = clamp(x - r, 0, w - 1);
                int ca = in[row + addIdx], cs = in[row + subIdx];
                a += (ca >>> 24) - (cs >>> 24);
                rr += ((ca >> 16) & 0xFF) - ((cs >> 16) & 0xFF);
                g += ((ca >> 8) & 0xFF) - ((cs >> 8) & 0xFF);
                b += (ca & 0xFF) - (cs & 0xFF);
            }
        }
    }

    private void boxBlurVertical(int[] in, int[] out, int w, int h, int r) {
        int div = r + r + 1;
        // Same sliding-sum method as the horizontal pass, applied down each column with a stride
        // of w.
        for (int x = 0; x < w; x++) {
            int a = 0, rr = 0, g = 0, b = 0;
            for (int i = -r; i <= r; i++) {
                int c = in[clamp(i, 0, h - 1) * w + x];
                a += (c >>> 24);
                rr += (c >> 16) & 0xFF;
                g += (c >> 8) & 0xFF;
                b += c & 0xFF;
            }
            for (int y = 0; y < h; y++) {
                out[y * w + x] = ((a / div) << 24) | ((rr / div) << 16) | ((g / div) << 8) | (b / div);
                int addIdx = clamp(y + r + 1, 0, h - 1);
                int subIdx = clamp(y - r, 0, h - 1);
                int ca = in[addIdx * w + x], cs = in[subIdx * w + x];
                a += (ca >>> 24) - (cs >>> 24);
                rr += ((ca >> 16) & 0xFF) - ((cs >> 16) & 0xFF);
                g += ((ca >> 8) & 0xFF) - ((cs >> 8) & 0xFF);
                b += (ca & 0xFF) - (cs & 0xFF);
            }
        }
    }

    /**
     * Keeps a value within lo..hi: clamp(-2, 0, 9) is 0 and clamp(12, 0, 9) is 9.
     */
    private static int clamp(int v, int lo, int hi) {
        return v < lo ? lo : (v > hi ? hi : v);
    }

    // ----- 分割器 -----

    private Segmenter ensureSegmenter() {
        // Built once in single-image mode and reused by later calls until onDestroy clears it.
        if (segmenter == null) {
            segmenter = Segmentation.getClient(new SelfieSegmenterOptions.Builder()
                .setDetectorMode(SelfieSegmenterOptions.SINGLE_IMAGE_MODE)
                .build());
        }
        return segmenter;
    }

    // ----- 输出 -----

    private String savePng(Bitmap bitmap) {
        File dir = outputDir();
        // Fails with null when there is no storage base or the folder cannot be created.
        if (dir == null || !(dir.exists() || dir.mkdirs())) {
            return null;
        }
        // The name is taken from the current time in milliseconds.
        File target = new File(dir, "seg_" + System.currentTimeMillis() + ".png");
        OutputStream out = null;
        try {
            out = new FileOutputStream(target);
            // PNG output keeps the alpha channel that transparent mode relies on; the quality
            // value 100 has no effect on lossless PNG.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            out.flush();
            return target.getAbsolutePath();
        } catch (Exception e) {
            return null;
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (Exception ignored) {
                }
            }
        }
    }

    private File outputDir() {
        // Prefers app-specific external storage, which needs no permission, and falls back to
        // internal cache when that is unavailable.
        File base = form.getExternalFilesDir(null);
        if (base == null) {
            base = form.getCacheDir();
        }
        return base == null ? null : new File(base, OUTPUT_DIR);
    }

    private void fail(final String op, final String message) {
        // Cleared on the calling thread before the event is posted, so the app can start a new
        // request from its SegmentFailed handler.
        busy = false;
        form.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // A null message is turned into an empty string before the event is raised.
                SegmentFailed(op, message == null ? "" : message);
            }
        });
    }

    @Override
    public void onDestroy() {
        // Errors from close are ignored, so destruction continues even when closing fails.
        if (segmenter != null) {
            try {
                segmenter.close();
            } catch (Exception ignored) {
            }
            segmenter = null;
        }
    }

    // ----- 事件 -----

    @SimpleEvent(description = "处理完成。imagePath 是生成的 PNG 文件路径，"
        + "可以直接给「图像」组件的「图片」属性，或用「分享」组件发送。")
    public void GotResult(String imagePath, int width, int height) {
        // Always raised on the UI thread, because run posts it through runOnUiThread.
        EventDispatcher.dispatchEvent(this, "GotResult", imagePath, width, height);
    }

    @SimpleEvent(description = "处理失败。operation 是出错的方法名。")
    public void SegmentFailed(String operation, String errorMessage) {
        // The message passes through withInitCause, so any error raised while ML Kit
        // initialization has failed also carries that failure's cause.
        EventDispatcher.dispatchEvent(this, "SegmentFailed", operation, withInitCause(errorMessage));
    }
}
