// Stand-in for cloud function HTTP triggers (Huawei AppGallery Connect): a function's code is the user's and can't be had.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import org.json.JSONObject;

/**
 * Serves POST {prefix}/{function} for the functions it was given: each one answers 200 with what
 * it received, {"function", "body" (the JSON sent), "apiKey" (x-api-key), "token" (the bearer
 * token)}. Another function name gets 404, another method 405, a body that is not JSON 400.
 */
public final class FunctionTriggerServer {
  private final HttpServer server;
  private final Set<String> functions;
  private final ExecutorService executor = Executors.newCachedThreadPool(r -> {
    Thread thread = new Thread(r, "FunctionTriggerServer");
    thread.setDaemon(true);
    return thread;
  });

  /** Serves HTTP on 127.0.0.1 (port 0 picks a free one). */
  public FunctionTriggerServer(int port, String... functions) throws IOException {
    this.functions = new HashSet<>(Arrays.asList(functions));
    server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
    server.setExecutor(executor);
    server.createContext("/", this::handle);
    server.start();
  }

  public int port() {
    return server.getAddress().getPort();
  }

  public void stop() {
    server.stop(0);
    executor.shutdownNow();
  }

  private void handle(HttpExchange exchange) throws IOException {
    try {
      String path = exchange.getRequestURI().getPath();
      String name = path.substring(path.lastIndexOf('/') + 1);
      if (!functions.contains(name)) {
        send(exchange, 404, "{\"message\":" + JSONObject.quote("function not found: " + name) + "}");
        return;
      }
      if (!"POST".equals(exchange.getRequestMethod())) {
        send(exchange, 405, "{\"message\":\"POST only\"}");
        return;
      }
      Object body;
      try (InputStream in = exchange.getRequestBody()) {
        body = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
      } catch (Exception e) {
        send(exchange, 400, "{\"message\":\"body is not a JSON object\"}");
        return;
      }
      String auth = exchange.getRequestHeaders().getFirst("Authorization");
      String apiKey = exchange.getRequestHeaders().getFirst("x-api-key");
      // No function code runs here; the stub only echoes what it was sent, whereas a real trigger
      // replies with whatever the user's function returns.
      JSONObject reply = new JSONObject().put("function", name).put("body", body)
          .put("apiKey", apiKey == null ? "" : apiKey)
          .put("token", auth != null && auth.startsWith("Bearer ") ? auth.substring(7) : "");
      send(exchange, 200, reply.toString());
    } catch (Exception e) {
      send(exchange, 500, "{\"message\":\"" + e.getClass().getSimpleName() + "\"}");
    } finally {
      exchange.close();
    }
  }

  private static void send(HttpExchange exchange, int status, String body) throws IOException {
    byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
    exchange.getResponseHeaders().set("Content-Type", "application/json");
    exchange.sendResponseHeaders(status, bytes.length);
    try (OutputStream out = exchange.getResponseBody()) {
      out.write(bytes);
    }
  }

  /** java standin.FunctionTriggerServer PORT FUNCTION...: serves until stopped. */
  public static void main(String[] args) throws Exception {
    FunctionTriggerServer server = new FunctionTriggerServer(Integer.parseInt(args[0]),
        Arrays.copyOfRange(args, 1, args.length));
    System.out.println("function triggers on http://127.0.0.1:" + server.port() + "/<function>");
    Thread.currentThread().join();
  }
}
