/*
 * Maps table-level CRUD blocks onto REST calls under /v1/rdb/rest/{table}: GET for queries, POST
 * for inserts, PATCH for updates and DELETE for deletes. Each public operation checks its
 * arguments and calls validateConfig on the calling thread, reporting bad input with code -1
 * before any network work. The URL is then built and sent on a background thread through
 * AsynchUtil and executeRequest. GetOne, List, Count and QuerySimple are presets that all funnel
 * into Query. Each success callback feeds one typed event, and Query also runs
 * resolveQueryTotalCount to fill totalCount when the header total is not positive.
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

import java.net.URLEncoder;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 腾讯云开发CloudBase MySQL数据库组件
 * 提供完整的CRUD操作，支持查询、插入、更新、删除等操作
 */
@DesignerComponent(
    version = 1,
    versionName = "1.0",
    description = "腾讯CloudBase MySQL数据库扩展，提供完整的CRUD操作。" +
        "支持查询、插入、更新、删除等操作。" +
        "<a href=\"https://docs.cloudbase.net/http-api/mysqldb/query-records\" target=\"_blank\">API文档</a>",
    helpUrl = "https://www.telralix.cn/reference/extensions/CloudBase.html#MySQL",
    category = ComponentCategory.EXTENSION,
    nonVisible = true,
    iconName = "aiwebres/cloudbase_mysql.png"
)
@SimpleObject(external = true)
@UsesPermissions(permissionNames = "android.permission.INTERNET")
public class CloudBaseMySQL extends CloudBaseCore {

    /**
     * 构造函数
     */
    public CloudBaseMySQL(ComponentContainer container) {
        super(container);
        Log.d("CloudBase", "CloudBaseMySQL Created");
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

    // ==================== 查询方法 ====================

    /**
     * 基础查询（简化版）
     * 例：QuerySimple("users", "name=eq.张三&age=gte.18")
     *
     * @param table 表名
     * @param where WHERE条件，如 "name=eq.张三&age=gte.18"
     */
    @SimpleFunction(description = "简单查询。table: 表名, where: WHERE条件(如 \"name=eq.张三&age=gte.18\")")
    public void QuerySimple(String table, String where) {
        // Empty select and orderBy and zero limit and offset are all treated as absent by Query,
        // so only the WHERE string reaches the URL.
        Query(table, where, "", "", 0, 0);
    }

    /**
     * 完整查询（在前面基础上增加了select/orderBy/limit/offset）
     *
     * @param table 表名
     * @param where WHERE条件
     * @param select 选择字段，多个字段用逗号分隔，如 "id,name,email"
     * @param orderBy 排序
     * @param limit 限制返回记录数，<=0时不限制
     * @param offset 跳过记录数，<=0时不跳过
     */
    @SimpleFunction(description = "完整查询。table: 表名, where: WHERE条件, select: 选择字段, orderBy: 排序, limit: 限制数量, offset: 偏移量")
    public void Query(String table, String where, String select, String orderBy,
                     int limit, int offset) {
        // Blank table names are rejected synchronously; the table is trimmed again inside the
        // lambda when the path is built.
        if (table == null || table.trim().isEmpty()) {
            reportError("Query", -1, "表名不能为空");
            return;
        }

        if (!validateConfig()) {
            return;
        }

        // The table, where, select and orderBy parameters are captured as passed and read later on
        // the background thread.
        AsynchUtil.runAsynchronously(() -> {
            try {
                StringBuilder urlBuilder = new StringBuilder();
                urlBuilder.append(getBaseUrl())
                    .append("/v1/rdb/rest/")
                    .append(encodePathSegment(table.trim()));

                // This tracks whether '?' has already been written, so each later parameter is
                // joined with '&' instead.
                boolean hasParam = false;

                // The WHERE string is URL-encoded, then '=' and '&' are restored so key=op.value
                // pairs stay separate query parameters. For example, in "name=eq.张三&age=gte.18"
                // the '=', '.' and '&' survive while 张三 becomes percent-encoded UTF-8; spaces
                // become '+'.
                if (where != null && !where.trim().isEmpty()) {
                    urlBuilder.append("?").append(URLEncoder.encode(where.trim(), "UTF-8")
                        .replace("%3D", "=")
                        .replace("%26", "&"));
                    hasParam = true;
                }

                // Emptiness is tested on the trimmed value but the untrimmed value is encoded;
                // URLEncoder also escapes commas, so "id,name" is sent as "id%2Cname".
                if (select != null && !select.trim().isEmpty()) {
                    urlBuilder.append(hasParam ? "&" : "?");
                    urlBuilder.append("select=").append(URLEncoder.encode(select, "UTF-8"));
                    hasParam = true;
                }

                if (orderBy != null && !orderBy.trim().isEmpty()) {
                    urlBuilder.append(hasParam ? "&" : "?");
                    urlBuilder.append("order=").append(URLEncoder.encode(orderBy, "UTF-8"));
                    hasParam = true;
                }

                // Non-positive limit and offset are left out of the URL entirely rather than sent
                // as 0.
                if (limit > 0) {
                    urlBuilder.append(hasParam ? "&" : "?");
                    urlBuilder.append("limit=").append(limit);
                    hasParam = true;
                }

                // This is the last parameter, so hasParam is not updated afterwards.
                if (offset > 0) {
                    urlBuilder.append(hasParam ? "&" : "?");
                    urlBuilder.append("offset=").append(offset);
                }

                String url = urlBuilder.toString();
                Log.d("CloudBase", "Query URL: " + url);

                // A GET sends no body; totalCount comes from resolveQueryTotalCount, which prefers
                // the header total passed to the callback.
                executeRequest("GET", url, null, "Query",
                    (code, resp, total, affected) ->
                        QuerySuccess(code, resp, resolveQueryTotalCount(resp, total)));
            } catch (Exception e) {
                Log.e("CloudBase", "Query error", e);
                reportError("Query", -1, "查询失败: " + e.getMessage());
            }
        });
    }

    /**
     * 插入一条或多条记录
     *
     * 参数说明:
     *   - table: 表名
     *   - data: JSON格式数据
     *     * 单条记录: {"name": "张三", "age": 18}
     *     * 多条记录: [{"name": "张三", "age": 18}, {"name": "李四", "age": 20}]
     *
     * @param table 表名
     * @param data JSON格式数据，支持单条字典或多条数组
     */
    @SimpleFunction(description = "插入记录。table: 表名, data: JSON数据")
    public void Insert(String table, String data) {
        if (table == null || table.trim().isEmpty()) {
            reportError("Insert", -1, "表名不能为空");
            return;
        }

        // The JSON check below needs non-blank text, so null and whitespace-only data stop here.
        if (data == null || data.trim().isEmpty()) {
            reportError("Insert", -1, "数据不能为空");
            return;
        }

        if (!validateConfig()) {
            return;
        }

        // 校验JSON格式
        final String finalData;
        try {
            // Trimming lets the first-character test ignore leading whitespace. Because data is
            // reassigned it is no longer effectively final, which is why the lambda captures
            // finalData instead.
            data = data.trim();
            // The first character picks the parser: '[' for a batch of rows, '{' for a single row.
            // Anything else, such as a bare number, is rejected without parsing.
            if (data.startsWith("[")) {
                // 数组格式
                finalData = data;
                // The parsed array is discarded; building it only serves to throw on malformed
                // JSON, which the catch reports with code -1.
                new JSONArray(data); // 验证JSON
            } else if (data.startsWith("{")) {
                // 单对象格式
                finalData = data;
                new JSONObject(data); // 验证JSON
            } else {
                reportError("Insert", -1, "数据必须是有效的JSON格式");
                return;
            }
        } catch (Exception e) {
            reportError("Insert", -1, "JSON格式错误: " + e.getMessage());
            return;
        }

        AsynchUtil.runAsynchronously(() -> {
            try {
                String url = getBaseUrl()
                    + "/v1/rdb/rest/"
                    + encodePathSegment(table.trim());
                Log.d("CloudBase", "Insert URL: " + url);

                // The trimmed text is sent as the body, not a re-serialised form of the parsed
                // JSON; the callback forwards the affected count.
                executeRequest("POST", url, finalData, "Insert",
                    (code, resp, total, affected) ->
                        InsertSuccess(code, resp, affected));
            } catch (Exception e) {
                Log.e("CloudBase", "Insert error", e);
                reportError("Insert", -1, "插入失败: " + e.getMessage());
            }
        });
    }

    /**
     * 更新记录
     *
     * 注意：必须提供有效的WHERE条件，以防止误更新全部数据
     *
     * @param table 表名
     * @param where WHERE条件，必须提供，例如 "age=lt.18"
     * @param data 更新的数据，JSON格式，例如 {"status": "inactive", "updated": true}
     */
    @SimpleFunction(description = "更新记录。table: 表名, where: WHERE条件(必须提供), data: 更新的JSON数据")
    public void Update(String table, String where, String data) {
        if (table == null || table.trim().isEmpty()) {
            reportError("Update", -1, "表名不能为空");
            return;
        }

        // A non-blank WHERE is mandatory here, so a PATCH is never built without a query string.
        if (where == null || where.trim().isEmpty()) {
            reportError("Update", -1, "WHERE条件不能为空，以防止误更新全部数据");
            return;
        }

        if (data == null || data.trim().isEmpty()) {
            reportError("Update", -1, "更新数据不能为空");
            return;
        }

        if (!validateConfig()) {
            return;
        }

        // 校验JSON格式
        try {
            // Only a JSON object is accepted, so an array or bare value fails here; the body sent
            // later is the original, untrimmed data string.
            new JSONObject(data);
        } catch (Exception e) {
            reportError("Update", -1, "JSON格式错误: " + e.getMessage());
            return;
        }

        AsynchUtil.runAsynchronously(() -> {
            try {
                // The WHERE string gets the same encode-then-restore treatment as in Query and is
                // the only query string on the URL.
                String url = getBaseUrl()
                    + "/v1/rdb/rest/"
                    + encodePathSegment(table.trim())
                    + "?"
                    + URLEncoder.encode(where.trim(), "UTF-8")
                        .replace("%3D", "=")
                        .replace("%26", "&");
                Log.d("CloudBase", "Update URL: " + url);

                executeRequest("PATCH", url, data, "Update",
                    (code, resp, total, affected) ->
                        UpdateSuccess(code, resp, affected));
            } catch (Exception e) {
                Log.e("CloudBase", "Update error", e);
                reportError("Update", -1, "更新失败: " + e.getMessage());
            }
        });
    }

    /**
     * 删除记录
     *
     * 注意：必须提供有效的WHERE条件，以防止误删除全部数据
     *
     * @param table 表名
     * @param where WHERE条件，必须提供，例如 "status=eq.deleted"
     */
    @SimpleFunction(description = "删除记录。table: 表名, where: WHERE条件(必须提供)")
    public void Delete(String table, String where) {
        if (table == null || table.trim().isEmpty()) {
            reportError("Delete", -1, "表名不能为空");
            return;
        }

        // As with Update, a DELETE is never sent without a non-blank WHERE string.
        if (where == null || where.trim().isEmpty()) {
            reportError("Delete", -1, "WHERE条件不能为空，以防止误删除全部数据");
            return;
        }

        if (!validateConfig()) {
            return;
        }

        AsynchUtil.runAsynchronously(() -> {
            try {
                String url = getBaseUrl()
                    + "/v1/rdb/rest/"
                    + encodePathSegment(table.trim())
                    + "?"
                    + URLEncoder.encode(where.trim(), "UTF-8")
                        .replace("%3D", "=")
                        .replace("%26", "&");
                Log.d("CloudBase", "Delete URL: " + url);

                // No body is sent and the response body is not forwarded; DeleteSuccess receives
                // only the code and affected count.
                executeRequest("DELETE", url, null, "Delete",
                    (code, resp, total, affected) ->
                        DeleteSuccess(code, affected));
            } catch (Exception e) {
                Log.e("CloudBase", "Delete error", e);
                reportError("Delete", -1, "删除失败: " + e.getMessage());
            }
        });
    }

    // ==================== 便捷方法 ====================

    /**
     * 获取单条记录，结果通过QuerySuccess事件返回
     *
     * @param table 表名
     * @param where WHERE条件
     * @param select 选择字段
     * @param orderBy 排序
     */
    @SimpleFunction(description = "取第一条记录。table: 表名, where: WHERE条件, select: 字段列表, orderBy: 排序")
    public void GetOne(String table, String where, String select, String orderBy) {
        // A limit of 1 with offset 0 keeps only the first row under the given order; the result
        // still arrives through QuerySuccess.
        Query(table, where, select, orderBy, 1, 0);
    }

    /**
     * 获取整表前N条数据
     *
     * @param table 表名
     * @param limit 返回数量，<=0时不限制
     */
    @SimpleFunction(description = "获取整表前N条数据。table: 表名, limit: 返回数量，<=0时不限制")
    public void List(String table, int limit) {
        // There is no WHERE, select or order; a limit <= 0 leaves the limit parameter out, so the
        // whole table is requested.
        Query(table, "", "", "", limit, 0);
    }

    /**
     * 统计记录数量
     *
     * @param table 表名
     * @param where WHERE条件，可为空
     */
    @SimpleFunction(description = "统计记录数量。table: 表名, where: WHERE条件(可为空)")
    public void Count(String table, String where) {
        // This sends select=count, and resolveQueryTotalCount then reads the count field from a
        // one-row array response when the header total is not positive. For example,
        // [{"count":42}] yields totalCount 42.
        Query(table, where, "count", "", 0, 0);
    }

    /**
     * 推断查询总数：响应头给出的总数优先；否则从响应体推断，
     * 依次尝试单元素数组中的 count 字段、对象的 totalCount / total / count 字段，
     * 以及顶层数组或 data / rows 数组的长度。
     */
    private int resolveQueryTotalCount(String data, int headerTotalCount) {
        // Only a positive header total wins; 0 or a negative value falls through to inspecting the
        // body.
        if (headerTotalCount > 0) {
            return headerTotalCount;
        }

        // Null or blank bodies yield 0 without parsing.
        if (data == null || data.trim().isEmpty()) {
            return 0;
        }

        try {
            String trimmed = data.trim();
            if (trimmed.startsWith("[")) {
                JSONArray rows = new JSONArray(trimmed);
                // A one-row object result that has a count key is read as a count, e.g.
                // [{"count":42}] gives 42. Otherwise the array length is the total, so
                // [{"id":1},{"id":2}] gives 2.
                if (rows.length() == 1 && rows.opt(0) instanceof JSONObject) {
                    JSONObject first = rows.getJSONObject(0);
                    if (first.has("count")) {
                        // optInt falls back to 0 when the count value is neither a number nor a
                        // numeric string.
                        return first.optInt("count", 0);
                    }
                }
                return rows.length();
            }

            if (trimmed.startsWith("{")) {
                JSONObject object = new JSONObject(trimmed);
                // Object keys are checked in fixed order: totalCount, then total, then count. The
                // first key present wins even if its value is not numeric, in which case 0 is
                // returned.
                if (object.has("totalCount")) {
                    return object.optInt("totalCount", 0);
                }
                if (object.has("total")) {
                    return object.optInt("total", 0);
                }
                if (object.has("count")) {
                    return object.optInt("count", 0);
                }

                // Without any count key, the length of a data array is used, then that of a rows
                // array.
                JSONArray rows = object.optJSONArray("data");
                if (rows != null) {
                    return rows.length();
                }

                rows = object.optJSONArray("rows");
                if (rows != null) {
                    return rows.length();
                }
            }
        } catch (Exception e) {
            // Malformed JSON is only logged as a warning; the method then falls back to 0, so the
            // caller can still raise QuerySuccess.
            Log.w("CloudBase", "Failed to infer query total count from response", e);
        }

        // This is reached for objects with none of the recognised keys or arrays, and for bodies
        // starting with neither '[' nor '{'.
        return 0;
    }

    // ==================== 事件 ====================

    /**
     * 查询成功事件
     *
     * @param responseCode HTTP响应码
     * @param data JSON格式的查询结果
     * @param totalCount 总记录数
     */
    @SimpleEvent(description = "查询成功。responseCode: HTTP响应码, data: JSON结果, totalCount: 总记录数。接口未返回总数头时，会用返回数组长度兜底；select=count时读取count字段。")
    public void QuerySuccess(int responseCode, String data, int totalCount) {
        // totalCount is the value computed by resolveQueryTotalCount, not necessarily the raw
        // header total.
        EventDispatcher.dispatchEvent(this, "QuerySuccess", responseCode, data, totalCount);
    }

    /**
     * 插入成功事件
     *
     * @param responseCode HTTP响应码
     * @param data 插入后的数据
     * @param affectedRows 影响的行数
     */
    @SimpleEvent(description = "插入成功。responseCode: HTTP响应码, data: 插入后的数据, affectedRows: 影响行数")
    public void InsertSuccess(int responseCode, String data, int affectedRows) {
        EventDispatcher.dispatchEvent(this, "InsertSuccess", responseCode, data, affectedRows);
    }

    /**
     * 更新成功事件
     *
     * @param responseCode HTTP响应码
     * @param data 更新后的数据
     * @param affectedRows 影响的行数
     */
    @SimpleEvent(description = "更新成功。responseCode: HTTP响应码, data: 更新后的数据, affectedRows: 影响行数")
    public void UpdateSuccess(int responseCode, String data, int affectedRows) {
        EventDispatcher.dispatchEvent(this, "UpdateSuccess", responseCode, data, affectedRows);
    }

    /**
     * 删除成功事件
     *
     * @param responseCode HTTP响应码
     * @param affectedRows 影响的行数
     */
    @SimpleEvent(description = "删除成功。responseCode: HTTP响应码, affectedRows: 影响行数")
    public void DeleteSuccess(int responseCode, int affectedRows) {
        EventDispatcher.dispatchEvent(this, "DeleteSuccess", responseCode, affectedRows);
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
        // The operation strings this class passes to reportError are Query, Insert, Update and
        // Delete; GetOne, List, Count and QuerySimple all report as Query.
        EventDispatcher.dispatchEvent(this, "RequestFailed", operation, errorCode, errorMessage);
    }
}
