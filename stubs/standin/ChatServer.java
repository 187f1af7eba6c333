// Stand-in for the OpenAI-style chat model services (DeepSeek, Doubao/Ark, Kimi, Qwen), which can't be had here.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.Base64;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Serves POST .../chat/completions (whole or as server-sent events) and POST
 * .../images/generations under any path prefix, answering from the request: the reply is the last
 * user message given back (an image part as its type and size, a URL as the URL), the reasoning
 * names the requested effort, and a generated image is a solid square served at GET
 * /images/{n}.png. A request without a bearer key gets 401, one without a model 400, in the error
 * shape of those services.
 */
public final class ChatServer {
  private static final int CHUNK = 4; // code points per streamed piece

  private final HttpServer server;
  private final ExecutorService executor = Executors.newCachedThreadPool(r -> {
    Thread thread = new Thread(r, "ChatServer");
    thread.setDaemon(true);
    return thread;
  });
  private final AtomicInteger ids = new AtomicInteger();
  private final Map<String, byte[]> images = new ConcurrentHashMap<>();
  private volatile JSONObject lastRequest;

  /** Serves plain HTTP on 127.0.0.1 (port 0 picks a free one). */
  public static ChatServer http(int port) throws IOException {
    return new ChatServer(HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0));
  }

  /** Serves HTTPS on 127.0.0.1 with the key in a JKS keystore. */
  public static ChatServer https(int port, String keystore, String password) throws Exception {
    KeyStore store = KeyStore.getInstance("JKS");
    try (InputStream in = new FileInputStream(keystore)) {
      store.load(in, password.toCharArray());
    }
    KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
    keys.init(store, password.toCharArray());
    SSLContext tls = SSLContext.getInstance("TLS");
    tls.init(keys.getKeyManagers(), null, null);
    HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
    server.setHttpsConfigurator(new HttpsConfigurator(tls));
    return new ChatServer(server);
  }

  private ChatServer(HttpServer server) {
    this.server = server;
    server.setExecutor(executor);
    server.createContext("/", this::handle);
    server.start();
  }

  public int port() {
    return server.getAddress().getPort();
  }

  /** The body of the last chat or image request received. */
  public JSONObject lastRequest() {
    return lastRequest;
  }

  public void stop() {
    server.stop(0);
    executor.shutdownNow();
  }

  private void handle(HttpExchange exchange) throws IOException {
    try {
      String path = exchange.getRequestURI().getPath();
      String method = exchange.getRequestMethod();
      if ("GET".equals(method) && images.containsKey(path)) {
        exchange.getResponseHeaders().set("Content-Type", "image/png");
        send(exchange, 200, images.get(path));
        return;
      }
      boolean chat = path.endsWith("/chat/completions");
      if (!"POST".equals(method) || !(chat || path.endsWith("/images/generations"))) {
        error(exchange, 404, "not_found", "no such endpoint: " + method + " " + path);
        return;
      }
      String auth = exchange.getRequestHeaders().getFirst("Authorization");
      // Any non-blank key passes, unlike the real services, which answer a key they did not issue
      // with 401.
      if (auth == null || !auth.startsWith("Bearer ") || auth.substring(7).trim().isEmpty()) {
        error(exchange, 401, "authentication_error", "missing API key (Authorization: Bearer ...)");
        return;
      }
      JSONObject request;
      try (InputStream in = exchange.getRequestBody()) {
        request = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
      } catch (Exception e) {
        error(exchange, 400, "invalid_request_error", "body is not JSON: " + e.getMessage());
        return;
      }
      lastRequest = request;
      // Any non-empty model name is accepted, whereas the real services answer an unknown model
      // with an error.
      if (request.optString("model", "").isEmpty()) {
        error(exchange, 400, "invalid_request_error", "model is required");
        return;
      }
      if (chat) {
        chat(exchange, request);
      } else {
        image(exchange, request);
      }
    } catch (Exception e) {
      error(exchange, 500, "server_error", String.valueOf(e));
    } finally {
      exchange.close();
    }
  }

  private void chat(HttpExchange exchange, JSONObject request) throws Exception {
    JSONArray messages = request.optJSONArray("messages");
    JSONObject last = null;
    for (int i = 0; messages != null && i < messages.length(); i++) {
      JSONObject m = messages.optJSONObject(i);
      if (m != null && "user".equals(m.optString("role"))) last = m;
    }
    if (last == null) {
      error(exchange, 400, "invalid_request_error", "messages must hold a user message");
      return;
    }
    String answer = describe(last.get("content"));
    JSONObject thinking = request.optJSONObject("thinking");
    String reasoning = thinking != null && "enabled".equals(thinking.optString("type"))
        ? "effort " + request.optString("reasoning_effort", "default") + ": " + answer.length() + " chars to give back"
        : "";
    String id = "chatcmpl-" + ids.incrementAndGet();
    String model = request.getString("model");

    if (!request.optBoolean("stream", false)) {
      JSONObject message = new JSONObject().put("role", "assistant").put("content", answer);
      if (!reasoning.isEmpty()) message.put("reasoning_content", reasoning);
      // Unlike the real services, the reply has no created time and no usage counts, so code that
      // reads token usage finds none here.
      JSONObject reply = new JSONObject().put("id", id).put("object", "chat.completion")
          .put("model", model).put("choices", new JSONArray().put(new JSONObject()
              .put("index", 0).put("message", message).put("finish_reason", "stop")));
      exchange.getResponseHeaders().set("Content-Type", "application/json");
      send(exchange, 200, reply.toString().getBytes(StandardCharsets.UTF_8));
      return;
    }
    exchange.getResponseHeaders().set("Content-Type", "text/event-stream");
    exchange.sendResponseHeaders(200, 0);
    try (OutputStream out = exchange.getResponseBody()) {
      // No chunk carries the assistant role, which the real services send in the opening delta;
      // only reasoning, content and the closing finish reason arrive.
      for (String piece : pieces(reasoning)) {
        event(out, chunk(id, model, new JSONObject().put("reasoning_content", piece), null));
      }
      for (String piece : pieces(answer)) {
        event(out, chunk(id, model, new JSONObject().put("content", piece), null));
      }
      event(out, chunk(id, model, new JSONObject(), "stop"));
      out.write("data: [DONE]\n\n".getBytes(StandardCharsets.UTF_8));
    }
  }

  /** Text parts as they are; an image/video part as "[type, bytes]" for a data URL, else "[type url]". */
  private static String describe(Object content) {
    if (!(content instanceof JSONArray)) return String.valueOf(content);
    JSONArray parts = (JSONArray) content;
    StringBuilder text = new StringBuilder();
    for (int i = 0; i < parts.length(); i++) {
      JSONObject part = parts.optJSONObject(i);
      if (part == null) continue;
      String type = part.optString("type");
      if (text.length() > 0) text.append(' ');
      if ("text".equals(type)) {
        text.append(part.optString("text"));
        continue;
      }
      JSONObject media = part.optJSONObject(type);
      String url = media == null ? "" : media.optString("url");
      if (url.startsWith("data:") && url.contains(";base64,")) {
        int comma = url.indexOf(',');
        text.append('[').append(url, 5, url.indexOf(';')).append(", ")
            .append(Base64.getDecoder().decode(url.substring(comma + 1)).length).append(" bytes]");
      } else {
        text.append('[').append(type.replace("_url", "")).append(' ').append(url).append(']');
      }
    }
    return text.toString();
  }

  private static java.util.List<String> pieces(String text) {
    java.util.List<String> list = new java.util.ArrayList<>();
    int[] points = text.codePoints().toArray();
    for (int i = 0; i < points.length; i += CHUNK) {
      list.add(new String(points, i, Math.min(CHUNK, points.length - i)));
    }
    return list;
  }

  private static JSONObject chunk(String id, String model, JSONObject delta, String finish)
      throws Exception {
    return new JSONObject().put("id", id).put("object", "chat.completion.chunk").put("model", model)
        .put("choices", new JSONArray().put(new JSONObject().put("index", 0).put("delta", delta)
            .put("finish_reason", finish == null ? JSONObject.NULL : finish)));
  }

  private static void event(OutputStream out, JSONObject data) throws IOException {
    out.write(("data: " + data + "\n\n").getBytes(StandardCharsets.UTF_8));
    out.flush();
  }

  /** A solid square whose colour comes from the prompt and reference image, served from here. */
  private void image(HttpExchange exchange, JSONObject request) throws Exception {
    String prompt = request.optString("prompt", "");
    if (prompt.isEmpty()) {
      error(exchange, 400, "invalid_request_error", "prompt is required");
      return;
    }
    // The image is always 64x64 whatever size the request names, whereas the real services draw at
    // the requested size.
    BufferedImage square = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
    Graphics2D g = square.createGraphics();
    g.setColor(new Color((prompt + request.optString("image", "")).hashCode() & 0xffffff));
    g.fillRect(0, 0, 64, 64);
    g.dispose();
    ByteArrayOutputStream png = new ByteArrayOutputStream();
    ImageIO.write(square, "png", png);
    String path = "/images/" + ids.incrementAndGet() + ".png";
    images.put(path, png.toByteArray());

    boolean tls = server instanceof HttpsServer;
    String host = exchange.getRequestHeaders().getFirst("Host");
    String url = (tls ? "https://" : "http://") + host + path;
    JSONObject item = "url".equals(request.optString("response_format", "url"))
        ? new JSONObject().put("url", url)
        : new JSONObject().put("b64_json", Base64.getEncoder().encodeToString(png.toByteArray()));
    JSONObject reply = new JSONObject().put("model", request.getString("model"))
        .put("created", System.currentTimeMillis() / 1000)
        .put("data", new JSONArray().put(item.put("size", "64x64")));
    exchange.getResponseHeaders().set("Content-Type", "application/json");
    send(exchange, 200, reply.toString().getBytes(StandardCharsets.UTF_8));
  }

  private static void error(HttpExchange exchange, int status, String type, String message)
      throws IOException {
    String body;
    try {
      body = new JSONObject().put("error", new JSONObject().put("message", message)
          .put("type", type)).toString();
    } catch (Exception e) {
      body = "{}";
    }
    exchange.getResponseHeaders().set("Content-Type", "application/json");
    send(exchange, status, body.getBytes(StandardCharsets.UTF_8));
  }

  private static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
    exchange.sendResponseHeaders(status, body.length);
    try (OutputStream out = exchange.getResponseBody()) {
      out.write(body);
    }
  }

  /** java standin.ChatServer PORT [KEYSTORE.jks PASSWORD]: serves until stopped (HTTPS with a keystore). */
  public static void main(String[] args) throws Exception {
    int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
    ChatServer server = args.length > 2 ? https(port, args[1], args[2]) : http(port);
    System.out.println("chat stand-in on " + (args.length > 2 ? "https" : "http")
        + "://127.0.0.1:" + server.port());
    Thread.currentThread().join();
  }
}
