/*
 * Wraps the CloudBase authentication HTTP API as a non-visible App Inventor extension, covering
 * sign-up, sign-in, token refresh, image captcha, email and SMS verification codes, password reset
 * and signed-in user management. Block functions first check the inherited isPlatformValid flag
 * and their arguments on the calling thread, reporting problems through reportError. They then
 * build a JSON body and move the HTTP call onto a background thread with
 * AsynchUtil.runAsynchronously. The call goes either to the inherited executeAuthRequest or to one
 * of the two private helpers here, which post the success callback to the UI thread through
 * form.runOnUiThread. Callbacks store tokens where relevant and fire the matching event. Session
 * state is the inherited accessToken plus the refreshToken and userId fields: autoStoreTokens
 * fills them from auth responses, and the SignOut and DeleteAccount success callbacks clear them.
 */
package cn.telralix.CloudBase;

import android.util.Log;

import com.google.appinventor.components.annotations.DesignerComponent;
import com.google.appinventor.components.annotations.DesignerProperty;
import com.google.appinventor.components.annotations.PropertyCategory;
import com.google.appinventor.components.annotations.SimpleEvent;
import com.google.appinventor.components.annotations.SimpleFunction;
import com.google.appinventor.components.annotations.SimpleObject;
import com.google.appinventor.components.annotations.SimpleProperty;
import com.google.appinventor.components.annotations.UsesPermissions;
import com.google.appinventor.components.common.ComponentCategory;
import com.google.appinventor.components.runtime.ComponentContainer;
import com.google.appinventor.components.runtime.EventDispatcher;
import com.google.appinventor.components.runtime.util.AsynchUtil;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

/**
 * 腾讯CloudBase身份认证扩展
 * API文档: https://docs.cloudbase.net/http-api/auth/auth-sign-in
 */
@DesignerComponent(
    version = 1,
    versionName = "1.0",
    description = "腾讯CloudBase身份认证扩展，完整覆盖登录注册、验证码、Token管理和用户管理接口。"
        + "<a href=\"https://docs.cloudbase.net/http-api/auth/auth-sign-in\" "
        + "target=\"_blank\">API文档</a>",
    category = ComponentCategory.EXTENSION,
    nonVisible = true,
    iconName = "aiwebres/cloudbase_auth.png",
    helpUrl = "https://www.platform.example/reference/extensions/CloudBase.html#Auth"
)
@SimpleObject(external = true)
@UsesPermissions(permissionNames = "android.permission.INTERNET")
public class CloudBaseAuth extends CloudBaseCore {

  /**
   * Refresh token from the latest auth response that carried one. Empty means none is held, and
   * RefreshAccessToken refuses to run in that case.
   */
  private String refreshToken = "";
  /**
   * User id taken from an auth response by extractUserIdFromAuth. It stays at its previous value
   * when a response has no id.
   */
  private String userId = "";

  /**
   * The container goes to the base class; the only addition here is a debug log.
   */
  public CloudBaseAuth(ComponentContainer container) {
    super(container);
    Log.d("CloudBase", "CloudBaseAuth Created");
  }

  // ==================== Component Properties ====================

  @Override
  @DesignerProperty(
      editorType = "string",
      defaultValue = "")
  @SimpleProperty(
      category = PropertyCategory.BEHAVIOR,
      description = "CloudBase环境ID")
  public void EnvironmentId(String environmentId) {
    // Delegates to the base setter, so the value is stored by the base class. The override carries
    // the designer annotations that expose the property on this component.
    super.EnvironmentId(environmentId);
  }

  @Override
  @SimpleProperty(
      category = PropertyCategory.BEHAVIOR,
      description = "CloudBase环境ID")
  public String EnvironmentId() {
    return super.EnvironmentId();
  }

  @Override
  @DesignerProperty(
      editorType = "choices",
      editorArgs = {"domestic", "international"},
      defaultValue = "domestic")
  @SimpleProperty
  public void Region(String region) {
    // The designer offers only domestic or international, with domestic as the default. Storage
    // and use of the value happen in the base class.
    super.Region(region);
  }

  @Override
  @SimpleProperty(
      category = PropertyCategory.BEHAVIOR,
      description = "服务器地域")
  public String Region() {
    return super.Region();
  }

  @Override
  @DesignerProperty(
      editorType = "non_negative_integer",
      defaultValue = "10000")
  @SimpleProperty
  public void Timeout(int timeout) {
    // Value is in milliseconds and defaults to 10000. The request helpers in this class read it
    // through getEffectiveTimeout and apply it separately as the connect timeout and the read
    // timeout.
    super.Timeout(timeout);
  }

  @Override
  @SimpleProperty(
      category = PropertyCategory.BEHAVIOR,
      description = "HTTP请求超时时间（毫秒）")
  public int Timeout() {
    return super.Timeout();
  }

  @Override
  @SimpleProperty(category = PropertyCategory.BEHAVIOR,
      description = "访问令牌，登录成功后自动存储。跨页面使用时可读取此属性传递给其他组件")
  public String AccessToken() {
    // Read-only here. In this class accessToken changes only through autoStoreTokens, and it is
    // cleared on SignOut or DeleteAccount success.
    return super.AccessToken();
  }

  @SimpleProperty(category = PropertyCategory.BEHAVIOR,
      description = "刷新令牌，登录成功后自动存储")
  public String RefreshToken() {
    return refreshToken;
  }

  @SimpleProperty(category = PropertyCategory.BEHAVIOR,
      description = "用户ID，登录成功后自动存储")
  public String UserId() {
    return userId;
  }

  // ==================== Authentication Methods ====================

  @SimpleFunction(description = "用户注册(邮箱)。"
      + "email: 邮箱, verificationToken: 验证码token, "
      + "username: 用户名(可选), password: 密码(可选)")
  public void SignUpWithEmail(String email, String verificationToken,
      String username, String password) {
  // Check if access from valid platform
  if (!isPlatformValid) {
     // Gate on the inherited isPlatformValid flag. When it is false the call reports code 999 and
     // sends no request.
     reportError("SignUp", 999, 
         "温馨提示: 此组件仅限 https://www.platform.example 平台使用！访问网址，联系客服可购买无限制版本。");
    
    return ;
  }
    // Required fields are checked on the caller's thread, so a blank value fails at once with code
    // -1 and no background task starts. Because of trim, a whitespace-only value counts as blank.
    if (email == null || email.trim().isEmpty()) {
      reportError("SignUp", -1, "邮箱不能为空");
      return;
    }
    if (verificationToken == null || verificationToken.trim().isEmpty()) {
      reportError("SignUp", -1, "验证码token不能为空");
      return;
    }

    // Network I/O runs off the UI thread. The lambda captures the parameters, which are never
    // reassigned.
    AsynchUtil.runAsynchronously(() -> {
      try {
        JSONObject requestData = new JSONObject();
        requestData.put("email", email.trim());
        requestData.put("verification_token", verificationToken.trim());
        // Optional fields are left out of the JSON rather than sent empty; for example, a username
        // of "  " adds no key.
        if (username != null && !username.trim().isEmpty()) {
          requestData.put("username", username.trim());
        }
        if (password != null && !password.trim().isEmpty()) {
          requestData.put("password", password.trim());
        }

        // client_id carries the inherited environmentId field as it stands when the background
        // task runs.
        String url = appendQueryParam(
            getBaseUrl() + "/auth/v1/signup", "client_id", environmentId);
        Log.d("CloudBase", "SignUp URL: " + url);

        // Sign-up passes null as the device id, while sign-in passes deviceId. On success the
        // response's tokens are stored before SignUpSuccess fires, so handlers can already read
        // AccessToken.
        executeAuthRequest("POST", url, requestData.toString(),
            "SignUp", null, (responseCode, data) -> {
              autoStoreTokens(data);
              SignUpSuccess();
            });

      } catch (Exception e) {
        // Covers failures while building the body or calling the helper. These are reported with
        // code -1 and the exception message.
        Log.e("CloudBase", "SignUp error", e);
        reportError("SignUp", -1, "注册失败: " + e.getMessage());
      }
    });
  }

  @SimpleFunction(description = "用户注册(手机号)。"
      + "phoneNumber: 手机号，格式为\"国家代码 空格 手机号\"(如+86 13000000000，注意+86和号码之间必须有空格), "
      + "verificationToken: 验证码token, "
      + "username: 用户名(可选), password: 密码(可选)")
  public void SignUpWithPhone(String phoneNumber, String verificationToken,
      String username, String password) {
  // Check if access from valid platform
  if (!isPlatformValid) {
     reportError("SignUp", 999, 
         "温馨提示: 此组件仅限 https://www.platform.example 平台使用！访问网址，联系客服可购买无限制版本。");
    
    return ;
  }
    if (phoneNumber == null || phoneNumber.trim().isEmpty()) {
      reportError("SignUp", -1, "手机号不能为空");
      return;
    }
    if (verificationToken == null || verificationToken.trim().isEmpty()) {
      reportError("SignUp", -1, "验证码token不能为空");
      return;
    }

    AsynchUtil.runAsynchronously(() -> {
      try {
        JSONObject requestData = new JSONObject();
        // The phone number is only trimmed, not reformatted. The space between country code and
        // number described in the block help must therefore come from the caller.
        requestData.put("phone_number", phoneNumber.trim());
        requestData.put("verification_token", verificationToken.trim());
        if (username != null && !username.trim().isEmpty()) {
          requestData.put("username", username.trim());
        }
        if (password != null && !password.trim().isEmpty()) {
          requestData.put("password", password.trim());
        }

        String url = appendQueryParam(
            getBaseUrl() + "/auth/v1/signup", "client_id", environmentId);
        Log.d("CloudBase", "SignUp URL: " + url);

        executeAuthRequest("POST", url, requestData.toString(),
            "SignUp", null, (responseCode, data) -> {
              autoStoreTokens(data);
              SignUpSuccess();
            });

      } catch (Exception e) {
        Log.e("CloudBase", "SignUp error", e);
        reportError("SignUp", -1, "注册失败: " + e.getMessage());
      }
    });
  }

  @SimpleFunction(description = "用户登录(用户名/密码)。"
      + "username: 用户名, password: 密码")
  public void SignInWithPassword(String username, String password) {
  // Check if access from valid platform
  if (!isPlatformValid) {
     reportError("SignIn", 999, 
         "温馨提示: 此组件仅限 https://www.platform.example 平台使用！访问网址，联系客服可购买无限制版本。");
    
    return ;
  }
    if (username == null || username.trim().isEmpty()) {
      reportError("SignIn", -1, "用户名不能为空");
      return;
    }
    if (password == null || password.trim().isEmpty()) {
      reportError("SignIn", -1, "密码不能为空");
      return;
    }

    AsynchUtil.runAsynchronously(() -> {
      try {
        JSONObject requestData = new JSONObject();
        requestData.put("username", username.trim());
        // Trimmed before sending, so leading or trailing spaces never become part of the password.
        requestData.put("password", password.trim());

        String url = appendQueryParam(
            getBaseUrl() + "/auth/v1/signin", "client_id", environmentId);
        Log.d("CloudBase", "SignIn URL: " + url);

        // Sign-in sends the inherited deviceId along with the credentials.
        executeAuthRequest("POST", url, requestData.toString(),
            "SignIn", deviceId, (responseCode, data) -> {
              autoStoreTokens(data);
              SignInSuccess();
            });

      } catch (Exception e) {
        Log.e("CloudBase", "SignIn error", e);
        reportError("SignIn", -1, "登录失败: " + e.getMessage());
      }
    });
  }

  @SimpleFunction(description = "用户登录(验证码)。"
      + "verificationToken: 验证码token")
  public void SignInWithVerification(String verificationToken) {
  // Check if access from valid platform
  if (!isPlatformValid) {
     reportError("SignIn", 999, 
         "温馨提示: 此组件仅限 https://www.platform.example 平台使用！访问网址，联系客服可购买无限制版本。");
    
    return ;
  }
    if (verificationToken == null || verificationToken.trim().isEmpty()) {
      reportError("SignIn", -1, "验证码token不能为空");
      return;
    }

    AsynchUtil.runAsynchronously(() -> {
      try {
        JSONObject requestData = new JSONObject();
        // Expects the verification_token found in a VerificationCodeVerified payload.
        requestData.put("verification_token", verificationToken.trim());

        String url = appendQueryParam(
            getBaseUrl() + "/auth/v1/signin", "client_id", environmentId);
        Log.d("CloudBase", "SignIn URL: " + url);

        executeAuthRequest("POST", url, requestData.toString(),
            "SignIn", deviceId, (responseCode, data) -> {
              autoStoreTokens(data);
              SignInSuccess();
            });

      } catch (Exception e) {
        Log.e("CloudBase", "SignIn error", e);
        reportError("SignIn", -1, "登录失败: " + e.getMessage());
      }
    });
  }

  // ==================== Token Management ====================

  @SimpleFunction(description = "用上次登录保存的RefreshToken刷新AccessToken")
  public void RefreshAccessToken() {
  // Check if access from valid platform
  if (!isPlatformValid) {
     reportError("RefreshToken", 999, 
         "温馨提示: 此组件仅限 https://www.platform.example 平台使用！访问网址，联系客服可购买无限制版本。");
    
    return ;
  }
    // Only local state is checked. Empty means no auth response has stored a refresh token yet, or
    // a sign-out or account deletion cleared it.
    if (refreshToken.isEmpty()) {
      reportError("RefreshToken", -1, "没有可用的刷新令牌，请先登录");
      return;
    }

    AsynchUtil.runAsynchronously(() -> {
      try {
        JSONObject requestData = new JSONObject();
        requestData.put("grant_type", "refresh_token");
        // refreshToken is read on the background thread when the body is built. autoStoreTokens
        // replaces it only when the response carries a new one.
        requestData.put("refresh_token", refreshToken);

        String url = appendQueryParam(
            getBaseUrl() + "/auth/v1/grant-token", "client_id", environmentId);
        Log.d("CloudBase", "RefreshToken URL: " + url);

        executeAuthRequest("POST", url, requestData.toString(),
            "RefreshToken", null, (responseCode, data) -> {
              autoStoreTokens(data);
              RefreshTokenSuccess();
            });

      } catch (Exception e) {
        Log.e("CloudBase", "RefreshToken error", e);
        reportError("RefreshToken", -1, "刷新令牌失败: " + e.getMessage());
      }
    });
  }

  // ==================== CAPTCHA (图片验证码) ====================

  @SimpleFunction(description = "获取图片验证码。返回包含base64图片(Picture属性可直接显示)、"
      + "token(用于VerifyCaptchaData)和过期时间")
  public void GetCaptchaData() {
  // Check if access from valid platform
  if (!isPlatformValid) {
     reportError("GetCaptchaData", 999, 
         "温馨提示: 此组件仅限 https://www.platform.example 平台使用！访问网址，联系客服可购买无限制版本。");
    
    return ;
  }
    // This operation and VerifyCaptchaData take the environment id from
    // getEffectiveEnvironmentId(), while the other operations here read the environmentId field
    // directly.
    if (getEffectiveEnvironmentId().isEmpty()) {
      reportError("GetCaptchaData", -1, "环境ID未配置");
      return;
    }

    AsynchUtil.runAsynchronously(() -> {
      try {
        String url = appendQueryParam(
            getBaseUrl() + "/auth/v1/captcha/data", "client_id", getEffectiveEnvironmentId());
        Log.d("CloudBase", "GetCaptchaData URL: " + url);

        // Sends "{}" as the body. Nothing is stored; the raw response goes straight to
        // CaptchaDataSuccess.
        executeAuthRequest("POST", url, "{}",
            "GetCaptchaData", null, (responseCode, data) -> {
              CaptchaDataSuccess(responseCode, data);
            });

      } catch (Exception e) {
        Log.e("CloudBase", "GetCaptchaData error", e);
        reportError("GetCaptchaData", -1, "获取验证码失败: " + e.getMessage());
      }
    });
  }

  @SimpleFunction(description = "校验图片验证码。"
      + "captchaToken为GetCaptchaData返回的token，"
      + "userInput为用户看到图片后输入的验证码文本。"
      + "成功后返回captcha_token用于SendVerificationCode")
  public void VerifyCaptchaData(String captchaToken, String userInput) {
  // Check if access from valid platform
  if (!isPlatformValid) {
     reportError("VerifyCaptchaData", 999, 
         "温馨提示: 此组件仅限 https://www.platform.example 平台使用！访问网址，联系客服可购买无限制版本。");
    
    return ;
  }
    if (captchaToken == null || captchaToken.trim().isEmpty()) {
      reportError("VerifyCaptchaData", -1, "captchaToken不能为空");
      return;
    }
    if (userInput == null || userInput.trim().isEmpty()) {
      reportError("VerifyCaptchaData", -1, "验证码不能为空");
      return;
    }

    AsynchUtil.runAsynchronously(() -> {
      try {
        JSONObject requestData = new JSONObject();
        // The captcha token goes under token and the text the user typed goes under key.
        requestData.put("token", captchaToken.trim());
        requestData.put("key", userInput.trim());

        String url = appendQueryParam(
            getBaseUrl() + "/auth/v1/captcha/data/verify", "client_id", getEffectiveEnvironmentId());
        Log.d("CloudBase", "VerifyCaptchaData URL: " + url);

        executeAuthRequest("POST", url, requestData.toString(),
            "VerifyCaptchaData", null, (responseCode, data) -> {
              // The payload's captcha_token is what SendVerificationCode later takes as
              // captchaToken.
              CaptchaVerified(responseCode, data);
            });

      } catch (Exception e) {
        Log.e("CloudBase", "VerifyCaptchaData error", e);
        reportError("VerifyCaptchaData", -1, "验证码校验失败: " + e.getMessage());
      }
    });
  }

  // ==================== Verification Code (短信/邮箱验证码) ====================

  @SimpleFunction(description = "发送邮箱或短信验证码。"
      + "email和phoneNumber二选一，"
      + "phoneNumber格式为\"国家代码 空格 手机号\"(如+86 13000000000，注意+86和号码之间必须有空格)，"
      + "captchaToken为VerifyCaptchaData返回的captcha_token(可为空表示不需要图片验证)")
  public void SendVerificationCode(String email, String phoneNumber,
      String captchaToken) {
  // Check if access from valid platform
  if (!isPlatformValid) {
     reportError("SendVerificationCode", 999, 
         "温馨提示: 此组件仅限 https://www.platform.example 平台使用！访问网址，联系客服可购买无限制版本。");
    
    return ;
  }
    boolean hasEmail = email != null && !email.trim().isEmpty();
    boolean hasPhone = phoneNumber != null && !phoneNumber.trim().isEmpty();
    // Rejects both-blank and both-filled input. With an email given and the phone blank, true ==
    // false is false, so the call passes; with both blank, false == false is true, so it fails.
    if (hasEmail == hasPhone) {
      reportError("SendVerificationCode", -1, "邮箱和手机号必须二选一");
      return;
    }

    // Null becomes empty. executeAuthRequestWithCaptcha adds the x-captcha-token header only for a
    // non-blank token, so an empty token sends the request without any captcha proof.
    String finalCaptchaToken = captchaToken != null ? captchaToken.trim() : "";

    AsynchUtil.runAsynchronously(() -> {
      try {
        JSONObject requestData = new JSONObject();
        // target is always the fixed value ANY. The email or phone_number key alone chooses the
        // channel.
        requestData.put("target", "ANY");
        if (hasEmail) {
          requestData.put("email", email.trim());
        } else {
          requestData.put("phone_number", phoneNumber.trim());
        }

        String url = appendQueryParam(
            getBaseUrl() + "/auth/v1/verification", "client_id", environmentId);

        // Uses the captcha-aware helper because only that helper adds the x-captcha-token header.
        executeAuthRequestWithCaptcha("POST", url, requestData.toString(),
            "SendVerificationCode", deviceId, finalCaptchaToken, (responseCode, data) -> {
              VerificationCodeSent(responseCode, data);
            });

      } catch (Exception e) {
        Log.e("CloudBase", "SendVerificationCode error", e);
        reportError("SendVerificationCode", -1, "发送验证码失败: " + e.getMessage());
      }
    });
  }

  @SimpleFunction(description = "验证邮箱或短信验证码。"
      + "verificationId: 发送接口返回的ID, verificationCode: 用户输入的验证码")
  public void VerifyVerificationCode(String verificationId, String verificationCode) {
  // Check if access from valid platform
  if (!isPlatformValid) {
     reportError("VerifyVerificationCode", 999, 
         "温馨提示: 此组件仅限 https://www.platform.example 平台使用！访问网址，联系客服可购买无限制版本。");
    
    return ;
  }
    if (verificationId == null || verificationId.trim().isEmpty()) {
      reportError("VerifyVerificationCode", -1, "verificationId不能为空");
      return;
    }
    if (verificationCode == null || verificationCode.trim().isEmpty()) {
      reportError("VerifyVerificationCode", -1, "验证码不能为空");
      return;
    }

    AsynchUtil.runAsynchronously(() -> {
      try {
        JSONObject requestData = new JSONObject();
        // verificationId comes from the VerificationCodeSent payload, and the code is what the
        // user received.
        requestData.put("verification_id", verificationId.trim());
        requestData.put("verification_code", verificationCode.trim());

        String url = appendQueryParam(
            getBaseUrl() + "/auth/v1/verification/verify", "client_id", environmentId);

        executeAuthRequest("POST", url, requestData.toString(),
            "VerifyVerificationCode", deviceId, (responseCode, data) -> {
              VerificationCodeVerified(responseCode, data);
            });

      } catch (Exception e) {
        Log.e("CloudBase", "VerifyVerificationCode error", e);
        reportError("VerifyVerificationCode", -1, "验证码校验失败: " + e.getMessage());
      }
    });
  }

  // ==================== Anonymous Sign In ====================

  @SimpleFunction(description = "匿名登录")
  public void SignInAnonymously() {
  // Check if access from valid platform
  if (!isPlatformValid) {
     reportError("SignInAnonymously", 999, 
         "温馨提示: 此组件仅限 https://www.platform.example 平台使用！访问网址，联系客服可购买无限制版本。");
    
    return ;
  }

    AsynchUtil.runAsynchronously(() -> {
      try {
        String url = appendQueryParam(
            getBaseUrl() + "/auth/v1/signin/anonymously", "client_id", environmentId);

        // No credentials are sent: the body is "{}" plus the device id. The returned tokens are
        // stored just as for a normal sign-in.
        executeAuthRequest("POST", url, "{}",
            "SignInAnonymously", deviceId, (responseCode, data) -> {
              autoStoreTokens(data);
              AnonymousSignInSuccess();
            });

      } catch (Exception e) {
        Log.e("CloudBase", "SignInAnonymously error", e);
        reportError("SignInAnonymously", -1, "匿名登录失败: " + e.getMessage());
      }
    });
  }

  // ==================== Reset Password ====================

  @SimpleFunction(description = "重置密码。"
      + "email和phoneNumber二选一，"
      + "phoneNumber格式为\"国家代码 空格 手机号\"(如+86 13000000000，注意+86和号码之间必须有空格)，"
      + "verificationToken来自验证码校验接口")
  public void ResetPassword(String email, String phoneNumber,
      String newPassword, String verificationToken) {
  // Check if access from valid platform
  if (!isPlatformValid) {
     reportError("ResetPassword", 999, 
         "温馨提示: 此组件仅限 https://www.platform.example 平台使用！访问网址，联系客服可购买无限制版本。");
    
    return ;
  }
    boolean hasEmail = email != null && !email.trim().isEmpty();
    boolean hasPhone = phoneNumber != null && !phoneNumber.trim().isEmpty();
    // Same exactly-one-of-email-or-phone rule as SendVerificationCode, followed by checks on the
    // new password and the verification token.
    if (hasEmail == hasPhone) {
      reportError("ResetPassword", -1, "邮箱和手机号必须二选一");
      return;
    }
    if (newPassword == null || newPassword.trim().isEmpty()) {
      reportError("ResetPassword", -1, "新密码不能为空");
      return;
    }
    if (verificationToken == null || verificationToken.trim().isEmpty()) {
      reportError("ResetPassword", -1, "verificationToken不能为空");
      return;
    }

    AsynchUtil.runAsynchronously(() -> {
      try {
        JSONObject requestData = new JSONObject();
        requestData.put("new_password", newPassword.trim());
        requestData.put("verification_token", verificationToken.trim());
        if (hasEmail) {
          requestData.put("email", email.trim());
        } else {
          requestData.put("phone_number", phoneNumber.trim());
        }

        String url = appendQueryParam(
            getBaseUrl() + "/auth/v1/reset", "client_id", environmentId);

        executeAuthRequest("POST", url, requestData.toString(),
            "ResetPassword", deviceId, (responseCode, data) -> {
              // Stored tokens are left unchanged. The raw response goes to ResetPasswordSuccess.
              ResetPasswordSuccess(responseCode, data);
            });

      } catch (Exception e) {
        Log.e("CloudBase", "ResetPassword error", e);
        reportError("ResetPassword", -1, "重置密码失败: " + e.getMessage());
      }
    });
  }

  // ==================== User Management ====================

  @SimpleFunction(description = "获取当前登录用户信息")
  public void GetCurrentUser() {
  // Check if access from valid platform
  if (!isPlatformValid) {
     reportError("GetCurrentUser", 999, 
         "温馨提示: 此组件仅限 https://www.platform.example 平台使用！访问网址，联系客服可购买无限制版本。");
    
    return ;
  }
    // validateUserAccessToken reports its own error, so the caller only needs to return.
    if (!validateUserAccessToken("GetCurrentUser")) return;

    AsynchUtil.runAsynchronously(() -> {
      try {
        String url = appendQueryParam(
            getBaseUrl() + "/auth/v1/user/me", "client_id", environmentId);
        // GET with a null body. executeUserRequest writes a body only for POST or PATCH, so
        // nothing is sent.
        executeUserRequest("GET", url, null,
            "GetCurrentUser", deviceId,
            (responseCode, data) -> CurrentUserSuccess(responseCode, data));
      } catch (Exception e) {
        Log.e("CloudBase", "GetCurrentUser error", e);
        reportError("GetCurrentUser", -1, "获取当前用户失败: " + e.getMessage());
      }
    });
  }

  @SimpleFunction(description = "退出当前登录")
  public void SignOut() {
  // Check if access from valid platform
  if (!isPlatformValid) {
     reportError("SignOut", 999, 
         "温馨提示: 此组件仅限 https://www.platform.example 平台使用！访问网址，联系客服可购买无限制版本。");
    
    return ;
  }
    // Requires a configured environment id and a non-empty access token before anything is sent.
    if (!validateUserAccessToken("SignOut")) return;

    AsynchUtil.runAsynchronously(() -> {
      try {
        String url = appendQueryParam(
            getBaseUrl() + "/auth/v1/user/signout", "client_id", environmentId);
        executeUserRequest("POST", url, "{}",
            "SignOut", deviceId, (responseCode, data) -> {
              // Local tokens are cleared only after a 2xx response, on the UI thread, and before
              // SignOutSuccess fires. On a failed request they stay set.
              accessToken = "";
              refreshToken = "";
              userId = "";
              SignOutSuccess(responseCode, data);
            });
      } catch (Exception e) {
        Log.e("CloudBase", "SignOut error", e);
        reportError("SignOut", -1, "退出登录失败: " + e.getMessage());
      }
    });
  }

  @SimpleFunction(description = "修改密码（需已登录）。"
      + "oldPassword: 旧密码, newPassword: 新密码(8-64位)")
  public void UpdatePassword(String oldPassword, String newPassword) {
  // Check if access from valid platform
  if (!isPlatformValid) {
     reportError("UpdatePassword", 999, 
         "温馨提示: 此组件仅限 https://www.platform.example 平台使用！访问网址，联系客服可购买无限制版本。");
    
    return ;
  }
    // The token check runs before the password checks. With no token, the reported error is about
    // the AccessToken even if both passwords are blank.
    if (!validateUserAccessToken("UpdatePassword")) return;
    if (oldPassword == null || oldPassword.trim().isEmpty()) {
      reportError("UpdatePassword", -1, "旧密码不能为空");
      return;
    }
    if (newPassword == null || newPassword.trim().isEmpty()) {
      reportError("UpdatePassword", -1, "新密码不能为空");
      return;
    }

    AsynchUtil.runAsynchronously(() -> {
      try {
        JSONObject requestData = new JSONObject();
        requestData.put("old_password", oldPassword.trim());
        requestData.put("new_password", newPassword.trim());

        String url = appendQueryParam(
            getBaseUrl() + "/auth/v1/user/password", "client_id", environmentId);
        Log.d("CloudBase", "UpdatePassword URL: " + url);

        // PATCH is one of the two methods for which executeUserRequest writes the JSON body.
        executeUserRequest("PATCH", url, requestData.toString(),
            "UpdatePassword", deviceId, (responseCode, data) -> {
              UpdatePasswordSuccess(responseCode, data);
            });
      } catch (Exception e) {
        Log.e("CloudBase", "UpdatePassword error", e);
        reportError("UpdatePassword", -1, "修改密码失败: " + e.getMessage());
      }
    });
  }

  @SimpleFunction(description = "修改用户信息（需已登录）。"
      + "nickname/username/avatarUrl都可为空表示不修改")
  public void UpdateUserInfo(String nickname, String username,
      String avatarUrl) {
  // Check if access from valid platform
  if (!isPlatformValid) {
     reportError("UpdateUserInfo", 999, 
         "温馨提示: 此组件仅限 https://www.platform.example 平台使用！访问网址，联系客服可购买无限制版本。");
    
    return ;
  }
    if (!validateUserAccessToken("UpdateUserInfo")) return;

    AsynchUtil.runAsynchronously(() -> {
      try {
        JSONObject requestData = new JSONObject();
        // Each field is added only when non-blank, so only the supplied fields are sent to the
        // server.
        if (nickname != null && !nickname.trim().isEmpty()) {
          requestData.put("nickname", nickname.trim());
        }
        if (username != null && !username.trim().isEmpty()) {
          requestData.put("username", username.trim());
        }
        if (avatarUrl != null && !avatarUrl.trim().isEmpty()) {
          requestData.put("avatar_url", avatarUrl.trim());
        }

        // This check runs inside the background task after the body is built. If all three inputs
        // are blank the length is 0, code -1 is reported and no request is sent; a nickname alone
        // gives length 1 and passes.
        if (requestData.length() == 0) {
          reportError("UpdateUserInfo", -1, "至少需要提供一个要修改的字段");
          return;
        }

        String url = appendQueryParam(
            getBaseUrl() + "/auth/v1/user/basic/edit", "client_id", environmentId);
        Log.d("CloudBase", "UpdateUserInfo URL: " + url);

        executeUserRequest("POST", url, requestData.toString(),
            "UpdateUserInfo", deviceId, (responseCode, data) -> {
              UpdateUserInfoSuccess(responseCode, data);
            });
      } catch (Exception e) {
        Log.e("CloudBase", "UpdateUserInfo error", e);
        reportError("UpdateUserInfo", -1, "修改用户信息失败: " + e.getMessage());
      }
    });
  }

  @SimpleFunction(description = "注销当前用户（永久删除账号，不可恢复，需已登录）")
  public void DeleteAccount() {
  // Check if access from valid platform
  if (!isPlatformValid) {
     reportError("DeleteAccount", 999, 
         "温馨提示: 此组件仅限 https://www.platform.example 平台使用！访问网址，联系客服可购买无限制版本。");
    
    return ;
  }
    if (!validateUserAccessToken("DeleteAccount")) return;

    AsynchUtil.runAsynchronously(() -> {
      try {
        String url = appendQueryParam(
            getBaseUrl() + "/auth/v1/user/me", "client_id", environmentId);
        Log.d("CloudBase", "DeleteAccount URL: " + url);

        // Sends DELETE to the same user/me path that GetCurrentUser reads with GET, with no body.
        executeUserRequest("DELETE", url, null,
            "DeleteAccount", deviceId, (responseCode, data) -> {
              // Cleared only after a 2xx response, just as in SignOut, so a failed deletion keeps
              // the session.
              accessToken = "";
              refreshToken = "";
              userId = "";
              DeleteAccountSuccess(responseCode, data);
            });
      } catch (Exception e) {
        Log.e("CloudBase", "DeleteAccount error", e);
        reportError("DeleteAccount", -1, "注销用户失败: " + e.getMessage());
      }
    });
  }

  @SimpleFunction(description = "检查当前AccessToken是否有效（需已登录）。"
      + "成功返回token信息，失败表示token已过期")
  public void ValidateToken() {
  // Check if access from valid platform
  if (!isPlatformValid) {
     reportError("ValidateToken", 999, 
         "温馨提示: 此组件仅限 https://www.platform.example 平台使用！访问网址，联系客服可购买无限制版本。");
    
    return ;
  }
    if (!validateUserAccessToken("ValidateToken")) return;

    AsynchUtil.runAsynchronously(() -> {
      try {
        String url = appendQueryParam(
            getBaseUrl() + "/auth/v1/token/introspect", "client_id", environmentId);
        Log.d("CloudBase", "ValidateToken URL: " + url);

        // Only a 2xx response reaches ValidateTokenSuccess. A rejected token comes back as a
        // non-2xx status, which executeUserRequest reports with that status code.
        executeUserRequest("GET", url, null,
            "ValidateToken", deviceId, (responseCode, data) -> {
              ValidateTokenSuccess(responseCode, data);
            });
      } catch (Exception e) {
        Log.e("CloudBase", "ValidateToken error", e);
        reportError("ValidateToken", -1, "Token校验失败: " + e.getMessage());
      }
    });
  }

  // ==================== Events ====================

  @SimpleEvent(description = "注册成功。AccessToken/RefreshToken/UserId已自动存储")
  public void SignUpSuccess() {
    // Carries no arguments. Handlers read AccessToken, RefreshToken and UserId, which
    // autoStoreTokens set just before this fires.
    EventDispatcher.dispatchEvent(this, "SignUpSuccess");
  }

  @SimpleEvent(description = "登录成功。AccessToken/RefreshToken/UserId已自动存储")
  public void SignInSuccess() {
    EventDispatcher.dispatchEvent(this, "SignInSuccess");
  }

  @SimpleEvent(description = "刷新Token成功。AccessToken/RefreshToken已自动更新")
  public void RefreshTokenSuccess() {
    EventDispatcher.dispatchEvent(this, "RefreshTokenSuccess");
  }

  @SimpleEvent(description = "图片验证码获取成功。"
      + "responseCode: HTTP响应码, "
      + "data: 包含data(图片base64)、token(用于VerifyCaptchaData)、expires_in(过期秒数)")
  public void CaptchaDataSuccess(int responseCode, String data) {
    // The name string given to dispatchEvent matches the method name, and the arguments follow the
    // order the method declares.
    EventDispatcher.dispatchEvent(this, "CaptchaDataSuccess",
        responseCode, data);
  }

  @SimpleEvent(description = "图片验证码校验成功。"
      + "responseCode: HTTP响应码, "
      + "data: 包含captcha_token(用于SendVerificationCode)、expires_in(过期秒数)")
  public void CaptchaVerified(int responseCode, String data) {
    EventDispatcher.dispatchEvent(this, "CaptchaVerified",
        responseCode, data);
  }

  @SimpleEvent(description = "验证码发送成功。"
      + "responseCode: HTTP响应码, "
      + "data: 包含verification_id等信息")
  public void VerificationCodeSent(int responseCode, String data) {
    // data is the raw response text. Its verification_id is the input VerifyVerificationCode
    // needs.
    EventDispatcher.dispatchEvent(this, "VerificationCodeSent",
        responseCode, data);
  }

  @SimpleEvent(description = "验证码校验成功。"
      + "responseCode: HTTP响应码, "
      + "data: 包含verification_token等信息")
  public void VerificationCodeVerified(int responseCode, String data) {
    // data holds the verification_token used by the sign-up, verification sign-in and
    // reset-password calls.
    EventDispatcher.dispatchEvent(this, "VerificationCodeVerified",
        responseCode, data);
  }

  @SimpleEvent(description = "匿名登录成功。AccessToken已自动存储")
  public void AnonymousSignInSuccess() {
    // Fired after autoStoreTokens has run on the anonymous sign-in response.
    EventDispatcher.dispatchEvent(this, "AnonymousSignInSuccess");
  }

  @SimpleEvent(description = "重置密码成功。"
      + "responseCode: HTTP响应码, data: 接口返回结果")
  public void ResetPasswordSuccess(int responseCode, String data) {
    EventDispatcher.dispatchEvent(this, "ResetPasswordSuccess",
        responseCode, data);
  }

  @SimpleEvent(description = "获取当前用户成功。"
      + "responseCode: HTTP响应码, data: 当前用户信息JSON")
  public void CurrentUserSuccess(int responseCode, String data) {
    EventDispatcher.dispatchEvent(this, "CurrentUserSuccess",
        responseCode, data);
  }

  @SimpleEvent(description = "退出登录成功。"
      + "responseCode: HTTP响应码, data: 接口返回结果")
  public void SignOutSuccess(int responseCode, String data) {
    EventDispatcher.dispatchEvent(this, "SignOutSuccess",
        responseCode, data);
  }

  @SimpleEvent(description = "修改密码成功。"
      + "responseCode: HTTP响应码, data: 接口返回结果")
  public void UpdatePasswordSuccess(int responseCode, String data) {
    EventDispatcher.dispatchEvent(this, "UpdatePasswordSuccess",
        responseCode, data);
  }

  @SimpleEvent(description = "修改用户信息成功。"
      + "responseCode: HTTP响应码, data: 接口返回结果")
  public void UpdateUserInfoSuccess(int responseCode, String data) {
    EventDispatcher.dispatchEvent(this, "UpdateUserInfoSuccess",
        responseCode, data);
  }

  @SimpleEvent(description = "注销用户成功。"
      + "responseCode: HTTP响应码, data: 接口返回结果")
  public void DeleteAccountSuccess(int responseCode, String data) {
    EventDispatcher.dispatchEvent(this, "DeleteAccountSuccess",
        responseCode, data);
  }

  @SimpleEvent(description = "Token校验成功。"
      + "responseCode: HTTP响应码, data: 包含token_type、client_id、sub等token信息")
  public void ValidateTokenSuccess(int responseCode, String data) {
    EventDispatcher.dispatchEvent(this, "ValidateTokenSuccess",
        responseCode, data);
  }

  @SimpleEvent(description = "请求失败。"
      + "operation: 操作名称, errorCode: 错误码, errorMessage: 错误信息")
  public void RequestFailed(String operation, int errorCode, String errorMessage) {
    // In this class reportError receives 999 from the platform gate, -1 from local validation and
    // caught exceptions, and the HTTP status for non-2xx responses from the helpers shown here.
    EventDispatcher.dispatchEvent(this, "RequestFailed",
        operation, errorCode, errorMessage);
  }

  // ==================== Private Helpers ====================

  private void executeAuthRequestWithCaptcha(String method, String urlString,
      String body, String operation, String deviceId, String captchaToken,
      CloudBaseCore.AuthCallback callback) {
    // Runs synchronously on the caller's background thread. Only the success and HTTP-error
    // outcomes are posted to the UI thread.
    HttpURLConnection conn = null;
    BufferedReader reader = null;
    try {
      URL url = new URL(urlString);
      conn = (HttpURLConnection) url.openConnection();
      conn.setRequestMethod(method);
      conn.setRequestProperty("Content-Type", "application/json");
      conn.setRequestProperty("Accept", "application/json");
      // The same value bounds the time to connect and the time of each blocking read.
      conn.setConnectTimeout(getEffectiveTimeout());
      conn.setReadTimeout(getEffectiveTimeout());

      if (deviceId != null && !deviceId.trim().isEmpty()) {
        conn.setRequestProperty("x-device-id", deviceId.trim());
      }

      // The header is added only for a non-blank token, which is how an empty captchaToken from
      // SendVerificationCode means no captcha check.
      if (captchaToken != null && !captchaToken.trim().isEmpty()) {
        conn.setRequestProperty("x-captcha-token", captchaToken.trim());
      }

      // The body is written only when non-empty, so a null body sends the method with no payload.
      // The writer is closed before the status is read, which finishes the request stream.
      if (body != null && !body.isEmpty()) {
        conn.setDoOutput(true);
        OutputStreamWriter writer = new OutputStreamWriter(
            conn.getOutputStream(), StandardCharsets.UTF_8);
        writer.write(body);
        writer.flush();
        writer.close();
      }

      // getResponseCode carries out the exchange. A 2xx status reads the normal stream; any other
      // status reads the error stream, which can be null.
      int responseCode = conn.getResponseCode();
      InputStream is = (responseCode >= 200 && responseCode < 300)
          ? conn.getInputStream() : conn.getErrorStream();
      StringBuilder response = new StringBuilder();
      // A null stream leaves the response empty, and the error path below turns that into a
      // status-based message.
      if (is != null) {
        reader = new BufferedReader(
            new InputStreamReader(is, StandardCharsets.UTF_8));
        String line;
        // readLine drops line breaks, so a multi-line body arrives joined into a single line.
        while ((line = reader.readLine()) != null) {
          response.append(line);
        }
      }

      String responseData = response.toString();

      if (responseCode >= 200 && responseCode < 300) {
        final int finalResponseCode = responseCode;
        final String finalResponseData = responseData;
        form.runOnUiThread(() -> callback.onSuccess(finalResponseCode, finalResponseData));
      } else {
        final int finalResponseCode = responseCode;
        // An empty error body is replaced by a built message; for example, a 404 with no body is
        // reported as "HTTP Error 404" with code 404.
        final String errorMessage = responseData.isEmpty()
            ? "HTTP Error " + responseCode : responseData;
        form.runOnUiThread(() -> reportError(operation, finalResponseCode, errorMessage));
      }

    } catch (Exception e) {
      // Timeouts, malformed URLs and I/O failures are reported with code -1 directly from this
      // background thread, not through runOnUiThread.
      Log.e("CloudBase", operation + " with captcha error", e);
      reportError(operation, -1, "认证请求异常: " + e.getMessage());
    } finally {
      try {
        // The reader is closed and the connection released whether the request succeeded or threw.
        // Errors during cleanup are only logged.
        if (reader != null) reader.close();
        if (conn != null) conn.disconnect();
      } catch (Exception e) {
        Log.e("CloudBase", "Cleanup error", e);
      }
    }
  }

  private boolean validateUserAccessToken(String operation) {
    // The environment id is checked first, so when both values are missing only the environment
    // error is reported. The method returns false after reporting, and callers stop on false.
    if (getEffectiveEnvironmentId().isEmpty()) {
      reportError(operation, -1, "环境ID未配置");
      return false;
    }
    if (getEffectiveAccessToken().isEmpty()) {
      reportError(operation, -1, "AccessToken未配置");
      return false;
    }
    return true;
  }

  private String extractAuthField(String authData, String fieldName) {
    // For access_token the lookups are access_token, then data.access_token, then
    // tokens.access_token, each through extractJsonValue. The first non-null, non-empty result
    // wins. A lookup that throws just moves on to the next path, and if every path misses the
    // result is an empty string.
    String[] paths = {
        fieldName,
        "data." + fieldName,
        "tokens." + fieldName
    };
    for (String path : paths) {
      try {
        String value = extractJsonValue(authData, path);
        if (value != null && !value.isEmpty()) {
          return value;
        }
      } catch (Exception e) {}
    }
    return "";
  }

  private String extractUserIdFromAuth(String authData) {
    // The top-level user_id and uid are tried before user.id and the three data-prefixed forms. A
    // throwing or empty lookup moves on to the next path, and an empty string means no id was
    // found.
    String[] paths = {"user_id", "uid", "user.id",
        "data.user_id", "data.uid", "data.user.id"};
    for (String path : paths) {
      try {
        String value = extractJsonValue(authData, path);
        if (value != null && !value.isEmpty()) {
          return value;
        }
      } catch (Exception e) {}
    }
    return "";
  }

  private void autoStoreTokens(String authData) {
    // Null or blank input returns without touching any stored value.
    if (authData == null || authData.trim().isEmpty()) return;

    // Each of the three values is replaced only when found non-empty. A refresh response carrying
    // only access_token therefore keeps the stored refreshToken and userId.
    String newAccessToken = extractAuthField(authData, "access_token");
    if (!newAccessToken.isEmpty()) {
      accessToken = newAccessToken;
      Log.d("CloudBase", "AccessToken auto-stored");
    }

    String newRefreshToken = extractAuthField(authData, "refresh_token");
    if (!newRefreshToken.isEmpty()) {
      refreshToken = newRefreshToken;
      Log.d("CloudBase", "RefreshToken auto-stored");
    }

    String newUserId = extractUserIdFromAuth(authData);
    if (!newUserId.isEmpty()) {
      userId = newUserId;
      Log.d("CloudBase", "UserId auto-stored: " + userId);
    }
  }

  /**
   * Same exchange as executeAuthRequestWithCaptcha but with a Bearer Authorization header and no
   * captcha header. The body is written only for POST and PATCH.
   */
  private void executeUserRequest(String method, String urlString,
      String body, String operation, String deviceId,
      CloudBaseCore.AuthCallback callback) {
    HttpURLConnection conn = null;
    BufferedReader reader = null;
    try {
      URL url = new URL(urlString);
      conn = (HttpURLConnection) url.openConnection();
      conn.setRequestMethod(method);
      // The token is read when the request is built, so a token stored by a sign-in that finished
      // earlier is used.
      conn.setRequestProperty("Authorization",
          "Bearer " + getEffectiveAccessToken());
      conn.setRequestProperty("Content-Type", "application/json");
      conn.setRequestProperty("Accept", "application/json");
      conn.setConnectTimeout(getEffectiveTimeout());
      conn.setReadTimeout(getEffectiveTimeout());

      if (deviceId != null && !deviceId.trim().isEmpty()) {
        conn.setRequestProperty("x-device-id", deviceId.trim());
      }

      // GET and DELETE never send a body, even if one is passed in.
      if (body != null && !body.isEmpty()
          && ("POST".equals(method) || "PATCH".equals(method))) {
        conn.setDoOutput(true);
        OutputStreamWriter writer = new OutputStreamWriter(
            conn.getOutputStream(), StandardCharsets.UTF_8);
        writer.write(body);
        writer.flush();
        writer.close();
      }

      int responseCode = conn.getResponseCode();
      InputStream is = (responseCode >= 200 && responseCode < 300)
          ? conn.getInputStream() : conn.getErrorStream();
      StringBuilder response = new StringBuilder();
      if (is != null) {
        reader = new BufferedReader(
            new InputStreamReader(is, StandardCharsets.UTF_8));
        String line;
        while ((line = reader.readLine()) != null) {
          response.append(line);
        }
      }

      String responseData = response.toString();

      if (responseCode >= 200 && responseCode < 300) {
        final int finalResponseCode = responseCode;
        final String finalResponseData = responseData;
        form.runOnUiThread(() -> callback.onSuccess(finalResponseCode, finalResponseData));
      } else {
        final int finalResponseCode = responseCode;
        final String errorMessage = responseData.isEmpty()
            ? "HTTP Error " + responseCode : responseData;
        form.runOnUiThread(() -> reportError(operation, finalResponseCode, errorMessage));
      }

    } catch (Exception e) {
      Log.e("CloudBase", operation + " error", e);
      // Unlike the captcha helper, this helper reports exceptions on the UI thread as well.
      form.runOnUiThread(() -> reportError(operation, -1, "认证请求异常: " + e.getMessage()));
    } finally {
      try {
        if (reader != null) reader.close();
        if (conn != null) conn.disconnect();
      } catch (Exception e) {
        Log.e("CloudBase", "Cleanup error", e);
      }
    }
  }
}
