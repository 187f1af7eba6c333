/*
 * Controls the device flash as a torch through the Camera2 CameraManager, which is obtained only
 * on API 23 and above. On, Off and Toggle all pass through setTorch. It does nothing when the
 * cached state already matches, raises an error event when there is no manager or no flash camera,
 * and records the new state only after setTorchMode succeeds. The flash camera id is looked up
 * once and cached. The form's destroy and clear callbacks switch the torch off.
 */
package com.google.appinventor.components.runtime;

import android.content.Context;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.os.Build;

import com.google.appinventor.components.annotations.DesignerComponent;
import com.google.appinventor.components.annotations.SimpleFunction;
import com.google.appinventor.components.annotations.SimpleObject;
import com.google.appinventor.components.common.ComponentCategory;

/**
 * 手电筒组件
 *
 * 使用 Camera2 API 控制手电筒，无需任何权限（Android 6.0+）
 */
@DesignerComponent(
    version = FlashLight.VERSION,
    description = "手电筒：打开、关闭、切换设备闪光灯，或查询当前状态。" +
                  "无需任何权限（Android 6.0 及以上）。",
    category = ComponentCategory.SENSORS,
    nonVisible = true,
    iconName = "images/flashlight.png",
    helpUrl = "https://www.appdocs.example/reference/components/sensors.html#FlashLight")
@SimpleObject
public class FlashLight extends AndroidNonvisibleComponent
    implements OnDestroyListener, OnClearListener {

  public static final int VERSION = 1;

  private final CameraManager cameraManager;
  /**
   * Id of the first camera reporting a flash, filled lazily by findFlashCameraId; null until one
   * is found.
   */
  private String flashCameraId;
  /**
   * Holds the last state this component set successfully, so torch changes made outside it are not
   * reflected here.
   */
  private boolean torchOn;

  /**
   * 创建新的 FlashLight 组件。
   *
   * @param container 容器
   */
  public FlashLight(ComponentContainer container) {
    super(container.$form());

    // Camera2 API 需要 Android 6.0+
    if (Build.VERSION.SDK_INT >= 23) {
      cameraManager = (CameraManager) container.$context().getSystemService(
          Context.CAMERA_SERVICE);
    } else {
      // With no manager, every real state change reports error 4705 instead of touching the
      // hardware.
      cameraManager = null;
    }

    // Both registrations are needed so onDestroy and onClear can turn the torch off.
    form.registerForOnDestroy(this);
    form.registerForOnClear(this);
  }

  // ─────────────────────────────────────────────────────────────────
  // 公共接口
  // ─────────────────────────────────────────────────────────────────

  /**
   * 打开手电筒。
   * 如果手电筒已经打开，再次调用无效果。
   */
  @SimpleFunction(description = "打开手电筒。已打开时再次调用无效果。")
  public void On() {
    setTorch(true);
  }

  /**
   * 关闭手电筒。
   * 如果手电筒已经关闭，再次调用无效果。
   */
  @SimpleFunction(description = "关闭手电筒。已关闭时再次调用无效果。")
  public void Off() {
    setTorch(false);
  }

  /**
   * 切换手电筒状态（开变关，关变开）。
   */
  @SimpleFunction(description = "切换手电筒状态（开变关，关变开）。")
  public void Toggle() {
    // Toggle relies on torchOn, so when it starts as false the first Toggle requests on.
    setTorch(!torchOn);
  }

  /**
   * 返回手电筒当前是否处于打开状态。
   *
   * @return true = 已打开，false = 已关闭
   */
  @SimpleFunction(description = "返回手电筒当前是否处于打开状态。")
  public boolean IsOn() {
    return torchOn;
  }

  // ─────────────────────────────────────────────────────────────────
  // 生命周期
  // ─────────────────────────────────────────────────────────────────

  @Override
  public void onDestroy() {
    setTorch(false);
  }

  @Override
  public void onClear() {
    onDestroy();
  }

  // ─────────────────────────────────────────────────────────────────
  // 内部方法
  // ─────────────────────────────────────────────────────────────────

  private void setTorch(boolean on) {
    // Calling Off while already off returns here, so no error is raised even on devices without a
    // camera manager.
    if (on == torchOn) {
      return; // 已经是目标状态，不需要操作
    }

    if (cameraManager == null) {
      form.dispatchErrorOccurredEvent(this, on ? "On" : "Off",
          4705);
      return;
    }

    try {
      String cameraId = findFlashCameraId();
      if (cameraId == null) {
        form.dispatchErrorOccurredEvent(this, on ? "On" : "Off",
            4706,
            "设备没有可用的闪光灯");
        return;
      }

      cameraManager.setTorchMode(cameraId, on);
      // Set only after setTorchMode returns, so a thrown CameraAccessException leaves torchOn
      // unchanged.
      torchOn = on;

    } catch (CameraAccessException e) {
      form.dispatchErrorOccurredEvent(this, on ? "On" : "Off",
          4706,
          e.getMessage());
    }
  }

  private String findFlashCameraId() throws CameraAccessException {
    if (flashCameraId != null) {
      return flashCameraId;
    }

    String[] ids = cameraManager.getCameraIdList();
    for (String id : ids) {
      CameraCharacteristics chars =
          cameraManager.getCameraCharacteristics(id);
      Boolean hasFlash = chars.get(
          CameraCharacteristics.FLASH_INFO_AVAILABLE);
      // A null characteristic counts as no flash, and the first matching camera in list order
      // wins.
      if (hasFlash != null && hasFlash) {
        flashCameraId = id;
        return id;
      }
    }
    // A failed search is not cached, so each later call scans the camera list again.
    return null;
  }
}
