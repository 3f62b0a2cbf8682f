package com.jalvilix.androidsdk.util;

import static org.junit.Assert.assertEquals;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.CookieHandler;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The SDK's HTTP helper against a local server that writes its headers as given (JDK's own server
 * would send "Set-cookie"): its cookies and its downloads. The process-wide cookie handler that a
 * player installs is off, so only the helper's own cookies are sent.
 */
@RunWith(RobolectricTestRunner.class)
public class HttpUtilTest {
  private static final String PLAYLIST = "#EXTM3U\n#JALVILIX-SESSION-ID:s1\n#EXT-X-ENDLIST\n";
  private final List<String> seen = Collections.synchronizedList(new ArrayList<>());
  private final CookieHandler handler = CookieHandler.getDefault();
  private ServerSocket server;

  @Before
  public void start() throws Exception {
    CookieHandler.setDefault(null);
    server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
    new Thread(() -> {
      while (!server.isClosed()) {
        try (Socket socket = server.accept()) {
          BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
          String path = in.readLine().split(" ")[1];
          String cookie = "-";
          for (String header; !(header = in.readLine()).isEmpty(); ) {
            if (header.startsWith("Cookie: ")) cookie = header.substring(8);
          }
          seen.add(path + " " + cookie);
          String setCookie = path.equals("/login") ? "Set-Cookie: sid=1\r\n" : "";
          socket.getOutputStream().write(("HTTP/1.1 200 OK\r\n" + setCookie + "Content-Length: " + PLAYLIST.length()
              + "\r\nConnection: close\r\n\r\n" + PLAYLIST).getBytes(StandardCharsets.UTF_8));
        } catch (Exception closed) {
          // the test is over
        }
      }
    }).start();
  }

  @After
  public void stop() throws Exception {
    server.close();
    CookieHandler.setDefault(handler);
  }

  @Test
  public void aCookieGoesBackOnlyToTheHostThatSetIt() {
    int port = server.getLocalPort();
    HttpUtil.fetchText("http://127.0.0.1:" + port + "/login", 1);
    HttpUtil.fetchText("http://localhost:" + port + "/page", 1);
    HttpUtil.fetchText("http://127.0.0.1:" + port + "/page", 1);
    assertEquals(Arrays.asList("/login -", "/page -", "/page sid=1"), seen);
  }

  @Test
  public void aDownloadedFileHoldsTheResponseLines() throws Exception {
    File file = File.createTempFile("playlist", ".m3u8");
    HttpUtil.downloadToFile("http://127.0.0.1:" + server.getLocalPort() + "/list.m3u8", 1, file);
    assertEquals(PLAYLIST, new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
    file.delete();
  }
}
