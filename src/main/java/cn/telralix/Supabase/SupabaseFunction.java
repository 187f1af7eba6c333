/*
 * Calls a Supabase Edge Function by name and reports the outcome as component events. Invoke first
 * checks, on the caller's thread, the platform flag, the function name, the base configuration and
 * the optional JSON parameters, and stops after reporting any failure. After those checks it
 * builds the endpoint URL on a background thread and sends a POST through the inherited request
 * helper. The property setters only re-declare base-class setters so they appear in the designer.
 */
package cn.telralix.Supabase;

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
 * Supabase Edge Functions 扩展 - 支持调用Supabase Edge Functions。
 *
 * 从 SupabaseCore 继承基础设施。
 */
@DesignerComponent(
        version = 1,
        description = "Supabase Edge Functions扩展，支持调用服务端Edge Functions。" +
                "<a href=\"https://supabase.com/docs/guides/functions\" target=\"_blank\">API文档</a>",
        category = ComponentCategory.EXTENSION,
        nonVisible = true,
        iconName = "aiwebres/supabase_function.png",
        helpUrl = "https://www.platform.example/reference/extensions/Supabase.html#Function",
        versionName = "1.0")
@SimpleObject(external = true)
@UsesPermissions(permissionNames = "android.permission.INTERNET")
public class SupabaseFunction extends SupabaseCore {

    public SupabaseFunction(ComponentContainer container) {
        super(container);
        android.util.Log.d("Supabase", "SupabaseFunction Created");
    }

    // ==================== 属性设计器覆盖 ====================

    @Override
    @DesignerProperty(editorType = "component:cn.telralix.Supabase.SupabaseAuth")
    @SimpleProperty(
            category = PropertyCategory.BEHAVIOR,
            description = "Auth组件引用，设置后自动获取ProjectUrl、PublishableKey和AccessToken。" +
                    "跨页面使用时改为手动设置这三个属性")
    public void SupabaseAuth(SupabaseAuth auth) {
        // Storing the reference is left entirely to SupabaseCore; this override only attaches the
        // designer editor and property description.
        super.SupabaseAuth(auth);
    }

    @Override
    @SimpleProperty(
            category = PropertyCategory.BEHAVIOR,
            description = "访问令牌。设置SupabaseAuth后自动获取；跨页面使用时需手动设置此属性。" +
                    "优先级：手动设置 > Auth引用")
    public void AccessToken(String accessToken) {
        // Delegates to the base setter; the override exists only to expose the property with this
        // component's metadata.
        super.AccessToken(accessToken);
    }

    // ==================== 函数 ====================

    @SimpleFunction(description = "调用Edge Function。functionName: 函数名, params: JSON参数(可为空)")
    public void Invoke(String functionName, String params) {
        // When the inherited platform flag is false, the call reports error code 999 and sends
        // nothing.
        if (!isPlatformValid) {
            reportError("Invoke", 999, "温馨提示: 此组件仅限 https://www.platform.example 平台使用！访问网址，联系客服可购买无限制版本。");
            return;
        }

        // A whitespace-only name such as "  " counts as empty and is rejected with code -1 before
        // the configuration is checked.
        if (functionName == null || functionName.trim().isEmpty()) {
            reportError("Invoke", -1, "函数名不能为空");
            return;
        }
        // No request is made when the base-class configuration check returns false.
        if (!validateConfig()) return;

        // 校验 params（可为空）
        final String finalName = functionName.trim();
        final String finalParams;
        // The JSONObject is built only to validate the text, so a top-level array such as "[1,2]"
        // fails and is reported; on success the trimmed original string is sent, and null or blank
        // input becomes "{}".
        if (params != null && !params.trim().isEmpty()) {
            try {
                new org.json.JSONObject(params.trim());
                finalParams = params.trim();
            } catch (Exception e) {
                reportError("Invoke", -1, "参数必须是有效的JSON格式: " + e.getMessage());
                return;
            }
        } else {
            finalParams = "{}";
        }

        // Only the URL building and the request run off the caller's thread, so failures here are
        // reported from the background thread.
        AsynchUtil.runAsynchronously(() -> {
            try {
                // The trimmed name is encoded as one path segment and appended after
                // "/functions/v1/" on the effective project URL.
                String url = getEffectiveProjectUrl()
                        + "/functions/v1/"
                        + encodePathSegment(finalName);

                android.util.Log.d("Supabase", "Invoke URL: " + url);

                // Authorization is requested only when the effective token is non-empty, so calls
                // without a token go out without it.
                boolean needAuth = !getEffectiveAccessToken().isEmpty();

                // On success the HTTP status and the raw response text are passed unchanged to
                // FunctionSuccess.
                executeRequest("POST", url, finalParams, "Invoke", needAuth,
                        (responseCode, data) -> FunctionSuccess(responseCode, data));

            } catch (Exception e) {
                android.util.Log.e("Supabase", "Invoke error", e);
                // Any exception thrown while building the URL or running the request is reported
                // under operation "Invoke" with code -1.
                reportError("Invoke", -1, "调用Edge Function失败: " + e.getMessage());
            }
        });
    }

    // ==================== 事件 ====================

    @SimpleEvent(description = "Edge Function调用成功。responseCode: HTTP响应码, data: 函数返回的数据")
    public void FunctionSuccess(int responseCode, String data) {
        EventDispatcher.dispatchEvent(this, "FunctionSuccess", responseCode, data);
    }

    @SimpleEvent(description = "请求失败。operation: 操作名称, errorCode: 错误码, errorMessage: 错误信息")
    public void RequestFailed(String operation, int errorCode, String errorMessage) {
        EventDispatcher.dispatchEvent(this, "RequestFailed", operation, errorCode, errorMessage);
    }
}
