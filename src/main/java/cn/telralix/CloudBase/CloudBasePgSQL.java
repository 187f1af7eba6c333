/*
 * Exposes an App Inventor non-visible extension that turns block calls into REST requests against
 * a table endpoint under /v1/pgdb/rest/ and reports the outcomes as events. Each of Query, Insert,
 * Update and Delete first checks its arguments and the inherited configuration on the calling
 * thread. It then builds the URL on a background thread and hands the method, URL, body and
 * operation name to the inherited executeRequest, whose callback raises the matching success
 * event. GetOne, List, Count and QuerySimple are presets over Query, and the connection properties
 * read and write fields shared with the base class.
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
 * CloudBase PgSQL组件 - 提供关系型数据库能力
 *
 * 说明：
 * PgSQL模块通过PostgREST风格的REST接口支持CRUD操作。
 */
@DesignerComponent(
    version = 1,
    versionName = "1.0",
    description = "腾讯CloudBase PostgreSQL数据库扩展，提供完整的CRUD操作。" +
        "支持查询、插入、更新、删除等操作。",
    helpUrl = "https://www.telralix.cn/reference/extensions/CloudBase.html#PgSQL",
    category = ComponentCategory.EXTENSION,
    nonVisible = true,
    iconName = "aiwebres/cloudbase_pgsql.png"
)
@SimpleObject(external = true)
@UsesPermissions(permissionNames = "android.permission.INTERNET")
public class CloudBasePgSQL extends CloudBaseCore {

    // ========================================
    // 构造函数
    // ========================================

    public CloudBasePgSQL(ComponentContainer container) {
        // The container goes to the base class; the property fields used below are inherited from
        // it, not declared here.
        super(container);
        Log.d("CloudBase", "CloudBasePgSQL Created");
    }

    // ========================================
    // 属性设计器
    // ========================================

    @Override
    @SimpleProperty(
            category = PropertyCategory.BEHAVIOR,
            description = "CloudBase环境ID")
    public String EnvironmentId() {
        // Each property pair overrides a base accessor and only reads or writes the inherited
        // field, with no checking, so a blank id or token is only caught by the request-time
        // validateConfig call, if at all.
        return environmentId;
    }

    /**
     * The designer default is empty, so a new component has no environment id until one is set in
     * the designer or from blocks.
     */
    @Override
    @DesignerProperty(
            defaultValue = "",
            editorType = "string")
    @SimpleProperty
    public void EnvironmentId(String environmentId) {
        this.environmentId = environmentId;
    }

    @Override
    @SimpleProperty(
            category = PropertyCategory.BEHAVIOR,
            description = "AccessToken")
    public String AccessToken() {
        return accessToken;
    }

    /**
     * Stored exactly as given; surrounding spaces are not trimmed.
     */
    @Override
    @DesignerProperty(
            defaultValue = "",
            editorType = "string")
    @SimpleProperty
    public void AccessToken(String accessToken) {
        this.accessToken = accessToken;
    }

    @Override
    @SimpleProperty(
            category = PropertyCategory.BEHAVIOR,
            description = "服务器地域：domestic(国内)或international(海外)")
    public String Region() {
        return region;
    }

    /**
     * The editor is free text, so values other than domestic or international are stored here
     * without complaint.
     */
    @Override
    @DesignerProperty(
            defaultValue = "domestic",
            editorType = "string")
    @SimpleProperty
    public void Region(String region) {
        this.region = region;
    }

    @Override
    @SimpleProperty(
            category = PropertyCategory.BEHAVIOR,
            description = "HTTP请求超时时间（毫秒）")
    public int Timeout() {
        return timeout;
    }

    /**
     * The value is in milliseconds. The editor limits designer input to non-negative integers, but
     * a value set from blocks is stored unchecked.
     */
    @Override
    @DesignerProperty(
            defaultValue = "10000",
            editorType = "non_negative_integer")
    @SimpleProperty
    public void Timeout(int timeout) {
        this.timeout = timeout;
    }

    // ========================================
    // 查询操作
    // ========================================

    /**
     * 简单查询
     *
     * @param table 表名
     * @param where WHERE条件,如 "name=eq.张三&age=gte.18"
     */
    @SimpleFunction(description = "简单查询。table: 表名, where: WHERE条件(如 \"name=eq.张三&age=gte.18\")")
    public void QuerySimple(String table, String where) {
        // With empty select and orderBy and zero limit and offset, Query appends only the where
        // clause.
        Query(table, where, "", "", 0, 0);
    }

    /**
     * 完整查询（支持select、order、limit、offset）
     *
     * @param table 表名
     * @param where WHERE条件
     * @param select 选择字段（逗号分隔）
     * @param orderBy 排序（如 "id.desc,name.asc"）
     * @param limit 限制数量
     * @param offset 偏移量
     */
    @SimpleFunction(description = "完整查询。table: 表名, where: WHERE条件, select: 选择字段, orderBy: 排序, limit: 限制数量, offset: 偏移量")
    public void Query(String table, String where, String select, String orderBy, int limit, int offset) {
        // The table check runs before the config check, so a blank name is reported even when the
        // configuration is also missing; nothing is started in the background on either failure.
        if (table == null || table.trim().isEmpty()) {
            reportError("Query", -1, "表名不能为空");
            return;
        }

        if (!validateConfig()) return;

        // URL building and the request run on a background thread, and any exception there is
        // caught below and reported as a Query error instead of escaping the thread.
        AsynchUtil.runAsynchronously(() -> {
            try {
                StringBuilder urlBuilder = new StringBuilder();
                urlBuilder.append(getBaseUrl())
                          .append("/v1/pgdb/rest/")
                          .append(encodePathSegment(table.trim()));

                // hasParam picks the joiner: the first parameter gets ?, each later one &. With no
                // where, select id,name, order id.desc, limit 10 and offset 20 give
                // ?select=id%2Cname&order=id.desc&limit=10&offset=20 after the table segment.
                boolean hasParam = false;

                // WHERE条件 - 不整体编码，保留参数结构
                if (where != null && !where.trim().isEmpty()) {
                    // 只需要对值部分进行轻微编码（如中文），不要编码&和=
                    String encodedWhere = URLEncoder.encode(where.trim(), "UTF-8")
                            .replace("%3D", "=")  // 恢复等号
                            .replace("%26", "&"); // 恢复参数分隔符
                    // The whole where text is form-encoded, then %3D and %26 are turned back into
                    // = and &, so the key=value&key=value layout survives while other characters
                    // are escaped: age=gte.18&name=eq.a b becomes age=gte.18&name=eq.a+b. A
                    // literal = or & inside a value is restored as well and read as structure.
                    urlBuilder.append("?").append(encodedWhere);
                    hasParam = true;
                }

                // 选择字段
                if (select != null && !select.trim().isEmpty()) {
                    urlBuilder.append(hasParam ? "&" : "?");
                    // select is encoded as one value, so its commas become %2C; unlike where, it
                    // is not trimmed before encoding.
                    urlBuilder.append("select=").append(URLEncoder.encode(select, "UTF-8"));
                    hasParam = true;
                }

                // 排序
                if (orderBy != null && !orderBy.trim().isEmpty()) {
                    urlBuilder.append(hasParam ? "&" : "?");
                    urlBuilder.append("order=").append(URLEncoder.encode(orderBy, "UTF-8"));
                    hasParam = true;
                }

                // 限制
                if (limit > 0) {
                    // Zero or negative limit and offset are left out entirely, which is how List
                    // with limit <= 0 asks for every row.
                    urlBuilder.append(hasParam ? "&" : "?");
                    urlBuilder.append("limit=").append(limit);
                    hasParam = true;
                }

                // 偏移
                if (offset > 0) {
                    // offset is the last parameter, so hasParam is not updated after it.
                    urlBuilder.append(hasParam ? "&" : "?");
                    urlBuilder.append("offset=").append(offset);
                }

                String urlString = urlBuilder.toString();
                Log.d("CloudBase", "PgSQL Query URL: " + urlString);

                // Query ignores affectedRows and passes the body and the callback's total through
                // resolveQueryTotalCount before raising QuerySuccess.
                executeRequest("GET", urlString, null, "Query", (responseCode, data, totalCount, affectedRows) ->
                        QuerySuccess(responseCode, data, resolveQueryTotalCount(data, totalCount))
                );

            } catch (Exception e) {
                // Catches anything thrown while encoding or starting the request, and appends its
                // message to the error text.
                Log.e("CloudBase", "PgSQL Query error", e);
                reportError("Query", -1, "查询失败: " + e.getMessage());
            }
        });
    }

    // ========================================
    // 数据操作
    // ========================================

    /**
     * 插入数据
     *
     * @param table 表名
     * @param data JSON数据（可以是对象或数组）
     */
    @SimpleFunction(description = "插入记录。table: 表名, data: JSON数据（JSON对象或JSON数组）")
    public void Insert(String table, String data) {
        if (table == null || table.trim().isEmpty()) {
            reportError("Insert", -1, "表名不能为空");
            return;
        }

        if (data == null || data.trim().isEmpty()) {
            reportError("Insert", -1, "数据不能为空");
            return;
        }

        if (!validateConfig()) return;

        // 验证并处理JSON格式
        String finalData;

        try {
            // Trimming first lets whitespace before [ or { pass the shape check, and the trimmed
            // text is also the body that gets sent.
            finalData = data.trim();

            // 支持对象和数组两种格式
            // 对象格式：{"name": "张三", "age": 30}
            // 数组格式：[{"id": 1, ...}, {"id": 2, ...}]

            if (finalData.startsWith("[")) {
                // JSON数组，用于批量插入
                new JSONArray(finalData); // 验证JSON格式正确性
            } else if (finalData.startsWith("{")) {
                // JSON对象，用于单条插入
                new JSONObject(finalData); // 验证JSON格式正确性
            } else {
                // Only the first character picks the parser, so plain text, numbers or quoted
                // strings are rejected. Parsing checks syntax only: an array such as [1,2] passes
                // although it holds no objects.
                reportError("Insert", -1, "数据必须是有效的JSON格式");
                return;
            }
        } catch (Exception e) {
            // Parse errors are reported on the caller's thread, and no request is sent.
            reportError("Insert", -1, "JSON格式错误: " + e.getMessage());
            return;
        }

        // finalData is assigned once on every path that reaches here, which lets the lambda
        // capture it.
        AsynchUtil.runAsynchronously(() -> {
            try {
                String url = getBaseUrl() + "/v1/pgdb/rest/" + encodePathSegment(table.trim());
                Log.d("CloudBase", "PgSQL Insert URL: " + url);

                // InsertSuccess receives the response body and affectedRows; the total count is
                // dropped.
                executeRequest("POST", url, finalData, "Insert", (responseCode, responseData, totalCount, affectedRows) ->
                        InsertSuccess(responseCode, responseData, affectedRows)
                );

            } catch (Exception e) {
                Log.e("CloudBase", "PgSQL Insert error", e);
                reportError("Insert", -1, "插入失败: " + e.getMessage());
            }
        });
    }

    /**
     * 更新数据
     *
     * @param table 表名
     * @param where WHERE条件
     * @param data 更新的JSON数据
     */
    @SimpleFunction(description = "更新记录。table: 表名, where: WHERE条件(必须提供), data: 更新的JSON数据")
    public void Update(String table, String where, String data) {
        if (table == null || table.trim().isEmpty()) {
            reportError("Update", -1, "表名不能为空");
            return;
        }

        // An empty or blank where is refused before any request, so Update and Delete never go out
        // without a filter string.
        if (where == null || where.trim().isEmpty()) {
            reportError("Update", -1, "WHERE条件不能为空，以防止误更新全部数据");
            return;
        }

        if (data == null || data.trim().isEmpty()) {
            reportError("Update", -1, "更新数据不能为空");
            return;
        }

        if (!validateConfig()) return;

        try {
            // Only a JSON object is accepted; an array fails here, unlike in Insert. The untrimmed
            // data is what is sent as the PATCH body.
            new JSONObject(data);
        } catch (Exception e) {
            reportError("Update", -1, "JSON格式错误: " + e.getMessage());
            return;
        }

        AsynchUtil.runAsynchronously(() -> {
            try {
                // The where clause goes through the same encode-then-restore step as in Query, and
                // because where is non-empty the ? is always followed by a filter.
                String url = getBaseUrl() + "/v1/pgdb/rest/" + encodePathSegment(table.trim()) + "?" +
                        URLEncoder.encode(where.trim(), "UTF-8").replace("%3D", "=").replace("%26", "&");
                Log.d("CloudBase", "PgSQL Update URL: " + url);

                executeRequest("PATCH", url, data, "Update", (responseCode, responseData, totalCount, affectedRows) ->
                        UpdateSuccess(responseCode, responseData, affectedRows)
                );

            } catch (Exception e) {
                Log.e("CloudBase", "PgSQL Update error", e);
                reportError("Update", -1, "更新失败: " + e.getMessage());
            }
        });
    }

    /**
     * 删除数据
     *
     * @param table 表名
     * @param where WHERE条件
     */
    @SimpleFunction(description = "删除记录。table: 表名, where: WHERE条件(必须提供)")
    public void Delete(String table, String where) {
        if (table == null || table.trim().isEmpty()) {
            reportError("Delete", -1, "表名不能为空");
            return;
        }

        if (where == null || where.trim().isEmpty()) {
            reportError("Delete", -1, "WHERE条件不能为空，以防止误删除全部数据");
            return;
        }

        if (!validateConfig()) return;

        AsynchUtil.runAsynchronously(() -> {
            try {
                // Same URL shape as Update; the DELETE carries no body.
                String url = getBaseUrl() + "/v1/pgdb/rest/" + encodePathSegment(table.trim()) + "?" +
                        URLEncoder.encode(where.trim(), "UTF-8").replace("%3D", "=").replace("%26", "&");
                Log.d("CloudBase", "PgSQL Delete URL: " + url);

                // DeleteSuccess gets only the status code and affectedRows; the response body is
                // discarded.
                executeRequest("DELETE", url, null, "Delete", (responseCode, data, totalCount, affectedRows) ->
                        DeleteSuccess(responseCode, affectedRows)
                );

            } catch (Exception e) {
                Log.e("CloudBase", "PgSQL Delete error", e);
                reportError("Delete", -1, "删除失败: " + e.getMessage());
            }
        });
    }

    // ========================================
    // 便捷方法
    // ========================================

    /**
     * 查询单条记录
     *
     * @param table 表名
     * @param where WHERE条件
     * @param select 选择字段
     * @param orderBy 排序
     */
    @SimpleFunction(description = "取第一条记录。table: 表名, where: WHERE条件, select: 字段列表, orderBy: 排序")
    public void GetOne(String table, String where, String select, String orderBy) {
        // Limit 1 and offset 0 ask Query for a single row, and the result still arrives through
        // QuerySuccess.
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
        // A limit <= 0 makes Query omit the limit parameter, so the whole table is requested.
        Query(table, "", "", "", limit, 0);
    }

    /**
     * 统计记录数
     *
     * @param table 表名
     * @param where WHERE条件
     */
    @SimpleFunction(description = "统计记录数量。table: 表名, where: WHERE条件(可为空)")
    public void Count(String table, String where) {
        // 使用select=count查询记录数
        Query(table, where, "count", "", 0, 0);
    }

    /**
     * 响应头未给出总数时，从返回体中推断总条数。
     */
    private int resolveQueryTotalCount(String data, int headerTotalCount) {
        // A positive total from the callback wins. Zero counts as absent, so a real total of zero
        // still falls through to inspecting the body.
        if (headerTotalCount > 0) {
            return headerTotalCount;
        }

        if (data == null || data.trim().isEmpty()) {
            return 0;
        }

        try {
            String trimmed = data.trim();
            if (trimmed.startsWith("[")) {
                JSONArray array = new JSONArray(trimmed);
                // A one-object array with a count key is read as an aggregate, which is how
                // Count's select=count reaches totalCount: [{"count":42}] gives 42. Any one-row
                // result that has a count column is read the same way.
                if (array.length() == 1 && array.opt(0) instanceof JSONObject) {
                    JSONObject firstRow = array.getJSONObject(0);
                    if (firstRow.has("count")) {
                        return firstRow.optInt("count", 0);
                    }
                }
                // Otherwise the total is the number of rows: [{"id":1},{"id":2}] gives 2.
                return array.length();
            }

            if (trimmed.startsWith("{")) {
                JSONObject object = new JSONObject(trimmed);
                // Object bodies are probed in a fixed order: totalCount, total, count, then the
                // lengths of data or rows arrays. {"total":7,"data":[{}]} gives 7 because total is
                // checked before data. optInt falls back to 0 for non-numeric values.
                if (object.has("totalCount")) {
                    return object.optInt("totalCount", 0);
                }
                if (object.has("total")) {
                    return object.optInt("total", 0);
                }
                if (object.has("count")) {
                    return object.optInt("count", 0);
                }

                JSONArray dataArray = object.optJSONArray("data");
                if (dataArray != null) {
                    return dataArray.length();
                }

                dataArray = object.optJSONArray("rows");
                if (dataArray != null) {
                    return dataArray.length();
                }
            }
        } catch (Exception e) {
            // Malformed JSON is logged as a warning and yields 0 instead of failing a query whose
            // request has already succeeded.
            Log.w("CloudBase", "Failed to infer PgSQL query total count from response", e);
        }

        // Also reached for objects with none of the probed keys and for bodies starting with
        // neither [ nor {.
        return 0;
    }

    // ========================================
    // 事件定义
    // ========================================

    @SimpleEvent(description = "查询成功。responseCode: HTTP响应码, data: JSON结果, totalCount: 总记录数")
    public void QuerySuccess(int responseCode, String data, int totalCount) {
        // Each event method forwards its arguments to EventDispatcher under a name string that
        // matches the method name, which raises the block event for this component.
        EventDispatcher.dispatchEvent(this, "QuerySuccess", responseCode, data, totalCount);
    }

    @SimpleEvent(description = "插入成功。responseCode: HTTP响应码, data: 插入后的数据, affectedRows: 影响行数")
    public void InsertSuccess(int responseCode, String data, int affectedRows) {
        // affectedRows comes straight from the executeRequest callback, not from parsing data.
        EventDispatcher.dispatchEvent(this, "InsertSuccess", responseCode, data, affectedRows);
    }

    @SimpleEvent(description = "更新成功。responseCode: HTTP响应码, data: 更新后的数据, affectedRows: 影响行数")
    public void UpdateSuccess(int responseCode, String data, int affectedRows) {
        EventDispatcher.dispatchEvent(this, "UpdateSuccess", responseCode, data, affectedRows);
    }

    @SimpleEvent(description = "删除成功。responseCode: HTTP响应码, affectedRows: 影响行数")
    public void DeleteSuccess(int responseCode, int affectedRows) {
        EventDispatcher.dispatchEvent(this, "DeleteSuccess", responseCode, affectedRows);
    }

    @SimpleEvent(description = "请求失败。operation: 操作名称, errorCode: 错误码, errorMessage: 错误信息")
    public void RequestFailed(String operation, int errorCode, String errorMessage) {
        // The operation names this class uses are Query, Insert, Update and Delete, so one handler
        // can tell failing calls apart.
        EventDispatcher.dispatchEvent(this, "RequestFailed", operation, errorCode, errorMessage);
    }
}
