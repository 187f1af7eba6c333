/*
 * Drives FlashLight against Robolectric's camera service. With no camera it reports an error; with
 * cameras it picks the one that has a flash and switches its torch on and off. Destroying the
 * activity turns the torch off.
 */
package com.google.appinventor.components.runtime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import org.junit.Test;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import testsupport.ScreenTest;

public class FlashLightTest extends ScreenTest {

  /**
   * Builds camera characteristics whose only set field is whether a flash is present.
   */
  private static CameraCharacteristics camera(boolean flash) {
    CameraCharacteristics c = ShadowCameraCharacteristics.newCameraCharacteristics();
    ((ShadowCameraCharacteristics) shadowOf(c)).set(CameraCharacteristics.FLASH_INFO_AVAILABLE, flash);
    return c;
  }

  @Test
  public void switchesTheTorchOfTheCameraWithAFlash() {
    CameraManager cameras = (CameraManager) screen.getSystemService(Context.CAMERA_SERVICE);
    FlashLight light = new FlashLight(screen);
    light.On();
    assertEquals(4706, events("ErrorOccurred").get(0).arg(2));
    assertEquals("设备没有可用的闪光灯", events("ErrorOccurred").get(0).arg(3));
    assertFalse(light.IsOn());

    // Camera 0 has no flash, so the torch has to land on camera 1.
    shadowOf(cameras).addCamera("0", camera(false));
    shadowOf(cameras).addCamera("1", camera(true));
    light.On();
    assertTrue(light.IsOn());
    assertTrue(shadowOf(cameras).getTorchMode("1"));
    light.Toggle();
    assertFalse(shadowOf(cameras).getTorchMode("1"));
    light.Toggle();
    // The torch was toggled back on just before, so destroying the activity has to switch it off.
    controller.pause().stop().destroy();
    assertFalse(light.IsOn());
    assertFalse(shadowOf(cameras).getTorchMode("1"));
  }
}
