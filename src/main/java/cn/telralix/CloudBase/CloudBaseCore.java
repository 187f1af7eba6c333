/*
 * Provides the shared base for the cloud components: it holds environment ID, access token, region
 * and timeout, and resolves each one from this component first and from an attached auth component
 * second. It also builds the gateway base URL, offers JSON and URL helpers, and runs blocking HTTP
 * calls. Those calls do their network I/O on the calling thread and post each outcome to the UI
 * thread, either as a callback or as a RequestFailed event. Subclasses are expected to set the
 * configuration or link an auth component before calling validateConfig, getBaseUrl or the request
 * methods.
 */
package cn.telralix.CloudBase;

import android.content.Context;
import android.provider.Settings;
import android.util.Log;

import com.google.appinventor.components.annotations.SimpleObject;
import com.google.appinventor.components.annotations.SimpleProperty;
import com.google.appinventor.components.runtime.AndroidNonvisibleComponent;
import com.google.appinventor.components.runtime.Component;
import com.google.appinventor.components.runtime.ComponentContainer;
import com.google.appinventor.components.runtime.EventDispatcher;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * CloudBaseCore - 腾讯云开发抽象基础组件
 * 
 * 这是一个抽象组件，为所有腾讯云开发相关产品组件提供共享的配置属性和通用方法.
 * 
 */
@SimpleObject(external = true)
public abstract class CloudBaseCore extends AndroidNonvisibleComponent implements Component {
    
    /**
     * Tag used for every Log call in this class, so all request and validation logs can be
     * filtered together.
     */
    protected static final String LOG_TAG = "CloudBase";
    protected static final String DOMESTIC_API_SUFFIX = ".api.tcloudbasegateway.com";
    /**
     * Chosen by getBaseUrl only when the effective region equals "international", ignoring case.
     */
    protected static final String INTERNATIONAL_API_SUFFIX = ".api.intl.tcloudbasegateway.com";
    
    /**
     * Kept from the constructor; the Form comes from container.$form() and is passed to the
     * superclass, which exposes it as form for UI-thread posting.
     */
    protected final ComponentContainer container;
    protected final Context context;
    /**
     * Read once at construction from ANDROID_ID; nothing in this class sends it, because
     * executeAuthRequest uses its own deviceId parameter.
     */
    protected String deviceId;
    
    // 平台验证
    protected boolean isPlatformValid = false;
    /**
     * Any failure returns false: a missing class or field, or a non-String value
     * (ClassCastException). It returns true only when the field is non-null and contains the fixed
     * host marker.
     */
    private boolean checkPlatformValidity() {
        // 通过反射读取 YaVersion.RENDEZVOUS_SERVER 判断运行平台
        try {
            Class<?> clazz = Class.forName("com.google.appinventor.components.common.YaVersion");
            // getField only finds a public field, so a non-public or renamed constant goes to the
            // catch branch.
            java.lang.reflect.Field field = clazz.getField("RENDEZVOUS_SERVER");
            // A null receiver works here because a static field is being read.
            String rendezvousServer = (String) field.get(null);
            
            if (rendezvousServer != null && rendezvousServer.contains("appstudio.example")) {
                Log.i(LOG_TAG, "平台验证通过: " + rendezvousServer);
                return true;
            } else {
                Log.e(LOG_TAG, "平台验证失败: " + rendezvousServer);
                return false;
            }
        } catch (Exception e) {
            Log.e(LOG_TAG, "平台验证异常: " + e.getMessage(), e);
            return false;
        }
    }
    
    /**
     * User-facing text for the case where the platform check fails; it is not used anywhere else
     * in this class.
     */
    protected static final String PLATFORM_ERROR = "温馨提示: 此组件仅限 https://www.appstudio.example 平台使用！访问网址，联系客服可购买无限制版本。";
    
    // Auth组件引用（用于复用配置）
    protected CloudBaseAuth auth = null;
    
    // 基础配置（子类组件复用这些属性）
    protected String environmentId = "";
    /**
     * Each of these four strings starts blank, so the getEffective* methods fall back to the auth
     * component until a value is set here.
     */
    protected String accessToken = "";
    /**
     * No setter for this field exists in this class, so getEffectiveClientId falls back to the
     * environment ID unless a subclass assigns it.
     */
    protected String clientId = "";
    protected String region = "";
    /**
     * Milliseconds, applied to both the connect and read timeouts. It is ignored whenever an auth
     * component is attached.
     */
    protected int timeout = 10000;

    /**
     * Runs the platform check during construction, so isPlatformValid is already settled before
     * any subclass code uses it.
     */
    public CloudBaseCore(ComponentContainer container) {
        super(container.$form());
        this.container = container;
        this.context = container.$context();
        // Read through the app's ContentResolver; the value is fixed for the lifetime of this
        // instance.
        this.deviceId = Settings.Secure.getString(
            context.getContentResolver(), 
            Settings.Secure.ANDROID_ID
        );
        
        // 平台验证
        this.isPlatformValid = checkPlatformValidity();
        
        Log.d(LOG_TAG, "CloudBaseCore Created");
    }

    // Getter/Setter - CloudBaseCore Auth引用
    public CloudBaseAuth CloudBaseAuth() {
        return auth;
    }

    /**
     * Passing null detaches the auth component; every getEffective* method then uses only this
     * component's own fields.
     */
    public void CloudBaseAuth(CloudBaseAuth authComponent) {
        this.auth = authComponent;
        Log.d(LOG_TAG, "Auth reference set: " + (authComponent != null));
    }

    // Getter/Setter - 基础配置属性（子类可继承使用）
    public String EnvironmentId() {
        return environmentId;
    }

    @SimpleProperty
    public void EnvironmentId(String value) {
        this.environmentId = value;
    }

    public String AccessToken() {
        return accessToken;
    }

    public void AccessToken(String value) {
        this.accessToken = value;
    }

    public String Region() {
        return region;
    }

    @SimpleProperty
    public void Region(String value) {
        this.region = value;
    }

    public int Timeout() {
        return timeout;
    }

    @SimpleProperty
    public void Timeout(int value) {
        // No range check is done; the value goes straight to HttpURLConnection when no auth
        // component is attached.
        this.timeout = value;
    }

    /**
     * 获取有效的环境ID（优先使用当前组件配置，为空则使用auth的配置）
     */
    protected String getEffectiveEnvironmentId() {
        // 优先使用当前组件配置，为空则使用auth的配置
        if (environmentId != null && !environmentId.trim().isEmpty()) {
            // The value is trimmed, so a whitespace-only value counts as unset and the auth value
            // is used instead.
            return environmentId.trim();
        }
        if (auth != null) {
            String authEnvId = auth.EnvironmentId();
            if (authEnvId != null && !authEnvId.trim().isEmpty()) {
                return authEnvId.trim();
            }
        }
        // A blank result makes validateConfig report the missing environment ID. It also makes
        // getBaseUrl produce a host that starts with the suffix.
        return "";
    }

    /**
     * 获取有效的访问令牌（优先使用当前组件配置，为空则使用auth的配置）
     */
    protected String getEffectiveAccessToken() {
        // Same precedence as the environment ID: this component's token wins, and the auth
        // component's token is the fallback.
        if (accessToken != null && !accessToken.trim().isEmpty()) {
            return accessToken.trim();
        }
        if (auth != null) {
            String authToken = auth.AccessToken();
            if (authToken != null && !authToken.trim().isEmpty()) {
                return authToken.trim();
            }
        }
        // An empty result here still becomes the header "Bearer " in executeRequest unless
        // validateConfig is checked first.
        return "";
    }

    /**
     * 获取有效的地域设置（优先使用当前组件配置，为空则使用auth的配置）
     */
    protected String getEffectiveRegion() {
        // The field defaults to blank, so the auth component's region is consulted unless Region
        // is set on this component.
        if (region != null && !region.trim().isEmpty()) {
            // Trimmed before returning, so " International " still matches the international
            // branch in getBaseUrl.
            return region.trim();
        }
        if (auth != null) {
            String authRegion = auth.Region();
            if (authRegion != null && !authRegion.trim().isEmpty()) {
                return authRegion.trim();
            }
        }
        return "";
    }

    /**
     * 获取有效的超时时间（优先使用auth的配置）
     */
    protected int getEffectiveTimeout() {
        // The precedence is reversed here: an attached auth component's Timeout wins even when
        // this component's Timeout was set.
        if (auth != null) {
            return auth.Timeout();
        }
        return timeout;
    }

    /**
     * 构建基础API URL
     */
    protected String getBaseUrl() {
        // Both values are resolved on every call, so a change to the auth component is picked up
        // without copying it here.
        String effectiveRegion = getEffectiveRegion();
        String effectiveEnvId = getEffectiveEnvironmentId();
        
        if ("international".equalsIgnoreCase(effectiveRegion)) {
            return "https://" + effectiveEnvId + INTERNATIONAL_API_SUFFIX;
        }
        return "https://" + effectiveEnvId + DOMESTIC_API_SUFFIX;
    }

    /**
     * 验证配置是否有效
     * @return 配置是否有效
     */
    protected boolean validateConfig() {
        // The environment ID is checked before the token, so at most one RequestFailed event is
        // raised per call.
        if (getEffectiveEnvironmentId().isEmpty()) {
            // reportError posts the event asynchronously, while the false return reaches the
            // caller at once, so the caller should stop on false rather than wait for the event.
            reportError("Config", -1, "环境ID未配置");
            return false;
        }
        if (getEffectiveAccessToken().isEmpty()) {
            reportError("Config", -1, "访问令牌未配置");
            return false;
        }
        return true;
    }

    /**
     * 获取有效的客户端ID（优先使用配置的值，否则回退到环境ID）
     */
    protected String getEffectiveClientId() {
        if (clientId != null && !clientId.trim().isEmpty()) {
            return clientId.trim();
        }
        // Falls back to the environment ID, which can itself be blank.
        return getEffectiveEnvironmentId();
    }

    /**
     * 拼接查询参数（URL已包含?时使用&，否则使用?）
     */
    protected String appendQueryParam(String url, String key, String value) {
        // Blank values are skipped entirely, so optional parameters can be chained without
        // checking each one first.
        if (value == null || value.trim().isEmpty()) {
            return url;
        }
        try {
            String separator = url.contains("?") ? "&" : "?";
            return url + separator + key + "=" + java.net.URLEncoder.encode(value.trim(), "UTF-8");
        } catch (Exception e) {
            return url;
        }
    }

    /**
     * URL 路径片段编码：空格统一转换为 %20，避免 URLEncoder 的 '+' 形式
     */
    protected String encodePathSegment(String value) throws Exception {
        // URLEncoder applies form encoding, so "a b" becomes "a+b" and then "a%20b". A literal
        // plus is already encoded as %2B, so the replace does not touch it.
        return java.net.URLEncoder.encode(value, "UTF-8").replace("+", "%20");
    }

    /**
     * 校验并规范化 JSON 对象/数组字符串
     * 空字符串会被视为 {}
     */
    protected String normalizeJsonPayload(String jsonString) throws Exception {
        if (jsonString == null || jsonString.trim().isEmpty()) {
            // A blank payload becomes an empty JSON object, so callers can send a body without
            // checking for one.
            return "{}";
        }
        String trimmed = jsonString.trim();
        if (trimmed.startsWith("{")) {
            // Parsing and re-serializing throws on malformed JSON and sends the body in compact
            // form.
            return new org.json.JSONObject(trimmed).toString();
        }
        if (trimmed.startsWith("[")) {
            return new org.json.JSONArray(trimmed).toString();
        }
        // Text that is neither an object nor an array, such as a bare number or a quoted string,
        // is rejected here.
        throw new IllegalArgumentException("参数必须是有效的 JSON 对象或数组");
    }

    /**
     * 解析云函数名：优先使用调用参数，其次使用组件默认值
     */
    protected String resolveFunctionName(String functionName, String defaultFunctionName) {
        // A null argument is treated like blank, so the default name is used.
        String resolved = functionName == null ? "" : functionName.trim();
        if (!resolved.isEmpty()) {
            return resolved;
        }
        String fallback = defaultFunctionName == null ? "" : defaultFunctionName.trim();
        if (!fallback.isEmpty()) {
            return fallback;
        }
        // Thrown only when both the argument and the default are blank, so the caller can catch it
        // and report before any request is made.
        throw new IllegalArgumentException("云函数名不能为空，请设置 DefaultFunctionName 属性或传入函数名参数");
    }

    /**
     * 通用名称解析：优先使用调用参数，其次使用默认值
     */
    protected String resolveRequiredName(String value, String defaultValue, String label) {
        // Same precedence as resolveFunctionName, but the error message is built from the label
        // the caller passes in.
        String resolved = value == null ? "" : value.trim();
        if (!resolved.isEmpty()) {
            return resolved;
        }
        String fallback = defaultValue == null ? "" : defaultValue.trim();
        if (!fallback.isEmpty()) {
            return fallback;
        }
        throw new IllegalArgumentException(label + "不能为空");
    }

    /**
     * 根据路径表达式从JSON中提取值
     * @param jsonString JSON字符串
     * @param path JSON路径（例如：name 或 config.host 或 list.0.name）
     * @return 提取的值（字符串形式）
     */
    protected String extractJsonValue(String jsonString, String path) throws Exception {
        // A blank document gives an empty string, not an exception.
        if (jsonString == null || jsonString.trim().isEmpty()) {
            return "";
        }
        
        // With no path the text is returned without parsing, so invalid JSON is not detected in
        // this case.
        if (path == null || path.trim().isEmpty()) {
            // 空路径返回整个JSON字符串
            return jsonString.trim();
        }
        
        // 解析JSON字符串
        Object json;
        String trimmed = jsonString.trim();
        if (trimmed.startsWith("{")) {
            json = new org.json.JSONObject(trimmed);
        } else if (trimmed.startsWith("[")) {
            json = new org.json.JSONArray(trimmed);
        } else {
            throw new IllegalArgumentException("jsonText必须是有效的JSON对象或数组");
        }
        
        // 解析路径并提取值
        String[] parts = path.trim().split("\\.");
        Object current = json;
        
        for (String rawPart : parts) {
            String part = rawPart.trim();
            // Empty segments, as in "a..b" or a trailing dot, are skipped, not treated as keys.
            if (part.isEmpty()) continue;
            
            if (current instanceof org.json.JSONObject) {
                org.json.JSONObject obj = (org.json.JSONObject) current;
                // A missing key ends the walk with "", the same result as an explicit JSON null.
                if (obj.has(part)) {
                    current = obj.get(part);
                } else {
                    // 键不存在，返回空字符串
                    return "";
                }
            } else if (current instanceof org.json.JSONArray) {
                // 解析为数组索引，非数字时抛出 NumberFormatException
                int index = Integer.parseInt(part);
                // A segment such as "x" applied to an array throws NumberFormatException out of
                // this method.
                org.json.JSONArray arr = (org.json.JSONArray) current;
                // Negative or past-the-end indexes give "", the same as a missing key.
                if (index >= 0 && index < arr.length()) {
                    current = arr.get(index);
                } else {
                    // 索引越界，返回空字符串
                    return "";
                }
            } else {
                // 当前值不是对象或数组，直接返回其字符串形式
                return String.valueOf(current);
            }
        }
        
        // 返回最终值
        if (current == org.json.JSONObject.NULL) {
            return "";
        }
        
        // Nested containers come back as compact JSON text that can be passed into this method
        // again.
        if (current instanceof org.json.JSONObject || current instanceof org.json.JSONArray) {
            return current.toString();
        }
        
        return String.valueOf(current);
    }

    /**
     * Function Object接口 - 用于传递Lambda
     */
    protected interface RequestCallback {
        /**
         * totalCount and affectedRows come from the Content-Range header and are 0 when it is
         * absent or cannot be parsed.
         */
        void onSuccess(int responseCode, String responseData, int totalCount, int affectedRows);
    }

    protected interface AuthCallback {
        /**
         * Auth responses carry no counts because Content-Range is not read for them.
         */
        void onSuccess(int responseCode, String responseData);
    }

    /**
     * 触发请求失败事件
     * @param operation 操作名称
     * @param statusCode 状态码
     * @param message 错误消息
     */
    protected void reportError(final String operation, final int statusCode, final String message) {
        // Posted to the UI thread so event handlers can touch the UI. Status -1 marks local
        // failures such as missing configuration or exceptions, as opposed to HTTP codes.
        form.runOnUiThread(() -> {
            EventDispatcher.dispatchEvent(this, "RequestFailed", operation, statusCode, message);
        });
    }

    /**
     * 执行HTTP请求
     * @param method HTTP方法
     * @param urlString 完整的URL字符串
     * @param body 请求体（JSON）
     * @param operation 操作名称
     * @param callback 成功回调
     */
    protected void executeRequest(final String method, final String urlString, final String body, 
                                   final String operation, final RequestCallback callback) {
        // Blocks the calling thread until the response is read. The outcome reaches the UI thread
        // either as callback.onSuccess or as a RequestFailed event.
        HttpURLConnection conn = null;
        BufferedReader reader = null;
        try {
            URL url = new URL(urlString);
            conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod(method);
            // The token is resolved on each request, so a token refreshed on the auth component
            // applies to the next call.
            conn.setRequestProperty("Authorization", "Bearer " + getEffectiveAccessToken());
            conn.setRequestProperty("Content-Type", "application/json");
            conn.setRequestProperty("Accept", "application/json");
            conn.setConnectTimeout(getEffectiveTimeout());
            conn.setReadTimeout(getEffectiveTimeout());

            // A body is written only for POST and PATCH; any other method, PUT and DELETE
            // included, sends no body even when one is given.
            if (body != null && !body.isEmpty() && ("POST".equals(method) || "PATCH".equals(method))) {
                conn.setDoOutput(true);
                OutputStreamWriter writer = new OutputStreamWriter(conn.getOutputStream(), StandardCharsets.UTF_8);
                writer.write(body);
                writer.flush();
                // The writer is closed before getResponseCode so the whole body is sent before the
                // response is awaited.
                writer.close();
            }

            // This call performs the exchange; any I/O failure or timeout up to this point goes to
            // the catch block.
            int responseCode = conn.getResponseCode();
            Log.d(LOG_TAG, "Response Code: " + responseCode);

            // Only 2xx codes are success; redirects that are not followed and all 4xx or 5xx codes
            // go to the error branch.
            if (responseCode >= 200 && responseCode < 300) {
                reader = new BufferedReader(new InputStreamReader(conn.getInputStream(), StandardCharsets.UTF_8));
                StringBuilder response = new StringBuilder();
                String line;
                while ((line = reader.readLine()) != null) {
                    // readLine drops line breaks, so a multi-line body is joined into one line;
                    // JSON parsing is unaffected.
                    response.append(line);
                }
                reader.close();
                
                String responseData = response.toString();
                Log.d(LOG_TAG, "Response Data: " + sanitizeForLog(responseData));
                // A 2xx response can still carry an error code in its body, which is reported as a
                // failure with the HTTP status code.
                String businessError = extractBusinessError(responseData);
                if (businessError != null) {
                    final String finalBusinessError = businessError;
                    final int finalResponseCode = responseCode;
                    // reportError posts to the UI thread itself, so the event is dispatched one
                    // extra hop later.
                    form.runOnUiThread(() -> reportError(operation, finalResponseCode, finalBusinessError));
                    // The return still runs the finally block, so the connection is disconnected.
                    return;
                }
                
                // 读取Content-Range响应头（仅用于某些操作）
                String contentRange = conn.getHeaderField("Content-Range");
                int totalCount = 0;
                int affectedRows = 0;
                
                if (contentRange != null) {
                    try {
                        if (contentRange.contains("/")) {
                            String[] parts = contentRange.split("/");
                            if (parts.length == 2) {
                                String totalStr = parts[1].trim();
                                if (!totalStr.equals("*")) {
                                    totalCount = Integer.parseInt(totalStr);
                                }
                                
                                String rangePart = parts[0].trim();
                                if (!rangePart.equals("*") && rangePart.contains("-")) {
                                    String[] rangeParts = rangePart.split("-");
                                    if (rangeParts.length == 2) {
                                        int start = Integer.parseInt(rangeParts[0].trim());
                                        int end = Integer.parseInt(rangeParts[1].trim());
                                        affectedRows = end - start + 1;
                                    }
                                } else if (!rangePart.equals("*")) {
                                    affectedRows = totalCount;
                                }
                            }
                        }
                    } catch (NumberFormatException e) {
                        // A parse failure keeps whatever was parsed before it, so a valid total
                        // followed by a bad range keeps the total and leaves affectedRows at 0.
                        Log.w(LOG_TAG, "Failed to parse Content-Range: " + contentRange, e);
                    }
                }
                
                final String finalResponseData = responseData;
                final int finalTotalCount = totalCount;
                final int finalAffectedRows = affectedRows;
                // With a null callback a success is silently dropped, while failures are still
                // reported.
                if (callback != null) {
                    form.runOnUiThread(() -> callback.onSuccess(responseCode, finalResponseData, 
                            finalTotalCount, finalAffectedRows));
                }
            } else {
                // The error stream can be null, so readResponseBody returns "" and the message
                // becomes, for example, "HTTP Error 404".
                String errorMsg = readResponseBody(conn.getErrorStream());
                if (errorMsg.isEmpty()) {
                    errorMsg = "HTTP Error " + responseCode;
                }
                Log.e(LOG_TAG, "Error Response: " + sanitizeForLog(errorMsg));
                
                final int finalResponseCode = responseCode;
                final String finalErrorMsg = errorMsg;
                form.runOnUiThread(() -> reportError(operation, finalResponseCode, finalErrorMsg));
            }
        } catch (Exception e) {
            Log.e(LOG_TAG, "Request error", e);
            // Covers malformed URLs, timeouts and I/O errors alike, all reported with status -1
            // and the exception message.
            form.runOnUiThread(() -> reportError(operation, -1, "网络请求异常: " + e.getMessage()));
        } finally {
            try {
                if (reader != null) reader.close();
                // Runs on every path, including the early return for business errors; the reader
                // may already be closed, and closing it again is harmless.
                if (conn != null) conn.disconnect();
            } catch (Exception e) {
                Log.e(LOG_TAG, "Cleanup error", e);
            }
        }
    }

    /**
     * 执行认证HTTP请求（不带Authorization头的请求，用于登录等场景）
     * @param method HTTP方法
     * @param urlString 完整的URL字符串
     * @param body 请求体（JSON）
     * @param operation 操作名称
     * @param deviceId 设备ID（非空时作为 x-device-id 请求头发送）
     * @param callback 成功回调
     */
    protected void executeAuthRequest(final String method, final String urlString, final String body, 
                                       final String operation, final String deviceId, final AuthCallback callback) {
        // Differs from executeRequest in four ways: no Authorization header, a body written for
        // any method, an optional x-device-id header, and no Content-Range parsing.
        HttpURLConnection conn = null;
        BufferedReader reader = null;
        try {
            URL url = new URL(urlString);
            conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod(method);
            // 认证请求不需要Authorization头
            conn.setRequestProperty("Content-Type", "application/json");
            conn.setRequestProperty("Accept", "application/json");
            // 使用实际的超时设置，优先使用Auth组件配置
            conn.setConnectTimeout(getEffectiveTimeout());
            conn.setReadTimeout(getEffectiveTimeout());

            // Optional device binding header for calls that support x-device-id.
            if (deviceId != null && !deviceId.trim().isEmpty()) {
                // Trimmed before sending; a blank ID leaves the header out.
                conn.setRequestProperty("x-device-id", deviceId.trim());
            }

            // Unlike executeRequest, there is no method check, so any non-empty body is written.
            if (body != null && !body.isEmpty()) {
                conn.setDoOutput(true);
                OutputStreamWriter writer = new OutputStreamWriter(conn.getOutputStream(), StandardCharsets.UTF_8);
                writer.write(body);
                writer.flush();
                writer.close();
            }

            int responseCode = conn.getResponseCode();
            Log.d(LOG_TAG, "Auth Response Code: " + responseCode);

            if (responseCode >= 200 && responseCode < 300) {
                reader = new BufferedReader(new InputStreamReader(conn.getInputStream(), StandardCharsets.UTF_8));
                StringBuilder response = new StringBuilder();
                String line;
                while ((line = reader.readLine()) != null) {
                    response.append(line);
                }
                reader.close();
                
                String responseData = response.toString();
                Log.d(LOG_TAG, "Auth Response Data: " + sanitizeForLog(responseData));
                // Auth endpoints may return an error field with a 2xx status; such a response is
                // reported as a failure, not passed to the callback.
                String businessError = extractBusinessError(responseData);
                if (businessError != null) {
                    final String finalBusinessError = businessError;
                    final int finalResponseCode = responseCode;
                    form.runOnUiThread(() -> reportError(operation, finalResponseCode, finalBusinessError));
                    return;
                }
                
                final String finalResponseData = responseData;
                if (callback != null) {
                    form.runOnUiThread(() -> callback.onSuccess(responseCode, finalResponseData));
                }
            } else {
                String errorMsg = readResponseBody(conn.getErrorStream());
                if (errorMsg.isEmpty()) {
                    errorMsg = "HTTP Error " + responseCode;
                }
                Log.e(LOG_TAG, "Auth Error Response: " + sanitizeForLog(errorMsg));
                
                final int finalResponseCode = responseCode;
                final String finalErrorMsg = errorMsg;
                form.runOnUiThread(() -> reportError(operation, finalResponseCode, finalErrorMsg));
            }
        } catch (Exception e) {
            Log.e(LOG_TAG, "Auth request error", e);
            form.runOnUiThread(() -> reportError(operation, -1, "认证请求异常: " + e.getMessage()));
        } finally {
            try {
                if (reader != null) reader.close();
                if (conn != null) conn.disconnect();
            } catch (Exception e) {
                Log.e(LOG_TAG, "Cleanup error", e);
            }
        }
    }

    /**
     * Returns "" for a null stream, and lines are joined without separators, as in the success
     * branch.
     */
    private String readResponseBody(InputStream inputStream) throws Exception {
        if (inputStream == null) {
            return "";
        }
        BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, StandardCharsets.UTF_8));
        try {
            StringBuilder response = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) {
                response.append(line);
            }
            return response.toString();
        } finally {
            // The finally block closes the reader even if readLine throws; the exception still
            // reaches the caller.
            reader.close();
        }
    }

    /**
     * Returns null when the body is not an error. For example, {"code":"BAD","message":"x"} gives
     * "BAD: x", {"code":"SUCCESS"} gives null, and
     * {"error":"invalid_grant","error_description":"expired"} gives "invalid_grant: expired".
     */
    private String extractBusinessError(String responseData) {
        if (responseData == null || responseData.trim().isEmpty()) {
            return null;
        }
        try {
            org.json.JSONObject root = new org.json.JSONObject(responseData);
            // optString turns a numeric code into text, so a numeric 0 becomes "0" and counts as
            // success.
            String code = root.optString("code", "").trim();
            if (!code.isEmpty() && !"SUCCESS".equalsIgnoreCase(code) && !"0".equals(code)) {
                String message = root.optString("message", "").trim();
                if (message.isEmpty()) {
                    message = root.optString("error_description", "").trim();
                }
                if (message.isEmpty()) {
                    message = root.optString("error", "").trim();
                }
                // When no message field exists, only the code is returned.
                return code + (message.isEmpty() ? "" : ": " + message);
            }

            // Reached when there is no code or the code signals success; a bare error field still
            // marks a failure.
            String error = root.optString("error", "").trim();
            if (!error.isEmpty()) {
                String description = root.optString("error_description", "").trim();
                return error + (description.isEmpty() ? "" : ": " + description);
            }
        } catch (Exception ignored) {
        }
        // A JSON array or non-JSON body throws in the parser and ends here, so it is treated as
        // success.
        return null;
    }

    private String sanitizeForLog(String body) {
        if (body == null || body.isEmpty()) {
            return "";
        }
        String masked = body;
        // Only non-empty string values are masked. For example, "access_token":"abc" becomes
        // "access_token":"***", while a numeric value or an empty string is left as it is.
        masked = masked.replaceAll("(\"access_token\"\\s*:\\s*\")[^\"]+(\")", "$1***$2");
        masked = masked.replaceAll("(\"refresh_token\"\\s*:\\s*\")[^\"]+(\")", "$1***$2");
        masked = masked.replaceAll("(\"id_token\"\\s*:\\s*\")[^\"]+(\")", "$1***$2");
        masked = masked.replaceAll("(\"password\"\\s*:\\s*\")[^\"]+(\")", "$1***$2");
        // Masks bearer tokens that appear in free text, which the JSON patterns above do not
        // match.
        masked = masked.replaceAll("(Bearer\\s+)[A-Za-z0-9._\\-]+", "$1***");
        return masked;
    }
}
