/*
 * Exposes an App Inventor non-visible component that performs insert, query, update, delete, count
 * and custom actions on a cloud database by POSTing a JSON payload to a single cloud function.
 * Each operation builds its payload through base (action plus object type, after the platform and
 * configuration checks), then adds the parsed query, data or params fields. send then runs the
 * HTTP call on a background thread. Results come back through a lambda callback that raises one of
 * the Success events. A validation failure is reported through reportError and stops the operation
 * before any request. The function name and default object type are shared mutable state, read at
 * the moment each call is made.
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

import org.json.JSONArray;
import org.json.JSONObject;

@DesignerComponent(
        version = 1,
        versionName = "1.0",
        description = "华为云（AppGallery Connect）云数据库组件，网关式：通过云函数对云数据库做增删改查。<br/>" +
                "由示例工作室（https://www.maker.example）开发及维护。",
        category = ComponentCategory.EXTENSION,
        helpUrl = "https://www.maker.example/reference/extensions/HuaweiCloud.html#DB",
        nonVisible = true,
        iconName = "aiwebres/huaweicloud_db.png")
@SimpleObject(external = true)
@UsesPermissions(permissionNames = "android.permission.INTERNET")
public class HuaweiCloudDB extends HuaweiCloudCore {

    /**
     * Name of the cloud function that requests target; send copies it at call time, so changing it
     * later does not redirect requests already started.
     */
    private String defaultDbFunction = "clouddb";
    /**
     * Empty by default, so the shortcut methods fail in base with an objectType error until this
     * is set.
     */
    private String defaultObjectType = "";

    public HuaweiCloudDB(ComponentContainer container) {
        super(container);
        Log.d("HuaweiCloud", "HuaweiCloudDB Created");
    }

    /**
     * Overridden only to attach this component's designer and property annotations; the setter
     * logic stays in the superclass.
     */
    @Override
    @DesignerProperty(editorType = "component:cn.telralix.HuaweiCloud.HuaweiCloudAuth")
    @SimpleProperty(category = PropertyCategory.BEHAVIOR,
            description = "Auth组件引用，设置后自动复用其 TriggerBaseUrl/ApiKey/AccessToken。跨页面使用时改为手动设置这些属性")
    public void HuaweiCloudAuth(HuaweiCloudAuth auth) {
        super.HuaweiCloudAuth(auth);
    }

    /**
     * Overridden only to carry this component's property description; the value handling is the
     * superclass's.
     */
    @Override
    @SimpleProperty(category = PropertyCategory.BEHAVIOR,
            description = "访问令牌。设置 HuaweiCloudAuth 后自动获取；跨页面使用时需手动设置。优先级：手动设置 > Auth引用")
    public void AccessToken(String accessToken) {
        super.AccessToken(accessToken);
    }

    @DesignerProperty(defaultValue = "clouddb", editorType = "string")
    @SimpleProperty(category = PropertyCategory.BEHAVIOR,
            description = "默认的“数据库云函数”名/触发器标识。")
    public void DefaultDbFunction(String name) {
        // Null becomes empty so send never reads null; an empty name is still accepted here.
        defaultDbFunction = name == null ? "" : name;
    }

    @SimpleProperty(category = PropertyCategory.BEHAVIOR)
    public String DefaultDbFunction() {
        return defaultDbFunction;
    }

    @DesignerProperty(defaultValue = "", editorType = "string")
    @SimpleProperty(category = PropertyCategory.BEHAVIOR,
            description = "默认对象类型(相当于表名)。不带 objectType 的快捷方法会用它。")
    public void DefaultObjectType(String objectType) {
        // Null is normalised to empty, which base then rejects when a shortcut method runs.
        defaultObjectType = objectType == null ? "" : objectType;
    }

    @SimpleProperty(category = PropertyCategory.BEHAVIOR)
    public String DefaultObjectType() {
        return defaultObjectType;
    }

    // ==================== 快捷方法(使用默认对象类型) ====================

    @SimpleFunction(description = "新增/写入记录(使用默认对象类型)。dataJson: 记录内容(JSON对象)")
    public void InsertDoc(String dataJson) {
        // Reads defaultObjectType at call time; all validation and error reporting happen in the
        // explicit method it forwards to.
        InsertDocuments(defaultObjectType, dataJson);
    }

    @SimpleFunction(description = "查询记录(使用默认对象类型)。queryJson: 查询条件(JSON,可为空表示查全部)")
    public void QueryDocs(String queryJson) {
        QueryDocuments(defaultObjectType, queryJson);
    }

    @SimpleFunction(description = "更新记录(使用默认对象类型)。queryJson: 条件, dataJson: 要更新的字段(JSON对象)")
    public void UpdateDocs(String queryJson, String dataJson) {
        UpdateDocuments(defaultObjectType, queryJson, dataJson);
    }

    @SimpleFunction(description = "删除记录(使用默认对象类型)。queryJson: 条件(JSON)")
    public void DeleteDocs(String queryJson) {
        DeleteDocuments(defaultObjectType, queryJson);
    }

    @SimpleFunction(description = "统计记录数(使用默认对象类型)。queryJson: 条件(JSON,可为空)。结果在 QuerySuccess 的 data 中")
    public void CountDocs(String queryJson) {
        // Counting reuses QuerySuccess; there is no separate count event.
        CountDocuments(defaultObjectType, queryJson);
    }

    // ==================== 完整方法(显式对象类型) ====================

    @SimpleFunction(description = "新增/写入记录。objectType: 对象类型(表名), dataJson: 记录内容(JSON对象)")
    public void InsertDocuments(String objectType, String dataJson) {
        // base has already reported the error when it returns null, so each operation only needs
        // to bail out.
        JSONObject payload = base("insert", objectType, "InsertDocuments");
        if (payload == null) return;
        // data is mandatory for inserts: a blank dataJson reports "data 不能为空" and no request is
        // sent.
        if (!putJson(payload, "data", dataJson, "InsertDocuments")) return;
        send(payload, "InsertDocuments", (code, data) -> InsertSuccess(code, data));
    }

    @SimpleFunction(description = "查询记录。objectType: 对象类型(表名), queryJson: 查询条件(JSON,可为空)")
    public void QueryDocuments(String objectType, String queryJson) {
        JSONObject payload = base("query", objectType, "QueryDocuments");
        if (payload == null) return;
        // A blank queryJson leaves the query field out of the payload entirely, e.g.
        // {"action":"query","objectType":"Book"}.
        if (!putOptionalJson(payload, "query", queryJson, "QueryDocuments")) return;
        send(payload, "QueryDocuments", (code, data) -> QuerySuccess(code, data));
    }

    @SimpleFunction(description = "更新记录。objectType: 对象类型(表名), queryJson: 条件, dataJson: 要更新的字段(JSON对象)")
    public void UpdateDocuments(String objectType, String queryJson, String dataJson) {
        JSONObject payload = base("update", objectType, "UpdateDocuments");
        if (payload == null) return;
        // query is parsed before data, so when both are invalid only the query error is reported.
        if (!putOptionalJson(payload, "query", queryJson, "UpdateDocuments")) return;
        if (!putJson(payload, "data", dataJson, "UpdateDocuments")) return;
        send(payload, "UpdateDocuments", (code, data) -> UpdateSuccess(code, data));
    }

    @SimpleFunction(description = "删除记录。objectType: 对象类型(表名), queryJson: 条件(JSON)")
    public void DeleteDocuments(String objectType, String queryJson) {
        JSONObject payload = base("delete", objectType, "DeleteDocuments");
        if (payload == null) return;
        // A blank queryJson sends the delete payload without any query field.
        if (!putOptionalJson(payload, "query", queryJson, "DeleteDocuments")) return;
        send(payload, "DeleteDocuments", (code, data) -> DeleteSuccess(code, data));
    }

    @SimpleFunction(description = "统计记录数。objectType: 对象类型(表名), queryJson: 条件(JSON,可为空)。结果在 QuerySuccess 的 data 中")
    public void CountDocuments(String objectType, String queryJson) {
        JSONObject payload = base("count", objectType, "CountDocuments");
        if (payload == null) return;
        if (!putOptionalJson(payload, "query", queryJson, "CountDocuments")) return;
        // The count result is delivered through QuerySuccess, not a dedicated event.
        send(payload, "CountDocuments", (code, data) -> QuerySuccess(code, data));
    }

    @SimpleFunction(description = "调用数据库云函数的自定义动作。action: 动作名, paramsJson: 参数(JSON,可为空)。结果在 QuerySuccess 的 data 中")
    public void CallDbAction(String action, String paramsJson) {
        // A null or whitespace-only action is rejected before any payload is built; the trimmed
        // action is what gets sent.
        if (action == null || action.trim().isEmpty()) {
            reportError("CallDbAction", -1, "action 不能为空");
            return;
        }
        JSONObject payload = new JSONObject();
        try {
            payload.put("action", action.trim());
            // Here objectType is optional: it does not go through base and is added only when
            // DefaultObjectType is non-blank.
            if (!defaultObjectType.trim().isEmpty()) {
                payload.put("objectType", defaultObjectType.trim());
            }
        } catch (Exception ignored) {}
        // params is optional; a blank paramsJson sends just action and, if set, objectType.
        if (!putOptionalJson(payload, "params", paramsJson, "CallDbAction")) return;
        send(payload, "CallDbAction", (code, data) -> QuerySuccess(code, data));
    }

    // ==================== 内部实现 ====================

    private JSONObject base(String action, String objectType, String operation) {
        // Error code 999 separates this gate from the -1 used for every input validation failure
        // in this file.
        if (!isPlatformValid) {
            reportError(operation, 999, "温馨提示: 此组件仅限 https://www.maker.example 平台使用！访问网址，联系客服可购买无限制版本。");
            return null;
        }
        if (!validateConfig(operation)) return null;
        // A whitespace-only objectType counts as empty, and the trimmed value is what goes into
        // the payload.
        String ot = objectType == null ? "" : objectType.trim();
        if (ot.isEmpty()) {
            reportError(operation, -1, "对象类型(objectType)不能为空，请传入或设置 DefaultObjectType");
            return null;
        }
        JSONObject payload = new JSONObject();
        try {
            payload.put("action", action);
            payload.put("objectType", ot);
            return payload;
        } catch (Exception e) {
            reportError(operation, -1, "构造请求失败: " + e.getMessage());
            return null;
        }
    }

    /**
     * Required variant: blank input is reported as an error instead of being skipped; otherwise
     * parsing is identical to putOptionalJson.
     */
    private boolean putJson(JSONObject payload, String field, String json, String operation) {
        if (json == null || json.trim().isEmpty()) {
            reportError(operation, -1, field + " 不能为空");
            return false;
        }
        return putOptionalJson(payload, field, json, operation);
    }

    private boolean putOptionalJson(JSONObject payload, String field, String json, String operation) {
        // Returns true without touching the payload, so optional fields are simply absent from the
        // request.
        if (json == null || json.trim().isEmpty()) return true;
        String trimmed = json.trim();
        try {
            // The first non-blank character picks the type. "[1,2]" becomes a JSONArray, and
            // anything else is parsed as a JSONObject. So a bare value such as "5" or "abc" fails
            // and reports "<field> 必须是有效的 JSON".
            if (trimmed.startsWith("[")) {
                payload.put(field, new JSONArray(trimmed));
            } else {
                payload.put(field, new JSONObject(trimmed));
            }
            return true;
        } catch (Exception e) {
            reportError(operation, -1, field + " 必须是有效的 JSON: " + e.getMessage());
            return false;
        }
    }

    private void send(JSONObject payload, String operation, HuaweiCloudCore.FunctionCallback callback) {
        // The function name and the serialised body are captured on the calling thread before
        // going async, so later property changes or payload edits cannot affect this request.
        final String fn = defaultDbFunction;
        final String body = payload.toString();
        AsynchUtil.runAsynchronously(() -> {
            try {
                // The callback is passed through unchanged; which Success event fires was fixed by
                // the calling operation's lambda.
                executeRequest("POST", buildFunctionUrl(fn), body, operation, callback);
            } catch (Exception e) {
                Log.e("HuaweiCloud", operation + " error", e);
                reportError(operation, -1, operation + "失败: " + e.getMessage());
            }
        });
    }

    /** 查询/统计成功回调。data 为云函数返回的数据 */
    @SimpleEvent(description = "查询/统计成功。responseCode: HTTP响应码, data: 云函数返回的数据")
    public void QuerySuccess(final int responseCode, final String data) {
        // Fired for query, count and CallDbAction results alike, so handlers cannot tell them
        // apart by event name alone.
        EventDispatcher.dispatchEvent(this, "QuerySuccess", responseCode, data);
    }

    /** 新增成功回调 */
    @SimpleEvent(description = "新增成功。responseCode: HTTP响应码, data: 云函数返回的数据")
    public void InsertSuccess(final int responseCode, final String data) {
        // responseCode and data are forwarded as received by the insert callback.
        EventDispatcher.dispatchEvent(this, "InsertSuccess", responseCode, data);
    }

    /** 更新成功回调 */
    @SimpleEvent(description = "更新成功。responseCode: HTTP响应码, data: 云函数返回的数据")
    public void UpdateSuccess(final int responseCode, final String data) {
        EventDispatcher.dispatchEvent(this, "UpdateSuccess", responseCode, data);
    }

    /** 删除成功回调 */
    @SimpleEvent(description = "删除成功。responseCode: HTTP响应码, data: 云函数返回的数据")
    public void DeleteSuccess(final int responseCode, final String data) {
        EventDispatcher.dispatchEvent(this, "DeleteSuccess", responseCode, data);
    }

    @SimpleEvent(description = "请求失败。operation: 操作名称, errorCode: 错误码, errorMessage: 错误信息")
    public void RequestFailed(final String operation, final int errorCode, final String errorMessage) {
        // Dispatched by name like the Success events; operation is a plain label such as
        // "InsertDocuments" or "CallDbAction".
        EventDispatcher.dispatchEvent(this, "RequestFailed", operation, errorCode, errorMessage);
    }
}
