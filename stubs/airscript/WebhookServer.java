// Stand-in for a Kingsoft Docs AirScript webhook running the WPS sheet "generic script"; the script can't be had.
package airscript;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * An HTTP server on this machine that keeps sheets in memory and answers the script's actions
 * (Context.argv.action): read, write, readRow, addRow, removeRow, readSheet, clear; a call without
 * an action runs the stand-in's own script, which returns its argv. Replies are
 * {"data":{"result":...},"error":""}; a wrong AirScript-Token header gets 401.
 * Start: java -cp target/classes:... airscript.WebhookServer PORT TOKEN
 */
public final class WebhookServer {
  private final String token;
  private final HttpServer server;
  /** Sheet name to rows (row 1 first) of cells; the first sheet is the current one. */
  private final Map<String, List<List<Object>>> sheets = new LinkedHashMap<>();

  public WebhookServer(int port, String token) throws IOException {
    this.token = token;
    // Sheets live only in this object's memory and start as one empty sheet, so every write is
    // lost when the process ends, unlike the hosted script, whose cells stay in the document.
    sheets.put("Sheet1", new ArrayList<List<Object>>());
    // This stub binds to the loopback address only, so just this machine can call it, unlike the
    // hosted webhook, which is reached over the internet.
    server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
    server.createContext("/", this::handle);
    server.start();
  }

  public static void main(String[] args) throws IOException {
    WebhookServer s = new WebhookServer(Integer.parseInt(args[0]), args[1]);
    System.out.println("AirScript webhook stand-in: " + s.url());
  }

  /** The webhook URL to give the component. */
  public String url() {
    return "http://127.0.0.1:" + server.getAddress().getPort() + "/api/v3/ide/file/local/script/1/sync_task";
  }

  /** Adds an empty sheet. */
  public synchronized void addSheet(String name) {
    sheets.put(name, new ArrayList<List<Object>>());
  }

  public void stop() {
    server.stop(0);
  }

  private void handle(HttpExchange ex) throws IOException {
    int status = 200;
    String reply;
    try {
      if (!"POST".equals(ex.getRequestMethod())) {
        status = 405;
        reply = new JSONObject().put("error", "POST only").toString();
      } else if (!token.equals(ex.getRequestHeaders().getFirst("AirScript-Token"))) {
        status = 401;
        reply = new JSONObject().put("error", "invalid token").toString();
      } else {
        JSONObject argv = new JSONObject(read(ex.getRequestBody()))
            .getJSONObject("Context").optJSONObject("argv");
        try {
          Object result = run(argv == null ? new JSONObject() : argv);
          reply = new JSONObject().put("error", "").put("data",
              new JSONObject().put("result", result == null ? JSONObject.NULL : result)).toString();
        } catch (IllegalArgumentException e) {
          reply = new JSONObject().put("data", new JSONObject()).put("error", "ScriptError")
              .put("error_details", new JSONObject().put("msg", e.getMessage())).toString();
        }
      }
    } catch (JSONException e) {
      status = 400;
      reply = "{\"error\":\"bad request body\"}";
    }
    byte[] out = reply.getBytes(StandardCharsets.UTF_8);
    ex.getResponseHeaders().set("Content-Type", "application/json");
    ex.sendResponseHeaders(status, out.length);
    try (OutputStream o = ex.getResponseBody()) {
      o.write(out);
    }
  }

  private static String read(InputStream in) throws IOException {
    ByteArrayOutputStream buf = new ByteArrayOutputStream();
    byte[] b = new byte[8192];
    int n;
    while ((n = in.read(b)) > 0) buf.write(b, 0, n);
    return buf.toString("UTF-8");
  }

  private synchronized Object run(JSONObject argv) throws JSONException {
    if (!argv.has("action")) return argv;   // the stand-in's own script: returns its argv
    String action = argv.getString("action");
    List<List<Object>> sheet = sheet(argv.optString("sheet", ""));
    switch (action) {
      case "read": {
        int[] r = range(argv.getString("range"));
        if (r[0] == r[2] && r[1] == r[3]) return cell(sheet, r[0], r[1]);
        return grid(sheet, r[0], r[1], r[2], r[3]);
      }
      case "write": {
        int[] r = range(argv.getString("range"));
        Object values = argv.get("values");
        JSONArray rows = values instanceof JSONArray ? (JSONArray) values
            : new JSONArray().put(new JSONArray().put(values));
        for (int i = 0; i < rows.length(); i++) {
          JSONArray row = rows.getJSONArray(i);
          for (int c = 0; c < row.length(); c++) set(sheet, r[0] + i, r[1] + c, row.get(c));
        }
        return null;
      }
      case "readRow": {
        int row = argv.getInt("row");
        return grid(sheet, row, 1, row, width(sheet));
      }
      case "addRow": {
        int row = sheet.size() + 1;
        JSONArray cells = argv.getJSONArray("values").getJSONArray(0);
        for (int c = 0; c < cells.length(); c++) set(sheet, row, c + 1, cells.get(c));
        return row;
      }
      case "removeRow": {
        int row = argv.getInt("row");
        if (row >= 1 && row <= sheet.size()) sheet.remove(row - 1);
        return null;
      }
      case "readSheet":
        return grid(sheet, 1, 1, sheet.size(), width(sheet));
      case "clear": {
        int[] r = range(argv.getString("range"));
        for (int i = r[0]; i <= r[2]; i++) {
          for (int c = r[1]; c <= r[3]; c++) {
            if (i <= sheet.size() && c <= sheet.get(i - 1).size()) sheet.get(i - 1).set(c - 1, "");
          }
        }
        return null;
      }
      default:
        throw new IllegalArgumentException("unknown action " + action);
    }
  }

  private List<List<Object>> sheet(String name) {
    if (name.isEmpty()) return sheets.values().iterator().next();
    List<List<Object>> sheet = sheets.get(name);
    if (sheet == null) throw new IllegalArgumentException("no sheet named " + name);
    return sheet;
  }

  private static int width(List<List<Object>> sheet) {
    int w = 0;
    for (List<Object> row : sheet) w = Math.max(w, row.size());
    return w;
  }

  private static Object cell(List<List<Object>> sheet, int row, int col) {
    if (row > sheet.size() || col > sheet.get(row - 1).size()) return "";
    return sheet.get(row - 1).get(col - 1);
  }

  private static JSONArray grid(List<List<Object>> sheet, int r1, int c1, int r2, int c2) {
    JSONArray rows = new JSONArray();
    for (int r = r1; r <= r2; r++) {
      JSONArray row = new JSONArray();
      for (int c = c1; c <= c2; c++) row.put(cell(sheet, r, c));
      rows.put(row);
    }
    return rows;
  }

  private static void set(List<List<Object>> sheet, int row, int col, Object value) {
    while (sheet.size() < row) sheet.add(new ArrayList<Object>());
    List<Object> cells = sheet.get(row - 1);
    while (cells.size() < col) cells.add("");
    cells.set(col - 1, value);
  }

  /** "B2" or "B2:C4" as {row1, col1, row2, col2}. */
  private static int[] range(String ref) {
    String[] parts = ref.trim().toUpperCase().replace("$", "").split(":");
    int[] a = cellRef(parts[0]);
    int[] b = parts.length > 1 ? cellRef(parts[1]) : a;
    return new int[] {Math.min(a[0], b[0]), Math.min(a[1], b[1]), Math.max(a[0], b[0]),
        Math.max(a[1], b[1])};
  }

  private static int[] cellRef(String ref) {
    int i = 0;
    int col = 0;
    while (i < ref.length() && ref.charAt(i) >= 'A' && ref.charAt(i) <= 'Z') {
      col = col * 26 + (ref.charAt(i++) - 'A' + 1);
    }
    try {
      int row = Integer.parseInt(ref.substring(i));
      if (col > 0 && row > 0) return new int[] {row, col};
    } catch (NumberFormatException e) {
      // falls through to the error below
    }
    throw new IllegalArgumentException("bad cell reference " + ref);
  }
}
