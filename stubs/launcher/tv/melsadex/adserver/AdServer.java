// Stand-in for the melsadex ad server (an ad service, not rebuilt), on 127.0.0.1 at a free port.
// It answers `GET /ad?placementId=<id>&index=<n>` from the placement id it receives: a placement
// of its inventory gets that placement's video asset, numbered in the order ads are served; any
// other placement gets no ad. Every answer carries one "ad slot visible" pixel on this server,
// `/pixel?placementId=<id>&index=<n>`, whose calls it keeps.
package tv.melsadex.adserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

public final class AdServer implements AutoCloseable {
  private final HttpServer server;
  private final Map<String, String> inventory;
  private final AtomicInteger served = new AtomicInteger();
  private final List<String> pixelCalls = new CopyOnWriteArrayList<>();

  /**
   * Starts a server whose inventory maps a placement id to its asset: a JSON object with every
   * field of the asset but its id.
   */
  public static AdServer start(Map<String, String> inventory) throws IOException {
    return new AdServer(inventory);
  }

  private AdServer(Map<String, String> inventory) throws IOException {
    this.inventory = new HashMap<>(inventory);
    server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
    server.createContext("/ad", this::ad);
    server.createContext("/pixel", exchange -> {
      pixelCalls.add(exchange.getRequestURI().getRawQuery());
      reply(exchange, 204, "");
    });
    server.start();
  }

  /** The URL a placement's settings point at. */
  public String adUrl() {
    return base() + "/ad";
  }

  /** The query of each pixel call received, in order. */
  public List<String> pixelCalls() {
    return pixelCalls;
  }

  @Override
  public void close() {
    server.stop(0);
  }

  private String base() {
    return "http://127.0.0.1:" + server.getAddress().getPort();
  }

  private void ad(HttpExchange exchange) throws IOException {
    Map<String, String> query = new HashMap<>();
    String raw = exchange.getRequestURI().getRawQuery();
    for (String pair : raw == null ? new String[0] : raw.split("&")) {
      int eq = pair.indexOf('=');
      if (eq > 0) {
        query.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
      }
    }
    String placementId = query.get("placementId");
    if (placementId == null) {
      reply(exchange, 400, "");
      return;
    }
    String pixel = base() + "/pixel?" + raw;
    StringBuilder answer = new StringBuilder("{\"adSlotVisible\":[\"").append(pixel).append("\"]");
    String asset = inventory.get(placementId);
    if (asset != null) {
      answer.append(",\"ad\":{\"id\":").append(served.incrementAndGet()).append(',').append(asset.trim().substring(1));
    }
    reply(exchange, 200, answer.append('}').toString());
  }

  private static void reply(HttpExchange exchange, int status, String body) throws IOException {
    byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
    exchange.getResponseHeaders().set("Content-Type", "application/json");
    exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
    try (OutputStream out = exchange.getResponseBody()) {
      out.write(bytes);
    }
  }
}
