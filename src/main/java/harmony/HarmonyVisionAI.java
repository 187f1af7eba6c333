/*
 * Runs on-device ML Kit vision jobs on pictures named by path and reports each result as a JSON
 * string through an event. Initialize registers the ML Kit components and sets the flag that
 * withImage checks. Each recognition block goes through withImage, which loads the bitmap on a
 * background thread and hands it to a job. The job starts an ML Kit task, and whenDone routes its
 * outcome to the block's event or to Error. Exceptions from loading, from the job or from building
 * the JSON all end in fail, which raises Error on the UI thread. Face comparison and subject
 * extraction also do their own pixel work on the detector results.
 */
package harmony;

import android.graphics.Bitmap;
import android.graphics.Rect;
import com.google.android.gms.tasks.Task;
import com.google.appinventor.components.annotations.DesignerComponent;
import com.google.appinventor.components.annotations.PropertyCategory;
import com.google.appinventor.components.annotations.SimpleEvent;
import com.google.appinventor.components.annotations.SimpleFunction;
import com.google.appinventor.components.annotations.SimpleObject;
import com.google.appinventor.components.annotations.SimpleProperty;
import com.google.appinventor.components.common.ComponentCategory;
import com.google.appinventor.components.runtime.AndroidNonvisibleComponent;
import com.google.appinventor.components.runtime.ComponentContainer;
import com.google.appinventor.components.runtime.EventDispatcher;
import com.google.appinventor.components.runtime.util.AsynchUtil;
import com.google.appinventor.components.runtime.util.MediaUtil;
import com.google.firebase.components.ComponentRegistrar;
import com.google.mlkit.common.internal.CommonComponentRegistrar;
import com.google.mlkit.common.sdkinternal.MlKitContext;
import com.google.mlkit.vision.common.InputImage;
import com.google.mlkit.vision.common.internal.VisionCommonRegistrar;
import com.google.mlkit.vision.face.Face;
import com.google.mlkit.vision.face.FaceDetection;
import com.google.mlkit.vision.face.FaceDetectorOptions;
import com.google.mlkit.vision.face.internal.FaceRegistrar;
import com.google.mlkit.vision.objects.DetectedObject;
import com.google.mlkit.vision.objects.ObjectDetection;
import com.google.mlkit.vision.objects.defaults.ObjectDetectorOptions;
import com.google.mlkit.vision.objects.defaults.internal.DefaultObjectsRegistrar;
import com.google.mlkit.vision.pose.PoseDetection;
import com.google.mlkit.vision.pose.PoseLandmark;
import com.google.mlkit.vision.pose.defaults.PoseDetectorOptions;
import com.google.mlkit.vision.pose.internal.PoseRegistrar;
import com.google.mlkit.vision.segmentation.Segmentation;
import com.google.mlkit.vision.segmentation.SegmentationMask;
import com.google.mlkit.vision.segmentation.internal.SegmentationRegistrar;
import com.google.mlkit.vision.segmentation.selfie.SelfieSegmenterOptions;
import com.google.mlkit.vision.text.Text;
import com.google.mlkit.vision.text.TextRecognition;
import com.google.mlkit.vision.text.chinese.ChineseTextRecognizerOptions;
import com.google.mlkit.vision.text.internal.TextRegistrar;
import com.google.mlkit.vision.vkp.VkpRegistrar;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Non-visible component for vision blocks, run through ML Kit's text recognition, object, face
 * and pose detection and selfie segmentation. Each recognition call reports its result through
 * the matching event below rather than by return value, and failures through Error.
 */
@DesignerComponent(
    category = ComponentCategory.HARMONYOS,
    description = "视觉AI组件，提供端侧离线视觉智能识别能力。" +
                  "支持文字识别(OCR)、目标检测、人脸检测与比对、骨骼检测、图像分割和主体提取。" +
                  "基于鸿蒙Core Vision Kit离线AI能力，无需联网。",
    iconName = "images/harmonyvisionai.png",
    nonVisible = true,
    version = 1)
@SimpleObject
public class HarmonyVisionAI extends AndroidNonvisibleComponent {

    /**
     * Set only by a successful Initialize and never cleared. withImage refuses to start a job
     * while it is false, but GetSupportedOCRLanguages and GetObjectTypeName work without it.
     */
    private boolean isInitialized = false;

    /** The coarse categories ML Kit's object detector reports, by their index, in Chinese. */
    private static final String[] OBJECT_TYPES = {"时尚用品", "食品", "家居用品", "地点", "植物"};
    /** What ML Kit's Chinese text recogniser reads: Chinese and Latin-script languages. */
    private static final String[][] OCR_LANGUAGES = {
        {"zh", "中文"}, {"en", "英语"}, {"fr", "法语"}, {"de", "德语"}, {"es", "西班牙语"},
        {"it", "意大利语"}, {"pt", "葡萄牙语"}};
    /** Faces whose pictures correlate at least this much count as the same person. */
    private static final double SAME_PERSON = 0.8;

    public HarmonyVisionAI(ComponentContainer container) {
        super(container.$form());
    }

    @SimpleProperty(
        description = "视觉AI引擎是否已初始化完成。",
        category = PropertyCategory.BEHAVIOR)
    public boolean IsInitialized() {
        return isInitialized;
    }

    @SimpleFunction(
        description = "初始化视觉AI引擎，在使用其他功能前必须先调用。")
    public void Initialize() {
        try {
            // The detector clients built below come from the components these registrars supply.
            // Catching Throwable rather than Exception turns errors such as class-loading failures
            // into an Error event, and leaves the flag false.
            MlKitContext.initializeIfNeeded(form.getApplicationContext(), Arrays.<ComponentRegistrar>asList(
                new CommonComponentRegistrar(),
                new VisionCommonRegistrar(),
                new TextRegistrar(),
                new DefaultObjectsRegistrar(),
                new VkpRegistrar(),
                new FaceRegistrar(),
                new PoseRegistrar(),
                new SegmentationRegistrar()));
        } catch (Throwable t) {
            Error("视觉AI引擎初始化失败：" + t);
            return;
        }
        // The flag is set before Initialized is raised, so a handler of that event can already
        // start recognition.
        isInitialized = true;
        Initialized();
    }

    /** One vision job on a loaded picture. */
    private interface Job {
        /**
         * bitmap is the decoded picture and image is the same picture wrapped for ML Kit. Subject
         * extraction and face comparison need the raw pixels; the other jobs only need the image.
         */
        void run(Bitmap bitmap, InputImage image) throws Exception;
    }

    /** Loads the picture off the UI thread and runs the job on it, once initialised. */
    private void withImage(final String imagePath, final Job job) {
        // This check runs on the caller's thread, so this Error is raised at once, before the
        // block returns.
        if (!isInitialized) {
            Error("视觉AI引擎未初始化，请先调用Initialize");
            return;
        }
        // Decoding the file and starting the detector happen off the UI thread. Only the task
        // listeners and fail bring results back.
        AsynchUtil.runAsynchronously(() -> {
            try {
                Bitmap bitmap = MediaUtil.getBitmapDrawable(form, imagePath).getBitmap();
                // Rotation 0 hands the picture to ML Kit exactly as stored, with no orientation
                // correction.
                job.run(bitmap, InputImage.fromBitmap(bitmap, 0));
            } catch (Exception e) {
                // Covers a path that cannot be decoded and any exception the job throws while
                // starting its task.
                fail(e);
            }
        });
    }

    private void fail(Exception e) {
        // An exception with no message falls back to its toString, so Error is never given null.
        final String message = e.getMessage() == null ? e.toString() : e.getMessage();
        // Error is a block event, so it is posted to the UI thread whichever thread failed.
        form.runOnUiThread(() -> Error(message));
    }

    /** Raises the event (through report) with the task's result, or Error when it fails. */
    private <T> void whenDone(Task<T> task, final Report<T> report) {
        // Listeners added without an executor run on the main thread, so report can raise its
        // event directly. JSON or IO exceptions thrown while building the result still reach Error
        // through fail.
        task.addOnSuccessListener(result -> {
            try {
                report.done(result);
            } catch (Exception e) {
                fail(e);
            }
        }).addOnFailureListener(this::fail);
    }

    private interface Report<T> {
        void done(T result) throws Exception;
    }

    /**
     * The edges are in the picture's pixel coordinates, as Rect keeps them, with right and bottom
     * exclusive. For example, a 10-wide box at x = 5 gives left 5 and right 15.
     */
    private static JSONObject bounds(Rect box) throws JSONException {
        return new JSONObject().put("left", box.left).put("top", box.top).put("right", box.right)
            .put("bottom", box.bottom);
    }

    @SimpleFunction(
        description = "识别图片中的文字，支持中英文混合识别。")
    public void RecognizeText(String imagePath) {
        // A new recogniser client is built for every call.
        withImage(imagePath, (bitmap, image) -> whenDone(
            TextRecognition.getClient(new ChineseTextRecognizerOptions.Builder().build()).process(image),
            (Text text) -> {
                // The result shape is {text, blocks:[{text, bounds, lines:[...]}]}. The top-level
                // text is the whole picture's text, and each block keeps its lines in the
                // recogniser's order.
                JSONArray blocks = new JSONArray();
                for (Text.TextBlock block : text.getTextBlocks()) {
                    JSONArray lines = new JSONArray();
                    for (Text.Line line : block.getLines()) {
                        lines.put(line.getText());
                    }
                    blocks.put(new JSONObject().put("text", block.getText())
                        .put("bounds", bounds(block.getBoundingBox())).put("lines", lines));
                }
                TextRecognized(new JSONObject().put("text", text.getText()).put("blocks", blocks).toString());
            }));
    }

    @SimpleFunction(
        description = "获取文字识别(OCR)支持的语言列表。")
    public void GetSupportedOCRLanguages() {
        // Built from the fixed table with no engine call, so it works before Initialize and raises
        // LanguagesReceived before this block returns.
        JSONArray languages = new JSONArray();
        try {
            for (String[] language : OCR_LANGUAGES) {
                languages.put(new JSONObject().put("code", language[0]).put("name", language[1]));
            }
        } catch (JSONException e) {
            Error(e.getMessage());
            return;
        }
        LanguagesReceived(languages.toString());
    }

    @SimpleFunction(
        description = "检测图片中的物体，返回位置和类别信息。")
    public void DetectObjects(String imagePath) {
        // Single-image mode with several objects and classification on. Every object gets bounds;
        // only classified objects get the type fields.
        withImage(imagePath, (bitmap, image) -> whenDone(
            ObjectDetection.getClient(new ObjectDetectorOptions.Builder()
                .setDetectorMode(ObjectDetectorOptions.SINGLE_IMAGE_MODE)
                .enableMultipleObjects().enableClassification().build()).process(image),
            (List<DetectedObject> objects) -> {
                JSONArray list = new JSONArray();
                for (DetectedObject o : objects) {
                    JSONObject item = new JSONObject().put("bounds", bounds(o.getBoundingBox()));
                    if (!o.getLabels().isEmpty()) {
                        // Only the first label is reported. An object with no label gets bounds
                        // alone, so handlers must not expect typeId on every item.
                        DetectedObject.Label label = o.getLabels().get(0);
                        // typeName is looked up in OBJECT_TYPES by the label's index. For example,
                        // index 1 gives 食品, and an index outside the table gives "".
                        item.put("typeId", label.getIndex()).put("typeName", GetObjectTypeName(label.getIndex()))
                            .put("label", label.getText()).put("confidence", label.getConfidence());
                    }
                    list.put(item);
                }
                // count equals the length of objects, and is 0 when nothing was found.
                ObjectsDetected(new JSONObject().put("objects", list).put("count", list.length()).toString());
            }));
    }

    @SimpleFunction(
        description = "根据类型ID获取目标检测的物体类别名称。")
    public String GetObjectTypeName(int typeId) {
        // An id the detector does not report has no name: "".
        return typeId >= 0 && typeId < OBJECT_TYPES.length ? OBJECT_TYPES[typeId] : "";
    }

    @SimpleFunction(
        description = "从图片中提取主体目标，支持多主体提取。")
    public void ExtractSubject(String imagePath, final int maxSubjects) {
        // The segmenter gives a per-pixel foreground confidence, and subjects turns it into
        // cut-out files. That work runs inside the report, so IO or JSON failures still reach
        // Error.
        withImage(imagePath, (bitmap, image) -> whenDone(
            Segmentation.getClient(new SelfieSegmenterOptions.Builder()
                .setDetectorMode(SelfieSegmenterOptions.SINGLE_IMAGE_MODE).build()).process(image),
            (SegmentationMask mask) -> SubjectExtracted(subjects(bitmap, mask, maxSubjects))));
    }

    /**
     * The foreground of the mask (confidence at least 0.5) split into its connected regions, the
     * largest maxSubjects of them, each written as a PNG of the picture cut out on transparency.
     */
    private String subjects(Bitmap bitmap, SegmentationMask mask, int maxSubjects)
            throws IOException, JSONException {
        int w = mask.getWidth();
        int h = mask.getHeight();
        // The mask holds one float per pixel in native byte order, row by row. Pixel (x, y) is at
        // index y * w + x, the same indexing that region uses.
        FloatBuffer confidence = mask.getBuffer().order(ByteOrder.nativeOrder()).asFloatBuffer();
        // region holds 0 for pixels not yet visited or in the background, and otherwise the
        // 1-based id of the foreground region the pixel joined.
        int[] region = new int[w * h];
        List<int[]> regions = new ArrayList<>();
        // One queue serves every flood fill. Each pixel is marked before it is enqueued, so no
        // pixel enters twice and w * h slots always suffice.
        int[] queue = new int[w * h];
        // Scanning in row order, each foreground pixel not yet in a region seeds a new
        // breadth-first fill over its four neighbours.
        for (int start = 0; start < w * h; start++) {
            if (region[start] != 0 || confidence.get(start) < 0.5f) {
                continue;
            }
            int id = regions.size() + 1;
            // The box layout is minX, minY, maxX, maxY, pixel count, region id. For example, a
            // start at index 23 with w = 10 begins at x 3, y 2.
            int[] box = {start % w, start / w, start % w, start / w, 0, id};
            int head = 0;
            int tail = 0;
            queue[tail++] = start;
            region[start] = id;
            while (head < tail) {
                int p = queue[head++];
                int x = p % w;
                int y = p / w;
                box[0] = Math.min(box[0], x);
                box[1] = Math.min(box[1], y);
                box[2] = Math.max(box[2], x);
                box[3] = Math.max(box[3], y);
                box[4]++;
                // Order is left, right, up, down. An edge pixel gets -1 for the missing neighbour,
                // so the fill never wraps onto the next row.
                int[] next = {x > 0 ? p - 1 : -1, x < w - 1 ? p + 1 : -1, y > 0 ? p - w : -1, y < h - 1 ? p + w : -1};
                for (int q : next) {
                    if (q >= 0 && region[q] == 0 && confidence.get(q) >= 0.5f) {
                        region[q] = id;
                        queue[tail++] = q;
                    }
                }
            }
            regions.add(box);
        }
        // Regions are sorted largest first by pixel count. List.sort is stable, so ties keep their
        // scan order.
        regions.sort((a, b) -> b[4] - a[4]);
        // The picture is rescaled to the mask's size so that box and region coordinates index it
        // directly. The reported bounds are therefore in mask pixels.
        Bitmap picture = Bitmap.createScaledBitmap(bitmap, w, h, true);
        File dir = new File(form.getCacheDir(), "HarmonyVisionAI");
        dir.mkdirs();
        JSONArray list = new JSONArray();
        // Takes the first maxSubjects regions, clamped to 0..regions.size(). For example, 5
        // regions with maxSubjects 2 give the two largest, and 0 or a negative value gives none.
        for (int[] box : regions.subList(0, Math.max(0, Math.min(maxSubjects, regions.size())))) {
            int bw = box[2] - box[0] + 1;
            int bh = box[3] - box[1] + 1;
            int[] pixels = new int[bw * bh];
            // Copies only the region's bounding box. For example, a box spanning x 3..7 gives bw
            // 5.
            picture.getPixels(pixels, 0, bw, box[0], box[1], bw, bh);
            for (int y = 0; y < bh; y++) {
                for (int x = 0; x < bw; x++) {
                    // Pixels in the box that belong to another region or to the background become
                    // 0, fully transparent, so only this region is cut out.
                    if (region[(box[1] + y) * w + box[0] + x] != box[5]) {
                        pixels[y * bw + x] = 0;
                    }
                }
            }
            // The time plus the list index keeps file names distinct within one call and across
            // calls.
            File file = new File(dir, "subject_" + System.currentTimeMillis() + "_" + list.length() + ".png");
            try (OutputStream out = new FileOutputStream(file)) {
                Bitmap.createBitmap(pixels, bw, bh, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            list.put(new JSONObject().put("path", file.getAbsolutePath()).put("area", box[4])
                .put("bounds", bounds(new Rect(box[0], box[1], box[2] + 1, box[3] + 1))));
        }
        return new JSONObject().put("subjects", list).put("count", list.length()).toString();
    }

    @SimpleFunction(
        description = "检测图片中人物的骨骼关键点。")
    public void DetectSkeleton(String imagePath) {
        withImage(imagePath, (bitmap, image) -> whenDone(
            PoseDetection.getClient(new PoseDetectorOptions.Builder()
                .setDetectorMode(2).build()).process(image), // ML Kit's single-image mode
            pose -> {
                // Each landmark contributes its 3D position and in-frame likelihood. type is the
                // ML Kit landmark constant as an int.
                JSONArray points = new JSONArray();
                for (PoseLandmark landmark : pose.getAllPoseLandmarks()) {
                    points.put(new JSONObject().put("type", landmark.getLandmarkType())
                        .put("x", landmark.getPosition3D().getX()).put("y", landmark.getPosition3D().getY())
                        .put("z", landmark.getPosition3D().getZ())
                        .put("inFrameLikelihood", landmark.getInFrameLikelihood()));
                }
                // The task yields a single pose, so personCount is 1 whenever any landmark was
                // found and 0 otherwise.
                SkeletonDetected(new JSONObject().put("keypoints", points)
                    .put("personCount", points.length() == 0 ? 0 : 1).toString());
            }));
    }

    /**
     * Accurate mode with classification, so smiling and eye-open probabilities are computed.
     * DetectFaces and CompareFaces both use this detector.
     */
    private static Task<List<Face>> detectFaces(InputImage image) {
        return FaceDetection.getClient(new FaceDetectorOptions.Builder()
            .setPerformanceMode(FaceDetectorOptions.PERFORMANCE_MODE_ACCURATE)
            .setClassificationMode(FaceDetectorOptions.CLASSIFICATION_MODE_ALL).build()).process(image);
    }

    @SimpleFunction(
        description = "检测图片中的人脸，返回人脸位置和特征信息。")
    public void DetectFaces(String imagePath) {
        withImage(imagePath, (bitmap, image) -> whenDone(detectFaces(image), (List<Face> faces) -> {
            JSONArray list = new JSONArray();
            for (Face face : faces) {
                list.put(new JSONObject().put("bounds", bounds(face.getBoundingBox()))
                    .put("headEulerAngleX", face.getHeadEulerAngleX())
                    .put("headEulerAngleY", face.getHeadEulerAngleY())
                    .put("headEulerAngleZ", face.getHeadEulerAngleZ())
                    .put("smilingProbability", orNull(face.getSmilingProbability()))
                    .put("leftEyeOpenProbability", orNull(face.getLeftEyeOpenProbability()))
                    .put("rightEyeOpenProbability", orNull(face.getRightEyeOpenProbability())));
            }
            FacesDetected(new JSONObject().put("faces", list).put("count", list.length()).toString());
        }));
    }

    /**
     * org.json drops a key that is put with null. A missing probability is therefore written as
     * JSON null, so every face keeps the same keys.
     */
    private static Object orNull(Float value) {
        return value == null ? JSONObject.NULL : value;
    }

    @SimpleFunction(
        description = "比对两张图片中的人脸相似度。")
    public void CompareFaces(String imagePath1, final String imagePath2) {
        // The first picture is searched before the second is loaded. If it has no face,
        // largestFace throws, and Error is raised without loading the second picture.
        withImage(imagePath1, (bitmap1, image1) -> whenDone(detectFaces(image1), (List<Face> faces1) -> {
            final Bitmap face1 = largestFace(bitmap1, faces1, 1);
            // This nested withImage runs from the first task's listener. It loads the second
            // picture on another background thread and checks initialisation again.
            withImage(imagePath2, (bitmap2, image2) -> whenDone(detectFaces(image2), (List<Face> faces2) -> {
                double similarity = similarity(face1, largestFace(bitmap2, faces2, 2));
                // For example, a similarity of 0.85 gives isSamePerson true, and 0.79 gives false.
                FacesCompared(new JSONObject().put("similarity", similarity)
                    .put("isSamePerson", similarity >= SAME_PERSON).toString());
            }));
        }));
    }

    /** The picture of the largest face found, scaled to 32 x 32. */
    private static Bitmap largestFace(Bitmap bitmap, List<Face> faces, int which) throws IOException {
        Rect best = null;
        for (Face face : faces) {
            // The box is copied because intersect clips it in place. A face reaching past the
            // picture's edge is measured by its visible part, and a face wholly outside is
            // skipped.
            Rect box = new Rect(face.getBoundingBox());
            if (box.intersect(0, 0, bitmap.getWidth(), bitmap.getHeight())
                    && (best == null || box.width() * box.height() > best.width() * best.height())) {
                best = box;
            }
        }
        if (best == null) {
            // which only names the picture, 1 or 2, in the message.
            throw new IOException("图片" + which + "中未检测到人脸");
        }
        // Both faces end up 32 x 32 whatever their size, and similarity reads exactly that grid.
        return Bitmap.createScaledBitmap(
            Bitmap.createBitmap(bitmap, best.left, best.top, best.width(), best.height()), 32, 32, true);
    }

    /** How alike two face pictures are: the correlation of their grey levels, from 0 to 1. */
    private static double similarity(Bitmap a, Bitmap b) {
        int[] pa = new int[32 * 32];
        int[] pb = new int[32 * 32];
        a.getPixels(pa, 0, 32, 0, 0, 32, 32);
        b.getPixels(pb, 0, 32, 0, 0, 32, 32);
        double[] ga = grey(pa);
        double[] gb = grey(pb);
        double ab = 0;
        double aa = 0;
        double bb = 0;
        for (int i = 0; i < ga.length; i++) {
            ab += ga[i] * gb[i];
            aa += ga[i] * ga[i];
            bb += gb[i] * gb[i];
        }
        // This is the Pearson correlation of the mean-removed grey levels. A flat picture has zero
        // variance: two flat faces score 1 and one flat face scores 0. Negative correlation is
        // clamped, so a face compared with its negative gives 0, not -1.
        double correlation = aa == 0 || bb == 0 ? (aa == bb ? 1 : 0) : ab / Math.sqrt(aa * bb);
        return Math.max(0, correlation);
    }

    /** Grey levels less their mean. */
    private static double[] grey(int[] pixels) {
        double[] g = new double[pixels.length];
        double mean = 0;
        for (int i = 0; i < pixels.length; i++) {
            int p = pixels[i];
            // Luma uses the BT.601 weights on red, green and blue, ignoring alpha. The weights sum
            // to 1, so pure white gives 255.
            g[i] = 0.299 * ((p >> 16) & 0xFF) + 0.587 * ((p >> 8) & 0xFF) + 0.114 * (p & 0xFF);
            // The mean is built by adding g / n for each pixel instead of dividing a total at the
            // end.
            mean += g[i] / pixels.length;
        }
        for (int i = 0; i < g.length; i++) {
            // Subtracting the mean makes the correlation ignore overall brightness. The same face
            // lit brighter by a constant still scores 1.
            g[i] -= mean;
        }
        return g;
    }

    // Events

    @SimpleEvent(description = "视觉AI引擎初始化完成时触发。")
    public void Initialized() {
        EventDispatcher.dispatchEvent(this, "Initialized");
    }

    @SimpleEvent(description = "文字识别完成时触发，返回识别结果。")
    public void TextRecognized(String resultJson) {
        EventDispatcher.dispatchEvent(this, "TextRecognized", resultJson);
    }

    @SimpleEvent(description = "OCR支持语言列表获取完成时触发。")
    public void LanguagesReceived(String languagesJson) {
        EventDispatcher.dispatchEvent(this, "LanguagesReceived", languagesJson);
    }

    @SimpleEvent(description = "目标检测完成时触发，返回检测到的物体信息。")
    public void ObjectsDetected(String resultJson) {
        EventDispatcher.dispatchEvent(this, "ObjectsDetected", resultJson);
    }

    @SimpleEvent(description = "图像主体提取完成时触发，返回提取结果。")
    public void SubjectExtracted(String resultJson) {
        EventDispatcher.dispatchEvent(this, "SubjectExtracted", resultJson);
    }

    @SimpleEvent(description = "骨骼检测完成时触发，返回关键点信息。")
    public void SkeletonDetected(String resultJson) {
        EventDispatcher.dispatchEvent(this, "SkeletonDetected", resultJson);
    }

    @SimpleEvent(description = "人脸检测完成时触发，返回人脸位置和特征信息。")
    public void FacesDetected(String resultJson) {
        EventDispatcher.dispatchEvent(this, "FacesDetected", resultJson);
    }

    @SimpleEvent(description = "人脸比对完成时触发，返回相似度结果。")
    public void FacesCompared(String resultJson) {
        EventDispatcher.dispatchEvent(this, "FacesCompared", resultJson);
    }

    /**
     * Raised in two ways: at once from the calling block (not initialised, JSON failure), and
     * later on the UI thread through fail. The event text alone is what tells the failures apart.
     */
    @SimpleEvent(description = "发生错误时触发，返回错误信息。")
    public void Error(String errorMessage) {
        EventDispatcher.dispatchEvent(this, "Error", errorMessage);
    }
}
