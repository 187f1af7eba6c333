/*
 * Exposes query, insert, update, delete, count and single-document fetch on a remote document
 * database's collections as App Inventor blocks, built on the request helpers inherited from
 * CloudBaseCore. Each public function first checks the collection name and validateConfig, then
 * its other arguments, on the calling thread, calling reportError and returning on bad input. Only
 * then does it queue work with AsynchUtil, where a URL is built under getNoSqlBasePath and passed
 * to executeRequest. The callback given to executeRequest turns a completed response into one of
 * the Success events, and queries and counts share QuerySuccess, whose count may come from
 * resolveTotalCount.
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

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The component is non-visible and declares the INTERNET permission because every operation is an
 * HTTP request.
 */
@DesignerComponent(
        category = ComponentCategory.EXTENSION,
        description = "腾讯CloudBase文档型数据库(NoSQL)扩展，直接通过REST API操作文档数据库集合。"
                + "<a href=\"https://docs.cloudbase.net/http-api/database/query-documents\" target=\"_blank\">API文档</a>",
        helpUrl = "https://www.docs-site.example/reference/extensions/CloudBase.html#NoSQL",
        iconName = "aiwebres/cloudbase_nosql.png",
        nonVisible = true,
        version = 1,
        versionName = "1.0")
@SimpleObject(external = true)
@UsesPermissions(permissionNames = "android.permission.INTERNET")
public class CloudBaseNoSQL extends CloudBaseCore {

    public CloudBaseNoSQL(ComponentContainer container) {
        super(container);
        Log.d("CloudBase", "CloudBaseNoSQL Created");
    }

    /**
     * Re-declared so the designer offers a picker limited to CloudBaseAuth components with this
     * component's own description; the behaviour is the inherited setter's, since the override
     * only delegates.
     */
    @Override
    @DesignerProperty(editorType = "component:cn.telralix.CloudBase.CloudBaseAuth")
    @SimpleProperty(
            category = PropertyCategory.BEHAVIOR,
            description = "Auth组件引用，设置后自动获取环境ID和AccessToken。"
                    + "跨页面使用时改为手动设置EnvironmentId和AccessToken属性")
    public void CloudBaseAuth(CloudBaseAuth auth) {
        super.CloudBaseAuth(auth);
    }

    /**
     * Any precedence between a manually set token and the Auth reference is handled by the
     * inherited setter, since this override only delegates.
     */
    @Override
    @SimpleProperty(
            category = PropertyCategory.BEHAVIOR,
            description = "访问令牌。设置CloudBaseAuth后自动获取；跨页面使用时需手动设置此属性。"
                    + "优先级：手动设置 > Auth引用")
    public void AccessToken(String accessToken) {
        super.AccessToken(accessToken);
    }

    // ========== 工具方法 ==========

    private String getNoSqlBasePath() throws Exception {
        // Every endpoint below extends this prefix; the "(default)" segments are literal path text
        // appended as is, while collection names and document IDs go through encodePathSegment.
        return getBaseUrl() + "/v1/database/instances/(default)/databases/(default)";
    }

    // ========== 文档查询 ==========

    @SimpleFunction(description = "查询文档。collection: 集合名, queryJson: 查询条件JSON（如 {\"name\":\"张三\"}），可为空字符串查询全部")
    public void QueryDocs(String collection, String queryJson) {
        // The collection check runs before validateConfig, so a blank name is reported as a
        // QueryDocs error even when the component is not configured.
        if (collection == null || collection.trim().isEmpty()) {
            reportError("QueryDocs", -1, "集合名不能为空");
            return;
        }
        if (!validateConfig()) {
            return;
        }
        // Trimmed copies go into final locals so the background lambda can capture them; a null
        // filter becomes empty, which means no filter parameter and so every document in the
        // collection.
        final String finalCollection = collection.trim();
        final String finalQuery = queryJson == null ? "" : queryJson.trim();
        AsynchUtil.runAsynchronously(() -> {
            try {
                String url = getNoSqlBasePath() + "/collections/" + encodePathSegment(finalCollection) + "/documents";
                if (!finalQuery.isEmpty()) {
                    // The filter text is not parsed locally; appendQueryParam receives it exactly
                    // as typed, after trimming.
                    url = appendQueryParam(url, "filter", finalQuery);
                }
                Log.d("CloudBase", "QueryDocs URL: " + url);
                // A positive totalCount from the callback is used as is, otherwise
                // resolveTotalCount derives one from the body; affectedRows is ignored.
                executeRequest("GET", url, null, "Query",
                        (responseCode, data, totalCount, affectedRows) ->
                                QuerySuccess(responseCode, data, resolveTotalCount(data, totalCount)));
            } catch (Exception e) {
                // Exceptions from building the URL or from executeRequest are caught on the
                // background thread and reported under this operation's name.
                Log.e("CloudBase", "QueryDocs error", e);
                reportError("QueryDocs", -1, "查询失败: " + e.getMessage());
            }
        });
    }

    // ========== 文档插入 ==========

    @SimpleFunction(description = "插入文档。collection: 集合名, dataJson: 文档数据（JSON对象或JSON数组）")
    public void InsertDocs(String collection, String dataJson) {
        if (collection == null || collection.trim().isEmpty()) {
            reportError("InsertDocs", -1, "集合名不能为空");
            return;
        }
        if (!validateConfig()) {
            return;
        }
        // Unlike the collection name, the data check comes after validateConfig, so an
        // unconfigured component fails that check first.
        if (dataJson == null || dataJson.trim().isEmpty()) {
            reportError("InsertDocs", -1, "数据不能为空");
            return;
        }
        final String finalCollection = collection.trim();
        final String finalBody;
        try {
            String trimmed = dataJson.trim();
            // A single object is wrapped in a one-element array, so the body sent is always a JSON
            // array: {"a":1} goes out as [{"a":1}].
            if (trimmed.startsWith("{")) {
                JSONArray arr = new JSONArray();
                arr.put(new JSONObject(trimmed));
                finalBody = arr.toString();
            } else if (trimmed.startsWith("[")) {
                // Parsed only to reject malformed arrays before any thread starts; the typed text,
                // not a re-serialised copy, is sent, and elements are not required to be objects,
                // so [1,2] is accepted.
                new JSONArray(trimmed);
                finalBody = trimmed;
            } else {
                reportError("InsertDocs", -1, "数据必须是有效的JSON格式");
                return;
            }
        } catch (Exception e) {
            reportError("InsertDocs", -1, "JSON格式错误: " + e.getMessage());
            return;
        }
        AsynchUtil.runAsynchronously(() -> {
            try {
                String url = getNoSqlBasePath() + "/collections/" + encodePathSegment(finalCollection) + "/documents";
                Log.d("CloudBase", "InsertDocs URL: " + url);
                // Only the response code and raw body reach InsertSuccess; the callback's counts
                // are discarded.
                executeRequest("POST", url, finalBody, "Insert",
                        (responseCode, data, totalCount, affectedRows) ->
                                InsertSuccess(responseCode, data));
            } catch (Exception e) {
                Log.e("CloudBase", "InsertDocs error", e);
                reportError("InsertDocs", -1, "插入失败: " + e.getMessage());
            }
        });
    }

    // ========== 文档更新 ==========

    @SimpleFunction(description = "更新文档。collection: 集合名, queryJson: 查询条件(必须), updateJson: 更新操作（如 {\"$set\":{\"age\":20}}）")
    public void UpdateDocs(String collection, String queryJson, String updateJson) {
        if (collection == null || collection.trim().isEmpty()) {
            reportError("UpdateDocs", -1, "集合名不能为空");
            return;
        }
        if (!validateConfig()) {
            return;
        }
        // A required filter stops a blank query from becoming a PATCH on the whole collection;
        // only emptiness is checked, so {} still passes.
        if (queryJson == null || queryJson.trim().isEmpty()) {
            reportError("UpdateDocs", -1, "查询条件不能为空，以防止误更新全部文档");
            return;
        }
        if (updateJson == null || updateJson.trim().isEmpty()) {
            reportError("UpdateDocs", -1, "更新数据不能为空");
            return;
        }
        try {
            // Only the update document is parsed locally and it must be a JSON object such as
            // {"$set":{"age":20}}, so an array is rejected here; the untrimmed text is parsed
            // while the trimmed text is what gets sent.
            new JSONObject(updateJson);
        } catch (Exception e) {
            reportError("UpdateDocs", -1, "更新数据JSON格式错误: " + e.getMessage());
            return;
        }
        final String finalCollection = collection.trim();
        final String finalQuery = queryJson.trim();
        final String finalBody = updateJson.trim();
        AsynchUtil.runAsynchronously(() -> {
            try {
                String url = getNoSqlBasePath() + "/collections/" + encodePathSegment(finalCollection) + "/documents";
                // Unlike QueryDocs, the filter is appended unconditionally because the checks
                // above guarantee it is non-empty.
                url = appendQueryParam(url, "filter", finalQuery);
                Log.d("CloudBase", "UpdateDocs URL: " + url);
                // The match condition travels in the query string and the update operators in the
                // PATCH body.
                executeRequest("PATCH", url, finalBody, "Update",
                        (responseCode, data, totalCount, affectedRows) ->
                                UpdateSuccess(responseCode, data));
            } catch (Exception e) {
                Log.e("CloudBase", "UpdateDocs error", e);
                reportError("UpdateDocs", -1, "更新失败: " + e.getMessage());
            }
        });
    }

    // ========== 文档删除 ==========

    @SimpleFunction(description = "删除单个文档。collection: 集合名, documentId: 文档ID")
    public void DeleteDoc(String collection, String documentId) {
        if (collection == null || collection.trim().isEmpty()) {
            reportError("DeleteDoc", -1, "集合名不能为空");
            return;
        }
        if (!validateConfig()) {
            return;
        }
        if (documentId == null || documentId.trim().isEmpty()) {
            reportError("DeleteDoc", -1, "文档ID不能为空");
            return;
        }
        final String finalCollection = collection.trim();
        final String finalDocId = documentId.trim();
        AsynchUtil.runAsynchronously(() -> {
            try {
                // Collection and document ID are encoded as separate path segments, so the ID
                // addresses one document directly with no filter.
                String url = getNoSqlBasePath() + "/collections/" + encodePathSegment(finalCollection)
                        + "/documents/" + encodePathSegment(finalDocId);
                Log.d("CloudBase", "DeleteDoc URL: " + url);
                executeRequest("DELETE", url, null, "Delete",
                        (responseCode, data, totalCount, affectedRows) ->
                                DeleteSuccess(responseCode, data));
            } catch (Exception e) {
                Log.e("CloudBase", "DeleteDoc error", e);
                reportError("DeleteDoc", -1, "删除失败: " + e.getMessage());
            }
        });
    }

    // ========== 文档计数 ==========

    @SimpleFunction(description = "统计文档数量。collection: 集合名, queryJson: 查询条件（可为空字符串统计全部）")
    public void CountDocs(String collection, String queryJson) {
        if (collection == null || collection.trim().isEmpty()) {
            reportError("CountDocs", -1, "集合名不能为空");
            return;
        }
        if (!validateConfig()) {
            return;
        }
        final String finalCollection = collection.trim();
        final String finalQuery = queryJson == null ? "" : queryJson.trim();
        AsynchUtil.runAsynchronously(() -> {
            try {
                String url = getNoSqlBasePath() + "/collections/" + encodePathSegment(finalCollection) + "/documents";
                // count=true is added before the optional filter on the same documents endpoint
                // QueryDocs uses.
                url = appendQueryParam(url, "count", "true");
                if (!finalQuery.isEmpty()) {
                    url = appendQueryParam(url, "filter", finalQuery);
                }
                Log.d("CloudBase", "CountDocs URL: " + url);
                // Counts reuse QuerySuccess, so a handler cannot tell a count from a query by the
                // event alone; the number follows the same callback-then-resolveTotalCount rule.
                executeRequest("GET", url, null, "Count",
                        (responseCode, data, totalCount, affectedRows) ->
                                QuerySuccess(responseCode, data, resolveTotalCount(data, totalCount)));
            } catch (Exception e) {
                Log.e("CloudBase", "CountDocs error", e);
                reportError("CountDocs", -1, "统计失败: " + e.getMessage());
            }
        });
    }

    // ========== 获取单个文档 ==========

    @SimpleFunction(description = "获取单个文档。collection: 集合名, documentId: 文档ID")
    public void GetDoc(String collection, String documentId) {
        if (collection == null || collection.trim().isEmpty()) {
            reportError("GetDoc", -1, "集合名不能为空");
            return;
        }
        if (!validateConfig()) {
            return;
        }
        if (documentId == null || documentId.trim().isEmpty()) {
            reportError("GetDoc", -1, "文档ID不能为空");
            return;
        }
        final String finalCollection = collection.trim();
        final String finalDocId = documentId.trim();
        AsynchUtil.runAsynchronously(() -> {
            try {
                String url = getNoSqlBasePath() + "/collections/" + encodePathSegment(finalCollection)
                        + "/documents/" + encodePathSegment(finalDocId);
                Log.d("CloudBase", "GetDoc URL: " + url);
                // A fixed totalCount of 1 is reported whatever the body holds, without calling
                // resolveTotalCount.
                executeRequest("GET", url, null, "Get",
                        (responseCode, data, totalCount, affectedRows) ->
                                QuerySuccess(responseCode, data, 1));
            } catch (Exception e) {
                Log.e("CloudBase", "GetDoc error", e);
                reportError("GetDoc", -1, "获取文档失败: " + e.getMessage());
            }
        });
    }

    // ========== 数量解析辅助 ==========

    private int resolveTotalCount(String data, int fallbackCount) {
        // A positive fallbackCount wins outright, e.g. 5 returns 5; zero or a negative value falls
        // through to parsing data.
        if (fallbackCount > 0) return fallbackCount;
        // Null or blank bodies count as zero.
        if (data == null || data.trim().isEmpty()) return 0;

        try {
            JSONObject json = new JSONObject(data.trim());

            // The first of these keys present at top level decides the result even when its value
            // is not numeric, where optInt yields 0; with {"total":3,"count":9} the answer is 3.
            final String[] topFields = {"total", "count", "totalCount", "TotalCount"};
            for (String f : topFields) {
                if (json.has(f)) return json.optInt(f, 0);
            }

            // Next a pager object is checked with its own key order, e.g.
            // {"pager":{"TotalCount":7}} gives 7.
            JSONObject pager = json.optJSONObject("pager");
            if (pager != null) {
                final String[] pagerFields = {"TotalCount", "total", "count"};
                for (String f : pagerFields) {
                    if (pager.has(f)) return pager.optInt(f, 0);
                }
            }

            // Then the length of the first named field holding an array, e.g. {"data":[{},{}]}
            // gives 2; a named key whose value is not an array is skipped.
            final String[] listFields = {
                    "data", "documents", "items", "docs", "records", "list", "results"
            };
            for (String f : listFields) {
                JSONArray arr = json.optJSONArray(f);
                if (arr != null) return arr.length();
            }

            // As a last resort any top-level array value counts, whichever one the key iterator
            // yields first.
            Iterator<String> keys = json.keys();
            while (keys.hasNext()) {
                Object val = json.opt(keys.next());
                if (val instanceof JSONArray) {
                    return ((JSONArray) val).length();
                }
            }

            // An object with no count key and no array value gives 0.
            return 0;
        } catch (Exception e) {
            // A body that is not a JSON object is tried as a bare array, so [1,2,3] gives 3;
            // anything else gives 0.
            try {
                JSONArray arr = new JSONArray(data.trim());
                return arr.length();
            } catch (Exception ignored) {
            }
            return 0;
        }
    }

    // ========== 设计器事件 ==========

    @SimpleEvent(description = "查询/统计成功。responseCode: HTTP响应码, data: 返回数据, totalCount: 文档数量")
    public void QuerySuccess(int responseCode, String data, int totalCount) {
        // Designer handlers are looked up by the event name string, so it must stay equal to the
        // method name if either is renamed.
        EventDispatcher.dispatchEvent(this, "QuerySuccess", responseCode, data, totalCount);
    }

    @SimpleEvent(description = "插入成功。responseCode: HTTP响应码, data: 插入结果数据")
    public void InsertSuccess(int responseCode, String data) {
        // Carries only the response code and body text from the insert callback.
        EventDispatcher.dispatchEvent(this, "InsertSuccess", responseCode, data);
    }

    @SimpleEvent(description = "更新成功。responseCode: HTTP响应码, data: 更新结果数据")
    public void UpdateSuccess(int responseCode, String data) {
        // Raised with the response code and body of the PATCH; affected-row counts are not passed
        // on.
        EventDispatcher.dispatchEvent(this, "UpdateSuccess", responseCode, data);
    }

    @SimpleEvent(description = "删除成功。responseCode: HTTP响应码, data: 删除结果数据")
    public void DeleteSuccess(int responseCode, String data) {
        // Raised for the single-document delete with the body as received.
        EventDispatcher.dispatchEvent(this, "DeleteSuccess", responseCode, data);
    }

    @SimpleEvent(description = "请求失败。operation: 操作名称, errorCode: 错误码, errorMessage: 错误信息")
    public void RequestFailed(String operation, int errorCode, String errorMessage) {
        // Its arguments have the same shape as the reportError calls above: an operation name such
        // as "QueryDocs", an error code (-1 for local checks) and a message.
        EventDispatcher.dispatchEvent(this, "RequestFailed", operation, errorCode, errorMessage);
    }
}
