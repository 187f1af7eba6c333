/*
 * Wraps ML Kit face detection as an App Inventor non-visible component. An image given as a path
 * or as Base64 text is decoded to a bitmap on a background thread and handed to a detector built
 * from the current property values. The faces found are turned into JSON and reported through
 * DetectionSuccess, and every error route ends in DetectionFailed. The busy flag is shared by the
 * calling thread, the worker and the ML Kit callbacks: it is set before the worker starts and is
 * cleared by the success callback or by fail. ML Kit registration is attempted from the
 * constructor, and a recorded init error is appended to failure messages for as long as ML Kit is
 * not ready.
 */
package cn.telralix.MLKit.FaceDetector;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PointF;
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
import com.google.mlkit.vision.face.Face;
import com.google.mlkit.vision.face.FaceContour;
import com.google.mlkit.vision.face.FaceDetection;
import com.google.mlkit.vision.face.FaceDetector;
import com.google.mlkit.vision.face.FaceDetectorOptions;
import com.google.mlkit.vision.face.FaceLandmark;
import com.google.mlkit.vision.face.internal.FaceRegistrar;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * ML Kit 人脸检测拓展。
 */
@DesignerComponent(
    version = 1,
    versionName = "0.1",
    description = "ML Kit 离线人脸检测测试拓展。使用捆绑模型，打包后可离线检测图片中的人脸。",
    category = ComponentCategory.EXTENSION,
    nonVisible = true,
    iconName = "aiwebres/icon.png",
    androidMinSdk = 23)
@SimpleObject(external = true)
@UsesPermissions(permissionNames = "android.permission.READ_EXTERNAL_STORAGE")
@UsesLibraries(libraries =
    "face-detection-16.1.7-armonly.aar," +
    "play-services-mlkit-face-detection-17.1.0.aar," +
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
public class MLKitFaceDetector extends AndroidNonvisibleComponent implements Component {

  /**
   * Supplies the application context, permission requests, image loading and the UI thread that
   * failure events are posted to.
   */
  private final Form form;

  /**
   * Set just before a worker starts and reset by the success callback or by fail; while it is
   * true, new Detect calls are refused with DetectionFailed.
   */
  private boolean busy = false;
  /**
   * The option fields are read only by buildOptions when a detection starts, so a change affects
   * the next detection, not one already running.
   */
  private boolean accurateMode = false;
  private boolean landmarks = false;
  private boolean contours = false;
  private boolean classifications = true;
  private boolean tracking = false;
  /**
   * Ratio passed to setMinFaceSize; the setter keeps it within 0 to 1.
   */
  private float minFaceSize = 0.1f;

  // ML Kit 在进程内只初始化一次；失败原因保留下来，附到报错事件的文本里。
  private static volatile boolean mlKitReady = false;
  /**
   * No text here means no failure was recorded, and withInitCause then leaves messages unchanged.
   */
  private static volatile String mlKitInitError = "";

  /**
   * Initialization failures are caught inside ensureMlKitInitialized, so the component is still
   * created and the cause shows up later in DetectionFailed text.
   */
  public MLKitFaceDetector(ComponentContainer container) {
    super(container.$form());
    form = container.$form();
    ensureMlKitInitialized();
  }

  /**
   * Follows the cause chain to its deepest exception and returns its class name plus any message.
   * Example: a RuntimeException wrapping an IllegalStateException with message "x" yields
   * "java.lang.IllegalStateException: x".
   */
  private static String describeThrowable(Throwable t) {
    Throwable root = t;
    int guard = 0;
    // The self-cause test and the cap of eight steps (guard 0 to 7) stop the loop on a cyclic
    // cause chain.
    while (root.getCause() != null && root.getCause() != root && guard++ < 8) {
      root = root.getCause();
    }
    String msg = root.getMessage();
    return root.getClass().getName() + (msg == null || msg.length() == 0 ? "" : ": " + msg);
  }

  // 把初始化错误附到事件报错文本上，让使用方弹窗里自己看到真因。
  private String withInitCause(String message) {
    // A null message becomes empty first, so the result never starts with the text "null".
    if (message == null) {
      message = "";
    }
    // Only appends when ML Kit is not ready and a cause was recorded.
    if (!mlKitReady && mlKitInitError.length() != 0) {
      return message + "【ML Kit 初始化失败：" + mlKitInitError
          + "。打包 APK 请确认该拓展已导入并重新打包；AI 伴侣联机需用最新版伴侣】";
    }
    return message;
  }

  private void ensureMlKitInitialized() {
    // Fast path once any instance has succeeded; volatile makes a flag written on one thread
    // visible to others.
    if (mlKitReady) {
      return;
    }
    // Catches Throwable, so errors such as NoClassDefFoundError are recorded as well as exceptions
    // instead of escaping the constructor.
    try {
      MlKitContext.initializeIfNeeded(form.getApplicationContext(),
          Arrays.<ComponentRegistrar>asList(
              new CommonComponentRegistrar(),
              new VisionCommonRegistrar(),
              new FaceRegistrar()));
      // Set only after initializeIfNeeded returns normally.
      mlKitReady = true;
    } catch (Throwable t) {
      mlKitInitError = describeThrowable(t);
      Log.w("MLKitFaceDetector", "MlKit 初始化失败", t);
    }
  }

  @SimpleProperty(category = PropertyCategory.BEHAVIOR, description = "是否正在检测。")
  public boolean Busy() {
    return busy;
  }

  /**
   * Setters only store the flag; buildOptions applies it at the next detection.
   */
  @DesignerProperty(defaultValue = "False", editorType = "boolean")
  @SimpleProperty(description = "是否使用准确模式。假为快速模式，真为准确模式。")
  public void AccurateMode(boolean value) {
    accurateMode = value;
  }

  @SimpleProperty(category = PropertyCategory.BEHAVIOR)
  public boolean AccurateMode() {
    return accurateMode;
  }

  @DesignerProperty(defaultValue = "False", editorType = "boolean")
  @SimpleProperty(description = "是否检测人脸特征点。")
  public void Landmarks(boolean value) {
    landmarks = value;
  }

  @SimpleProperty(category = PropertyCategory.BEHAVIOR)
  public boolean Landmarks() {
    return landmarks;
  }

  @DesignerProperty(defaultValue = "False", editorType = "boolean")
  @SimpleProperty(description = "是否检测人脸轮廓。")
  public void Contours(boolean value) {
    contours = value;
  }

  @SimpleProperty(category = PropertyCategory.BEHAVIOR)
  public boolean Contours() {
    return contours;
  }

  @DesignerProperty(defaultValue = "True", editorType = "boolean")
  @SimpleProperty(description = "是否返回微笑、睁眼等分类概率。")
  public void Classifications(boolean value) {
    classifications = value;
  }

  @SimpleProperty(category = PropertyCategory.BEHAVIOR)
  public boolean Classifications() {
    return classifications;
  }

  @DesignerProperty(defaultValue = "False", editorType = "boolean")
  @SimpleProperty(description = "是否启用人脸跟踪。")
  public void Tracking(boolean value) {
    tracking = value;
  }

  @SimpleProperty(category = PropertyCategory.BEHAVIOR)
  public boolean Tracking() {
    return tracking;
  }

  @DesignerProperty(defaultValue = "0.1", editorType = "float")
  @SimpleProperty(description = "最小人脸尺寸，范围 0 到 1。")
  public void MinFaceSize(float value) {
    // Clamps into range. Example: 1.5 becomes 1, -0.2 becomes 0, and 0.3 is kept.
    if (value < 0) {
      value = 0;
    } else if (value > 1) {
      value = 1;
    }
    minFaceSize = value;
  }

  @SimpleProperty(category = PropertyCategory.BEHAVIOR)
  public float MinFaceSize() {
    return minFaceSize;
  }

  @SimpleFunction(description = "检测图片文件中的人脸。参数可以是资源文件、file://、content:// 或本地路径。")
  public void DetectFromFile(final String path) {
    // A blank or whitespace-only path is reported through fail, which posts the event to the UI
    // thread.
    if (path == null || path.trim().isEmpty()) {
      fail("DetectFromFile", "图片路径不能为空。");
      return;
    }
    // Reports directly and leaves busy unchanged, so the running detection keeps its claim.
    if (busy) {
      DetectionFailed("DetectFromFile", "正在检测，请稍后再试。");
      return;
    }
    // When this returns true the call stops here, and any detection comes from the handler. On
    // grant it calls DetectFromFile again with the same path, repeating every check; on denial it
    // reports through fail.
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

    // Set on the calling thread before the worker starts, so a call made right after this one
    // already sees it.
    busy = true;
    AsynchUtil.runAsynchronously(new Runnable() {
      public void run() {
        try {
          // Any exception while loading the image is caught below, and fail turns a null message
          // into empty text.
          Bitmap bitmap = MediaUtil.getBitmapDrawable(form, path).getBitmap();
          // Rotation 0 passes the bitmap as it is; runDetector returns once the task is queued,
          // and busy stays true until a callback fires.
          runDetector(InputImage.fromBitmap(bitmap, 0), "DetectFromFile");
        } catch (Exception e) {
          fail("DetectFromFile", e.getMessage());
        }
      }
    });
  }

  @SimpleFunction(description = "检测 Base64 图片中的人脸。支持纯 Base64 或 data:image/...;base64, 前缀。")
  public void DetectFromBase64(final String base64) {
    if (base64 == null || base64.trim().isEmpty()) {
      fail("DetectFromBase64", "Base64 图片不能为空。");
      return;
    }
    if (busy) {
      DetectionFailed("DetectFromBase64", "正在检测，请稍后再试。");
      return;
    }

    busy = true;
    AsynchUtil.runAsynchronously(new Runnable() {
      public void run() {
        try {
          // Strips a data-URI header. Example: "data:image/png;base64,XYZ" becomes "XYZ". Text
          // with a comma that does not start with "data:" is decoded whole.
          String data = base64.trim();
          int comma = data.indexOf(',');
          if (data.startsWith("data:") && comma >= 0) {
            data = data.substring(comma + 1);
          }
          // Base64.decode throws IllegalArgumentException on malformed input, and that lands in
          // the catch below.
          byte[] bytes = Base64.decode(data, Base64.DEFAULT);
          InputStream inputStream = new ByteArrayInputStream(bytes);
          Bitmap bitmap = BitmapFactory.decodeStream(inputStream);
          // decodeStream yields null for bytes that are not a decodable image; throwing sends that
          // case through the same fail path with a readable message.
          if (bitmap == null) {
            throw new IllegalArgumentException("Base64 不是有效图片。");
          }
          runDetector(InputImage.fromBitmap(bitmap, 0), "DetectFromBase64");
        } catch (Exception e) {
          fail("DetectFromBase64", e.getMessage());
        }
      }
    });
  }

  /**
   * Maps each flag to the matching ML Kit mode constant; enableTracking is called only when
   * tracking is on.
   */
  private FaceDetectorOptions buildOptions() {
    FaceDetectorOptions.Builder builder = new FaceDetectorOptions.Builder()
        .setPerformanceMode(accurateMode ? FaceDetectorOptions.PERFORMANCE_MODE_ACCURATE
            : FaceDetectorOptions.PERFORMANCE_MODE_FAST)
        .setLandmarkMode(landmarks ? FaceDetectorOptions.LANDMARK_MODE_ALL
            : FaceDetectorOptions.LANDMARK_MODE_NONE)
        .setContourMode(contours ? FaceDetectorOptions.CONTOUR_MODE_ALL
            : FaceDetectorOptions.CONTOUR_MODE_NONE)
        .setClassificationMode(classifications ? FaceDetectorOptions.CLASSIFICATION_MODE_ALL
            : FaceDetectorOptions.CLASSIFICATION_MODE_NONE)
        .setMinFaceSize(minFaceSize);
    if (tracking) {
      builder.enableTracking();
    }
    return builder.build();
  }

  private void runDetector(InputImage image, final String operation) {
    // A new client is created per detection, so the options reflect the property values at this
    // moment.
    FaceDetector detector = FaceDetection.getClient(buildOptions());
    detector.process(image)
        .addOnSuccessListener(new OnSuccessListener<List<Face>>() {
          @Override
          public void onSuccess(List<Face> faces) {
            // Cleared before the event is raised, so a DetectionSuccess handler can start the next
            // detection right away.
            busy = false;
            // The count comes from the list itself, so it stays correct even when toJson returns
            // its empty fallback.
            DetectionSuccess(toJson(faces), faces.size());
          }
        })
        .addOnFailureListener(new OnFailureListener() {
          @Override
          public void onFailure(Exception e) {
            // fail resets busy and posts the event with the operation name passed in by the
            // caller.
            fail(operation, e.getMessage());
          }
        });
  }

  /**
   * The output is a JSON object with "faces" and "faceCount". A face carries "landmarks"
   * ([{"type":..,"x":..,"y":..}]) while Landmarks is on and "contours"
   * ([{"type":..,"points":[{"x":..,"y":..}]}]) while Contours is on. Any JSON error collapses the
   * result to an empty list with a count of 0, while the faceCount argument of the event still
   * carries the real number of faces.
   */
  private String toJson(List<Face> faces) {
    try {
      JSONArray faceArray = new JSONArray();
      for (Face face : faces) {
        JSONObject item = new JSONObject();
        // The bounding box is written as four integer edges.
        Rect box = face.getBoundingBox();
        JSONObject bounds = new JSONObject();
        bounds.put("left", box.left);
        bounds.put("top", box.top);
        bounds.put("right", box.right);
        bounds.put("bottom", box.bottom);
        item.put("bounds", bounds);
        item.put("headEulerAngleX", face.getHeadEulerAngleX());
        item.put("headEulerAngleY", face.getHeadEulerAngleY());
        item.put("headEulerAngleZ", face.getHeadEulerAngleZ());
        // These probabilities are null when classification is off, and safeFloat maps them to JSON
        // null so the keys are always present.
        item.put("smilingProbability", safeFloat(face.getSmilingProbability()));
        item.put("leftEyeOpenProbability", safeFloat(face.getLeftEyeOpenProbability()));
        item.put("rightEyeOpenProbability", safeFloat(face.getRightEyeOpenProbability()));
        // The tracking id is null unless tracking was enabled, and it is then written as JSON
        // null.
        item.put("trackingId", face.getTrackingId() == null ? JSONObject.NULL : face.getTrackingId());
        if (landmarks) {
          JSONArray landmarkArray = new JSONArray();
          for (FaceLandmark landmark : face.getAllLandmarks()) {
            JSONObject point = pointToJson(landmark.getPosition());
            // The type is ML Kit's integer landmark constant, stored as a number.
            point.put("type", landmark.getLandmarkType());
            landmarkArray.put(point);
          }
          item.put("landmarks", landmarkArray);
        }
        if (contours) {
          JSONArray contourArray = new JSONArray();
          for (FaceContour contour : face.getAllContours()) {
            JSONArray points = new JSONArray();
            for (PointF p : contour.getPoints()) {
              points.put(pointToJson(p));
            }
            JSONObject line = new JSONObject();
            // The type is ML Kit's integer contour constant; points keep their order from
            // getPoints.
            line.put("type", contour.getFaceContourType());
            line.put("points", points);
            contourArray.put(line);
          }
          item.put("contours", contourArray);
        }
        faceArray.put(item);
      }
      JSONObject result = new JSONObject();
      result.put("faces", faceArray);
      result.put("faceCount", faces.size());
      return result.toString();
    } catch (Exception e) {
      // Fixed fallback, also used when a coordinate is NaN or infinite, because JSONObject.put
      // rejects such doubles.
      return "{\"faces\":[],\"faceCount\":0}";
    }
  }

  /**
   * Declares Exception because JSONObject.put throws JSONException for NaN or infinite values;
   * toJson catches it.
   */
  private JSONObject pointToJson(PointF p) throws Exception {
    JSONObject point = new JSONObject();
    point.put("x", p.x);
    point.put("y", p.y);
    return point;
  }

  /**
   * Returns Object so that either the Float or JSONObject.NULL fits put(String, Object).
   */
  private Object safeFloat(Float value) {
    return value == null ? JSONObject.NULL : value;
  }

  /**
   * Called from the worker, from ML Kit callbacks and from the caller's thread. It clears busy at
   * once on the current thread, then raises the event on the UI thread.
   */
  private void fail(String operation, final String message) {
    busy = false;
    form.runOnUiThread(new Runnable() {
      public void run() {
        // Null messages, for example from an exception without a message, become empty text.
        DetectionFailed(operation, message == null ? "" : message);
      }
    });
  }

  @SimpleEvent(description = "人脸检测成功。resultJson 为 JSON 文本，faceCount 为人脸数量。")
  public void DetectionSuccess(String resultJson, int faceCount) {
    // Raised from the ML Kit success listener with the JSON text and the face count.
    EventDispatcher.dispatchEvent(this, "DetectionSuccess", resultJson, faceCount);
  }

  @SimpleEvent(description = "人脸检测失败。")
  public void DetectionFailed(String operation, String errorMessage) {
    // Every failure text passes through withInitCause, so an ML Kit initialization error is
    // visible in the event itself.
    EventDispatcher.dispatchEvent(this, "DetectionFailed", operation, withInitCause(errorMessage));
  }
}
