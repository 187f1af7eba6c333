package com.google.appinventor.components.runtime;

import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.Map;

/** An HTTP server on 127.0.0.1 for one test: the bodies by path, 404 for any other path. */
final class LocalServer {
  private LocalServer() {
  }

  /** Starts serving and returns the base URL ("http://127.0.0.1:port/"). */
  static String start(Map<String, byte[]> bodies, HttpServer[] started) throws IOException {
    // Port 0 lets the system pick a free port, which is read back for the URL.
    HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    server.createContext("/", exchange -> {
      // The path without its leading slash is the key: "/a.png" looks up "a.png".
      byte[] body = bodies.get(exchange.getRequestURI().getPath().substring(1));
      // A length of -1 sends the 404 with no body.
      exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
      try (OutputStream out = exchange.getResponseBody()) {
        if (body != null) out.write(body);
      }
    });
    server.start();
    // Hands the server to the caller so it can be stopped later.
    started[0] = server;
    return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
  }
}
