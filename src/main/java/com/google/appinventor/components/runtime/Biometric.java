package com.google.appinventor.components.runtime;

import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.hardware.biometrics.BiometricManager;
import android.hardware.biometrics.BiometricPrompt;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;
import android.os.CancellationSignal;

import com.google.appinventor.components.annotations.DesignerComponent;
import com.google.appinventor.components.annotations.DesignerProperty;
import com.google.appinventor.components.annotations.PropertyCategory;
import com.google.appinventor.components.annotations.SimpleEvent;
import com.google.appinventor.components.annotations.SimpleFunction;
import com.google.appinventor.components.annotations.SimpleObject;
import com.google.appinventor.components.annotations.SimpleProperty;
import com.google.appinventor.components.annotations.UsesPermissions;
import com.google.appinventor.components.common.ComponentCategory;

import java.util.concurrent.Executor;

/**
 * Biometric authentication. Pops the system's fingerprint or face
 * prompt so the user can prove they're the person holding the phone —
 * handy for sign-in, viewing private content, or as a second check
 * before a payment goes through.
 *
 * <p>The prompt is the standard Android one, so it looks the same as
 * every other app's. The result comes back either as
 * {@code AuthSucceeded} or {@code AuthFailed}. Using it needs Android
 * 9 or newer; on older systems {@code AuthFailed} fires with a clear
 * reason.
 *
 * <p>Whether the phone can do this at all depends on the hardware:
 * there must be a sensor and at least one fingerprint or face enrolled
 * in Settings. Check {@code IsAvailable} before offering the lock to
 * the user.
 */
@DesignerComponent(
    version = 1,
    category = ComponentCategory.SENSORS,
    description = "生物识别：弹出系统的指纹或人脸验证框，确认是本机主人在操作，"
        + "常用于登录、查看隐私内容、支付确认前的二次验证。需要 Android 9 及以上。",
    helpUrl = "https://docs.example/reference/components/sensors.html#Biometric",
    iconName = "images/biometric.png",
    nonVisible = true)
@SimpleObject
@UsesPermissions(
    permissionNames = "android.permission.USE_BIOMETRIC")
public class Biometric extends AndroidNonvisibleComponent
    implements OnDestroyListener, OnClearListener {

  /** One open prompt at a time; non-null while the system dialog is up. */
  private CancellationSignal cancel;

  /** The component is being destroyed; the screen is closing. */
  private boolean destroyed;

  /** Let the lock-screen PIN/pattern stand in when biometrics fail. */
  private boolean allowDeviceCredential = false;

  public Biometric(ComponentContainer container) {
    super(container.$form());
    form.registerForOnDestroy(this);
    form.registerForOnClear(this);
  }

  // --- Properties ---------------------------------------------------------

  @SimpleProperty(category = PropertyCategory.BEHAVIOR,
      description = "为真时验证框提供「使用锁屏密码」：没录指纹人脸、"
          + "或多次识别失败时可以改用锁屏密码 / 图案通过。"
          + "Android 10 及以上生效。")
  public boolean AllowDeviceCredential() {
    return allowDeviceCredential;
  }

  @DesignerProperty(defaultValue = "False", editorType = "boolean")
  @SimpleProperty
  public void AllowDeviceCredential(boolean allow) {
    allowDeviceCredential = allow;
  }

  // --- Functions -----------------------------------------------------------

  @SimpleFunction(description =
      "本机能否进行生物识别验证：系统版本支持、有指纹或人脸硬件、"
          + "并且已经录入。勾选了允许锁屏密码时，设置了锁屏密码也算可用。")
  public boolean IsAvailable() {
    // Below API 28 there is no BiometricPrompt, so report unavailable without touching the nested
    // classes.
    if (Build.VERSION.SDK_INT < 28) {
      return false;
    }
    try {
      if (Build.VERSION.SDK_INT >= 30) {
        // Only API 30+ takes an authenticator set, so AllowDeviceCredential changes this answer
        // only there; 29 and 28 look at biometrics alone.
        return Api30.canAuthenticate(form, authenticators());
      } else if (Build.VERSION.SDK_INT >= 29) {
        return Api29.canAuthenticate(form);
      } else {
        return Api28.hasEnrolledFingerprint(form);
      }
    } catch (RuntimeException e) {
      return false;
    }
  }

  @SimpleFunction(description =
      "弹出系统验证框。验证通过触发「验证成功时」；用户取消、次数过多被锁定、"
          + "设备不支持时触发「验证失败时」并给出原因。识别不匹配时系统会在框内"
          + "提示重试，不触发事件。")
  public void Authenticate(String title, String subtitle) {
    if (destroyed) {
      return;
    }
    if (Build.VERSION.SDK_INT < 28) {
      AuthFailed("系统版本过低，生物识别需要 Android 9 及以上");
      return;
    }
    // One prompt at a time: cancel is non-null from here until finish or onDestroy clears it.
    if (cancel != null) {
      AuthFailed("上一次验证还没结束");
      return;
    }
    try {
      // Set before the prompt opens so callbacks can match their session against it; reset on
      // failure so a later call is not refused.
      cancel = new CancellationSignal();
      Api28.authenticate(this, title, subtitle, cancel);
    } catch (RuntimeException e) {
      cancel = null;
      AuthFailed("无法打开验证框：" + e.getMessage());
    }
  }

  // --- Events --------------------------------------------------------------

  @SimpleEvent(description = "身份验证通过。")
  public void AuthSucceeded() {
    EventDispatcher.dispatchEvent(this, "AuthSucceeded");
  }

  @SimpleEvent(description =
      "身份验证没有通过（用户取消、次数过多被锁定、没录入指纹人脸、设备不支持等），"
          + "message 为原因。")
  public void AuthFailed(String message) {
    EventDispatcher.dispatchEvent(this, "AuthFailed", message);
  }

  // --- Behind the scenes ---------------------------------------------------

  /** The authenticator set to ask for, from the settings above. */
  private int authenticators() {
    // Weak biometrics are always allowed; with the credential setting on, the lock-screen PIN or
    // pattern is OR-ed in.
    int allowed = BiometricManager.Authenticators.BIOMETRIC_WEAK;
    return allowDeviceCredential
        ? BiometricManager.Authenticators.DEVICE_CREDENTIAL | allowed
        : allowed;
  }

  /**
   * Hop back to the form's UI thread with the outcome. The
   * same path serves both the buttons and the callbacks, so an event
   * fires at most once and never after the user moved on.
   */
  void finish(CancellationSignal session, boolean ok, String message) {
    // Button and prompt callbacks may arrive from other threads; running on the UI thread keeps
    // cancel and events on one thread.
    form.runOnUiThread(new Runnable() {
      public void run() {
        // Only the session still stored in cancel may fire an event. The first outcome clears
        // cancel, so a late button tap or callback for the same or an older session is dropped, as
        // is anything after the screen closed.
        if (destroyed || session == null || cancel != session) {
          // Cancelled (screen closed) or already resolved.
          return;
        }
        cancel = null;
        if (ok) {
          AuthSucceeded();
        } else {
          AuthFailed(message);
        }
      }
    });
  }

  public void onDestroy() {
    destroyed = true;
    // Clear the field before cancelling, so any outcome the cancel triggers fails the session
    // check in finish and fires no event.
    CancellationSignal session = cancel;
    cancel = null;
    if (session != null) {
      session.cancel();
    }
  }

  public void onClear() {
    onDestroy();
  }

  /** Turn a platform error code into words the user can act on. */
  static String errorText(int code, CharSequence platformMessage) {
    switch (code) {
      case BiometricPrompt.BIOMETRIC_ERROR_USER_CANCELED:
      case BiometricPrompt.BIOMETRIC_ERROR_CANCELED:
        return "用户取消";
      case BiometricPrompt.BIOMETRIC_ERROR_LOCKOUT:
        return "失败次数过多，请稍后再试";
      case BiometricPrompt.BIOMETRIC_ERROR_LOCKOUT_PERMANENT:
        return "失败次数过多已锁定，请先用锁屏密码解锁手机";
      case BiometricPrompt.BIOMETRIC_ERROR_NO_BIOMETRICS:
        return "没有录入指纹或人脸";
      case BiometricPrompt.BIOMETRIC_ERROR_HW_NOT_PRESENT:
      case BiometricPrompt.BIOMETRIC_ERROR_HW_UNAVAILABLE:
        return "设备不支持生物识别或暂不可用";
      case BiometricPrompt.BIOMETRIC_ERROR_TIMEOUT:
        return "验证超时";
      default:
        // Codes without their own text use the platform message, or, if that is empty, the numeric
        // code.
        if (platformMessage == null || platformMessage.length() == 0) {
          return "验证失败（错误码 " + code + "）";
        }
        return platformMessage.toString();
    }
  }

  // ===========================================================================
  // The code below touches classes that don't exist before their API
  // level, so it can only run after the SDK_INT guard above. Each block
  // lives in its own nested class so the others' references stay
  // unresolved — holding a method that mentions BiometricPrompt would
  // fail to load the class on an older phone even when the call is
  // never reached.
  // ===========================================================================

  /** Android 11+: split the ways the device can authenticate. */
  private static final class Api30 {
    static boolean canAuthenticate(Context ctx, int authenticators) {
      BiometricManager bm = ctx.getSystemService(BiometricManager.class);
      return bm != null
          && bm.canAuthenticate(authenticators) == BiometricManager.BIOMETRIC_SUCCESS;
    }

    static void setAuthenticators(BiometricPrompt.Builder b, int authenticators) {
      b.setAllowedAuthenticators(authenticators);
    }
  }

  /** Android 10: the single-argument availability check. */
  private static final class Api29 {
    static boolean canAuthenticate(Context ctx) {
      BiometricManager bm = ctx.getSystemService(BiometricManager.class);
      return bm != null && bm.canAuthenticate() == BiometricManager.BIOMETRIC_SUCCESS;
    }
  }

  /** Android 9: the older per-feature calls. */
  private static final class Api28 {
    static boolean hasEnrolledFingerprint(Context ctx) {
      if (!ctx.getPackageManager().hasSystemFeature(PackageManager.FEATURE_FINGERPRINT)) {
        return false;
      }
      FingerprintManager fm =
          (FingerprintManager) ctx.getSystemService(Context.FINGERPRINT_SERVICE);
      return fm != null && fm.isHardwareDetected() && fm.hasEnrolledFingerprints();
    }

    static void authenticate(final Biometric owner, String title, String subtitle,
        final CancellationSignal cancel) {
      final Form form = owner.form;
      // Callbacks run on the form's UI thread via this executor.
      Executor main = new Executor() {
        public void execute(Runnable r) {
          form.runOnUiThread(r);
        }
      };
      BiometricPrompt.Builder b = new BiometricPrompt.Builder(form)
          .setTitle(title == null || title.isEmpty() ? "身份验证" : title);
      if (subtitle != null && !subtitle.isEmpty()) {
        b.setSubtitle(subtitle);
      }
      // Device credential as fallback exists only from API 29; on 28 the setting is ignored and
      // the cancel button is always added.
      final boolean credential = owner.allowDeviceCredential && Build.VERSION.SDK_INT >= 29;
      // API 30+ takes the full authenticator set; API 29 only has the boolean credential switch.
      if (Build.VERSION.SDK_INT >= 30) {
        Api30.setAuthenticators(b, owner.authenticators());
      } else if (credential) {
        b.setDeviceCredentialAllowed(true);
      }
      if (!credential) {
        // A fallback button and a PIN prompt can't share the sheet;
        // the platform errors out if both are asked for.
        b.setNegativeButton("取消", main, new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface dialog, int which) {
            owner.finish(cancel, false, "用户取消");
          }
        });
      }
      b.build().authenticate(cancel, main, new BiometricPrompt.AuthenticationCallback() {
        public void onAuthenticationSucceeded(BiometricPrompt.AuthenticationResult result) {
          // Each callback passes its own session, so finish can tell whether it is still current.
          owner.finish(cancel, true, "");
        }

        public void onAuthenticationError(int code, CharSequence message) {
          owner.finish(cancel, false, errorText(code, message));
        }
      });
    }
  }
}
