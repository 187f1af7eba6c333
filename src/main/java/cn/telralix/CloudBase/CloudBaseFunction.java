/*
 * Exposes one block, CallFunction, that sends a JSON payload to a named cloud function and reports
 * the outcome through events. Input is checked on the calling thread. An empty name, a false
 * result from validateConfig, or a payload that normalizeJsonPayload rejects ends the call before
 * any network work, and the first and last of these are reported with code -1. The request itself
 * runs on a background thread through AsynchUtil. It joins getBaseUrl with the path-encoded name
 * and hands the URL to executeRequest, whose success callback raises FunctionSuccess.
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

/**
 * 腾讯云开发CloudBase云函数组件
 * 支持调用云端函数
 */
@DesignerComponent(
    version = 1,
    versionName = "1.0",
    description = "腾讯CloudBase云函数扩展，支持调用云端函数。" +
        "<a href=\"https://docs.cloudbase.net/http-api/functions/云函数\" target=\"_blank\">API文档</a>",
    helpUrl = "https://www.telralix.cn/reference/extensions/CloudBase.html#Function",
    category = ComponentCategory.EXTENSION,
    nonVisible = true,
    iconName = "aiwebres/cloudbase_function.png"
)
@SimpleObject(external = true)
@UsesPermissions(permissionNames = "android.permission.INTERNET")
public class CloudBaseFunction extends CloudBaseCore {

    /**
     * 构造函数
     */
    public CloudBaseFunction(ComponentContainer container) {
        super(container);
        Log.d("CloudBase", "CloudBaseFunction Created");
    }

    // ==================== 认证属性 ====================

    @Override
    @DesignerProperty(editorType = "component:cn.telralix.CloudBase.CloudBaseAuth")
    @SimpleProperty(
        category = PropertyCategory.BEHAVIOR,
        description = "Auth组件引用，设置后自动获取环境ID和AccessToken。" +
            "跨页面使用时改为手动设置EnvironmentId和AccessToken属性"
    )
    public void CloudBaseAuth(CloudBaseAuth auth) {
        // Delegates unchanged to the base setter; the override only adds this component's designer
        // editor and property description.
        super.CloudBaseAuth(auth);
    }

    @Override
    @SimpleProperty(
        category = PropertyCategory.BEHAVIOR,
        description = "访问令牌。设置CloudBaseAuth后自动获取；跨页面使用时需手动设置此属性。" +
            "优先级：手动设置 > Auth引用"
    )
    public void AccessToken(String accessToken) {
        // Delegates unchanged to the base setter; the override only attaches this component's
        // property annotations.
        super.AccessToken(accessToken);
    }

    // ==================== 云函数调用 ====================

    /**
     * 只需传入函数名和参数即可调用云函数
     *
     * @param functionName 函数名称，例如："add"
     * @param params JSON格式参数，例如：{"a": 100, "b": 200}
     */
    @SimpleFunction(description = "调用云函数。functionName: 函数名, params: JSON参数(可为空)")
    public void CallFunction(String functionName, String params) {
        // The check runs after trim, so a name made only of spaces counts as empty.
        if (functionName == null || functionName.trim().isEmpty()) {
            reportError("CallFunction", -1, "函数名不能为空");
            return;
        }

        // When validateConfig returns false, this method returns without reporting anything
        // itself.
        if (!validateConfig()) {
            return;
        }

        // 准备最终值
        final String finalFunctionName = functionName.trim();
        // This is declared final but assigned inside the try, so the background lambda can capture
        // it; a parse failure returns before the lambda is built.
        final String finalParams;
        try {
            finalParams = normalizeJsonPayload(params);
        } catch (Exception e) {
            reportError("CallFunction", -1, "参数必须是有效的JSON格式: " + e.getMessage());
            return;
        }

        // Everything below runs off the calling thread, so CallFunction returns before the request
        // finishes and results arrive only through events.
        AsynchUtil.runAsynchronously(() -> {
            try {
                // The trimmed name is appended through encodePathSegment as a single segment after
                // /v1/functions/.
                String url = getBaseUrl()
                    + "/v1/functions/"
                    + encodePathSegment(finalFunctionName);

                Log.d("CloudBase", "CallFunction URL: " + url);

                // Only the HTTP code and response body are forwarded; the total and affected
                // counts given to the callback are ignored for function calls.
                executeRequest("POST", url, finalParams, "CallFunction",
                    (code, resp, total, affected) -> FunctionSuccess(code, resp));
            } catch (Exception e) {
                // Exceptions from building the URL or from executeRequest are logged, then
                // reported with code -1 under the CallFunction operation name.
                Log.e("CloudBase", "CallFunction error", e);
                reportError("CallFunction", -1, "调用云函数失败: " + e.getMessage());
            }
        });
    }

    // ==================== 事件 ====================

    /**
     * 云函数调用成功事件
     *
     * @param responseCode HTTP响应码
     * @param data 函数返回数据
     */
    @SimpleEvent(description = "云函数调用成功。responseCode: HTTP响应码, data: 函数返回的数据")
    public void FunctionSuccess(int responseCode, String data) {
        // This is called from the executeRequest success callback with the HTTP code and the raw
        // response body.
        EventDispatcher.dispatchEvent(this, "FunctionSuccess", responseCode, data);
    }

    /**
     * 请求失败事件
     *
     * @param operation 操作名称
     * @param errorCode 错误码
     * @param errorMessage 错误信息
     */
    @SimpleEvent(description = "请求失败。operation: 操作名称, errorCode: 错误码, errorMessage: 错误信息")
    public void RequestFailed(String operation, int errorCode, String errorMessage) {
        EventDispatcher.dispatchEvent(this, "RequestFailed", operation, errorCode, errorMessage);
    }
}
