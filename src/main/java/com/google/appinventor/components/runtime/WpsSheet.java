/*
 * Reads and writes an online spreadsheet by posting JSON actions to a user-configured script
 * webhook and turning each reply into an App Inventor event. Every public method builds an Args
 * object, and send checks that webhookUrl and token are set before running a Request on a
 * background thread. Request.run posts {"Context":{"argv":...}} through transport or httpPost and
 * reduces the reply to a result or an error with parseResponse. It then reposts itself to the UI
 * thread, where deliver fires the event chosen by the request kind. The filter methods read the
 * whole sheet and match rows locally, and webhookUrl, token and transport are read on the
 * background thread when the post is made.
 */
package com.google.appinventor.components.runtime;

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
import com.google.appinventor.components.runtime.util.AsynchUtil;
import com.google.appinventor.components.runtime.util.JsonUtil;
import com.google.appinventor.components.runtime.util.YailDictionary;
import com.google.appinventor.components.runtime.util.YailList;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 金山文档在线表格（WPS 在线表格）组件。
 *
 * <p>通过脚本令牌调用金山文档里的通用脚本读写表格：</p>
 * <ol>
 *   <li>在金山文档表格里新建文档共享脚本，并粘贴「通用脚本」</li>
 *   <li>在脚本编辑器工具栏点「脚本令牌」创建令牌</li>
 *   <li>把脚本的 webhook 链接填到 WebhookUrl，脚本令牌填到 Token</li>
 * </ol>
 *
 * <p>方法与谷歌表格同名。每个方法都伴一个事件：调用后不会立刻出结果，而是请求完成后触发
 * （例如调 ReadCell，到「获得单元格数据」事件里才拿到值）。出错统一走「请求出错」事件。</p>
 */
@DesignerComponent(category = ComponentCategory.STORAGE,
    nonVisible = true,
    version = 1,
    description = "WPS在线表格：通过金山文档的脚本令牌读写在线表格（国内可用，替代谷歌表格）。"
        + "在金山文档表格里新建文档共享脚本并粘贴通用脚本，把 webhook 链接和脚本令牌填到组件属性即可。"
        + "方法和事件与谷歌表格同名。",
    helpUrl = "https://www.docs.example/reference/components/storage.html#WpsSheet",
    iconName = "images/wpsSheet.png")
@SimpleObject
@UsesPermissions(permissionNames = "android.permission.INTERNET")
public class WpsSheet extends AndroidNonvisibleComponent implements Component {

  private static final String LOG_TAG = "WpsSheet";

  // 请求超时（毫秒）。
  private static final int TIMEOUT_MS = 60000;

  // 请求种类：写到 Request.kind，deliver 按它触发事件。
  static final int READ_CELL = 1;
  static final int WRITE_CELL = 2;
  static final int READ_RANGE = 3;
  static final int WRITE_RANGE = 4;
  static final int READ_ROW = 5;
  static final int ADD_ROW = 6;
  static final int REMOVE_ROW = 7;
  static final int READ_SHEET = 8;
  static final int CLEAR_RANGE = 9;
  static final int FILTER_EXACT = 10;
  static final int FILTER_PARTIAL = 11;
  /**
   * RUN_SCRIPT is the only kind whose argv carries no built-in action key; the caller's dictionary
   * is sent as the whole argv.
   */
  static final int RUN_SCRIPT = 12;

  // 可替换的发送者。
  interface Transport {
    /**
     * Request.run casts element 0 to Integer and element 1 to String, so an implementation
     * returning other types ends in a ClassCastException, reported as a generic request error.
     */
    Object[] post(String webhookUrl, String token, String body) throws IOException;  // 返回 {status, text}
  }

  // null 时用直连 HTTP。
  Transport transport = null;

  /**
   * The setters trim these and never leave them null; they are read when the background post runs,
   * not when send is called.
   */
  private String webhookUrl = "";
  private String token = "";

  /**
   * Both fields start empty, so every method fails in send until WebhookUrl and Token are set.
   */
  public WpsSheet(ComponentContainer container) {
    super(container.$form());
  }

  // ---------- 组件属性 ----------

  @DesignerProperty(editorType = "string", defaultValue = "")
  @SimpleProperty(category = PropertyCategory.BEHAVIOR, description =
      "脚本的 webhook 链接：在金山文档脚本编辑器左侧脚本列表的「更多」菜单里复制，形如 "
          + "https://www.kdocs.cn/api/v3/ide/file/…/script/…/sync_task")
  public void WebhookUrl(String url) {
    // Mapping null to empty text keeps the isEmpty checks in send from throwing.
    webhookUrl = (url == null) ? "" : url.trim();
  }

  @SimpleProperty
  public String WebhookUrl() {
    return webhookUrl;
  }

  @DesignerProperty(editorType = "string", defaultValue = "")
  @SimpleProperty(category = PropertyCategory.BEHAVIOR, description =
      "脚本令牌：在金山文档脚本编辑器工具栏点「脚本令牌」创建（需实名认证，默认 180 天到期，可延期）。")
  public void Token(String value) {
    token = (value == null) ? "" : value.trim();
  }

  @SimpleProperty
  public String Token() {
    return token;
  }

  // ---------- 方法 ----------

  @SimpleFunction(description = "读取一个单元格（如 A1），完成后触发「获得单元格数据」。"
      + "工作表名为空时用当前工作表。")
  public void ReadCell(String sheetName, String cellReference) {
    // deliver reduces whatever grid comes back to its first cell.
    send(READ_CELL, "ReadCell",
        argv("read", sheetName).put("range", cellReference));
  }

  @SimpleFunction(description = "写入一个单元格（如 A1），完成后触发「单元格写入完成」。")
  public void WriteCell(String sheetName, String cellReference, Object data) {
    // The single value goes through cellValue, so a number like 3.0 is sent as 3 and any
    // non-number as its text.
    send(WRITE_CELL, "WriteCell",
        argv("write", sheetName).put("range", cellReference).put("values", cellValue(data)));
  }

  @SimpleFunction(description = "读取一个区域（如 A1:C5），完成后触发「获得区域数据」，"
      + "数据是列表的列表（每行一个列表）。")
  public void ReadRange(String sheetName, String rangeReference) {
    send(READ_RANGE, "ReadRange",
        argv("read", sheetName).put("range", rangeReference));
  }

  @SimpleFunction(description = "把列表的列表（每行一个列表）写到区域，完成后触发「区域写入完成」。"
      + "区域可以只写左上角单元格（如 A2），会按数据的行数和列数自动扩展；"
      + "行长短不一时用空文本补齐。")
  public void WriteRange(String sheetName, String rangeReference, YailList data) {
    // grid pads short rows, so every row here has the same width, which expandRange and the scalar
    // check below rely on.
    JSONArray values = grid(data);
    if (values == null) {
      ErrorOccurred("WriteRange: 数据必须是列表的列表（每行一个列表）");
      return;
    }
    // 只写左上角时按数据形状自动扩展。
    String range = expandRange(rangeReference, values);
    if (range == null) {
      ErrorOccurred("WriteRange: 区域「" + rangeReference + "」不是有效的单元格地址");
      return;
    }
    // 单格单值直接写标量。
    Object wire = (values.length() == 1 && values.optJSONArray(0).length() == 1)
        ? values.optJSONArray(0).opt(0) : values;
    send(WRITE_RANGE, "WriteRange", argv("write", sheetName).put("range", range).put("values", wire));
  }

  @SimpleFunction(description = "读取第几行（从 1 开始），完成后触发「获得行数据」。")
  public void ReadRow(String sheetName, int rowNumber) {
    // The row number is not checked locally; a bad value is left for the script to reject.
    send(READ_ROW, "ReadRow",
        argv("readRow", sheetName).put("row", rowNumber));
  }

  @SimpleFunction(description = "在已有数据的最后一行之后追加一行，完成后触发「行追加完成」并给出新行的行号。")
  public void AddRow(String sheetName, YailList data) {
    JSONArray row = new JSONArray();
    for (Object o : data.toArray()) {
      row.put(cellValue(o));
    }
    if (row.length() == 0) {
      ErrorOccurred("AddRow: 数据列表是空的");
      return;
    }
    // The row is wrapped as a one-row 2D array, and lastCol names its last column, e.g. 3 values
    // give "C". deliver expects the reply to be a number, the new row's index.
    send(ADD_ROW, "AddRow",
        argv("addRow", sheetName).put("values", new JSONArray().put(row))
            .put("lastCol", columnName(row.length())));
  }

  @SimpleFunction(description = "删除第几行（从 1 开始），下面的行上移，完成后触发「行删除完成」。")
  public void RemoveRow(String sheetName, int rowNumber) {
    send(REMOVE_ROW, "RemoveRow",
        argv("removeRow", sheetName).put("row", rowNumber));
  }

  @SimpleFunction(description = "读取整个工作表（从 A1 到有数据的最后一行、最后一列），"
      + "完成后触发「获得工作表数据」。")
  public void ReadSheet(String sheetName) {
    // No range is sent; the whole sheet comes back and is delivered unchanged.
    send(READ_SHEET, "ReadSheet", argv("readSheet", sheetName));
  }

  @SimpleFunction(description = "清空一个区域的内容（保留格式），完成后触发「区域清空完成」。")
  public void ClearRange(String sheetName, String rangeReference) {
    send(CLEAR_RANGE, "ClearRange",
        argv("clear", sheetName).put("range", rangeReference));
  }

  @SimpleFunction(description = "读取整个工作表，找出第几列（从 1 开始）等于给定值的行，"
      + "完成后触发「获得筛选结果」。区分大小写。")
  public void ReadWithExactFilter(String sheetName, int colID, String value) {
    // send has already queued the request when these fields are set; they are read only in
    // deliver, which runs as a task posted to the UI thread. A null request means send already
    // reported an error.
    Request r = send(FILTER_EXACT, "ReadWithExactFilter", argv("readSheet", sheetName));
    if (r != null) {
      r.filterCol = colID;
      r.filterValue = value;
    }
  }

  @SimpleFunction(description = "读取整个工作表，找出第几列（从 1 开始）包含给定文本的行，"
      + "完成后触发「获得筛选结果」。区分大小写。")
  public void ReadWithPartialFilter(String sheetName, int colID, String value) {
    Request r = send(FILTER_PARTIAL, "ReadWithPartialFilter", argv("readSheet", sheetName));
    if (r != null) {
      r.filterCol = colID;
      r.filterValue = value;
    }
  }

  @SimpleFunction(description = "运行你自己写的 AirScript 脚本：参数字典在脚本里用 Context.argv 读取"
      + "（如 Context.argv.name），脚本 return 的值通过「获得脚本结果」返回"
      + "（对象变字典、数组变列表）。")
  public void RunScript(YailDictionary argv) {
    // With a null dictionary the script receives an empty argv.
    Args a = new Args();
    if (argv != null) {
      try {
        // The dictionary is converted by serializing it to JSON text and parsing that back as a
        // JSONObject.
        a.json = new JSONObject(JsonUtil.getJsonRepresentation(argv));
      } catch (JSONException e) {
        ErrorOccurred("RunScript: 参数无法转成 JSON：" + e.getMessage());
        return;
      }
    }
    send(RUN_SCRIPT, "RunScript", a);
  }

  // ---------- 事件 ----------

  @SimpleEvent(description = "读取单元格完成。")
  public void GotCellData(String cellData) {
    EventDispatcher.dispatchEvent(this, "GotCellData", cellData);
  }

  @SimpleEvent(description = "写入单元格完成。")
  public void FinishedWriteCell() {
    EventDispatcher.dispatchEvent(this, "FinishedWriteCell");
  }

  @SimpleEvent(description = "读取区域完成，数据是列表的列表（每行一个列表）。")
  public void GotRangeData(List<List<String>> rangeData) {
    EventDispatcher.dispatchEvent(this, "GotRangeData", rangeData);
  }

  @SimpleEvent(description = "写入区域完成。")
  public void FinishedWriteRange() {
    EventDispatcher.dispatchEvent(this, "FinishedWriteRange");
  }

  @SimpleEvent(description = "读取行完成。")
  public void GotRowData(List<String> rowDataList) {
    EventDispatcher.dispatchEvent(this, "GotRowData", rowDataList);
  }

  @SimpleEvent(description = "追加行完成，给出新行的行号。")
  public void FinishedAddRow(int rowNumber) {
    EventDispatcher.dispatchEvent(this, "FinishedAddRow", rowNumber);
  }

  @SimpleEvent(description = "删除行完成。")
  public void FinishedRemoveRow() {
    EventDispatcher.dispatchEvent(this, "FinishedRemoveRow");
  }

  @SimpleEvent(description = "读取工作表完成，数据是列表的列表（每行一个列表），第一个列表是第 1 行。")
  public void GotSheetData(List<List<String>> sheetData) {
    EventDispatcher.dispatchEvent(this, "GotSheetData", sheetData);
  }

  @SimpleEvent(description = "清空区域完成。")
  public void FinishedClearRange() {
    EventDispatcher.dispatchEvent(this, "FinishedClearRange");
  }

  @SimpleEvent(description = "筛选完成：returnRows 是匹配行的行号列表（从 1 开始，含标题行），"
      + "returnData 是这些行的数据。")
  public void GotFilterResult(List<Integer> returnRows, List<List<String>> returnData) {
    EventDispatcher.dispatchEvent(this, "GotFilterResult", returnRows, returnData);
  }

  @SimpleEvent(description = "自定义脚本运行完成，result 是脚本 return 的值"
      + "（没有 return 时为空文本）。")
  public void GotScriptResult(Object result) {
    EventDispatcher.dispatchEvent(this, "GotScriptResult", result);
  }

  @SimpleEvent(description = "请求出错（链接或令牌不对、网络不通、工作表不存在、脚本出错等），"
      + "errorMessage 是原因。没有处理这个事件时，错误会显示给用户。")
  public void ErrorOccurred(String errorMessage) {
    // Every error is logged. If no block handles the event, the form's error reporting shows it
    // with the fixed code 4711.
    Log.w(LOG_TAG, errorMessage);
    if (!EventDispatcher.dispatchEvent(this, "ErrorOccurred", errorMessage)) {
      form.dispatchErrorOccurredEvent(this, "ErrorOccurred", 4711, errorMessage);
    }
  }

  // ---------- 内部：请求会话 ----------

  /** 送往 webhook 的脚本参数（Context.argv）。 */
  static final class Args {
    /**
     * This object becomes the argv sent to the script; put adds keys to it in place.
     */
    JSONObject json = new JSONObject();

    /**
     * Returns this so calls can be chained. A value JSON rejects is simply missing from argv, and
     * no error event fires.
     */
    Args put(String key, Object value) {
      try {
        json.put(key, value);
      } catch (JSONException e) {
        // 无法放入 JSON 的值（如 NaN）被忽略。
      }
      return this;
    }
  }

  /** 一次往返的全部状态：先在后台线程发包，再在前台线程投递结果。 */
  final class Request implements Runnable {
    final int kind;
    final String method;    // 触发「请求出错」时作前缀
    final Args argv;

    /**
     * result and error are written on the background thread and read in deliver only after the
     * runOnUiThread handoff.
     */
    Object result;          // 脚本返回值，后台线程写
    String error;           // 后台线程写，非空即失败

    /**
     * Only the two filter kinds use filterCol and filterValue.
     */
    int filterCol;          // 筛选参数，发起线程写
    String filterValue;

    /**
     * The same Runnable serves both phases, and this flag picks which one run performs.
     */
    boolean delivering;     // false = 后台发包，true = 前台投递

    Request(int kind, String method, Args argv) {
      this.kind = kind;
      this.method = method;
      this.argv = argv;
    }

    @Override
    public void run() {
      if (delivering) {
        deliver(this);
        return;
      }
      try {
        // For ReadCell on sheet S1 at A1 the body is
        // {"Context":{"argv":{"action":"read","v":1,"sheet":"S1","range":"A1"}}}.
        String body = new JSONObject()
            .put("Context", new JSONObject().put("argv", argv.json))
            .toString();
        Object[] resp = (transport != null)
            ? transport.post(webhookUrl, token, body)
            : httpPost(webhookUrl, token, body);
        result = parseResponse((Integer) resp[0], (String) resp[1]);
      } catch (IOException e) {
        error = "网络请求失败：" + e.getMessage();
      } catch (JSONException e) {
        error = "返回内容无法解析：" + e.getMessage();
      } catch (IllegalStateException e) {
        // This catch must stay ahead of RuntimeException, its superclass; the message from
        // parseResponse is passed on unchanged.
        error = e.getMessage();   // 服务端或脚本报告的错误
      } catch (RuntimeException e) {
        error = "请求出错：" + e;
      }
      // Both the success and the failure paths reach here, so every request posts exactly one
      // delivery, with the flag set before the repost.
      delivering = true;
      form.runOnUiThread(this);   // 请求已完成，投递工作在前台线程跑
    }
  }

  // ---------- 内部：调用与投递 ----------

  private static Args argv(String action, String sheetName) {
    // Every built-in action carries "action" and a fixed "v" of 1.
    Args a = new Args().put("action", action).put("v", 1);
    // A blank or null sheet name leaves out the "sheet" key altogether.
    if (sheetName != null && !sheetName.trim().isEmpty()) {
      a.put("sheet", sheetName.trim());
    }
    return a;
  }

  private Request send(int kind, String method, Args argv) {
    // The URL is checked before the token, so only the first missing setting is reported.
    // Returning null tells the filter methods not to set their fields.
    if (webhookUrl.isEmpty()) {
      ErrorOccurred(method + ": 请先填写 WebhookUrl（在金山文档脚本编辑器里复制脚本的 webhook 链接）");
      return null;
    }
    if (token.isEmpty()) {
      ErrorOccurred(method + ": 请先填写 Token（在金山文档脚本编辑器工具栏点「脚本令牌」创建）");
      return null;
    }
    Request r = new Request(kind, method, argv);
    AsynchUtil.runAsynchronously(r);
    return r;
  }

  /** 在前台线程按请求种类触发结果事件，失败时触发「请求出错」。 */
  private void deliver(Request r) {
    // A failed request fires only ErrorOccurred, prefixed with the method name.
    if (r.error != null) {
      ErrorOccurred(r.method + ": " + r.error);
      return;
    }
    try {
      switch (r.kind) {
        case READ_CELL: {
          // toGrid returns one row for any non-array, but an empty array gives no rows and [[]]
          // gives an empty row; both cases become empty text.
          List<List<String>> g = toGrid(r.result);
          GotCellData(g.isEmpty() || g.get(0).isEmpty() ? "" : g.get(0).get(0));
          break;
        }
        case WRITE_CELL:
          FinishedWriteCell();
          break;
        case READ_RANGE:
          GotRangeData(toGrid(r.result));
          break;
        case WRITE_RANGE:
          FinishedWriteRange();
          break;
        case READ_ROW: {
          List<List<String>> g = toGrid(r.result);
          // Trailing empty cells are dropped, e.g. ["a","","b","",""] becomes ["a","","b"].
          GotRowData(g.isEmpty() ? new ArrayList<String>() : trimRight(g.get(0)));
          break;
        }
        case ADD_ROW:
          // A reply that is not a number, such as "" when the script returns nothing, throws
          // ClassCastException and ends in badShape.
          FinishedAddRow(((Number) r.result).intValue());
          break;
        case REMOVE_ROW:
          FinishedRemoveRow();
          break;
        case READ_SHEET:
          GotSheetData(toGrid(r.result));
          break;
        case CLEAR_RANGE:
          FinishedClearRange();
          break;
        case FILTER_EXACT:
        case FILTER_PARTIAL: {
          List<Integer> rows = new ArrayList<Integer>();
          List<List<String>> data = new ArrayList<List<String>>();
          List<List<String>> sheet = toGrid(r.result);
          // Row numbers are grid index plus 1, which matches sheet rows because readSheet starts
          // at A1. For example, with colID 2 and value "x", row ["a","x"] at index 0 is reported
          // as row 1. Rows too short for the column are skipped, and a colID below 1 matches
          // nothing.
          for (int i = 0; i < sheet.size(); i++) {
            List<String> row = sheet.get(i);
            if (r.filterCol < 1 || row.size() < r.filterCol) {
              continue;
            }
            String cell = row.get(r.filterCol - 1);
            if (r.kind == FILTER_EXACT ? cell.equals(r.filterValue) : cell.contains(r.filterValue)) {
              rows.add(i + 1);
              data.add(row);
            }
          }
          GotFilterResult(rows, data);
          break;
        }
        case RUN_SCRIPT:
          GotScriptResult(toYail(r.result));
          break;
        default:
          break;
      }
    } catch (ClassCastException e) {
      // 脚本返回的形状和结果事件要求的不符。
      badShape(r, e);
    } catch (JSONException e) {
      // toGrid throws this when a later element of a 2D reply is not an array, e.g. [[1],2].
      badShape(r, e);
    }
  }

  private void badShape(Request r, Exception e) {
    ErrorOccurred(r.method + ": 脚本返回的数据格式不对，请确认粘贴的是本站提供的通用脚本（"
        + e.getMessage() + "）");
  }

  // ---------- 内部：协议 ----------

  /**
   * 解析 webhook 响应。纯函数，返回脚本的 data.result（脚本没 return 时为空文本）。
   * 可能抛 JSONException（坏 JSON）或 IllegalStateException（令牌、HTTP 状态或脚本报错）。
   */
  static Object parseResponse(int status, String body) throws JSONException {
    // A body is parsed only if it starts with "{" after trimming; a malformed one that does throws
    // JSONException, reported as an unparsable reply.
    JSONObject json = (body != null && body.trim().startsWith("{"))
        ? new JSONObject(body) : null;

    // Status 401 or 403 is checked first, so an authorization failure is reported even when the
    // body is not JSON.
    if (status == 401 || status == 403) {
      String detail = (json != null) ? "：" + describeError(json) : "";
      throw new IllegalStateException("脚本令牌无效或已过期（令牌默认 180 天到期，"
          + "可在金山文档延期）" + detail);
    }
    if (json == null) {
      throw new IllegalStateException("服务器返回异常（HTTP " + status
          + "），请检查 WebhookUrl 是否复制完整");
    }
    // An error field in the JSON fails the call even when the HTTP status is 2xx.
    String err = describeError(json);
    if (!err.isEmpty()) {
      throw new IllegalStateException("脚本出错：" + err);
    }
    if (status < 200 || status >= 300) {
      throw new IllegalStateException("服务器返回异常（HTTP " + status + "）");
    }
    JSONObject data = json.optJSONObject("data");
    Object result = (data == null) ? null : data.opt("result");
    // A missing result, JSON null or the text "[Undefined]" are all turned into empty text.
    return (result == null || JSONObject.NULL.equals(result) || "[Undefined]".equals(result))
        ? "" : result;
  }

  private static String describeError(JSONObject json) {
    // For example, {"error":"E","error_details":{"msg":"m"}} gives "E（m）". Without "error" it
    // falls back to "msg" and then to "message", and the detail is not added when already
    // contained. Empty text means no error.
    String err = json.optString("error", "");
    JSONObject details = json.optJSONObject("error_details");
    String msg = (details == null) ? "" : details.optString("msg", "");
    if (err.isEmpty()) {
      err = json.optString("msg", json.optString("message", ""));
    }
    if (!msg.isEmpty() && !err.contains(msg)) {
      err = err + "（" + msg + "）";
    }
    return err;
  }

  private static Object[] httpPost(String url, String token, String body) throws IOException {
    HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
    try {
      // The connect timeout is 15000 ms (60000 / 4) and the read timeout is 60000 ms.
      conn.setConnectTimeout(TIMEOUT_MS / 4);
      conn.setReadTimeout(TIMEOUT_MS);
      conn.setRequestMethod("POST");
      conn.setDoOutput(true);
      conn.setRequestProperty("Content-Type", "application/json");
      // The token travels only in this header, never in the JSON body.
      conn.setRequestProperty("AirScript-Token", token);
      OutputStream out = conn.getOutputStream();
      try {
        out.write(body.getBytes("UTF-8"));
      } finally {
        out.close();
      }
      int code = conn.getResponseCode();
      // For codes of 400 and above the error stream is read, so parseResponse still sees a 401 or
      // script error body; if there is none, the body is empty text.
      InputStream in = (code >= 400) ? conn.getErrorStream() : conn.getInputStream();
      if (in == null) {
        return new Object[] {code, ""};
      }
      try {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        byte[] b = new byte[8192];
        int n;
        while ((n = in.read(b)) > 0) {
          buf.write(b, 0, n);
        }
        // The whole reply is buffered and decoded as UTF-8.
        return new Object[] {code, buf.toString("UTF-8")};
      } finally {
        in.close();
      }
    } finally {
      // disconnect runs whether the request succeeded or threw.
      conn.disconnect();
    }
  }

  // ---------- 内部：单元格值 ----------

  // 整数值的数字按整数发送，避免 1 被序列化成 1.0。
  static Object cellValue(Object o) {
    // For example, 2.0 becomes 2L and 2.5 stays 2.5. Whole values of 1e15 or more stay doubles,
    // because converting them to long could lose precision.
    if (o instanceof Number) {
      double d = ((Number) o).doubleValue();
      return (d == Math.rint(d) && Math.abs(d) < 1e15) ? (Object) Long.valueOf((long) d) : Double.valueOf(d);
    }
    return (o == null) ? "" : o.toString();
  }

  /** 把 YailList 的列表的列表转成 JSONArray 的 JSONArray；短行用空文本补齐。若形状不对或为空返回 null。 */
  static JSONArray grid(YailList data) {
    // The first pass checks that every row is a list and finds the widest one, so [[1,2],[3]]
    // becomes [[1,2],[3,""]].
    Object[] rows = data.toArray();
    int cols = 0;
    for (Object row : rows) {
      if (!(row instanceof YailList)) {
        return null;
      }
      cols = Math.max(cols, ((YailList) row).size());
    }
    // An empty list, or one whose rows are all empty, also gives null.
    if (rows.length == 0 || cols == 0) {
      return null;
    }
    JSONArray out = new JSONArray();
    for (Object row : rows) {
      JSONArray r = new JSONArray();
      Object[] cells = ((YailList) row).toArray();
      for (int c = 0; c < cols; c++) {
        r.put(c < cells.length ? cellValue(cells[c]) : "");
      }
      out.put(r);
    }
    return out;
  }

  /**
   * 按数据形状把左上角单元格（A2）补成完整范围（A2:B3）。
   * 已经是区域时只取左上角重新计算；单元格地址写坏就返回 null。
   */
  static String expandRange(String reference, JSONArray values) {
    // For example, "$b$2:D9" with 2 rows of 3 values is reduced to "B2", column 2 and row 2,
    // giving "B2:D3"; the given end cell is ignored.
    String start = (reference == null) ? "" : reference.trim().toUpperCase();
    int colon = start.indexOf(':');
    if (colon >= 0) {
      start = start.substring(0, colon);
    }
    start = start.replace("$", "");
    int i = 0;
    while (i < start.length() && start.charAt(i) >= 'A' && start.charAt(i) <= 'Z') {
      i++;
    }
    // Between one and three letters must be followed by a row number, so "A", "12" and "ABCD1" are
    // all rejected.
    if (i == 0 || i > 3 || i == start.length()) {
      return null;
    }
    int row;
    try {
      row = Integer.parseInt(start.substring(i));
    } catch (NumberFormatException e) {
      return null;
    }
    if (row < 1) {
      return null;
    }
    int col = 0;
    for (int k = 0; k < i; k++) {
      // Letters are read in base 26 with no zero digit, e.g. "AB" gives 1*26+2 = 28.
      col = col * 26 + (start.charAt(k) - 'A' + 1);
    }
    int rows = values.length();
    // All rows have the same width after grid pads them, so row 0 gives the column count.
    int cols = values.optJSONArray(0).length();
    return start + ":" + columnName(col + cols - 1) + (row + rows - 1);
  }

  /** 列号（从 1 开始）转列字母：1→A，26→Z，27→AA。 */
  static String columnName(int n) {
    StringBuilder sb = new StringBuilder();
    while (n > 0) {
      // For example, 28 gives m=1 ("B") and then n=1, m=0 ("A"), producing "AB". Zero or a
      // negative number gives empty text.
      int m = (n - 1) % 26;
      sb.insert(0, (char) ('A' + m));
      n = (n - 1) / 26;
    }
    return sb.toString();
  }

  /**
   * 把脚本返回值转成统一的 String 网格：二维数组按行转换，一维数组当成一行，
   * 其它值当成只有一个单元格的一行。
   */
  static List<List<String>> toGrid(Object result) throws JSONException {
    List<List<String>> out = new ArrayList<List<String>>();
    // Any non-array reply, including text, numbers and objects, becomes a single cell holding its
    // text.
    if (!(result instanceof JSONArray)) {
      List<String> row = new ArrayList<String>();
      row.add(cellText(result));
      out.add(row);
      return out;
    }
    JSONArray rows = (JSONArray) result;
    // Only the first element decides whether the array is flat. An empty array gives an empty
    // grid.
    boolean flat = rows.length() > 0 && !(rows.get(0) instanceof JSONArray);
    if (flat) {
      rows = new JSONArray().put(rows);   // 一维数组当成一行
    }
    for (int i = 0; i < rows.length(); i++) {
      JSONArray cells = rows.getJSONArray(i);
      List<String> row = new ArrayList<String>();
      for (int c = 0; c < cells.length(); c++) {
        row.add(cellText(cells.opt(c)));
      }
      out.add(row);
    }
    return out;
  }

  /** 单元格值转文本：空值为空文本，整数值的数字去掉多余的 .0。 */
  static String cellText(Object v) {
    // For example, 3.0 gives "3" and 2.5 gives "2.5"; any other value uses its toString text.
    if (v == null || JSONObject.NULL.equals(v)) {
      return "";
    }
    if (v instanceof Number) {
      double d = ((Number) v).doubleValue();
      return (d == Math.rint(d) && Math.abs(d) < 1e15)
          ? Long.toString((long) d) : Double.toString(d);
    }
    return v.toString();
  }

  /** 去掉行末尾的空单元格。 */
  private static List<String> trimRight(List<String> row) {
    int n = row.size();
    // The trimmed row is returned as a new list.
    while (n > 0 && row.get(n - 1).isEmpty()) {
      n--;
    }
    return new ArrayList<String>(row.subList(0, n));
  }

  /** 结果里的对象/数组转成 YailDictionary/YailList（嵌套的也转换），其它值原样返回。 */
  static Object toYail(Object result) throws JSONException {
    if (result instanceof JSONObject || result instanceof JSONArray) {
      // Objects and arrays are converted by serializing them and parsing the text with JsonUtil.
      // Text and numbers, such as the "" given when the script returns nothing, are passed through
      // unchanged.
      return JsonUtil.getObjectFromJson(result.toString(), true);
    }
    return result;
  }
}
