// Stand-in for lorvemex's servers: the config and script host (config.js, wrap.js) and the
// metrics host (POST /werror), one HTTP server on 127.0.0.1 on a free port. It serves the files
// it holds by path, answers 404 for others, and keeps each werror body it receives. A test starts
// it with LorvemexServer.start() and points the SDK at base(): the system property
// lorvemex.cdnBaseUrl for the config host, the config's own keys for the script and metrics hosts.
package com.lorvemex.host;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public final class LorvemexServer implements AutoCloseable {
  private final HttpServer server;
  private final Map<String, String> files = new ConcurrentHashMap<>();
  private final List<String> requests = new CopyOnWriteArrayList<>();
  private final List<String> werrors = new CopyOnWriteArrayList<>();

  private LorvemexServer() throws IOException {
    server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
    server.createContext("/", this::handle);
    server.start();
  }

  public static LorvemexServer start() throws IOException {
    return new LorvemexServer();
  }

  public String base() {
    return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
  }

  /** Serves body at path, e.g. "/sdk/5.0.4/000000000000/wrap.js". */
  public void put(String path, String body) {
    files.put(path, body);
  }

  /** Each request as "METHOD /path", in arrival order. */
  public List<String> requests() {
    return requests;
  }

  /** Each body POSTed to /werror. */
  public List<String> werrors() {
    return werrors;
  }

  private void handle(HttpExchange exchange) throws IOException {
    String method = exchange.getRequestMethod();
    String path = exchange.getRequestURI().getPath();
    byte[] body = exchange.getRequestBody().readAllBytes();
    requests.add(method + " " + path);
    String reply = null;
    if (method.equals("POST") && path.equals("/werror")) {
      werrors.add(new String(body, StandardCharsets.UTF_8));
      reply = "";
    } else if (method.equals("GET")) {
      reply = files.get(path);
    }
    byte[] out = (reply == null ? "not found" : reply).getBytes(StandardCharsets.UTF_8);
    exchange.sendResponseHeaders(reply == null ? 404 : 200, out.length == 0 ? -1 : out.length);
    try (OutputStream os = exchange.getResponseBody()) {
      os.write(out);
    }
  }

  @Override
  public void close() {
    server.stop(0);
  }
}
