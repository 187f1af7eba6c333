/*
 * Wraps one authentication cloud function as a non-visible App Inventor component. Each block
 * function builds a JSON payload, stamps it with an action name and POSTs it on a background
 * thread to the URL built from the trigger base and DefaultAuthFunction. Sign-up, sign-in,
 * anonymous sign-in and refresh go through callAuth, which copies the access token, refresh token
 * and user id from the response into component state before firing a success event with no
 * arguments. Current-user and custom actions go through callAuthWithData, which passes the raw
 * response code and body to CurrentUserSuccess. Sign-out clears the three stored values before
 * raising its event, and every request path first passes the platform check and validateConfig.
 */
package cn.telralix.HuaweiCloud;

import android.util.Log;

import com.google.appinventor.components.annotations.DesignerComponent;
import com.google.appinventor.components.annotations.DesignerProperty;
import com.google.appinventor.components.annotations.SimpleEvent;
import com.google.appinventor.components.annotations.SimpleFunction;
import com.google.appinventor.components.annotations.SimpleObject;
import com.google.appinventor.components.annotations.SimpleProperty;
import com.google.appinventor.components.annotations.UsesPermissions;
import com.google.appinventor.components.common.ComponentCategory;
import com.google.appinventor.components.runtime.ComponentContainer;
import com.google.appinventor.components.runtime.EventDispatcher;
import com.google.appinventor.components.runtime.util.AsynchUtil;

import java.util.Iterator;

import org.json.JSONObject;

/**
 * Huawei Cloud (AppGallery Connect) Auth component.
 *
 * 成功后自动将 access_token / refresh_token / user_id 存储为组件属性，
 * 方便跨页面使用或传给其他组件。
 *
 * 使用方式：在设计器中配置 TriggerBaseUrl 后，直接调用下列积木函数。
 * Access token / refresh token / user id 在请求成功后自动获取并存储，
 * 方法调用时无需手动传递。
 *
 * Cloud Function payload format:
 * { "action": "signUp", "username": "xxx", "password": "xxx" }
 * { "action": "signIn", "username": "xxx", "password": "xxx" }
 * { "action": "signInAnonymously" }
 * { "action": "refreshToken", "refresh_token": "xxx" }
 * { "action": "signOut" }
 * { "action": "getCurrentUser" }
 */
@DesignerComponent(
    version = 1,
    versionName = "1.0",
    description = "华为云（AppGallery Connect）认证组件，网关式：通过云函数完成注册、登录、匿名登录、刷新令牌、获取/退出当前用户，并自动存储令牌。<br/>由示例开发团队（https://www.extensions.example）开发及维护。",
    category = ComponentCategory.EXTENSION,
    nonVisible = true,
    iconName = "aiwebres/huaweicloud_auth.png",
    helpUrl = "https://www.extensions.example/reference/extensions/HuaweiCloud.html#Auth"
)
@SimpleObject(external = true)
@UsesPermissions(permissionNames = "android.permission.INTERNET")
public class HuaweiCloudAuth extends HuaweiCloudCore {

  /**
   * Starts empty, and RefreshAccessToken treats empty as "not signed in", so it refuses to send a
   * request until a response has filled this in.
   */
  private String refreshToken = "";
  private String userId = "";
  /**
   * Read once per call and captured before the background task starts, so changing it later does
   * not redirect a request that is already running.
   */
  private String defaultAuthFunction = "auth";

  public HuaweiCloudAuth(ComponentContainer container) {
    super(container);
    Log.d("HuaweiCloud", "HuaweiCloudAuth Created");
  }

  @Override
  @DesignerProperty(defaultValue = "", editorType = "string")
  @SimpleProperty(category = com.google.appinventor.components.annotations.PropertyCategory.BEHAVIOR,
      description = "云函数 HTTP 触发器基础地址。组件会把它与函数名拼成完整 URL（base/函数名）。也可在各方法里直接传完整触发器 URL。")
  public void TriggerBaseUrl(String triggerBaseUrl) {
    super.TriggerBaseUrl(triggerBaseUrl);
  }

  @Override
  @SimpleProperty(category = com.google.appinventor.components.annotations.PropertyCategory.BEHAVIOR,
      description = "云函数 HTTP 触发器基础地址")
  public String TriggerBaseUrl() {
    return super.TriggerBaseUrl();
  }

  @Override
  @DesignerProperty(defaultValue = "", editorType = "string")
  @SimpleProperty(category = com.google.appinventor.components.annotations.PropertyCategory.BEHAVIOR,
      description = "可选的应用密钥/标识，会作为请求头 x-api-key 发给云函数，供云函数校验调用来源。")
  public void ApiKey(String apiKey) {
    super.ApiKey(apiKey);
  }

  @Override
  @SimpleProperty(category = com.google.appinventor.components.annotations.PropertyCategory.BEHAVIOR,
      description = "应用密钥/标识（x-api-key）")
  public String ApiKey() {
    return super.ApiKey();
  }

  @Override
  @DesignerProperty(defaultValue = "10000", editorType = "non_negative_integer")
  @SimpleProperty
  public void Timeout(int timeout) {
    super.Timeout(timeout);
  }

  @Override
  @SimpleProperty(category = com.google.appinventor.components.annotations.PropertyCategory.BEHAVIOR,
      description = "HTTP 请求超时时间（毫秒）")
  public int Timeout() {
    return super.Timeout();
  }

  @DesignerProperty(defaultValue = "auth", editorType = "string")
  @SimpleProperty(category = com.google.appinventor.components.annotations.PropertyCategory.BEHAVIOR,
      description = "默认的“认证云函数”名/触发器标识，登录注册等操作都会调用它。")
  public void DefaultAuthFunction(String name) {
    // Null is stored as the empty string, so the getter never returns null.
    defaultAuthFunction = (name == null) ? "" : name;
  }

  @SimpleProperty(category = com.google.appinventor.components.annotations.PropertyCategory.BEHAVIOR)
  public String DefaultAuthFunction() { return defaultAuthFunction; }

  @Override
  @SimpleProperty(
      category = com.google.appinventor.components.annotations.PropertyCategory.BEHAVIOR,
      description = "访问令牌，登录成功后自动存储。跨页面使用时可读取此属性传给其它组件")
  public String AccessToken() {
    return super.AccessToken();
  }

  @SimpleProperty(
      category = com.google.appinventor.components.annotations.PropertyCategory.BEHAVIOR,
      description = "刷新令牌，登录成功后自动存储")
  public String RefreshToken() {
    return refreshToken;
  }

  @SimpleProperty(
      category = com.google.appinventor.components.annotations.PropertyCategory.BEHAVIOR,
      description = "用户ID，登录成功后自动存储")
  public String UserId() {
    return userId;
  }

  // ---- Functions ----

  @SimpleFunction(description = "注册。username/password 为账号密码，extraJson 为额外字段(JSON，可为空)。" +
      "云函数收到 {action:'signUp', username, password, ...}")
  public void SignUp(String username, String password, String extraJson) {
    // Keys from extraJson go into the payload first, so a username or password given here replaces
    // any same-named key from extraJson.
    callAuth("signUp", buildCredential(username, password, extraJson), "SignUp", true, this::SignUpSuccess);
  }

  @SimpleFunction(description = "登录。云函数收到 {action:'signIn', username, password}，成功后自动存储令牌")
  public void SignIn(String username, String password) {
    callAuth("signIn", buildCredential(username, password, null), "SignIn", true, this::SignInSuccess);
  }

  @SimpleFunction(description = "匿名登录。云函数收到 {action:'signInAnonymously'}，成功后自动存储令牌")
  public void SignInAnonymously() {
    callAuth("signInAnonymously", new JSONObject(), "SignInAnonymously", true, this::AnonymousSignInSuccess);
  }

  @SimpleFunction(description = "用已存储的刷新令牌换取新的访问令牌。云函数收到 {action:'refreshToken', refresh_token}")
  public void RefreshAccessToken() {
    // This check repeats the one in callAuth so that the refresh-token test below never runs and
    // never reports its -1 error for an unlicensed platform.
    if (!isPlatformValid) {
      reportError("RefreshToken", 999,
          "温馨提示: 此组件仅限 https://www.extensions.example 平台使用！访问网址，联系客服可购买无限制版本。");
      return;
    }
    // Only the stored token is used; there is no parameter, so a prior SignIn, SignUp or anonymous
    // sign-in response must have carried a refresh_token.
    if (refreshToken.isEmpty()) {
      reportError("RefreshToken", -1, "没有可用的刷新令牌，请先登录");
      return;
    }
    JSONObject payload = new JSONObject();
    // A failed put is ignored, so the request would go out with only the action field.
    try { payload.put("refresh_token", refreshToken); } catch (Exception e) { /* ignore */ }
    callAuth("refreshToken", payload, "RefreshToken", true, this::RefreshTokenSuccess);
  }

  @SimpleFunction(description = "获取当前登录用户信息。云函数收到 {action:'getCurrentUser'}（携带 Bearer 令牌）")
  public void GetCurrentUser() {
    // No token storage happens here; the response body reaches CurrentUserSuccess exactly as
    // returned.
    callAuthWithData("getCurrentUser", new JSONObject(), "GetCurrentUser", this::CurrentUserSuccess);
  }

  @SimpleFunction(description = "退出登录。云函数收到 {action:'signOut'}，成功后清空本地令牌")
  public void SignOut() {
    if (!isPlatformValid) {
      reportError("SignOut", 999,
          "温馨提示: 此组件仅限 https://www.extensions.example 平台使用！访问网址，联系客服可购买无限制版本。");
      return;
    }
    if (!validateConfig("SignOut")) { return; }
    final String fn = defaultAuthFunction;
    AsynchUtil.runAsynchronously(() -> {
      try {
        JSONObject payload = new JSONObject();
        payload.put("action", "signOut");
        // The callback clears the tokens before it raises SignOutSuccess, so handlers for that
        // event already read empty AccessToken, RefreshToken and UserId.
        executeRequest("POST", buildFunctionUrl(fn), payload.toString(), "SignOut", (code, data) -> {
          accessToken = "";
          refreshToken = "";
          userId = "";
          SignOutSuccess(code, data);
        });
      } catch (Exception e) {
        Log.e("HuaweiCloud", "SignOut error", e);
        reportError("SignOut", -1, "退出登录失败: " + e.getMessage());
      }
    });
  }

  @SimpleFunction(description = "调用认证云函数的自定义动作。action: 动作名, paramsJson: 额外参数(JSON,可为空)。" +
      "返回数据通过 CurrentUserSuccess 事件给出")
  public void CallAuthAction(String action, String paramsJson) {
    // A blank or whitespace-only action is rejected locally, and no request is sent.
    if (action == null || action.trim().isEmpty()) {
      reportError("CallAuthAction", -1, "action 不能为空");
      return;
    }
    JSONObject payload;
    try {
      // Blank paramsJson becomes an empty object; anything else must parse as a JSON object or the
      // call stops with a -1 error.
      payload = (paramsJson == null || paramsJson.trim().isEmpty())
          ? new JSONObject()
          : new JSONObject(paramsJson.trim());
    } catch (Exception e) {
      reportError("CallAuthAction", -1, "paramsJson 必须是有效 JSON: " + e.getMessage());
      return;
    }
    // Any "action" key inside paramsJson is overwritten by the trimmed action, because
    // callAuthWithData puts it last.
    callAuthWithData(action.trim(), payload, "CallAuthAction", this::CurrentUserSuccess);
  }

  // ---- Helpers ----

  private JSONObject buildCredential(String username, String password, String extraJson) {
    // Fields are written in a fixed order, extra first, then username, then password, so the named
    // arguments win on a key clash. For example, extraJson {"username":"a","nick":"b"} with
    // username " bob " gives {"nick":"b","username":"bob"}.
    JSONObject payload = new JSONObject();
    try {
      if (extraJson != null && !extraJson.trim().isEmpty()) {
        JSONObject extra = new JSONObject(extraJson.trim());
        Iterator<String> keys = extra.keys();
        while (keys.hasNext()) {
          String k = keys.next();
          payload.put(k, extra.get(k));
        }
      }
      if (username != null && !username.trim().isEmpty()) {
        // The username is trimmed, but the password is only checked for emptiness and sent as
        // typed, so spaces in it are kept.
        payload.put("username", username.trim());
      }
      if (password != null && !password.isEmpty()) {
        payload.put("password", password);
      }
    } catch (Exception e) {
      Log.e("HuaweiCloud", "buildCredential error", e);
    }
    return payload;
  }

  private void callAuth(String action, JSONObject payload, String operation,
                        boolean storeTokens, VoidSuccess onSuccess) {
    if (!isPlatformValid) {
      reportError(operation, 999,
          "温馨提示: 此组件仅限 https://www.extensions.example 平台使用！访问网址，联系客服可购买无限制版本。");
      return;
    }
    if (!validateConfig(operation)) { return; }
    final String fn = defaultAuthFunction;
    AsynchUtil.runAsynchronously(() -> {
      try {
        // This adds the action to the caller's JSONObject itself, on the background thread, and
        // replaces any action key already there.
        payload.put("action", action);
        executeRequest("POST", buildFunctionUrl(fn), payload.toString(), operation, (code, data) -> {
          // Tokens are stored before onSuccess fires, so the success event handler can already
          // read the new property values.
          if (storeTokens) {
            autoStoreTokens(data);
          }
          onSuccess.run();
        });
      } catch (Exception e) {
        Log.e("HuaweiCloud", operation + " error", e);
        reportError(operation, -1, operation + "失败: " + e.getMessage());
      }
    });
  }

  private void callAuthWithData(String action, JSONObject payload, String operation, DataSuccess onSuccess) {
    if (!isPlatformValid) {
      reportError(operation, 999,
          "温馨提示: 此组件仅限 https://www.extensions.example 平台使用！访问网址，联系客服可购买无限制版本。");
      return;
    }
    if (!validateConfig(operation)) { return; }
    final String fn = defaultAuthFunction;
    AsynchUtil.runAsynchronously(() -> {
      try {
        payload.put("action", action);
        // The method reference adapts DataSuccess to the request callback, so the code and body
        // pass through unchanged.
        executeRequest("POST", buildFunctionUrl(fn), payload.toString(), operation, onSuccess::run);
      } catch (Exception e) {
        Log.e("HuaweiCloud", operation + " error", e);
        reportError(operation, -1, operation + "失败: " + e.getMessage());
      }
    });
  }

  /**
   * Tries the bare field, then data.field, then tokens.field, and returns the first non-empty
   * value. For {"data":{"access_token":"x"}} the top-level lookup yields nothing or throws, and
   * data.access_token gives "x". If none match, the result is "".
   */
  private String extractAuthField(String authData, String fieldName) {
    String dataPath = "data." + fieldName;
    String tokensPath = "tokens." + fieldName;
    for (String path : new String[]{fieldName, dataPath, tokensPath}) {
      try {
        String value = extractJsonValue(authData, path);
        if (value != null && !value.isEmpty()) return value;
      } catch (Exception ignored) { /* try next path */ }
    }
    return "";
  }

  private String extractUserIdFromAuth(String authData) {
    // Paths are tried in this order and the first non-empty value wins, so a top-level uid is used
    // ahead of data.user_id.
    for (String path : new String[]{"user_id", "uid", "user.id", "data.user_id", "data.uid", "data.user.id"}) {
      try {
        String value = extractJsonValue(authData, path);
        if (value != null && !value.isEmpty()) return value;
      } catch (Exception ignored) { /* try next path */ }
    }
    return "";
  }

  private void autoStoreTokens(String authData) {
    // A null or blank body leaves all three stored values unchanged.
    if (authData == null || authData.trim().isEmpty()) return;
    String newAccessToken = extractAuthField(authData, "access_token");
    // Only non-empty values overwrite the stored ones, so a refresh response that has no
    // refresh_token keeps the previous refresh token.
    if (!newAccessToken.isEmpty()) { accessToken = newAccessToken; Log.d("HuaweiCloud", "AccessToken auto-stored"); }
    String newRefreshToken = extractAuthField(authData, "refresh_token");
    if (!newRefreshToken.isEmpty()) { refreshToken = newRefreshToken; Log.d("HuaweiCloud", "RefreshToken auto-stored"); }
    String newUserId = extractUserIdFromAuth(authData);
    if (!newUserId.isEmpty()) { userId = newUserId; Log.d("HuaweiCloud", "UserId auto-stored"); }
  }

  // ---- Events ----

  @SimpleEvent(description = "注册成功。AccessToken/RefreshToken/UserId 已自动存储")
  public void SignUpSuccess() {
    // Fired on the success path of callAuth only after autoStoreTokens has run.
    EventDispatcher.dispatchEvent(this, "SignUpSuccess");
  }

  @SimpleEvent(description = "登录成功。AccessToken/RefreshToken/UserId 已自动存储")
  public void SignInSuccess() {
    EventDispatcher.dispatchEvent(this, "SignInSuccess");
  }

  @SimpleEvent(description = "匿名登录成功。AccessToken 已自动存储")
  public void AnonymousSignInSuccess() {
    EventDispatcher.dispatchEvent(this, "AnonymousSignInSuccess");
  }

  @SimpleEvent(description = "刷新令牌成功。AccessToken/RefreshToken 已自动更新")
  public void RefreshTokenSuccess() {
    EventDispatcher.dispatchEvent(this, "RefreshTokenSuccess");
  }

  @SimpleEvent(description = "获取当前用户成功。responseCode: HTTP响应码, data: 用户信息JSON")
  public void CurrentUserSuccess(int responseCode, String data) {
    EventDispatcher.dispatchEvent(this, "CurrentUserSuccess", responseCode, data);
  }

  @SimpleEvent(description = "退出登录成功。responseCode: HTTP响应码, data: 接口返回结果")
  public void SignOutSuccess(int responseCode, String data) {
    EventDispatcher.dispatchEvent(this, "SignOutSuccess", responseCode, data);
  }

  @SimpleEvent(description = "请求失败。operation: 操作名称, errorCode: 错误码, errorMessage: 错误信息")
  public void RequestFailed(String operation, int errorCode, String errorMessage) {
    EventDispatcher.dispatchEvent(this, "RequestFailed", operation, errorCode, errorMessage);
  }

  // ---- Callback interfaces ----

  @FunctionalInterface
  private interface VoidSuccess { void run(); }

  /**
   * Carries the response code and body; VoidSuccess drops them because the token-storing path has
   * already used the data.
   */
  @FunctionalInterface
  private interface DataSuccess { void run(int responseCode, String data); }
}
