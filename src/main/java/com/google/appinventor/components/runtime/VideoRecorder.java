/*
 * Drives a Camera2 device in one of two modes, picked by the BackgroundMode property. In preview
 * mode, InitializeCamera places a TextureView in the given arrangement. When its surface is ready,
 * openCamera and startPreview build a repeating preview session. StartRecording then replaces that
 * session with one that feeds both the preview and a MediaRecorder surface. In background mode,
 * StartRecording opens the camera with no view, and the session targets the recorder plus a JPEG
 * ImageReader that CapturePhoto reads from. Camera objects and recording flags are shared through
 * base-class fields, with camera callbacks running on backgroundHandler. Toggling mute
 * mid-recording splits the video into segment files, which are merged with MediaMuxer at stop.
 */
package com.google.appinventor.components.runtime;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CaptureFailure;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.TotalCaptureResult;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.media.Image;
import android.media.ImageReader;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.util.Log;
import android.util.Size;
import android.view.Surface;
import android.view.TextureView;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.google.appinventor.components.annotations.DesignerComponent;
import com.google.appinventor.components.annotations.DesignerProperty;
import com.google.appinventor.components.annotations.PropertyCategory;
import com.google.appinventor.components.annotations.SimpleEvent;
import com.google.appinventor.components.annotations.SimpleFunction;
import com.google.appinventor.components.annotations.SimpleObject;
import com.google.appinventor.components.annotations.SimpleProperty;
import com.google.appinventor.components.common.ComponentCategory;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 录制+预览组件：实时预览 + 边预览边录制
 * 用户先调"初始化预览"显示画面，再调"开始录制"，可切换摄像头/开关闪光灯/静音
 */
@DesignerComponent(
        category = ComponentCategory.MEDIA,
        description = "实时预览录制，有两种模式。" +
                "预览模式（默认）：先调用「初始化预览」把摄像头画面显示在一个布局里，" +
                "再「开始录制」「停止录制」；支持录制前切换摄像头、开关闪光灯、录制中静音。" +
                "后台录制模式（勾选「后台录制」属性）：不显示画面，直接「开始录制」，" +
                "App 最小化后继续录，录制中可「录制中拍照」；摄像头、闪光灯、声音要在开始前用属性设好。" +
                "两种模式都支持暂停/恢复、取消录制，结束后触发「录制完成」返回视频路径。",
        helpUrl = "https://docs.example/reference/components/media.html#VideoRecorder",
        nonVisible = true,
        iconName = "images/videoRecorder.png",
        version = 1
)
@SimpleObject
public class VideoRecorder extends VideoRecorderBase implements OnDestroyListener {

    // ========== 预览相关字段 ==========
    private ViewGroup parentLayout;
    /**
     * Wrapper added to the user's arrangement. StopCamera and onDestroy remove it from
     * parentLayout.
     */
    private FrameLayout previewFrame;
    /**
     * Shows the preview. Its SurfaceTexture is wrapped in a new Surface again for every recording
     * session, so the picture stays visible while recording.
     */
    private TextureView textureView;
    /**
     * Chosen in openCamera by chooseOptimalSize. It sets the SurfaceTexture buffer size, drives
     * configureTransform, and gives the aspect ratio that createStillReader tries to match.
     */
    private Size previewSize;

    /**
     * Holds whichever repeating request is current: the preview builder, or the record builder
     * once recording starts. updatePreviewRequest therefore changes flash on the active session.
     */
    private CaptureRequest.Builder previewRequestBuilder;

    /**
     * Becomes true only in the preview session's onConfigured. StartRecording, SwitchCamera,
     * EnableFlash and CapturePhoto use it as their gate in preview mode.
     */
    private boolean previewActive = false;  // 预览是否正在运行

    // ========== 设计器属性字段（预览模式下生效） ==========
    private int propScaleType = 1;      // 缩放方式 0=FillCenter, 1=FitCenter
    /**
     * Only 0 and 1 make chooseOptimalSize prefer a ratio. Any other value means the closest-area
     * size is used.
     */
    private int propAspectRatio = -1;   // 宽高比 -1=默认, 0=4:3, 1=16:9

    // ========== 录制状态 ==========
    private boolean isMuted = false;
    /**
     * The first entry is the final output path itself. Each mute toggle appends a temp path, for
     * example [final.mp4, tmp1, tmp2]. stopRecordingInternal joins them when there is more than
     * one.
     */
    private List<String> segments = new ArrayList<>();  // 录制分段路径

    // ========== 闪光灯状态 ==========
    private boolean flashEnabled = false;

    // ========== 后台录制模式 ==========
    private boolean propBackgroundMode = false;
    /**
     * Set before the camera opens asynchronously and cleared on every background failure path.
     * StopRecording, CancelRecording and CapturePhoto read it to route to the background handling.
     * It is volatile because camera callbacks change it on the handler thread.
     */
    private volatile boolean bgActive = false;
    /**
     * Exists only in a background recording session, where it is a target of the repeating
     * request.
     */
    private ImageReader imageReader;      // 后台录制中拍照的输出

    // ========== 预览模式拍照 ==========
    private ImageReader stillReader;
    /**
     * Blocks a second preview-mode still request until the previous image is saved or the capture
     * fails.
     */
    private volatile boolean stillPending = false;  // 上一张照片是否还在拍

    // 预览帧连续失败 5 次（且未在录制）后尝试重建预览会话
    private final CameraCaptureSession.CaptureCallback previewCallback =
            new CameraCaptureSession.CaptureCallback() {
                // Per-callback failure counter. It only sees preview frames, because recording
                // sessions pass a null callback.
                private int consecutiveErrors = 0;

                @Override
                public void onCaptureCompleted(CameraCaptureSession session,
                                               CaptureRequest request,
                                               TotalCaptureResult result) {
                    // Any successful frame resets the run, so only five failures in a row count.
                    consecutiveErrors = 0;
                }

                @Override
                public void onCaptureFailed(CameraCaptureSession session,
                                            CaptureRequest request,
                                            CaptureFailure failure) {
                    // Example: fail, fail, success, fail, fail, fail, fail, fail triggers recovery
                    // on the last failure, because the success reset the count to 0.
                    consecutiveErrors++;
                    // 录制中不做恢复
                    if (consecutiveErrors >= 5 && !isRecording) {
                        // Reset before recovering, so a further recovery needs five more
                        // consecutive failures.
                        consecutiveErrors = 0;
                        String msg = "帧捕获失败(reason=" + failure.getReason() + ")";
                        Log.w("VideoRecorder", "预览连续失败5次，尝试恢复: " + msg);
                        // Runs on the backgroundHandler thread, where the session delivers its
                        // callbacks.
                        tryRecoverPreview(msg);
                    }
                }
            };

    /**
     * No camera work here. Cameras open only through InitializeCamera or StartRecording.
     */
    public VideoRecorder(ComponentContainer container) {
        super(container);
    }

    // ============================================================
    // 设计器属性（预览模式下生效）
    // ============================================================

    @DesignerProperty(editorType = "boolean",
            defaultValue = "False")
    @SimpleProperty(
            category = PropertyCategory.BEHAVIOR,
            description = "后台录制。不勾选（默认）为预览模式：需先「初始化预览」显示画面再录制，" +
                    "App 切到后台时录制会中断。勾选后为后台录制模式：不显示画面、不用初始化预览，" +
                    "直接「开始录制」，App 最小化或锁屏后继续录，录制中可「录制中拍照」。" +
                    "要在开始录制前设置；预览打开时不能切换到后台录制（先「关闭预览」）。")
    public void BackgroundMode(boolean on) {
        // Only stored. It is checked the next time InitializeCamera, StartRecording, EnableFlash
        // or MuteRecording runs.
        propBackgroundMode = on;
    }

    @SimpleProperty(category = PropertyCategory.BEHAVIOR)
    public boolean BackgroundMode() {
        return propBackgroundMode;
    }

    // ============================================================
    // 事件定义
    // ============================================================

    @SimpleEvent(description = "「录制中拍照」成功时触发，返回照片文件路径（仅后台录制模式）")
    public void PhotoCaptured(String filePath) {
        // Raised from the image listener through runOnUiThread in both photo paths.
        EventDispatcher.dispatchEvent(this, "PhotoCaptured", filePath);
    }

    @SimpleEvent(description = "「录制中拍照」失败时触发，返回原因，例如当前不在后台录制中（仅后台录制模式）")
    public void PhotoCaptureError(String message) {
        EventDispatcher.dispatchEvent(this, "PhotoCaptureError", message);
    }

    @DesignerProperty(
            editorType = "choices",
            defaultValue = "FitCenter",
            editorArgs = {"FitCenter", "FillCenter"}
    )
    @SimpleProperty(
            category = PropertyCategory.BEHAVIOR,
            description = "预览画面的缩放方式（仅预览模式）"
    )
    public void ScaleType(String type) {
        // Any string other than "FillCenter", including unknown ones, selects FitCenter (1).
        // configureTransform picks the larger scale ratio for 1.
        propScaleType = "FillCenter".equals(type) ? 0 : 1;
    }

    @SimpleProperty(category = PropertyCategory.BEHAVIOR)
    public String ScaleType() {
        // Inverse mapping: 0 is reported as FillCenter, and everything else as FitCenter.
        return propScaleType == 0 ? "FillCenter" : "FitCenter";
    }

    @DesignerProperty(
            editorType = "choices",
            defaultValue = "默认",
            editorArgs = {"默认", "4:3", "16:9"}
    )
    @SimpleProperty(
            category = PropertyCategory.BEHAVIOR,
            description = "预览画面的宽高比（仅预览模式）"
    )
    public void AspectRatio(String ratio) {
        // Affects only the next preview size choice. A preview already open keeps its size.
        switch (ratio) {
            case "4:3":
                propAspectRatio = 0;
                break;
            case "16:9":
                propAspectRatio = 1;
                break;
            default:
                // Any unrecognised label, including "默认", resets to no ratio preference.
                propAspectRatio = -1;
                break;
        }
    }

    @SimpleProperty(category = PropertyCategory.BEHAVIOR)
    public String AspectRatio() {
        // Values other than 0 and 1 are reported as the default label.
        switch (propAspectRatio) {
            case 0:
                return "4:3";
            case 1:
                return "16:9";
            default:
                return "默认";
        }
    }

    // ============================================================
    // 事件定义（预览专用）
    // ============================================================

    @SimpleEvent(description = "「初始化预览」成功、画面显示出来时触发（仅预览模式）")
    public void CameraPreviewStarted() {
        // Fired from startPreview's onConfigured through runOnUiThread, after every successful
        // preview session. This includes the one rebuilt after a recording stops.
        EventDispatcher.dispatchEvent(this, "CameraPreviewStarted");
    }

    @SimpleEvent(description = "「关闭预览」后触发（仅预览模式）")
    public void CameraPreviewStopped() {
        // Fired by StopCamera, and by the surface-destroyed listener when not recording.
        EventDispatcher.dispatchEvent(this, "CameraPreviewStopped");
    }

    @SimpleEvent(description = "「切换摄像头」完成时触发，参数为当前是否前置（仅预览模式）")
    public void CameraSwitched(boolean isFrontCamera) {
        // Fired right after the new camera's open is requested, before its preview session exists.
        EventDispatcher.dispatchEvent(this, "CameraSwitched", isFrontCamera);
    }

    @SimpleEvent(description = "「静音」生效时触发（仅预览模式）")
    public void RecordingMuted() {
        // Fired only after the new muted recorder has started.
        EventDispatcher.dispatchEvent(this, "RecordingMuted");
    }

    @SimpleEvent(description = "「取消静音」生效时触发（仅预览模式）")
    public void RecordingUnmuted() {
        // Same path as RecordingMuted, from restartRecordingMuted with mute false.
        EventDispatcher.dispatchEvent(this, "RecordingUnmuted");
    }

    // ============================================================
    // 方法：预览相关
    // ============================================================

    @SimpleFunction(description = "打开摄像头，把画面显示在指定布局里（仅预览模式，录制前先调用；后台录制模式不需要也不能调用）")
    public void InitializeCamera(HVArrangement container) {
        // 后台录制模式：不要求也不允许初始化预览
        if (propBackgroundMode) {
            // InitializeCamera refuses background mode, because background recording opens the
            // camera itself without a view.
            ErrorOccurred("已勾选「后台录制」，不需要「初始化预览」，请直接调用「开始录制」");
            return;
        }
        if (previewActive) {
            // A second call would stack another preview view and session, so it is refused until
            // StopCamera clears previewActive.
            ErrorOccurred("预览已启动，如需重新初始化请先调用「关闭预览」");
            return;
        }

        // The handler thread must exist before openCamera, because every camera and session
        // callback here is posted to backgroundHandler.
        startBackgroundThread();

        // 创建预览视图
        parentLayout = (ViewGroup) container.getView();
        // Clears the arrangement's existing children, so the preview replaces whatever the
        // arrangement held.
        parentLayout.removeAllViews();

        previewFrame = new FrameLayout(context);
        textureView = new TextureView(context);
        previewFrame.addView(textureView, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT
        ));
        parentLayout.addView(previewFrame, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
        ));

        // Copies the property into the live flag. SwitchCamera later flips the flag without
        // touching the property.
        usingFrontCamera = propUseFrontCamera;
        currentCameraId = usingFrontCamera ? frontCameraId : backCameraId;

        if (currentCameraId == null) {
            // Returns after the view is already added. No listener is set, so the camera never
            // opens and previewActive stays false.
            ErrorOccurred("未找到" + (usingFrontCamera ? "前置" : "后置") + "摄像头");
            return;
        }

        // openCamera runs either here, when the surface becomes available, or at once below if it
        // already is.
        textureView.setSurfaceTextureListener(new TextureView.SurfaceTextureListener() {
            @Override
            public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
                openCamera();
            }

            @Override
            public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
                // Recomputes the matrix for the new view size against the same previewSize.
                configureTransform(width, height);
            }

            @Override
            public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
                // While recording, the camera is left running so the recorder keeps receiving
                // frames.
                if (!isRecording) {
                    closeCamera();
                    previewActive = false;
                    form.runOnUiThread(() -> CameraPreviewStopped());
                }
                // Returning true lets the TextureView release its SurfaceTexture itself.
                return true;
            }

            @Override
            public void onSurfaceTextureUpdated(SurfaceTexture surface) {}
        });

        // When the TextureView was just created it is usually not yet available, so the listener
        // path is the common one.
        if (textureView.isAvailable()) {
            openCamera();
        }
    }

    @SimpleFunction(description = "开始录制。预览模式要先「初始化预览」；后台录制模式直接调用即可。" +
            "「录制声音」为真时需要录音权限。开始后触发「录制已开始」")
    public void StartRecording() {
        // Same refusal in both modes.
        if (isRecording) {
            ErrorOccurred("正在录制中");
            return;
        }
        // The audio choice is taken once here and passed on, so later property changes don't
        // affect this recording.
        boolean wantAudio = propRecordAudio;
        // Audio permission is checked before any camera work. Camera permission is checked later,
        // inside the open methods.
        if (wantAudio && !HasRecordAudioPermission()) {
            ErrorOccurred("没有录音权限：请调用「请求录音权限」让用户开启录音权限，或把「录制声音」设为假");
            return;
        }

        if (propBackgroundMode) {
            // 后台录制模式 —— 不预览
            if (previewActive) {
                // The preview session holds the camera, so background mode requires StopCamera
                // first.
                ErrorOccurred("预览正在显示，不能直接后台录制：请先调用「关闭预览」");
                return;
            }
            String path = generateOutputPath();
            // stopBackgroundRecording later reads finalOutputPath to report or delete the file.
            finalOutputPath = path;

            if (backgroundThread != null) {
                // Restarting the thread gives the background session a fresh handler thread, even
                // if a preview left one behind.
                stopBackgroundThread();
            }
            startBackgroundThread();

            usingFrontCamera = propUseFrontCamera;
            currentCameraId = usingFrontCamera ? frontCameraId : backCameraId;
            // Set before the asynchronous open, so StopRecording routes correctly once recording
            // starts. Every failure path clears it again.
            bgActive = true;

            // Returns immediately. RecordingStarted fires later from the session callback, or
            // ErrorOccurred on failure.
            openCameraForBackground(path, wantAudio);
        } else {
            // 预览模式
            if (previewActive && cameraDevice != null) {
                // Both previewActive and cameraDevice must be set, meaning a preview session has
                // been configured on an open camera.
                String path = generateOutputPath();
                finalOutputPath = path;
                startRecordingInternal(path, wantAudio);
            } else {
                ErrorOccurred("预览模式下请先调用「初始化预览」再开始录制（或勾选「后台录制」不用预览）");
            }
        }
    }

    @SimpleFunction(description = "停止录制并保存视频，触发「录制完成」返回视频路径。预览模式下画面继续显示，后台录制模式下关闭摄像头")
    public void StopRecording() {
        // Background recording is checked first, since isRecording alone does not say which mode
        // is active.
        if (isRecording && bgActive) {
            // 后台录制模式
            stopBackgroundRecording(false);
        } else if (isRecording) {
            // 预览模式
            stopRecordingInternal();
        } else {
            // 未录制且预览未运行、摄像头仍打开时：重新启动预览
            if (!previewActive && cameraDevice != null && textureView != null) {
                // When not recording and the camera is open without an active preview, leftover
                // segments and the recorder are dropped and the preview is rebuilt.
                segments.clear();
                releaseMediaRecorder();
                startPreview();
            }
        }
    }

    @SimpleFunction(description = "取消录制：停止并删除这段视频，不触发「录制完成」，而是触发「出现错误时」（录制已取消）。两种模式都可用")
    public void CancelRecording() {
        if (!isRecording) {
            // Cancelling with nothing recording is silent, with no event.
            return;
        }
        if (bgActive) {
            // Both paths delete the file and raise ErrorOccurred with the cancel message instead
            // of VideoRecorded.
            stopBackgroundRecording(true);
        } else {
            stopRecordingInternal(true);
        }
    }

    @SimpleFunction(description = "拍一张照片，保存到应用专属目录，成功触发「拍照完成」返回图片路径，失败触发「拍照失败」。" +
            "预览模式：画面显示中、未录制时可拍（完整分辨率，可做自定义拍照界面）；后台录制模式：录制中拍照，不打断录制")
    public void CapturePhoto() {
        if (bgActive && isRecording && cameraDevice != null && captureSession != null && imageReader != null) {
            // Background mode needs a live session whose repeating request already feeds
            // imageReader, so no new request is sent.
            capturePhotoInternal(generatePhotoPath());
        } else if (!bgActive && previewActive && cameraDevice != null && captureSession != null) {
            // Preview mode requires an open camera and a configured session.
            if (isRecording) {
                // 预览模式的录制会话里没有拍照输出
                PhotoCaptureError("预览模式录制中不能拍照，请先停止录制");
            } else if (stillReader == null) {
                // Occurs when createStillReader returned null, leaving the preview session without
                // a JPEG target.
                PhotoCaptureError("当前摄像头不支持拍照输出");
            } else if (stillPending) {
                // 上一次拍照还没收完图，不再叠请求
                PhotoCaptureError("上一张照片还没拍完");
            } else {
                // Only here does a new still request go out, on the current preview session.
                captureStillPhoto(generatePhotoPath());
            }
        } else {
            PhotoCaptureError("请先「初始化预览」显示画面再拍照；后台录制模式只能在录制中拍照");
        }
    }

    @SimpleFunction(description = "切换前后摄像头，录制中不能切换（仅预览模式；"
            + "后台录制模式请在开始前设置「使用前置摄像头」）")
    public void SwitchCamera() {
        // Does nothing without an active preview, with no error event.
        if (!previewActive) return;
        if (isRecording) {
            ErrorOccurred("录制中无法切换摄像头");
            return;
        }

        // The old camera is closed before the flag flips. Opening the other camera happens
        // asynchronously through openCamera.
        closeCamera();
        usingFrontCamera = !usingFrontCamera;
        String newCameraId = usingFrontCamera ? frontCameraId : backCameraId;

        if (newCameraId == null) {
            ErrorOccurred("未找到" + (usingFrontCamera ? "前置" : "后置") + "摄像头");
            // Reverts the flag and reopens the camera that was just closed, so the preview comes
            // back on the original side.
            usingFrontCamera = !usingFrontCamera;
            currentCameraId = usingFrontCamera ? frontCameraId : backCameraId;
            openCamera();
            return;
        }

        currentCameraId = newCameraId;
        openCamera();

        // Reports the new side as soon as the open is requested. A later open failure is reported
        // separately through ErrorOccurred.
        form.runOnUiThread(() -> CameraSwitched(usingFrontCamera));
    }

    @SimpleFunction(description = "关闭摄像头并移除预览画面（仅预览模式）")
    public void StopCamera() {
        if (isRecording) {
            // Stopping through StopCamera still saves the video and raises VideoRecorded.
            stopRecordingInternal();
        }
        // Closed before the view is removed, so no session keeps drawing into a detached surface.
        closeCamera();

        if (parentLayout != null && previewFrame != null) {
            parentLayout.removeView(previewFrame);
        }
        previewFrame = null;
        textureView = null;
        parentLayout = null;
        previewActive = false;
        // Ends the handler thread. The next InitializeCamera starts a new one.
        stopBackgroundThread();
        form.runOnUiThread(() -> CameraPreviewStopped());
    }

    @SimpleFunction(description = "打开或关闭闪光灯，预览显示后使用（仅预览模式；后台录制模式请在开始前设置「开启闪光灯」）")
    public void EnableFlash(boolean enable) {
        if (propBackgroundMode) {
            ErrorOccurred("后台录制模式不能用「设置闪光灯」，请在开始录制前设置「开启闪光灯」属性");
            return;
        }
        // A session must exist, because the flash is applied by re-issuing the repeating request.
        if (!previewActive || captureSession == null) {
            ErrorOccurred("预览未启动，请先调用「初始化预览」");
            return;
        }
        try {
            // FLASH_INFO_AVAILABLE is read per camera, so switching to a camera without a flash
            // makes this fail.
            CameraCharacteristics characteristics =
                    cameraManager.getCameraCharacteristics(currentCameraId);
            Boolean flashAvailable = characteristics.get(
                    CameraCharacteristics.FLASH_INFO_AVAILABLE);
            if (flashAvailable == null || !flashAvailable) {
                ErrorOccurred("不支持闪光灯");
                return;
            }
            // The flag persists across sessions. Preview, recording and still builders all read
            // flashEnabled or propFlashOn.
            flashEnabled = enable;
            // During a preview-mode recording, the builder is the record builder, so the new flash
            // mode applies to the recording session too.
            updatePreviewRequest();
        } catch (Exception e) {
            ErrorOccurred("设置闪光灯失败: " + e.getMessage());
        }
    }

    @SimpleFunction(description = "查询闪光灯是否开启")
    public boolean IsFlashOn() {
        // Reports the requested state only, not propFlashOn or what the hardware actually does.
        return flashEnabled;
    }

    @SimpleFunction(description = "录制中静音：视频继续录，之后不再录声音（仅预览模式；后台录制模式请在开始前设置「录制声音」）")
    public void MuteRecording() {
        // Repeated calls while already muted, or calls with nothing recording, do nothing.
        if (!isRecording || isMuted) return;
        if (bgActive) {
            ErrorOccurred("后台录制模式不能中途静音，请在开始录制前设置「录制声音」");
            return;
        }
        // Set before the restart, so a second call during the asynchronous rebuild is ignored.
        isMuted = true;
        restartRecordingMuted(true);
    }

    @SimpleFunction(description = "取消静音，恢复录声音（仅预览模式）")
    public void UnMuteRecording() {
        if (!isRecording || !isMuted) return;
        if (bgActive) return;
        // The permission is rechecked here because unmuting starts a new recorder segment with
        // audio.
        if (!HasRecordAudioPermission()) {
            ErrorOccurred("没有录音权限，无法恢复音频录制");
            return;
        }
        // The flag flips before the rebuild, like MuteRecording.
        isMuted = false;
        restartRecordingMuted(false);
    }

    // ============================================================
    // 内部方法：预览
    // ============================================================

    private void openCamera() {
        // Reads the camera's characteristics, picks a preview size, then opens the device.
        // startPreview runs from onOpened on the handler thread.
        try {
            // Only checks the permission. It does not request it.
            if (context.checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                ErrorOccurred("没有摄像头权限");
                return;
            }

            CameraCharacteristics characteristics =
                    cameraManager.getCameraCharacteristics(currentCameraId);
            // A missing SENSOR_ORIENTATION falls back to 0 degrees. jpegOrientation adds this
            // value to the display rotation.
            sensorOrientation = characteristics.get(CameraCharacteristics.SENSOR_ORIENTATION) != null
                    ? characteristics.get(CameraCharacteristics.SENSOR_ORIENTATION) : 0;

            StreamConfigurationMap map = characteristics.get(
                    CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
            if (map != null) {
                // Sizes the camera can output to a SurfaceTexture. Before layout the view may
                // report 0, so 640x480 stands in as the target.
                Size[] sizes = map.getOutputSizes(SurfaceTexture.class);
                if (sizes != null && sizes.length > 0) {
                    int vw = textureView.getWidth();
                    int vh = textureView.getHeight();
                    previewSize = chooseOptimalSize(sizes, vw > 0 ? vw : 640, vh > 0 ? vh : 480);
                }
            }

            // All device callbacks arrive on backgroundHandler, so cameraDevice is set on that
            // thread.
            cameraManager.openCamera(currentCameraId, new CameraDevice.StateCallback() {
                @Override
                public void onOpened(CameraDevice camera) {
                    cameraDevice = camera;
                    startPreview();
                }

                @Override
                public void onDisconnected(CameraDevice camera) {
                    // A disconnect clears the device silently, with no event.
                    camera.close();
                    cameraDevice = null;
                }

                @Override
                public void onError(CameraDevice camera, int error) {
                    camera.close();
                    cameraDevice = null;
                    // Error codes are the CameraDevice.StateCallback ERROR_ constants.
                    ErrorOccurred("打开摄像头失败 (错误码: " + error + ")");
                }
            }, backgroundHandler);

        } catch (Exception e) {
            ErrorOccurred("打开摄像头异常: " + e.getMessage());
        }
    }

    private void startPreview() {
        // Builds a preview-only session, with the still reader if one can be made. It is also the
        // recovery step after recording stops or fails.
        if (cameraDevice == null || textureView == null) return;

        try {
            SurfaceTexture texture = textureView.getSurfaceTexture();
            // No surface yet means no session. The surface listener calls openCamera later.
            if (texture == null) return;

            if (previewSize != null) {
                // Makes the camera write buffers of previewSize. configureTransform then maps that
                // buffer onto the view.
                texture.setDefaultBufferSize(previewSize.getWidth(), previewSize.getHeight());
            }

            // Creates a new Surface on the same texture each time, because each session takes its
            // own target list.
            Surface surface = new Surface(texture);

            previewRequestBuilder = cameraDevice.createCaptureRequest(
                    CameraDevice.TEMPLATE_PREVIEW);
            previewRequestBuilder.addTarget(surface);
            // Continuous video autofocus is used for both preview and recording requests.
            previewRequestBuilder.set(CaptureRequest.CONTROL_AF_MODE,
                    CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_VIDEO);

            // Without a flash flag the template's default flash mode is kept. updatePreviewRequest
            // sets OFF explicitly instead.
            if (flashEnabled || propFlashOn) {
                previewRequestBuilder.set(CaptureRequest.FLASH_MODE,
                        CaptureRequest.FLASH_MODE_TORCH);
            }

            // 拍照输出和预览放在同一会话里；拍照输出创建失败则只用预览一个目标
            if (stillReader == null) stillReader = createStillReader();
            // The still reader must be in the session's target list, or captureStillPhoto could
            // not target its surface. The repeating request targets only the preview surface.
            List<Surface> targets = (stillReader == null)
                    ? Arrays.asList(surface)
                    : Arrays.asList(surface, stillReader.getSurface());

            cameraDevice.createCaptureSession(
                    targets,
                    new CameraCaptureSession.StateCallback() {
                        @Override
                        public void onConfigured(CameraCaptureSession session) {
                            // Stored for updatePreviewRequest, CapturePhoto and
                            // closePreviewSession.
                            captureSession = session;
                            try {
                                // previewCallback is attached only here, so failure recovery
                                // applies only to preview sessions.
                                session.setRepeatingRequest(
                                        previewRequestBuilder.build(), previewCallback, backgroundHandler);
                            } catch (Exception e) {
                                ErrorOccurred("启动预览失败: " + e.getMessage());
                            }
                            // Set even if the repeating request failed, so later calls may find a
                            // session that shows no frames.
                            previewActive = true;
                            if (textureView != null) {
                                // The transform is applied once the buffer size is fixed, so the
                                // first frame lands correctly.
                                configureTransform(textureView.getWidth(), textureView.getHeight());
                            }
                            form.runOnUiThread(() -> CameraPreviewStarted());
                        }

                        @Override
                        public void onConfigureFailed(CameraCaptureSession session) {
                            ErrorOccurred("预览会话配置失败");
                        }
                    },
                    backgroundHandler
            );

        } catch (Exception e) {
            ErrorOccurred("创建预览失败: " + e.getMessage());
        }
    }

    private void updatePreviewRequest() {
        // Does nothing until a session and builder exist.
        if (captureSession == null || previewRequestBuilder == null) return;
        try {
            // Sets OFF explicitly when disabled, so turning the flash off overrides a torch mode
            // set earlier in the builder.
            previewRequestBuilder.set(CaptureRequest.FLASH_MODE,
                    flashEnabled ? CaptureRequest.FLASH_MODE_TORCH
                                 : CaptureRequest.FLASH_MODE_OFF);
            captureSession.setRepeatingRequest(
                    previewRequestBuilder.build(), previewCallback, backgroundHandler);
        } catch (Exception e) {
            ErrorOccurred("更新预览失败: " + e.getMessage());
        }
    }

    /** 帧连续失败后重建预览会话。录制中不尝试。 */
    private void tryRecoverPreview(final String msg) {
        // Recovery only happens with a live camera and view, outside recording.
        if (cameraDevice == null || textureView == null || isRecording) return;
        try {
            // The old session is closed first, because a camera allows one active session at a
            // time.
            closePreviewSession();
            startPreview();
        } catch (Exception e) {
            form.runOnUiThread(() -> ErrorOccurred("预览恢复失败: " + msg));
        }
    }

    /**
     * The buffer is rotated to the display's orientation and scaled. Example at rotation 0, with
     * FitCenter, a 1280x720 buffer and a 1080x1080 view: scale is max(1.185, 0.667) = 1.185,
     * scaled size 1280x1280, offsets (0, -280).
     */
    private void configureTransform(int viewWidth, int viewHeight) {
        if (textureView == null || previewSize == null) return;

        int bufferWidth = previewSize.getWidth();
        int bufferHeight = previewSize.getHeight();

        // getRotation returns 0 to 3 (Surface.ROTATION_0 to ROTATION_270), so multiplying by 90
        // gives degrees.
        int rotation = ((Activity) context).getWindowManager().getDefaultDisplay().getRotation() * 90;
        // At 90 and 270 degrees, the view's width and height are swapped before being compared
        // with the buffer.
        boolean swapped = (rotation == 90 || rotation == 270);

        float viewW = swapped ? viewHeight : viewWidth;
        float viewH = swapped ? viewWidth : viewHeight;

        float scale;
        // FitCenter (1) takes the larger buffer-to-view ratio, and FillCenter takes the smaller.
        if (propScaleType == 1) {
            scale = Math.max(bufferWidth / viewW, bufferHeight / viewH);
        } else {
            scale = Math.min(bufferWidth / viewW, bufferHeight / viewH);
        }

        // The scaled size uses the unswapped view dimensions. Only the scale factor accounts for
        // rotation.
        float scaledW = viewWidth * scale;
        float scaledH = viewHeight * scale;

        // Centers the scaled rectangle on the buffer. A negative offset means it extends past the
        // buffer on that side.
        float offsetX = (bufferWidth - scaledW) / 2;
        float offsetY = (bufferHeight - scaledH) / 2;

        // View corners in clockwise order from top-left, paired with the dst corners below.
        float[] src = {0, 0, viewWidth, 0, viewWidth, viewHeight, 0, viewHeight};
        float[] dst;

        // Each case assigns the same rectangle's corners in a rotated order. At 90 degrees, the
        // view's top-left maps to the bottom-left of the rectangle.
        switch (rotation) {
            case 90:
                dst = new float[]{offsetX, offsetY + scaledH,
                                  offsetX, offsetY,
                                  offsetX + scaledW, offsetY,
                                  offsetX + scaledW, offsetY + scaledH};
                break;
            case 180:
                dst = new float[]{offsetX + scaledW, offsetY + scaledH,
                                  offsetX, offsetY + scaledH,
                                  offsetX, offsetY,
                                  offsetX + scaledW, offsetY};
                break;
            case 270:
                dst = new float[]{offsetX + scaledW, offsetY,
                                  offsetX + scaledW, offsetY + scaledH,
                                  offsetX, offsetY + scaledH,
                                  offsetX, offsetY};
                break;
            default:
                dst = new float[]{offsetX, offsetY,
                                  offsetX + scaledW, offsetY,
                                  offsetX + scaledW, offsetY + scaledH,
                                  offsetX, offsetY + scaledH};
                break;
        }

        Matrix matrix = new Matrix();
        // With four point pairs, setPolyToPoly builds a matrix mapping each src corner exactly
        // onto its dst corner.
        matrix.setPolyToPoly(src, 0, dst, 0, 4);
        textureView.setTransform(matrix);
    }

    /**
     * Keeps sizes up to four times the target area, falling back to all sizes. If a ratio is set,
     * it returns the first candidate within 0.15 of it in the camera's list order. Otherwise it
     * returns the size closest in area to the target.
     */
    private Size chooseOptimalSize(Size[] sizes, int targetWidth, int targetHeight) {
        List<Size> candidates = new ArrayList<>();
        for (Size option : sizes) {
            // The long math avoids int overflow. Example with a 1080x1920 target: the limit is
            // 8,294,400, so 3840x2160 (equal) is kept and 4000x3000 is dropped.
            if ((long) option.getWidth() * option.getHeight() <= 4L * targetWidth * targetHeight) {
                candidates.add(option);
            }
        }
        if (candidates.isEmpty()) {
            candidates = new ArrayList<>(Arrays.asList(sizes));
        }

        if (propAspectRatio == 0 || propAspectRatio == 1) {
            float target = (propAspectRatio == 0) ? (4f / 3f) : (16f / 9f);
            for (Size size : candidates) {
                // Long side over short side, so 1080x1440 and 1440x1080 both give 1.333. 1920x1080
                // gives 1.778, 0.44 away from 4:3.
                float ratio = (float) Math.max(size.getWidth(), size.getHeight()) /
                              Math.min(size.getWidth(), size.getHeight());
                if (Math.abs(ratio - target) < 0.15f) {
                    return size;
                }
            }
        }

        // Sorts by distance from the target area. Example with target 640x480 (307,200): 640x480
        // has distance 0 and comes before 720x480 at 38,400.
        Collections.sort(candidates, (a, b) -> {
            long areaA = (long) a.getWidth() * a.getHeight();
            long areaB = (long) b.getWidth() * b.getHeight();
            long diffA = Math.abs(areaA - (long)targetWidth * targetHeight);
            long diffB = Math.abs(areaB - (long)targetWidth * targetHeight);
            // Long.signum turns the difference into -1, 0 or 1 without int overflow.
            return Long.signum(diffA - diffB);
        });

        return candidates.get(0);
    }

    // ============================================================
    // 内部方法：录制逻辑
    // ============================================================

    private void startRecordingInternal(String outputPath, boolean wantAudio) {
        // Queues the swap from the preview session to a preview-plus-recorder session on the
        // handler thread. RecordingStarted fires once the new session starts.
        if (cameraDevice == null || textureView == null) return;

        try {
            // The final path is the first segment. A recording with no mute toggles therefore ends
            // with a single segment renamed onto itself.
            currentOutputPath = outputPath;
            segments.add(outputPath);

            SurfaceTexture texture = textureView.getSurfaceTexture();
            if (texture == null) {
                ErrorOccurred("预览Surface不可用");
                return;
            }

            // Posted so recorder setup, session close and session creation run in order on the
            // camera thread, not on the caller's thread.
            backgroundHandler.post(() -> {
                try {
                    // The recorder must be prepared before its Surface can be added to the new
                    // session.
                    setupMediaRecorder(outputPath, wantAudio);
                    Surface recorderSurface = mediaRecorder.getSurface();

                    // The preview session is closed first, because the new session replaces it on
                    // the same device.
                    closePreviewSession();

                    Surface previewSurface = new Surface(texture);

                    // 录制会话：预览 + 录制两个目标
                    CaptureRequest.Builder builder = cameraDevice.createCaptureRequest(
                            CameraDevice.TEMPLATE_RECORD);
                    builder.addTarget(previewSurface);
                    // Both targets receive every frame, so the view keeps showing the camera while
                    // the recorder encodes.
                    builder.addTarget(recorderSurface);
                    builder.set(CaptureRequest.CONTROL_AF_MODE,
                            CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_VIDEO);

                    if (flashEnabled || propFlashOn) {
                        builder.set(CaptureRequest.FLASH_MODE,
                                CaptureRequest.FLASH_MODE_TORCH);
                    }

                    // Lets EnableFlash update this record request while recording.
                    previewRequestBuilder = builder;

                    cameraDevice.createCaptureSession(
                            Arrays.asList(previewSurface, recorderSurface),
                            new CameraCaptureSession.StateCallback() {
                                @Override
                                public void onConfigured(CameraCaptureSession session) {
                                    captureSession = session;
                                    try {
                                        session.setRepeatingRequest(
                                                previewRequestBuilder.build(), null, backgroundHandler);
                                        // The recorder starts only after the repeating request is
                                        // running, so it receives frames.
                                        mediaRecorder.start();
                                        markRecordingStarted();
                                        keepScreenOn(true);

                                        // The event is raised on the UI thread, since this
                                        // callback runs on the handler thread.
                                        form.runOnUiThread(() -> RecordingStarted());
                                    } catch (Exception e) {
                                        form.runOnUiThread(() -> {
                                            ErrorOccurred("启动录制失败: " + e.getMessage());
                                            // On failure the recorder is dropped and a
                                            // preview-only session is rebuilt, keeping the preview
                                            // usable.
                                            releaseMediaRecorder();
                                            startPreview();
                                        });
                                    }
                                }

                                @Override
                                public void onConfigureFailed(CameraCaptureSession session) {
                                    form.runOnUiThread(() -> {
                                        ErrorOccurred("录制会话配置失败");
                                        releaseMediaRecorder();
                                        startPreview();
                                    });
                                }
                            },
                            backgroundHandler
                    );

                } catch (Exception e) {
                    form.runOnUiThread(() -> {
                        ErrorOccurred("开始录制异常: " + e.getMessage());
                        releaseMediaRecorder();
                        startPreview();
                    });
                }
            });

        } catch (Exception e) {
            ErrorOccurred("开始录制异常: " + e.getMessage());
        }
    }

    /**
     * A normal stop keeps the video.
     */
    private void stopRecordingInternal() { stopRecordingInternal(false); }

    /** @param cancel true = 取消录制：丢弃视频，不触发 VideoRecorded */
    private void stopRecordingInternal(boolean cancel) {
        // Stops the recorder, merges or renames segments onto finalOutputPath, rebuilds the
        // preview, then reports the path or deletes it on cancel.
        markRecordingStopped();
        keepScreenOn(false);

        // Read first, so the path survives even if a new recording changes finalOutputPath after
        // this call.
        String finalPath = finalOutputPath;

        try {
            if (mediaRecorder != null) {
                // MediaRecorder.stop throws a RuntimeException when no valid frames were recorded.
                // That is logged here, and segment handling continues.
                mediaRecorder.stop();
                mediaRecorder.release();
                mediaRecorder = null;
            }
        } catch (Exception e) {
            Log.e("VideoRecorder", "停止录制错误", e);
        }

        // 中途静音切换留下多段时，先按顺序合并成一段，作为最后一段
        if (segments.size() > 1) {
            String joined = finalPath + ".joined";
            try {
                joinSegments(segments, joined);
                segments.add(joined);
            } catch (Exception e) {
                Log.e("VideoRecorder", "合并分段错误", e);
                new File(joined).delete();
            }
        }

        // 删除除最后一段外的分段文件，最后一段改名为最终路径
        for (int i = 0; i < segments.size() - 1; i++) {
            new File(segments.get(i)).delete();
        }
        if (!segments.isEmpty()) {
            File last = new File(segments.get(segments.size() - 1));
            File dest = new File(finalPath);
            // renameTo's boolean result is ignored.
            last.renameTo(dest);
        }
        segments.clear();
        // Resets mute so the next recording starts with audio as configured.
        isMuted = false;

        // The recording session targeted the recorder surface, so a preview-only session is
        // rebuilt for the view.
        startPreview();

        if (cancel) {
            // Cancel deletes the file only after the rename, so no segment file is left behind.
            new File(finalPath).delete();
            form.runOnUiThread(() -> ErrorOccurred("录制已取消"));
        } else {
            form.runOnUiThread(() -> VideoRecorded(finalPath));
        }
    }

    /**
     * Copies the segments' samples in order into one MP4 at dest. Each video or audio track goes on
     * the output track of its kind, its times shifted past the segments before it; a muted segment
     * has no audio track. One track is read at a time.
     */
    private void joinSegments(List<String> parts, String dest) throws IOException {
        // The muxer is released in finally even if writing fails. The caller then deletes the
        // partial output.
        MediaMuxer muxer = new MediaMuxer(dest, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
        try {
            // The whole merged file gets one orientation hint, taken from getRecordingOrientation.
            muxer.setOrientationHint(getRecordingOrientation());
            // First pass: every track kind gets a muxer track before start, since MediaMuxer
            // accepts no tracks afterwards. The first format seen for a kind is used.
            Map<String, Integer> tracks = new HashMap<>();
            for (String part : parts) {
                MediaExtractor extractor = new MediaExtractor();
                extractor.setDataSource(part);
                for (int t = 0; t < extractor.getTrackCount(); t++) {
                    MediaFormat format = extractor.getTrackFormat(t);
                    String kind = trackKind(format);
                    // A later segment's matching track reuses the same output index, so muted and
                    // unmuted parts share one audio track.
                    if (!tracks.containsKey(kind)) tracks.put(kind, muxer.addTrack(format));
                }
                extractor.release();
            }
            muxer.start();
            // A 4 MiB buffer is reused for every sample and cleared before each read.
            ByteBuffer buffer = ByteBuffer.allocate(4 * 1024 * 1024);
            MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
            // The time base for the current part, in microseconds.
            long offset = 0;
            for (String part : parts) {
                MediaExtractor extractor = new MediaExtractor();
                extractor.setDataSource(part);
                // Tracks the latest written time plus one across all of this part's tracks.
                long end = offset;
                for (int t = 0; t < extractor.getTrackCount(); t++) {
                    String kind = trackKind(extractor.getTrackFormat(t));
                    // Tracks are read one at a time, so all video samples of a part are written
                    // before its audio.
                    extractor.selectTrack(t);
                    buffer.clear();
                    // readSampleData returns -1 at the end of the selected track, which ends the
                    // loop.
                    while ((info.size = extractor.readSampleData(buffer, 0)) >= 0) {
                        info.offset = 0;
                        // Example: the first part's last sample is at 4,999,000 us, so its end is
                        // 4,999,001. The second part's sample at 0 is written at 4,999,001.
                        info.presentationTimeUs = offset + extractor.getSampleTime();
                        info.flags = extractor.getSampleFlags();
                        muxer.writeSampleData(tracks.get(kind), buffer, info);
                        end = Math.max(end, info.presentationTimeUs + 1);
                        extractor.advance();
                        buffer.clear();
                    }
                    // Deselected so the next track's reads return only its own samples.
                    extractor.unselectTrack(t);
                }
                extractor.release();
                // The next part starts just after the latest sample of this one, in any track.
                offset = end;
            }
            muxer.stop();
        } finally {
            muxer.release();
        }
    }

    /** "video" or "audio": the first part of the track's MIME type. */
    private static String trackKind(MediaFormat format) {
        // For example "video/avc" gives "video" and "audio/mp4a-latm" gives "audio".
        return format.getString(MediaFormat.KEY_MIME).split("/")[0];
    }

    /**
     * Muting swaps the MediaRecorder. The current file is closed, and a new temp file is listed
     * and recorded with audio on or off; stopping joins the files. The camera session is rebuilt
     * because the recorder's Surface changes.
     */
    private void restartRecordingMuted(boolean mute) {
        try {
            // Stopping finalises the current segment file before the next one begins.
            if (mediaRecorder != null) {
                mediaRecorder.stop();
                mediaRecorder.release();
                mediaRecorder = null;
            }
        } catch (Exception e) {
            Log.e("VideoRecorder", "静音切换停止错误", e);
        }

        // The old file was listed when it started; the new segment is listed so the stop code
        // joins it after the older ones.
        String newPath = generateTempPath();
        // Example: on the first toggle, segments goes from [final.mp4] to [final.mp4, tmp1].
        segments.add(newPath);
        currentOutputPath = newPath;

        try {
            // Uses the preview texture, so this path applies only to preview-mode recording.
            SurfaceTexture texture = textureView.getSurfaceTexture();
            if (texture == null) {
                ErrorOccurred("预览Surface不可用");
                return;
            }

            // Session teardown and rebuild are posted to the camera thread, like
            // startRecordingInternal.
            backgroundHandler.post(() -> {
                try {
                    // The old recording session is closed before the new recorder surface is
                    // attached to a new one.
                    closePreviewSession();

                    // Audio is recorded only when not muting.
                    setupMediaRecorder(newPath, !mute);
                    Surface previewSurface = new Surface(texture);
                    Surface recorderSurface = mediaRecorder.getSurface();

                    CaptureRequest.Builder builder = cameraDevice.createCaptureRequest(
                            CameraDevice.TEMPLATE_RECORD);
                    builder.addTarget(previewSurface);
                    builder.addTarget(recorderSurface);
                    builder.set(CaptureRequest.CONTROL_AF_MODE,
                            CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_VIDEO);
                    if (flashEnabled || propFlashOn) {
                        builder.set(CaptureRequest.FLASH_MODE,
                                CaptureRequest.FLASH_MODE_TORCH);
                    }
                    previewRequestBuilder = builder;

                    cameraDevice.createCaptureSession(
                            Arrays.asList(previewSurface, recorderSurface),
                            new CameraCaptureSession.StateCallback() {
                                @Override
                                public void onConfigured(CameraCaptureSession session) {
                                    captureSession = session;
                                    try {
                                        session.setRepeatingRequest(
                                                previewRequestBuilder.build(), null, backgroundHandler);
                                        // Recording state is not changed here, because it stayed
                                        // on across the swap.
                                        mediaRecorder.start();
                                        form.runOnUiThread(() -> {
                                            // The event follows the mode requested by this call.
                                            if (mute) RecordingMuted(); else RecordingUnmuted();
                                        });
                                    } catch (Exception e) {
                                        form.runOnUiThread(() ->
                                                ErrorOccurred("静音切换失败: " + e.getMessage()));
                                    }
                                }

                                @Override
                                public void onConfigureFailed(CameraCaptureSession session) {
                                    form.runOnUiThread(() ->
                                            ErrorOccurred("静音会话配置失败"));
                                }
                            },
                            backgroundHandler
                    );

                } catch (Exception e) {
                    form.runOnUiThread(() ->
                            ErrorOccurred("静音切换异常: " + e.getMessage()));
                }
            });

        } catch (Exception e) {
            ErrorOccurred("静音切换异常: " + e.getMessage());
        }
    }

    // ============================================================
    // 后台录制模式
    // ============================================================

    /**
     * 后台录制模式下打开摄像头并开始录制（不显示预览）。
     */
    private void openCameraForBackground(final String outputPath, final boolean wantAudio) {
        try {
            // Permission and camera checks clear bgActive, because StartRecording set it before
            // this call.
            if (context.checkSelfPermission(Manifest.permission.CAMERA)
                    != PackageManager.PERMISSION_GRANTED) {
                bgActive = false;
                ErrorOccurred("没有摄像头权限");
                return;
            }
            // currentCameraId is null when the device has no camera on the requested side.
            if (currentCameraId == null) {
                bgActive = false;
                ErrorOccurred("未找到" + (usingFrontCamera ? "前置" : "后置") + "摄像头");
                return;
            }

            CameraCharacteristics chars =
                    cameraManager.getCameraCharacteristics(currentCameraId);
            // A null SENSOR_ORIENTATION is treated as 0, as in openCamera.
            sensorOrientation = chars.get(CameraCharacteristics.SENSOR_ORIENTATION) != null
                    ? chars.get(CameraCharacteristics.SENSOR_ORIENTATION) : 0;

            cameraManager.openCamera(currentCameraId, new CameraDevice.StateCallback() {
                @Override
                public void onOpened(CameraDevice camera) {
                    cameraDevice = camera;
                    // The session is built inside the open callback, on the handler thread.
                    startBackgroundRecordingSession(outputPath, wantAudio);
                }

                @Override
                public void onDisconnected(CameraDevice camera) {
                    camera.close();
                    cameraDevice = null;
                }

                @Override
                public void onError(CameraDevice camera, int error) {
                    camera.close();
                    cameraDevice = null;
                    // bgActive is cleared on error, but not on disconnect.
                    bgActive = false;
                    ErrorOccurred("打开摄像头失败 (错误码: " + error + ")");
                }
            }, backgroundHandler);

        } catch (Exception e) {
            bgActive = false;
            ErrorOccurred("打开摄像头异常: " + e.getMessage());
        }
    }

    /** 后台录制：搭建 MediaRecorder 会话并开始录制（不创建预览 Surface）。 */
    private void startBackgroundRecordingSession(final String outputPath, final boolean wantAudio) {
        // Builds a session whose repeating request feeds the recorder and the JPEG reader. There
        // is no preview surface.
        try {
            setupMediaRecorder(outputPath, wantAudio);

            // The still reader matches the video size, so background photos have the video's
            // resolution.
            Size videoSize = getVideoSize();
            Surface recorderSurface = mediaRecorder.getSurface();

            CaptureRequest.Builder builder = cameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_RECORD);
            builder.addTarget(recorderSurface);

            // maxImages 2. The reader gets a JPEG for every repeating frame, and
            // capturePhotoInternal takes the latest one.
            imageReader = ImageReader.newInstance(videoSize.getWidth(), videoSize.getHeight(),
                    ImageFormat.JPEG, 2);
            // The reader is a target of the repeating request, so CapturePhoto needs no separate
            // request in this mode.
            builder.addTarget(imageReader.getSurface());

            // 后台录制的闪光灯只由属性决定
            if (propFlashOn) {
                builder.set(CaptureRequest.FLASH_MODE, CaptureRequest.FLASH_MODE_TORCH);
            }

            cameraDevice.createCaptureSession(
                    Arrays.asList(recorderSurface, imageReader.getSurface()),
                    new CameraCaptureSession.StateCallback() {
                        @Override
                        public void onConfigured(CameraCaptureSession session) {
                            captureSession = session;
                            try {
                                session.setRepeatingRequest(builder.build(), null, backgroundHandler);
                                // The recorder starts after the repeating request, as in preview
                                // mode.
                                mediaRecorder.start();
                                markRecordingStarted();
                                keepScreenOn(true);
                                form.runOnUiThread(() -> RecordingStarted());
                            } catch (Exception e) {
                                // bgActive is cleared so a later StopRecording does not take the
                                // background path.
                                bgActive = false;
                                ErrorOccurred("启动录制失败: " + e.getMessage());
                            }
                        }

                        @Override
                        public void onConfigureFailed(CameraCaptureSession session) {
                            bgActive = false;
                            ErrorOccurred("录制会话配置失败");
                        }
                    },
                    backgroundHandler
            );

        } catch (Exception e) {
            bgActive = false;
            ErrorOccurred("创建录制会话异常: " + e.getMessage());
            // The recorder is released when building the session threw.
            releaseMediaRecorder();
        }
    }

    /** 后台录制：停止录制并关闭摄像头。 */
    private void stopBackgroundRecording(boolean cancel) {
        // Unlike preview mode, the camera and handler thread are torn down, so nothing keeps
        // running after the recording.
        markRecordingStopped();
        keepScreenOn(false);

        // The path set by StartRecording, used for the result or deleted on cancel.
        String path = finalOutputPath;

        try {
            if (mediaRecorder != null) {
                mediaRecorder.stop();
                mediaRecorder.release();
                mediaRecorder = null;
            }
        } catch (Exception e) {
            Log.e("VideoRecorder", "停止录制错误", e);
        }

        // The camera closes before the thread stops, so close callbacks can still run on the
        // handler.
        closeCamera();
        stopBackgroundThread();
        bgActive = false;

        if (cancel) {
            // Only the single output file exists in this mode. There are no segments.
            new File(path).delete();
            form.runOnUiThread(() -> ErrorOccurred("录制已取消"));
        } else {
            form.runOnUiThread(() -> VideoRecorded(path));
        }
    }

    /** 后台录制中抓拍一张照片，保存为 JPEG（不打断录制）。 */
    private void capturePhotoInternal(final String photoFilePath) {
        // Installs a listener that saves the next available JPEG frame. No capture request is
        // sent.
        try {
            imageReader.setOnImageAvailableListener(reader -> {
                Image image = null;
                try {
                    // acquireLatestImage drops older queued frames, so the newest frame is saved.
                    image = reader.acquireLatestImage();
                    if (image != null) {
                        // One photo per call: later frames no longer reach this listener.
                        reader.setOnImageAvailableListener(null, null);
                        // A JPEG Image has one plane holding the compressed bytes.
                        ByteBuffer buffer = image.getPlanes()[0].getBuffer();
                        byte[] bytes = new byte[buffer.remaining()];
                        buffer.get(bytes);
                        FileOutputStream fos = new FileOutputStream(photoFilePath);
                        fos.write(bytes);
                        fos.close();
                        form.runOnUiThread(() -> PhotoCaptured(photoFilePath));
                    }
                } catch (Exception e) {
                    form.runOnUiThread(() -> PhotoCaptureError("保存照片失败: " + e.getMessage()));
                } finally {
                    // Closing the image frees one of the reader's two buffers for the next frame.
                    if (image != null) image.close();
                }
            }, backgroundHandler);
        } catch (Exception e) {
            PhotoCaptureError("拍照异常: " + e.getMessage());
        }
    }

    // ============================================================
    // 预览模式抓拍（后台录制中拍照走 capturePhotoInternal）
    // ============================================================

    /**
     * 创建预览模式用的拍照 reader：在不超过像素上限的 JPEG 尺寸里，优先取与预览宽高比相同的最大尺寸，
     * 没有则取上限内最大的尺寸。失败返回 null，调用方此时只开预览目标。
     */
    private ImageReader createStillReader() {
        // Chooses a JPEG size from the current camera's stream configuration. The reader is built
        // once per preview and reused until previewStopped closes it.
        try {
            StreamConfigurationMap map = getStreamConfigMap();
            // getStreamConfigMap is the base-class accessor for the open camera.
            Size[] sizes = (map == null) ? null : map.getOutputSizes(ImageFormat.JPEG);
            if (sizes == null || sizes.length == 0) return null;
            // 上限 1250 万像素
            final long MAX_STILL_PIXELS = 12500000L;
            // Without a preview size the ratio is 0, so only the fallback can be picked.
            float previewRatio = (previewSize == null) ? 0 :
                    (float) Math.max(previewSize.getWidth(), previewSize.getHeight()) /
                    Math.min(previewSize.getWidth(), previewSize.getHeight());
            Size best = null, fallback = null;
            // Example with a 1920x1080 preview (1.778): for 4000x3000 (12,000,000 px, 1.333) and
            // 4000x2250 (9,000,000 px, 1.778), best becomes 4000x2250 and fallback 4000x3000.
            for (Size s : sizes) {
                long px = (long) s.getWidth() * s.getHeight();
                if (px > MAX_STILL_PIXELS) continue;
                if (fallback == null ||
                        px > (long) fallback.getWidth() * fallback.getHeight()) {
                    fallback = s;  // 兜底：上限内最大的尺寸
                }
                float r = (float) Math.max(s.getWidth(), s.getHeight()) /
                        Math.min(s.getWidth(), s.getHeight());
                // The tolerance is 0.05, tighter than the 0.15 used for the preview ratio.
                if (previewRatio > 0 && Math.abs(r - previewRatio) < 0.05f &&
                        (best == null ||
                                px > (long) best.getWidth() * best.getHeight())) {
                    best = s;
                }
            }
            if (best == null) best = fallback;  // 宽高比全不匹配：取上限内最大的
            if (best == null) return null;      // 所有尺寸都超出像素上限
            // maxImages 1 matches the one-photo-at-a-time rule enforced by stillPending.
            return ImageReader.newInstance(best.getWidth(), best.getHeight(),
                    ImageFormat.JPEG, 1);
        } catch (Exception e) {
            Log.w("VideoRecorder", "创建拍照输出失败", e);
            return null;
        }
    }

    /** 预览抓拍用的 JPEG 方向：属性设置了（>=0）就用属性，否则按传感器方向和屏幕旋转计算。 */
    private int jpegOrientation() {
        // Any value of 0 or more from the property is used as is.
        if (propCameraOrientation >= 0) return propCameraOrientation;
        int deg = ((Activity) context).getWindowManager()
                .getDefaultDisplay().getRotation() * 90;
        // The front camera is mirrored, so the display rotation is subtracted.
        if (usingFrontCamera) deg = -deg;
        // Adding 360 keeps the sum non-negative before the modulo. Example: front sensor 270,
        // display at 90 gives (270 - 90 + 360) % 360 = 180. Back sensor 90, display at 90 gives
        // 180.
        return (sensorOrientation + deg + 360) % 360;
    }

    private void captureStillPhoto(final String photoFilePath) {
        // The reader is captured locally, so the listener and the request target the same
        // instance.
        final ImageReader reader = stillReader;
        // Cleared on save, on a save error, on capture failure, or on a request exception.
        stillPending = true;
        try {
            // The listener stays installed after saving and is replaced by the next call. The
            // reader only receives images from still requests.
            reader.setOnImageAvailableListener(r -> {
                Image image = null;
                try {
                    image = r.acquireLatestImage();
                    if (image != null) {
                        ByteBuffer buffer = image.getPlanes()[0].getBuffer();
                        byte[] bytes = new byte[buffer.remaining()];
                        buffer.get(bytes);
                        // try-with-resources closes the stream even if the write fails.
                        try (FileOutputStream fos = new FileOutputStream(photoFilePath)) {
                            fos.write(bytes);
                        }
                        stillPending = false;
                        form.runOnUiThread(() -> PhotoCaptured(photoFilePath));
                    }
                } catch (Exception e) {
                    stillPending = false;
                    form.runOnUiThread(() ->
                            PhotoCaptureError("保存照片失败: " + e.getMessage()));
                } finally {
                    if (image != null) image.close();
                }
            }, backgroundHandler);

            // A single still request through capture(). The preview's repeating request resumes
            // afterwards.
            CaptureRequest.Builder b =
                    cameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_STILL_CAPTURE);
            b.addTarget(reader.getSurface());
            b.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE);
            // Sets the JPEG rotation metadata, so the photo matches the device orientation at
            // capture time.
            b.set(CaptureRequest.JPEG_ORIENTATION, jpegOrientation());
            // JPEG quality runs from 1 to 100.
            b.set(CaptureRequest.JPEG_QUALITY, (byte) 92);
            if (flashEnabled || propFlashOn) {  // 闪光灯状态同时适用于预览和拍照
                b.set(CaptureRequest.FLASH_MODE, CaptureRequest.FLASH_MODE_TORCH);
            }
            // Only failure is handled here. Success is reported by the image listener once the
            // JPEG is saved.
            captureSession.capture(b.build(), new CameraCaptureSession.CaptureCallback() {
                @Override
                public void onCaptureFailed(CameraCaptureSession session,
                                            CaptureRequest request,
                                            CaptureFailure failure) {
                    stillPending = false;
                    form.runOnUiThread(() ->
                            PhotoCaptureError("拍照失败 (原因码: " + failure.getReason() + ")"));
                }
            }, backgroundHandler);
        } catch (Exception e) {
            stillPending = false;
            PhotoCaptureError("拍照异常: " + e.getMessage());
        }
    }

    private String generatePhotoPath() {
        // Files go under the app-specific external files directory. The name carries the current
        // time in milliseconds.
        File dir = context.getExternalFilesDir(null);
        if (dir != null && !dir.exists()) dir.mkdirs();
        return new File(dir, "PHOTO_" + System.currentTimeMillis() + ".jpg").getAbsolutePath();
    }

    @Override
    protected void previewStopped() {
        // Both readers are closed and nulled, so the next session creates new ones.
        if (imageReader != null) { imageReader.close(); imageReader = null; }
        if (stillReader != null) { stillReader.close(); stillReader = null; }
        stillPending = false;
    }

    /**
     * In background mode there is no view, so the keep-screen-on request is dropped.
     */
    @Override
    protected void onKeepScreenOnChanged(boolean keepOn) {
        // 通过预览视图保持屏幕常亮
        if (textureView != null) textureView.setKeepScreenOn(keepOn);
    }

    // ============================================================
    // 生命周期
    // ============================================================

    @Override
    public void onDestroy() {
        // An active recording is finalised first, so its file is kept and VideoRecorded is raised.
        if (isRecording && bgActive) {
            stopBackgroundRecording(false);
        } else if (isRecording) {
            stopRecordingInternal();
        }
        closeCamera();
        // The thread stops after the camera closes, as in StopCamera.
        stopBackgroundThread();
        super.onDestroy();

        if (parentLayout != null && previewFrame != null) {
            parentLayout.removeView(previewFrame);
        }

        // 清理分段文件
        for (String seg : segments) {
            // Any segment files still listed are deleted. A completed stop has already cleared the
            // list.
            new File(seg).delete();
        }
        segments.clear();
    }
}
