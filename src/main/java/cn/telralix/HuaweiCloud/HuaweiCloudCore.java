/*
 * Base for cloud components that call cloud functions over HTTP. Each setting (trigger base URL,
 * API key, access token, timeout) is resolved first from this component and then from a linked
 * HuaweiCloudAuth. A caller checks validateConfig, builds the target with buildFunctionUrl,
 * normalises the body with normalizeJsonPayload, and then calls executeRequest off the UI thread.
 * The response is handed to a FunctionCallback on success. Errors become a RequestFailed event
 * posted to the UI thread. extractJsonValue lets callers pick one value out of a JSON reply by a
 * dotted path.
 */
package cn.telralix.HuaweiCloud;

import android.util.Log;

import com.google.appinventor.components.annotations.SimpleObject;
import com.google.appinventor.components.annotations.SimpleProperty;
import com.google.appinventor.components.runtime.AndroidNonvisibleComponent;
import com.google.appinventor.components.runtime.Component;
import com.google.appinventor.components.runtime.ComponentContainer;
import com.google.appinventor.components.runtime.EventDispatcher;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Shared base for the Huawei Cloud components: every call goes through a cloud function's HTTP
 * trigger. It resolves the settings, falling back to a linked HuaweiCloudAuth, and runs blocking
 * HTTP requests whose results are delivered on the UI thread.
 */
@SimpleObject(external = true)
public abstract class HuaweiCloudCore extends AndroidNonvisibleComponent implements Component {

    protected static final String LOG_TAG = "HuaweiCloud";

    protected final ComponentContainer container;
    protected final android.content.Context context;

    /**
     * Set once in the constructor from checkPlatformValidity and stays false unless that check
     * passes.
     */
    protected boolean isPlatformValid = false;
    protected HuaweiCloudAuth auth = null;

    /**
     * Empty by default, so until set these fall back to the linked auth component or resolve to
     * "".
     */
    protected String triggerBaseUrl = "";
    protected String apiKey = "";
    protected String accessToken = "";
    /**
     * In milliseconds, as HttpURLConnection expects, so the default is 10 seconds for both connect
     * and read.
     */
    protected int timeout = 10000;

    // Checks the build server configured in the App Inventor runtime
    private boolean checkPlatformValidity() {
        try {
            // Read by reflection with a static field get; a missing class or field, or a
            // non-String value, throws and lands in the catch, which returns false.
            String rendezvous = (String) Class.forName("com.google.appinventor.components.common.YaVersion")
                    .getField("RENDEZVOUS_SERVER").get(null);
            // The check is a plain substring match on the configured server value; a null value
            // fails it.
            if (rendezvous != null && rendezvous.contains("maker.example")) {
                Log.i(LOG_TAG, "平台验证通过: " + rendezvous);
                return true;
            } else {
                Log.e(LOG_TAG, "平台验证失败: " + rendezvous);
                return false;
            }
        } catch (Exception e) {
            Log.e(LOG_TAG, "平台验证异常: " + e.getMessage(), e);
            return false;
        }
    }

    public HuaweiCloudCore(ComponentContainer container) {
        // The superclass receives the form while the container is kept separately; context comes
        // from the container.
        super(container.$form());
        this.container = container;
        this.context = container.$context();
        this.isPlatformValid = checkPlatformValidity();
        Log.d(LOG_TAG, "HuaweiCloudCore Created");
    }

    /**
     * Linking an auth component lets this one reuse its trigger URL, key, token and timeout when
     * its own values are blank.
     */
    public HuaweiCloudAuth HuaweiCloudAuth() { return auth; }

    /**
     * Passing null unlinks the auth component, and the getters below then fall back only to this
     * component's own values.
     */
    public void HuaweiCloudAuth(HuaweiCloudAuth auth) {
        this.auth = auth;
        Log.d(LOG_TAG, "Auth引用已设置: " + (auth != null));
    }

    public String TriggerBaseUrl() { return triggerBaseUrl; }

    @SimpleProperty
    public void TriggerBaseUrl(String value) { this.triggerBaseUrl = value; }

    public String ApiKey() { return apiKey; }

    @SimpleProperty
    public void ApiKey(String value) { this.apiKey = value; }

    public String AccessToken() { return accessToken; }

    public void AccessToken(String value) { this.accessToken = value; }

    public int Timeout() { return timeout; }

    @SimpleProperty
    public void Timeout(int value) { this.timeout = value; }

    protected String getEffectiveTriggerBaseUrl() {
        if (triggerBaseUrl != null && !triggerBaseUrl.trim().isEmpty()) {
            return triggerBaseUrl.trim();
        }
        if (auth != null) {
            String authUrl = auth.TriggerBaseUrl();
            if (authUrl != null && !authUrl.trim().isEmpty()) {
                return authUrl.trim();
            }
        }
        return "";
    }

    protected String getEffectiveApiKey() {
        if (apiKey != null && !apiKey.trim().isEmpty()) {
            return apiKey.trim();
        }
        if (auth != null) {
            String authKey = auth.ApiKey();
            if (authKey != null && !authKey.trim().isEmpty()) {
                return authKey.trim();
            }
        }
        return "";
    }

    protected String getEffectiveAccessToken() {
        if (accessToken != null && !accessToken.trim().isEmpty()) {
            return accessToken.trim();
        }
        if (auth != null) {
            String authToken = auth.AccessToken();
            if (authToken != null && !authToken.trim().isEmpty()) {
                return authToken.trim();
            }
        }
        return "";
    }

    /**
     * Unlike the string settings, a linked auth component always supplies the timeout, even when
     * this component's own Timeout was set.
     */
    protected int getEffectiveTimeout() {
        if (auth != null) {
            return auth.Timeout();
        }
        return timeout;
    }

    /**
     * Only the trigger base URL is required: signing in needs no token, and a missing token is
     * left for the cloud function to refuse.
     */
    protected boolean validateConfig(String operation) {
        // Posts RequestFailed with code -1 and returns false. Callers must stop on false, because
        // buildFunctionUrl would throw on the same empty base.
        if (getEffectiveTriggerBaseUrl().isEmpty()) {
            reportError(operation, -1, "TriggerBaseUrl未配置");
            return false;
        }
        return true;
    }

    /**
     * A full http(s) URL is used as given; a function name is joined to TriggerBaseUrl with one
     * "/", e.g. "https://host/fn" + "auth" gives "https://host/fn/auth".
     */
    protected String buildFunctionUrl(String identifier) {
        String name = identifier == null ? "" : identifier.trim();
        if (name.startsWith("http://") || name.startsWith("https://")) {
            return name;
        }
        String base = getEffectiveTriggerBaseUrl();
        // The base is checked before the name, so with both missing the reported message is the
        // one about the base URL.
        if (base.isEmpty()) {
            throw new IllegalArgumentException("TriggerBaseUrl未配置");
        }
        if (name.isEmpty()) {
            throw new IllegalArgumentException("云函数名不能为空");
        }
        while (base.endsWith("/")) {
            base = base.substring(0, base.length() - 1);
        }
        while (name.startsWith("/")) {
            name = name.substring(1);
        }
        return base + "/" + name;
    }

    /**
     * Blank input becomes "{}". Objects and arrays are re-serialised compactly; anything else,
     * including a bare scalar, throws.
     */
    protected String normalizeJsonPayload(String jsonString) throws Exception {
        // Null, "" and whitespace-only input all become "{}", so an empty object is sent rather
        // than no body.
        if (jsonString == null || jsonString.trim().isEmpty()) {
            return "{}";
        }
        String trimmed = jsonString.trim();
        if (trimmed.startsWith("{")) {
            // Re-serialising with org.json drops the whitespace, e.g. `{ "a" : 1 }` becomes
            // `{"a":1}`. Malformed JSON throws a JSONException to the caller.
            return new JSONObject(trimmed).toString();
        }
        if (trimmed.startsWith("[")) {
            return new JSONArray(trimmed).toString();
        }
        // A scalar such as 42 or "text" is rejected here, even though it is valid JSON.
        throw new IllegalArgumentException("参数必须是有效的 JSON 对象或数组");
    }

    /**
     * Walks a dotted path through parsed JSON. For {"a":{"b":[10,20]}}, the path "a.b.1" gives
     * "20", "a.b.5" gives "", and "a" gives the compact text {"b":[10,20]}.
     */
    protected String extractJsonValue(String jsonText, String propertyPath) throws Exception {
        if (jsonText == null || jsonText.trim().isEmpty()) {
            return "";
        }
        if (propertyPath == null || propertyPath.trim().isEmpty()) {
            // A blank path returns the trimmed text as is, without parsing or checking that it is
            // JSON.
            return jsonText.trim();
        }

        Object currentNode;
        String trimmed = jsonText.trim();
        if (trimmed.startsWith("{")) {
            currentNode = new JSONObject(trimmed);
        } else if (trimmed.startsWith("[")) {
            currentNode = new JSONArray(trimmed);
        } else {
            throw new IllegalArgumentException("jsonText必须是有效的JSON对象或数组");
        }

        for (String rawKey : propertyPath.trim().split("\\.")) {
            String key = rawKey.trim();
            // Empty segments are skipped, so "a..b" and ".a.b" walk the same keys as "a.b".
            if (key.isEmpty()) continue;

            if (currentNode instanceof JSONObject) {
                JSONObject object = (JSONObject) currentNode;
                if (!object.has(key)) {
                    // A missing key ends the walk with "" rather than throwing.
                    return "";
                }
                currentNode = object.get(key);
            } else if (currentNode instanceof JSONArray) {
                // Inside an array each segment must be an integer index; a segment such as "x"
                // throws NumberFormatException to the caller.
                int index = Integer.parseInt(key);
                JSONArray array = (JSONArray) currentNode;
                if (index < 0 || index >= array.length()) {
                    return "";
                }
                currentNode = array.get(index);
            } else {
                // When the path goes deeper than a scalar, the scalar itself is returned. For
                // {"a":5}, the path "a.x" gives "5".
                return String.valueOf(currentNode);
            }
        }

        // A JSON null at the end of the path gives "" instead of the text "null".
        if (currentNode == JSONObject.NULL) {
            return "";
        }
        if (currentNode instanceof JSONObject || currentNode instanceof JSONArray) {
            return currentNode.toString();
        }
        return String.valueOf(currentNode);
    }

    protected void reportError(final String operation, final int errorCode, final String errorMessage) {
        // Always posts to the UI thread, because App Inventor events must be dispatched there.
        form.runOnUiThread(() -> EventDispatcher.dispatchEvent(this, "RequestFailed", operation, errorCode, errorMessage));
    }

    /**
     * Called on the UI thread with the 2xx status and the whole response body.
     */
    protected interface FunctionCallback {
        void onSuccess(int responseCode, String data);
    }

    // Runs on the calling thread; results are posted to the UI thread
    protected void executeRequest(final String method, final String urlStr, final String jsonBody,
                                  final String operation, final FunctionCallback callback) {
        HttpURLConnection conn = null;
        BufferedReader reader = null;
        try {
            URL url = new URL(urlStr);
            conn = (HttpURLConnection) url.openConnection();
            // The method string is passed through unchanged; HttpURLConnection throws for a method
            // it does not support, and the catch below reports that as -1.
            conn.setRequestMethod(method);
            conn.setRequestProperty("Content-Type", "application/json");
            conn.setRequestProperty("Accept", "application/json");
            // Connect and read each get the full timeout, so a slow request can take up to about
            // twice that value in total.
            conn.setConnectTimeout(getEffectiveTimeout());
            conn.setReadTimeout(getEffectiveTimeout());

            // Each header is sent only when its value is set
            String key = getEffectiveApiKey();
            if (!key.isEmpty()) {
                conn.setRequestProperty("x-api-key", key);
            }
            String token = getEffectiveAccessToken();
            if (!token.isEmpty()) {
                conn.setRequestProperty("Authorization", "Bearer " + token);
            }

            // A body is written only when one is given, so a null or "" jsonBody sends no body and
            // leaves doOutput off.
            if (jsonBody != null && !jsonBody.isEmpty()) {
                conn.setDoOutput(true);
                OutputStreamWriter writer = new OutputStreamWriter(conn.getOutputStream(), StandardCharsets.UTF_8);
                writer.write(jsonBody);
                writer.flush();
                writer.close();
            }

            // getResponseCode sends the request if it has not been sent yet and blocks until the
            // status line arrives or the read timeout expires.
            final int responseCode = conn.getResponseCode();
            Log.d(LOG_TAG, "响应码: " + responseCode);

            // Every 2xx status counts as success, not only 200. With a null callback, a successful
            // reply is read and then dropped.
            if (responseCode >= 200 && responseCode < 300) {
                reader = new BufferedReader(new InputStreamReader(conn.getInputStream(), StandardCharsets.UTF_8));
                final String responseText = readAll(reader);
                if (callback != null) {
                    form.runOnUiThread(() -> callback.onSuccess(responseCode, responseText));
                }
            } else {
                // The error stream can be null, in which case the message falls back to e.g.
                // "HTTP Error 404".
                String errMsg = "";
                if (conn.getErrorStream() != null) {
                    reader = new BufferedReader(new InputStreamReader(conn.getErrorStream(), StandardCharsets.UTF_8));
                    errMsg = readAll(reader);
                }
                if (errMsg.isEmpty()) {
                    errMsg = "HTTP Error " + responseCode;
                }
                final String finalErrMsg = errMsg;
                Log.e(LOG_TAG, "错误响应: " + responseCode);
                form.runOnUiThread(() -> reportError(operation, responseCode, finalErrMsg));
            }
        } catch (final Exception e) {
            // Bad URLs, timeouts and I/O failures all arrive here and are reported with code -1
            // and the exception message.
            Log.e(LOG_TAG, "请求异常", e);
            form.runOnUiThread(() -> reportError(operation, -1, "网络请求异常: " + e.getMessage()));
        } finally {
            try {
                // The reader is closed before disconnect. A failure while cleaning up is only
                // logged, so it never overrides the result that was already posted.
                if (reader != null) reader.close();
                if (conn != null) conn.disconnect();
            } catch (Exception e) {
                Log.e(LOG_TAG, "清理异常", e);
            }
        }
    }

    /**
     * Line breaks are dropped while reading, so a multi-line body comes back joined into one line.
     */
    private String readAll(BufferedReader reader) throws Exception {
        StringBuilder response = new StringBuilder();
        String line;
        while ((line = reader.readLine()) != null) {
            response.append(line);
        }
        return response.toString();
    }
}
