/*
 * Checks that Biometric's IsAvailable follows what the device's BiometricManager reports.
 * Authenticate shows a single prompt at a time and maps its outcome to AuthSucceeded or
 * AuthFailed. A prompt still open when the screen is destroyed raises no event.
 */
package com.google.appinventor.components.runtime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.hardware.biometrics.BiometricManager;
import android.hardware.biometrics.BiometricPrompt;
import org.junit.Test;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBiometricManager;
import org.robolectric.shadows.ShadowBiometricPrompt;
import testsupport.ScreenTest;

public class BiometricTest extends ScreenTest {

  @Test
  public void availabilityFollowsTheDevice() {
    Biometric biometric = new Biometric(screen);
    BiometricManager manager = screen.getSystemService(BiometricManager.class);
    ((ShadowBiometricManager) Shadow.extract(manager)).setCanAuthenticate(false);
    assertFalse(biometric.IsAvailable());
    ((ShadowBiometricManager) Shadow.extract(manager)).setCanAuthenticate(true);
    assertTrue(biometric.IsAvailable());
  }

  @Test
  public void authenticateReportsThePromptsOutcomeOnce() {
    Biometric biometric = new Biometric(screen);
    screen.listen(biometric, "AuthSucceeded", "AuthFailed");
    // A blank title falls back to the default title checked below. The second call, made while the
    // first prompt is open, fails at once.
    biometric.Authenticate("", "sub");
    biometric.Authenticate("again", "");
    assertEquals("上一次验证还没结束", await("AuthFailed").arg(0));
    assertEquals("身份验证", ShadowBiometricPrompt.getCurrentPrompt().getTitle());
    ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
    await("AuthSucceeded");

    biometric.Authenticate("t", "");
    // The lockout error is reported with the component's own message, not the "locked" text the
    // prompt gives.
    ShadowBiometricPrompt.authenticateCurrentSessionWithError(
        BiometricPrompt.BIOMETRIC_ERROR_LOCKOUT, "locked");
    idle();
    assertEquals("失败次数过多，请稍后再试", events("AuthFailed").get(1).arg(0));

    // This prompt is left open when the screen is destroyed. The counts stay at one success and
    // two failures, so destroying raises no event.
    biometric.Authenticate("t", "");
    controller.pause().stop().destroy();
    idle();
    assertEquals(1, events("AuthSucceeded").size());
    assertEquals(2, events("AuthFailed").size());
  }
}
