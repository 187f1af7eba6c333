/*
 * Base for a non-visible video-recording component. At construction it records the first
 * back-facing and first front-facing camera and registers for the form's resume, destroy and clear
 * callbacks. Its helpers build a recording: a background HandlerThread for camera callbacks, a
 * MediaRecorder sized from Quality with derived bit rate and orientation, and recording-state
 * bookkeeping that RecordingDuration, PauseRecording and ResumeRecording read. keepScreenOn ties
 * together the window flag, a 10-second reapply loop on the main looper and a partial WakeLock;
 * onResume reapplies it, and onDestroy or onClear stops the loop and releases the lock.
 */
package com.google.appinventor.components.runtime;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;
import android.provider.Settings;
import android.util.Log;
import android.util.Size;
import android.view.Window;
import android.view.WindowManager;

import com.google.appinventor.components.annotations.DesignerProperty;
import com.google.appinventor.components.annotations.PropertyCategory;
import com.google.appinventor.components.annotations.SimpleEvent;
import com.google.appinventor.components.annotations.SimpleFunction;
import com.google.appinventor.components.annotations.SimpleObject;
import com.google.appinventor.components.annotations.SimpleProperty;
import com.google.appinventor.components.annotations.UsesPermissions;
import com.google.appinventor.components.runtime.util.YailList;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * VideoRecorderBase
 *
 * 视频录制器的基础类（非可视组件），封装摄像头枚举、后台线程、MediaRecorder 配置、
 * 窗口常亮与 WakeLock、录制状态与暂停/恢复，以及共用的设计器属性和事件。
 *
 * 视频文件保存在 App 的外部私有目录（getExternalFilesDir），
 * 文件名 VIDEO_{timestamp}.mp4，临时文件 VTEMP_{timestamp}.mp4。
 */
@SimpleObject
@UsesPermissions(
  permissionNames = "android.permission.CAMERA, android.permission.RECORD_AUDIO, android.permission.WRITE_EXTERNAL_STORAGE, android.permission.READ_EXTERNAL_STORAGE, android.permission.WAKE_LOCK"
)
public abstract class VideoRecorderBase extends AndroidNonvisibleComponent implements OnResumeListener, OnDestroyListener, OnClearListener {

  protected static final String LOG_TAG = "VideoRecorder";

  protected final Context context;
  protected final Form form;
  protected CameraManager cameraManager;

  /**
   * Set once by enumerateCameras to the first id reported with each facing; stays null when the
   * device has no camera facing that way.
   */
  protected String backCameraId;
  protected String frontCameraId;
  /**
   * Read by getStreamConfigMap, getVideoSize, IsFeatureAvailable and GetSupportedVideoQualities,
   * but never assigned by this class's own methods.
   */
  protected String currentCameraId;
  protected boolean usingFrontCamera = false;
  /**
   * Returned by getRecordingOrientation when CameraOrientation is automatic; this class's methods
   * never change it from 0.
   */
  protected int sensorOrientation = 0;

  protected CameraDevice cameraDevice;
  /**
   * Set by startBackgroundThread and cleared by stopBackgroundThread together with
   * backgroundThread.
   */
  protected Handler backgroundHandler;
  protected HandlerThread backgroundThread;

  // ── 录制状态 ─────────────────────────────────────────────────────────

  protected volatile boolean isRecording = false;
  /**
   * True only between a successful pause and the matching resume; PauseRecording and
   * ResumeRecording use it to ignore repeated calls.
   */
  protected volatile boolean isPaused = false;
  /**
   * SystemClock.elapsedRealtime at start, so it is unaffected by wall-clock changes; 0 means no
   * recording, and RecordingDuration returns 0 then.
   */
  protected volatile long recordingStartTime = 0;
  /**
   * Sum of finished pauses only; the pause in progress is added live by RecordingDuration and
   * folded in by ResumeRecording.
   */
  protected volatile long pausedAccumMs = 0;
  /**
   * Start of the pause in progress, or 0 when not paused.
   */
  protected volatile long pauseStartTime = 0;

  // ── 窗口常亮/看门狗 ─────────────────────────────────────────────────────
  private static final long KEEP_ON_REAPPLY_INTERVAL_MS = 10_000L;
  /**
   * Written only inside the UI-thread runnable in keepScreenOn; the reapply task and onResume read
   * it to decide whether to act.
   */
  private boolean screenKeptOn = false;
  /**
   * Bound to the main looper so the reapply task touches the Window on the UI thread.
   */
  private final Handler keepOnHandler = new Handler(Looper.getMainLooper());
  private Runnable keepOnReapplyTask;
  /**
   * Created lazily on first use and never recreated; it is not reference counted, so one release
   * undoes any number of acquires.
   */
  private PowerManager.WakeLock wakeLock;

  // ── 媒体录制与会话 ─────────────────────────────────────────────────────
  protected MediaRecorder mediaRecorder;
  protected CameraCaptureSession captureSession;
  protected String currentOutputPath;
  protected String finalOutputPath;

  // ── 设计器属性 ─────────────────────────────────────────────────────────────

  protected boolean propRecordAudio = true;
  protected boolean propUseFrontCamera = false;
  protected boolean propFlashOn = false;
  protected int propCameraOrientation = -1;     // -1=自动
  protected String propQuality = "HIGHEST";
  protected int propBitRate = 0;                // 0=自动
  /**
   * A value of 0 or less makes setupMediaRecorder fall back to 30 fps.
   */
  protected int propFrameRate = 30;
  /**
   * A value of 0 or less makes setupMediaRecorder fall back to 128000.
   */
  protected int propAudioBitRate = 128000;      // bps, 128kbps

  // ── 构造函数 ───────────────────────────────────────────────────────────────

  protected VideoRecorderBase(ComponentContainer container) {
    super(container.$form());
    this.context = container.$context();
    this.form = container.$form();
    cameraManager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
    // Camera ids are fixed at construction; a failure here only logs and leaves the ids null.
    enumerateCameras();
    // 注册窗口常亮回调和资源清理回调
    form.registerForOnResume(this);
    form.registerForOnDestroy(this);
    form.registerForOnClear(this);
  }

  /**
   * 设置或取消窗口常亮。
   * <ul>
   *   <li>Window 层：FLAG_KEEP_SCREEN_ON + DecorView.setKeepScreenOn</li>
   *   <li>钩子：子类可覆写 onKeepScreenOnChanged 处理额外视图</li>
   *   <li>WakeLock：PARTIAL_WAKE_LOCK，保持 CPU 运行</li>
   *   <li>看门狗：固定间隔重新施加 FLAG_KEEP_SCREEN_ON</li>
   * </ul>
   */
  protected void keepScreenOn(boolean on) {
    // ── Window 层 ──
    form.runOnUiThread(() -> {
      // Window changes are made on the UI thread; a failure is logged and leaves screenKeptOn at
      // its previous value.
      try {
        Window w = form.getWindow();
        if (on) {
          w.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
          if (w.getDecorView() != null) {
            w.getDecorView().setKeepScreenOn(true);
          }
          screenKeptOn = true;
        } else {
          w.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
          if (w.getDecorView() != null) {
            w.getDecorView().setKeepScreenOn(false);
          }
          screenKeptOn = false;
        }
      } catch (Exception e) {
        Log.w(LOG_TAG, "设置窗口常亮标志失败: " + e.getMessage());
      }
      // The subclass hook runs even when the window update threw.
      onKeepScreenOnChanged(on);
    });
    // ── 看门狗 ──
    form.runOnUiThread(() -> {
      // A second UI runnable posted after the first, so the loop starts or stops after the window
      // flag has been updated.
      if (on) startKeepOnReapplyLoop(); else stopKeepOnReapplyLoop();
    });
    // ── WakeLock ──
    try {
      // Unlike the window steps, the WakeLock work runs synchronously on the calling thread.
      if (on) {
        if (wakeLock == null) {
          PowerManager pm = (PowerManager) context.getSystemService(
              Context.POWER_SERVICE);
          wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
              "videorec:VideoRecorder");
          // Non-counted so the isHeld checks below are enough to keep a single acquire and a
          // single release in balance.
          wakeLock.setReferenceCounted(false);
        }
        if (!wakeLock.isHeld()) {
          // Acquired without a timeout, so the CPU stays awake until keepScreenOn(false) or
          // onDestroy releases it.
          wakeLock.acquire();
        }
      } else {
        if (wakeLock != null && wakeLock.isHeld()) {
          wakeLock.release();
        }
      }
    } catch (Exception e) {
      Log.w(LOG_TAG, "WakeLock 操作失败: " + e.getMessage());
    }
  }

  /**
   * 窗口常亮状态变化时的扩展钩子。
   * 子类可覆写此方法来处理额外视图的 keepScreenOn（如预览 View）。
   */
  protected void onKeepScreenOnChanged(boolean on) {
    // 默认空实现，由子类扩展
  }

  private void startKeepOnReapplyLoop() {
    // Cancels any running loop first, so repeated starts never leave two reposting tasks.
    stopKeepOnReapplyLoop();
    keepOnReapplyTask = new Runnable() {
      @Override
      public void run() {
        // Returning without reposting is what ends the loop once the screen is no longer kept on.
        if (!screenKeptOn) return;
        try {
          Window w = form.getWindow();
          if (w != null) {
            w.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            if (w.getDecorView() != null) {
              w.getDecorView().setKeepScreenOn(true);
            }
          }
        } catch (Exception e) {
          Log.w(LOG_TAG, "周期性重设常亮标志失败: " + e.getMessage());
        }
        // Reposts itself, so the flag is reapplied every 10 seconds while screenKeptOn stays true.
        keepOnHandler.postDelayed(this, KEEP_ON_REAPPLY_INTERVAL_MS);
      }
    };
    // First run is delayed because keepScreenOn has just applied the flag.
    keepOnHandler.postDelayed(keepOnReapplyTask, KEEP_ON_REAPPLY_INTERVAL_MS);
  }

  private void stopKeepOnReapplyLoop() {
    if (keepOnReapplyTask != null) {
      // Removes any pending post of this runnable; nulling the field lets the next start or stop
      // skip the removal.
      keepOnHandler.removeCallbacks(keepOnReapplyTask);
      keepOnReapplyTask = null;
    }
  }

  // ── Form 生命周期回调 ─────────────────────────────────────────────

  @Override
  public void onResume() {
    // App 返回前台时，若之前处于常亮状态则重新施加常亮
    if (screenKeptOn) {
      // Goes through the whole keepScreenOn path, so it also reacquires the WakeLock and restarts
      // the reapply loop.
      keepScreenOn(true);
    }
  }

  /**
   * Stops only the reapply loop and the CPU lock; the window flag and screenKeptOn are left as
   * they are.
   */
  @Override
  public void onDestroy() {
    // 清理看门狗和 WakeLock
    stopKeepOnReapplyLoop();
    try {
      if (wakeLock != null && wakeLock.isHeld()) {
        wakeLock.release();
      }
    } catch (Exception e) {
      // ignore
    }
  }

  @Override
  public void onClear() {
    // Clearing the form releases the same resources as destroying it.
    onDestroy();
  }

  // ── 录制状态管理 ────────────────────────────────────────────────

  /** 录制开始时设置状态 */
  protected void markRecordingStarted() {
    isPaused = false;
    pausedAccumMs = 0;
    pauseStartTime = 0;
    // isRecording is set last, after the timing fields have been reset for the new recording.
    recordingStartTime = SystemClock.elapsedRealtime();
    isRecording = true;
  }

  /** 录制停止时重置所有状态 */
  protected void markRecordingStopped() {
    // isRecording is cleared first, before the timing fields are zeroed.
    isRecording = false;
    isPaused = false;
    recordingStartTime = 0;
    pausedAccumMs = 0;
    pauseStartTime = 0;
  }

  // ── 通用相机工具 ────────────────────────────────────────────────

  /** 枚举可用的前后置摄像头ID */
  protected void enumerateCameras() {
    try {
      String[] cameraIds = cameraManager.getCameraIdList();
      for (String id : cameraIds) {
        CameraCharacteristics chars = cameraManager.getCameraCharacteristics(id);
        Integer facing = chars.get(CameraCharacteristics.LENS_FACING);
        // Takes the first id of each facing in getCameraIdList order; later cameras with the same
        // facing, and cameras of any other facing, are not recorded.
        if (facing == CameraCharacteristics.LENS_FACING_BACK && backCameraId == null) {
          backCameraId = id;
        } else if (facing == CameraCharacteristics.LENS_FACING_FRONT && frontCameraId == null) {
          frontCameraId = id;
        }
      }
    } catch (Exception e) {
      // An exception ends the loop, but ids found before it are kept.
      Log.e(LOG_TAG, "枚举摄像头失败", e);
    }
  }

  /** 启动后台线程 */
  protected void startBackgroundThread() {
    backgroundThread = new HandlerThread("CameraBackground");
    backgroundThread.start();
    // getLooper blocks until the new thread has prepared its looper, so the handler is usable as
    // soon as this returns.
    backgroundHandler = new Handler(backgroundThread.getLooper());
  }

  /** 停止后台线程 */
  protected void stopBackgroundThread() {
    if (backgroundThread != null) {
      // quitSafely lets messages already due run first; join then waits for the thread to end, so
      // no background work is left running.
      backgroundThread.quitSafely();
      try {
        backgroundThread.join();
      } catch (InterruptedException e) {
        // ignore
      }
      // Cleared even if the wait was interrupted.
      backgroundThread = null;
      backgroundHandler = null;
    }
  }

  /** 关闭摄像头和会话 */
  protected void closeCamera() {
    // The session is closed before the device it belongs to.
    if (captureSession != null) {
      captureSession.close();
      captureSession = null;
    }
    if (cameraDevice != null) {
      cameraDevice.close();
      cameraDevice = null;
    }
    // The hook runs on every call, even when neither the session nor the device was open.
    previewStopped();
  }

  /** 摄像头完全关闭后调用，通知子类更新状态 */
  protected void previewStopped() {
    // 默认空实现，由子类扩展
  }

  /** 关闭 CaptureSession（保留 cameraDevice） */
  protected void closePreviewSession() {
    // Keeps cameraDevice open so a new session can be created without reopening the camera.
    if (captureSession != null) {
      captureSession.close();
      captureSession = null;
    }
  }

  /** 获取当前相机的流配置 */
  protected StreamConfigurationMap getStreamConfigMap() throws Exception {
    // Uses currentCameraId; callers catch whatever this throws.
    CameraCharacteristics chars = cameraManager.getCameraCharacteristics(currentCameraId);
    return chars.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
  }

  /** 根据 propQuality 获取合适的视频尺寸 */
  protected Size getVideoSize() {
    try {
      StreamConfigurationMap map = getStreamConfigMap();
      // Without a configuration map or any MediaRecorder sizes, the default is 1920x1080.
      if (map == null) return new Size(1920, 1080);
      Size[] sizes = map.getOutputSizes(MediaRecorder.class);
      if (sizes == null || sizes.length == 0) return new Size(1920, 1080);

      String q = propQuality.toUpperCase();
      List<Size> listSizes = new ArrayList<>(Arrays.asList(sizes));
      // Sorted largest pixel count first, using long arithmetic and signum for the comparator; for
      // example 1920x1080 (2,073,600 pixels) precedes 1280x720 (921,600).
      Collections.sort(listSizes,
          (a, b) -> Long.signum((long) b.getWidth() * b.getHeight() - (long) a.getWidth() * a.getHeight()));

      if ("HIGHEST".equals(q)) return listSizes.get(0);
      if ("LOWEST".equals(q)) return listSizes.get(listSizes.size() - 1);

      // For example "720P" gives targetH 720; with heights 1080, 720 and 480 and a target of 700,
      // 720 wins with a difference of 20, and ties keep the larger size because the comparison is
      // strict.
      if (q.endsWith("P")) {
        int targetH = Integer.parseInt(q.replace("P", "").trim());
        Size closest = listSizes.get(0);
        int minDiff = Integer.MAX_VALUE;
        for (Size s : listSizes) {
          int diff = Math.abs(s.getHeight() - targetH);
          if (diff < minDiff) { minDiff = diff; closest = s; }
        }
        return closest;
      }

      // A custom value such as "1920x1080" is uppercased to "1920X1080" and split into 1920 and
      // 1080; only an exact match is returned, otherwise the largest size is used.
      if (q.contains("X")) {
        String[] parts = q.split("X");
        int w = Integer.parseInt(parts[0].trim());
        int h = Integer.parseInt(parts[1].trim());
        for (Size s : listSizes) {
          if (s.getWidth() == w && s.getHeight() == h) return s;
        }
      }

      return listSizes.get(0);
    } catch (Exception e) {
      // Unparsable values, such as non-numeric text before "P", land here and fall back to
      // 1920x1080.
      return new Size(1920, 1080);
    }
  }

  /** 根据视频尺寸计算比特率 */
  protected int getBitRate(Size size) {
    // Pixel-count tiers: 1280x720 has 921,600 pixels, which meets the second threshold and gives
    // 4,000,000; 640x480 has 307,200, below 345,600, and gives 1,500,000.
    long pixels = (long) size.getWidth() * size.getHeight();
    if (pixels >= 1920L * 1080) return 8_000_000;
    if (pixels >= 1280L * 720) return 4_000_000;
    if (pixels >= 720L * 480) return 2_000_000;
    return 1_500_000;
  }

  /** 获取录制 MediaRecorder.setOrientationHint 用的旋转角度 */
  protected int getRecordingOrientation() {
    // A manual value from CameraOrientation is 0, 90, 180 or 270; automatic is stored as -1.
    if (propCameraOrientation >= 0) {
      return propCameraOrientation;
    }
    // Manual orientation bypasses sensor math. Otherwise both cameras use the sensor angle, since
    // recorded frames are not mirrored: a front sensor at 270 gives 270.
    return sensorOrientation;
  }

  /** 生成视频外部存储输出路径 */
  protected String generateOutputPath() {
    java.io.File dir = context.getExternalFilesDir(null);
    // The folder is created only when the directory is known but does not yet exist on disk.
    if (dir != null && !dir.exists()) dir.mkdirs();
    return new java.io.File(dir, "VIDEO_" + System.currentTimeMillis() + ".mp4").getAbsolutePath();
  }

  /** 生成临时文件路径 */
  protected String generateTempPath() {
    java.io.File dir = context.getExternalFilesDir(null);
    if (dir != null && !dir.exists()) dir.mkdirs();
    // Same folder as the final output, with a VTEMP_ prefix that keeps temporary names apart from
    // VIDEO_ ones.
    return new java.io.File(dir, "VTEMP_" + System.currentTimeMillis() + ".mp4").getAbsolutePath();
  }

  /**
   * 配置 MediaRecorder。
   * @param outputPath 输出文件路径
   * @param withAudio 是否录制音频
   */
  protected void setupMediaRecorder(String outputPath, boolean withAudio) throws IOException {
    // Calls follow MediaRecorder's required order: sources, then output format, then encoders and
    // parameters, then output file, and prepare last.
    mediaRecorder = new MediaRecorder();
    if (withAudio) {
      // The audio source and the audio encoder settings below are added together, so a recording
      // without audio configures neither.
      mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
    }
    // With a surface source, frames are supplied through the recorder's input surface, which is
    // fed by a camera capture session after prepare.
    mediaRecorder.setVideoSource(MediaRecorder.VideoSource.SURFACE);
    mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);

    // Depends on currentCameraId; when it is unset, getVideoSize falls back to 1920x1080.
    Size vs = getVideoSize();
    mediaRecorder.setVideoSize(vs.getWidth(), vs.getHeight());
    mediaRecorder.setVideoFrameRate(propFrameRate > 0 ? propFrameRate : 30);
    // With BitRate 0 and a 1280x720 size, this uses getBitRate's 4,000,000.
    mediaRecorder.setVideoEncodingBitRate(propBitRate > 0 ? propBitRate : getBitRate(vs));
    mediaRecorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
    if (withAudio) {
      mediaRecorder.setAudioEncodingBitRate(propAudioBitRate > 0 ? propAudioBitRate : 128000);
      mediaRecorder.setAudioSamplingRate(44100);
      mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
    }
    mediaRecorder.setOutputFile(outputPath);
    // Stored as rotation metadata in the MP4; the frames themselves are not rotated.
    mediaRecorder.setOrientationHint(getRecordingOrientation());
    // If prepare throws IOException, mediaRecorder still holds the unprepared instance, and
    // releaseMediaRecorder is what frees it.
    mediaRecorder.prepare();
  }

  /** 安全释放 MediaRecorder */
  protected void releaseMediaRecorder() {
    // Does nothing when no recorder exists, so calling it twice is harmless; release errors are
    // swallowed and the field is still cleared.
    if (mediaRecorder != null) {
      try {
        mediaRecorder.release();
      } catch (Exception e) {
        // ignore
      }
      mediaRecorder = null;
    }
  }

  // ── 设计器属性 ─────────────────────────────────────────────────

  @SimpleProperty(category = PropertyCategory.BEHAVIOR,
      description = "后置摄像头特性标识")
  public String FeatureBackCamera() {
    // These four strings are the keys IsFeatureAvailable accepts.
    return "back_camera";
  }

  @SimpleProperty(category = PropertyCategory.BEHAVIOR,
      description = "自动对焦特性标识")
  public String FeatureAutofocusCamera() {
    return "autofocus";
  }

  @SimpleProperty(category = PropertyCategory.BEHAVIOR,
      description = "闪光灯特性标识")
  public String FeatureCameraFlash() {
    return "flash";
  }

  @SimpleProperty(category = PropertyCategory.BEHAVIOR,
      description = "前置摄像头特性标识")
  public String FeatureFrontCamera() {
    return "front_camera";
  }

  @DesignerProperty(editorType = "boolean", defaultValue = "True")
  @SimpleProperty(category = PropertyCategory.BEHAVIOR,
      description = "是否录制音频。录制前设置有效。")
  public void RecordAudio(boolean record) {
    propRecordAudio = record;
  }

  @SimpleProperty(category = PropertyCategory.BEHAVIOR)
  public boolean RecordAudio() {
    return propRecordAudio;
  }

  @DesignerProperty(editorType = "boolean", defaultValue = "False")
  @SimpleProperty(category = PropertyCategory.BEHAVIOR,
      description = "是否使用前置摄像头。预览模式在「初始化预览」前设置（之后用「切换摄像头」）；后台录制模式在开始录制前设置。")
  public void UseFrontCamera(boolean useFront) {
    propUseFrontCamera = useFront;
  }

  @SimpleProperty(category = PropertyCategory.BEHAVIOR)
  public boolean UseFrontCamera() {
    return propUseFrontCamera;
  }

  @DesignerProperty(editorType = "boolean", defaultValue = "False")
  @SimpleProperty(category = PropertyCategory.BEHAVIOR,
      description = "是否开启闪光灯（补光常亮）。在开始录制前设置；预览模式录制前也可用「设置闪光灯」方法切换。")
  public void FlashOn(boolean flash) {
    propFlashOn = flash;
  }

  @SimpleProperty(category = PropertyCategory.BEHAVIOR)
  public boolean FlashOn() {
    return propFlashOn;
  }

  @DesignerProperty(editorType = "choices", defaultValue = "自动",
      editorArgs = {"自动", "0", "90", "180", "270"})
  @SimpleProperty(category = PropertyCategory.BEHAVIOR,
      description = "摄像头方向。自动=系统检测。录制前设置有效。")
  public void CameraOrientation(String orientation) {
    // Anything other than the four angles, including the automatic choice, maps to -1.
    switch (orientation) {
      case "0": propCameraOrientation = 0; break;
      case "90": propCameraOrientation = 90; break;
      case "180": propCameraOrientation = 180; break;
      case "270": propCameraOrientation = 270; break;
      default: propCameraOrientation = -1; break;
    }
  }

  @SimpleProperty(category = PropertyCategory.BEHAVIOR)
  public String CameraOrientation() {
    // Converts -1 back to the automatic label, so the getter returns exactly the designer's
    // choices.
    return propCameraOrientation < 0 ? "自动" : String.valueOf(propCameraOrientation);
  }

  @DesignerProperty(editorType = "choices", defaultValue = "HIGHEST",
      editorArgs = {"HIGHEST", "LOWEST", "1080P", "720P", "480P"})
  @SimpleProperty(category = PropertyCategory.BEHAVIOR,
      description = "视频画质预设。也可在代码块中输入自定义值如 1920x1080。录制前设置有效。")
  public void Quality(String quality) {
    // Stored unchecked; it is parsed only when getVideoSize runs, where bad values fall back to a
    // default size.
    propQuality = quality;
  }

  @SimpleProperty(category = PropertyCategory.BEHAVIOR)
  public String Quality() {
    return propQuality;
  }

  @DesignerProperty(editorType = "integer", defaultValue = "0")
  @SimpleProperty(category = PropertyCategory.BEHAVIOR,
      description = "视频编码码率（bps）。0=自动根据分辨率计算，建议2000000~12000000。录制前设置有效。")
  public void BitRate(int bitRate) {
    // Zero or negative means the rate is derived from the video size by getBitRate.
    propBitRate = bitRate;
  }

  @SimpleProperty(category = PropertyCategory.BEHAVIOR)
  public int BitRate() {
    return propBitRate;
  }

  @DesignerProperty(editorType = "choices", defaultValue = "30",
      editorArgs = {"30", "60"})
  @SimpleProperty(category = PropertyCategory.BEHAVIOR,
      description = "视频帧率。录制前设置有效。")
  public void FrameRate(String frameRate) {
    // Non-numeric text throws NumberFormatException from this setter.
    propFrameRate = Integer.parseInt(frameRate);
  }

  @SimpleProperty(category = PropertyCategory.BEHAVIOR)
  public String FrameRate() {
    return String.valueOf(propFrameRate);
  }

  @DesignerProperty(editorType = "integer", defaultValue = "128000")
  @SimpleProperty(category = PropertyCategory.BEHAVIOR,
      description = "音频编码码率（bps），默认128000。建议64000~320000。录制前设置有效。")
  public void AudioBitRate(int audioBitRate) {
    propAudioBitRate = audioBitRate;
  }

  @SimpleProperty(category = PropertyCategory.BEHAVIOR)
  public int AudioBitRate() {
    return propAudioBitRate;
  }

  @SimpleProperty(
      category = PropertyCategory.BEHAVIOR,
      description = "当前录制时长（毫秒），不含暂停时间，未录制时返回 0")
  public long RecordingDuration() {
    // The volatile fields are copied to locals so each is read once. For example, a start at
    // 10,000 ms, 3,000 ms of finished pauses and a pause since 18,000, read at 20,000, give 20,000
    // - 10,000 - 5,000 = 5,000 ms.
    long startTime = recordingStartTime;
    if (this.isRecording && startTime != 0) {
      long now = SystemClock.elapsedRealtime();
      long totalPaused = pausedAccumMs;
      long currPauseStart = pauseStartTime;
      if (this.isPaused && currPauseStart > 0) {
        totalPaused += (now - currPauseStart);
      }
      long duration = now - startTime - totalPaused;
      // Negative results are clamped to 0.
      return duration > 0 ? duration : 0;
    }
    return 0;
  }

  // ── 事件 ───────────────────────────────────────────────────────────────────

  @SimpleEvent(description = "录制开始时触发")
  public void RecordingStarted() {
    // The pause and resume paths raise their events through runOnUiThread; ErrorOccurred is raised
    // on whichever thread reports the failure.
    EventDispatcher.dispatchEvent(this, "RecordingStarted");
  }

  @SimpleEvent(description = "视频录制完成并保存时触发，返回视频文件路径")
  public void VideoRecorded(String videoPath) {
    EventDispatcher.dispatchEvent(this, "VideoRecorded", videoPath);
  }

  @SimpleEvent(description = "录制暂停时触发")
  public void RecordingPaused() {
    EventDispatcher.dispatchEvent(this, "RecordingPaused");
  }

  @SimpleEvent(description = "录制恢复时触发")
  public void RecordingResumed() {
    EventDispatcher.dispatchEvent(this, "RecordingResumed");
  }

  @SimpleEvent(description = "发生错误时触发，参数是中文原因，例如没有摄像头权限、模式不对（后台录制模式调用了初始化预览）、录制已取消")
  public void ErrorOccurred(String errorMsg) {
    EventDispatcher.dispatchEvent(this, "ErrorOccurred", errorMsg);
  }

  // ── 方法 ───────────────────────────────────────────────────────────────────

  @SimpleFunction(description = "检查设备是否支持指定特性（back_camera/front_camera/flash/autofocus）")
  public boolean IsFeatureAvailable(String feature) {
    try {
      // Flash and autofocus are checked on the current camera, or on the back camera while none
      // has been chosen.
      String checkId = currentCameraId != null ? currentCameraId : backCameraId;
      switch (feature) {
        case "back_camera":
          return backCameraId != null;
        case "front_camera":
          return frontCameraId != null;
        case "flash": {
          if (checkId == null) return false;
          CameraCharacteristics chars = cameraManager.getCameraCharacteristics(checkId);
          Boolean flashAvailable = chars.get(CameraCharacteristics.FLASH_INFO_AVAILABLE);
          return flashAvailable != null && flashAvailable;
        }
        case "autofocus": {
          if (checkId == null) return false;
          CameraCharacteristics characteristics = cameraManager.getCameraCharacteristics(checkId);
          int[] modes = characteristics.get(CameraCharacteristics.CONTROL_AF_AVAILABLE_MODES);
          // Any advertised autofocus mode counts as support.
          return modes != null && modes.length > 0;
        }
        default:
          return false;
      }
    } catch (Exception e) {
      // Any failure while reading the characteristics is reported as unsupported.
      return false;
    }
  }

  @SimpleFunction(description = "检查是否有录音权限")
  public boolean HasRecordAudioPermission() {
    // Only checks the permission; nothing here requests it.
    return context.checkSelfPermission(Manifest.permission.RECORD_AUDIO)
        == PackageManager.PERMISSION_GRANTED;
  }

  @SimpleFunction(description = "跳转到系统应用权限设置页面，引导用户开启录音权限")
  public void RequestRecordAudioPermission() {
    try {
      // Opens this app's system settings page; whether the user grants the permission is not
      // reported back.
      Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
      intent.setData(Uri.fromParts("package", context.getPackageName(), null));
      context.startActivity(intent);
    } catch (Exception e) {
      ErrorOccurred("无法打开权限设置: " + e.getMessage());
    }
  }

  @SimpleFunction(description = "获取当前摄像头支持的画质列表")
  public Object GetSupportedVideoQualities() {
    // Starts with the two presets, then adds WIDTHxHEIGHT strings largest first; passing one back
    // to Quality hits the exact-match branch of getVideoSize.
    List<String> qualities = new ArrayList<>();
    qualities.add("HIGHEST");
    qualities.add("LOWEST");
    // Without a current camera, or on any error, only the two presets are returned.
    if (currentCameraId != null) {
      try {
        StreamConfigurationMap map = getStreamConfigMap();
        if (map != null) {
          Size[] sizes = map.getOutputSizes(MediaRecorder.class);
          if (sizes != null) {
            List<Size> sortedSizes = new ArrayList<>(Arrays.asList(sizes));
            Collections.sort(sortedSizes,
                (a, b) -> Long.signum((long) b.getWidth() * b.getHeight() - (long) a.getWidth() * a.getHeight()));
            for (Size s : sortedSizes) {
              qualities.add(s.getWidth() + "x" + s.getHeight());
            }
          }
        }
      } catch (Exception e) {
        // ignore
      }
    }
    return YailList.makeList(qualities);
  }

  // ── 暂停/恢复方法（共享，后台录制和预览模式都可用）───────────

  @SimpleFunction(description = "暂停录制，触发「录制已暂停」，之后用「恢复录制」继续，暂停的这段不计入视频（需要 Android 7.0 及以上）。两种模式都可用")
  public void PauseRecording() {
    // Ignored when not recording or already paused.
    if (!isRecording || isPaused) return;
    // MediaRecorder.pause exists only from API 24 (Android 7.0).
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
      try {
        mediaRecorder.pause();
        // The pause time is recorded only after the recorder has actually paused.
        pauseStartTime = SystemClock.elapsedRealtime();
        isPaused = true;
        form.runOnUiThread(() -> RecordingPaused());
      } catch (Exception e) {
        ErrorOccurred("暂停失败: " + e.getMessage());
      }
    } else {
      ErrorOccurred("暂停录制需要Android 7.0+");
    }
  }

  @SimpleFunction(description = "从暂停处继续录制，触发「录制已恢复」。两种模式都可用")
  public void ResumeRecording() {
    // Ignored unless a recording is currently paused.
    if (!isRecording || !isPaused) return;
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
      try {
        mediaRecorder.resume();
        long ps = pauseStartTime;
        if (ps > 0) {
        // For example, a pause from 18,000 to 21,000 ms adds 3,000 to the accumulated pause time.
        pausedAccumMs += (SystemClock.elapsedRealtime() - ps);
      }
        // Resetting to 0 stops RecordingDuration from adding a live pause.
        pauseStartTime = 0;
        isPaused = false;
        form.runOnUiThread(() -> RecordingResumed());
      } catch (Exception e) {
        ErrorOccurred("恢复失败: " + e.getMessage());
      }
    }
  }

}
