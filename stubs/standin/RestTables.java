// Stand-in for the CloudBase gateway's REST tables (rdb, pgdb): the calls done on a real MariaDB or PostgreSQL.
package standin;

import java.sql.Connection;
import java.sql.Driver;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Turns a table call (GET query, POST insert, PATCH update, DELETE) into SQL on the database:
 * filters {@code column=op.value} (eq, neq, gt, gte, lt, lte, like, ilike, in, is), {@code select}
 * (columns, or {@code count}), {@code order} ({@code column.asc|desc,...}), {@code limit},
 * {@code offset}. Names must be plain identifiers; every value goes in as a parameter. Replies
 * carry {@code Content-Range: first-last/total} (a query's total is {@code *}: not counted).
 */
final class RestTables {
  private final Driver driver;
  private final String url;
  private final String quote;

  private RestTables(Driver driver, String url, String quote) {
    this.driver = driver;
    this.url = url;
    this.quote = quote;
  }

  /** The database .ci/run and the README make: cloudbase, user cloudbase, password cloudbase. */
  static RestTables mariadb() {
    return new RestTables(new org.mariadb.jdbc.Driver(), "jdbc:mariadb://127.0.0.1:3306/cloudbase", "`");
  }

  static RestTables postgres() {
    // unspecified: a value sent as text takes the column's type, as the gateway's do
    return new RestTables(new org.postgresql.Driver(), "jdbc:postgresql://127.0.0.1:5432/cloudbase?stringtype=unspecified", "\"");
  }

  private Connection connect() throws SQLException {
    Properties login = new Properties();
    login.setProperty("user", "cloudbase");
    login.setProperty("password", "cloudbase");
    return driver.connect(url, login);
  }

  /** Runs statements as they are (the console's part: making tables). */
  void sql(String... statements) throws SQLException {
    try (Connection db = connect()) {
      for (String statement : statements) {
        db.createStatement().execute(statement);
      }
    }
  }

  CloudBaseGateway.Reply handle(String method, String table, List<String[]> query, String body) {
    try (Connection db = connect()) {
      List<Object> params = new ArrayList<>();
      switch (method) {
        case "GET":
          return select(db, table, query);
        case "POST":
          return written(201, insert(db, table, body));
        case "PATCH": {
          JSONObject row = new JSONObject(body);
          StringBuilder sql = new StringBuilder("UPDATE ").append(name(table)).append(" SET ");
          for (Iterator<String> keys = row.keys(); keys.hasNext(); ) {
            String column = keys.next();
            sql.append(name(column)).append(" = ?").append(keys.hasNext() ? ", " : "");
            params.add(value(row.get(column)));
          }
          return written(204, run(db, sql.append(where(query, params)).toString(), params));
        }
        case "DELETE":
          return written(204, run(db, "DELETE FROM " + name(table) + where(query, params), params));
        default:
          return CloudBaseGateway.Reply.error(405, "METHOD_NOT_ALLOWED", method + " is not allowed");
      }
    } catch (SQLException e) {
      return CloudBaseGateway.Reply.error(400, e.getSQLState(), e.getMessage());
    } catch (JSONException | IllegalArgumentException e) {
      return CloudBaseGateway.Reply.error(400, "INVALID_REQUEST", e.getMessage());
    }
  }

  private CloudBaseGateway.Reply select(Connection db, String table, List<String[]> query)
      throws SQLException {
    List<Object> params = new ArrayList<>();
    String columns = "*";
    String order = "";
    long limit = -1;
    long offset = 0;
    for (String[] pair : query) {
      if (pair[0].equals("select")) {
        columns = pair[1].equals("count") ? "COUNT(*) AS count" : names(pair[1]);
      } else if (pair[0].equals("order")) {
        order = order(pair[1]);
      } else if (pair[0].equals("limit")) {
        limit = Long.parseLong(pair[1]);
      } else if (pair[0].equals("offset")) {
        offset = Long.parseLong(pair[1]);
      }
    }
    StringBuilder sql = new StringBuilder("SELECT ").append(columns).append(" FROM ")
        .append(name(table)).append(where(query, params)).append(order);
    if (limit >= 0 || offset > 0) {
      sql.append(" LIMIT ? OFFSET ?");
      params.add(limit >= 0 ? limit : Long.MAX_VALUE);
      params.add(offset);
    }
    JSONArray rows = new JSONArray();
    try (PreparedStatement statement = prepare(db, sql.toString(), params);
        ResultSet result = statement.executeQuery()) {
      ResultSetMetaData meta = result.getMetaData();
      while (result.next()) {
        JSONObject row = new JSONObject();
        for (int i = 1; i <= meta.getColumnCount(); i++) {
          Object cell = result.getObject(i);
          try {
            row.put(meta.getColumnLabel(i), cell == null ? JSONObject.NULL
                : cell instanceof Number || cell instanceof Boolean ? cell : cell.toString());
          } catch (JSONException e) {
            throw new IllegalStateException(e);
          }
        }
        rows.put(row);
      }
    }
    String range = rows.length() == 0 ? "*/*" : offset + "-" + (offset + rows.length() - 1) + "/*";
    return new CloudBaseGateway.Reply(200, rows.toString(), range);
  }

  /** Inserts one object or each object of an array, in one transaction; returns the rows added. */
  private int insert(Connection db, String table, String body) throws SQLException, JSONException {
    JSONArray rows = body.trim().startsWith("[") ? new JSONArray(body) : new JSONArray().put(new JSONObject(body));
    db.setAutoCommit(false);
    int added = 0;
    for (int r = 0; r < rows.length(); r++) {
      JSONObject row = rows.getJSONObject(r);
      List<Object> params = new ArrayList<>();
      StringBuilder columns = new StringBuilder();
      StringBuilder marks = new StringBuilder();
      for (Iterator<String> keys = row.keys(); keys.hasNext(); ) {
        String column = keys.next();
        columns.append(columns.length() == 0 ? "" : ", ").append(name(column));
        marks.append(marks.length() == 0 ? "?" : ", ?");
        params.add(value(row.get(column)));
      }
      added += run(db, "INSERT INTO " + name(table) + " (" + columns + ") VALUES (" + marks + ")", params);
    }
    db.commit();
    return added;
  }

  private static CloudBaseGateway.Reply written(int status, int rows) {
    return new CloudBaseGateway.Reply(status, "", rows == 0 ? "*/0" : "0-" + (rows - 1) + "/" + rows);
  }

  private static int run(Connection db, String sql, List<Object> params) throws SQLException {
    try (PreparedStatement statement = prepare(db, sql, params)) {
      return statement.executeUpdate();
    }
  }

  private static PreparedStatement prepare(Connection db, String sql, List<Object> params)
      throws SQLException {
    PreparedStatement statement = db.prepareStatement(sql);
    for (int i = 0; i < params.size(); i++) {
      statement.setObject(i + 1, params.get(i));
    }
    return statement;
  }

  /** The filters of the query string (every key that is not select/order/limit/offset). */
  private String where(List<String[]> query, List<Object> params) {
    StringBuilder sql = new StringBuilder();
    for (String[] pair : query) {
      if (pair[0].matches("select|order|limit|offset")) {
        continue;
      }
      int dot = pair[1].indexOf('.');
      if (dot < 0) {
        throw new IllegalArgumentException("filter " + pair[0] + " needs operator.value");
      }
      String op = pair[1].substring(0, dot);
      String operand = pair[1].substring(dot + 1);
      String column = name(pair[0]);
      sql.append(sql.length() == 0 ? " WHERE " : " AND ");
      switch (op) {
        case "eq": case "neq": case "gt": case "gte": case "lt": case "lte":
          String[] ops = {"eq", "=", "neq", "<>", "gt", ">", "gte", ">=", "lt", "<", "lte", "<="};
          for (int i = 0; i < ops.length; i += 2) {
            if (ops[i].equals(op)) {
              sql.append(column).append(' ').append(ops[i + 1]).append(" ?");
            }
          }
          params.add(operand);
          break;
        case "like":
          sql.append(column).append(" LIKE ?");
          params.add(operand.replace('*', '%'));
          break;
        case "ilike":
          sql.append("LOWER(").append(column).append(") LIKE LOWER(?)");
          params.add(operand.replace('*', '%'));
          break;
        case "in": {
          if (!operand.startsWith("(") || !operand.endsWith(")")) {
            throw new IllegalArgumentException("in needs (a,b,...)");
          }
          String[] items = operand.substring(1, operand.length() - 1).split(",");
          sql.append(column).append(" IN (");
          for (int i = 0; i < items.length; i++) {
            sql.append(i == 0 ? "?" : ", ?");
            params.add(items[i].trim());
          }
          sql.append(')');
          break;
        }
        case "is":
          if (!operand.matches("null|true|false")) {
            throw new IllegalArgumentException("is takes null, true or false");
          }
          sql.append(column).append(" IS ").append(operand.toUpperCase());
          break;
        default:
          throw new IllegalArgumentException("unknown operator " + op);
      }
    }
    return sql.toString();
  }

  private String order(String order) {
    StringBuilder sql = new StringBuilder();
    for (String term : order.split(",")) {
      String[] parts = term.trim().split("\\.");
      if (parts.length > 2 || (parts.length == 2 && !parts[1].matches("asc|desc"))) {
        throw new IllegalArgumentException("order takes column.asc or column.desc");
      }
      sql.append(sql.length() == 0 ? " ORDER BY " : ", ").append(name(parts[0]))
          .append(parts.length == 2 ? " " + parts[1].toUpperCase() : "");
    }
    return sql.toString();
  }

  private String names(String select) {
    StringBuilder sql = new StringBuilder();
    for (String column : select.split(",")) {
      sql.append(sql.length() == 0 ? "" : ", ").append(column.trim().equals("*") ? "*" : name(column.trim()));
    }
    return sql.toString();
  }

  private String name(String identifier) {
    if (!identifier.matches("[A-Za-z_][A-Za-z0-9_]*")) {
      throw new IllegalArgumentException("not a plain name: " + identifier);
    }
    return quote + identifier + quote;
  }

  private static Object value(Object json) {
    return json == JSONObject.NULL ? null
        : json instanceof JSONObject || json instanceof JSONArray ? json.toString() : json;
  }
}
