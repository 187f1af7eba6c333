// Stand-in for Tencent CloudBase's HTTP gateway (<env>.api[.intl].tcloudbasegateway.com), served on this machine.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.List;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import org.json.JSONObject;

/**
 * Serves, over HTTPS on 127.0.0.1:443 with the build's stand-in certificate, the gateway calls
 * the CloudBase components make: relational tables (rdb on MariaDB, pgdb on PostgreSQL), the
 * document database (documents kept here, in memory) and cloud functions. Every call needs an
 * {@code Authorization: Bearer <token>} header; errors come back as {"code":..,"message":..}.
 */
public final class CloudBaseGateway {
  private static final String DOCUMENTS = "/v1/database/instances/(default)/databases/(default)/collections/";
  private static final String FUNCTIONS = "/v1/functions/";

  /** A reply: HTTP status, body and, for tables, the Content-Range header (or null). */
  static final class Reply {
    final int status;
    final String body;
    final String contentRange;

    Reply(int status, String body, String contentRange) {
      this.status = status;
      this.body = body;
      this.contentRange = contentRange;
    }

    static Reply error(int status, String code, String message) {
      JSONObject error = new JSONObject();
      try {
        error.put("code", code).put("message", message);
      } catch (org.json.JSONException e) {
        throw new IllegalStateException(e);
      }
      return new Reply(status, error.toString(), null);
    }
  }

  private final HttpsServer server;
  private final RestTables rdb = RestTables.mariadb();
  private final RestTables pgdb = RestTables.postgres();
  private final DocumentStore documents = new DocumentStore();

  private CloudBaseGateway(String keystore) throws Exception {
    KeyStore keys = KeyStore.getInstance("JKS");
    try (InputStream in = new FileInputStream(keystore)) {
      keys.load(in, "changeit".toCharArray());
    }
    KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
    kmf.init(keys, "changeit".toCharArray());
    SSLContext tls = SSLContext.getInstance("TLS");
    tls.init(kmf.getKeyManagers(), null, null);
    server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 16);
    server.setHttpsConfigurator(new HttpsConfigurator(tls));
    server.createContext("/", this::serve);
  }

  /** Starts the gateway with the certificate the build made (target/tls/server.jks). */
  public static CloudBaseGateway start() throws Exception {
    CloudBaseGateway gateway = new CloudBaseGateway("target/tls/server.jks");
    gateway.server.start();
    return gateway;
  }

  /** Runs SQL statements on the database behind "rdb" or "pgdb", as the CloudBase console does. */
  public static void sql(String database, String... statements) throws Exception {
    ("pgdb".equals(database) ? RestTables.postgres() : RestTables.mariadb()).sql(statements);
  }

  public void stop() {
    server.stop(0);
  }

  public static void main(String[] args) throws Exception {
    start();
    System.out.println("CloudBase gateway stand-in on https://127.0.0.1:443 (Ctrl-C stops it)");
  }

  private void serve(HttpExchange exchange) {
    Reply reply;
    try {
      String auth = exchange.getRequestHeaders().getFirst("Authorization");
      String path = exchange.getRequestURI().getRawPath();
      String method = exchange.getRequestMethod();
      String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
      List<String[]> query = query(exchange.getRequestURI().getRawQuery());
      // Any non-empty token passes, where the real gateway rejects tokens it did not issue.
      if (auth == null || !auth.startsWith("Bearer ") || auth.substring(7).trim().isEmpty()) {
        reply = Reply.error(401, "INVALID_ACCESS_TOKEN", "Authorization: Bearer <token> is missing");
      } else if (path.startsWith("/v1/rdb/rest/")) {
        reply = rdb.handle(method, segment(path, "/v1/rdb/rest/".length()), query, body);
      } else if (path.startsWith("/v1/pgdb/rest/")) {
        reply = pgdb.handle(method, segment(path, "/v1/pgdb/rest/".length()), query, body);
      } else if (path.startsWith(DOCUMENTS)) {
        String[] rest = path.substring(DOCUMENTS.length()).split("/", -1);
        if (rest.length < 2 || rest.length > 3 || !"documents".equals(rest[1])) {
          reply = Reply.error(404, "NOT_FOUND", "no such path: " + path);
        } else {
          reply = documents.handle(method, decode(rest[0]), rest.length == 3 ? decode(rest[2]) : null,
              query, body);
        }
      } else if (path.startsWith(FUNCTIONS) && path.length() > FUNCTIONS.length()) {
        // A cloud function's code is its user's: this one returns the event it was called with.
        reply = "POST".equals(method) ? new Reply(200, body, null)
            : Reply.error(405, "METHOD_NOT_ALLOWED", method + " is not allowed");
      } else {
        reply = Reply.error(404, "NOT_FOUND", "no such path: " + path);
      }
    } catch (Exception e) {
      reply = Reply.error(500, "INTERNAL_ERROR", String.valueOf(e));
    }
    try {
      byte[] bytes = reply.body.getBytes(StandardCharsets.UTF_8);
      exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
      if (reply.contentRange != null) {
        exchange.getResponseHeaders().set("Content-Range", reply.contentRange);
      }
      exchange.sendResponseHeaders(reply.status, reply.status == 204 ? -1 : bytes.length);
      if (reply.status != 204) {
        try (OutputStream out = exchange.getResponseBody()) {
          out.write(bytes);
        }
      }
    } catch (Exception e) {
      // the client went away
    } finally {
      exchange.close();
    }
  }

  private static String segment(String path, int start) {
    return decode(path.substring(start));
  }

  private static String decode(String text) {
    return URLDecoder.decode(text.replace("+", "%2B"), StandardCharsets.UTF_8);
  }

  /** The query string's key=value pairs, in order, decoded as the components encode them. */
  private static List<String[]> query(String raw) {
    List<String[]> pairs = new ArrayList<>();
    if (raw == null || raw.isEmpty()) {
      return pairs;
    }
    for (String pair : raw.split("&")) {
      int eq = pair.indexOf('=');
      String key = eq < 0 ? pair : pair.substring(0, eq);
      String value = eq < 0 ? "" : pair.substring(eq + 1);
      pairs.add(new String[] {URLDecoder.decode(key, StandardCharsets.UTF_8),
          URLDecoder.decode(value, StandardCharsets.UTF_8)});
    }
    return pairs;
  }
}
