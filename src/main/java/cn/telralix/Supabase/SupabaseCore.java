/*
 * Holds the connection settings for App Inventor components that call a REST backend (project URL,
 * publishable key, access token, timeout) and sends blocking HttpURLConnection requests with them.
 * Any value left blank here is taken from a linked SupabaseAuth component. validateConfig and
 * validateConfigWithToken report a missing value as a RequestFailed event and return false, so
 * request code can stop early. URLs are built with appendQueryParam and encodePathSegment and sent
 * through executeRequest or executeRequestWithHeaders. Each 2xx body goes to the callback, if
 * there is one, on the UI thread, while HTTP errors and exceptions become RequestFailed through
 * reportError.
 */
package cn.telralix.Supabase;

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
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Abstract, so only subclasses are created; they inherit the form field from
 * AndroidNonvisibleComponent, which the request methods and reportError use to post work to the UI
 * thread.
 */
@SimpleObject(external = true)
public abstract class SupabaseCore extends AndroidNonvisibleComponent implements Component {

    protected static final String LOG_TAG = "Supabase";
    protected static final String PLATFORM_ERROR = "温馨提示: 此组件仅限 https://www.platform.example 平台使用！访问网址，联系客服可购买无限制版本。";

    protected final ComponentContainer container;
    protected final android.content.Context context;

    /**
     * Set once in the constructor from checkPlatformValidity; it stays false if the check fails or
     * throws.
     */
    protected boolean isPlatformValid = false;
    /**
     * Optional linked component; when non-null it supplies the URL, key and token for any of those
     * left blank here, and its timeout replaces this component's.
     */
    protected SupabaseAuth auth = null;

    protected String projectUrl = "";
    protected String publishableKey = "";

    /**
     * A non-blank token set here wins over the one held by auth.
     */
    protected String accessToken = "";
    /**
     * Milliseconds, used for both the connect and the read timeout, but ignored whenever auth is
     * linked.
     */
    protected int timeout = 10000;

    // Checks the build server configured in the App Inventor runtime
    private boolean checkPlatformValidity() {
        try {
            // The field is static, so get(null) reads it without an instance; a missing class or
            // field, or a failed cast, lands in the catch and yields false.
            String rendezvous = (String) Class.forName("com.google.appinventor.components.common.YaVersion")
                    .getField("RENDEZVOUS_SERVER").get(null);
            // A substring match, so any server string containing the domain passes.
            if (rendezvous != null && rendezvous.contains("platform.example")) {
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

    /**
     * Runs the platform check once at construction, so isPlatformValid reflects the runtime's
     * build server for the component's whole lifetime.
     */
    public SupabaseCore(ComponentContainer container) {
        super(container.$form());
        this.container = container;
        this.context = container.$context();
        this.isPlatformValid = checkPlatformValidity();
        Log.d(LOG_TAG, "SupabaseCore Created");
    }

    public SupabaseAuth SupabaseAuth() { return auth; }

    /**
     * Passing null unlinks auth, after which the getEffective methods use only this component's
     * own values.
     */
    public void SupabaseAuth(SupabaseAuth auth) {
        this.auth = auth;
        Log.d(LOG_TAG, "Auth引用已设置: " + (auth != null));
    }

    public String ProjectUrl() { return projectUrl; }

    @SimpleProperty
    public void ProjectUrl(String value) { this.projectUrl = value; }

    public String PublishableKey() { return publishableKey; }

    @SimpleProperty
    public void PublishableKey(String value) { this.publishableKey = value; }

    public String AccessToken() { return accessToken; }

    public void AccessToken(String value) { this.accessToken = value; }

    public int Timeout() { return timeout; }

    @SimpleProperty
    public void Timeout(int value) { this.timeout = value; }

    /**
     * The trimmed own value wins, a null or whitespace-only value falls back to auth's, and the
     * result is "" if both are blank; for example projectUrl "  " with an auth URL of " abc "
     * yields "abc".
     */
    protected String getEffectiveProjectUrl() {
        if (projectUrl != null && !projectUrl.trim().isEmpty()) {
            return projectUrl.trim();
        }
        if (auth != null) {
            String authUrl = auth.ProjectUrl();
            if (authUrl != null && !authUrl.trim().isEmpty()) {
                return authUrl.trim();
            }
        }
        return "";
    }

    /**
     * Same precedence and trimming as getEffectiveProjectUrl.
     */
    protected String getEffectivePublishableKey() {
        if (publishableKey != null && !publishableKey.trim().isEmpty()) {
            return publishableKey.trim();
        }
        if (auth != null) {
            String authKey = auth.PublishableKey();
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
     * Unlike the other getters, auth's Timeout takes precedence whenever auth is linked, even over
     * a value set here.
     */
    protected int getEffectiveTimeout() {
        if (auth != null) {
            return auth.Timeout();
        }
        return timeout;
    }

    /**
     * URL is checked before key, so only the first missing value is reported; each failure fires
     * RequestFailed with code -1.
     */
    protected boolean validateConfig() {
        if (getEffectiveProjectUrl().isEmpty()) {
            reportError("Config", -1, "项目URL未配置");
            return false;
        }
        if (getEffectivePublishableKey().isEmpty()) {
            reportError("Config", -1, "项目公钥(PublishableKey)未配置");
            return false;
        }
        return true;
    }

    /**
     * The token is checked only after URL and key pass, so at most one RequestFailed event is
     * fired per call.
     */
    protected boolean validateConfigWithToken() {
        if (!validateConfig()) {
            return false;
        }
        if (getEffectiveAccessToken().isEmpty()) {
            reportError("Config", -1, "AccessToken未配置，请先登录");
            return false;
        }
        return true;
    }

    /**
     * A null or blank value leaves the URL unchanged, so optional filters can be appended
     * unconditionally. For "a", ("k","v") gives "a?k=v", and then ("m","x y") gives "a?k=v&m=x+y",
     * because URLEncoder uses form encoding; the key itself is not encoded.
     */
    protected String appendQueryParam(String url, String key, String value) {
        if (value == null || value.trim().isEmpty()) return url;
        try {
            String separator = url.contains("?") ? "&" : "?";
            return url + separator + key + "=" + URLEncoder.encode(value.trim(), "UTF-8");
        } catch (Exception e) {
            // An encoding failure returns the URL unmodified instead of throwing.
            return url;
        }
    }

    protected String encodePathSegment(String value) throws Exception {
        // URLEncoder turns spaces into "+", which a path would read as a literal plus, so "my
        // file" becomes "my%20file"; a null value throws.
        return URLEncoder.encode(value, "UTF-8").replace("+", "%20");
    }

    /**
     * Walks a dot-separated path such as "data.0.name": object steps look up keys and array steps
     * parse the key as an index. A missing key, an out-of-range index or JSON null gives "",
     * objects and arrays come back as JSON text, and a non-numeric step on an array throws
     * NumberFormatException to the caller.
     */
    protected String extractJsonValue(String jsonText, String propertyPath) throws Exception {
        if (jsonText == null || jsonText.trim().isEmpty()) {
            return "";
        }
        if (propertyPath == null || propertyPath.trim().isEmpty()) {
            // An empty path returns the whole trimmed text without parsing, so even invalid JSON
            // is returned as is.
            return jsonText.trim();
        }

        Object currentNode;
        String trimmed = jsonText.trim();
        if (trimmed.startsWith("{")) {
            currentNode = new JSONObject(trimmed);
        } else if (trimmed.startsWith("[")) {
            currentNode = new JSONArray(trimmed);
        } else {
            // A scalar at the top level, such as a bare number, is rejected here.
            throw new IllegalArgumentException("jsonText必须是有效的JSON对象或数组");
        }

        String[] keys = propertyPath.trim().split("\\.");
        for (String rawKey : keys) {
            String key = rawKey.trim();
            // Empty segments are skipped, so "a..b" means "a.b" and a trailing dot is ignored.
            if (key.isEmpty()) continue;

            if (currentNode instanceof JSONObject) {
                JSONObject object = (JSONObject) currentNode;
                if (!object.has(key)) {
                    return "";
                }
                currentNode = object.get(key);
            } else if (currentNode instanceof JSONArray) {
                int index = Integer.parseInt(key);
                JSONArray array = (JSONArray) currentNode;
                if (index < 0 || index >= array.length()) {
                    return "";
                }
                currentNode = array.get(index);
            } else {
                // When the path goes deeper than a scalar, the scalar reached so far is returned
                // and the remaining keys are ignored: path "a.b" on {"a":5} returns "5".
                return String.valueOf(currentNode);
            }
        }

        // org.json represents JSON null with the single JSONObject.NULL sentinel, so an identity
        // check is enough.
        if (currentNode == JSONObject.NULL) {
            return "";
        }
        if (currentNode instanceof JSONObject || currentNode instanceof JSONArray) {
            return currentNode.toString();
        }
        return String.valueOf(currentNode);
    }

    protected void reportError(final String operation, final int errorCode, final String errorMessage) {
        // Posted to the UI thread so App Inventor event handlers run there; the event arguments
        // are the operation name, the HTTP code or -1, and the message.
        form.runOnUiThread(() -> EventDispatcher.dispatchEvent(this, "RequestFailed", operation, errorCode, errorMessage));
    }

    /**
     * Covers success only; failures always go to the RequestFailed event instead.
     */
    protected interface RequestCallback {
        void onSuccess(int responseCode, String responseText);
    }

    protected interface HeaderRequestCallback {
        void onSuccess(int responseCode, String responseText, Map<String, String> headers);
    }

    /**
     * Overload that sends no extra headers.
     */
    protected void executeRequest(final String method, final String urlStr, final String jsonBody,
                                  final String operation, final boolean withToken, final RequestCallback callback) {
        executeRequest(method, urlStr, jsonBody, operation, withToken, null, callback);
    }

    // Runs on the calling thread; results are posted to the UI thread
    protected void executeRequest(final String method, final String urlStr, final String jsonBody,
                                  final String operation, final boolean withToken, final String[] extraHeaders,
                                  final RequestCallback callback) {
        HttpURLConnection conn = null;
        BufferedReader reader = null;
        try {
            URL url = new URL(urlStr);
            conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod(method);
            // apikey is sent on every request, with or without withToken.
            conn.setRequestProperty("apikey", getEffectivePublishableKey());
            conn.setRequestProperty("Content-Type", "application/json");
            conn.setRequestProperty("Accept", "application/json");
            conn.setConnectTimeout(getEffectiveTimeout());
            conn.setReadTimeout(getEffectiveTimeout());

            if (withToken) {
                // The token is read when the request is sent, so a token that auth updates after
                // login is picked up by later requests.
                conn.setRequestProperty("Authorization", "Bearer " + getEffectiveAccessToken());
            }

            // extraHeaders holds name/value pairs
            if (extraHeaders != null) {
                // Entries are read as name, value pairs; the length-1 bound skips a trailing name
                // with no value, so {"Prefer","count=exact","X"} sets only Prefer.
                // setRequestProperty replaces an earlier same-named value, so these pairs can
                // override apikey or Content-Type.
                for (int i = 0; i < extraHeaders.length - 1; i += 2) {
                    conn.setRequestProperty(extraHeaders[i], extraHeaders[i + 1]);
                }
            }

            // A body is written only for these four methods; a body passed with GET or any other
            // method is dropped.
            if (jsonBody != null && !jsonBody.isEmpty() &&
                ("POST".equals(method) || "PATCH".equals(method) || "PUT".equals(method) || "DELETE".equals(method))) {
                conn.setDoOutput(true);
                OutputStreamWriter writer = new OutputStreamWriter(conn.getOutputStream(), StandardCharsets.UTF_8);
                writer.write(jsonBody);
                writer.flush();
                writer.close();
            }

            // getResponseCode performs the exchange and blocks for up to the configured timeouts.
            final int responseCode = conn.getResponseCode();
            Log.d(LOG_TAG, "响应码: " + responseCode);

            if (responseCode >= 200 && responseCode < 300) {
                reader = new BufferedReader(new InputStreamReader(conn.getInputStream(), StandardCharsets.UTF_8));
                StringBuilder response = new StringBuilder();
                String line;
                // readLine strips line breaks, so a multi-line body is joined without newlines.
                while ((line = reader.readLine()) != null) {
                    response.append(line);
                }
                reader.close();

                final String responseText = response.toString();
                Log.d(LOG_TAG, "响应数据: " + sanitizeForLog(responseText));
                if (callback != null) {
                    // With a null callback a successful response is only logged.
                    form.runOnUiThread(() -> callback.onSuccess(responseCode, responseText));
                }
            } else {
                // Non-2xx bodies come from the error stream; a null stream or an empty body falls
                // back to a message such as "HTTP Error 404".
                String errMsg = readResponseBody(conn.getErrorStream());
                if (errMsg.isEmpty()) {
                    errMsg = "HTTP Error " + responseCode;
                }

                final String finalErrMsg = errMsg;
                Log.e(LOG_TAG, "错误响应: " + sanitizeForLog(finalErrMsg));
                form.runOnUiThread(() -> reportError(operation, responseCode, finalErrMsg));
            }
        } catch (final Exception e) {
            Log.e(LOG_TAG, "请求异常", e);
            // Any exception, such as a malformed URL or a timeout, is reported with code -1 and
            // the exception message.
            form.runOnUiThread(() -> reportError(operation, -1, "网络请求异常: " + e.getMessage()));
        } finally {
            try {
                // Closing again in finally covers exceptions thrown mid-read; closing an
                // already-closed BufferedReader on the success path does nothing.
                if (reader != null) reader.close();
                if (conn != null) conn.disconnect();
            } catch (Exception e) {
                Log.e(LOG_TAG, "清理异常", e);
            }
        }
    }

    /**
     * Same flow as executeRequest, but on success the callback also gets the response headers in a
     * map; it does not log the response code or the error body.
     */
    protected void executeRequestWithHeaders(final String method, final String urlStr, final String jsonBody,
                                             final String operation, final boolean withToken, final String[] extraHeaders,
                                             final HeaderRequestCallback callback) {
        HttpURLConnection conn = null;
        BufferedReader reader = null;
        try {
            URL url = new URL(urlStr);
            conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod(method);
            conn.setRequestProperty("apikey", getEffectivePublishableKey());
            conn.setRequestProperty("Content-Type", "application/json");
            conn.setRequestProperty("Accept", "application/json");
            conn.setConnectTimeout(getEffectiveTimeout());
            conn.setReadTimeout(getEffectiveTimeout());

            if (withToken) {
                conn.setRequestProperty("Authorization", "Bearer " + getEffectiveAccessToken());
            }

            if (extraHeaders != null) {
                for (int i = 0; i < extraHeaders.length - 1; i += 2) {
                    conn.setRequestProperty(extraHeaders[i], extraHeaders[i + 1]);
                }
            }

            if (jsonBody != null && !jsonBody.isEmpty() &&
                ("POST".equals(method) || "PATCH".equals(method) || "PUT".equals(method) || "DELETE".equals(method))) {
                conn.setDoOutput(true);
                OutputStreamWriter writer = new OutputStreamWriter(conn.getOutputStream(), StandardCharsets.UTF_8);
                writer.write(jsonBody);
                writer.flush();
                writer.close();
            }

            final int responseCode = conn.getResponseCode();

            if (responseCode >= 200 && responseCode < 300) {
                reader = new BufferedReader(new InputStreamReader(conn.getInputStream(), StandardCharsets.UTF_8));
                StringBuilder response = new StringBuilder();
                String line;
                while ((line = reader.readLine()) != null) {
                    response.append(line);
                }
                reader.close();

                final String responseText = response.toString();
                Log.d(LOG_TAG, "响应数据: " + sanitizeForLog(responseText));

                // Header names are lower-cased, first value only
                Map<String, String> headers = new HashMap<>();
                // HttpURLConnection lists the status line under a null key, which the null check
                // skips. Lower-casing the names lets callers look up keys such as "content-range"
                // whatever casing the server used.
                for (Map.Entry<String, List<String>> entry : conn.getHeaderFields().entrySet()) {
                    if (entry.getKey() != null && entry.getValue() != null && !entry.getValue().isEmpty()) {
                        headers.put(entry.getKey().toLowerCase(), entry.getValue().get(0));
                    }
                }

                if (callback != null) {
                    form.runOnUiThread(() -> callback.onSuccess(responseCode, responseText, headers));
                }
            } else {
                String errMsg = readResponseBody(conn.getErrorStream());
                if (errMsg.isEmpty()) {
                    errMsg = "HTTP Error " + responseCode;
                }

                final String finalErrMsg = errMsg;
                form.runOnUiThread(() -> reportError(operation, responseCode, finalErrMsg));
            }
        } catch (final Exception e) {
            Log.e(LOG_TAG, "请求异常", e);
            form.runOnUiThread(() -> reportError(operation, -1, "网络请求异常: " + e.getMessage()));
        } finally {
            try {
                if (reader != null) reader.close();
                if (conn != null) conn.disconnect();
            } catch (Exception e) {
                Log.e(LOG_TAG, "清理异常", e);
            }
        }
    }

    protected int parseContentRangeTotal(String contentRange) {
        if (contentRange == null || contentRange.isEmpty()) {
            return -1;
        }
        try {
            int slashIdx = contentRange.lastIndexOf('/');
            if (slashIdx >= 0) {
                String totalStr = contentRange.substring(slashIdx + 1).trim();
                if (!"*".equals(totalStr) && !totalStr.isEmpty()) {
                    return Integer.parseInt(totalStr);
                }
            }
        } catch (Exception ignored) { }
        return -1;
    }

    /**
     * Returns "" for a null stream, which getErrorStream yields when there is no body; the stream
     * is closed even if reading fails.
     */
    private String readResponseBody(java.io.InputStream inputStream) throws Exception {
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
            reader.close();
        }
    }

    // Masks tokens and keys before logging
    private String sanitizeForLog(String value) {
        // Each pattern keeps the key and its quotes and replaces only the value, so
        // {"access_token":"abc"} is logged as {"access_token":"***"}. An empty quoted value is
        // left as is because one or more characters are required, and a Bearer value is cut at the
        // first character that is not a letter, digit, dot, underscore or hyphen.
        if (value == null || value.isEmpty()) {
            return "";
        }
        return value
                .replaceAll("(\"access_token\"\\s*:\\s*\")[^\"]+(\")", "$1***$2")
                .replaceAll("(\"refresh_token\"\\s*:\\s*\")[^\"]+(\")", "$1***$2")
                .replaceAll("(\"apikey\"\\s*:\\s*\")[^\"]+(\")", "$1***$2")
                .replaceAll("(Bearer\\s+)[A-Za-z0-9._\\-]+", "$1***");
    }
}
