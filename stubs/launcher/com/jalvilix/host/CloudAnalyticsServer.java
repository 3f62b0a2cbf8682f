// Stand-in for the cloud video analytics host (its tracker config service and event collector),
// one HTTPS server on 127.0.0.1 at a free port. At start it makes a key and certificate for
// 127.0.0.1 with the JDK's keytool and has this process's HTTPS connections trust them (the SDK
// sends events to "https:" + the pingUrl it is given). A test points the cloudVideoAnalytics
// plugin's configUrl at base(). Its rule, from what it receives:
//   GET  /v1/trackers/<id>   {"pingUrl": "//127.0.0.1:<port>/events/<id>", "trackerId": <id>,
//                            "isEnabled": true, false for an <id> that starts with "off"}
//   POST /events/<id>        keeps the JSON body (one event) in events()
// Anything else is 404.
package com.jalvilix.host;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;
import org.json.JSONException;
import org.json.JSONObject;

public final class CloudAnalyticsServer implements AutoCloseable {
  private static final char[] PASSWORD = "cloud-analytics".toCharArray();
  private final HttpsServer server;
  private final List<JSONObject> events = new CopyOnWriteArrayList<>();

  private CloudAnalyticsServer() throws IOException, GeneralSecurityException, InterruptedException {
    SSLContext tls = tlsContext();
    HttpsURLConnection.setDefaultSSLSocketFactory(tls.getSocketFactory());
    server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
    server.setHttpsConfigurator(new HttpsConfigurator(tls));
    server.createContext("/", this::handle);
    server.start();
  }

  public static CloudAnalyticsServer start() throws IOException, GeneralSecurityException, InterruptedException {
    return new CloudAnalyticsServer();
  }

  public String base() {
    return "https://127.0.0.1:" + server.getAddress().getPort();
  }

  /** The events received, in arrival order. */
  public List<JSONObject> events() {
    return events;
  }

  /** A key and self-signed certificate for 127.0.0.1, served and trusted (JDK's own TLS). */
  private static SSLContext tlsContext() throws IOException, GeneralSecurityException, InterruptedException {
    File dir = Files.createTempDirectory("cloud-analytics").toFile();
    File store = new File(dir, "host.p12");
    String keytool = new File(System.getProperty("java.home"), "bin/keytool").getPath();
    Process process = new ProcessBuilder(keytool, "-genkeypair", "-alias", "host", "-keyalg", "EC",
        "-dname", "CN=127.0.0.1", "-ext", "SAN=ip:127.0.0.1", "-validity", "2", "-storetype", "PKCS12",
        "-keystore", store.getPath(), "-storepass", new String(PASSWORD)).redirectErrorStream(true).start();
    process.getInputStream().readAllBytes();
    if (process.waitFor() != 0) throw new IOException("keytool failed");
    KeyStore keys = KeyStore.getInstance("PKCS12");
    try (InputStream in = new FileInputStream(store)) {
      keys.load(in, PASSWORD);
    }
    store.delete();
    dir.delete();
    KeyManagerFactory keyManagers = KeyManagerFactory.getInstance("SunX509", "SunJSSE");
    keyManagers.init(keys, PASSWORD);
    TrustManagerFactory trustManagers = TrustManagerFactory.getInstance("PKIX", "SunJSSE");
    trustManagers.init(keys);
    SSLContext tls = SSLContext.getInstance("TLS", "SunJSSE");
    tls.init(keyManagers.getKeyManagers(), trustManagers.getTrustManagers(), null);
    return tls;
  }

  private void handle(HttpExchange exchange) throws IOException {
    String[] path = exchange.getRequestURI().getPath().substring(1).split("/");
    String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
    String reply = null;
    try {
      if (path.length == 3 && path[0].equals("v1") && path[1].equals("trackers")) {
        reply = new JSONObject().put("pingUrl", "//127.0.0.1:" + server.getAddress().getPort() + "/events/" + path[2])
            .put("trackerId", path[2]).put("isEnabled", !path[2].startsWith("off")).toString();
      } else if (path.length == 2 && path[0].equals("events") && exchange.getRequestMethod().equals("POST")) {
        events.add(new JSONObject(body));
        reply = "{}";
      }
    } catch (JSONException e) {
      reply = null;
    }
    byte[] out = (reply == null ? "not found" : reply).getBytes(StandardCharsets.UTF_8);
    exchange.getResponseHeaders().set("Content-Type", "application/json");
    exchange.sendResponseHeaders(reply == null ? 404 : 200, out.length);
    try (OutputStream os = exchange.getResponseBody()) {
      os.write(out);
    }
  }

  @Override
  public void close() {
    server.stop(0);
  }
}
