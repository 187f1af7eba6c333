/*
 * Provides a non-visible App Inventor component that sends JSON parameters by POST to cloud
 * function HTTP triggers, naming the target by a stored default name, an explicit name, or a full
 * URL. Each of the three public call methods rejects empty input through reportError and otherwise
 * passes a trimmed identifier to invoke. invoke checks the platform flag, validates base-class
 * configuration only for identifiers that are not URLs, normalizes the parameters, and then
 * performs the request on a background thread. A successful response raises FunctionSuccess, and
 * GetJsonValue can read fields out of that response text.
 */
package cn.telralix.HuaweiCloud;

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

/**
 * 华为云（AppGallery Connect）云函数组件。
 *
 * <p>通过 HTTP 触发器调用云函数；既可按配置名（函数名/触发器标识）调用，
 * 也可直接传入触发器完整 URL 调用。它是整个网关式架构的核心入口。</p>
 *
 * <p>本组件优先使用手动设置的值，其次才使用 Auth 自动获取的值。</p>
 */
@DesignerComponent(
    version = 1,
    versionName = "1.0",
    description = "华为云（AppGallery Connect）云函数组件，调用云函数 HTTP 触发器，是网关式架构的核心入口。<br/>由示例工作室（https://www.maker.example）开发及维护。",
    category = ComponentCategory.EXTENSION,
    nonVisible = true,
    iconName = "aiwebres/huaweicloud_function.png",
    helpUrl = "https://www.maker.example/reference/extensions/HuaweiCloud.html#Function")
@SimpleObject(external = true)
@UsesPermissions(permissionNames = "android.permission.INTERNET")
public class HuaweiCloudFunction extends HuaweiCloudCore {

    /** 默认云函数名/触发器标识 */
    private String defaultFunctionName = "";

    /**
     * Only delegates to the base constructor and logs the creation.
     */
    public HuaweiCloudFunction(ComponentContainer container) {
        super(container);
        Log.d("HuaweiCloud", "HuaweiCloudFunction Created");
    }

    /**
     * Overridden only to attach the designer editor and description; the behaviour stays that of
     * the base class.
     */
    @Override
    @DesignerProperty(editorType = "component:cn.telralix.HuaweiCloud.HuaweiCloudAuth")
    @SimpleProperty(category = PropertyCategory.BEHAVIOR, description = "Auth组件引用，设置后自动复用其 TriggerBaseUrl/ApiKey/AccessToken。跨页面使用时改为手动设置这些属性")
    public void HuaweiCloudAuth(HuaweiCloudAuth auth) {
        super.HuaweiCloudAuth(auth);
    }

    /**
     * 访问令牌，覆盖基类属性以提供说明。
     */
    @Override
    @SimpleProperty(category = PropertyCategory.BEHAVIOR, description = "访问令牌。设置 HuaweiCloudAuth 后自动获取；跨页面使用时需手动设置。优先级：手动设置 > Auth引用")
    public void AccessToken(String accessToken) {
        // Overridden only to change the property description; the value goes to the base class
        // unchanged.
        super.AccessToken(accessToken);
    }

    // ==================== 指令接口 ====================

    /**
     * 默认云函数名/触发器标识。为空时必须改用 CallFunction 指定。
     */
    @SimpleProperty(
        category = PropertyCategory.BEHAVIOR,
        description = "默认云函数名/触发器标识，Call 方法会调用它。"
    )
    @DesignerProperty(
        editorType = "string",
        defaultValue = ""
    )
    public void DefaultFunctionName(String name) {
        // Null is stored as an empty string, so the getter never returns null.
        this.defaultFunctionName = name == null ? "" : name;
    }

    @SimpleProperty(category = PropertyCategory.BEHAVIOR)
    public String DefaultFunctionName() {
        return defaultFunctionName;
    }

    /**
     * 调用默认云函数（DefaultFunctionName）。
     *
     * @param params JSON 参数（可为空）
     */
    @SimpleFunction(description = "调用默认云函数(DefaultFunctionName)。params: JSON参数(可为空)")
    public void Call(String params) {
        // Only a trimmed copy is used and the stored value is left as it is, so "  demo " invokes
        // "demo", and a name made only of spaces counts as unset.
        String fn = defaultFunctionName == null ? "" : defaultFunctionName.trim();
        if (fn.isEmpty()) {
            reportError("Call", -1, "未设置 DefaultFunctionName，请先设置默认云函数名，或改用 CallFunction");
            return;
        }
        invoke(fn, params, "Call");
    }

    /**
     * 调用指定云函数（按函数名/触发器标识）。
     *
     * @param functionName 云函数名/触发器标识（也可传完整触发器 URL）
     * @param params JSON 参数（可为空）
     */
    @SimpleFunction(description = "调用指定云函数。functionName: 云函数名/触发器标识(也可传完整触发器URL), params: JSON参数(可为空)")
    public void CallFunction(String functionName, String params) {
        // A name made only of whitespace is rejected just like null.
        if (functionName == null || functionName.trim().isEmpty()) {
            reportError("CallFunction", -1, "函数名不能为空");
            return;
        }
        invoke(functionName.trim(), params, "CallFunction");
    }

    /**
     * 用完整 URL 调用云函数 HTTP 触发器（无需配置名）。
     *
     * @param fullUrl 触发器完整地址
     * @param params JSON 参数（可为空）
     */
    @SimpleFunction(description = "用完整 URL 调用云函数 HTTP 触发器。fullUrl: 触发器完整地址, params: JSON参数(可为空)")
    public void CallUrl(String fullUrl, String params) {
        // The scheme is not checked here, so a trimmed value without an http prefix is treated by
        // invoke as a function name and needs valid configuration.
        if (fullUrl == null || fullUrl.trim().isEmpty()) {
            reportError("CallUrl", -1, "URL 不能为空");
            return;
        }
        invoke(fullUrl.trim(), params, "CallUrl");
    }

    /**
     * 从 JSON 文本里按路径取值。path 形如 a.b.0.c（点分隔，数字表示数组下标）。
     * 取不到返回空串。
     *
     * @param jsonText JSON 文本（如 FunctionSuccess 的 data）
     * @param path 路径，如 "Result.id"
     */
    @SimpleFunction(description = "从 JSON 文本里按路径取值。path 形如 a.b.0.c（点分隔，数字表示数组下标），取不到返回空串")
    public String GetJsonValue(String jsonText, String path) {
        // Any exception, such as one from malformed JSON, is logged and becomes an empty string,
        // so the caller cannot tell bad input apart from a missing path.
        try {
            return extractJsonValue(jsonText, path);
        } catch (Exception e) {
            Log.e("HuaweiCloud", "GetJsonValue error", e);
            return "";
        }
    }

    // ==================== 内部方法 ====================

    /**
     * 统一的函数调用入口（POST）。
     *
     * @param identifier 函数名/触发器标识，或完整触发器 URL（http 开头）
     * @param params JSON 参数（可为空）
     * @param operation 操作名
     */
    private void invoke(final String identifier, String params, final String operation) {
        // This runs before any input check, and its code 999 keeps it apart from the -1 used for
        // input errors.
        if (!isPlatformValid) {
            reportError(operation, 999, "温馨提示: 此组件仅限 https://www.maker.example 平台使用！访问网址，联系客服可购买无限制版本。");
            return;
        }
        boolean isFullUrl = identifier.startsWith("http://") || identifier.startsWith("https://");
        // 完整 URL 不依赖配置，其余情况需先校验配置
        if (!isFullUrl && !validateConfig(operation)) {
            return;
        }

        final String finalParams;
        try {
            // Normalizing on the calling thread means invalid JSON is reported at once, before any
            // background work starts.
            finalParams = normalizeJsonPayload(params);
        } catch (Exception e) {
            reportError(operation, -1, "参数必须是有效的 JSON 格式: " + e.getMessage());
            return;
        }

        // The request runs off the calling thread; identifier, operation and finalParams are final
        // so the lambda can capture them.
        AsynchUtil.runAsynchronously(() -> {
            try {
                // URL building sits inside the try, so its exceptions are reported as a failed
                // call with code -1 rather than escaping the background task.
                String url = buildFunctionUrl(identifier);
                Log.d("HuaweiCloud", operation + " URL: " + url);

                // The callback passes the response code and body straight to FunctionSuccess.
                executeRequest("POST", url, finalParams, operation,
                    (code, data) -> FunctionSuccess(code, data));
            } catch (Exception e) {
                Log.e("HuaweiCloud", operation + " error", e);
                reportError(operation, -1, "调用云函数失败: " + e.getMessage());
            }
        });
    }

    // ==================== 事件 ====================

    /**
     * 云函数调用成功时触发。
     *
     * @param responseCode HTTP 响应码
     * @param data 函数返回的数据
     */
    @SimpleEvent(description = "云函数调用成功。responseCode: HTTP响应码, data: 函数返回的数据")
    public void FunctionSuccess(int responseCode, String data) {
        // Passes the raw response text, which GetJsonValue can then read by path.
        EventDispatcher.dispatchEvent(this, "FunctionSuccess", responseCode, data);
    }

    @SimpleEvent(description = "请求失败。operation: 操作名称, errorCode: 错误码, errorMessage: 错误信息")
    public void RequestFailed(String operation, int errorCode, String errorMessage) {
        // The arguments are passed in the order operation, code, message, which must match the
        // event's parameters.
        EventDispatcher.dispatchEvent(this, "RequestFailed", operation, errorCode, errorMessage);
    }
}
