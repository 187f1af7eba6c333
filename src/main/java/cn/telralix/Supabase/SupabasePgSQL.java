/*
 * Exposes Supabase's PostgREST table API as an App Inventor non-visible component. Each request
 * method first checks the platform flag, its arguments and validateConfig on the calling thread.
 * It then builds a /rest/v1 URL and sends the HTTP request inside AsynchUtil.runAsynchronously.
 * Responses come back through callbacks passed to the inherited executeRequest or
 * executeRequestWithHeaders; these derive a row count from the body or, for reads, from the
 * response headers, and raise one of the Success events. Problems found here go to the inherited
 * reportError with code 999 for the platform check and -1 otherwise, and connection settings are
 * read through inherited getters such as getEffectiveProjectUrl.
 */
package cn.telralix.Supabase;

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

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Component class; the designer annotations declare it a non-visible extension needing only the
 * INTERNET permission, and the request methods below hand all HTTP transport to SupabaseCore.
 */
@DesignerComponent(
    version = 1,
    versionName = "1.0",
    description = "Supabase PostgreSQL数据库扩展，基于PostgREST提供完整的CRUD操作。" +
                  "支持查询、插入、更新、删除等操作。" +
                  "<a href=\"https://supabase.com/docs/guides/database\" target=\"_blank\">API文档</a>",
    category = ComponentCategory.EXTENSION,
    nonVisible = true,
    iconName = "aiwebres/supabase_pgsql.png",
    helpUrl = "https://www.vendor.example/reference/extensions/Supabase.html#PgSQL")
@SimpleObject(external = true)
@UsesPermissions(permissionNames = "android.permission.INTERNET")
public class SupabasePgSQL extends SupabaseCore {

    /**
     * Only passes the container to SupabaseCore and logs creation; this class declares no fields
     * of its own, so every request reads its settings through inherited methods at call time.
     */
    public SupabasePgSQL(ComponentContainer container) {
        super(container);
        Log.d("Supabase", "SupabasePgSQL Created");
    }

    // ===================== 属性 =====================

    @Override
    @DesignerProperty(
        editorType = "component:cn.telralix.Supabase.SupabaseAuth")
    @SimpleProperty(
        category = PropertyCategory.BEHAVIOR,
        description = "Auth组件引用，设置后自动获取ProjectUrl、PublishableKey和AccessToken。" +
                      "跨页面使用时改为手动设置这三个属性")
    public void SupabaseAuth(SupabaseAuth authComponent) {
        // Overridden only to attach this component's designer and block annotations; the reference
        // is handed unchanged to SupabaseCore.
        super.SupabaseAuth(authComponent);
    }

    /**
     * Same pattern as SupabaseAuth: re-declared so the property shows on this component, with the
     * token passed through to the superclass untouched.
     */
    @Override
    @SimpleProperty(
        category = PropertyCategory.BEHAVIOR,
        description = "访问令牌。设置SupabaseAuth后自动获取；跨页面使用时需手动设置此属性。" +
                      "优先级：手动设置 > Auth引用")
    public void AccessToken(String token) {
        super.AccessToken(token);
    }

    // ===================== 方法 =====================

    /**
     * 简单查询（表名 + WHERE条件）
     *
     * @param table    表名
     * @param where    WHERE条件，如: "name=eq.张三&age=gte.18"
     */
    @SimpleFunction(description = "简单查询。table: 表名, where: WHERE条件(如 \"name=eq.张三&age=gte.18\")")
    public void QuerySimple(String table, String where) {
        // Shorthand for Query with no select list and no ordering, and with limit and offset of 0,
        // which Query leaves out of the URL, so the query string carries only the where filter.
        Query(table, where, "", "", 0, 0);
    }

    /**
     * 查询数据（完整参数）
     *
     * @param table   表名
     * @param where   WHERE条件
     * @param select  选择字段，如: "id,name,email"
     * @param orderBy 排序，如: "created_at.desc"
     * @param limit   限制数量
     * @param offset  偏移量
     */
    @SimpleFunction(description = "完整查询。table: 表名, where: WHERE条件, select: 选择字段, " +
        "orderBy: 排序(如 created_at.desc), limit: 限制数量, offset: 偏移量")
    public void Query(String table, String where, String select, String orderBy, int limit, int offset) {
        // Checked first in every request method; a false flag reports error 999 and returns before
        // any argument check or network work.
        if (!isPlatformValid) {
            reportError("Query", 999, "温馨提示: 此组件仅限 https://www.vendor.example 平台使用！访问网址，联系客服可购买无限制版本。");
            return;
        }
        // Null or blank table names stop here with code -1; the name is then trimmed, so " users "
        // becomes the path segment users.
        if (table == null || table.trim().isEmpty()) {
            reportError("Query", -1, "表名不能为空");
            return;
        }
        final String finalTable = table.trim();
        // validateConfig runs on the calling thread; if it returns false the method returns
        // without scheduling any request.
        if (!validateConfig()) return;

        // URL building and the request run off the calling thread, so an exception inside, for
        // example from encoding, is caught below and reported as a Query failure instead of
        // reaching the caller.
        AsynchUtil.runAsynchronously(() -> {
            try {
                StringBuilder urlBuilder = new StringBuilder();
                urlBuilder.append(getEffectiveProjectUrl()).append("/rest/v1/").append(encodePathSegment(finalTable));

                // hasParam decides whether the next parameter starts with ? or &, so the string
                // stays valid whichever parts are present: only limit 5 gives ?limit=5, while
                // select plus limit gives ?select=...&limit=5.
                boolean hasParam = false;
                if (select != null && !select.trim().isEmpty()) {
                    // The whole select list is form-encoded, so commas become %2C; id,name is sent
                    // as select=id%2Cname.
                    urlBuilder.append("?select=").append(java.net.URLEncoder.encode(select, "UTF-8"));
                    hasParam = true;
                }
                if (where != null && !where.trim().isEmpty()) {
                    urlBuilder.append(hasParam ? "&" : "?");
                    // The where string is encoded as a whole and then = and & are restored,
                    // keeping key=op.value pairs and their separators while still escaping the
                    // values; "age=gte.18&name=eq.Bob" passes through unchanged because letters,
                    // digits and dots are not encoded, while spaces would become +.
                    urlBuilder.append(java.net.URLEncoder.encode(where, "UTF-8").replace("%3D", "=").replace("%26", "&"));
                    hasParam = true;
                }
                if (orderBy != null && !orderBy.trim().isEmpty()) {
                    urlBuilder.append(hasParam ? "&" : "?");
                    urlBuilder.append("order=").append(java.net.URLEncoder.encode(orderBy, "UTF-8"));
                    hasParam = true;
                }
                // Zero or negative limit and offset are left out of the URL entirely, which is how
                // QuerySimple, and List with limit <= 0, send no row cap.
                if (limit > 0) {
                    urlBuilder.append(hasParam ? "&" : "?");
                    urlBuilder.append("limit=").append(limit);
                    hasParam = true;
                }
                if (offset > 0) {
                    urlBuilder.append(hasParam ? "&" : "?");
                    urlBuilder.append("offset=").append(offset);
                }

                final String urlStr = urlBuilder.toString();

                Log.d("Supabase", "Query URL: " + urlStr);

                // 添加 Prefer 头以返回 Content-Range 用于总记录数统计
                String[] countHeaders = {"Prefer", "count=exact"};
                // The header-returning variant is needed because the callback must see the
                // response headers, from which resolveTotalCount reads the total.
                executeRequestWithHeaders("GET", urlStr, null, "Query", true, countHeaders,
                    (responseCode, data, respHeaders) -> {
                    // totalCount can exceed the number of rows in data when limit or offset is
                    // set, because it comes from the header total rather than the body whenever
                    // that total is available.
                    int totalCount = resolveTotalCount(data, respHeaders);
                    QuerySuccess(responseCode, data, totalCount);
                });
            } catch (Exception e) {
                Log.e("Supabase", "Query error", e);
                reportError("Query", -1, "查询失败: " + e.getMessage());
            }
        });
    }

    /**
     * 插入数据
     *
     * @param table 表名
     * @param data  JSON数据，可以是对象或数组
     */
    @SimpleFunction(description = "插入记录。table: 表名, data: JSON数据(对象或数组)")
    public void Insert(String table, String data) {
        if (!isPlatformValid) {
            reportError("Insert", 999, "温馨提示: 此组件仅限 https://www.vendor.example 平台使用！访问网址，联系客服可购买无限制版本。");
            return;
        }
        if (table == null || table.trim().isEmpty()) {
            reportError("Insert", -1, "表名不能为空");
            return;
        }
        // Data is trimmed before the leading-character check below, and the trimmed text is what
        // gets sent.
        if (data == null || data.trim().isEmpty()) {
            reportError("Insert", -1, "数据不能为空");
            return;
        }
        final String finalTable = table.trim();
        final String finalData = data.trim();
        if (!validateConfig()) return;

        // Validation runs synchronously before scheduling, so malformed JSON is reported at once
        // and no request is sent; the first character picks the parser, so text starting with
        // anything other than [ or { is rejected outright, and parse errors report the parser's
        // message.
        try {
            // 验证是否是有效的JSON
            if (finalData.startsWith("[")) {
                new JSONArray(finalData);
            } else if (finalData.startsWith("{")) {
                new JSONObject(finalData);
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
                // No query string: the body alone describes the rows to create, and an array body
                // carries several rows in one POST.
                String urlStr = getEffectiveProjectUrl() + "/rest/v1/" + encodePathSegment(finalTable);

                Log.d("Supabase", "Insert URL: " + urlStr);

                // 添加header: return=representation 返回插入后的数据
                String[] extraHeaders = {"Prefer", "return=representation"};
                executeRequest("POST", urlStr, finalData, "Insert", true, extraHeaders,
                    (responseCode, respData) -> {
                    // Because the response body holds the inserted rows, inferAffectedRows counts
                    // them; a body of [{...},{...}] yields 2.
                    int affectedRows = inferAffectedRows(respData);
                    InsertSuccess(responseCode, respData, affectedRows);
                });
            } catch (Exception e) {
                Log.e("Supabase", "Insert error", e);
                reportError("Insert", -1, "插入失败: " + e.getMessage());
            }
        });
    }

    /**
     * 插入或更新数据（Upsert）
     * 如果主键冲突则更新，否则插入
     *
     * @param table 表名
     * @param data  JSON数据
     */
    @SimpleFunction(description = "插入或更新记录(Upsert)。table: 表名, data: JSON数据。" +
        "如果主键冲突则更新已有记录，否则插入新记录")
    public void Upsert(String table, String data) {
        if (!isPlatformValid) {
            reportError("Upsert", 999, "温馨提示: 此组件仅限 https://www.vendor.example 平台使用！访问网址，联系客服可购买无限制版本。");
            return;
        }
        if (table == null || table.trim().isEmpty()) {
            reportError("Upsert", -1, "表名不能为空");
            return;
        }
        if (data == null || data.trim().isEmpty()) {
            reportError("Upsert", -1, "数据不能为空");
            return;
        }
        // Here validateConfig runs before the table and data are trimmed, the reverse of Insert;
        // trimming has no side effects, so the outcome is the same.
        if (!validateConfig()) return;

        final String finalTable = table.trim();
        final String finalData = data.trim();

        try {
            if (finalData.startsWith("[")) {
                new JSONArray(finalData);
            } else if (finalData.startsWith("{")) {
                new JSONObject(finalData);
            } else {
                reportError("Upsert", -1, "数据必须是有效的JSON格式");
                return;
            }
        } catch (Exception e) {
            reportError("Upsert", -1, "JSON格式错误: " + e.getMessage());
            return;
        }

        AsynchUtil.runAsynchronously(() -> {
            try {
                String urlStr = getEffectiveProjectUrl() + "/rest/v1/" + encodePathSegment(finalTable);

                Log.d("Supabase", "Upsert URL: " + urlStr);

                // Same POST as Insert, but merge-duplicates makes rows whose key already exists
                // update in place; return=representation keeps the resulting rows in the body for
                // inferAffectedRows.
                String[] extraHeaders = {"Prefer", "return=representation,resolution=merge-duplicates"};
                executeRequest("POST", urlStr, finalData, "Upsert", true, extraHeaders,
                    (responseCode, respData) -> {
                    int affectedRows = inferAffectedRows(respData);
                    UpsertSuccess(responseCode, respData, affectedRows);
                });
            } catch (Exception e) {
                Log.e("Supabase", "Upsert error", e);
                reportError("Upsert", -1, "Upsert失败: " + e.getMessage());
            }
        });
    }

    /**
     * 更新数据
     *
     * @param table 表名
     * @param where WHERE条件（必须提供，防止误更新全部）
     * @param data  更新的JSON数据
     */
    @SimpleFunction(description = "更新记录。table: 表名, where: WHERE条件(必须提供), data: 更新的JSON数据")
    public void Update(String table, String where, String data) {
        if (!isPlatformValid) {
            reportError("Update", 999, "温馨提示: 此组件仅限 https://www.vendor.example 平台使用！访问网址，联系客服可购买无限制版本。");
            return;
        }
        if (table == null || table.trim().isEmpty()) {
            reportError("Update", -1, "表名不能为空");
            return;
        }
        // A blank where is refused rather than sent, because a PATCH with no filter would apply to
        // every row of the table.
        if (where == null || where.trim().isEmpty()) {
            reportError("Update", -1, "WHERE条件不能为空，以防止误更新全部数据");
            return;
        }
        if (data == null || data.trim().isEmpty()) {
            reportError("Update", -1, "更新数据不能为空");
            return;
        }
        if (!validateConfig()) return;

        final String finalTable = table.trim();

        try {
            // Only a JSON object is accepted for updates, so an array body fails this parse and is
            // reported; the data string is sent as given, without trimming.
            new JSONObject(data);
        } catch (Exception e) {
            reportError("Update", -1, "JSON格式错误: " + e.getMessage());
            return;
        }

        AsynchUtil.runAsynchronously(() -> {
            try {
                // where is trimmed and encoded the same way as in Query, then attached as the only
                // query parameter after ?.
                String urlStr = getEffectiveProjectUrl() + "/rest/v1/" + encodePathSegment(finalTable)
                    + "?" + java.net.URLEncoder.encode(where.trim(), "UTF-8").replace("%3D", "=").replace("%26", "&");

                Log.d("Supabase", "Update URL: " + urlStr);

                String[] extraHeaders = {"Prefer", "return=representation"};
                // PATCH with return=representation, so the body lists the changed rows and
                // affectedRows is their count, 0 when nothing matched and the body is [].
                executeRequest("PATCH", urlStr, data, "Update", true, extraHeaders,
                    (responseCode, respData) -> {
                    int affectedRows = inferAffectedRows(respData);
                    UpdateSuccess(responseCode, respData, affectedRows);
                });
            } catch (Exception e) {
                Log.e("Supabase", "Update error", e);
                reportError("Update", -1, "更新失败: " + e.getMessage());
            }
        });
    }

    /**
     * 删除数据
     *
     * @param table 表名
     * @param where WHERE条件（必须提供）
     */
    @SimpleFunction(description = "删除记录。table: 表名, where: WHERE条件(必须提供)")
    public void Delete(String table, String where) {
        if (!isPlatformValid) {
            reportError("Delete", 999, "温馨提示: 此组件仅限 https://www.vendor.example 平台使用！访问网址，联系客服可购买无限制版本。");
            return;
        }
        if (table == null || table.trim().isEmpty()) {
            reportError("Delete", -1, "表名不能为空");
            return;
        }
        // A blank where is refused for the same reason as in Update: a DELETE with no filter would
        // remove every row.
        if (where == null || where.trim().isEmpty()) {
            reportError("Delete", -1, "WHERE条件不能为空，以防止误删除全部数据");
            return;
        }
        if (!validateConfig()) return;

        final String finalTable = table.trim();

        AsynchUtil.runAsynchronously(() -> {
            try {
                String urlStr = getEffectiveProjectUrl() + "/rest/v1/" + encodePathSegment(finalTable)
                    + "?" + java.net.URLEncoder.encode(where.trim(), "UTF-8").replace("%3D", "=").replace("%26", "&");

                Log.d("Supabase", "Delete URL: " + urlStr);

                String[] extraHeaders = {"Prefer", "return=representation"};
                // No body is sent; the deleted rows come back because of return=representation,
                // but only their count reaches DeleteSuccess and the row data itself is dropped.
                executeRequest("DELETE", urlStr, null, "Delete", true, extraHeaders, (responseCode, respData) -> {
                    int affectedRows = inferAffectedRows(respData);
                    DeleteSuccess(responseCode, affectedRows);
                });
            } catch (Exception e) {
                Log.e("Supabase", "Delete error", e);
                reportError("Delete", -1, "删除失败: " + e.getMessage());
            }
        });
    }

    /**
     * 获取满足条件的第一条记录
     *
     * @param table  表名
     * @param where  WHERE条件，如: "id=eq.1"
     * @param select 选择字段
     * @param orderBy 排序，如: "created_at.desc"
     */
    @SimpleFunction(description = "取第一条记录。table: 表名, where: WHERE条件, select: 字段列表, orderBy: 排序")
    public void GetOne(String table, String where, String select, String orderBy) {
        // Forces limit 1 and offset 0, so QuerySuccess still receives a JSON array holding at most
        // one row, while totalCount still reflects every match when the header is present.
        Query(table, where, select, orderBy, 1, 0);
    }

    /**
     * 获取前N条数据
     *
     * @param table 表名
     * @param limit 返回数量，<=0时不限制
     */
    @SimpleFunction(description = "获取前N条数据。table: 表名, limit: 返回数量，<=0时不限制")
    public void List(String table, int limit) {
        // No filter, select or order; a limit <= 0 is omitted by Query, so the whole table is
        // requested.
        Query(table, "", "", "", limit, 0);
    }

    /**
     * 调用存储函数（RPC）
     *
     * @param functionName 函数名
     * @param params       JSON参数（可为空）
     */
    @SimpleFunction(description = "调用PostgreSQL存储函数(RPC)。functionName: 函数名, params: JSON参数(可为空)")
    public void Rpc(String functionName, String params) {
        if (!isPlatformValid) {
            reportError("Rpc", 999, "温馨提示: 此组件仅限 https://www.vendor.example 平台使用！访问网址，联系客服可购买无限制版本。");
            return;
        }
        if (functionName == null || functionName.trim().isEmpty()) {
            reportError("Rpc", -1, "函数名不能为空");
            return;
        }
        if (!validateConfig()) return;
        final String finalName = functionName.trim();

        final String finalParams;
        // Missing or blank params become an empty JSON object, so the POST always carries a body;
        // non-blank params must parse as a JSON object, and arrays are rejected with code -1.
        if (params == null || params.trim().isEmpty()) {
            finalParams = "{}";
        } else {
            try {
                new JSONObject(params.trim());
                finalParams = params.trim();
            } catch (Exception e) {
                reportError("Rpc", -1, "参数必须是有效的JSON格式: " + e.getMessage());
                return;
            }
        }

        AsynchUtil.runAsynchronously(() -> {
            try {
                // Function names go under /rest/v1/rpc/ rather than a table path and are encoded
                // as one path segment, like table names.
                String urlStr = getEffectiveProjectUrl() + "/rest/v1/rpc/" + encodePathSegment(finalName);

                Log.d("Supabase", "Rpc URL: " + urlStr);

                // This overload takes no extra headers, and the callback passes data through
                // unchanged because a function result has no row count to infer.
                executeRequest("POST", urlStr, finalParams, "Rpc", true, (responseCode, data) -> {
                    RpcSuccess(responseCode, data);
                });
            } catch (Exception e) {
                Log.e("Supabase", "Rpc error", e);
                reportError("Rpc", -1, "RPC调用失败: " + e.getMessage());
            }
        });
    }

    /**
     * 计数查询
     *
     * @param table 表名
     * @param where WHERE条件（可选）
     */
    @SimpleFunction(description = "统计记录数量。table: 表名, where: WHERE条件(可为空)")
    public void Count(String table, String where) {
        if (!isPlatformValid) {
            reportError("Count", 999, "温馨提示: 此组件仅限 https://www.vendor.example 平台使用！访问网址，联系客服可购买无限制版本。");
            return;
        }
        if (table == null || table.trim().isEmpty()) {
            reportError("Count", -1, "表名不能为空");
            return;
        }
        final String finalTable = table.trim();
        if (!validateConfig()) return;

        AsynchUtil.runAsynchronously(() -> {
            try {
                StringBuilder urlBuilder = new StringBuilder();
                urlBuilder.append(getEffectiveProjectUrl()).append("/rest/v1/").append(encodePathSegment(finalTable));
                // select=* is always the first parameter, so the optional where can always be
                // joined with & without tracking hasParam.
                urlBuilder.append("?select=*");
                if (where != null && !where.trim().isEmpty()) {
                    urlBuilder.append("&").append(java.net.URLEncoder.encode(where.trim(), "UTF-8").replace("%3D", "=").replace("%26", "&"));
                }

                final String urlStr = urlBuilder.toString();

                Log.d("Supabase", "Count URL: " + urlStr);

                // 添加 Prefer 头以返回 Content-Range 用于总记录数统计
                String[] countHeaders = {"Prefer", "count=exact"};
                executeRequestWithHeaders("GET", urlStr, null, "Count", true, countHeaders,
                    (responseCode, data, respHeaders) -> {
                    // Results go out through QuerySuccess, with the rows in data and the number of
                    // matches in totalCount, so count results arrive in the same event as queries.
                    int totalCount = resolveTotalCount(data, respHeaders);
                    QuerySuccess(responseCode, data, totalCount);
                });
            } catch (Exception e) {
                Log.e("Supabase", "Count error", e);
                reportError("Count", -1, "统计失败: " + e.getMessage());
            }
        });
    }

    // ===================== 事件 =====================

    /**
     * 查询成功事件
     * 
     * @param responseCode HTTP响应码
     * @param data         返回的JSON数据数组
     * @param totalCount   总记录数（来自Content-Range头）
     */
    @SimpleEvent(description = "查询成功。responseCode: HTTP响应码, data: JSON结果数组, totalCount: 总记录数（来自Content-Range头）")
    public void QuerySuccess(int responseCode, String data, int totalCount) {
        // Each success event only forwards its arguments to the App Inventor dispatcher and is
        // raised from a request callback above.
        EventDispatcher.dispatchEvent(this, "QuerySuccess", responseCode, data, totalCount);
    }

    /**
     * RPC调用成功事件
     * 
     * @param responseCode HTTP响应码
     * @param data         函数返回的数据
     */
    @SimpleEvent(description = "RPC调用成功。responseCode: HTTP响应码, data: 函数返回数据")
    public void RpcSuccess(int responseCode, String data) {
        EventDispatcher.dispatchEvent(this, "RpcSuccess", responseCode, data);
    }

    /**
     * 插入成功事件
     * 
     * @param responseCode HTTP响应码
     * @param data         插入后的数据（如果请求了representation）
     * @param affectedRows 影响的行数
     */
    @SimpleEvent(description = "插入成功。responseCode: HTTP响应码, data: 插入后的数据, affectedRows: 影响行数")
    public void InsertSuccess(int responseCode, String data, int affectedRows) {
        EventDispatcher.dispatchEvent(this, "InsertSuccess", responseCode, data, affectedRows);
    }

    /**
     * Upsert成功事件
     * 
     * @param responseCode HTTP响应码
     * @param data         结果数据
     * @param affectedRows 影响的行数
     */
    @SimpleEvent(description = "Upsert成功。responseCode: HTTP响应码, data: 结果数据, affectedRows: 影响行数")
    public void UpsertSuccess(int responseCode, String data, int affectedRows) {
        EventDispatcher.dispatchEvent(this, "UpsertSuccess", responseCode, data, affectedRows);
    }

    /**
     * 更新成功事件
     * 
     * @param responseCode HTTP响应码
     * @param data         更新后的数据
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
     * @param operation    操作名称
     * @param errorCode    错误码
     * @param errorMessage 错误消息
     */
    @SimpleEvent(description = "请求失败。operation: 操作名称, errorCode: 错误码, errorMessage: 错误信息")
    public void RequestFailed(String operation, int errorCode, String errorMessage) {
        // No method in this class calls it directly; it only forwards the operation name, error
        // code and message to the dispatcher.
        EventDispatcher.dispatchEvent(this, "RequestFailed", operation, errorCode, errorMessage);
    }

    // ===================== 辅助方法 =====================

    /**
     * 从 Content-Range 响应头解析总记录数，如不存在则回退到推断方式。
     */
    private int resolveTotalCount(String data, Map<String, String> respHeaders) {
        // A null header map skips straight to inferring the count from the body.
        if (respHeaders != null) {
            // Content-Range 格式: "0-2/100" 或 "0-0/5" 或 "*/0"
            String contentRange = respHeaders.get("content-range");
            // The header name may arrive in either case depending on how the map was built, so the
            // lowercase key is tried first, then the standard capitalization; other spellings are
            // not matched.
            if (contentRange == null) {
                contentRange = respHeaders.get("Content-Range");
            }
            int total = parseContentRangeTotal(contentRange);
            if (total >= 0) return total;
        }
        return inferTotalCount(data);
    }

    /**
     * 从响应数据推断总记录数：优先取 count 字段，否则取数组长度。
     */
    private int inferTotalCount(String data) {
        // Fallback when no header total is available; a null or blank body counts as 0.
        if (data == null || data.trim().isEmpty()) return 0;
        try {
            String trimmed = data.trim();
            if (trimmed.startsWith("[")) {
                JSONArray arr = new JSONArray(trimmed);
                // A one-element array holding an object with a count key is read as an aggregate
                // result, so [{"count":5}] gives 5, and a count that is not a number falls back to
                // the length, 1; any other array gives its length, so three rows give 3.
                if (arr.length() == 1 && arr.opt(0) instanceof JSONObject) {
                    JSONObject first = arr.getJSONObject(0);
                    if (first.has("count")) {
                        return first.optInt("count", arr.length());
                    }
                }
                return arr.length();
            }
            if (trimmed.startsWith("{")) {
                JSONObject obj = new JSONObject(trimmed);
                // A bare object counts only through its count key; an object without one, or text
                // that is neither array nor object, gives 0.
                if (obj.has("count")) {
                    return obj.optInt("count", 0);
                }
            }
        } catch (Exception e) {
            // Parse errors are logged and yield 0, so a malformed body still produces a success
            // event instead of failing it.
            Log.w("Supabase", "Failed to infer count", e);
        }
        return 0;
    }

    /**
     * Counts rows touched by a write from the representation body: an array gives its length and a
     * single object gives 1, while null, blank, non-JSON text or an unparsable array give 0; an
     * object body is never parsed, so its contents are not checked.
     */
    private int inferAffectedRows(String data) {
        if (data == null || data.trim().isEmpty()) return 0;
        try {
            String trimmed = data.trim();
            if (trimmed.startsWith("[")) {
                JSONArray arr = new JSONArray(trimmed);
                return arr.length();
            }
            if (trimmed.startsWith("{")) {
                return 1;
            }
        } catch (Exception e) {
            Log.w("Supabase", "Failed to infer affected rows", e);
        }
        return 0;
    }
}
